/*
 * Pen rendering contract: strokeStart begins a stroke, then each stroke call extends it on the
 * canvas.
 */
package com.renvorio.doforms.android.activities.sketch;

import android.graphics.Canvas;

public interface Style {

	public void setColor(int color);

	public void draw(Canvas canvas);

	public void stroke(Canvas canvas, float x, float y);

	public void strokeStart(float x, float y);

}
