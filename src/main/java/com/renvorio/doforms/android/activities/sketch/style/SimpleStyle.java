/*
 * A Style that draws each stroke as straight lines from the last point to the next. It uses an
 * antialiased paint of fixed width, black until setColor.
 */
package com.renvorio.doforms.android.activities.sketch.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renvorio.doforms.android.activities.sketch.Style;

/**
 * A pen: straight segments between successive points.
 */
class SimpleStyle implements Style {
	private float prevX;
	private float prevY;
	private Paint paint = new Paint();

	SimpleStyle(float width) {
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(width);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	/**
	 * Nothing to draw between strokes; all drawing happens in stroke.
	 */
	public void draw(Canvas canvas) {
	}

	/**
	 * Must come before stroke, which draws from the point stored here.
	 */
	public void strokeStart(float x, float y) {
		prevX = x;
		prevY = y;
	}

	public void stroke(Canvas canvas, float x, float y) {
		canvas.drawLine(prevX, prevY, x, y, paint);
		prevX = x;
		prevY = y;
	}
}
