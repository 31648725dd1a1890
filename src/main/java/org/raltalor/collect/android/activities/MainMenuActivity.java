/*
 * Main menu: onButton maps each button to the screen it opens, and onActivityResult turns any OK
 * result carrying an intent into a form-entry start, copying its extras across. onResume and the
 * broadcast receiver both call refreshCounts, which reads FileDbAdapter into the button labels and
 * into mFormCount, the count that gates Enter Data. The receiver is registered in onCreate and
 * unregistered in onDestroy. Besides refreshing counts, it stops and restarts the dispatch and
 * pending-send services when their settings broadcasts arrive.
 */
package org.raltalor.collect.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DispatchListActivity;
import com.renvorio.doforms.android.activities.HelpActivity;
import com.renvorio.doforms.android.activities.ProjectFormChooserList;
import com.renvorio.doforms.android.activities.SearchActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;

/**
 * The main menu, opened after the start: enter, review, send and get data, dispatch, update forms,
 * help, settings and exit. A form or record that a chooser returns is opened in form entry. Exit
 * and Back answer RESULT_CANCELED, on which the start screen that opened the menu ends the app.
 */
public class MainMenuActivity extends doFormsActivity {
	// request codes of the screens that answer with a form or a record to fill
	private static final int FORM_CHOOSER = 1;
	private static final int INSTANCE_CHOOSER = 2;
	private static final int GET_DATA = 3;
	private static final int DISPATCH_LIST = 4;
	private static final int SETTINGS = 5;
	// TabletProjectFormChooserList's result code for its Exit button
	public static final int RESULT_EXIT = 2;

	/**
	 * Number of forms, set by refreshCounts; 0 makes Enter Data show a toast instead of opening a
	 * chooser.
	 */
	private int mFormCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils cu = CommonUtils.getInstance();
		// The two layouts differ in the dispatch button, so R.id.dispatch may be absent; this is
		// why the button loop and refreshCounts check it for null.
		cu.setdoFormsContentView(this, cu.isShowingDispatchButton(this) ? R.layout.main_menu_dispatch
				: R.layout.main_menu);
		cu.setdoFormsTitle(this, getString(R.string.main_menu));
		findViewById(R.id.get_data).setVisibility(cu.isShowingGetDataButton(this) ? View.VISIBLE : View.GONE);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				onButton(v.getId());
			}
		};
		int[] buttons = { R.id.enter_data, R.id.review_data, R.id.send_data, R.id.get_data, R.id.dispatch,
				R.id.update_forms, R.id.help, R.id.setting_button, R.id.exit_doforms_button };
		// Ids missing from the chosen layout are skipped rather than failing.
		for (int id : buttons) {
			View b = findViewById(id);
			if (b != null) {
				b.setOnClickListener(listener);
			}
		}

		// Two actions signal changed counts and two carry the on/off settings of the services.
		IntentFilter filter = new IntentFilter(DispatchDataService.BROADCAST_ACTION);
		filter.addAction(SendCompletedDataService.BROADCAST_SEND_ACTION);
		filter.addAction(DispatchDataService.BROADCAST_VALUE_ACTION);
		filter.addAction(SendPendingDataService.BROADCAST_VALUE_ACTION);
		registerReceiver(mServiceReceiver, filter);
		// the retry of pending records runs while the app is open; it keeps its own interval
		startService(new Intent(this, SendPendingDataService.class));
		// the dispatch download and the automatic send run with the intervals that are set
		cu.refreshServices(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshCounts();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(mServiceReceiver);
		super.onDestroy();
	}

	private void onButton(int id) {
		switch (id) {
		case R.id.enter_data:
			if (mFormCount == 0) {
				Toast.makeText(this, R.string.no_items_error, Toast.LENGTH_LONG).show();
			} else {
				// Both choosers use FORM_CHOOSER, so the RESULT_EXIT check in onActivityResult
				// applies to the phone chooser as well.
				startActivityForResult(new Intent(this, CommonUtils.getInstance().isLargeScreen(this)
						? TabletProjectFormChooserList.class : ProjectFormChooserList.class), FORM_CHOOSER);
			}
			break;
		case R.id.review_data:
			startActivityForResult(new Intent(this, InstanceChooserTabs.class), INSTANCE_CHOOSER);
			break;
		case R.id.send_data:
			startActivity(new Intent(this, InstanceUploaderTabs.class));
			break;
		case R.id.get_data:
			Intent i = new Intent(this, SearchActivity.class);
			i.putExtra("remembertype", "rememberget");
			startActivityForResult(i, GET_DATA);
			break;
		case R.id.dispatch:
			startActivityForResult(new Intent(this, DispatchListActivity.class), DISPATCH_LIST);
			break;
		case R.id.update_forms:
			// without an action the start screen only synchronizes and then finishes
			startActivity(new Intent(this, StartUpSignUpActivity.class));
			break;
		case R.id.help:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case R.id.setting_button:
			startActivityForResult(new Intent(this, ServerPreferences.class), SETTINGS);
			break;
		case R.id.exit_doforms_button:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	/**
	 * A chosen form or record carries formpath and its ids, which form entry reads; the phone or
	 * the tablet form entry follows R.bool.large_screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Settings is handled first and whatever its result code, so the services always pick up
		// the saved intervals.
		if (requestCode == SETTINGS) {
			// the services read their intervals when they start
			CommonUtils.getInstance().refreshServices(this);
		} else if (requestCode == FORM_CHOOSER && resultCode == RESULT_EXIT) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (resultCode == RESULT_OK && intent != null) {
			// The extras go on a new Intent built from the one getFormEntryIntent returns, not on
			// the returned intent itself.
			Intent i = new Intent(CommonUtils.getInstance().getFormEntryIntent(this));
			i.putExtras(intent);
			startActivity(i);
		}
	}

	/**
	 * Saved records on Review Data, completed and pending ones on Send Data, new dispatch records
	 * on Dispatch.
	 */
	private void refreshCounts() {
		int incomplete, completed, pending, dispatched;
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		try {
			// Only forms set mFormCount; the other counts feed button labels alone.
			mFormCount = count(fda.fetchFilesByType(FileDbAdapter.TYPE_FORM, null, null));
			incomplete = count(fda.fetchFilesByType(FileDbAdapter.TYPE_INSTANCE, FileDbAdapter.STATUS_INCOMPLETE, null));
			completed = count(fda.fetchFilesByType(FileDbAdapter.TYPE_INSTANCE, FileDbAdapter.STATUS_COMPLETE, null));
			pending = count(fda.fetchPendingFiles(false));
			dispatched = count(fda.fetchFilesByType(FileDbAdapter.TYPE_DISPATCH, "", null));
		} finally {
			fda.closeReadOnly();
		}
		((Button) findViewById(R.id.review_data)).setText(getString(R.string.review_data_button, incomplete + completed));
		((Button) findViewById(R.id.send_data)).setText(getString(R.string.send_data_button, completed + pending));
		Button dispatch = (Button) findViewById(R.id.dispatch);
		if (dispatch != null) {
			dispatch.setText(getString(R.string.dispatch_button, dispatched));
		}
	}

	private static int count(Cursor c) {
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * New dispatch records and sent records change the counts. Settings turns the dispatch
	 * download and the retry of pending records on or off; a service restarted reads its new
	 * interval.
	 */
	private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DispatchDataService.BROADCAST_VALUE_ACTION.equals(action)) {
				stopService(new Intent(context, DispatchDataService.class));
				// The boolean extra is keyed by the action string itself; false leaves the
				// dispatch service stopped.
				if (intent.getBooleanExtra(action, false)) {
					CommonUtils.getInstance().refreshServices(context);
				}
			} else if (SendPendingDataService.BROADCAST_VALUE_ACTION.equals(action)) {
				Intent i = new Intent(context, SendPendingDataService.class);
				stopService(i);
				// It is always stopped first, so a true extra starts it again and false leaves it
				// off.
				if (intent.getBooleanExtra(action, false)) {
					startService(i);
				}
			} else {
				// The two remaining actions signal new dispatch records or sent records.
				refreshCounts();
			}
		}
	};
}
