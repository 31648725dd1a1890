/*
 * Tests sending saved records under Robolectric against StubServer. It covers the Send data tabs,
 * direct uploads to an unknown unit or a record deleted on the server, and an offline send that
 * stays pending until SendPendingDataService sends it. It also covers the completed-data service
 * started from the main menu, removing the pending flag by hand, and status results on the pending
 * tab. Checks cover the server's received record, the record's folder and backup, and the type and
 * status FileDbAdapter stores.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.PendingInstanceChooserList;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.tasks.UpdateGetDataStatusTask;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Sending records: now from the Send data screen, in the background, and the retry of pending ones. */
public class InstanceUploaderTest extends AppTestCase {

	/**
	 * The signed-in unit, whose key each sent record must carry.
	 */
	private StubServer.Unit unit;

	@Before
	public void device() {
		// the upload task runs where it is started; its result comes through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Signs in before each test; most records are saved under this unit's key.
		unit = signedIn("acme", "basic");
	}

	/**
	 * Message of the most recent alert dialog, where the uploader writes its summary.
	 */
	private String resultText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The stand-in holds the record as sent by this unit: its XML, its photo, marked complete. */
	private void assertReceived(String xml) throws Exception {
		// The server must hold exactly one record, so a second send of the same record fails this
		// check.
		assertEquals(1, server.records.size());
		StubServer.Record r = server.records.values().iterator().next();
		assertTrue(r.completed);
		assertEquals(unit.key, r.unitKey);
		assertEquals(xml, r.xml());
		assertEquals(Arrays.asList("photo.jpg"), r.media);
	}

	/** A fast mobile link and the app in front: the background services send only then. */
	private void inFront() {
		// An LTE mobile connection reported as connected, plus a running task whose top activity
		// is InstanceUploaderTabs.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, InstanceUploaderTabs.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** Runs the service's timer task once, as its timer does at the end of the interval. */
	private void timerFires(Service service) throws Exception {
		// The timer task is the service's inner class named mainTask; as an inner class its
		// constructor takes the outer service, which is why the service is passed to newInstance.
		Class<?> c = Class.forName(service.getClass().getName() + "$mainTask");
		java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor(service.getClass());
		k.setAccessible(true);
		((TimerTask) k.newInstance(service)).run();
		// Idling the main looper then runs whatever the task posted to it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Cursor row(FileDbAdapter fda, String path) {
		// Exactly one database row must match the path; the caller closes the cursor.
		Cursor c = fda.fetchFilesByPath(path, null);
		assertEquals(1, c.getCount());
		return c;
	}

	@Test
	public void aFinishedRecordIsSentWithItsPhoto() throws Exception {
		String path = savedRecord(unit.key, "Ann Lee");
		// The XML is read before sending because the record's folder is deleted once it is sent.
		String xml = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");

		InstanceUploaderTabs tabs = Robolectric.buildActivity(InstanceUploaderTabs.class).setup().get();
		InstanceUploaderList list = (InstanceUploaderList) tabs.getCurrentActivity();
		// Selecting the first row and pressing upload opens the uploader screen, which reports in
		// a dialog.
		shadowOf(list.getListView()).performItemClick(0);
		list.findViewById(R.id.upload_button).performClick();
		Activity uploader = next(list);
		assertEquals(app.getString(R.string.upload_all_successful, 1) + app.getString(R.string.upload_error_details)
				+ "General: " + app.getString(R.string.upload_sending_successfully_sent), resultText());
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		back(uploader);

		assertReceived(xml);
		// sent: its folder is gone, a copy is kept as backup, and the empty list closes
		assertFalse(new File(path).getParentFile().exists());
		String[] backups = new File(GlobalConstants.BACKUP_INSTANCES_PATH).list();
		assertEquals(1, backups.length);
		// The backup folder holds one entry whose file, named after the record with its space made
		// an underscore, matches the sent XML.
		assertEquals(xml, new String(Files.readAllBytes(new File(GlobalConstants.BACKUP_INSTANCES_PATH + backups[0],
				"Ann_Lee.xml").toPath()), "UTF-8"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void anUnknownUnitAndARecordDeletedOnTheServerGetTheirMessages() throws Exception {
		// A key for which the server has no unit.
		String unknown = savedRecord("M-not-a-unit", "Ann Lee");
		String deleted = savedRecord(unit.key, "Bob Day");
		// A server record marked deleted; its key is linked to the second saved record, so sending
		// that record targets it.
		StubServer.Record gone = server.submit(unit.key, "general", "<data id=\"general\"/>", null);
		gone.deleted = true;
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.updateSmsKey(deleted, gone.key);
		fda.close();

		// The uploader is started directly with both paths, without the list.
		Intent i = new Intent(app, InstanceUploaderActivity.class);
		i.putExtra("instances", new ArrayList<String>(Arrays.asList(unknown, deleted)));
		Robolectric.buildActivity(InstanceUploaderActivity.class, i).setup();
		shadowOf(Looper.getMainLooper()).idle();

		// 401: the record may go once the unit is known again, so it waits as pending; 901: it stays
		String text = resultText();
		// The summary begins with two failed sends and the guaranteed-delivery note for one
		// record, then gives one reason per record.
		assertTrue(text, text.startsWith(app.getString(R.string.upload_some_failed, 2)
				+ app.getString(R.string.guaranteed_delivery_send_failed_message, 1)));
		assertTrue(text, text.contains("General: " + app.getString(R.string.upload_sending_mobile_unit_unavailable) + "\n"
				+ "General: " + app.getString(R.string.upload_sending_record_deleted_in_server)));
		fda.open();
		Cursor c = row(fda, unknown);
		assertEquals(FileDbAdapter.TYPE_PENDING, c.getString(c.getColumnIndex("type")));
		c.close();
		c = row(fda, deleted);
		assertEquals(FileDbAdapter.TYPE_INSTANCE, c.getString(c.getColumnIndex("type")));
		assertEquals(FileDbAdapter.STATUS_COMPLETE, c.getString(c.getColumnIndex("status")));
		c.close();
		fda.close();
		// The deleted record received no media from the failed send.
		assertTrue(server.records.get(gone.key).media.isEmpty());
	}

	@Test
	public void sentOfflineAnywayItFailsAndThePendingServiceSendsItLater() throws Exception {
		String path = savedRecord(unit.key, "Ann Lee");
		String xml = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		// offline: no network, no server
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With the server stopped as well, nothing can be reached even if a network were reported.
		StubServer.stop();

		InstanceUploaderTabs tabs = Robolectric.buildActivity(InstanceUploaderTabs.class).setup().get();
		InstanceUploaderList list = (InstanceUploaderList) tabs.getCurrentActivity();
		shadowOf(list.getListView()).performItemClick(0);
		list.findViewById(R.id.upload_button).performClick();
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		// The offline warning appears in the dialog's custom title view.
		assertEquals(app.getString(R.string.send_no_internet_msg_),
				((TextView) shadowOf(offline).getCustomTitleView().findViewById(R.id.text)).getText().toString());
		// The negative button sends anyway, which opens the uploader and fails for lack of a
		// connection.
		press(offline, DialogInterface.BUTTON_NEGATIVE);
		Activity uploader = next(list);
		assertTrue(resultText().contains("General: " + app.getString(R.string.upload_sending_no_internet_connection)));
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		back(uploader);
		// updateTabs refreshes the tab titles, where the pending tab now counts one record.
		tabs.updateTabs();
		TextView pendingTab = (TextView) tabs.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title);
		assertEquals(app.getString(R.string.pending_data, 1), pendingTab.getText().toString());

		// back online, the retry service sends it at its next turn
		server = StubServer.start();
		// A freshly started server knows nothing, so the account and the same unit are added
		// again.
		server.addAccount("acme");
		server.units.put(unit.key, unit);
		inFront();
		// The service is only created; timerFires runs one turn of its timer and destroy stops it.
		ServiceController<SendPendingDataService> service = Robolectric.buildService(SendPendingDataService.class).create();
		timerFires(service.get());
		service.destroy();

		assertReceived(xml);
		assertFalse(new File(path).getParentFile().exists());
		tabs.updateTabs();
		assertEquals(app.getString(R.string.pending_data, 0), pendingTab.getText().toString());
	}

	@Test
	public void afterARestartTheMainMenuStartsTheBackgroundServiceWhichSendsCompletedRecordsAtItsInterval() throws Exception {
		String path = savedRecord(unit.key, "Ann Lee");
		String xml = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		// Turns on sending of completed data with a setting of 60.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sendcompletedata", "60").commit();
		inFront();
		// a dispatch account signed in before the app started anew, with no service running
		CommonUtils.getInstance().setAccountFlavor(app, "dispatch");
		// Clearing the started services leaves only those the main menu starts.
		shadowOf(app).clearStartedServices();

		Robolectric.setupActivity(MainMenuActivity.class);
		ArrayList<String> started = new ArrayList<String>();
		// Drains every service start recorded since the clear.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i.getComponent().getClassName());
		}
		assertTrue(started.contains(DispatchDataService.class.getName()));
		assertTrue(started.contains(SendCompletedDataService.class.getName()));
		ServiceController<SendCompletedDataService> service = Robolectric.buildService(SendCompletedDataService.class).create();
		timerFires(service.get());
		service.destroy();

		assertReceived(xml);
		assertFalse(new File(path).getParentFile().exists());
		// The background send confirms itself with a toast counting one record.
		assertEquals(app.getString(R.string.send_successfully, 1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thePendingFlagIsRemovedByHand() throws Exception {
		String path = savedRecord(unit.key, "Ann Lee");
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.updateFile(path, FileDbAdapter.TYPE_PENDING);
		fda.close();

		// on the phone the tab bar brings the pending tab onto the screen, where it is tapped
		InstanceUploaderTabs tabs = Robolectric.buildActivity(InstanceUploaderTabs.class).setup().get();
		View tab = tabs.getTabWidget().getChildTabViewAt(1);
		tab.requestRectangleOnScreen(new Rect(0, 0, tab.getWidth(), tab.getHeight()));
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		tab.getLocationOnScreen(at);
		// The tab must lie wholly inside the window's width after being brought into view.
		assertTrue(at[0] >= 0 && at[0] + tab.getWidth() <= tabs.getWindow().getDecorView().getWidth());
		tab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screenshot(tabs.getWindow().getDecorView(), "send-data-pending-tab");
		PendingInstanceChooserList pending = (PendingInstanceChooserList) tabs.getCurrentActivity();
		shadowOf(pending.getListView()).performItemClick(0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.remove_pending_flag_confirm_msg), shadowOf(confirm).getMessage().toString());
		// Confirming turns the record from pending back into a plain instance, which empties the
		// pending list and counts it under completed.
		press(confirm, DialogInterface.BUTTON_POSITIVE);

		fda.open();
		Cursor c = row(fda, path);
		assertEquals(FileDbAdapter.TYPE_INSTANCE, c.getString(c.getColumnIndex("type")));
		c.close();
		fda.close();
		assertEquals(0, pending.getListView().getCount());
		TextView completedTab = (TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title);
		assertEquals(app.getString(R.string.completed_data, 1), completedTab.getText().toString());
	}

	@Test
	public void aStatusResultWithNoRecordIsPassedOverAndTheNextRecordIsDone() throws Exception {
		String path = savedRecord(unit.key, "Ann Lee");
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		// The record is linked to status key S-1, which the second result row names.
		fda.updateSmsKey(path, "S-1");
		fda.close();
		InstanceUploaderTabs tabs = Robolectric.buildActivity(InstanceUploaderTabs.class).setup().get();
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PendingInstanceChooserList pending = (PendingInstanceChooserList) tabs.getCurrentActivity();

		ArrayList<String[]> result = new ArrayList<String[]>();
		// Each row is key, status and message; the first names a key no record has and is passed
		// over.
		result.add(new String[] { "S-gone", UpdateGetDataStatusTask.ACTION_UPDATA_STATUS_FAILDED, "No such record" });
		result.add(new String[] { "S-1", "update_status_ok", "" });
		pending.updateStatusComplete(result);
		shadowOf(Looper.getMainLooper()).idle();
		// The summary reports one success out of two rows.
		assertTrue(resultText().startsWith(app.getString(R.string.update_status_get_data_all_successful, 1, 2)));
		fda.open();
		Cursor c = fda.fetchFilesByPath(path, null);
		// After an ok status the record's row is gone from the database.
		assertEquals(0, c.getCount());
		c.close();
		fda.close();
	}
}
