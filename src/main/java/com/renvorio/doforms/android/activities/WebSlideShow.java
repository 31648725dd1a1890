package com.renvorio.doforms.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;

import org.raltalor.collect.android.preferences.ServerPreferences;

/**
 * Shows the Getting Started or What's New slides from bundled HTML in a WebView, with an optional
 * don't-show-again checkbox saved in preferences.
 */
public class WebSlideShow extends Activity {
	public static final String TAG = "WebSlideShow";
	public static final String GETTING_STARTED = "Getting Started";
	public static final String WHATS_NEW = "What's New";

	public static final String NEEDED_CONFIRM = "Need confirm not show again!";
	private String keySlide;

	private static final int LOADING_PAGE = 0;

	private boolean dontShowAgain = false;

	private WebView web;
	private JsObject jsObj = new JsObject();
	private boolean cancelDownload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent passingData = this.getIntent();
		if(passingData == null) {
			Log.e(TAG, "Data transfer is null!");
		} else {
			String slideType = passingData.getStringExtra(TAG);
			Log.d(TAG, "start slide show type : " + slideType);
			// Only these two types are accepted, ignoring case. Any other value, including a
			// missing extra, finishes at once.
			if(!GETTING_STARTED.equalsIgnoreCase(slideType) && !WHATS_NEW.equalsIgnoreCase(slideType)) {
				finish();
				return;
			}
			doFormsActivity.setLocalLanguage(this);
			// For example "WebSlideShow#Getting Started". It is the preference key and is also
			// what the JsObject queries compare against.
			keySlide = TAG + "#" + slideType;
			
			setContentView(R.layout.web_slide_show);

			web = (WebView) findViewById(R.id.web);
			
			web.setWebViewClient(new ImageWebClient());
			web.setWebChromeClient(new ImageChromeClient());
			// The page script reaches this object under the name appInjectObj.
			web.addJavascriptInterface(jsObj, "appInjectObj");// This object will inject to HTML page
			web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);// Scroll bars overlay the content edge
			applySettings(web.getSettings());
			// Arrange the layout for slide show - CheckBox, button
			setupView(passingData);
			showDialog(LOADING_PAGE);
		}
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog dialog;
        switch(id)
        {
            // The page load starts when this managed dialog is first created, and
            // ImageWebClient.onPageFinished dismisses it.
            case LOADING_PAGE:
            	dialog = new ProgressDialog(this);
				dialog.setCancelable(false);
				dialog.setMessage(getString(R.string.please_wait));
				String url = "";
				String lang = getLang(this);
				if("en".equalsIgnoreCase(lang)){					
					url = "file:///android_asset/html/tutorials/index.html";
				}else{
					url = "file:///android_asset/html/tutorials/index.html";
				}
				web.loadUrl(url);
                break;
            default:
            	dialog = null;
        }
        return dialog;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyHandled;
		// Platforms before API 5 do not dispatch onBackPressed
		if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK)
		{
			// KEYCODE_BACK needs onBackPressed()
			onBackPressed(); // finish current activity
			keyHandled = true;
		}
		else
		{
			keyHandled = super.onKeyDown(keyCode, event);
		}
		return keyHandled;
	}
	private String getLang(Context ctx){
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED, 0);
	    // The language is stored in a preferences file named by KEY_LANGUAGE_CHANGED and defaults
	    // to "en".
	    String languageToLoad  = sharedPrefs.getString(ServerPreferences.KEY_LANGUAGE_CHANGED,"en"); // "en" language default	    
	    return languageToLoad;
	}
	/** Check a view is showing or hidden
	 * @param v a view
	 * @return true is showing
	 */
	private boolean isVisible(View v) {
		return View.VISIBLE == v.getVisibility();
	}

	/**
	 * @param passingData what data to show and is we need confirm showing not show again option
	 */
	private void setupView(Intent passingData) {
		CheckBox checked = (CheckBox) findViewById(R.id.checkShowAgain);// Check this to not show again
		TextView helper = (TextView) findViewById(R.id.helper);
		Button btnDone = (Button) findViewById(R.id.btnDone);

		// Get from intent if needed not show again stick or not
		if (!passingData.getBooleanExtra(NEEDED_CONFIRM, true)) {
			checked.setVisibility(View.GONE);
		}

		if (!isVisible(checked)) {
			// Helper will center of the screen 
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) helper.getLayoutParams();
			layout.addRule(RelativeLayout.CENTER_VERTICAL);
			// Done button on right of helper text
			layout.addRule(RelativeLayout.LEFT_OF, R.id.btnDone);

			RelativeLayout.LayoutParams layoutDone = (RelativeLayout.LayoutParams) btnDone.getLayoutParams();
			layoutDone.addRule(RelativeLayout.CENTER_VERTICAL);

		} else {
			// Center helper text
			helper.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams layoutHelper = (RelativeLayout.LayoutParams) helper.getLayoutParams();
			layoutHelper.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Check layout for left of Done Button
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) checked.getLayoutParams();
			layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layout.addRule(RelativeLayout.LEFT_OF, R.id.btnDone);
			// Check under helper text
			layout.addRule(RelativeLayout.BELOW, R.id.helper);

			RelativeLayout.LayoutParams layoutDone = (RelativeLayout.LayoutParams) btnDone.getLayoutParams();
			// Done button under helper
			layoutDone.addRule(RelativeLayout.BELOW, R.id.helper);

		}
	}

	/**
	 * @return true if the screen width is under 480dp
	 */
	boolean isSmallScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example, 720 px at density 2.0 gives 360 dp, which counts as small.
		float widthDp = metrics.widthPixels/metrics.density;
		if(widthDp < 480)
			return true;
		else
			return false;
	}

	@Override
	public void onBackPressed() {
		finishSlideShow(null);
	}

	/** Set up somethings support for web view
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void applySettings(WebSettings settings) {
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
	}

	
	
	/** Download course homepage and unzip
	 *
	 */
	private class DownloadTask extends AsyncTask<String, Void, Boolean> {
		private File downloadedTutorial = new File("");

		/** Check existing course that was download before
		 */
		private boolean checkDownloadFile(File downloadedFile) {
			return false;
		}

		/** Check zip file and unpack to app dir
		 * @param zip zip compressed from server
		 * @return true if unpack complete
		 */
		private boolean unpack(File zip) {
			return true;
		}

		@Override
		protected Boolean doInBackground(String... sUrl) {
			try {
				checkDownloadFile(downloadedTutorial);

				CommonUtils.getInstance().downloadFileToTemp(sUrl[0], downloadedTutorial.getPath(), null);

				// unpack if success download zip file
				if (unpack(downloadedTutorial)) {
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!cancelDownload && result != null && result) {
				// Currently, we have downloaded content - everything should be fine
				web.loadUrl("");
			}
		}

	}

	private class ImageWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished");
			// The container becomes visible only after the page has loaded.
			findViewById(R.id.container).setVisibility(View.VISIBLE);
			dismissDialog(LOADING_PAGE);
		}
	}
	private class ImageChromeClient extends WebChromeClient {
	}

	protected class JsObject {
		public void onGoToLastImage() {

		}

		public boolean isGettingStarted() {
			boolean isGettingStarted = (TAG + "#" + GETTING_STARTED).equalsIgnoreCase(keySlide);
			Log.d(TAG, "isGettingStarted : " + isGettingStarted);
			return isGettingStarted;
		}

		public boolean isWhatsNew() {
			boolean isWhatsNew = (TAG + "#" + WHATS_NEW).equalsIgnoreCase(keySlide);
			Log.d(TAG, "isWhatsNew : " + isWhatsNew);
			return isWhatsNew;
		}
	}

	public void toggleChecked(View v) {
		if (v instanceof CheckBox) {
			dontShowAgain = ((CheckBox) v).isChecked();
		}
	}

	public void finishSlideShow(View v) {
		// Preferences are written only when the don't-show-again option was offered. The checkbox
		// state goes under keySlide, and the slide type goes under TAG, which isAppUpdated reads
		// back.
		if (getIntent().getBooleanExtra(NEEDED_CONFIRM, true)) {
			SharedPreferences.Editor prefEditor = getSharedPreferences(TAG, MODE_PRIVATE).edit();
			prefEditor.putBoolean(keySlide, dontShowAgain);
			prefEditor.putString(TAG, getIntent().getStringExtra(TAG));
			prefEditor.commit();
		}
		
		setResult(RESULT_OK);
		finish();
	}

	/** Check is the app updated
	 * @param ctx
	 * @return true is the first run after update app
	 */
	public final static boolean isAppUpdated(Context ctx) {
		boolean update = false;
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			int versionCode = pref.getInt("version code", -1);
			int newCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			Log.d(TAG, "version code:" + versionCode + " ~ new code:" + newCode);
			if (versionCode >= newCode) {
				return update;
			}
			// only handle Getting Started
			if (versionCode == -1) {
				String lastSlide = ctx.getSharedPreferences(WebSlideShow.TAG, MODE_PRIVATE).getString(TAG, null);
				Log.d(TAG, "lastSlide : " + lastSlide);
				if (lastSlide == null) {
					// first installed app
					update = true;
				} else if (lastSlide.equals(GETTING_STARTED)) {
					update = pref.getBoolean("Bug#Getting Started", true);
					Log.d(TAG, "Fixed bug #14860 all app before 2.7.1 : " + update);
				}
			} else if (versionCode < newCode) {
				// update
				update = true;
			}

			// Clearing the flag here means the Getting Started path can return true at most once.
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("version code", newCode);
			edit.putBoolean("Bug#Getting Started", false);// Ensure that shown getting started only once
			edit.commit();

		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Cannot check if app is updated!");
			e.printStackTrace();
		}
		return update;
	}

    public final static boolean isTablet(Context context) {    
        // Sizes are compared as numbers, so large (3) and xlarge (4) both count as a tablet.
        int layoutSize = context.getResources().getConfiguration().screenLayout;  
        return (layoutSize & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
