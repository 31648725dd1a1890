/*
 * Binds form rows from a cursor to list rows through the standard column mapping, then colors each
 * row by comparing its form_id column with selectedFormId.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.renvorio.doforms.android.R;

/**
 * The list form of doFormsSimpleCursorAdapter, for the tablet form chooser: one row a form, and
 * the row of the remembered form (selectedFormId) highlighted.
 */
public class doFormsSimpleCursorAdapter2 extends SimpleCursorAdapter {
	/**
	 * Read on every getView, so after changing it the list must be redrawn for the highlight to
	 * move; null matches no row.
	 */
	public String selectedFormId;

	public doFormsSimpleCursorAdapter2(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	// super.getView moves the cursor to this row before the highlight is chosen
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		Cursor c = getCursor();
		if (c.getString(c.getColumnIndex("form_id")).equals(selectedFormId)) {
			// Both branches set a background, because a recycled convertView may still carry the
			// highlight of an earlier row.
			v.setBackgroundColor(v.getResources().getColor(R.color.table_row_color_0));
		} else {
			v.setBackgroundColor(v.getResources().getColor(R.color.transparent));
		}
		return v;
	}
}
