/*
 * Holds one mutable ARGB bitmap, made the first time the view gets a size: a copy of the
 * activity's saved image or a white page. Touches go to the Controller, which draws on a Canvas
 * over that bitmap, and onDraw shows it. Points set before the bitmap exists wait in pendingPoints
 * and are drawn once it is made. For saving, drawBitmap2 replays the recorded points onto the
 * full-size file image, and cleanUp recycles the bitmap.
 */
package com.renvorio.doforms.android.activities.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.renvorio.doforms.android.activities.SketchActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.raltalor.collect.android.widgets.ImageWidget;

/**
 * The sketch pad: the image (or a blank page) the activity gives, with the strokes of the finger
 * drawn on it by the Controller.
 */
public class Surface extends View {

	/**
	 * The drawing on the pad's bitmap; stopped before the bitmap is saved.
	 */
	public class DrawThread {
		private Bitmap bitmap;
		/**
		 * Starts true; pause and stop both turn it off, after which touches are ignored.
		 */
		private boolean drawing = true;

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void pauseDrawing() {
			drawing = false;
		}

		public void stopDrawing() {
			drawing = false;
		}
	}

	public float scaleFactor = 0;
	public boolean runOnce = true;

	private SketchActivity activity;
	private Controller controller = new Controller();
	private DrawThread drawThread = new DrawThread();
	private ImageWidget.BitmapInfo bmInfo;
	private ArrayList<float[]> pendingPoints;

	public Surface(Context context) {
		super(context);
		activity = (SketchActivity) context;
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touches before the bitmap exists, or after drawing stopped, are consumed without
				// drawing.
				if (!drawThread.drawing || drawThread.bitmap == null) {
					return true;
				}
				controller.onTouch(v, event);
				// invalidate makes onDraw show the new stroke.
				invalidate();
				return true;
			}
		});
	}

	public DrawThread getDrawThread() {
		return drawThread;
	}

	public void setBmInfo(ImageWidget.BitmapInfo info) {
		bmInfo = info;
	}

	public void setStyle(Style style) {
		controller.setStyle(style);
	}

	public void setColor(int color) {
		controller.setPaintColor(color);
	}

	/**
	 * True when the image is larger than the pad and is shown scaled down.
	 */
	public boolean isNeedScale() {
		// False before layout, when width is 0, or without image info. Example: a 1600x1200 image
		// on an 800x1280 pad needs scaling because 1600 > 800.
		return bmInfo != null && getWidth() > 0 && (bmInfo.width > getWidth() || bmInfo.height > getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The page is made only once; later size changes keep the existing bitmap and its strokes.
		if (w <= 0 || h <= 0 || drawThread.bitmap != null) {
			return;
		}
		Bitmap b = activity.getSavedBitmap(w, h);
		// copy gives a mutable ARGB_8888 bitmap a Canvas can draw on; no image or a failed copy
		// gives a white page of the view's size.
		Bitmap page = b == null ? null : b.copy(Bitmap.Config.ARGB_8888, true);
		if (page == null) {
			page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			page.eraseColor(Color.WHITE);
		}
		drawThread.bitmap = page;
		controller.setCanvas(new Canvas(page));
		// The drawing rect follows the page, which may differ in size from the view.
		controller.setDrawingRect(new Rect(0, 0, page.getWidth(), page.getHeight()));
		if (activity.isDrawBorder()) {
			controller.drawFrameBorder();
		}
		// Points that arrived before layout are drawn now, over the border.
		if (pendingPoints != null) {
			controller.reDrawSketch(pendingPoints);
			pendingPoints = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until the first size change has made the bitmap.
		if (drawThread.bitmap != null) {
			canvas.drawBitmap(drawThread.bitmap, 0, 0, null);
			controller.draw();
		}
	}

	public ArrayList<float[]> getDrawedPoints() {
		return controller.getDrawedPoints();
	}

	public void setDrawedPoints(ArrayList<float[]> points) {
		if (drawThread.bitmap == null) {
			// Kept as a copy until onSizeChanged has a bitmap to draw on.
			pendingPoints = new ArrayList<float[]>(points);
		} else {
			controller.reDrawSketch(new ArrayList<float[]>(points));
			invalidate();
		}
	}

	/**
	 * The strokes drawn again on the image file at its full size.
	 */
	public Bitmap drawBitmap2(String path) {
		Bitmap b = BitmapFactory.decodeFile(path);
		Bitmap full = b == null ? null : b.copy(Bitmap.Config.ARGB_8888, true);
		// A missing file, a failed decode or no pad bitmap returns the pad bitmap itself.
		if (full == null || drawThread.bitmap == null) {
			return drawThread.bitmap;
		}
		// One width ratio scales both axes. Example: a 1600-wide file over an 800-wide pad doubles
		// every point; a (-1, -1) point is kept as it is rather than scaled.
		float scale = (float) full.getWidth() / drawThread.bitmap.getWidth();
		ArrayList<float[]> scaled = new ArrayList<float[]>();
		for (float[] p : getDrawedPoints()) {
			scaled.add(p[0] == -1 && p[1] == -1 ? p : new float[] { p[0] * scale, p[1] * scale });
		}
		// A fresh Controller draws on the full image with the current style and the pad's color,
		// leaving the pad untouched.
		Controller c = new Controller();
		c.setStyle(com.renvorio.doforms.android.activities.sketch.style.StylesFactory.getCurrentStyle());
		c.setPaintColor(controller.getPaintColor());
		c.setCanvas(new Canvas(full));
		c.reDrawSketch(scaled);
		return full;
	}

	public boolean saveBitmap(String path, Bitmap bitmap) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			// JPEG at quality 100; returns compress's result, and an IOException gives false.
			boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			return ok;
		} catch (IOException e) {
			return false;
		}
	}

	public void cleanUp() {
		if (drawThread.bitmap != null) {
			// After this, touches and onDraw do nothing until a new size change makes a page
			// again.
			drawThread.bitmap.recycle();
			drawThread.bitmap = null;
		}
	}
}
