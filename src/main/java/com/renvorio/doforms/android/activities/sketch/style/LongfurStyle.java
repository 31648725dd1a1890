/*
 * Draws a fur-like stroke by keeping every point of the stroke and, for each new point, drawing
 * faint random lines that reach through nearby earlier points. strokeStart and draw do nothing, so
 * all painting happens inside stroke.
 */
package com.renvorio.doforms.android.activities.sketch.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.renvorio.doforms.android.activities.sketch.Style;

import java.util.ArrayList;

class LongfurStyle implements Style {
	private ArrayList<PointF> points = new ArrayList<PointF>();

	private Paint paint = new Paint();

	LongfurStyle() {

		paint.setColor(Color.BLACK);
		// The low alpha keeps each line faint, so the fur builds up only where many lines overlap.
		paint.setAlpha(25);
		paint.setAntiAlias(true);
	}

	public void strokeStart(float x, float y) {
	}

	public void stroke(Canvas canvas, float x, float y) {
		PointF poit = new PointF(x, y);
		points.add(poit);
		int size = points.size();
		for (int i = 0; i < size; i++) {
			PointF point = points.get(i);
			float offsetX = point.x - x;
			float offsetY = point.y - y;
			// The factor lies in (-1, 0], so each line extends outward beyond both the new point
			// and the old point.
			float factor = (float) -Math.random();
			float diff = offsetX * offsetX + offsetY * offsetY;
			// Here diff is the squared distance, so only points within about 63 pixels are used,
			// and nearer points are favoured; a diff of 1000 gives a 75% chance.
			if (diff < 4000 && Math.random() > (diff / 4000)) {
				canvas.drawLine(x + offsetX * factor, y + offsetY * factor,
						point.x - offsetX * factor + 2 * (float) Math.random(),
						point.y - offsetY * factor + 2 * (float) Math.random(),
						paint);
			}
		}
	}

	public void draw(Canvas canvas) {

	}
	
	public void setColor(final int color) {
		paint.setColor(color);
		// The alpha is set again because setColor replaces it with the color's own alpha.
		paint.setAlpha(25);
	}
}
