/*
 * Tests the get data flow against StubServer. Records submitted to the server are found through
 * the search screen, downloaded, locked on the server and then opened in form entry. Each failure
 * case shows its own dialog message. search() drives the main menu, the search screen and the
 * result list in that order, and keeps the menu and search activities in fields. The first test
 * uses those fields to step back and read the next started activity. message() reads whichever
 * alert dialog was shown last, so each check must come right after the search that caused it.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.GetDataListActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** Get data: the server's records that match a search are downloaded, locked and opened. */
public class GetDataTest extends AppTestCase {

	/**
	 * These are set by each call to search(), so they always refer to the most recent search.
	 */
	private MainMenuActivity menu;
	private Activity search;

	/** Searches the stand-in for the records of General whose name holds the text. */
	private GetDataListActivity search(String name) throws Exception {
		// A fresh main menu is built for every search, so the earlier dialogs and activities are
		// left behind.
		menu = Robolectric.setupActivity(MainMenuActivity.class);
		menu.findViewById(R.id.get_data).performClick();
		search = next(menu);
		// The project and form must be picked before the question list can fill, which is why
		// settle() runs before the question is picked.
		pick(search, R.id.search_project, "Inspections");
		pick(search, R.id.search_form, "General");
		settle(); // the form's questions load
		pick(search, R.id.search_question, "Your name");
		((TextView) search.findViewById(R.id.search_answer)).setText(name);
		// Sleeps until the next whole second: at 12.300 s it sleeps 1000 - 300 = 700 ms, so the
		// search starts right on a second boundary.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the records found then come within one second
		search.findViewById(R.id.search_btn).performClick();
		// next() returns the activity that the search button started, which is the result list.
		GetDataListActivity list = (GetDataListActivity) next(search);
		settle();
		return list;
	}

	private static String message() {
		// Reads the text view with id R.id.text inside the latest alert dialog.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void foundRecordsAreDownloadedWithTheirMediaLockedAndOpenWithTheirAnswers() throws Exception {
		// The account and its forms must exist before records can be submitted against the unit's
		// key.
		StubServer.Unit unit = signedIn("acme", "dispatch");
		updateForms();
		// The first two records hold the search text in their names, and each has its own photo;
		// the third does not match and keeps an empty status.
		StubServer.Record ann = server.submit(unit.key, "general", "<data id=\"general\"><start>2024-03-05T10:00:00</start>"
				+ "<mobilekey/><name>Ann Lee</name><age>30</age><photo>ann.png</photo></data>", media("ann.png", "logo.png"));
		StubServer.Record bell = server.submit(unit.key, "general", "<data id=\"general\"><mobilekey/><name>Ann Bell</name>"
				+ "<photo>bell.png</photo></data>", media("bell.png", "hint.png"));
		StubServer.Record bob = server.submit(unit.key, "general", "<data id=\"general\"><name>Bob Day</name></data>", null);

		// both found come within one second (see search), each with its own photo
		GetDataListActivity list = search("ann");
		// The success message is formatted with two counts, and both are "2".
		assertEquals(list.getString(R.string.get_data_successfully, "2", "2"), message());
		assertEquals("Locked", ann.status);
		assertEquals("Locked", bell.status);
		assertEquals("", bob.status);
		// Moves the main looper clock on by one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list replaces the message
		ListView rows = list.getListView();
		assertEquals(2, rows.getCount());
		// Clicking the first row and then backing out of the list and the search leaves the form
		// entry intent as the main menu's next started activity.
		rows.performItemClick(null, 0, 0);
		back(list);
		back(search);

		// saved as incomplete records, each opens in form entry with its answers and photo, and is sent with them
		showsItsPhotoAndIsSent(shadowOf(menu).getNextStartedActivity(), ann, "Ann Lee", "ann.png");
		menu.findViewById(R.id.review_data).performClick();
		InstanceChooserTabs tabs = (InstanceChooserTabs) next(menu); // on its incomplete tab
		ListView saved = ((ListActivity) tabs.getCurrentActivity()).getListView();
		// The first record was opened and sent in the step above, so one incomplete record is
		// left.
		assertEquals(1, saved.getCount());
		saved.performItemClick(null, 0, 0);
		back(tabs);
		showsItsPhotoAndIsSent(shadowOf(menu).getNextStartedActivity(), bell, "Ann Bell", "bell.png");
	}

	@Test
	public void lockedMissingAlreadyHeldRecordsAndAnOverQuotaAccountAreTold() throws Exception {
		StubServer.Unit unit = signedIn("acme", "dispatch");
		updateForms();
		StubServer.Record ann = server.submit(unit.key, "general", "<data id=\"general\"><name>Ann Lee</name></data>", null);
		ann.status = "Locked"; // taken by another device

		GetDataListActivity list = search("ann");
		// The locked record gives this message instead of a download.
		assertEquals(list.getString(R.string.get_data_locked), message());
		// Pressing OK on the locked message closes the result list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextFrame();
		assertTrue(list.isFinishing());

		// No name on the server holds this text.
		search("zed");
		assertEquals(list.getString(R.string.get_data_no_record), message());

		// released by the office while this device still holds it
		ann.status = "";
		File held = new File(GlobalConstants.INSTANCES_PATH + "held.xml");
		held.getParentFile().mkdirs();
		Files.write(held.toPath(), "<data id=\"general\"/>".getBytes());
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		// Storing the server record's key as this row's record key ties the local file to it; that
		// link is what the next search reports as already held.
		fda.createRecordFile(held.getPath(), "instance", "incomplete", "inspections", "Inspections", "general", "General", "fk-general", ann.key);
		fda.close();
		search("ann");
		assertEquals(list.getString(R.string.get_data_existed), message());
		// The held record stays unlocked on the server.
		assertEquals("", ann.status);

		// The over-quota case is set on the account, and it wins even though the record is free
		// again.
		server.account("acme").overQuota = true;
		search("ann");
		assertEquals(list.getString(R.string.get_data_server_overquota), message());
	}
}
