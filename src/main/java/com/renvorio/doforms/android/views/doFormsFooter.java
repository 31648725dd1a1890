/*
 * A relative layout that fills itself from the footer layout resource in every constructor, so it
 * needs no setup after creation.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;

public class doFormsFooter extends RelativeLayout {

	public doFormsFooter(Context context) {
		super(context);
		buildView();
	}

	public doFormsFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildView();
	}

	public doFormsFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildView();
	}
	
	public void buildView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing attachToRoot as true adds the inflated children directly under this view rather
		// than returning a detached tree.
		inflater.inflate(R.layout.doforms_footer, this, true);
	}
}
