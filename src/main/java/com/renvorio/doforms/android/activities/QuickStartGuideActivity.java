/*
 * Shows the quick start guide bundled in the app's assets inside a WebView under a custom title
 * bar. Back closes the screen with RESULT_CANCELED and Done with RESULT_OK; neither returns any
 * data.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

public final class QuickStartGuideActivity extends doFormsActivity {
  private WebView webView;
  private static final String DEFAULT_URL = "file:///android_asset/html/quick_start_guide.html";

  @Override
  protected void onCreate(Bundle icicle) {
	  super.onCreate(icicle);
     
	  // Android requires window features to be requested before setContentView, and setFeatureInt
	  // after it, to install the custom title layout.
	  requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	  setContentView(R.layout.help);
	  getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
	  ((TextView) findViewById(R.id.title_text)).setText(getString(R.string.app_name)
             + " > " + getString(R.string.quick_start_guide));
    
	  webView = (WebView) findViewById(R.id.help_contents);
	  // With a WebViewClient set, links in the guide open inside this WebView instead of being
	  // handed to another app.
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

	private final View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View view) {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	};
	
	private final View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View view) {
			setResult(Activity.RESULT_OK, null);
			finish();
		}
	};
}
