/*
 * Shows a first-time setup screen: a bundled HTML page in a WebView and three buttons, each of
 * which ends the activity with a result for the caller. Back returns RESULT_OK with "action" set
 * to "action_back". Next returns RESULT_OK with "next_back", but only when CommonUtils reports the
 * internet as ready; otherwise it shows an information dialog and the activity stays open. Cancel
 * returns RESULT_CANCELED. The framework builds that dialog in onCreateDialog the first time
 * showDialog asks for it.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

public final class FirstTimeSetupActivity extends doFormsActivity{
	
	/**
	 * Page bundled in the app's assets, so it loads without a network connection.
	 */
	private static final String DEFAULT_URL = "file:///android_asset/html/first_time_setup.html";
	
	private static final int INFORM_DIALOG = 1;
	
	
	private AlertDialog mInformDialog;
	/**
	 * Each listener sets a result and then finishes, so the caller reads the "action" extra to
	 * tell Back from Next.
	 */
	private final OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.putExtra("action", "action_back");
			setResult(RESULT_OK, i);
			finish();
		}
	};
	
	private final OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a connection no result is set and the activity is not finished, so the user
			// can retry Next or leave with Back or Cancel.
			if (!CommonUtils.getInstance().isInternetReady(FirstTimeSetupActivity.this)) {
				showDialog(INFORM_DIALOG);
			} else {
				Intent i = new Intent();
				i.putExtra("action", "next_back");
				setResult(RESULT_OK, i);
				finish();
			}
		}
	};
			
	private final OnClickListener cancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The custom title feature must be requested before setContentView, and its layout set
		// with setFeatureInt afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.first_time_setup_web);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
		
		TextView titletext = (TextView)findViewById(R.id.title_text);
		titletext.setText(getString(R.string.app_name)+" > "+getString(R.string.firsttimesetup));
		
		WebView webView = (WebView) findViewById(R.id.first_time_contents);
		// A plain WebViewClient keeps links clicked in the page inside this WebView instead of
		// handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(DEFAULT_URL);
		
		Button mBackButton = (Button) findViewById(R.id.back_button);
		mBackButton.setOnClickListener(backListener);

		Button mCancelButton = (Button) findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(cancelListener);

		Button mNextButton = (Button) findViewById(R.id.next_button);
		mNextButton.setOnClickListener(nextListener);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	/**
	 * 创建警告提示框
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog mAlertDialog = null;
		// Only INFORM_DIALOG is handled; any other id returns null.
		switch (id) {
		case INFORM_DIALOG:
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);
			View startView = View.inflate(FirstTimeSetupActivity.this, R.layout.no_internet_dialog, null);
			((ImageView) startView.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
			((TextView) startView.findViewById(R.id.text)).setText(getString(R.string.no_internet_start_setup_msg));
			DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing only dismisses the dialog, leaving the user on the setup screen.
					dialog.dismiss();
				}
			};
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);
			// The inflated view, carrying the info icon and the no-internet message, serves as the
			// whole title area.
			mInformDialog.setCustomTitle(startView);
			mInformDialog.setButton(getString(R.string.close), closeListener);
			mAlertDialog = mInformDialog;
			break;
		}
		return mAlertDialog;
	}
}
