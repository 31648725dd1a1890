/*
 * Gives listeners the selected item itself rather than its position.
 */
package com.renvorio.doforms.android.listeners;

/**
 * Called when a spinner's selected item changes, with that item.
 */
public interface OnItemSpinnerChangeListener
{
	void OnChange(Object selectedObject);
}
