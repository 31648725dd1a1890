/*
 * A linear layout that reports every layout pass to an optional listener and takes focus ahead of
 * its children. Its findFocus always answers with the layout itself. Code that needs the child
 * that really holds focus must call getCurrentFocus instead.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.listeners.ScrollViewListener;

public class doFormsLinearLayout extends LinearLayout {
	private static final String TAG = "doFormsLinearLayout";
	
	/**
	 * Null until setOnLayoutListener is called. Layout passes are then simply not forwarded.
	 */
	private ScrollViewListener scrollViewListener  = null;

	public doFormsLinearLayout(Context context) {
		super(context);
		// FOCUS_BEFORE_DESCENDANTS together with touch-mode focusability lets the layout itself
		// take focus before any child can claim it.
		setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		setFocusableInTouchMode(true);
	}

	public doFormsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		setFocusableInTouchMode(true);
	}
	
	public void setOnLayoutListener(ScrollViewListener l) {
        scrollViewListener = l;
    }
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The listener is called after super has positioned the children, so it sees the finished
		// layout bounds.
		super.onLayout(changed, l, t, r, b);
		if(scrollViewListener != null)
			scrollViewListener.onLayout(changed, l, t, r, b);
	}

	@Override
	public View findFocus() {
		 Log.i(TAG, "findFocus return this");
		 // This returns the layout even when a child such as an edit field holds focus, or when
		 // nothing is focused at all.
		 return this;
	}
	
	// returns the real focused descendant, since findFocus is overridden to return this
	public View getCurrentFocus() {
		Log.i(TAG, "getCurrentFocus");
		return super.findFocus();
	}
}
