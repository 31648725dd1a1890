/*
 * Fetches server notices for the stored mobile account and shows them in a list dialog, then
 * finishes with an OK result whose "action" extra is "next_back". onCreate starts the background
 * task only when none was retained across a configuration change, and onResume makes this activity
 * the task's listener again. onResume then shows the progress dialog or the notice dialog,
 * depending on whether the task has finished. updateComplete stores the task's result list, then
 * either shows the notice dialog or finishes at once. The result list is kept in the saved
 * instance state so the notice dialog can be rebuilt after the activity is recreated.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.ServerNoticeListener;
import com.renvorio.doforms.android.tasks.ServerNoticeTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;

public class ServiceNoticeUpdateActivity extends Activity implements
		ServerNoticeListener {

	/**
	 * Bundle key under which the result list survives recreation.
	 */
	private final static String KEY_RESULT = "key result";
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private final static int PROGRESS_DIALOG = 1;
	private final static int ALERT_DIALOG = 2;

	private ServerNoticeTask mServerNoticeTask;
	/**
	 * Result from the task: index 0 is the status, where "1" means success, and index 1 is the
	 * JSON text of the notices; null until a result arrives or is restored.
	 */
	private ArrayList<String> mArrResult = null;
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.start_up_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
    	
		TextView mTitleHeaderText = (TextView) findViewById(R.id.title_text);
		mTitleHeaderText.setText(new StringBuilder(getString(R.string.app_name)).append(" > ").append(getString(R.string.server_notice)).toString());		    	
		// A task retained through onRetainNonConfigurationInstance is still running or done, so a
		// new request starts only when there is none; onResume reattaches the retained task.
		mServerNoticeTask = (ServerNoticeTask) getLastNonConfigurationInstance();

		if (mServerNoticeTask == null) {
			getServerNotice();
		}

		// Restored here so a result saved before recreation is available when onResume asks for
		// the notice dialog.
		if (savedInstanceState != null) {
			// Get previous result
			mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save previous result
		outState.putStringArrayList(KEY_RESULT, mArrResult);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i("ServiceNoticeUpdateActivity", "onCreateDialog");

		AlertDialog.Builder builder;
		AlertDialog result;
		switch (id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cancelling and detaching the listener keeps a late result from reaching this
					// finishing activity.
					mServerNoticeTask.cancel(true);
					mServerNoticeTask.setServerNoticeListener(null);
					Intent intent = new Intent();
					intent.putExtra("action", "next_back");
					setResult(RESULT_OK, intent);
					finish();
				}
			};

			mProgressDialog.setTitle(getString(R.string.server_notice));
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(getString(R.string.cancel),
					loadingButtonListener);
			result = mProgressDialog;
			break;
		case ALERT_DIALOG:
			if (mArrResult == null) {
				return null;
			}

			// The dialog is built only for status "1" with a non-empty payload; each value of the
			// JSON object becomes one list row, in the order names() gives the keys. For
			// {"a":"Down at noon","b":"New form"} the rows are those two strings.
			if (mArrResult.get(0).equals("1") && !mArrResult.get(1).equals("")) {
				JSONObject jsonData = null;
				String[] arrNotice = null;
				try {
					jsonData = new JSONObject(mArrResult.get(1));
					JSONArray namesArray = jsonData.names();
					JSONArray valArray = jsonData.toJSONArray(namesArray);
					arrNotice = new String[valArray.length()];
					for (int i = 0; i < valArray.length(); i++) {
						arrNotice[i] = valArray.getString(i);
					}
				} catch (Exception ex) {
					jsonData = null;
				}

				if (jsonData != null) {
					ArrayAdapter<String> mApdater = new ArrayAdapter<String>(
							this,
							android.R.layout.simple_list_item_1,
							arrNotice);

					builder = new AlertDialog.Builder(this);
					builder.setAdapter(mApdater, null);
					builder.setItems(arrNotice, null);
					mAlertDialog = builder.create();
					mAlertDialog.setTitle(R.string.server_notice);
					mAlertDialog.setCancelable(false);
					mAlertDialog.setButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int i) {								
									dialog.dismiss();
									Intent intent = new Intent();
									intent.putExtra("action", "next_back");
									setResult(RESULT_OK, intent);
									finish();
								}
							});

					result = mAlertDialog;
				} else {
					return null;					
				}
			} else {
				return null;
			}
			break;

		default:
			result = null;
		}

		return result;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Handing the task to the next instance lets it keep running through a configuration
		// change instead of sending a second request.
		return mServerNoticeTask;
	}

	@Override
	protected void onDestroy() {
		// Detaching stops the task from calling back into a destroyed activity.
		if (mServerNoticeTask != null) {
			mServerNoticeTask.setServerNoticeListener(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.i("ServiceNoticeUpdateActivity", "onResume");
		if (mServerNoticeTask != null) {
			mServerNoticeTask.setServerNoticeListener(this);
			// A task that finished while no listener was attached is caught here, so the notice
			// dialog is built from mArrResult.
			if (mServerNoticeTask.getStatus() == AsyncTask.Status.FINISHED) {
				dismissDialog(PROGRESS_DIALOG);
				showDialog(ALERT_DIALOG);
			} else {
				Log.i("ServiceNoticeUpdateActivity", "show progress");
				showDialog(PROGRESS_DIALOG);
			}
		} else {
			Log.i("ServiceNoticeUpdateActivity", "show alert 2");
			showDialog(ALERT_DIALOG);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i("ServiceNoticeUpdateActivity", "onPause");
		// Dismissing here keeps dialog windows from outliving the activity's window; onResume
		// shows the right one again.
		dismissDialogs();
		super.onPause();
	}

	private void dismissDialogs() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	/**
	 * Reads the phone number and PIN of the stored mobile row and passes them to the task as its
	 * two parameters. With no stored row, no task starts and mServerNoticeTask stays null.
	 */
	private void getServerNotice() {
		String mPhoneNumber = "";
		String mPIN = "";

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = null;
		try {
			c = fda.fetchMobile();
			if (c.getCount() > 0) {
				startManagingCursor(c);

				mPhoneNumber = c.getString(c
						.getColumnIndex("phonenumber"));
				mPIN = c.getString(c.getColumnIndex("pin"));
				stopManagingCursor(c);
				String mServer = "https://server.example/mobilenoticelist";

				String[] sa = { mPhoneNumber, mPIN };
				mServerNoticeTask = new ServerNoticeTask();
				mServerNoticeTask.setServer(mServer);
				mServerNoticeTask.setActivity(this);
				mServerNoticeTask.setServerNoticeListener(this);
				showDialog(PROGRESS_DIALOG);
				mServerNoticeTask.execute(sa);
			}
		} finally {
			// The nested finally makes sure the adapter is closed even if closing the cursor
			// throws.
			try {
				if (c != null) {
					c.close();
				}
			} finally {
				fda.closeReadOnly();
			}
		}
	}

	@Override
	public void updateComplete(ArrayList<String> result) {
		dismissDialog(PROGRESS_DIALOG);
		// Stored before showDialog so onCreateDialog can read it, and so onSaveInstanceState can
		// keep it.
		mArrResult = result;
		
		boolean isShow = false;
		// The payload is parsed the same way as in onCreateDialog, but only whether parsing
		// succeeds is used here; the rows are rebuilt when the dialog is created.
		if(result.get(0).equals("1")){
			JSONObject jsonData = null;
			String[] arrNotice = null;
			try {
				jsonData = new JSONObject(result.get(1));
				JSONArray namesArray = jsonData.names();
				JSONArray valArray = jsonData.toJSONArray(namesArray);
				arrNotice = new String[valArray.length()];
				for (int i = 0; i < valArray.length(); i++) {
					arrNotice[i] =  valArray.getString(i);
				}			
			} catch(Exception ex){
				jsonData = null;
			}		
			
			if(jsonData != null){
				isShow = true;
			}else{
				isShow = false;
			}
		}else{
			isShow = false;
		}
		
		// With nothing to show, the activity finishes with the same result as the dialog buttons
		// give.
		if(isShow){
			showDialog(ALERT_DIALOG);
		}else{
			Intent intent = new Intent();
			intent.putExtra("action", "next_back");
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
