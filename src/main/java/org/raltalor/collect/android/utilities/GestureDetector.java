/*
 * Tracks one touch at a time in three fields: a down stores the point, the matching up compares
 * against it, and a cancel forgets it.
 */
package org.raltalor.collect.android.utilities;

import android.view.MotionEvent;

/**
 * Fed every touch event, it reports a horizontal swipe when the finger lifts far enough to the side
 * of where it went down, and NONE for every other event.
 */
public class GestureDetector {

	/**
	 * Pixel limits: at least 100 sideways, at most 250 up or down.
	 */
	private static final float SWIPE_MIN_DISTANCE = 100;
	private static final float SWIPE_MAX_OFF_PATH = 250;

	private boolean mDown = false;
	private float mDownX;
	private float mDownY;

	public GestureDirection getGesture(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDown = true;
				mDownX = event.getX();
				mDownY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// the same lift may be fed twice (activity and list); only the first one counts
				if (mDown) {
					mDown = false;
					float dx = event.getX() - mDownX;
					float dy = event.getY() - mDownY;
					// For example, a down at (300, 200) and an up at (150, 240) give dx −150 and
					// dy 40; both limits pass, giving SWIPE_LEFT.
					if (Math.abs(dx) >= SWIPE_MIN_DISTANCE && Math.abs(dy) <= SWIPE_MAX_OFF_PATH) {
						return dx < 0 ? GestureDirection.SWIPE_LEFT : GestureDirection.SWIPE_RIGHT;
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mDown = false;
				break;
		}
		return GestureDirection.NONE;
	}
}
