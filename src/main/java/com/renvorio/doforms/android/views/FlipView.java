/*
 * Animates a page turn over a snapshot of another view. runFlip captures that view into a bitmap
 * and pairs it with a blank one. It then starts flip(), which moves xTouchValue by mFlipSpeed on
 * each step and re-queues itself through FlippingHandler. onDraw turns xTouchValue into the fold
 * points A, D, E and F, then draws the top page. It clips to the mask to draw the page underneath
 * and paints the shadowed flap. The caller's Handler receives START_FLIP and COMPLETED_FLIP, and
 * the bitmaps are recycled when the flip ends.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class FlipView extends View {

	private static final String TAG = "FlipView";

	private static int FLIP_SPEED = 150;

	public static int START_FLIP = 1;
	public static int COMPLETED_FLIP = 2;
	private static int DEFAULT_FLIP_VALUE = 0;

	private int mFlipSpeed = FLIP_SPEED;
	private long mMoveDelay = 1;

	/**
	 * Distance of the fold from the right edge; values above width or below 0 end the flip.
	 */
	float xTouchValue = DEFAULT_FLIP_VALUE;
	float yTouchValue = DEFAULT_FLIP_VALUE;

	Handler handler = null;

	Bitmap visiblePage = null;
	Bitmap invisiblePage = null;

	Context context;
	int width;
	int height;
	boolean next;

	Paint flipPagePaint;

	FlippingHandler flippingHandler;

	/**
	 * Only this constructor sets width and height before init; the others leave them 0 until the
	 * first onDraw.
	 */
	public FlipView(Context context, int width_mask, int height_mask, boolean next) {
		super(context);

		this.context = context;
		this.width = width_mask;
		this.height = height_mask;
		this.next = next;

		init();

	}

	public FlipView(Context context) {
		super(context);

		this.context = context;
		init();
	}

	public FlipView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public FlipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public void setFlipSpeed(int speed) {
		mFlipSpeed = speed;
	}

	// ============================================================================================
	// Private Members
	// ============================================================================================

	private void init() {

		flippingHandler = new FlippingHandler();

		this.flipPagePaint = new Paint();
		flipPagePaint.setColor(Color.rgb(242, 242, 242));

		flipPagePaint.setShadowLayer(5, -5, 5, 0x99000000);
		// Starting values only; pointGenerate overwrites A, D, E and F in place on every draw.
		A = new Point(10f, 0f);
		B = new Point(width, height);
		C = new Point(width, 0f);
		D = new Point(0f, 0f);
		E = new Point(0f, 0f);
		F = new Point(0f, 0f);

		xTouchValue = yTouchValue = DEFAULT_FLIP_VALUE;

	}

	public void runFlip(boolean next, Handler handler, View backgroundView) {

		// Create bmp from current view

		Bitmap backgroundBmp = null;
		// When the cache is unavailable, a white bitmap the size of this view is used instead.
		backgroundView.setDrawingCacheEnabled(true);
		backgroundView.buildDrawingCache(true);
		if (backgroundView.getDrawingCache() != null) {
			backgroundBmp = Bitmap.createBitmap(backgroundView.getDrawingCache());
		} else {
			backgroundBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			backgroundBmp.eraseColor(Color.WHITE);
		}
		backgroundView.setDrawingCacheEnabled(false);

		// create blank bmp
		Bitmap blankBmp = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		blankBmp.eraseColor(Color.TRANSPARENT);

		B = new Point(getWidth(), getHeight());
		C = new Point(getWidth(), 0f);

		// Clean up bmps
		if (visiblePage != null) {
			visiblePage.recycle();
			visiblePage = null;
		}

		if (invisiblePage != null) {
			invisiblePage.recycle();
			invisiblePage = null;
		}

		// Set bmps
		if (next) {
			blankBmp.eraseColor(Color.WHITE);
			visiblePage = backgroundBmp;
			invisiblePage = blankBmp;
		} else {
			visiblePage = blankBmp;
			invisiblePage = backgroundBmp;
		}

		this.next = next;
		this.handler = handler;

		if (next)
			flip();
		else {
			// Uses the width from the last draw. For 480 the steps are 470, 320, 170, 20, -130,
			// and the flip then completes.
			xTouchValue = width - 10;
			flip();
		}

	}

	class FlippingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			flip();
		}

		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessage(obtainMessage(0));
		}
	};

	public void flip() {

		// The range check runs before stepping. The step that leaves the range is still
		// invalidated, and completion happens on the next message.
		if (xTouchValue > width || xTouchValue < DEFAULT_FLIP_VALUE) {

			xTouchValue = DEFAULT_FLIP_VALUE;
			yTouchValue = DEFAULT_FLIP_VALUE;

			if (handler != null) {
				Message msg = new Message();
				msg.what = COMPLETED_FLIP;
				handler.sendMessage(msg);
			}

			// Clean up bmps

			if (visiblePage != null) {
				visiblePage.recycle();
				visiblePage = null;
			}

			if (invisiblePage != null) {
				invisiblePage.recycle();
				invisiblePage = null;
			}

			return;
		}

		if (next)
			xTouchValue += mFlipSpeed;
		else
			xTouchValue -= mFlipSpeed;

		// Sent on every step that meets the test, so the caller can get START_FLIP several times.
		// Forward with width 480, that is at 300, 450 and 600.
		if (handler != null && (!next && xTouchValue < width || next && xTouchValue > width / 2)) {
			Message msg = new Message();
			msg.what = START_FLIP;
			handler.sendMessage(msg);
		}

		invalidate();

		// recursive call for increasing the x touch value
		flippingHandler.sleep(mMoveDelay);
	}

	protected void onDraw(Canvas canvas) {

		// Sizes are refreshed from layout on each draw, before the fold points are computed.
		width = getWidth();
		height = getHeight();

		if (width > 0) {

			pointGenerate(xTouchValue, width, height);

			if (visiblePage != null && invisiblePage != null) {

				// Draw visible page
				Paint paint = new Paint();
				canvas.drawBitmap(visiblePage,0,0,paint);

				// Draw invisible page
				Path path = pathOfTheMask();

				canvas.save();
				canvas.clipPath(path);

				canvas.drawBitmap(invisiblePage, 0, 0, paint);

				canvas.restore();
			}

			// Draw shadowed flipping page

			Path flippedPath = this.pathOfFlippedPaper();
			canvas.drawPath(flippedPath, this.flipPagePaint);

		}
	}

	private Path pathOfTheMask() {

		Path p = new Path();

		p.moveTo(A.x, A.y);
		p.lineTo(B.x, B.y);
		p.lineTo(C.x, C.y);
		p.lineTo(D.x, D.y);
		p.lineTo(A.x, A.y);

		return p;
	}

	private Path pathOfFlippedPaper() {

		Path p = new Path();

		p.moveTo(A.x, A.y);
		p.lineTo(D.x, D.y);
		p.lineTo(E.x, E.y);
		p.lineTo(F.x, F.y);
		p.lineTo(A.x, A.y);

		return p;

	}

	public class Point {

		float x;
		float y;

		public Point(float userX, float userY) {
			this.x = userX;
			this.y = userY;
		}

		public String toString() {
			return "x: " + x + ", y:" + y;
		};
	}

	Point A;
	Point D;
	Point B;
	Point C;
	Point E;
	Point F;

	/**
	 * A lies on the bottom edge at width minus distance. D is where the fold meets the right edge
	 * when A is past the middle, or the top edge at 2*xA otherwise. E and F are reflections across
	 * the fold at angle 2*alpha. For width 480, height 800 and distance 150: xA is 330, D is (480,
	 * about 436.4) and the slope is about 2.42.
	 */
	private void pointGenerate(float distance, int width, int height) {

		float xA, yA;
		float xD, yD;
		float xE, yE;
		float xF, yF;
		xA = width - distance;
		yA = height;

		if (xA > width / 2) {
			xD = width;
			yD = height - (width - xA) * height / xA;
		} else {
			xD = 2 * xA;
			yD = 0;
		}

		// two point form line equation

		double slope = (height - yD) / (xD + distance - width);
		double alpha = Math.atan(slope);

		double _cos = Math.cos(2 * alpha);
		double _sin = Math.sin(2 * alpha);

		xE = (float) (xD + (width - xD) * _cos);
		yE = (float) (-(width - xD) * _sin);

		xF = (float) (width - distance + distance * _cos);
		yF = (float) (height - distance * _sin);

		// Past the middle the flap is a triangle, so E collapses onto D.
		if (xA > width / 2) {
			xE = xD;
			yE = yD;
		}

		A.x = xA;
		A.y = yA;
		D.x = xD;
		D.y = yD;
		E.x = xE;
		E.y = yE;
		F.x = xF;
		F.y = yF;
	}

}
