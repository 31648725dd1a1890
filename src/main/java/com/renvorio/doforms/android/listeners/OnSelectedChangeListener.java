/*
 * Unlike OnItemSpinnerChangeListener, it passes the position rather than the item.
 */
package com.renvorio.doforms.android.listeners;

/**
 * Called when a spinner's selected position changes.
 */
public interface OnSelectedChangeListener
{
	void OnChange(int selectedIndex);
}
