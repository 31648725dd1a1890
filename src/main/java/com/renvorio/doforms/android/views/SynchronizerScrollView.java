/*
 * Draws a horizontal scrollbar that tracks a hidden conductor scroll view on a reversed axis. Both
 * come from one inflated layout: setScrollWidth sizes their dummy text content and hides this view
 * when the content fits the screen, and onLayout scrolls the conductor to its far right end.
 * Conductor scrolls arrive in onScrollChanged, which mirrors the x offset, forwards it to the
 * registered listener and moves the visible bar, which ignores touches of its own. The context
 * must be an Activity because the screen width comes from its window manager.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.ScrollViewListener;

public class SynchronizerScrollView extends FrameLayout implements
		ScrollViewListener {

	private static final String tag = "SynchronizerScrollView";

	private ScrollViewListener scrollViewListener = null;
	private HorizontalScrollView mScrollbarContainer = null;
	private doFormsHorizontallScrollView mScrollerConductor = null;

	public SynchronizerScrollView(Context context) {
		super(context);
		buildView();
	}

	public SynchronizerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildView();
	}

	public SynchronizerScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		buildView();
	}

	public void setScrollViewListener(
			ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public void buildView() {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.horizontal_scroll_view,this, true);

		mScrollbarContainer = (HorizontalScrollView) findViewById(R.id.scrollbar_container);
		mScrollerConductor = (doFormsHorizontallScrollView) findViewById(R.id.scroller_conductor);

		// Returning true consumes every touch, so the visible bar can move only through scrollTo
		// calls driven by the conductor.
		mScrollbarContainer.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mScrollerConductor.setScrollViewListener(this);
	}

	/**
	 * Mirrors the conductor offset: with 2000-pixel content, an 800-pixel screen and x = 0,
	 * invertedX is 1200. Nothing happens, not even moving the bar, until a listener is set.
	 */
	@Override
	public void onScrollChanged(int x, int y, int oldx, int oldy) {
		if (scrollViewListener != null) {
			TextView dummyText = (TextView) findViewById(R.id.dummy_text_conductor);

			Activity activity = ((Activity) getContext());
			int screenWidth = activity.getWindowManager().getDefaultDisplay()
					.getWidth();			
			int invertedX = dummyText.getWidth() - screenWidth - x;

			scrollViewListener.onScrollChanged(invertedX, y, oldx, oldy);
			mScrollbarContainer.scrollTo(invertedX, y);
		}
	}

	/**
	 * The bar's content is width minus extraWidth while the conductor gets the full width; the
	 * view hides itself when the screen is at least width pixels wide.
	 */
	public void setScrollWidth(int width,int extraWidth) {
		TextView dummyText = (TextView) findViewById(R.id.dummy_text_scrollbar);
		
		if (dummyText!=null) {
			dummyText.setWidth(width-extraWidth);
		}

		dummyText = (TextView) findViewById(R.id.dummy_text_conductor);
		if (dummyText!=null) {
			dummyText.setWidth(width);
		}

		Activity activity = ((Activity) getContext());
		int screenWidth = activity.getWindowManager().getDefaultDisplay()
				.getWidth();		
		if (screenWidth >= width) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}

	// If layout changes take care of synchronization of the scrollbar and
	// whatever is being scrolled
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		
		Activity activity = ((Activity) getContext());
		int screenWidth = activity.getWindowManager().getDefaultDisplay()
				.getWidth();
		
		TextView dummyText = (TextView) findViewById(R.id.dummy_text_conductor);
		
		// Puts the conductor at its right end (1200 with 2000-pixel content on an 800-pixel
		// screen), which onScrollChanged maps to a mirrored x of 0.
		mScrollerConductor.scrollTo(dummyText.getWidth() - screenWidth, 0);
		
	}
}
