/*
 * Shows the instances available for upload as a multiple-choice list and starts the uploader
 * activity with the paths of the ticked rows. mSelected holds the selected row ids, and every
 * other part reads or writes it. List clicks add or remove ids, the toggle button selects or
 * clears every row, and refreshView re-checks rows whose ids remain. refreshActionButtons derives
 * the button text and enabled state from it. Uploading requires storage and free space, and
 * without internet a dialog offers to send anyway. The selection survives recreation through the
 * saved bundle and is cleared after a successful upload result or a send broadcast.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.ArrayList;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Responsible for displaying and sending the instances completed from the
 * database.
 * 
 */
public class InstanceUploaderList extends ListActivity {
	private static final String BUNDLE_SELECTED_ITEMS_KEY = "selected_items";
	private static final String BUNDLE_TOGGLED_KEY = "toggled";
	/**
	 * Request code used to start the uploader; onActivityResult matches results against it.
	 */
	private static final int INSTANCE_UPLOADER = 0;
	private static final int MENU_PREFERENCES = Menu.FIRST;

	private Button mActionButton;
	private Button mToggleButton;
	private SimpleCursorAdapter mInstances;
	/**
	 * Holds the _id values of the checked rows, in click order. refreshView does not drop ids that
	 * are no longer listed; only the clears remove them.
	 */
	private ArrayList<Long> mSelected = new ArrayList<Long>();
	private boolean mRestored = false;
	private boolean mToggled = false;
	private Toast customToast;
	private AlertDialog mInformDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doFormsActivity.setLocalLanguage(this);
		
		if (CommonUtils.getInstance().isLargeScreen(this)) {
			setContentView(R.layout.instance_uploader_list_no_header);
		}
		else {
			setContentView(R.layout.instance_uploader_list);
		}
		
		customToast = new Toast(this);
		
		mActionButton = (Button) findViewById(R.id.upload_button);
		mActionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				if (! FileUtils.isStorageAvailable()) {
					showCustomToast(getString(R.string.sd_card_is_not_available));
				}
				else {
					if (! FileUtils.isAvailableSDCardSize()) {
						showCustomToast(getString(R.string.sdcard_full, Integer.valueOf(10)));
					}
					else {
						if (CommonUtils.getInstance().isInternetReady(InstanceUploaderList.this)) {
							// refreshData runs right after the uploader activity is started,
							// before its result arrives. onActivityResult refreshes again on
							// success.
							if (mSelected.size() > 0)
							{
								uploadSelectedFiles();
								refreshData();
								mToggled = false;
							}
							else {
								Toast.makeText(getApplicationContext(), 
										getString(R.string.noselect_error), 
										Toast.LENGTH_SHORT).show();
							}
						}
						else {
							if (mSelected.size() > 0)
							{
								// ask to user for confirm
				        		View startView = View.inflate(InstanceUploaderList.this, R.layout.no_internet_dialog, null);
								( (ImageView)startView.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
								TextView msg = (TextView) startView.findViewById(R.id.text);
								msg.setText(InstanceUploaderList.this.getString(R.string.send_no_internet_msg_));
								
								// Not cancelable, so the user must choose close or send-anyway.
								// Send-anyway runs the same three steps as the online path.
								mInformDialog = new AlertDialog.Builder(InstanceUploaderList.this).create();
								mInformDialog.setCancelable(false);
								mInformDialog.setCustomTitle(startView);
								mInformDialog.setButton(InstanceUploaderList.this.getString(R.string.close), closeListener);
								mInformDialog.setButton2(InstanceUploaderList.this.getString(R.string.send_form_try_now_anyway), new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										uploadSelectedFiles();
										refreshData();
										mToggled = false;
									}
								});
								mInformDialog.show();

							}
							else {
								Toast.makeText(getApplicationContext(), 
										getString(R.string.noselect_error), 
										Toast.LENGTH_SHORT).show();
							}

						}
					}
				}
			}
		});
		
		mToggleButton = (Button) findViewById(R.id.toggle_button);
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The button text encodes the mode. refreshActionButtons shows toggle_selected
				// only when mSelected is empty, so a press then checks every row and copies each
				// item id into mSelected. With any selection it unchecks all rows and leaves
				// mSelected empty. For example, with 2 of 5 rows selected the text is
				// toggle_de_selected, so all 5 rows end up unchecked.
				boolean bSelectAll = mToggleButton.getText().toString().equals(getString(R.string.toggle_selected));
				ListView ls = getListView();
				mSelected.clear();
				for (int pos = 0; pos < ls.getCount(); pos++) {
					 ls.setItemChecked(pos, bSelectAll);
					 if (bSelectAll) {
						 mSelected.add(ls.getItemIdAtPosition(pos));
					 }
				}
				
				refreshActionButtons();
			}
		});
		
		registerReceiver(broadcastSendDataReceiver, 
				new IntentFilter("com.renvorio.doforms.android.services.send.displayevent"));

	}

	/**
	 * Rebuilds the adapter from fetchAvailableUploadFiles, forces multiple-choice mode, and
	 * restores checkmarks from mSelected.
	 */
	private void refreshView() {

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();

		try {

			Cursor c = fda.fetchAvailableUploadFiles();
			startManagingCursor(c);
			String[] data = new String[] { "form_name", "meta" };
			int[] view = new int[] { R.id.text1, R.id.text2 };

			// The old cursor is closed only after the new query returns, so if fetching throws,
			// the list keeps its previous data.
			if (mInstances != null) {
				if (mInstances.getCursor() != null)
					mInstances.getCursor().close();
			}

			mInstances = new SimpleCursorAdapter(this, R.layout.two_item_multiple_choice, c, data, view);
			stopManagingCursor(c);

			setListAdapter(mInstances);
			this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			this.getListView().setItemsCanFocus(false);
			// Enables the button only when rows exist, but the final refreshActionButtons call
			// overrides this from mSelected alone.
			mActionButton.setEnabled(!(mInstances.getCount() == 0));
			setTitle(getString(R.string.app_name) + " > " + getString(R.string.send_data));
		} finally {
			fda.closeReadOnly();
		}
		
		ListView ls = getListView();
		// For each remembered id, scans the positions for a matching item id and checks the first
		// match. Ids with no match stay in mSelected without a checked row.
		for (long selectedId : mSelected) {
			for (int pos = 0; pos < ls.getCount(); pos++) {
				// check to see if this is one of the previously selected
				// items
				if (selectedId == ls.getItemIdAtPosition(pos)) {
					ls.setItemChecked(pos, true);
					break;
				}
			}
		}
		
		refreshActionButtons();
	}

	/**
	 * Resolves each selected id to its path column with one fetchFile query per id. The whole list
	 * is passed to InstanceUploaderActivity as the "instances" extra, and its result returns
	 * through onActivityResult under INSTANCE_UPLOADER.
	 */
	private void uploadSelectedFiles() {
		ArrayList<String> selectedInstances = new ArrayList<String>();

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();

		try {
			String path;
			for (int i = 0; i < mSelected.size(); i++) {
				Cursor c = fda.fetchFile(mSelected.get(i));
				try {
					startManagingCursor(c);
					path = c.getString(c.getColumnIndex("path"));
					selectedInstances.add(path);
					stopManagingCursor(c);
				} finally {
					// Each per-id cursor is closed in finally, even if reading its path throws.
					c.close();
				}
			}

			Intent i = new Intent(this, InstanceUploaderActivity.class);
			i.putExtra("instances", selectedInstances);
			startActivityForResult(i, INSTANCE_UPLOADER);
		} finally {
			fda.closeReadOnly();
		}
	}

	private void refreshData() {
		refreshView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_PREFERENCES, 0, this.getString(R.string.server_preferences)).setIcon(
				android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case MENU_PREFERENCES:
			createPreferencesMenu();
			break;
		default:
			returnValue = super.onMenuItemSelected(featureId, item);
			break;
		}
		return returnValue;
	}

	private void createPreferencesMenu() {
		Intent i = new Intent(this, ServerPreferences.class);
		startActivity(i);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// get row id from db
		Cursor c = (Cursor) getListAdapter().getItem(position);
		// k is boxed for contains and remove, so remove(k) removes the matching value, not an
		// index.
		long k = c.getLong(c.getColumnIndex("_id"));

		// add/remove from selected list
		if (mSelected.contains(k))
			mSelected.remove(k);
		else
			mSelected.add(k);

		refreshActionButtons();
	}

	@Override
	protected void onResume() {
		// refreshView runs here before super.onResume. Ids restored by onRestoreInstanceState,
		// which runs before onResume, are therefore re-checked on the new list.
		refreshData();
		super.onResume();
		
		// Keeps portrait only on a large screen that is in portrait with system auto-lock off;
		// otherwise orientation follows the sensor.
		if (CommonUtils.getInstance().isLargeScreen(this) && CommonUtils.getInstance().isPortraitMode(this)
				&& ! CommonUtils.getInstance().isSystemAutoLockScreen(this)) {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.send_data));		
	}

	@Override
	protected void onDestroy() {
		if (mInstances != null) {
			if (mInstances.getCursor() != null)
				mInstances.getCursor().close();
		}

		unregisterReceiver(broadcastSendDataReceiver);

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Appends to mSelected rather than replacing it, so the restored ids are added to whatever
		// it already holds.
		long[] selectedArray = savedInstanceState.getLongArray(BUNDLE_SELECTED_ITEMS_KEY);
		for (int i = 0; i < selectedArray.length; i++) {
			mSelected.add(selectedArray[i]);
		}

		mToggled = savedInstanceState.getBoolean(BUNDLE_TOGGLED_KEY);
		mRestored = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The Long list is unboxed into a long array because the Bundle stores primitive long
		// arrays.
		long[] selectedArray = new long[mSelected.size()];
		for (int i = 0; i < mSelected.size(); i++) {
			selectedArray[i] = mSelected.get(i);
		}
		outState.putLongArray(BUNDLE_SELECTED_ITEMS_KEY, selectedArray);
		outState.putBoolean(BUNDLE_TOGGLED_KEY, mToggled);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled uploader leaves the selection and list untouched.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		case INSTANCE_UPLOADER:
			// when the upload activity returns, remove the successful sends from the list view
			boolean success = intent.getBooleanExtra("success", false);
			if (success) {
				mSelected.clear();
				refreshData();
				
				// Closes this screen once a successful send leaves no uploadable rows.
				if (mInstances.isEmpty()) {
					finish();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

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
	 * Derives the controls from mSelected: when it is empty, the toggle reads toggle_selected and
	 * upload is disabled. Otherwise the toggle reads toggle_de_selected and upload is enabled.
	 */
	private void refreshActionButtons() {
		Button toogleBtn = (Button) findViewById(R.id.toggle_button);
		Button selectAllBtn = (Button) findViewById(R.id.upload_button);

		if (mSelected.isEmpty()) {
			toogleBtn.setText(getString(R.string.toggle_selected));
			selectAllBtn.setEnabled(false);
		}
		else {
			toogleBtn.setText(getString(R.string.toggle_de_selected));
			selectAllBtn.setEnabled(true);
		}
	}
	
	/**
	 * Button close
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			dialog.dismiss();
		}
	};
	
	private BroadcastReceiver broadcastSendDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "count" defaults to 0 when the broadcast omits it; it is only logged. The selection
			// is cleared before refreshing, so no row stays checked.
			int count = intent.getIntExtra("count", 0);
			Log.i("InstanceUploaderList", "broadcastSendDataReceiver....: " +count + " record(s) sent");
			mSelected.clear();
			refreshData();
		}
	};
}
