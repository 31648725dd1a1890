/*
 * Lists saved form instances from the file database and hands the chosen one back to the hosting
 * parent activity. refreshView queries rows of type "instance", filtered by the launching intent's
 * "status" extra and ordered newest first, and binds form_name and meta to a two-line list. It
 * runs on every resume and on each send-display broadcast. A tap checks storage and free space,
 * then copies the row's columns and a derived form template path into a result intent and
 * finishes. The receiver registered in onCreate must stay paired with the unregister call in
 * onDestroy.
 */
package org.raltalor.collect.android.activities;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;

import java.io.File;
import java.util.regex.Pattern;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Responsible for displaying the saved instances and returning the selected one.
 * 
 */
public class InstanceChooserList extends ListActivity {
	/**
	 * A single reused toast; showCustomToast cancels it before showing a new message, so a new
	 * message replaces the one on screen instead of queueing behind it.
	 */
	private Toast customToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_list_layout);
		customToast = new Toast(this);
		
		// Each broadcast with this action re-runs refreshView, so the list follows database
		// changes made while this screen is open.
		registerReceiver(broadcastSendDataReceiver, 
				new IntentFilter("com.renvorio.doforms.android.services.send.displayevent"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		
		if (! FileUtils.isStorageAvailable()) {
			showCustomToast(getString(R.string.sd_card_is_not_available));
		}
		else {
			if (! FileUtils.isAvailableSDCardSize()) {
				// The 10 is a format argument inserted into the sdcard_full message text.
				showCustomToast(getString(R.string.sdcard_full, Integer.valueOf(10)));
			}
			else {
				// get uri to the selected instance to view
				Cursor c = (Cursor) getListAdapter().getItem(position);
				
				// The cursor returned by the adapter is already positioned on the tapped row, so
				// these reads take that row's values.
				String instancePath = c.getString(c.getColumnIndex("path"));
				String project_id = c.getString(c.getColumnIndex("project_id"));
				String project_name = c.getString(c.getColumnIndex("project_name"));
				String form_id = c.getString(c.getColumnIndex("form_id"));
				String form_name = c.getString(c.getColumnIndex("form_name"));
				String form_key = c.getString(c.getColumnIndex("form_key"));
				String _id = c.getString(c.getColumnIndex("_id"));
				
				Intent i = new Intent();
				// instance name
				i.putExtra("instancepath", instancePath);
				// form template
				i.putExtra("formpath", getFormPathFromInstancePath(instancePath));
				// other info
				i.putExtra("project_id", project_id);
				i.putExtra("project_name", project_name);
				i.putExtra("form_id", form_id);
				i.putExtra("form_name", form_name);
				i.putExtra("form_key", form_key);
				i.putExtra("_id", _id);

				// The result is set on the parent activity, so the caller receives it from the
				// hosting activity rather than from this list.
				getParent().setResult(RESULT_OK, i);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshView();
	}
	
	/**
	 * Replaces the adapter with a fresh query. The previous cursor is closed first because
	 * stopManagingCursor below detaches each cursor from the activity, so nothing else closes it.
	 */
	private void refreshView() {
		String status = getIntent().getStringExtra("status");
		
		@SuppressWarnings("deprecation")
		SimpleCursorAdapter previousAdapter = (SimpleCursorAdapter) getListAdapter();
		if (previousAdapter != null) {
			if (previousAdapter.getCursor() != null) {
				previousAdapter.getCursor().close();
			}
		}

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		try {
			Cursor c = fda.fetchFilesByType("instance", status, "createdate DESC");
			startManagingCursor(c);

			String[] data = new String[] { "form_name", "meta" };
			int[] view = new int[] { android.R.id.text1, android.R.id.text2 };
			SimpleCursorAdapter instances = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, c, data,
					view);
			setListAdapter(instances);
			// From here the cursor belongs to the adapter and is closed by the next refresh or by
			// onDestroy.
			stopManagingCursor(c);
		} finally {
			// Runs in finally, so a failing query still releases the read-only database handle.
			fda.closeReadOnly();
		}
	}
	
	/**
	 * Function to get the path of the form from the instance path
	 * @param instancePath, pull from the database
	 * @return form file, xml or xhtml
	 */
	private String getFormPathFromInstancePath(String instancePath) {
		// Matches a trailing "_YYYY-MM-DD_hh-mm-ss.xml" timestamp suffix. For example,
		// ".../survey_YYYY-MM-DD_hh-mm-ss.xml" splits to ".../survey", and the substring after the
		// last "/" leaves "survey" as the form name.
		String regex = "\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$";
		Pattern pattern = Pattern.compile(regex);
		String formName = pattern.split(instancePath)[0];
		formName = formName.substring(formName.lastIndexOf("/") + 1);
		// try xml extension
		File xmlfile = new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xml");
		// try xhtml extension
		File xhtmlfile = new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xhtml");
		
		// The .xml file wins when both exist. When neither exists, the null result is still put
		// into the intent as "formpath".
		if (xmlfile.exists())
			return xmlfile.getAbsolutePath();
		else if (xhtmlfile.exists())
			return xhtmlfile.getAbsolutePath();
		else
			return null;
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
	
	
	@Override
	protected void onDestroy() {
		SimpleCursorAdapter instances = (SimpleCursorAdapter) getListAdapter();
		if (instances != null) {
			if (instances.getCursor() != null)
				instances.getCursor().close();
		}

		unregisterReceiver(broadcastSendDataReceiver);
		super.onDestroy();
	}

	/**
	 * Logs under the uploader list's tag, then re-queries the list.
	 */
	private BroadcastReceiver broadcastSendDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("InstanceUploaderList", "broadcastSendDataReceiver");
			refreshView();
		}
	};
}
