/*
 * Signs in against the stub server and lets records arrive either by the dispatch service's timer
 * or by a push. It then checks the status the stub server recorded for each record, and the
 * dispatch list built from the records stored on the device. The push test registers through
 * GCMIntentService, delivers a message through the receiver declared in the manifest, and follows
 * the notification and each list row into form entry. Both tests wait on background threads by
 * polling with short sleeps and a bounded number of tries.
 */
package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DispatchListActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.utilities.GCMUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.raltalor.collect.android.activities.MainMenuActivity;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubs.server.StubServer;

/**
 * Dispatch records reach the device by DispatchDataService's timer and by a push to GCMIntentService;
 * either way the server hears them received and the dispatch list shows them.
 */
public class DispatchDownloadTest extends AppTestCase {

	/** The server hears the records received, and the dispatch list shows them, each with its own photo. */
	private void assertReceived(StubServer.Record... records) {
		// A new list activity is set up on each call, so it reads the records as they are stored
		// at that moment.
		DispatchListActivity list = Robolectric.setupActivity(DispatchListActivity.class);
		ListView lv = list.getListView();
		assertEquals(records.length, lv.getAdapter().getCount());
		for (int i = 0; i < records.length; i++) {
			assertEquals("Received", records[i].status);
			TextView name = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text1);
			assertEquals("General", name.getText().toString());
			String instance = ((FormInstance) lv.getAdapter().getItem(i)).getInstancePath();
			// The photo is looked for beside the instance file, under the first media name of the
			// matching record, so the row order must match the order of the records passed in.
			assertTrue(new File(new File(instance).getParent(), records[i].media.get(0)).isFile());
		}
	}

	@Test
	public void theTimerDownloadsAssignedRecordsWhileTheAppIsInFront() throws Exception {
		StubServer.Record record = signInAndAssign();
		// The dispatch preference is set before the service is started.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ServerPreferences.KEY_DISPATCH, "1").commit();
		// The main menu is made the top running task, so the app counts as being in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainMenuActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));

		ServiceController<DispatchDataService> service = Robolectric.buildService(DispatchDataService.class).create().startCommand(0, 1);
		// the timer runs on its own thread a second later and tells of what it brought
		for (int i = 0; i < 300 && lastCount() == 0; i++) {
			Thread.sleep(100);
		}
		// The service is destroyed whether or not a count arrived, so a timeout shows up below as
		// a count of 0.
		service.destroy();
		assertEquals(1, lastCount());
		assertReceived(record);
	}

	private int lastCount() {
		// Only the first broadcast with the service's action counts. Its count extra defaults to 0
		// when missing, and 0 is also returned when nothing was sent, which the polling loop reads
		// as not yet.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (DispatchDataService.BROADCAST_ACTION.equals(i.getAction())) {
				return i.getIntExtra(DispatchDataService.KEY_COUNT, 0);
			}
		}
		return 0;
	}

	@Test
	public void registeredForPushesTheDeviceGetsPushedRecordsAndANotificationThatOpensTheApp() throws Exception {
		StubServer.Record ann = signInAndAssign("Ann Lee", "ann.png", "logo.png");
		StubServer.Record bob = signInAndAssign("Bob Day", "bob.png", "hint.png");
		// The unit of Ann's record is where the stub server keeps the push id it is told.
		StubServer.Unit unit = server.units.get(ann.unitKey);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ServerPreferences.KEY_USE_GCM, true).commit();
		// Clearing the started services makes the next one taken below the one started by the
		// registration call.
		shadowOf(app).clearStartedServices();
		GCMUtils.getRegistrationId(app);
		// the push client hands the registration to the app's service, which tells the server
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		String id = GCMRegistrar.getRegistrationId(app);
		assertTrue(id.length() > 0);
		// The server is told off the test thread, so this waits up to 5 seconds (100 tries of 50
		// ms) for the unit to hold the id.
		for (int i = 0; i < 100 && !id.equals(unit.pushId); i++) {
			Thread.sleep(50);
		}
		assertEquals(id, unit.pushId);

		// a push arrives, as the system hands it to the receiver of the manifest; it brings both records within one second
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		Intent message = new Intent(GCMRegistrar.ACTION_RECEIVE).addCategory(app.getPackageName());
		// The receiver class is found through the package manager and made by reflection, so the
		// manifest's declaration is what gets exercised.
		ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(message, 0).get(0);
		((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, message);
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), push.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		// Idling the main looper runs the work posted there, including the notification.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(StartUpSignUpActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, open.getAction());
		// "2/2" says both records arrived.
		assertTrue(shadowOf(notification).getContentText().toString().contains("2/2"));
		assertReceived(ann, bob);

		// each opens from the dispatch list in form entry with its own photo, and is sent with it
		StubServer.Record[] records = { ann, bob };
		String[] names = { "Ann Lee", "Bob Day" };
		for (int i = 0; i < 2; i++) {
			// A fresh main menu each round keeps the started-activity queue to this round alone.
			MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
			menu.findViewById(R.id.dispatch).performClick();
			DispatchListActivity list = (DispatchListActivity) next(menu);
			// The first row is opened in both rounds. The second round expects it to hold Bob's
			// record after Ann's was opened and sent.
			list.getListView().getAdapter().getView(0, null, list.getListView()).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			back(list);
			// The entry started from the menu must show the record's first photo and send it under
			// that record's name.
			showsItsPhotoAndIsSent(shadowOf(menu).getNextStartedActivity(), records[i], names[i], records[i].media.get(0));
		}
	}
}
