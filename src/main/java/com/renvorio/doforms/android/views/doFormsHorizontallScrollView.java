/*
 * A horizontal scroll view that passes every scroll position change to at most one
 * ScrollViewListener, after the platform has handled it, so another view can follow the scroll.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.renvorio.doforms.android.listeners.ScrollViewListener;

/**
 * Horizontal scroller that tells its listener where it has scrolled to.
 */
public class doFormsHorizontallScrollView extends HorizontalScrollView {
	/**
	 * Null means no one is told; setting a listener replaces the previous one.
	 */
	private ScrollViewListener scrollViewListener = null;

	public doFormsHorizontallScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// super runs first, so the view's own scroll handling is finished before the listener
		// reacts.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
