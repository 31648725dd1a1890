/*
 * Shows a help menu whose buttons either open the video tutorial screen or fetch a Quick Start
 * Guide or User Manual link and open it in a browser. A link request runs from getSettingInfo
 * through a DownloadSettingInfoTask to the loadSettingComplete callback. A progress dialog is
 * shown while the task runs, and a result dialog appears on failure. mLinkKind selects every title
 * and message along the way, and mArrResult keeps the last result so the failure dialog can be
 * built from it. Dialogs requested while paused wait in mCurrentDlg until onResume, and the
 * result, pending dialog id and kind are saved across recreation.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.SettingInfoListener;
import com.renvorio.doforms.android.tasks.DownloadSettingInfoTask;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.ArrayList;

public final class HelpActivity extends doFormsActivity implements SettingInfoListener {
	private static String t = "DownloadSettingInfoTask";
	
	/**
	 * Dialog ids used by showDialog and onCreateDialog. mCurrentDlg treats 0 as "nothing pending",
	 * so these ids must stay nonzero.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int RESULT_DIALOG = 3;
	
	/**
	 * Kind codes sent as the Kind request parameter and compared with mLinkKind to choose the
	 * kind-specific strings.
	 */
	private static final String QUICK_START_GUIDE = "1";
	private static final String USER_MANUAL = "2";
	
	private static final int TEXT_COLOR_BUTTON = -1;
	
	private Button backButton;
	private DownloadSettingInfoTask mDownloadSettingInfoTask;
	/**
	 * Last result passed to loadSettingComplete. Element 0 is a result code and element 1, when
	 * present, is a link or message text. It is null until a load completes.
	 */
	private ArrayList<String> mArrResult = null;
	private ProgressDialog mProgressDialog;
	private AlertDialog mResultDialog;
	private static final String KEY_RESULT = "key result";
	private static final String KEY_CURRENT_DIALOG = "key current dialog";
	private static final String KEY_LINK_KIND = "link kind";
	/**
	 * Id of a result dialog requested while paused, shown by onResume; 0 means none is pending.
	 */
	private int mCurrentDlg = 0;
	/**
	 * Set by onPause and cleared by onResume; showDialogInPause reads it to decide whether to show
	 * a dialog now or defer it.
	 */
	boolean isPaused = false;
	
	//1: Quick Start Guide, 2: User Manual
	String mLinkKind = "";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.help_menu);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.help));
		
		// Restores what onSaveInstanceState wrote, so a deferred result dialog can be rebuilt with
		// its data and kind; onResume then shows it.
		if(savedInstanceState != null) {
			Log.i(t, "onCreate - savedInstanceState != null");
			mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
			mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
			mLinkKind = savedInstanceState.getString(KEY_LINK_KIND);
		}
		
		Button m_tv = (Button) this.findViewById(R.id.getting_started_video);
		m_tv.setTextColor(Color.WHITE);
		m_tv.setTypeface(null, Typeface.BOLD);
		m_tv.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						VideoTutorialActivity.class);
				startActivity(i);
			}
		});
		
		Button tv = (Button) this.findViewById(R.id.quick_start_guide);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Load setting information
				mLinkKind = QUICK_START_GUIDE;
				getSettingInfo(mLinkKind);
			}
		});

		Button tmp = (Button) this.findViewById(R.id.user_manual);
		tmp.setTextColor(Color.WHITE);
		tmp.setTypeface(null, Typeface.BOLD);
		tmp.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Load setting information
				mLinkKind = USER_MANUAL;
				getSettingInfo(mLinkKind);
			}
		});
		
		
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(backListener);
	}
	
	private final View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick (View view){
			finish();
		}
	};

	/*
	 * Consumes the search key so it does not affect the dialog
	 */
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_SEARCH;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result other than RESULT_OK leaves the help menu open.
		if (resultCode == Activity.RESULT_OK){
			// Exit doFormsActivity
			finish();
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The task calls this back. Code "1" with a non-blank link opens the link; code "1" with a
	 * null or blank link shows a toast for the current kind; any other code shows the failure
	 * dialog, deferred if paused. Exceptions are printed and swallowed. The orientation call at
	 * the end runs in every case and pairs with the false passed in getSettingInfo.
	 */
	@Override
	public void loadSettingComplete(ArrayList<String> result) {
		Log.i(t, "loadSettingComplete " + result);
		mArrResult = result;
		try {
			// Removes the progress dialog first, so it is gone before a toast, the browser or the
			// result dialog appears.
			removeDialog(PROGRESS_DIALOG);
			if (mArrResult == null) {
			}
			else {

				String resultCode = result.get(0);
				if(resultCode.equals("1")) {
					/*
					 * Check whether the link is not present on DB or
					 * not.
					 */
					if (result.get(1) == null
							|| result.get(1).trim().equals("")) {
						String title = "";
						if (QUICK_START_GUIDE.equals(mLinkKind)) {
							title = getString(R.string.load_quick_start_guide_no_link);
						} else if (USER_MANUAL.equals(mLinkKind)) {
							title = getString(R.string.load_user_manual_no_link);
						}
						Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
					} else {
						Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
						String linkValue = result.get(1);
						if (linkValue.indexOf("http://") < 0 && linkValue.indexOf("https://") < 0){
							linkValue = "http://" + linkValue;
						} 
						intentBrowser.setData(Uri.parse(linkValue));
						startActivity(intentBrowser);
					}
				} else if(resultCode.equals("0")) {
					
					showDialogInPause(RESULT_DIALOG);
					
				} else {		
					// show error dialog
					showDialogInPause(RESULT_DIALOG);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		CommonUtils.getInstance().setSensorOrientation(this, true);
	}

	@Override
	public void progressUpdate(int i, int j) {
		if (i==0) {
			mProgressDialog.setMessage(getString(R.string.please_wait));
		} else if (i==1) {
			mProgressDialog.setMessage(getString(R.string.trying_again));
		} else if (i==2) {
			mProgressDialog.setMessage(getString(R.string.please_wait));			
		}

	}
	
	private void showDialogInPause(int id){
		// Clears any earlier deferred id first, so only the latest request survives a pause.
		mCurrentDlg = 0;
		if(!isPaused)
			showDialog(id);
		else
			mCurrentDlg = id;
	}
	

	/**
	 * showDialog calls this. The progress title comes from mLinkKind at creation time. The
	 * progress dialog cannot be cancelled with back; its button cancels the task, detaches the
	 * listener so no callback arrives, and restores orientation just as loadSettingComplete does.
	 */
	protected Dialog onCreateDialog(int id) {
		Log.i(t, "onCreateDialog id:" + id);
		Dialog dialog = null;
		switch (id) {
				case PROGRESS_DIALOG:
					mProgressDialog = new ProgressDialog(this);
					DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(PROGRESS_DIALOG);
							mDownloadSettingInfoTask.cancel(true);
							mDownloadSettingInfoTask.setDownloadSettingInfoListener(null);
							CommonUtils.getInstance().setSensorOrientation(HelpActivity.this, true);
						}
					};
					String title = "";
					if (QUICK_START_GUIDE.equals(mLinkKind)) {
						title = getString(R.string.load_quick_start_guide);
					} else if (USER_MANUAL.equals(mLinkKind)) {
						title = getString(R.string.load_user_manual);
					}
					mProgressDialog.setTitle(title);
					mProgressDialog.setMessage(getString(R.string.please_wait));
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setButton(getString(R.string.cancel),
							loadingButtonListener);
					dialog = mProgressDialog;
					break;
				case RESULT_DIALOG:
			        dialog = createResultFailedDialog();
					break;
				
				default:
					break;
		}
		return dialog;
	}
	
	/**
	 * Returns null when no result is held. If the result has a second element, that text becomes
	 * the message and only OK is offered. Otherwise code "3" (no connection) or "2" (timeout) gets
	 * a kind-specific message plus a Retry button, and any other code leaves the message empty.
	 */
	private Dialog createResultFailedDialog() {
		if(mArrResult == null)
			return null;
		
		String resultCode = mArrResult.get(0);
		
		mResultDialog = new AlertDialog.Builder(this).create();
		
		if (QUICK_START_GUIDE.equals(mLinkKind)) {
			mResultDialog.setTitle(getString(R.string.load_quick_start_guide_failed));
		} else if (USER_MANUAL.equals(mLinkKind)) {
			mResultDialog.setTitle(getString(R.string.load_user_manual_failed));
		}
		
		// Removing the dialog rather than dismissing it makes the next showDialog rebuild it from
		// the current result.
		mResultDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				removeDialog(RESULT_DIALOG);
			}
		});
		
		// setButton2 sets the negative button, so a Retry click arrives as -2. It removes this
		// dialog and starts a new request for the same kind.
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
					case -1:
						removeDialog(RESULT_DIALOG);
						break;

					case -2:
						removeDialog(RESULT_DIALOG);
						getSettingInfo(mLinkKind);
						break;
						
					default:
						break;
				}
				
			}
		};
		
		if(mArrResult.size() > 1) {
			mResultDialog.setMessage(mArrResult.get(1));
		} else {
			String msg = "";
		
			if("3".equals(resultCode)) {
				// No Internet Connection
				if (QUICK_START_GUIDE.equals(mLinkKind)) {
					msg = getString(R.string.load_quick_start_guide_no_internet_msg);
				} else if (USER_MANUAL.equals(mLinkKind)) {
					msg = getString(R.string.load_user_manual_no_internet_msg);
				}
				mResultDialog.setMessage(msg);
				mResultDialog.setButton2(this.getResources().getString(R.string.retry), retryListener);
			} else if("2".equals(resultCode)) {
				// Time out connect to server
				if (QUICK_START_GUIDE.equals(mLinkKind)) {
					msg = getString(R.string.load_quick_start_guide_timeout_msg);
				} else if (USER_MANUAL.equals(mLinkKind)) {
					msg = getString(R.string.load_user_manual_timeout_msg);
				}
				mResultDialog.setMessage(msg);
				mResultDialog.setButton2(this.getResources().getString(R.string.retry), retryListener);
			}
			
		}
		
		return mResultDialog;
	}
	
	/**
	 * Creates a new task on each call and registers this activity as its listener. It sends one
	 * parameter, the query, e.g. kind "2" gives "?DeviceType=android&Kind=2". Orientation is set
	 * to false before execution and set back to true in loadSettingComplete or by the Cancel
	 * button.
	 */
	void getSettingInfo(String kind) {
		// show progress dialog
		showDialog(PROGRESS_DIALOG);

		// init DownloadSettingInfoTask
		mDownloadSettingInfoTask = new DownloadSettingInfoTask();
		mDownloadSettingInfoTask.setDownloadSettingInfoListener(this);
		
		// load public server to test
		String testServer = "http://settings.example/settinginfo";
		mDownloadSettingInfoTask.setTestServer(testServer);
		
		// request data
		String data = "?DeviceType=android&Kind=" + kind;
		
		// execute
		String [] params = {data};
		CommonUtils.getInstance().setSensorOrientation(this, false);
		mDownloadSettingInfoTask.execute(params);
	}
	
	/**
	 * Saves the result list, the pending dialog id and the kind; a null list is saved as null and
	 * restored as null.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(t, "onSaveInstanceState");
    	super.onSaveInstanceState(outState);
		
    	outState.putStringArrayList(KEY_RESULT, mArrResult);
    	outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
    	outState.putString(KEY_LINK_KIND, mLinkKind);
		}

	protected void onResume() {
		Log.i(t, "onResume");
		isPaused = false;
		Log.i(t, "onResume mCurrentDlg:" + mCurrentDlg);
		// Shows the dialog deferred by showDialogInPause, then clears the id so it appears only
		// once.
		if(mCurrentDlg != 0) {
			Log.i(t, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);
			mCurrentDlg = 0;
		}
		super.onResume();
	}

	 @Override
	  protected void onPause() {
		 Log.i(t, "onPause");
		 // Until onResume runs, showDialogInPause defers dialogs instead of showing them.
		 isPaused =true;
		 super.onPause();
	 }
}
