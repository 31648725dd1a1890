/*
 * Downloads records that match search conditions passed in by the caller, shows them in a list,
 * and returns the tapped record's form path, instance path and identifiers to the caller as
 * RESULT_OK. A GetDataTask does the download and reports back through RecordDownloaderListener.
 * progressUpdate refreshes the progress dialog, and downloadingComplete splits the result into a
 * string list (status code first) and a FormInstance list, then picks a dialog from the code.
 * Dialogs come from onCreateDialog. When the activity is paused, the dialog id is held in
 * mCurrentDlg and shown in onResume. Across recreation, a running task is handed over through
 * onRetainNonConfigurationInstance, and the results, progress and records are saved in the Bundle.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.RecordDownloaderListener;
import com.renvorio.doforms.android.tasks.GetDataTask;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * 
 * @ClassName: GetDataListActivity
 * @Description: 显示下载的数据列表
 */

public class GetDataListActivity extends ListActivity implements RecordDownloaderListener {
	private static final String TAG = "GetDataListActivity";
	
	/**
	 * Intent extra holding the String[] of search conditions that downloadRecord passes to the
	 * task.
	 */
	public static final String KEY_CONDITIONS = "key conditions";
	public static final String ARRAY_RECORD_KEY = "array record";
    
    private static final String KEY_RESULT = "key result";
    private static final String KEY_CURRENT_DIALOG = "state_dialog";
    private static final String KEY_PROGRESS_COUNT = "progresscount";
    private static final String KEY_PROGRESS_TOTAL = "progresstotal";
    private static final String KEY_START_TIME = "starttime";
    public static final String KEY_INSTANCE_RECORDS = "instancerecord";

    private static final int LOAD_RECORD_INFORM_DIALOG = 1; // 通知的Dialog
    private static final int ALERT_LOAD_RECORD_FAILED_DIALOG = 2; // 下载数据失败的Dialog
    private static final int LOAD_RECORD_PROGRESS_DIALOG = 3; // 下载数据中的Dialog
    private static final int CANCEL_PROGRESS_DIALOG = 4; // 取消下载中的dialog

    /**
     * Id of a dialog to show at the next onResume; 0 means none. It is saved in the Bundle, so a
     * recreated activity shows the same dialog again.
     */
    private int mCurrentDlg = 0;
    /**
     * Last counts reported by the task, kept so a rebuilt progress dialog can show "X of Y" rather
     * than a plain wait message.
     */
    private int mProgress = 0;
    private int mProgressTotal = 0;
    /**
     * Start of the latest download as a 14-digit yyyyMMddHHmmss stamp, saved and restored with the
     * instance state.
     */
    String mGetDataStartTime = "";

    private GetDataTask mGetDataTask;

    /**
     * Strings from the task result in order: index 0 is the status code, and indices 1 and 2 are
     * the counts shown in the success message.
     */
    private ArrayList<String> mArrResult = null;

    private AlertDialog mInformDialog;
    private AlertDialog mUpdateFormFailedDialog;
    private ProgressDialog mLoadRecordProgressDialog;
    private ProgressDialog mCancelProgressDialog;

    private Toast customToast;
    /**
     * Set in onPause and cleared in onResume; showDialogInPause uses it to decide between showing
     * a dialog now and holding it.
     */
    boolean isPaused = false;
    
    private FormInstanceAdapter mInstances;
    
    /**
     * Records from the task, or from the saved state, that fill the list.
     */
    List<FormInstance> arrFormInstance;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.getdata_list);
        CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.get_data_title) + " > " + getString(R.string.search_title) + " > " + getString(R.string.get_data_search_results));

        customToast = new Toast(this);

        // Restores what onSaveInstanceState stored so a recreated activity can continue without
        // downloading again.
        if (savedInstanceState != null) {
        	
        	Log.i(TAG, "onCreate - savedInstanceState != null");
        	
            mProgress = savedInstanceState.getInt(KEY_PROGRESS_COUNT);
            mProgressTotal = savedInstanceState.getInt(KEY_PROGRESS_TOTAL);
            mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
            mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
            mGetDataStartTime = savedInstanceState.getString(KEY_START_TIME);
            arrFormInstance = savedInstanceState.getParcelableArrayList(KEY_INSTANCE_RECORDS);
        }

        // When storage is missing or full, only a toast is shown: no download starts and the list
        // stays empty.
        if (!FileUtils.isStorageAvailable()) {
			CommonUtils.getInstance().showCustomToast(GetDataListActivity.this, customToast, getString(R.string.sd_card_is_not_available));
		} else if (!FileUtils.isAvailableSDCardSize()) {
			CommonUtils.getInstance().showCustomToast(GetDataListActivity.this, customToast, getString(R.string.sdcard_full, 10));
		} else {
			// A saved result skips the internet check, so a recreated activity can show data it
			// already has while offline.
			if (mArrResult != null || CommonUtils.getInstance().isInternetReady(this)) {
				// A fresh start downloads. On recreation, a task still running is reattached so
				// its callbacks reach this new instance; otherwise the saved records are
				// displayed.
				if (savedInstanceState == null) {
					downloadRecord();
	            } else {
	            	Object obj = getLastNonConfigurationInstance();
	            	if (obj instanceof GetDataTask) {
	            		mGetDataTask = (GetDataTask) obj;
	            		mGetDataTask.setSynchronizerListener(this);
	            	} else {
	            		showResultRecord();
	            	}
	            }
	        } else {
	            // Offline on a fresh start: Close finishes the activity, while the second button
	            // starts the download anyway.
	            View startView = View.inflate(this, R.layout.no_internet_dialog, null);
	            ((ImageView) startView.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
	            TextView msg = (TextView) startView.findViewById(R.id.text);
	            msg.setText(getString(R.string.get_data_no_internet_msg));
	
	            mInformDialog = new AlertDialog.Builder(this).create();
	            mInformDialog.setCancelable(false);
	            mInformDialog.setCustomTitle(startView);
	            mInformDialog.setButton(getString(R.string.close), closeListener);
	            mInformDialog.setButton2(getString(R.string.get_data_form_try_now_anyway), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	downloadRecord();
	                }
	            });
	            mInformDialog.show();
	        }
		}
    }

    @Override
    protected void onListItemClick(ListView lv, View view, int position, long id) {
    	if (!FileUtils.isStorageAvailable()) {
			CommonUtils.getInstance().showCustomToast(GetDataListActivity.this, customToast, getString(R.string.sd_card_is_not_available));
		} else if (!FileUtils.isAvailableSDCardSize()) {
			CommonUtils.getInstance().showCustomToast(GetDataListActivity.this, customToast, getString(R.string.sdcard_full, 10));
		} else {
			// The form path is derived from the instance path and is null when no matching form
			// file exists.
			FormInstance item = (FormInstance) lv.getItemAtPosition(position);
			
			Intent i = new Intent();
			i.putExtra("formpath", getFormPathFromInstancePath(item.getInstancePath()));
			i.putExtra("instancepath", item.getInstancePath());
			i.putExtra("project_id", item.getProjectId());
            i.putExtra("project_name", item.getProjectName());
            i.putExtra("form_id", item.getFormId());
            i.putExtra("form_name", item.getFormName());
            i.putExtra("form_key", item.getFormKey());
            i.putExtra("_id", item.getKeyId());
			setResult(RESULT_OK, i);
			finish();
		}
    }

    /**
     * 下载记录
     */
    private void downloadRecord() {
    	// The progress dialog is shown before the task starts, so progressUpdate already has a
    	// dialog to update.
    	showDialog(LOAD_RECORD_PROGRESS_DIALOG);
    	
        mGetDataTask = new GetDataTask();
        // Listener and activity are attached before execute so that early callbacks find them.
        mGetDataTask.setSynchronizerListener(this);
        mGetDataTask.setActivity(this);
        mGetDataStartTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(new Date().getTime()));
        
        // The caller's conditions go to the task unchanged as its execute parameters.
        String[] conditions = getIntent().getStringArrayExtra(KEY_CONDITIONS);
        mGetDataTask.execute(conditions);
    }

    /**
     * 下载完成
     */
    @Override
    @SuppressWarnings("unchecked")
	public void downloadingComplete(ArrayList<Object> result) {
    	// String elements are collected in order; an ArrayList element becomes the record list,
    	// and a later one replaces an earlier one.
    	mArrResult = new ArrayList<String>();
    	
    	if(result != null) {
    		for(int i=0; i<result.size(); i++) {
    			if(result.get(i) instanceof String) {
    				mArrResult.add((String)result.get(i));
    			} else if(result.get(i) instanceof ArrayList) {
    				arrFormInstance = (ArrayList<FormInstance>)result.get(i);
    			}
    		}
    	}

        // Detaching the task means onRetainNonConfigurationInstance returns null from now on, so a
        // recreated activity shows the saved records instead of waiting on this task.
        mGetDataTask.setSynchronizerListener(null);
        mGetDataTask = null;

        // The dialogs are removed rather than dismissed, so the next download builds fresh ones.
        // Both progress dialogs are removed because either one may be showing, and the failure
        // dialog so that a retry's result is not shown in the one built for the earlier failure.
        removeDialog(LOAD_RECORD_PROGRESS_DIALOG);
        removeDialog(CANCEL_PROGRESS_DIALOG);
        removeDialog(ALERT_LOAD_RECORD_FAILED_DIALOG);

        // Codes "0", "2", "4", "6", "7" and "8" open the failure dialog; every other code opens
        // the information dialog, except "100" with no records. An empty or missing result
        // finishes the activity.
        if (mArrResult != null && mArrResult.size() > 0) {
            if ((mArrResult.get(0)).equals("0")
            		|| (mArrResult.get(0)).equals("8")
                    || (mArrResult.get(0)).equals("2")
                    || (mArrResult.get(0)).equals("4")
                    || (mArrResult.get(0)).equals("6")
                    || (mArrResult.get(0)).equals("7")) {
                showDialogInPause(ALERT_LOAD_RECORD_FAILED_DIALOG);
            } else if ((mArrResult.get(0)).equals("100")) {
                // Code "100" with no records ends the activity without any message.
                if (arrFormInstance != null && arrFormInstance.size() > 0) {
                    showDialogInPause(LOAD_RECORD_INFORM_DIALOG);
                } else {
                    finish();
                }
            } else if ((mArrResult.get(0)).equals("9")) {
                showDialogInPause(LOAD_RECORD_INFORM_DIALOG);
            } else if ((mArrResult.get(0)).equals("12")) {
                showDialogInPause(LOAD_RECORD_INFORM_DIALOG);
            } else {
                showDialogInPause(LOAD_RECORD_INFORM_DIALOG);
            }
        } else {
            finish();
        }
    }

    /**
     * 显示在Pause
     * @param id
     */
    private void showDialogInPause(int id) {
        // Any earlier pending id is cleared first, so only the newest dialog is held while the
        // activity is paused.
        mCurrentDlg = 0;
        if (!isPaused) {            
            showDialog(id);
        } else {
            mCurrentDlg = id;
        }
    }

    private Dialog createUpdateFormFailedDialog() {
        // Builds the failure dialog from the held result. A second result string, when present, is
        // used as the message and Retry is offered; otherwise the message comes from the code, and
        // Retry is offered only for "0" and "2".
        if (mArrResult == null) {
            return null;
        }

        String resultCode = mArrResult.get(0);
        mUpdateFormFailedDialog = new AlertDialog.Builder(this).create();
        mUpdateFormFailedDialog.setTitle(getString(R.string.get_data_failed));

        // setButton adds the positive button (labelled Cancel), which finishes; setButton2 adds
        // the negative one (labelled Retry), which starts a new download.
        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // retry
                    	downloadRecord();
                        break;
                }
            }
        };

        mUpdateFormFailedDialog.setButton(getString(R.string.cancel), retryListener);
        if (mArrResult.size() > 1) {
        	mUpdateFormFailedDialog.setMessage(mArrResult.get(1));
        	mUpdateFormFailedDialog.setButton2(getString(R.string.retry), retryListener);
        } else {
            if (resultCode.equals("0")) {
                mUpdateFormFailedDialog.setMessage(getString(R.string.get_data_no_internet_msg));
                mUpdateFormFailedDialog.setButton2(getString(R.string.retry), retryListener);
            } else if (resultCode.equals("2")) {
                mUpdateFormFailedDialog.setMessage(getString(R.string.get_data_connection_timeout_msg));
                mUpdateFormFailedDialog.setButton2(getString(R.string.retry), retryListener);
            } else if (resultCode.equals("4")) {
            	mUpdateFormFailedDialog.setMessage(getString(R.string.out_of_memory));
            } else if (resultCode.equals("6")) {
            	mUpdateFormFailedDialog.setMessage(getString(R.string.account_changed));
            } else if (resultCode.equals("7")) {
            	mUpdateFormFailedDialog.setMessage(getString(R.string.sd_card_full));
            } else if (resultCode.equals("8")) {
            	mUpdateFormFailedDialog.setMessage(getString(R.string.get_data_failed));
            }
        }

        return mUpdateFormFailedDialog;
    }

    /**
     * Example: with mProgress 3 and mProgressTotal 10, the message is get_data_recordXofY
     * formatted with 3 and 10; a total of 0 means no progress has been reported yet.
     */
    private Dialog createLoadRecordProgressDialog() {
    	Log.i(TAG, "createLoadRecordProgressDialog mProgressTotal:" + mProgressTotal);
        mLoadRecordProgressDialog = new ProgressDialog(this);
        mLoadRecordProgressDialog.setTitle(getString(R.string.get_data_loading_record));
        if (mProgressTotal != 0) {
            String msg = getString(R.string.get_data_recordXofY, mProgress, mProgressTotal);
            mLoadRecordProgressDialog.setMessage(msg);
        } else {
            mLoadRecordProgressDialog.setMessage(getString(R.string.please_wait));
        }
        
        mLoadRecordProgressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled, so its Cancel button is the only way to stop the task
        // from here.
        mLoadRecordProgressDialog.setCancelable(false);
        mLoadRecordProgressDialog.setButton(DialogInterface.BUTTON1, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mGetDataTask != null) {
                	// After the cancel request, the "cancelling" dialog is shown;
                	// downloadingComplete removes it along with the progress dialog.
                	mGetDataTask.cancel(true);
                }
                showDialog(CANCEL_PROGRESS_DIALOG);
            }
        });
        mLoadRecordProgressDialog.setOnKeyListener(onKeyDialog);
        
        return mLoadRecordProgressDialog;
    }

    /**
     * Used by the offline dialog in onCreate; closing it ends the activity with no result set.
     */
    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
    	Log.i(TAG, "onCreateDialog: " + id);
        Dialog dialog = null;
        
        switch (id) {
        // With a result held, the message shows success when neither count at index 1 nor index 2
        // is "0"; that dialog closes itself after 1000 ms and the list appears. Otherwise code "9"
        // means locked, "10" already existing, "12" server timeout, "13" over quota, and any other
        // code means no records. With no result held, no dialog is returned.
        case LOAD_RECORD_INFORM_DIALOG:
        	View startView = View.inflate(GetDataListActivity.this, R.layout.no_internet_dialog, null);
            ((ImageView) startView.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
            mInformDialog = new AlertDialog.Builder(this).create();
            mInformDialog.setCancelable(false);
            mInformDialog.setCustomTitle(startView);
            
            if (mArrResult != null) {
                if (!mArrResult.get(1).equals("0") && !mArrResult.get(2).equals("0")) {
                    TextView msg = (TextView) startView.findViewById(R.id.text);
                    String alertText = getString(R.string.get_data_successfully, mArrResult.get(1), mArrResult.get(2));
                    msg.setText(alertText);

                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // dismissDialog throws if the dialog is no longer showing, for
                                // example when Done was pressed before the delay ran out, so the
                                // exception is caught here.
                                dismissDialog(LOAD_RECORD_INFORM_DIALOG);
                                showResultRecord();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000);
                } else {
                    if ((mArrResult.get(0)).equals("9")) {
                        TextView msg = (TextView) startView.findViewById(R.id.text);
                        msg.setText(getString(R.string.get_data_locked));
                    } else if ((mArrResult.get(0)).equals("10")) {
                        TextView msg = (TextView) startView.findViewById(R.id.text);
                        msg.setText(getString(R.string.get_data_existed));
                    } else if ((mArrResult.get(0)).equals("12")) {
                        TextView msg = (TextView) startView.findViewById(R.id.text);
                        msg.setText(getString(R.string.get_data_server_timeout));
                    } else if ((mArrResult.get(0)).equals("13")) {
                        TextView msg = (TextView) startView.findViewById(R.id.text);
                        msg.setText(getString(R.string.get_data_server_overquota));
                    } else {
                        TextView msg = (TextView) startView.findViewById(R.id.text);
                        msg.setText(getString(R.string.get_data_no_record));
                    }
                }

                mInformDialog.setButton(getString(R.string.done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A record count of "0" at index 1 means there is nothing to list, so Done
                        // ends the activity; otherwise it shows the list.
                        if (mArrResult.get(1).equals("0")) {
                            finish();
                        } else {
                        	showResultRecord();
                        }
                    }
                });
                
                mInformDialog.setOnKeyListener(onKeyDialog);
                mInformDialog.setCancelable(false);
                dialog = mInformDialog;
            } 
            
            break;
        case ALERT_LOAD_RECORD_FAILED_DIALOG:
        	dialog = createUpdateFormFailedDialog();
        	break;
        case LOAD_RECORD_PROGRESS_DIALOG:
        	dialog = createLoadRecordProgressDialog();
        	break;
        case CANCEL_PROGRESS_DIALOG:
            mCancelProgressDialog = new ProgressDialog(this);
            mCancelProgressDialog.setIndeterminate(true);
            mCancelProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mCancelProgressDialog.setCancelable(false);
            mCancelProgressDialog.setMessage(getString(R.string.cancelling));
            mCancelProgressDialog.setOnKeyListener(onKeyDialog);
            // Recording the id saves it in the instance state, so a recreated activity shows the
            // cancelling dialog again from onResume.
            mCurrentDlg = CANCEL_PROGRESS_DIALOG;
            dialog = mCancelProgressDialog;
            break;
        }
        
        return dialog;
    }

    /**
     * The Search key is consumed so it cannot act while one of these dialogs is open; other keys
     * get their default handling.
     */
    DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {    	
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_SEARCH;
		}
	};

    /**
     * 显示下载的数据
     */
    private void showResultRecord() {
    	// An adapter is set only when records exist. The activity finishes when there is no result
    	// at all, or when the code is "100" and there are no records.
    	if (arrFormInstance != null && arrFormInstance.size()>0) {
    		mInstances = new FormInstanceAdapter(GetDataListActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, arrFormInstance);
    		setListAdapter(mInstances);
    	}
    	
    	if (mArrResult != null && mArrResult.size() > 0) {
        	if ((mArrResult.get(0)).equals("100")) {
        		if (arrFormInstance == null || arrFormInstance.size()<=0) {
        			finish();
        		}
        	}
    	} else {
    		finish();
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putInt(KEY_PROGRESS_COUNT, mProgress);
        outState.putInt(KEY_PROGRESS_TOTAL, mProgressTotal);
        outState.putStringArrayList(KEY_RESULT, mArrResult);
        outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
        // Each assignment to arrFormInstance in this class stores an ArrayList, so this cast
        // holds.
        outState.putParcelableArrayList(KEY_INSTANCE_RECORDS, (ArrayList<? extends Parcelable>)arrFormInstance);
        outState.putString(KEY_START_TIME, mGetDataStartTime);
    }

    @Override
    protected void onResume() {
        // isPaused is cleared before the held dialog is shown, and mCurrentDlg is reset afterwards
        // so the dialog is not shown twice.
        isPaused = false;
        
        Log.i(TAG, "onResume mCurrentDlg:" + mCurrentDlg);
        if (mCurrentDlg != 0) {
        	Log.i(TAG, "onResume showDialog:" + mCurrentDlg);
            showDialog(mCurrentDlg);
            mCurrentDlg = 0;
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
    	Log.i(TAG, "onPause");
        isPaused = true;
        super.onPause();
    }

    @Override
    public void progressUpdate(int progress, int total) {
    	Log.i(TAG, "progressUpdate");
        // The counts are stored even when no dialog exists, so one built later starts from the
        // latest progress.
        String msg = getString(R.string.get_data_recordXofY, progress, total);
        mProgress = progress;
        mProgressTotal = total;
        
        if (mLoadRecordProgressDialog != null) {
        	Log.i(TAG, "progressUpdate " + msg);
        	mLoadRecordProgressDialog.setMessage(msg);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
    	Log.i(TAG, "onRetainNonConfigurationInstance");
    	// Only an unfinished task is handed to the next instance, which then reattaches it in
    	// onCreate.
    	return (mGetDataTask == null || mGetDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) ? null : mGetDataTask;
    }
    
    /**
     * Strips a trailing "_" + 4-2-2 digits + "_" + 2-2-2 digits + ".xml" stamp and the directory
     * part. For example, ".../survey_<stamp>.xml" gives "survey", and FORMS_PATH/survey.xml is
     * tried before survey.xhtml; null comes back when neither exists.
     */
    private String getFormPathFromInstancePath(String instancePath) {
    	final String regex = "\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$";
        Pattern pattern = Pattern.compile(regex);
        // The first element is the text before the stamp; when the pattern does not match, it is
        // the whole path, so "a/b.xml" leads to a search for "b.xml.xml".
        String formName = pattern.split(instancePath)[0]; 
        // With no "/" present, lastIndexOf gives -1, so the substring starts at 0 and the whole
        // name is kept.
        formName = formName.substring(formName.lastIndexOf("/")+1);
        
        File xmlFile = new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xml");
    	File xhtmlFile = new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xhtml");
    	
    	if (xmlFile.exists()) {
    		return xmlFile.getAbsolutePath();
    	} else if(xhtmlFile.exists()) {
    		return xhtmlFile.getAbsolutePath();
    	} else {
    		return null;
    	}
    }
}
