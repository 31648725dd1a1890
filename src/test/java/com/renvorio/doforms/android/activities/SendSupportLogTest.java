/*
 * Checks sending support logs through SendSupportLogActivity and SendSupportLogService against the
 * StubServer. Before each test the device is signed in as a unit and async tasks are set to run
 * inline. The app name is read up front because only log files that start with it are picked up.
 * log() writes a file into the logcat folder, and dialogText() reads the title text of the latest
 * dialog, which is where the outcome is shown.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.services.SendSupportLogService;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

/** Support logs: sent from the settings screen and by the automatic log service. */
public class SendSupportLogTest extends AppTestCase {

	/**
	 * This is the signed-in unit, whose key the server must receive as the id field.
	 */
	private StubServer.Unit unit;
	private String appName;

	@Before
	public void registerDevice() {
		// the upload task runs where it is started; its result comes through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		unit = signedIn("acme", "basic");
		appName = app.getString(R.string.app_name);
	}

	private void log(String name, String text) throws Exception {
		new File(GlobalConstants.LOGCAT_PATH).mkdirs();
		FileWriter w = new FileWriter(GlobalConstants.LOGCAT_PATH + name);
		w.write(text);
		w.close();
	}

	private String dialogText() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The outcome is in the custom title view's text field, not in the dialog's message.
		return ((TextView) shadowOf(dialog).getCustomTitleView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void theAppsLogsAreZippedAndSent() throws Exception {
		log(appName + "_logcat.log", "started");
		log(appName + "_old.bak", "earlier");
		// other.log lacks the app-name prefix, so it must stay out of the zip.
		log("other.log", "not this app's");

		Robolectric.buildActivity(SendSupportLogActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, server.logs.size());
		StubServer.LogEntry sent = server.logs.get(0);
		assertEquals(unit.key, sent.fields.get("id"));
		assertEquals("5550100", sent.fields.get("mobilenumber"));
		List<String> names = new ArrayList<String>();
		ZipFile zip = new ZipFile(sent.file);
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
			names.add(e.nextElement().getName());
		}
		zip.close();
		// Entries are sorted before comparing. The copy of the current log gets a varying suffix
		// after _logcat_, so only its prefix is checked, while the .bak copy keeps its name.
		Collections.sort(names);
		assertEquals(2, names.size());
		assertTrue(names.get(0).startsWith("copy_of_" + appName + "_logcat_"));
		assertEquals("copy_of_" + appName + "_old.bak", names.get(1));
		assertEquals(app.getString(R.string.sendsupportlog_successful), dialogText());
		// the copies and the zip are gone, the logs stay
		List<String> left = new ArrayList<String>(Arrays.asList(new File(GlobalConstants.LOGCAT_PATH).list()));
		Collections.sort(left);
		assertEquals(Arrays.asList(appName + "_logcat.log", appName + "_old.bak", "other.log"), left);
	}

	@Test
	public void theAppStartsTheLogServiceWhichSendsTheCurrentLogAndStops() throws Exception {
		log(appName + "_logcat.log", "started");

		// the automatic log is on by default, so the app started the service when it started
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SendSupportLogService.class.getName(), started.getComponent().getClassName());
		// The service is built from the very intent the app started and is run once with start id
		// 1.
		ServiceController<SendSupportLogService> service = Robolectric.buildService(SendSupportLogService.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, server.logs.size());
		assertEquals(unit.key, server.logs.get(0).fields.get("id"));
		// The service sends the current log itself rather than a zip, so its bytes equal what
		// log() wrote.
		assertEquals("started", new String(Files.readAllBytes(server.logs.get(0).file.toPath()), "UTF-8"));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void withoutLogsNothingIsSent() {
		// With no log files, the activity reports the missing file in its dialog at once, without
		// idling the looper.
		Robolectric.buildActivity(SendSupportLogActivity.class).setup();
		assertEquals(app.getString(R.string.send_error_log_no_file), dialogText());

		// Started without an intent, the service still stops itself, sends nothing and leaves no
		// log file behind.
		ServiceController<SendSupportLogService> service = Robolectric.buildService(SendSupportLogService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(server.logs.isEmpty());
		assertFalse(new File(GlobalConstants.LOGCAT_PATH + appName + "_logcat.log").exists());
	}
}
