/*
 * Waits for an NFC tag behind a cancelable progress dialog, reads the first NDEF message through
 * NdefMessageParser, and returns the records' text to the caller in the SCAN_NFC_RESULT extra. Tag
 * intents reach onNewIntent through foreground dispatch, which is enabled in onResume and disabled
 * in onPause. From there they pass through resolveIntent to buildTagViews, which sets RESULT_OK
 * and finishes. onPause notes which of the three managed dialogs is showing and removes it, and
 * onResume shows it again, or the NFC-disabled dialog if the adapter is off. A marker extra in the
 * starting intent is echoed back in the result.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;

import com.doforms.nfc.NdefMessageParser;
import com.doforms.nfc.record.ParsedNdefRecord;
import com.renvorio.doforms.android.R;

import java.util.List;

/**
 * Waits for an NFC tag and returns its parsed text records to the calling activity.
 * 
 */
public class NFCActivity extends doFormsActivity {
	public static final String TAG = "NFCActivity";
	/**
	 * Dialog ids; mCurrentDlg holds one of them so onResume can show it again.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int INFORM_DIALOG = 2;
	private static final int NO_NFC_TAG_SUPPORT_DIALOG = 3;
	private NfcAdapter mAdapter;
	
	private ProgressDialog mNFCDialog;
	private AlertDialog mInformDialog;
	private AlertDialog mNoNFCTagDialog;
	/**
	 * Plain message dialog built in onCreate and used by showMessage when there is no adapter. It
	 * is not a managed dialog, so onPause does not track it.
	 */
	private AlertDialog mDialog;	
	/**
	 * Relaunches this class with SINGLE_TOP, so foreground dispatch delivers tag intents to
	 * onNewIntent of the running instance.
	 */
	private PendingIntent mPendingIntent;
	private int mCurrentDlg = 0;
	/**
	 * True when onResume should show mCurrentDlg again.
	 */
	private Boolean isShowingDialog = false;
	
	// This variable will be stored is Host activity is Auto Complete NFC
	private Boolean isStartActivityFromAutoWiget =  false;
	
	

	/*
	 * Consumes the search key so it does not affect the dialog
	 */
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true; // pretend we handled it
			} else {
				return false; // let android handle the event
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		// Records the progress dialog as current and flags it, so onResume also shows it.
		mCurrentDlg = PROGRESS_DIALOG;
		showDialog(mCurrentDlg);
		isShowingDialog = true;
		
		mDialog = new AlertDialog.Builder(this).setNeutralButton(R.string.ok, null).create();
		
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// With no adapter, only the plain message dialog appears, no pending intent is created,
		// and the lifecycle methods skip all NFC calls.
		if (mAdapter == null) {
			showMessage(R.string.error_nfc, R.string.no_nfc);
		} else {
				mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				// A missing extra gives null, and the equals call on the constant then returns
				// false.
				String strSendFromAutoCompleteNFCScan = getIntent().getStringExtra("IS_AUTO_COMPLETE_NFC_SCAN");
				if ("SEND_FROM_AUTO_COMPLETE_NFC_SCAN".equals(strSendFromAutoCompleteNFCScan)){
					isStartActivityFromAutoWiget = true;
				}			
			}
		super.onCreate(savedInstanceState);
	}
	
	protected Dialog onCreateDialog(int id) {
		// With no adapter, every id yields null, so showDialog produces no managed dialog.
		if (mAdapter == null) {
			return null;
		}
		
		Dialog dialog;
		switch (id) {
		case PROGRESS_DIALOG:
			mNFCDialog = new ProgressDialog(this);
			DialogInterface.OnClickListener nfcButtonListener = new DialogInterface.OnClickListener() {
				// Only the negative Cancel button finishes. No result is set, so the caller
				// receives RESULT_CANCELED.
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {

					case DialogInterface.BUTTON_NEGATIVE:					
						NFCActivity.this.finish();						
						break;						
					default:
						break;
					}
				}
			};
			
			mNFCDialog.setCancelable(false);
			mNFCDialog.setIndeterminate(true);
			mNFCDialog.setTitle(getString(R.string.get_nfc));
			mNFCDialog.setMessage(getString(R.string.nfc_waiting_msg));
			mNFCDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), nfcButtonListener);
			mNFCDialog.setOnKeyListener(onKeyDialog);
			dialog = mNFCDialog;
			break;
			
		case INFORM_DIALOG:
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setTitle(getString(R.string.nfc_not_available));
			mInformDialog.setMessage(getString(R.string.nfc_disabled));
			DialogInterface.OnClickListener repeatListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
						// -1 is BUTTON_POSITIVE, the OK button set below, and it closes the
						// activity.
						case -1:
							NFCActivity.this.finish();
							break;

						default:
							break;
					}
				}
			};
			mInformDialog.setCancelable(false);
			mInformDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), repeatListener);
			mInformDialog.setOnKeyListener(onKeyDialog);
			
			dialog = mInformDialog;
			break;
			
			/*
			 * Add Dialog when Android device cannot detect NFC Tag supported on
			 */
		case NO_NFC_TAG_SUPPORT_DIALOG:
			mNoNFCTagDialog = new AlertDialog.Builder(this).create();
			mNoNFCTagDialog.setTitle(getString(R.string.error_nfc));
			mNoNFCTagDialog.setMessage(getString(R.string.error_nfc_unknow_tag_type));
			DialogInterface.OnClickListener noNFCTagListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
						case -1:
							NFCActivity.this.finish();
							break;
						default:
							break;
					}
				}
			};
			mNoNFCTagDialog.setCancelable(false);
			mNoNFCTagDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), noNFCTagListener);
			mNoNFCTagDialog.setOnKeyListener(onKeyDialog);
				
			dialog = mNoNFCTagDialog;
			break;
			
		default:
			dialog = null;
			break;
		}

		return dialog;
	}
	
	protected void onPause() {
		Log.i(TAG, "onPause mCurrentDlg: " + mCurrentDlg);
		
		// Checks progress, then inform, then unknown-tag, and the first one showing wins. If none
		// is showing, mCurrentDlg keeps its old value but the false flag stops it from being shown
		// again.
		if(mNFCDialog != null && mNFCDialog.isShowing()){
			mCurrentDlg = PROGRESS_DIALOG;
			isShowingDialog = true;
		} else if(mInformDialog != null && mInformDialog.isShowing()){
			mCurrentDlg = INFORM_DIALOG;
			isShowingDialog = true;
		} else if(mNoNFCTagDialog != null && mNoNFCTagDialog.isShowing()){
			mCurrentDlg = NO_NFC_TAG_SUPPORT_DIALOG;
			isShowingDialog = true;
		} else {
			isShowingDialog = false;
		}
		
		// removeDialog discards the dialog, so onResume rebuilds it through onCreateDialog.
		removeDialog(mCurrentDlg);
		if (mAdapter != null){ 
			// Dispatch is allowed only while the activity is resumed, so it is turned off here and
			// turned on again in onResume.
			mAdapter.disableForegroundDispatch(this);
			mAdapter.disableForegroundNdefPush(this);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {		
		Log.i(TAG, "onResume mCurrentDlg: " + mCurrentDlg);
		if (mAdapter != null) {
			// With NFC switched off, the inform dialog replaces any recorded dialog, and its OK
			// button finishes the activity.
			if (!mAdapter.isEnabled()) {	
				mCurrentDlg = INFORM_DIALOG;
				showDialog(mCurrentDlg);
			}else{
				if (isShowingDialog){
					showDialog(mCurrentDlg);
				}
			}
			// Null filters and tech lists send every discovered tag to this activity as
			// ACTION_TAG_DISCOVERED.
			mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
		}
		
		super.onResume();
	}

	/**
	 * New intent has been detected, check the tag for NDEF and parse it
	 */
	public void onNewIntent(Intent intent) {
		if (mAdapter != null) {			
			// setIntent makes getIntent return the tag intent from now on.
			setIntent(intent);
			resolveIntent(intent);
		}		
	}

	private void showMessage(int title, int message) {
		mDialog.setTitle(title);
		mDialog.setMessage(getText(message));
		mDialog.show();
	}

	/**
	 * Builds the result from the detected NFC records, or shows an error if the tag has no NDEF messages
	 */
	private void resolveIntent(Intent intent) {
		// Any exception is logged, and the tech logging below still runs.
		try{
			String action = intent.getAction();
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) 
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				// A tag without NDEF data carries no messages extra and gets the unknown-tag
				// dialog.
				if (rawMsgs != null) {
					NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
					for (int i = 0; i < rawMsgs.length; i++) {
						msgs[i] = (NdefMessage) rawMsgs[i];
					}
					buildTagViews(msgs);
				}else{
					mCurrentDlg = NO_NFC_TAG_SUPPORT_DIALOG;
					showDialog(mCurrentDlg);
				}
			}
		}catch (Exception ex){
			Log.e(TAG, "Error resolveIntent: " + ex.toString());			
		}		
		writeLogTechSupport(intent);
	}

	/**
	 * Logs the technologies supported by the detected NFC Tag
	 * 
	 * @param intent
	 */
	private void writeLogTechSupport(Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "WriteLogTechSupport action: " + action);
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) 
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){
			try {
				 Tag  tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				  String[] techList = tag.getTechList();
				  for(String tech : techList) {  
					  Log.i(TAG, "Tech Support: " + tech);
				  }
			} catch(Exception ex){
				Log.e(TAG, "Error writeLogTechSupport: " + ex.toString());	
			}			
		} 	
	}

	/**
	 * Parses only msgs[0] and joins each record's text with a newline; e.g. records "A" and "B"
	 * give "A\nB\n", trimmed to "A\nB". A null or empty array returns without a result and the
	 * activity stays open.
	 */
	void buildTagViews(NdefMessage[] msgs) {
		if (msgs == null || msgs.length == 0) {
			return;
		}

		List<ParsedNdefRecord> records = NdefMessageParser.parse(msgs[0]);
		final int size = records.size();

		String strData = "";
		for (int i = 0; i < size; i++) {

			ParsedNdefRecord record = records.get(i);
			strData += record.getText() + "\n"; // get scan ndef, add a break line
		} // end for size
	
		Intent intent = new Intent();
		intent.putExtra("SCAN_NFC_RESULT", strData.trim());
		if (this.isStartActivityFromAutoWiget){
			// if Auto NFC Scan, set Extra Data send to host activity
			intent.putExtra("IS_AUTO_COMPLETE_NFC_SCAN", "SEND_FROM_AUTO_COMPLETE_NFC_SCAN");
		}
		
		// Sets RESULT_OK with the extras, then finishes so the caller receives them in
		// onActivityResult.
		setResult(RESULT_OK, intent);
		// Exit doFormsActivity
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");		
		super.onDestroy();
	}
}
