/*
 * Shows a terms-and-conditions page from a bundled HTML asset in a WebView during first-time
 * setup, then returns the user's choice to the calling activity. Agreeing sets RESULT_OK with an
 * "action" extra of "next_back". Disagreeing sets RESULT_CANCELED with no data. Both choices
 * finish the activity. The gesture callbacks hold no state and only return true or log.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

public final class TermConditionActivity extends doFormsActivity implements
		GestureDetector.OnGestureListener {
	private static final String DEFAULT_URL = "file:///android_asset/html/term_condition.html";
	private WebView webView;
	private int mScrollY = 0;

	@Override
	protected void onCreate(final Bundle icicle) {
		Log.i("TermConditionActivity", "onCreate");
		super.onCreate(icicle);

		CommonUtils.getInstance().setdoFormsContentView(this,
				R.layout.term_condition);

		CommonUtils.getInstance().setdoFormsTitle(this,
				getString(R.string.firsttimesetup));

		((Button) this.findViewById(R.id.agree_button)).setEnabled(true);
		((Button) this.findViewById(R.id.disagree_button)).setEnabled(true);
		webView = ((WebView) this.findViewById(R.id.term_condition_contents));
		// A plain WebViewClient keeps link navigation inside this WebView rather than handing URLs
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(DEFAULT_URL);

		((Button) this.findViewById(R.id.agree_button))
				.setOnClickListener(agreeListener);
		((Button) this.findViewById(R.id.disagree_button))
				.setOnClickListener(disagreeListener);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
	}

	private final View.OnClickListener agreeListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// The result intent carries a single extra, which the caller receives through its
			// activity-result callback.
			final Intent result = new Intent();
			result.putExtra("action", "next_back");
			setResult(RESULT_OK, result);
			finish();
		}

	};
	private final View.OnClickListener disagreeListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Passing null data means the caller gets no extras when the user declines.
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};

	/**
	 * A GestureDetector delivers the later scroll and fling callbacks only when onDown returns
	 * true.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Scrolling is only logged; returning true marks the event as consumed.
		Log.i("TermConditionActivity", "onScroll");
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
}
