/*
 * refreshView loads the dispatch rows from FileDbAdapter into two lists of the same FormInstance
 * objects and sets the adapter over one of them. mSelected and mNew hold key ids and link the rows
 * to the actions. Opening an unviewed record or rejecting checked ones builds "::"-joined status
 * entries for UpdateDispatchStatusTask. applyStatus then writes the server's answer back to the
 * database and the instance files. Rejecting uses the activity as the task's listener, so
 * updateStatusComplete runs applyStatus, reloads the list and shows a summary.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnListItemClickListener;
import com.renvorio.doforms.android.listeners.UpdateStatusDispatchListener;
import com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * The dispatched records (the dispatch rows of the files table). A tapped record is this screen's
 * result, to be filled in form entry, and the server hears that it was viewed. Checked records can
 * be rejected on the server, which removes them here; with none checked the same button sorts.
 * Search hands the list to SearchActivity, which opens this screen again with the search condition:
 * it then lists only the matching records and just opens one.
 */
public class DispatchListActivity extends ListActivity implements UpdateStatusDispatchListener {
	private static final String TAG = "DispatchListActivity";
	private static final String UPDATE_STATUS_URL = "https://forms-server.example/updateDispatchStatus";
	private static final int SEARCH_ACTIVITY = 1;

	/**
	 * Adapter built over arrFormInstance; sort() and the search condition's filter act on it.
	 */
	private FormInstanceAdapter mInstances;
	List<FormInstance> arrFormInstance;
	/**
	 * Holds the same items as arrFormInstance, but only arrFormInstance goes to the adapter, so
	 * this list keeps the database order. Search writes it to file, and rejectRecords scans it.
	 */
	List<FormInstance> arrFormInstanceOrg;
	// key ids of the records not viewed yet
	private HashSet<String> mNew = new HashSet<String>();
	/**
	 * Key ids of the checked records. It outlives refreshView, which reads it to set each row's
	 * check state. Select All clears it, and so does the end of a reject.
	 */
	private ArrayList<String> mSelected = new ArrayList<String>();
	/**
	 * Rows load already ordered by form name then create date, so refreshView calls sort() only
	 * when this is false.
	 */
	private boolean mSort = true;
	/**
	 * Search condition from the intent; non-null means this screen shows a search result.
	 */
	private String mCondition;
	private Toast customToast;
	private ProgressDialog mProgressDialog;
	/**
	 * Count of status entries sent by rejectRecords, the denominator of the progress and result
	 * messages.
	 */
	private int totalCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doFormsActivity.setLocalLanguage(this);
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.dispatch_list);
		mCondition = getIntent().getStringExtra(SearchActivity.SEARCH_CONDITIONS);
		String title = getString(R.string.dispatch_title);
		if (mCondition != null) {
			title += " > " + getString(R.string.search_title) + " > " + getString(R.string.get_data_search_results);
			// a search result only opens a record
			findViewById(R.id.buttonholder).setVisibility(View.GONE);
		}
		CommonUtils.getInstance().setdoFormsTitle(this, title);
		customToast = new Toast(this);

		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the whole list travels in a file; SearchActivity lists its projects, forms and answers.
				String filename = GlobalConstants.DISPATCH_PATH + "arrFormInstance.obj";
				saveArrFormInstanceOrg(filename);
				Intent i = new Intent(DispatchListActivity.this, SearchActivity.class);
				i.putExtra(SearchActivity.ARRAY_RECORD_KEY, filename);
				i.putExtra("remembertype", "rememberdispatch");
				startActivityForResult(i, SEARCH_ACTIVITY);
			}
		});
		findViewById(R.id.select_all_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Select All toggles: with nothing checked it checks every loaded record,
				// otherwise it unchecks all.
				boolean bSelectAll = mSelected.isEmpty();
				mSelected.clear();
				if (bSelectAll) {
					for (FormInstance item : arrFormInstance) {
						mSelected.add(item.getKeyId());
					}
				}
				refreshItemsChecked();
			}
		});
		findViewById(R.id.reject_sort_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelected.isEmpty()) {
					// Each press with nothing checked flips the order between ascending and
					// descending.
					mSort = !mSort;
					sort();
				} else if (CommonUtils.getInstance().isInternetReady(DispatchListActivity.this)) {
					rejectRecords();
				} else {
					new AlertDialog.Builder(DispatchListActivity.this).setMessage(R.string.reject_no_internet_msg_)
							.setNegativeButton(R.string.close, null)
							.setPositiveButton(R.string.reject_form_try_now_anyway, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									rejectRecords();
								}
							}).show();
				}
			}
		});

		// refreshView needs the layout set above, because it also labels the two buttons.
		refreshView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// the record picked in the search result
		if (requestCode == SEARCH_ACTIVITY && resultCode == RESULT_OK) {
			// Passes SearchActivity's result intent on unchanged as this screen's own result, so
			// the caller gets the record as if it were picked here.
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		openRecord((FormInstance) listView.getItemAtPosition(position));
	}

	private void refreshView() {
		// Read-only access is enough here; the cursor and database are released in finally even
		// when reading fails.
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = null;
		try {
			c = fda.fetchFilesByType(FileDbAdapter.TYPE_DISPATCH, null, "form_name ASC, createdate ASC");
			arrFormInstance = new ArrayList<FormInstance>();
			arrFormInstanceOrg = new ArrayList<FormInstance>();
			// mNew is rebuilt on each load, so statuses changed by applyStatus are picked up.
			mNew.clear();
			while (!c.isAfterLast()) {
				FormInstance newItem = new FormInstance();
				newItem.setDataByCursor(c, new String[] { "form_name", "createdate" });
				newItem.setViewData(newItem.getFormName());
				// The check state comes from mSelected, so checks survive a reload.
				newItem.setObjectViewData(Boolean.valueOf(mSelected.contains(newItem.getKeyId())));
				// Any status other than viewed, including a null one, counts as new.
				if (!FileDbAdapter.STATUS_DISPATCH_VIEWED.equals(c.getString(c.getColumnIndex("status")))) {
					mNew.add(newItem.getKeyId());
				}
				// Both lists get the same object, so a change to an item shows in both.
				arrFormInstance.add(newItem);
				arrFormInstanceOrg.add(newItem);
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			fda.closeReadOnly();
		}
		// A search result uses the platform's plain two-line row, since it only opens a record.
		if (mCondition != null) {
			mInstances = new FormInstanceAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, arrFormInstance);
		} else {
			mInstances = new FormInstanceAdapter(this, R.layout.two_item_multiple_choice2, R.id.text1, arrFormInstance);
		}
		mInstances.setOnItemClickListener(new OnListItemClickListener() {
			public void onItemClick(View v, FormInstance item) {
				openRecord(item);
			}
		});
		mInstances.setOnCheckBoxItemClickListener(new OnListItemClickListener() {
			public void onItemClick(View v, FormInstance item) {
				// The box's new state decides whether the id is added or removed.
				if (((CheckBox) v).isChecked()) {
					mSelected.add(item.getKeyId());
				} else {
					mSelected.remove(item.getKeyId());
				}
				refreshActionButtons();
			}
		});
		setListAdapter(mInstances);
		if (mCondition != null) {
			// The condition narrows the rows through the adapter's filter, applied after the
			// adapter is set.
			mInstances.getFilter().filter(mCondition);
		}
		// Rows load ascending, so only a descending order needs sorting again.
		if (!mSort) {
			sort();
		}
		refreshActionButtons();
	}

	/**
	 * Rewrites every row's check flag from mSelected and redraws; used after Select All changes
	 * many rows at once.
	 */
	private void refreshItemsChecked() {
		for (FormInstance item : arrFormInstance) {
			item.setObjectViewData(Boolean.valueOf(mSelected.contains(item.getKeyId())));
		}
		mInstances.notifyDataSetChanged();
		refreshActionButtons();
	}

	/**
	 * Select All clears when records are checked; the other button rejects them, or sorts.
	 */
	private void refreshActionButtons() {
		((Button) findViewById(R.id.select_all_button)).setText(mSelected.isEmpty() ? R.string.toggle_selected : R.string.toggle_de_selected);
		((Button) findViewById(R.id.reject_sort_button)).setText(mSelected.isEmpty() ? R.string.sort_button : R.string.reject_button);
	}

	private void sort() {
		// Ascending passes no comparator, leaving the items' own order; descending passes
		// Collections.reverseOrder(), which reverses their natural Comparable order.
		if (mSort) {
			mInstances.sort(null);
		} else {
			Comparator<FormInstance> reverseComparator = Collections.reverseOrder();
			mInstances.sort(reverseComparator);
		}
	}

	/**
	 * A status update for the task: path::record key::status::record name::mobile key.
	 */
	private String statusEntry(FormInstance item, String status) {
		// applyStatus splits the echoed entry on "::", reading field 0 as the path, 2 as the
		// status and 3 as the name. Example: path /d/1.xml, key K, status S gives
		// "/d/1.xml::K::S::name::mobilekey".
		return item.getInstancePath() + "::" + item.getRecordKey() + "::" + status + "::" + item.getFormName() + "::"
				+ CommonUtils.getInstance().getMobileKey(this);
	}

	public void openRecord(FormInstance item) {
		// Without storage, nothing is sent or returned and the screen stays open.
		if (!FileUtils.isStorageAvailable()) {
			CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.sd_card_is_not_available));
			return;
		}
		// The report doesn't hold up opening: the screen finishes below while the task is still
		// running.
		if (mNew.contains(item.getKeyId())) {
			// the server hears of it in the background; the record is marked viewed once it has
			UpdateDispatchStatusTask task = new UpdateDispatchStatusTask();
			task.setDispatchServer(UPDATE_STATUS_URL);
			task.setUpdateStatusListener(new UpdateStatusDispatchListener() {
				public void updateStatusComplete(ArrayList<String[]> result) {
					applyStatus(result);
				}

				// Progress of this single entry isn't shown.
				public void progressUpdate(int progress, int total) {
				}
			});
			task.execute(statusEntry(item, CommonConsts.VIEWED));
		}
		// The path must contain a dot, or lastIndexOf gives -1 and substring throws. Example:
		// /d/1.xml gives formpath /d/1.xmlorg.
		String path = item.getInstancePath();
		Intent i = new Intent();
		// the form as it was when the record came (CommonUtils.downloadFileN)
		i.putExtra("formpath", path.substring(0, path.lastIndexOf(".")) + ".xmlorg");
		i.putExtra("instancepath", path);
		i.putExtra("project_id", item.getProjectId());
		i.putExtra("project_name", item.getProjectName());
		i.putExtra("form_id", item.getFormId());
		i.putExtra("form_name", item.getFormName());
		i.putExtra("form_key", item.getFormKey());
		i.putExtra("_id", item.getKeyId());
		// The intent carries what form entry needs to load the record: both paths, project and
		// form ids and names, the form key and the database _id.
		setResult(RESULT_OK, i);
		finish();
	}

	private void rejectRecords() {
		ArrayList<String> entries = new ArrayList<String>();
		// Scans the load-order list, so entries go in database order whatever the screen's sort.
		for (FormInstance item : arrFormInstanceOrg) {
			if (mSelected.contains(item.getKeyId())) {
				entries.add(statusEntry(item, CommonConsts.REJECTED));
			}
		}
		// Kept for the progress and result messages, which compare against it rather than against
		// the task's own total.
		totalCount = entries.size();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.update_status_dispatch));
		mProgressDialog.setMessage(getString(R.string.please_wait));
		// Not cancelable: the dialog stays until updateStatusComplete dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		UpdateDispatchStatusTask task = new UpdateDispatchStatusTask();
		task.setDispatchServer(UPDATE_STATUS_URL);
		// The activity is its own listener, so progressUpdate and updateStatusComplete below
		// receive this task's calls.
		task.setUpdateStatusListener(this);
		task.execute(entries.toArray(new String[entries.size()]));
	}

	public void progressUpdate(int progress, int total) {
		if (mProgressDialog != null) {
			// Shows progress out of totalCount; the total argument is not used.
			mProgressDialog.setMessage(getString(R.string.update_status_get_data_recordXofY, progress, totalCount));
		}
	}

	public void updateStatusComplete(ArrayList<String[]> result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// applyStatus runs first, so rejected records are gone before the list reloads.
		String results = applyStatus(result);
		int success = 0;
		// Each row is the entry sent, a status and an error message; only "Successful" in the
		// second field counts.
		for (String[] row : result) {
			if (row[1].equals("Successful")) {
				success++;
			}
		}
		// Entries the task returns no row for count as failed too. Example: 5 sent and 3
		// successful gives 2 failed and the mixed message.
		int failed = totalCount - success;
		String message;
		// With totalCount 0, both counts are 0 and the all-successful message is picked.
		if (failed == 0) {
			message = getString(R.string.uupdate_status_dispatch_all_successful, success, totalCount);
		} else if (success == 0) {
			message = getString(R.string.update_status_dispatch_some_failed, failed, totalCount);
		} else {
			message = getString(R.string.update_status_dispatch_uccessful_and_failed, success, totalCount, failed, totalCount);
		}
		// applyStatus returns a lone newline when nothing failed, so trimming tells whether there
		// are details to add.
		if (!results.trim().equals("")) {
			message += getString(R.string.error_details) + results;
		}
		// Checks are cleared before reloading, so rows come back unchecked and the buttons return
		// to Select All and Sort.
		mSelected.clear();
		refreshView();
		new AlertDialog.Builder(this).setTitle(R.string.update_status_dispatch_result).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Keeps what the server took: a rejected record leaves the device, a viewed one is marked so.
	 * Returns the failures, a line each.
	 */
	private String applyStatus(ArrayList<String[]> result) {
		// The leading newline puts the details on their own line after the summary.
		String results = "\n";
		FileDbAdapter fda = new FileDbAdapter(this);
		// Opened writable, since rows are deleted and updated here; it is closed in finally.
		fda.open();
		try {
			for (String[] row : result) {
				String[] entry = row[0].split("::");
				if (!row[1].equals("Successful")) {
					// A failed entry only adds a line with the entry's name and the server's
					// message; its record is left as it is.
					results += "- " + entry[3] + " : " + row[2] + "\n";
				} else if (entry[2].equals(CommonConsts.REJECTED)) {
					File f = new File(entry[0]);
					// The database row goes first, then the file, both found by the instance path.
					fda.deleteFile(entry[0], null);
					f.delete();
					// records downloaded in the same second share a folder, which goes with the last
					boolean last = true;
					// The folder goes only when no .xml file remains in it; other files don't keep
					// it.
					for (String name : f.getParentFile().list()) {
						last &= !name.endsWith(".xml");
					}
					if (last) {
						FileUtils.deleteFolder(f.getParent());
					}
				} else {
					// Any successful status other than rejected, that is the viewed report from
					// openRecord, marks the row viewed.
					fda.updateDispatchFile(entry[0], FileDbAdapter.STATUS_DISPATCH_VIEWED, "");
				}
			}
		} finally {
			fda.close();
		}
		return results;
	}

	public void saveArrFormInstanceOrg(String filename) {
		// Without storage or the folder, nothing is written, yet the search screen is still
		// started with the file name.
		if (!FileUtils.isStorageAvailable() || !FileUtils.createFolder(GlobalConstants.DISPATCH_PATH))
			return;
		try {
			// Java serialization of the load-order list, so its items must be Serializable; any
			// failure is only logged.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filename));
			oos.writeObject(arrFormInstanceOrg);
			oos.close();
		} catch (Exception e) {
			Log.e(TAG, "saveArrFormInstanceOrg " + e);
		}
	}
}
