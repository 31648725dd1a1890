/*
 * One interface serves both row and check box clicks; v is the view that was clicked.
 */
package com.renvorio.doforms.android.listeners;

import android.view.View;

import com.renvorio.doforms.android.data.FormInstance;

/**
 * Called when a record row, or its check box, is clicked.
 */
public interface OnListItemClickListener
{
	void onItemClick(View v, FormInstance item);
}
