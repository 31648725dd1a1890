/*
 * Lists stored form records whose type and status come from the launching intent, loading them
 * through FileDbAdapter into FormInstance objects that FormInstanceAdapter displays, filtered by
 * mCondition. Tapping a record reads its stored type: a "pending_locked" record only gets a toast,
 * while any other record gets a yes/no dialog whose yes answer rewrites its type to "instance",
 * then reloads the list and the parent tab counts. A second path, unlockRecords, runs
 * UpdateGetDataStatusTask over the record keys of selected rows; the task reports back through
 * progressUpdate and updateStatusComplete, which deletes each succeeded record and shows a
 * summary. The counters, the results text and mCurrentDlg are shared between those callbacks, the
 * dialog builders and the saved state, so an open or deferred dialog is rebuilt after a pause or
 * recreation. The running task itself is carried across recreation through
 * onRetainNonConfigurationInstance.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.UpdateStatusGetDataListener;
import com.renvorio.doforms.android.tasks.UpdateGetDataStatusTask;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.raltalor.collect.android.activities.InstanceUploaderTabs;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * Implements UpdateStatusGetDataListener so that UpdateGetDataStatusTask, once given this activity
 * through setUpdateStatusListener, can call progressUpdate and updateStatusComplete on it.
 */
public class PendingInstanceChooserList extends ListActivity implements UpdateStatusGetDataListener {
    private static final String TAG = "PendingInstanceChooserList";

    /**
     * Bundle keys under which onSaveInstanceState stores the dialog id, counters, result text and
     * selection, and from which onRestoreInstanceState reads them back.
     */
    private static final String KEY_CURRENT_DIALOG = "state_dialog";
    private static final String KEY_SELECTED_INSTANCE = "selectedinstance";
    private static final String KEY_SELECTED_POSITION = "selectedPostion";
    private static final String KEY_TOTALCOUNT_SUCCESS = "totalcountsuccess";
    private static final String KEY_TOTALCOUNT_FAILED = "totalcountfailed";
    private static final String KEY_RESULT_DETAIL = "result_detail";
    private static final String KEY_UPDATE_PROGRESS = "updatedprogress";

    public static final String KEY_TOTALCOUNT = "totalcount";
    public static final String KEY_INSTANCE_RECORDS = "instancerecord";

    public final static String ARRAY_RECORD_KEY = "array record";

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; they are also stored in
     * mCurrentDlg, where 0 means that no dialog should be showing.
     */
    private static final int UPDATE_STATUS_INFORM_DIALOG = 1;
    private static final int ALERT_UPDATE_STATUS_FAILED_DIALOG = 2;
    private static final int UPDATE_STATUS_PROGRESS_DIALOG = 3;
    private static final int UNLOCK_CONFIRM_DIALOG = 4;

    /**
     * Request codes compared in onActivityResult to decide what a returning child activity's
     * result means.
     */
    private static final int SEARCH_ACTIVITY = 1;
    private static final int UPDATE_GETDATA_STATUS_ACTIVITY = 2;

    public static final String BUNDLE_SELECTED_ITEMS_KEY = "selected_items";
    private static final String SORT_STATE_KEY = "sort state";
    public static final String CONDITION_KEY = "condition";

    /**
     * One Toast instance reused by showCustomToast, so that each new message cancels the one still
     * on screen instead of queueing behind it.
     */
    private Toast customToast;

    /**
     * Set in onPause and cleared at the end of onResume; showDialogInPause reads it to defer a
     * dialog until the activity is visible again.
     */
    boolean isPaused = false;

    /**
     * Key ids of the selected rows; unlockRecords matches list items against it, and it is cleared
     * after a batch completes or a child activity returns.
     */
    private ArrayList<String> mSelected = new ArrayList<String>();

    /**
     * mSort true keeps the adapter's own order, so refreshView only calls sort when it is false;
     * mCondition is the filter text applied to the adapter on every reload.
     */
    boolean mSort = true;
    String mCondition = "";
    /**
     * Id of the dialog that should be visible: onCreateDialog sets it, the button handlers reset
     * it to 0, it is saved with the state, and onResume reopens it when it is non-zero.
     */
    private int mCurrentDlg = 0;
    private int mProgress = 0;
    /**
     * Starts as "\n" and collects one "- name : message" line per failed record; onCreateDialog
     * appends it to the summary only when it is non-blank after trimming.
     */
    private String results = "\n";
    /**
     * Holds the number of keys sent to the task, then the number of results returned, and
     * onActivityResult also adds the count reported by a child activity to it.
     */
    private int totalCount = 0;
    private int totalCountSuccess = 0;
    private int totalCountFailed = 0;
    private String updatedProgress = "";

    private FormInstanceAdapter mInstances;

    private UpdateGetDataStatusTask mGetDataStatusTask;
    private ProgressDialog mUnlockRecordProgressDialog;
    private AlertDialog mAlertDialog;
    private AlertDialog mInformDialog;
    private AlertDialog mUpdateStatusFailedDialog;
    private ArrayList<String> selectedInstances;
    /**
     * When present, its first element is read as a status code and its second, if any, as the
     * message text; while it is null the failed-status dialog builder returns null.
     */
    private ArrayList<String> mArrResult = null;

    /**
     * Both lists are rebuilt together in refreshView and hold the same FormInstance objects; only
     * arrFormInstance is handed to the adapter.
     */
    List<FormInstance> arrFormInstance, arrFormInstanceOrg;
    /**
     * Last clicked record and its list position, with -1 meaning none; both are used by the unlock
     * confirmation and the position is kept across recreation.
     */
    FormInstance mItem = null;
    int mPosition = -1;

    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Returning true for the search key consumes it so it does not reach the dialog's default
     * handling; every other key is passed on.
     */
    DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
    };

    /**
     * Registered in onCreate for the send display event action and unregistered in onDestroy;
     * every broadcast reloads the list from the database.
     */
    private BroadcastReceiver broadcastSendDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "broadcastSendDataReceiver");
            refreshView();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        // A task still running in the previous instance is handed over here; onResume then
        // attaches this instance as its listener.
        Object data = getLastNonConfigurationInstance();
        if (data instanceof UpdateGetDataStatusTask) {
            mGetDataStatusTask = (UpdateGetDataStatusTask)data;
        }
        if (CommonUtils.getInstance().isLargeScreen(this)) {
            setContentView(R.layout.pending_chooser_list_layout);
        } else {
            setContentView(R.layout.pending_chooser_list_layout);
        }
        // Text shown by the ListActivity's empty view when the query returns no rows.
        TextView emptyText = (TextView)findViewById(android.R.id.empty);
        emptyText.setText(getString(R.string.no_items_display));
        refreshView();
        customToast = new Toast(this);
        // This registration is paired with the unregisterReceiver call in onDestroy, so the
        // receiver lives exactly as long as this activity.
        this.registerReceiver(broadcastSendDataReceiver, new IntentFilter("com.renvorio.doforms.android.services.send.displayevent"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled child still triggers a reload and a toast when totalCount is positive from
        // earlier work, because the count is not reset on this path.
        if(resultCode == RESULT_CANCELED) {
            if (totalCount > 0) {
                mSelected.clear();
                refreshView();
                updateParentCountTabs();
                Toast.makeText(getApplicationContext(), getString(R.string.file_deleted_many_ok, totalCount), Toast.LENGTH_SHORT).show();
            }
        } else {
            switch(requestCode) {
                case SEARCH_ACTIVITY:
                    // A search result is forwarded unchanged to the parent activity, which must
                    // exist here, and this list then closes.
                    getParent().setResult(RESULT_OK, intent);
                    finish();
                    break;
                case UPDATE_GETDATA_STATUS_ACTIVITY:
                    mSelected.clear();
                    refreshView();
                    updateParentCountTabs();
                    // The child's count is added to the running total: with totalCount 2 and an
                    // extra of 3, the toast reports 5; a missing extra adds 0, but intent itself
                    // must not be null.
                    totalCount += intent.getIntExtra(KEY_TOTALCOUNT, 0);
                    if (totalCount>0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.file_deleted_many_ok, totalCount), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        // Marks the activity as paused so that a result arriving now is deferred through
        // showDialogInPause instead of being shown.
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView title = (TextView)findViewById(R.id.title_text);
        // The title is built only when the layout contains a title_text view.
        if (title != null) {
            String titleStr = getString(R.string.review_data) + " > " + getString(R.string.search_title) + " > " + getString(R.string.get_data_search_results);
            CommonUtils.getInstance().setdoFormsTitle(this, titleStr);
        }
        if (mGetDataStatusTask != null) {
            // Reattaches the retained task so that progress and completion callbacks reach this
            // instance rather than the destroyed one.
            mGetDataStatusTask.setUpdateStatusListener(this);
        }
        refreshView();
        isPaused = false;
        // Reopens the dialog that was visible before recreation, or the one deferred while paused
        // by showDialogInPause.
        if (mCurrentDlg != 0) {
            Log.i(TAG, "onResume showDialog:" + mCurrentDlg);
            showDialog(mCurrentDlg);
        }
    }

    // Load the records of the intent's type and status into the list.
    private void refreshView() {
        Cursor c = null;
        FileDbAdapter fda = null;
        try {
            // The "type" and "status" extras of the launching intent select which records are
            // loaded; the rows are ordered by createdate ascending.
            Intent i = getIntent();
            String type = i.getStringExtra("type");
            String status = i.getStringExtra("status");

            fda = new FileDbAdapter(this);
            fda.openReadOnly();// open for read only;

            // fetch files
            c = fda.fetchFilesByType(type, status, "createdate ASC");

            // The cursor is only managed during the read loop and released afterwards, leaving the
            // explicit close in the finally block as its single owner.
            startManagingCursor(c);

            // build adapter
            arrFormInstance = new ArrayList<FormInstance>();
            arrFormInstanceOrg = new ArrayList<FormInstance>();

            FormInstance newItem;
            // Each row from the cursor's current position until past the last row becomes one
            // FormInstance, showing its form name and carrying a false Boolean as its object view
            // data.
            while (!c.isAfterLast()) {
                newItem = new FormInstance();
                newItem.setDataByCursor(c, new String[]{"form_name", "createdate"});
                newItem.setViewData(newItem.getFormName());
                newItem.setObjectViewData(new Boolean(false));
                arrFormInstance.add(newItem);
                arrFormInstanceOrg.add(newItem);
                c.moveToNext();
            }

            stopManagingCursor(c);

            // A new adapter is built on every reload, so the filter and the sort order must be
            // reapplied to it afterwards.
            mInstances = new FormInstanceAdapter(this, android.R.layout.simple_list_item_2,
                    android.R.id.text1, arrFormInstance);

            setListAdapter(mInstances);
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            getListView().setItemsCanFocus(true);
            // Reapplies the current filter text to the new adapter; this runs even when mCondition
            // is the empty string.
            mInstances.getFilter().filter(mCondition);
            if (!mSort) {
                sort();
            }
        } finally {
            // The nested finally makes closeReadOnly run even when closing the cursor throws.
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } finally {
                if (fda != null) {
                    fda.closeReadOnly();
                }
            }
        }
    }

    /**
     * Unlock Pending records.
     */
    private void unlockRecords() {
        // The progress dialog opens before totalCount is updated; it shows its waiting text while
        // mProgress is 0.
        showDialog(UPDATE_STATUS_PROGRESS_DIALOG);
        selectedInstances = new ArrayList<String>();
        ListView list = getListView();
        // Walks the list view's current items, so selected records hidden by the filter are
        // skipped, and records with an empty record key are left out: 3 selected rows with one
        // empty key give totalCount 2.
        for (int pos = 0; pos < list.getCount(); pos++) {
            FormInstance item = (FormInstance)list.getItemAtPosition(pos);
            if (mSelected.contains(item.getKeyId()) && !item.getRecordKey().equals("")) {
                // get records keyid.
                selectedInstances.add(item.getRecordKey());
            }
        }

        totalCount = selectedInstances.size();
        // A fresh task is created for each run, and the listener is set before execute so that no
        // callback is missed.
        mGetDataStatusTask = new UpdateGetDataStatusTask();
        mGetDataStatusTask.setUpdateStatusListener(this);
        mGetDataStatusTask.execute(selectedInstances.toArray(new String[selectedInstances.size()]));
    }

    /**
     * Sort files.
     */
    private void sort() {
        // Passing null supplies no comparator, while the other branch uses
        // Collections.reverseOrder, which inverts the elements' natural ordering.
        if (mSort) {
            mInstances.sort(null);
        } else {
            Comparator rc = Collections.reverseOrder();
            mInstances.sort(rc);
        }
    }

    /**
     * Show confirmation dialog when a record click
     * 
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        Log.d(TAG, "onListItemClick");
        // Position and item are stored so that the confirmation handler and onSaveInstanceState
        // can reach the clicked record.
        mPosition = position;
        mItem = (FormInstance)listView.getItemAtPosition(position);
        Log.d(TAG, "onListItemClick");
        // The lock check queries the database on every click, so a record whose stored type
        // changed since the last reload is judged by its current type.
        if (isLocked(mItem)) {
            showCustomToast(getString(R.string.pending_locked_msg));
        } else {
            showDialog(UNLOCK_CONFIRM_DIALOG);
        }
    }

    /**
     * Show an toast message.
     * 
     * @param message the message to display.
     */
    private void showCustomToast(String message) {
        // The view is inflated anew for each message, and the shared toast is cancelled first so
        // only the latest message shows.
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast_view, null);
        TextView tv = (TextView)view.findViewById(R.id.message);
        tv.setText(message);
        if (customToast != null) {
            customToast.cancel();
        }
        customToast.setView(view);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.setGravity(Gravity.CENTER, 0, 0);
        customToast.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // ArrayList is copied into a String array so it can be stored with putStringArray.
        String[] selectedArray = new String[mSelected.size()];
        for (int i = 0; i < mSelected.size(); i++) {
            selectedArray[i] = mSelected.get(i);
        }

        outState.putStringArray(BUNDLE_SELECTED_ITEMS_KEY, selectedArray);
        outState.putBoolean(SORT_STATE_KEY, mSort);
        outState.putString(CONDITION_KEY, mCondition);
        outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
        outState.putInt(KEY_TOTALCOUNT_FAILED, totalCountFailed);
        outState.putInt(KEY_TOTALCOUNT_SUCCESS, totalCountSuccess);
        outState.putInt(KEY_TOTALCOUNT, totalCount);
        outState.putString(KEY_RESULT_DETAIL, results);
        outState.putString(KEY_UPDATE_PROGRESS, this.updatedProgress);
        outState.putStringArrayList(KEY_SELECTED_INSTANCE, this.selectedInstances);
        outState.putInt(KEY_SELECTED_POSITION, this.mPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // These values are restored after onCreate has already reloaded the list, so the restored
        // position can be looked up in the rebuilt list.
        totalCount = savedInstanceState.getInt(KEY_TOTALCOUNT);
        totalCountSuccess = savedInstanceState.getInt(KEY_TOTALCOUNT_SUCCESS);
        totalCountFailed = savedInstanceState.getInt(KEY_TOTALCOUNT_FAILED);
        mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
        results = savedInstanceState.getString(KEY_RESULT_DETAIL);
        mPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION);
        ListView lst = getListView();
        // The range check ignores a saved position that no longer exists, for example position 5
        // when only 3 records are left.
        if (mPosition > -1 && mPosition < lst.getCount()) {
            mItem = (FormInstance)lst.getItemAtPosition(mPosition);
        }
    }

    @Override
    public void progressUpdate(int progress, int total) {
        // A value of -1 for either argument, or a progress dialog that has not been built yet,
        // leaves the dialog untouched.
        if (progress != -1 && total != -1 && mUnlockRecordProgressDialog != null) {
            mProgress = progress;
            // The message is formatted from mProgress and totalCount, so the "of" part is the
            // number of keys sent rather than the task's own total argument.
            String msg = getString(R.string.update_status_get_data_recordXofY, mProgress, totalCount);
            mUnlockRecordProgressDialog.setMessage(msg);
            Log.i("InstanceUploaderActivity", "mInstanceUploaderTask.isCancellable: "
                    + mGetDataStatusTask.isCancellable);

            // The cancel button is enabled or disabled to follow the task's isCancellable flag on
            // every update.
            mUnlockRecordProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                    mGetDataStatusTask.isCancellable);
            mUnlockRecordProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).invalidate();
        }
    }

    @Override
    public void updateStatusComplete(ArrayList<String[]> result) {
        Log.i(TAG, "updateStatusComplete");
        FileDbAdapter fda = null;
        Cursor c = null;
        String resKey = "";
        String smsKey = "";
        try {
            // Removing rather than dismissing forces onCreateDialog to rebuild the dialog next
            // time; detaching the listener stops further callbacks from this task.
            removeDialog(UPDATE_STATUS_PROGRESS_DIALOG);
            mCurrentDlg = 0;
            if (mGetDataStatusTask != null) {
                mGetDataStatusTask.setUpdateStatusListener(null);
            }

            totalCountFailed = 0;
            totalCountSuccess = 0;
            totalCount = result.size();

            // for each record
            int resultSize = result.size();
            fda = new FileDbAdapter(PendingInstanceChooserList.this);
            fda.open();
            results = "\n";
            for (int ind = 0; ind < resultSize; ind++) {
                // fetch the record
                smsKey = result.get(ind)[0];
                c = fda.fetchInstanceBySmsKey(smsKey);
                String recordName = "";
                try {
                    // Keys that match no stored record count as neither success nor failure, so
                    // the two counters can sum to less than totalCount.
                    if (c.getCount() > 0) {
                        recordName = c.getString(c.getColumnIndex("form_name"));
                        resKey = c.getString(c.getColumnIndex("_id"));
                        // A failure is counted and appended to results; any other outcome counts
                        // as success, deletes the record by its _id, then removes orphaned forms
                        // and instances.
                        if (result.get(ind)[1].equals(UpdateGetDataStatusTask.ACTION_UPDATA_STATUS_FAILDED)) {
                            // add the failure to the result details
                            totalCountFailed = totalCountFailed + 1;
                            results += "- " + recordName + " : " + result.get(ind)[2] + "\n";
                        } else {
                            // increase count
                            totalCountSuccess = totalCountSuccess + 1;

                            Log.i(TAG, "delete file with keyid: " + resKey);
                            fda.deleteFile(Long.valueOf(resKey).longValue());
                            fda.removeOrphanForms();
                            fda.removeOrphanInstances();
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            // The summary is shown only when at least one key matched; removing it first makes
            // onCreateDialog rebuild its text from the new counters.
            if (totalCountFailed != 0 || totalCountSuccess != 0) {
                removeDialog(UPDATE_STATUS_INFORM_DIALOG);
                showDialogInPause(UPDATE_STATUS_INFORM_DIALOG);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fda != null) {
                fda.close();
            }
        }
    }

    private void updateParentCountTabs() {
        // Only applies when hosted in InstanceUploaderTabs; updateTabs returns a count, and 0
        // closes this list.
        if (getParent() instanceof InstanceUploaderTabs) {
            int count = ((InstanceUploaderTabs)this.getParent()).updateTabs();
            if (count == 0) {
                finish();
            }
        }
    }

    /**
     * Create the confirmation dialog for removing the pending flag.
     * 
     * @return the confirmation dialog.
     */
    private AlertDialog createDeleteDialog() {
        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setMessage(getString(R.string.remove_pending_flag_confirm_msg));
        // The dialog is removed and mCurrentDlg cleared before acting, so onResume will not reopen
        // the confirmation after the answer.
        DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                removeDialog(UNLOCK_CONFIRM_DIALOG);
                mCurrentDlg = 0;
                switch (i) {
                    case DialogInterface.BUTTON1: // positive
                        unClockedRecord();
                        break;
                    case DialogInterface.BUTTON2: // negative
                        break;
                }
            }
        };
        // Not cancelable, so the user must choose yes or no.
        mAlertDialog.setCancelable(false);
        mAlertDialog.setButton(getString(R.string.yes), dialogYesNoListener);
        mAlertDialog.setButton2(getString(R.string.no), dialogYesNoListener);

        return mAlertDialog;
    }

    /**
     * Create update status failed dialog
     * 
     * @return the dialog.
     */
    private Dialog createUpdateStatusFailedDialog() {
        Dialog dlg = null;
        String status = "";
        // Without a result list, null is returned, which onCreateDialog passes on unchanged.
        if (mArrResult == null) {
            return dlg;
        }
        status = mArrResult.get(0);
        mUpdateStatusFailedDialog = new AlertDialog.Builder(this).create();
        mUpdateStatusFailedDialog.setTitle(getString(R.string.update_status_get_data_failed));
        // The positive button, labelled cancel, finishes the activity, while the negative button,
        // labelled retry, starts unlockRecords again.
        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                mCurrentDlg = 0;
                dialog.dismiss();
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: // exit
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // retry
                        unlockRecords();
                        break;
                }
            }
        };
        mUpdateStatusFailedDialog.setButton(getString(R.string.cancel), retryListener);
        // A second element supplies the message and offers retry; otherwise the status code picks
        // a message, codes "0" and "2" also offer retry, and an unmatched code leaves the message
        // unset.
        if (mArrResult.size() > 1) {
            mUpdateStatusFailedDialog.setMessage(mArrResult.get(1));
            mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), retryListener);
        } else if ("0".equals(status)) {
            mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_no_internet_msg2));
            mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), retryListener);
        } else if ("2".equals(status)) {
            mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_connection_timeout_msg));
            mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), retryListener);
        } else if ("4".equals(status)) {
            mUpdateStatusFailedDialog.setMessage(getString(R.string.out_of_memory));
        } else if ("6".equals(status)) {
            mUpdateStatusFailedDialog.setMessage(getString(R.string.account_changed));
        } else if ("7".equals(status)) {
            mUpdateStatusFailedDialog.setMessage(getString(R.string.sd_card_full));
        } else if ("8".equals(status)) {
            mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_failed));
        }
        return mUpdateStatusFailedDialog;
    }

    /**
     * Create the progress dialog shown while records are updated.
     * 
     * @return the progress dialog.
     */
    private Dialog createLoadRecordProgressDialog() {
        Log.i(TAG, "createLoadRecordProgressDialog totalCount:" + totalCount);
        mUnlockRecordProgressDialog = new ProgressDialog(this);
        mUnlockRecordProgressDialog.setTitle(getString(R.string.update_status_get_data_updating_record));
        // When the dialog is rebuilt during a run, for example after rotation, a non-zero
        // mProgress makes it show the last reported position instead of the waiting text.
        if (mProgress != 0) {
            String msg = getString(R.string.update_status_get_data_recordXofY, mProgress, totalCount);
            mUnlockRecordProgressDialog.setMessage(msg);
        } else {
            mUnlockRecordProgressDialog.setMessage(getString(R.string.please_wait));
        }
        mUnlockRecordProgressDialog.setIndeterminate(true);
        mUnlockRecordProgressDialog.setCancelable(false);
        // The single button cancels the running task with interruption allowed and clears
        // mCurrentDlg so the dialog is not reopened.
        mUnlockRecordProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mCurrentDlg = 0;
                        if (mGetDataStatusTask != null) {
                            mGetDataStatusTask.cancel(true);
                        }
                    }
                });
        mUnlockRecordProgressDialog.setOnKeyListener(onKeyDialog);
        return mUnlockRecordProgressDialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Log.i(TAG, "onCreateDialog: " + id);
        Dialog dialog = null;
        // Every dialog built here is recorded, so onResume can rebuild it after recreation until a
        // button handler resets the id.
        mCurrentDlg = id;
        switch (id) {
            case UPDATE_STATUS_INFORM_DIALOG:// display result
                mInformDialog = new AlertDialog.Builder(this).create();
                mInformDialog.setTitle(getString(R.string.update_status_get_data_result));
                String messageDetails = "";
                // With 3 successes and 1 failure out of 4, the combined message is used; when both
                // counters are 0, none of these branches applies and the message starts empty.
                if (totalCountSuccess > 0 && totalCountFailed > 0) {
                    messageDetails = getString(R.string.update_status_get_data_uccessful_and_failed,
                            totalCountSuccess,
                            totalCount,
                            totalCountFailed,
                            totalCount);
                } else if (totalCountSuccess > 0 && totalCountFailed == 0) {
                    messageDetails = getString(R.string.update_status_get_data_all_successful,
                            totalCountSuccess,
                            totalCount);
                } else if (totalCountSuccess == 0 && totalCountFailed > 0) {
                    messageDetails = getString(R.string.update_status_get_data_some_failed,
                            totalCountFailed,
                            totalCount);
                }
                if (!results.trim().equals("")) {
                    messageDetails += getString(R.string.error_details) + results;
                }
                mInformDialog.setMessage(messageDetails);
                // Closing the summary clears the selection, reloads the list, resets the failure
                // and success counters and the detail text, then updates the parent tabs, which
                // may finish this activity.
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        mCurrentDlg = 0;
                        mSelected.clear();
                        refreshView();
                        totalCountFailed = 0;
                        totalCountSuccess = 0;
                        results = "\n";
                        updateParentCountTabs();
                    }
                };
                mInformDialog.setButton(getString(R.string.ok), closeListener);
                mInformDialog.setCancelable(false);
                mInformDialog.setOnKeyListener(onKeyDialog);
                dialog = mInformDialog;
                break;
            case ALERT_UPDATE_STATUS_FAILED_DIALOG: // display alert message
                dialog = createUpdateStatusFailedDialog();
                break;
            case UPDATE_STATUS_PROGRESS_DIALOG:
                dialog = createLoadRecordProgressDialog();
                break;
            case UNLOCK_CONFIRM_DIALOG:
                dialog = createDeleteDialog();
                break;
        }

        return dialog;
    }

    private void showDialogInPause(int id) {
        // When paused, only the id is stored so onResume shows it later; otherwise showDialog runs
        // and onCreateDialog records the id.
        mCurrentDlg = 0;
        if (!isPaused) {
            showDialog(id);
        } else {
            mCurrentDlg = id;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.i(TAG, "onRetainNonConfigurationInstance");
        // Hands over the task only while it has not finished; onCreate of the next instance picks
        // it up from getLastNonConfigurationInstance.
        return (mGetDataStatusTask != null && mGetDataStatusTask.getStatus() != AsyncTask.Status.FINISHED)
                ? mGetDataStatusTask : null;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that onCreate registered.
        this.unregisterReceiver(broadcastSendDataReceiver);
        super.onDestroy();
    }

    /**
     * Check a record is locked.
     * 
     * @param item The record to check.
     * @return true if locked otherwise false.
     */
    private boolean isLocked(FormInstance item) {
        Log.d(TAG, "isLocked");
        boolean result = false;

        // Open database to check record.
        FileDbAdapter fda = new FileDbAdapter(PendingInstanceChooserList.this);
        fda.openReadOnly();
        Cursor c = null;
        try {
            c = fda.fetchInstanceByID(item.getKeyId());
            // Only a first row whose type equals "pending_locked", ignoring case, counts as
            // locked; a missing record or any exception yields false.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                String type = c.getString(c.getColumnIndex("type"));
                Log.d(TAG, "isLocked.Type " + type);
                if (type.equalsIgnoreCase("pending_locked")) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "isLocked.Error " + ex);
        } finally {
            // The cursor and the read-only connection are closed on every path, including after an
            // exception.
            if (c != null) {
                c.close();
            }
            fda.closeReadOnly();
        }
        Log.d(TAG, "isLocked: " + result);
        return result;
    }

    /**
     * Remove the pending flag of the selected record by setting its type
     * back to instance, then refresh the view.
     */
    private void unClockedRecord() {
        // Relies on mItem set by onListItemClick; with no clicked record nothing happens.
        if (mItem != null) {
            FileDbAdapter fda = new FileDbAdapter(PendingInstanceChooserList.this);
            fda.open();
            try {
                // Rewrites the record's type to "instance"; the list and the parent tab counts are
                // reloaded only when updateType returns true, and any exception is logged.
                if (fda.updateType(mItem.getKeyId(), "instance")) {
                    refreshView();
                    updateParentCountTabs();
                }
            } catch (Exception ex) {
                Log.d(TAG, "unClockedRecord.Error " + ex);
            } finally {
                fda.close();
            }
        }
    }
}
