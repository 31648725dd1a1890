/*
 * Checks what a signed-in device does at start-up. It syncs forms, lookups, dispatched records and
 * branding from the stub server, then shows notices or a new-version notice, and finally opens the
 * main menu. The helpers startUp and launchPastSlides get past the What's New slides every launch
 * opens. forms reads the form names back from the device database so each test can compare them
 * with the server's list. Failures are covered as well: a skipped or failed sync, an account the
 * server no longer knows, and no network.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.raltalor.collect.android.activities.MainMenuActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** The form sync of a signed-in device at start-up and from "Update forms", and what follows it. */
public class StartUpSyncTest extends AppTestCase {

	@Test
	public void syncDownloadsFormsLookupsRecordsAndBrandingAndDeletesFormsTheServerDropped() throws Exception {
		StubServer.Unit unit = signedIn("acme", "dispatch");
		// The dispatched record is expected to be marked Received by the server once the sync has
		// fetched it.
		StubServer.Record job = server.dispatch(unit.key, "general", "<data id=\"general\"><name>Jo</name></data>", null);
		Activity launcher = startUp();
		assertMainMenu(launcher);
		assertEquals(Arrays.asList("General", "Store visit"), forms());
		assertEquals("Received", job.status);
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		Cursor records = fda.fetchFilesByType(FileDbAdapter.TYPE_DISPATCH, null, null);
		// The record row is read without a move, so the cursor returned is expected to already sit
		// on its first row.
		assertEquals(job.key, records.getString(records.getColumnIndex(FileDbAdapter.KEY_SMS_KEY)));
		records.close();
		Cursor stores = fda.getLookupData("stores", "StoreName", new String[] { "Region", "StoreName", "City" }, 10, true);
		// The stores lookup is expected to hold four rows, and the first row is checked column by
		// column in the order requested.
		assertEquals(4, stores.getCount());
		assertArrayEquals(new String[] { "North", "Big Market", "Shelbyville" },
				new String[] { stores.getString(0), stores.getString(1), stores.getString(2) });
		stores.close();
		fda.close();
		assertEquals(2, new File(GlobalConstants.HINT_IMAGE_PATH).list().length);
		assertTrue(new File(GlobalConstants.BRANDING_PATH + "tablet_graphic.jpg").exists());

		// The account now lists only "general". Updating forms must then remove the other form's
		// file and its lookup CSV, leaving only "General" in the database.
		server.account("acme").forms = Arrays.asList("general");
		Activity update = updateForms();
		assertTrue(update.isFinishing());
		assertEquals(Arrays.asList("General"), forms());
		assertFalse(new File(GlobalConstants.FORMS_PATH + "Store visit.xml").exists());
		assertFalse(new File(GlobalConstants.POPULATE_PATH + "stores.csv").exists());
	}

	@Test
	public void theAccountsNoticesFollowTheSync() throws Exception {
		signedIn("acme", "basic");
		server.account("acme").notices.put("2", "New price list");
		server.account("acme").notices.put("1", "Office closed on Friday");
		Activity launcher = startUp();
		AlertDialog notices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.server_notice), shadowOf(notices).getTitle());
		// Notices are expected in key order, "1" before "2", even though "2" was added to the
		// server first.
		assertArrayEquals(new CharSequence[] { "Office closed on Friday", "New price list" }, shadowOf(notices).getItems());
		press(notices, DialogInterface.BUTTON_POSITIVE);
		assertMainMenu(launcher);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theNewVersionNoticeStopsAfterDontShowAgain() throws Exception {
		signedIn("acme", "basic");
		// versions compare part by part: 1.2.9 is older than the installed 1.3, 1.3.1 newer
		server.latestAppVersion = "1.2.9";
		assertMainMenu(startUp());
		// The static flag survives between launches within one test, so it is cleared before the
		// launcher is started again.
		StartUpSignUpActivity.bLaunched = false;
		server.latestAppVersion = "1.3.1";
		Activity launcher = startUp();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.new_app_ver_alert_msg), ((TextView) notice.findViewById(R.id.text)).getText());
		// the message and the box read on the dialog's background (a pixel beside them)
		Bitmap shown = screenshot(notice.getWindow().getDecorView(), "new-version-notice");
		// For the message and the checkbox, the text colour is compared with the rendered pixel at
		// the view's top right edge. The ratio (lighter luminance + 0.05) / (darker luminance +
		// 0.05) must exceed 4.5; black on white, for example, gives 1.05 / 0.05 = 21.
		for (int id : new int[] { R.id.text, R.id.chkDonotShowAgain }) {
			TextView text = (TextView) notice.findViewById(id);
			int[] at = new int[2];
			text.getLocationInWindow(at);
			double fore = Color.luminance(text.getCurrentTextColor()) + 0.05;
			double back = Color.luminance(shown.getPixel(at[0] + text.getWidth() - 1, at[1])) + 0.05;
			assertTrue(Math.max(fore, back) / Math.min(fore, back) > 4.5);
		}
		// The main menu is not started while the notice is showing, only after it is dismissed.
		assertNull(shadowOf(launcher).peekNextStartedActivityForResult());
		((CheckBox) notice.findViewById(R.id.chkDonotShowAgain)).setChecked(true);
		press(notice, DialogInterface.BUTTON_POSITIVE);
		assertMainMenu(launcher);

		StartUpSignUpActivity.bLaunched = false; // the app was left and its process ended
		launcher = startUp();
		assertMainMenu(launcher);
	}

	@Test
	public void skipEndsTheSyncAndGoesOnToTheMainMenu() throws Exception {
		signedIn("acme", "basic");
		Activity launcher = launchPastSlides();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.skip), progress.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// The sync's progress dialog offers Skip as its positive button, and pressing it still
		// leads to the main menu.
		press(progress, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertMainMenu(launcher);
		// during the lookup update Skip knows that title by these words and skips only the lookups
		assertTrue(app.getString(R.string.update_lookup_record, 2, 5).contains("Updating lookup record"));
	}

	@Test
	public void anAccountTheServerNoLongerKnowsEndsTheSync() throws Exception {
		StubServer.Unit unit = signedIn("acme", "basic");
		// Removing the unit's key from the server makes the sync fail with the account-changed
		// message, and no forms are stored.
		server.units.remove(unit.key);
		startUp();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.account_changed), shadowOf(failed).getMessage());
		assertEquals(Collections.emptyList(), forms());
	}

	@Test
	public void aFailedSyncCanBeRetried() throws Exception {
		signedIn("acme", "basic");
		StubServer down = server;
		// The running server is stopped to make the sync fail. The restarted one gets the old
		// accounts and units copied in, so the retry finds the signed-in unit.
		StubServer.stop();
		Activity launcher = startUp();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_internet_msg2), shadowOf(failed).getMessage());
		server = StubServer.start();
		server.accounts.putAll(down.accounts);
		server.units.putAll(down.units);
		// The negative button of the failure dialog retries the sync, which then stores the
		// account's two forms.
		press(failed, DialogInterface.BUTTON_NEGATIVE);
		settle();
		assertMainMenu(launcher);
		assertEquals(2, forms().size());
	}

	@Test
	public void withoutANetworkASignedInDeviceGoesToTheMainMenu() throws Exception {
		signedIn("acme", "basic");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a network a signed-in device only warns and then goes on to the main menu,
		// unlike a fresh device.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity launcher = startUp();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_internet_msg), ((TextView) warning.findViewById(R.id.text)).getText());
		press(warning, DialogInterface.BUTTON_POSITIVE);
		assertMainMenu(launcher);
	}

	/** Opens the start screen from the launcher, closes the What's New slides it opens and lets the sync run. */
	private Activity startUp() throws Exception {
		// settle runs the sync started after the slides, along with the dialogs and start of the
		// main menu that follow it.
		Activity launcher = launchPastSlides();
		settle();
		return launcher;
	}

	/**
	 * Returns the launcher once the What's New slides it started have been given RESULT_OK. It
	 * does not wait for the sync that follows, so a test can inspect the sync's own dialog.
	 */
	private Activity launchPastSlides() throws Exception {
		Activity launcher = launch();
		ShadowActivity.IntentForResult slides = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals("What's New", slides.intent.getStringExtra("WebSlideShow"));
		shadowOf(launcher).receiveResult(slides.intent, Activity.RESULT_OK, null);
		return launcher;
	}

	private static void assertMainMenu(Activity launcher) {
		// Takes the next activity the launcher started for a result and requires it to be the main
		// menu.
		ShadowActivity.IntentForResult menu = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(MainMenuActivity.class.getName(), menu.intent.getComponent().getClassName());
	}

	/** The names of the forms on the device, sorted. */
	private List<String> forms() {
		// The loop reads before any move, so it relies on the cursor starting on its first row.
		// Sorting makes the result independent of database order.
		List<String> names = new ArrayList<String>();
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		Cursor c = fda.fetchFilesByType(FileDbAdapter.TYPE_FORM, null, null);
		while (!c.isAfterLast()) {
			names.add(c.getString(c.getColumnIndex(FileDbAdapter.KEY_FORM_NAME)));
			c.moveToNext();
		}
		c.close();
		fda.close();
		Collections.sort(names);
		return names;
	}
}
