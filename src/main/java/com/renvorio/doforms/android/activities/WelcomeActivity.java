/*
 * Shows the first-time setup welcome page in a WebView and returns the user's choice to the
 * caller. The back button ends with RESULT_CANCELED. The done button ends with RESULT_OK and an
 * "action" extra, but only when the internet is available. Otherwise it opens a no-internet dialog
 * whose message depends on whether the file database returns any row from fetchMobile.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.raltalor.collect.android.database.FileDbAdapter;

public final class WelcomeActivity extends doFormsActivity  {
	private static final String DEFAULT_URL = "file:///android_asset/html/welcome.html";
	private WebView webView;
	/**
	 * Back button: cancels with no result data.
	 */
	private final View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View view) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};
	private final View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View view) {
            if (CommonUtils.getInstance().isInternetReady(WelcomeActivity.this)) {
                Intent i = new Intent();
                // Callers read this extra to see that the user moved on from the welcome page.
                i.putExtra("action", "next_back");
                setResult(RESULT_OK, i);
                finish();
            } else {
                showDialog(ALERT_NO_INTERNET_DIALOG);
            }

		}
	};

    /**
     * Dialog id handled in onCreateDialog; the dialog is built once and reused by later showDialog
     * calls.
     */
    private static final int ALERT_NO_INTERNET_DIALOG = 1;
    private AlertDialog mAlertNoInternetDialog;  

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) { 
		case ALERT_NO_INTERNET_DIALOG:
			dialog = createNoInternetDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
    
    private Dialog createNoInternetDialog() 
    {      
    	View startView = View.inflate(this, R.layout.no_internet_dialog, null);
        ImageView image = (ImageView) startView.findViewById(R.id.image);
        image.setImageResource(android.R.drawable.ic_dialog_info);
        mAlertNoInternetDialog = new AlertDialog.Builder(this).create();
        mAlertNoInternetDialog.setCancelable(false);   
		mAlertNoInternetDialog.setCustomTitle(startView);
        
        // The database is opened read-only only to count rows: any row selects the plain
        // no-internet text, and zero rows selects the text about starting setup.
        FileDbAdapter fileDbAdapter = new FileDbAdapter(this); 
        fileDbAdapter.openReadOnly();
        Cursor cursor = null;
        try 
        {
        	cursor = fileDbAdapter.fetchMobile();
        	if (cursor.getCount() > 0) 
        	{
        		((TextView) startView.findViewById(R.id.text)).setText(getString(R.string.no_internet_msg));           	
        	}  
        	else
        	{
          		((TextView) startView.findViewById(R.id.text)).setText(getString(R.string.no_internet_start_setup_msg));           				
        	}
        }
        finally 
        {
        	// The nested finally closes the adapter even if closing the cursor throws.
        	try
        	{
        		cursor.close();
			}
			finally
			{
				fileDbAdapter.closeReadOnly();
			}
        }
        
        // The OK button needs a listener but has no action; pressing it just closes the dialog.
        DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // only dismisses the dialog
            }
        };
        
        mAlertNoInternetDialog.setButton(getString(R.string.ok), defaultListener);
 		     
        // Set along with setCancelable(false) so the search key cannot act while the dialog is up.
        mAlertNoInternetDialog.setOnKeyListener(onKeyDialog);
        mAlertNoInternetDialog.setCancelable(false);   
		     
        return mAlertNoInternetDialog;
    }

    
    /**
     * Returning true consumes the search key; every other key goes on to the dialog's normal
     * handling.
     */
    DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() 
            {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_SEARCH) 
            {
               return true;}

            return false;
        }
    };
    
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.welcome);       
        CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));
        
		this.webView = (WebView) findViewById(R.id.welcome_contents);
		webView.setWebViewClient(new WebViewClient());
		Log.i("WelcomeActivity", "onCreate " + getPackageName());
		// One package name loads the HTML asset by URL; every other package renders the raw
		// welcome resource as an inline string.
		if(getPackageName().equals("com.renvorio.majellamobile.android"))
		{
			webView.loadUrl(DEFAULT_URL);
		}
		else {
			String htmlStr = readTextFromResource(R.raw.welcome);
			webView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null);

		}

		((Button) findViewById(R.id.back_button)).setOnClickListener(cancelListener);
		((Button) findViewById(R.id.done_button)).setOnClickListener(nextListener);
	}

	/**
	 * Reads a raw resource fully into a string; if reading fails, the exception is printed and the
	 * initial empty string is returned.
	 */
	private String readTextFromResource(int resourceID) {
		String ret = "";
		InputStream raw = this.getResources().openRawResource(resourceID);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		try {
			// Copies one byte at a time until read returns -1 at end of stream.
			int i = raw.read();
			while (i != -1) {
				stream.write(i);
				i = raw.read();
			}
			raw.close();
			// Converts the collected bytes with the platform default charset.
			ret = stream.toString();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public void onResume() {
        super.onResume();
    }
}
