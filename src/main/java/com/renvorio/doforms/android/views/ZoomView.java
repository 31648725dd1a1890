/*
 * Draws every child scaled by sf in both axes through static child transformations, which both
 * constructors enable; setScaling changes the factor, which defaults to 0.5.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Layout that draws its children scaled by a fixed factor.
 */

public class ZoomView extends LinearLayout {
	
	private float sf = 0.5f;

	public ZoomView(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}
	
	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}
	
	public void setScaling( float sf ){
		this.sf = sf;
	}
	
	@Override
	protected boolean getChildStaticTransformation( View child, Transformation t ){
		// Clearing drops any earlier matrix; the scale pivots at the child's origin, so 0.5 draws
		// each child at half size from its top-left corner.
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		Matrix matrix = t.getMatrix();
		matrix.setScale(sf, sf);
		
		return true;
	}
}
