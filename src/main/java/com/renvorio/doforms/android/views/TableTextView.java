/*
 * A text view used as a table cell that also carries the form index of the question it shows, so
 * code holding the cell can get back to that question.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.elrovex.core.model.FormIndex;

/**
 * A cell of a fixed table that knows the question it shows.
 */
public class TableTextView extends TextView {
	/**
	 * Null until setFormIndex is called.
	 */
	private FormIndex mFormIndex;

	public TableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFormIndex(FormIndex formIndex) {
		mFormIndex = formIndex;
	}

	public FormIndex getFormIndex() {
		return mFormIndex;
	}
}
