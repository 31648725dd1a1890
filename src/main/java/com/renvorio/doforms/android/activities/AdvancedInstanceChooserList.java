/*
 * Shows the stored form instances of one type and status, read from the local file database, as a
 * multi-select list that can be sorted, searched, opened and deleted. The checked rows are kept as
 * key ids in mSelected, and refreshItemsChecked copies that set back onto whatever rows are
 * visible. Deleting a selection goes through a confirm dialog, then DeleteRecordsTask, which
 * removes rows with no record key locally. Any rows still selected are handed to
 * UpdateGetDataStatusActivity, and its result is merged into one deleted-count toast. When started
 * with a search_condition extra, the list becomes a read-only results screen, and opening a row
 * returns that record to the caller. The id of the open dialog and the running status task are
 * both carried across restarts.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnListItemClickListener;
import com.renvorio.doforms.android.listeners.UpdateStatusGetDataListener;
import com.renvorio.doforms.android.tasks.UpdateGetDataStatusTask;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.raltalor.collect.android.activities.InstanceChooserTabs;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Also acts as the listener for UpdateGetDataStatusTask, which reports progress and results
 * through progressUpdate and updateStatusComplete.
 */
public class AdvancedInstanceChooserList extends ListActivity implements UpdateStatusGetDataListener {

	/**
	 * Used both as the saved-state key for mSelected and as the Intent extra that carries record
	 * keys to UpdateGetDataStatusActivity.
	 */
	public static final String BUNDLE_SELECTED_ITEMS_KEY = "selected_items";
	/**
	 * A new adapter is built on every refreshView; filtering and sorting act on it, not on the
	 * lists below.
	 */
	private FormInstanceAdapter mInstances;
	private Toast customToast;
	private UpdateGetDataStatusTask mGetDataStatusTask;
	private static final String TAG = "AdvancedInstanceChooserList";
	private static final int SEARCH_ACTIVITY = 1;
	private static final int UPDATE_GETDATA_STATUS_ACTIVITY = 2;
	/**
	 * Set in onPause and cleared in onResume; while true, showDialogInPause stores the dialog id
	 * instead of showing it.
	 */
	boolean isPaused = false;
	/**
	 * Key ids of the checked rows; this list, not the ListView, decides check state and is
	 * reapplied by refreshItemsChecked.
	 */
	private ArrayList<String> mSelected = new ArrayList<String>();
	/**
	 * True means the default order; refreshView only calls sort when this is false, since the
	 * query already returns rows by form name then create date.
	 */
	boolean mSort = true;
	/**
	 * Text handed to the adapter's filter; kept as an empty string rather than null when not
	 * searching.
	 */
	String mCondition = "";
	private static final String SORT_STATE_KEY = "sort state";
	public static final String CONDITION_KEY = "condition";
	public static final String ARRAY_RECORD_KEY = "array record";
	public static final String KEY_TOTALCOUNT = "totalcount";
	private static final String KEY_TOTALCOUNT_SUCCESS = "totalcountsuccess";
	private static final String KEY_TOTALCOUNT_FAILED = "totalcountfailed";
	private static final String KEY_RESULT_DETAIL = "result_detail";
	private static final String KEY_UPDATE_PROGRESS = "updatedprogress";
	private static final String KEY_CURRENT_DIALOG = "state_dialog";
	private static final String KEY_SELECTED_INSTANCE = "selectedinstance";
	private static final int UPDATE_STATUS_INFORM_DIALOG = 1;
	private static final int ALERT_UPDATE_STATUS_FAILED_DIALOG = 2;
	private static final int UPDATE_STATUS_PROGRESS_DIALOG = 3;
	private static final int DELETE_CONFIRM_DIALOG = 4;
	private static final int DELETE_PROGRESS_DIALOG = 5;
	private AlertDialog mAlertDialog;
	private AlertDialog mInformDialog;
	private ProgressDialog mUnlockRecordProgressDialog;
	private ArrayList<String> selectedInstances;
	private ProgressDialog mDeleteRecordProgressDialog;
	/**
	 * Id of the dialog that is open or waiting to be shown, 0 for none; it is saved in state and
	 * reshown by onResume.
	 */
	private int mCurrentDlg = 0;
	private int mProgress = 0;
	/**
	 * Collects one line per failed record; it starts as a lone newline, so a trimmed empty value
	 * means there are no failures to show.
	 */
	private String results = "\n";
	/**
	 * Shared by the delete and status-update flows: a record count in the progress text, the
	 * result total in the inform dialog, and the deleted count in toasts.
	 */
	private int totalCount = 0;
	private int totalCountSuccess = 0;
	private int totalCountFailed = 0;
	private String updatedProgress = "";
	private ArrayList<String> mArrResult = null;
	public static final String KEY_INSTANCE_RECORDS = "instancerecord";
	/**
	 * Both lists hold the same FormInstance objects; the adapter is built on arrFormInstance, and
	 * arrFormInstanceOrg is the copy written out for the search screen.
	 */
	List<FormInstance> arrFormInstance;
	List<FormInstance> arrFormInstanceOrg;
	private AlertDialog mUpdateStatusFailedDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate: ");
		super.onCreate(savedInstanceState);

		// A status task that survived a configuration change comes back here; its listener is
		// reattached in onResume.
		Object data = getLastNonConfigurationInstance();
		if (data instanceof UpdateGetDataStatusTask) {
			mGetDataStatusTask = (UpdateGetDataStatusTask) data;
		}
		String strSearchedCondition = getIntent().getStringExtra("search_condition");
		Button toggleButton;
		Button sortButton;

		// Without a search condition this is the normal list, using a wider layout on large
		// screens; with one, it is a results screen with its own title.
		if(strSearchedCondition == null) {
			if (CommonUtils.getInstance().isLargeScreen(AdvancedInstanceChooserList.this))
				setContentView(R.layout.adv_chooser_list_layout2);
			else
				setContentView(R.layout.adv_chooser_list_layout);
			
			((TextView) findViewById(android.R.id.empty)).setText(getString(R.string.no_items_display));
		}
		else {
			CommonUtils.getInstance().setdoFormsContentView(this,R.layout.adv_chooser_list_layout);
			CommonUtils.getInstance().setdoFormsTitle(this,getString(R.string.review_data) + " > " + getString(R.string.search_title) + " > " + getString(R.string.get_data_search_results));
		}
			
		Button searchButton = (Button) findViewById(R.id.search_button);
		searchButton.setText(getString(R.string.search_button));
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// In the normal list the button opens SearchActivity; on a results screen it works
				// as a back button and just closes.
				if(getIntent().getStringExtra("search_condition") == null) {
					Intent i = new Intent(getApplicationContext(), SearchActivity.class);
					Log.i(TAG,"onClick arrFormInstanceOrg.size(): " + arrFormInstanceOrg.size());
					// The unfiltered list goes to a file, and only its path is put in the Intent.
					String filename = GlobalConstants.DISPATCH_PATH + "arrFormInstance.obj";
					saveArrFormInstanceOrg(filename);
					i.putExtra(ARRAY_RECORD_KEY, filename);

					String status = getIntent().getStringExtra("status");
					String type = getIntent().getStringExtra("type");
					// Both the type and status extras must be present here; backup lists pass the
					// type, and the others pass the status with a remember key that depends on
					// whether it is incomplete.
					if(type.equals("backup")) {
						i.putExtra("type", type);
						i.putExtra("remembertype", "rememberview_backup");
					}
					else {
						if(status.equals("incomplete")) {
							i.putExtra("remembertype", "rememberview_incompleted");
						} else {
							i.putExtra("remembertype", "rememberview_completed");
						}
						i.putExtra("status", status);
					}

					startActivityForResult(i, SEARCH_ACTIVITY);
				}
				else {
					finish();
				}

			}
		});

		sortButton = (Button) findViewById(R.id.sort_button);
		sortButton.setText(getString(R.string.sort_button));
		sortButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mSort = !mSort;
				sort();
			}
		});

		toggleButton = (Button) findViewById(R.id.select_all_button);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The label sets the direction. refreshActionButtons shows toggle_selected when
				// nothing is selected, so a click then checks every visible row and adds its key
				// id, and the next click clears them all.
				boolean bSelectAll = ((Button) v).getText().toString()
						.equals(getString(R.string.toggle_selected));
				ListView ls = getListView();
				// The selection is rebuilt from scratch, so only rows the current filter shows end
				// up selected.
				mSelected.clear();
				int pos = 0;
				while (pos < ls.getCount()) {
					FormInstance item = (FormInstance) ls
							.getItemAtPosition(pos);
					ls.setItemChecked(pos, bSelectAll);
					item.setObjectViewData(new Boolean(bSelectAll));
					if (bSelectAll) {
						mSelected.add(item.getKeyId());
					}

					pos++;
				}

				refreshActionButtons();
			}
		});

		Button deleteButton = (Button) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DELETE_CONFIRM_DIALOG);
			}
		});
		
		// A results screen offers neither select nor delete, so both button bars are hidden.
		if(getIntent().getStringExtra("search_condition") != null) {
			findViewById(R.id.buttonholder).setVisibility(View.GONE);
			findViewById(R.id.buttonholder2).setVisibility(View.GONE);
		}

		// onSaveInstanceState always writes the selection array, so it is present whenever a saved
		// state exists.
		if (savedInstanceState != null) {
			mSort = savedInstanceState.getBoolean(SORT_STATE_KEY);
			mCondition = savedInstanceState.getString(CONDITION_KEY);
			mSelected.clear();
			String[] array = savedInstanceState
					.getStringArray(BUNDLE_SELECTED_ITEMS_KEY);
			for (int i = 0; i < array.length; i++) {
				mSelected.add(array[i]);
			}
		}
		else {
			mCondition = getIntent().getStringExtra("search_condition");
			if(mCondition == null) {
				mCondition = "";
			}
		}

		// Must run after mCondition and mSort are set, because refreshView applies both.
		refreshView();
		customToast = new Toast(AdvancedInstanceChooserList.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled return can still follow local deletions. If DeleteRecordsTask removed 3
		// records before handing off the rest, totalCount is 3, so the list is reloaded and the
		// toast reports 3.
		if(resultCode == RESULT_CANCELED) {
			if(totalCount > 0) {
				mSelected.clear();
				refreshView();
				refreshItemsChecked();
				updateParentCountTabs(); // Update the parent tabs counters after deletion of files
				Toast.makeText(getApplicationContext(),getString(R.string.file_deleted_many_ok, totalCount), Toast.LENGTH_SHORT).show();
			}
		}
		else {

			switch (requestCode) {
			case SEARCH_ACTIVITY:
				// In the normal list the search result is passed to the tab parent, which is the
				// activity whose result its caller sees.
				getParent().setResult(RESULT_OK, intent); // Send result to the parent
				finish();
				break;
			case UPDATE_GETDATA_STATUS_ACTIVITY:
				mSelected.clear();
				refreshView();
				refreshItemsChecked();
				updateParentCountTabs(); // Update the parent tabs counters after deletion of files
				// Adds the count deleted remotely to the local count. For example, 3 local plus 2
				// returned gives a toast of 5.
				totalCount += intent.getIntExtra(KEY_TOTALCOUNT, 0);
				if(totalCount > 0) {
					Toast.makeText(getApplicationContext(),getString(R.string.file_deleted_many_ok, totalCount), Toast.LENGTH_SHORT).show();
				}
				break;
			}

			// super is reached only for non-cancelled results.
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}


	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		FormInstance item = (FormInstance) listView.getItemAtPosition(position);
		openRecord(item);
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the search layout has a title_text view, so only it gets the breadcrumb title.
		TextView title = (TextView) findViewById(R.id.title_text);
		if (title != null) {
			String titleStr = getString(R.string.review_data) + " > " + getString(R.string.search_title) + " > " + getString(R.string.get_data_search_results) ;
			CommonUtils.getInstance().setdoFormsTitle(this,titleStr);
		}
		// Reattaches this new instance to a task that was retained across a restart, so its
		// callbacks reach the live activity.
		if (mGetDataStatusTask != null) {
			mGetDataStatusTask.setUpdateStatusListener(this);
		}
		isPaused = false;
		// Shows a dialog that was held back while paused or restored from saved state.
		if (mCurrentDlg != 0) {
			Log.i(TAG, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);
		}
		refreshItemsChecked();
	}

	/**
	 * Reads every matching file row into fresh FormInstance objects and installs a new adapter. It
	 * then reapplies the current filter and sort order. Check marks are not restored here, so
	 * callers follow it with refreshItemsChecked.
	 */
	private void refreshView() {
		FileDbAdapter fda = null;
		Cursor c = null;
		try {
			Intent i = getIntent();
			String type = i.getStringExtra("type");
			String status = i.getStringExtra("status");
			
			fda = new FileDbAdapter(this);
			fda.openReadOnly();

			// Rows come back ordered by form name, then by create date, both ascending.
			c = fda.fetchFilesByType(type, status, "form_name ASC, createdate ASC");

			// The cursor is managed only while it is read, then released, so the activity does not
			// keep hold of a cursor this method closes in finally.
			startManagingCursor(c);
			arrFormInstance = new ArrayList<FormInstance>();
			arrFormInstanceOrg = new ArrayList<FormInstance>();
			while (!c.isAfterLast()) {
				FormInstance newItem = new FormInstance();
				newItem.setDataByCursor(c,
					new String[] {
							"form_name",
							"createdate"});


					// The row text is the form name, and every row starts unchecked.
					newItem.setViewData(newItem.getFormName());
					newItem.setObjectViewData(new Boolean(false));
					
						arrFormInstance.add(newItem);
						arrFormInstanceOrg.add(newItem);


				c.moveToNext();
			}
			stopManagingCursor(c);

			// The results screen uses the built-in two-line item with no checkbox, and the normal
			// list uses the multiple-choice row.
			if (getIntent().getStringExtra("search_condition") != null) {
				mInstances = new FormInstanceAdapter(this,
						android.R.layout.simple_list_item_2, android.R.id.text1,
						arrFormInstance);
				findViewById(R.id.buttonholder).setVisibility(View.GONE);
			}
			else {
				mInstances = new FormInstanceAdapter(this,
						R.layout.two_item_multiple_choice2, R.id.text1,
						arrFormInstance);
			}

			setListAdapter(mInstances);
			// Multiple choice mode is what makes the later setItemChecked calls take effect.
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			getListView().setItemsCanFocus(false);
			mInstances.setOnItemClickListener(mOnListItemClickListener);
			mInstances
					.setOnCheckBoxItemClickListener(mOnListCheckboxClickListener);

			// Android's Filter runs this asynchronously, so the row count can change after this
			// method returns.
			mInstances.getFilter().filter(mCondition);

			if (!mSort) {
				sort();
			}
		} finally {
			// The nested finally closes the database even if closing the cursor throws.
			try {
				if (c != null && ! c.isClosed()) c.close();
			} finally {
				if (fda != null) fda.closeReadOnly();
			}
		}
	}

	OnListItemClickListener mOnListItemClickListener = new OnListItemClickListener() {

		public void onItemClick(View v, FormInstance item) {
			openRecord(item);
		}
	};

	/**
	 * Walks only the rows now visible and checks those whose key id is in mSelected, unchecking
	 * all the others. It then updates the buttons to match.
	 */
	private void refreshItemsChecked() {
		ListView ls = getListView();
		int pos = 0;
		while (pos < ls.getCount()) {
			FormInstance item = (FormInstance) ls.getItemAtPosition(pos);
			if (mSelected.contains(item.getKeyId())) {
				ls.setItemChecked(pos, true);
				item.setObjectViewData(new Boolean(true));
			} else {
				ls.setItemChecked(pos, false);
				item.setObjectViewData(new Boolean(false));
			}
			pos++;
		}

		refreshActionButtons();
	}

	/**
	 * Runs after a confirmed delete. It refuses with a toast when storage is missing or low, and
	 * otherwise deletes locally only the selected rows with an empty record key. Selected rows
	 * that have a key stay in mSelected for deleteComplete to pass on.
	 */
	private void deleteAndUnlockRecords() {
		if (!FileUtils.isStorageAvailable()) {
			CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.sd_card_is_not_available));
		}
		else if (!FileUtils.isAvailableSDCardSize()) {
			CommonUtils
					.getInstance()
					.showCustomToast(this,
							customToast,
							getString(R.string.sdcard_full,
									new Object[] { Integer.valueOf(10) }));
		}
		else {
			ListView ls = getListView();
			int count = 0;
			// Reset here and counted again by the task, so the toast reports only this run.
			totalCount = 0;
			ArrayList<String> ids = new ArrayList<String>();
			// Collect the selected records that have no record key
			while (count < ls.getCount()) {
				FormInstance item = (FormInstance) ls.getItemAtPosition(count);
				if (mSelected.contains(item.getKeyId()) && item.getRecordKey().equals("")) {
					ids.add(item.getKeyId());
				}
				count++;
			}
			CommonUtils.getInstance().setSensorOrientation(this, false);
			showDialog(DELETE_PROGRESS_DIALOG);

			// An AsyncTask runs only once, so each delete creates a new task; setActivity supplies
			// the context it opens the database with.
			DeleteRecordsTask mDeleteRecordsTask = new DeleteRecordsTask();
			mDeleteRecordsTask.setActivity(this);
			mDeleteRecordsTask.execute(ids.toArray(new String[ids.size()]));
		}
	}

	/**
	 * Status update run inside this activity: it sends the record keys of the selected rows that
	 * have one to UpdateGetDataStatusTask, and progress and results come back to this activity. It
	 * is called by the retry button of the failure dialog.
	 */
	private void unlockRecords() {
		showDialog(UPDATE_STATUS_PROGRESS_DIALOG);
		selectedInstances = new ArrayList<String>();
		ListView ls = getListView();
		int count = 0;
		while (count < ls.getCount()) {
			FormInstance item = (FormInstance) ls.getItemAtPosition(count);
			if (mSelected.contains(item.getKeyId()) && !item.getRecordKey().equals("")) {
				selectedInstances.add(item.getRecordKey());
			}
			count++;
		}
		// The number of keys sent becomes the Y in the record X of Y progress text.
		totalCount = selectedInstances.size();

		mGetDataStatusTask = new UpdateGetDataStatusTask();
		mGetDataStatusTask.setUpdateStatusListener(this);
		mGetDataStatusTask.execute(selectedInstances.toArray(new String[selectedInstances.size()]));
	}

	/**
	 * Picks the same rows as unlockRecords but hands their record keys to
	 * UpdateGetDataStatusActivity; the outcome returns through onActivityResult.
	 */
	private void unlockRecords2() {
		selectedInstances = new ArrayList<String>();
		ListView ls = getListView();
		int count = 0;
		while (count < ls.getCount()) {
			FormInstance item = (FormInstance) ls.getItemAtPosition(count);
			if (mSelected.contains(item.getKeyId()) && !item.getRecordKey().equals("")) {
				selectedInstances.add(item.getRecordKey());
			}
			count++;
		}

		Intent i = new Intent(getApplicationContext(), UpdateGetDataStatusActivity.class);
		i.putStringArrayListExtra(BUNDLE_SELECTED_ITEMS_KEY, selectedInstances);
		startActivityForResult(i, UPDATE_GETDATA_STATUS_ACTIVITY);
	}

	private void refreshActionButtons() {
		// With an empty list or on a results screen, both button bars are hidden.
		if(mInstances.getCount() == 0 || getIntent().getStringExtra("search_condition") != null) {
			findViewById(R.id.buttonholder).setVisibility(View.GONE);
			findViewById(R.id.buttonholder2).setVisibility(View.GONE);

		}
		else {
			Button selectBtn = (Button) findViewById(R.id.select_all_button);
			Button deleteBtn = (Button) findViewById(R.id.delete_button);
			// With nothing selected the toggle reads select-all and delete is disabled.
			if (mSelected.isEmpty()) {
				selectBtn.setText(getString(R.string.toggle_selected));
				deleteBtn.setEnabled(false);
			} else {
				selectBtn.setText(getString(R.string.toggle_de_selected));
				deleteBtn.setEnabled(true);
			}
		}
	}

	/**
	 * With mSort true, null is passed to the adapter's sort. Otherwise Collections.reverseOrder
	 * reverses FormInstance's natural ordering. Rows move position, so the check marks are
	 * reapplied afterwards.
	 */
	private void sort() {
		if (mSort) {
			mInstances.sort(null);
		} else {
			Comparator<FormInstance> reverseComparator = Collections.reverseOrder();
			mInstances.sort(reverseComparator);
		}
		refreshItemsChecked();
	}

	/**
	 * Checks storage, then returns the record's paths, ids and names as the result and closes. In
	 * the normal list the result goes on the tab parent, and on a results screen on this activity.
	 */
	public void openRecord(FormInstance item) {
		if (!FileUtils.isStorageAvailable()) {
			showCustomToast(getString(R.string.sd_card_is_not_available));
		}
		else if (!FileUtils.isAvailableSDCardSize()) {
			showCustomToast(getString(R.string.sdcard_full,
							new Object[] { Integer.valueOf(10) }));
		}
		else {
			Intent i = new Intent();
			i.putExtra("formpath", getFormPathFromInstancePath(item.getInstancePath()));
			i.putExtra("instancepath", item.getInstancePath());
			i.putExtra("project_id", item.getProjectId());
			i.putExtra("project_name", item.getProjectName());
			i.putExtra("form_id", item.getFormId());
			i.putExtra("form_name", item.getFormName());
			i.putExtra("form_key", item.getFormKey());
			i.putExtra("_id", item.getKeyId());
			Log.i(TAG, "openRecord KEY_ID: "+ item.getKeyId());

			if(getIntent().getStringExtra("search_condition") == null) {
				getParent().setResult(RESULT_OK, i);
			}
			else {
				setResult(RESULT_OK, i);
			}

			finish();
		}
	}

	/**
	 * Removes the timestamp suffix the instance file name ends with. For example,
	 * /dir/Inspection_YYYY-MM-DD_hh-mm-ss.xml splits to /dir/Inspection, and the last segment,
	 * Inspection, is looked up as Inspection.xml, then Inspection.xhtml, under FORMS_PATH. Null is
	 * returned if neither exists; a path without the suffix keeps its whole last segment.
	 */
	private String getFormPathFromInstancePath(String instancePath) {
		String regex = "\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$";
		Pattern pattern = Pattern.compile(regex);
		String[] tmp = pattern.split(instancePath);
		String formName = tmp[0];
		formName = formName.substring(formName.lastIndexOf("/") + 1);
		File xml = new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xml");
		File xhtml = new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xhtml");
		if(xml.exists()) {
			return xml.getAbsolutePath();
		}
		else if(xhtml.exists()) {
			return xhtml.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Reuses the single customToast: any toast still showing is cancelled before the new view,
	 * duration and centered gravity are applied.
	 */
	private void showCustomToast(String message) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.toast_view, null);

		// set the text in the view
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(message);
		if (customToast != null) {
			customToast.cancel();
		}
		customToast.setView(view);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.setGravity(Gravity.CENTER, 0, 0);
		customToast.show();
	}

	/**
	 * A checkbox tap flips the row's key id in mSelected. The checkbox tag must hold the row
	 * position as an Integer, which is used to keep the ListView's check state in step.
	 */
	OnListItemClickListener mOnListCheckboxClickListener = new OnListItemClickListener() {

		public void onItemClick(View v, FormInstance item) {
			if (mSelected.contains(item.getKeyId())) {
				mSelected.remove(item.getKeyId());
			} else {
				mSelected.add(item.getKeyId());
			}
			ListView ls = getListView();
			if (v instanceof CheckBox) {
				CheckBox chb = (CheckBox) v;
				ls.setItemChecked((Integer) chb.getTag(), chb.isChecked());
			}
			refreshActionButtons();
		}
	};

	/**
	 * Saves the selection, sort, filter, open dialog id and status counters; onCreate and
	 * onRestoreInstanceState read them back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String[] array = new String[mSelected.size()];
		for (int i = 0; i < mSelected.size(); i++) {
			array[i] = mSelected.get(i);
		}
		outState.putStringArray(BUNDLE_SELECTED_ITEMS_KEY, array);
		outState.putBoolean(SORT_STATE_KEY, mSort);
		outState.putString(CONDITION_KEY, mCondition);
		outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
		outState.putInt(KEY_TOTALCOUNT_FAILED, totalCountFailed);
		outState.putInt(KEY_TOTALCOUNT_SUCCESS, totalCountSuccess);
		outState.putInt(KEY_TOTALCOUNT, totalCount);
		outState.putString(KEY_RESULT_DETAIL, results);
		outState.putString(KEY_UPDATE_PROGRESS, updatedProgress);
		outState.putStringArrayList(KEY_SELECTED_INSTANCE, selectedInstances);
	}

	/**
	 * Restore the saved counters and dialog state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate and before onResume, so the counters are back in place before
		// onResume recreates a saved dialog from them.
		Log.i(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		totalCount = savedInstanceState.getInt(KEY_TOTALCOUNT);
		totalCountSuccess = savedInstanceState.getInt(KEY_TOTALCOUNT_SUCCESS);
		totalCountFailed = savedInstanceState.getInt(KEY_TOTALCOUNT_FAILED);
		mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
		results = savedInstanceState.getString(KEY_RESULT_DETAIL);
	}

	/**
	 * Update progress
	 */
	@Override
	public void progressUpdate(int progress, int total) {
		// A value of -1 or a dialog that does not exist yet means there is nothing to show.
		if (progress == -1 || total == -1 || mUnlockRecordProgressDialog ==  null)
			return;
		mProgress = progress;

		// For example, progress 2 with totalCount 5 reads record 2 of 5; mProgress is kept so a
		// recreated dialog can show the same text.
		String msg = getString(R.string.update_status_get_data_recordXofY,
				mProgress, totalCount);
		mUnlockRecordProgressDialog.setMessage(msg);

		Log.i("InstanceUploaderActivity",
				"mInstanceUploaderTask.isCancellable: "
						+ mGetDataStatusTask.isCancellable);
		// The cancel button is enabled only while the task reports that it can be cancelled.
		mUnlockRecordProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
				mGetDataStatusTask.isCancellable);
		mUnlockRecordProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).invalidate();
	}

	@Override
	public void updateStatusComplete(ArrayList<String[]> result) {
		Log.i(TAG, "updateStatusComplete");
		FileDbAdapter fda = null;
		try {
			removeDialog(UPDATE_STATUS_PROGRESS_DIALOG); // Close the progress dialog
			// The progress dialog is gone, and the listener is detached so the finished task holds
			// no reference to this activity.
			mCurrentDlg = 0;
			if(mGetDataStatusTask != null)
				mGetDataStatusTask.setUpdateStatusListener(null);
			totalCountFailed = 0;
			totalCountSuccess = 0;
			totalCount = result.size();
			
			int resultSize = result.size();
			fda = new FileDbAdapter(this);
			fda.open();
			results = "\n";
			
			for (int index = 0; index < resultSize; index++) {
				Cursor c = fda.fetchInstanceBySmsKey(result.get(index)[0]);
				try {
					if (c.getCount() > 0) {
						String recordName = c.getString(c.getColumnIndex("form_name"));
						String keyId = c.getString(c.getColumnIndex("_id"));
						
						if(result.get(index)[1].equals(UpdateGetDataStatusTask.ACTION_UPDATA_STATUS_FAILDED)) {
							totalCountFailed ++;
							results += "- " + recordName + "" + " : "
									+ result.get(index)[2] + "\n";
						}
						else {
							totalCountSuccess ++;
							Log.i(TAG, "delete file with keyid: " + keyId);
							fda.deleteFile(Long.valueOf(keyId));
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
		
			// If no entry matched a local row, no dialog is shown; the finally block still closes
			// the database.
			if (totalCountFailed == 0 && totalCountSuccess == 0 ) {
				return;
			}
			// showDialog reuses a dialog it built before, so it is removed first to rebuild it
			// with the new counts.
			removeDialog(UPDATE_STATUS_INFORM_DIALOG); // Close inform dialog
			showDialogInPause(UPDATE_STATUS_INFORM_DIALOG);
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (fda != null)
				fda.close();
		}
	}

	/**
	 * Only an InstanceChooserTabs parent recounts its tabs, and a count of zero closes this screen
	 * because it has nothing left to show.
	 */
	private void updateParentCountTabs() {
		if (getParent() instanceof InstanceChooserTabs) {
			int count = ((InstanceChooserTabs) getParent()).updateTabs();
			if (count == 0) { // Close this screen if no records found
				finish();
			}
		}
	}

	/**
	 * The message shows the selection size at creation time. Either button removes the dialog, so
	 * it is rebuilt with a fresh count next time. It cannot be dismissed with back.
	 */
	private AlertDialog createDeleteDialog() {
		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(getString(R.string.delete_from_device));
		mAlertDialog.setMessage(getString(R.string.delete_confirm_many,
				mSelected.size()));
		DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				removeDialog(DELETE_CONFIRM_DIALOG); // Close dialog
				mCurrentDlg = 0;
				switch (i) {
				case DialogInterface.BUTTON1: // YES
					deleteAndUnlockRecords();
					break;
				case DialogInterface.BUTTON2: // NO
					break;
				}
			}
		};
		mAlertDialog.setCancelable(false);
		mAlertDialog.setButton(getString(R.string.yes), dialogYesNoListener);
		mAlertDialog.setButton2(getString(R.string.no), dialogYesNoListener);

		return mAlertDialog;
	}

	/**
	 * The first entry of mArrResult is a result code. With more than one entry, the second is
	 * shown as the message with a retry button. Otherwise each known code picks a message, and
	 * only codes 0 and 2 also offer retry. Cancel closes the activity, and retry starts
	 * unlockRecords again.
	 */
	private Dialog createUpdateStatusFailedDialog() {
		String resultCode;

		if (mArrResult == null)
			return null;

		resultCode = mArrResult.get(0);
		mUpdateStatusFailedDialog = new AlertDialog.Builder(this).create();
		mUpdateStatusFailedDialog.setTitle(getString(R.string.update_status_get_data_failed));

		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				mCurrentDlg = 0;
				dialog.dismiss();
				switch (i) {
				case DialogInterface.BUTTON1: // CANCEL
					finish();
					break;
				case DialogInterface.BUTTON2: // RETRY
					unlockRecords();
					break;
				}
			}
		};

		mUpdateStatusFailedDialog.setButton(getString(R.string.cancel), retryListener);
		if (mArrResult.size() > 1) {
			mUpdateStatusFailedDialog.setMessage(mArrResult.get(1));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), retryListener);
		}
		else if("0".equals(resultCode)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_no_internet_msg2));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), retryListener);
		} 
		else if ("2".equals(resultCode)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_connection_timeout_msg));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), retryListener);
		} 
		else if("4".equals(resultCode)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.out_of_memory));		
		}
		else if("6".equals(resultCode)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.account_changed));		
		}
		else if("7".equals(resultCode)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.sd_card_full));
		}
		else if ("8".equals(resultCode)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_failed));
		}

		return mUpdateStatusFailedDialog;
	}

	private Dialog createLoadRecordProgressDialog() {
		Log.i(TAG,"createLoadRecordProgressDialog totalCount:" + totalCount);
		mUnlockRecordProgressDialog = new ProgressDialog(this);
		mUnlockRecordProgressDialog.setTitle(getString(R.string.update_status_get_data_updating_record));
		// A dialog rebuilt after a restart shows the last progress instead of please wait.
		if (mProgress != 0) {
			String msg = getString(R.string.update_status_get_data_recordXofY,
					mProgress, totalCount);
			mUnlockRecordProgressDialog.setMessage(msg);
		} else {
			mUnlockRecordProgressDialog.setMessage(getString(R.string.please_wait));
		}
		mUnlockRecordProgressDialog.setIndeterminate(true);
		mUnlockRecordProgressDialog.setCancelable(false);
		// Cancel clears the pending dialog id and asks the task to stop with interruption allowed.
		mUnlockRecordProgressDialog.setButton(DialogInterface.BUTTON1, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCurrentDlg = 0;
						if (mGetDataStatusTask != null)
							mGetDataStatusTask.cancel(true);
					}
				});
		mUnlockRecordProgressDialog.setOnKeyListener(onKeyDialog);
		
		return mUnlockRecordProgressDialog;
	}
	
	/**
	 * Neither cancellable nor given buttons; only deleteComplete dismisses it.
	 */
	private Dialog createDeleteRecordProgressDialog() {
		Log.i(TAG, "createDeleteRecordProgressDialog");
		mDeleteRecordProgressDialog = new ProgressDialog(this);
		mDeleteRecordProgressDialog.setTitle(getString(R.string.deleting_records));
		mDeleteRecordProgressDialog.setMessage(getString(R.string.please_wait));
		mDeleteRecordProgressDialog.setCancelable(false);

		return mDeleteRecordProgressDialog;
	}
	
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};
	
	// Swallow the search key while a dialog is shown
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
		// Returning true consumes the search key; all other keys keep their default handling.
		public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH)
				return true;
			return false;
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "onCreateDialog: " + id);
		// Recording the id here lets onSaveInstanceState save it and onResume rebuild it.
		mCurrentDlg = id;
		Dialog dialog = null;
		switch (id) {
		case DELETE_CONFIRM_DIALOG:
			dialog = createDeleteDialog();
			break;

		case UPDATE_STATUS_INFORM_DIALOG:
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setTitle(getString(R.string.update_status_get_data_result));

			String messageDetails = "";
			// The message is chosen by the counts. For example, success 2 and failed 1 of 3 use
			// the mixed message with 2, 3, 1, 3.
			if (totalCountSuccess > 0 && totalCountFailed > 0) {
				messageDetails = getString(R.string.update_status_get_data_uccessful_and_failed, totalCountSuccess,totalCount,totalCountFailed,totalCount);
					
			} else if (totalCountSuccess > 0 && totalCountFailed == 0) {
				messageDetails = getString(R.string.update_status_get_data_all_successful, totalCountSuccess,totalCount);
			} else if (totalCountSuccess == 0 && totalCountFailed > 0) {
				messageDetails = getString(R.string.update_status_get_data_some_failed, totalCountFailed,totalCount);
			}

			if (!results.trim().equals(""))
				messageDetails += (getString(R.string.error_details) + results);
			mInformDialog.setMessage(messageDetails);

			// OK clears the selection, reloads the list, resets the success and failure counters
			// and details, and updates the parent's tab counts.
			DialogInterface.OnClickListener closeListener2 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					mCurrentDlg = 0;
					mSelected.clear();
					refreshView();
					refreshItemsChecked();
					totalCountFailed = 0;
					totalCountSuccess = 0;
					results = "\n";
					updateParentCountTabs(); // Update the parent tabs counters after deletion of files
				}
			};

			mInformDialog.setButton(getString(R.string.ok), closeListener2);
			mInformDialog.setCancelable(false);
			mInformDialog.setOnKeyListener(onKeyDialog);
			dialog = mInformDialog;
			break;

		case ALERT_UPDATE_STATUS_FAILED_DIALOG:
			dialog = createUpdateStatusFailedDialog();
			break;
		case UPDATE_STATUS_PROGRESS_DIALOG:
			dialog = createLoadRecordProgressDialog();
			break;
		case DELETE_PROGRESS_DIALOG:
			dialog = createDeleteRecordProgressDialog();
			break;

		}
		return dialog;
	}

	/**
	 * Shows the dialog now when running, or keeps its id so onResume shows it.
	 */
	private void showDialogInPause(int id) {
		mCurrentDlg = 0;
		if (!isPaused) {
			showDialog(id);
		} else {
			mCurrentDlg = id;
		}
	}

	/**
	 * Does nothing when storage is missing or the folder cannot be made. writeObject needs
	 * ArrayList and each FormInstance to be Serializable, and any exception is only printed.
	 */
	public void saveArrFormInstanceOrg(String filename) {
		if (!FileUtils.isStorageAvailable() || !FileUtils.createFolder(GlobalConstants.DISPATCH_PATH))
			return;

		try {
			FileOutputStream fos = new FileOutputStream(filename);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(arrFormInstanceOrg);
			oos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(TAG, "onRetainNonConfigurationInstance");
		// Only a task that has not finished is handed to the next instance.
		if (mGetDataStatusTask != null
				&& mGetDataStatusTask.getStatus() != AsyncTask.Status.FINISHED) {
			return mGetDataStatusTask;
		} else
			return null;
	}
	
	/**
	 * Deletes the given key ids from the local database in the background, counting into
	 * totalCount. onPostExecute then runs deleteComplete on the UI thread. The returned list is
	 * always empty.
	 */
	private class DeleteRecordsTask extends AsyncTask<String, Integer, ArrayList<String>> 
	implements DeleteRecordsListener {
		
		private Context mContext;
		
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			Log.i("DeleteRecordsTask", "doInBackground: Number of records " + params.length);
			ArrayList<String> result = new ArrayList<String>();
			totalCount = 0;
			FileDbAdapter fda = new FileDbAdapter(mContext);

			fda.open();
			try {
				for (int i = 0; i < params.length; i++) {
					String keyId = params[i];
					// Each id is removed from mSelected once deleted, so a repeated id is skipped
					// and the count stays correct.
					if(mSelected.contains(keyId)) {
						fda.deleteFile(Long.valueOf(keyId));
						fda.removeOrphanInstances();
						mSelected.remove(keyId);
						totalCount ++;
					}
				}
			} 
			catch (Exception e) {
				 e.printStackTrace();
			}
			finally {
				fda.close();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			synchronized (this) {
				deleteComplete(result);
			}

		}

		@Override
		public void deleteComplete(ArrayList<String> result) {
			Log.i("DeleteRecordsTask", "deleteComplete:  " + result);

			if (mDeleteRecordProgressDialog != null && mDeleteRecordProgressDialog.isShowing()) {
				mDeleteRecordProgressDialog.dismiss();
				Log.i("DeleteRecordsTask", "dismiss dialog");
			}
			if(mCurrentDlg == DELETE_PROGRESS_DIALOG) {
				mCurrentDlg = 0;
			}
			if (mSelected.size() > 0) {
				Log.i("DeleteRecordsTask", "unlockRecords2"); 
				unlockRecords2(); // Start UpdateGetDataStatusActivity for the remaining records
			} else {
				refreshView();
				refreshActionButtons();
				updateParentCountTabs(); // Update the parent tabs counters after deletion of files
				if(totalCount > 0) {
					Toast.makeText(getApplicationContext(),getString(R.string.file_deleted_many_ok, totalCount), Toast.LENGTH_SHORT).show();
					totalCount = 0;
				}
			}
		}

		public void setActivity(Context context) {
			mContext = context;
		}
	}

	/**
	 * Declares the completion callback that DeleteRecordsTask implements and calls from
	 * onPostExecute.
	 */
	private interface DeleteRecordsListener {
		public void deleteComplete(ArrayList<String> result);
	}
}
