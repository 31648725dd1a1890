/*
 * Shows the bundled HTML user manual from the app assets in a WebView under a custom title bar.
 * Back returns RESULT_CANCELED and Done returns RESULT_OK, and both finish the activity.
 */
package com.renvorio.doforms.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

public final class UserManualActivity extends doFormsActivity {
	private static final String DEFAULT_URL = "file:///android_asset/html/user_manual.html";
	private WebView webView;

	private final View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};

	private final View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_OK, null);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The custom title feature must be requested before setContentView, or Android throws; the
		// title layout is then set after the content.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.help);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
		TextView textView = (TextView) findViewById(R.id.title_text);
		textView.setText(new StringBuilder(getString(R.string.app_name)).append(" > ").append(getString(R.string.user_manual)).toString());

		webView = (WebView) findViewById(R.id.help_contents);
		// A plain WebViewClient keeps links opened from the manual inside this WebView instead of
		// handing them to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(DEFAULT_URL);

		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(backListener);

		Button doneButton = (Button) findViewById(R.id.done_button);
		doneButton.setOnClickListener(doneListener);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

}
