/*
 * Tests the review data screens: saved records are listed in tabs by status, reopened in form
 * entry, searched by an answer or a date range, deleted, and old backups are purged. Records are
 * made in two ways. fill() saves one through form entry itself, while record() and backup() write
 * the XML file and its database row directly, the way form entry and sending leave them. Both
 * backup() and the date-ordering test change the row's create date afterwards. review() opens the
 * tab screen from a fresh main menu. After any click, nextFrame() lets the next screen appear
 * before it is read. Tests that click a record and back out then read the form entry intent from
 * the menu's next started activity.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.AdvancedInstanceChooserList;
import com.renvorio.doforms.android.activities.UpdateGetDataStatusActivity;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.views.FormInstanceSpinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Review data: the saved records by tab, reopened, searched, deleted; old backups purged. */
public class InstanceChooserTest extends AppTestCase {

	/**
	 * Holds the latest main menu, so a test can read the activity started from it after backing
	 * out of review data.
	 */
	private MainMenuActivity menu;

	@Before
	public void placeForm() throws Exception {
		// AsyncTasks run in line, so list loading and deletion happen as part of each click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Places the general form with the project id, name and key that record() and backup()
		// also use.
		storedForm("general.xml", "general.xml", "general", "General", "p1", "Project", "k1", "1");
	}

	/**
	 * Advances to the next frame after the click, so the screen the click leads to is already
	 * shown.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		nextFrame();
	}

	/** Fills in the name on the phone form screen and saves the record with the end screen's button. */
	private void fill(String name, int saveButton) {
		// Uses the entry intent that FormEntryActivityTest builds for a form path.
		Intent i = FormEntryActivityTest.entryIntent(GlobalConstants.FORMS_PATH + "general.xml");
		FormEntryActivity entry = Robolectric.buildActivity(FormEntryActivity.class, i).setup().get();
		nextFrame();
		// One Next press reaches the name question, whose widget the name is typed into.
		click(entry, R.id.next_button);
		((TextView) ((QuestionView) entry.mCurrentView).getWidgetClass()).setText(name);
		// Menu item 14 is expected to leave a view that holds the given save button in
		// mCurrentView.
		shadowOf(entry).clickMenuItem(14);
		nextFrame();
		entry.mCurrentView.findViewById(saveButton).performClick();
		nextFrame();
	}

	/** A record of the sample form with these answers, named and stored as form entry leaves it. */
	private String record(String stamp, String answers, String status, String recordKey) throws Exception {
		// The folder and the XML file inside it share the name general_<stamp>. Since the stamps
		// grow in time order, sorting the paths also sorts them by age.
		File folder = new File(GlobalConstants.INSTANCES_PATH + "general_" + stamp);
		folder.mkdirs();
		File xml = new File(folder, folder.getName() + ".xml");
		Files.write(xml.toPath(), ("<data id=\"general\">" + answers + "</data>").getBytes("UTF-8"));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		// An empty record key marks a record that did not come from get data; a non-empty key ties
		// the row to a server record.
		fda.createRecordFile(xml.getPath(), "instance", status, "p1", "Project", "general", "General", "k1", recordKey);
		fda.close();
		return xml.getPath();
	}

	/** Sets a date of the search's from/to range. */
	private static void range(Activity search, int container, int check, int year, int month, int day) {
		((CheckBox) search.findViewById(check)).setChecked(true);
		// The container's first child is the date widget. The month is given counting from 1 and
		// reduced by one below, because DatePicker counts months from zero.
		ViewGroup widget = (ViewGroup) ((ViewGroup) search.findViewById(container)).getChildAt(0);
		((DatePicker) widget.findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
	}

	private static String path(ListActivity list, int row) {
		// Each list row holds a FormInstance, and its instance path identifies the file.
		return ((FormInstance) list.getListView().getItemAtPosition(row)).getInstancePath();
	}

	/** The records that a list shows, in path order. */
	private static List<String> shown(ListActivity list) {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < list.getListView().getCount(); i++) {
			paths.add(path(list, i));
		}
		// Sorting removes the list's own order from the comparison.
		Collections.sort(paths);
		return paths;
	}

	/** Review data opened from the main menu. */
	private InstanceChooserTabs review() throws Exception {
		// Each call builds a new main menu and keeps it in the menu field.
		menu = Robolectric.setupActivity(MainMenuActivity.class);
		click(menu, R.id.review_data);
		return (InstanceChooserTabs) next(menu);
	}

	private static String label(InstanceChooserTabs tabs, int tab) {
		// A tab's label is its last child view.
		ViewGroup vg = (ViewGroup) tabs.getTabWidget().getChildAt(tab);
		return ((TextView) vg.getChildAt(vg.getChildCount() - 1)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savedRecordsAreListedByStatusAndReopenWithTheirAnswers() throws Exception {
		fill("Ann Lee", R.id.save_incomplete_button);
		Thread.sleep(1000); // a new record's folder is named by the second
		// This record goes to the completed tab, while the first one saved goes to the incomplete
		// tab.
		fill("Bob Day", R.id.save_complete_button);

		InstanceChooserTabs tabs = review();
		// Only the incomplete and completed tabs are shown, each with a count of one.
		assertEquals(2, tabs.getTabWidget().getChildCount());
		assertEquals(app.getString(R.string.saved_data, 1), label(tabs, 0));
		assertEquals(app.getString(R.string.completed_data, 1), label(tabs, 1));
		// Tab index 1 is the completed tab.
		tabs.getTabHost().setCurrentTab(1);
		nextFrame();
		AdvancedInstanceChooserList list = (AdvancedInstanceChooserList) tabs.getCurrentActivity();
		ListView rows = list.getListView();
		assertEquals(1, rows.getCount());
		FormInstance record = (FormInstance) rows.getItemAtPosition(0);
		assertEquals("Bob Day", record.getAnswerByQuestion("name"));
		// its second line says when it was saved
		TextView saved = (TextView) rows.getChildAt(0).findViewById(android.R.id.text2);
		// The row's second line shows exactly the record's meta text.
		assertEquals(record.getMeta(), saved.getText().toString());
		assertTrue(record.getMeta().startsWith(app.getString(R.string.database_saved) + " "));
		screenshot(tabs.getWindow().getDecorView(), "review-data-completed");
		// Clicking the row and backing out of the tabs leaves form entry as the main menu's next
		// started activity.
		rows.performItemClick(null, 0, 0);
		back(tabs);

		FormEntryActivity entry = Robolectric.buildActivity(FormEntryActivity.class, shadowOf(menu).getNextStartedActivity())
				.setup().get();
		nextFrame();
		// The reopened activity points at the file that was listed, not at a new one.
		assertEquals(record.getInstancePath(), entry.mInstancePath);
		click(entry, R.id.next_button);
		assertEquals("Bob Day", ((TextView) ((QuestionView) entry.mCurrentView).getWidgetClass()).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void searchFindsRecordsByAnAnswerOrADateRangeAndRemembersItsConditions() throws Exception {
		// Three completed records are set up, and the incomplete fourth also holds the search
		// text; it is not found because the search starts from the completed tab.
		String ann = record("2024-01-01_10-00-00", "<name>Ann Lee</name><visit_date>2024-03-05</visit_date>", "complete", "");
		String bob = record("2024-01-02_10-00-00", "<name>Bob Day</name><visit_date>2024-04-10</visit_date>", "complete", "");
		String moss = record("2024-01-03_10-00-00", "<name>Ann Moss</name><visit_date>2024-05-20</visit_date>", "complete", "");
		record("2024-01-04_10-00-00", "<name>Ann Draft</name><visit_date>2024-04-11</visit_date>", "incomplete", "");
		InstanceChooserTabs tabs = review();
		tabs.getTabHost().setCurrentTab(1);
		nextFrame();
		AdvancedInstanceChooserList list = (AdvancedInstanceChooserList) tabs.getCurrentActivity();

		click(list, R.id.search_button);
		Activity search = next(list);
		pick(search, R.id.search_form, "General");
		pick(search, R.id.search_question, "Your name");
		((TextView) search.findViewById(R.id.search_answer)).setText("ann");
		((CheckBox) search.findViewById(R.id.search_remember)).setChecked(true);
		click(search, R.id.search_btn);
		// The name search matches in any letter case, so it finds the first and third records.
		assertEquals(Arrays.asList(ann, moss), shown((ListActivity) next(search)));

		// the conditions come back; a range of dates
		click(list, R.id.search_button);
		search = next(list);
		// Remembering brings back both the question and the answer text.
		assertEquals("Your name", ((FormInstanceSpinner) search.findViewById(R.id.search_question)).getText());
		assertEquals("ann", ((TextView) search.findViewById(R.id.search_answer)).getText().toString());
		pick(search, R.id.search_question, "Visit date");
		// The range ends on the third record's visit date and that record is found, so the end day
		// counts as inside the range; the first record's date falls before the start.
		range(search, R.id.search_answer_from_container, R.id.search_answer_from_check, 2024, 4, 1);
		range(search, R.id.search_answer_to_container, R.id.search_answer_to_check, 2024, 5, 20);
		click(search, R.id.search_btn);
		ListActivity found = (ListActivity) next(search);
		assertEquals(Arrays.asList(bob, moss), shown(found));

		// a range without records: the result list says so
		click(list, R.id.search_button);
		Activity none = next(list);
		// A range that holds no record's visit date.
		range(none, R.id.search_answer_from_container, R.id.search_answer_from_check, 2030, 1, 1);
		range(none, R.id.search_answer_to_container, R.id.search_answer_to_check, 2030, 2, 1);
		click(none, R.id.search_btn);
		ListActivity empty = (ListActivity) next(none);
		assertEquals(0, empty.getListView().getCount());
		TextView text = (TextView) empty.findViewById(android.R.id.empty);
		assertTrue(text.isShown());
		// The empty list shows the same no-record text that get data uses.
		assertEquals(app.getString(R.string.get_data_no_record), text.getText().toString());
		screenshot(empty.getWindow().getDecorView(), "search-no-records");

		// a record found opens in form entry
		found.getListView().performItemClick(null, 0, 0);
		back(found);
		back(search);
		back(tabs);
		// The first row of the date-range result is the second record, and its path comes back as
		// the "instancepath" extra.
		assertEquals(bob, shadowOf(menu).getNextStartedActivity().getStringExtra("instancepath"));
	}

	@Test
	public void deletingRecordsReleasesTheServersLockOfAGetDataRecord() throws Exception {
		StubServer.Unit unit = signedIn("acme", "dispatch");
		StubServer.Record taken = server.submit(unit.key, "general", "<data id=\"general\"><name>Ann Lee</name></data>", null);
		taken.status = "Locked";
		// Giving the local record the server record's key marks it as taken by get data.
		String got = record("2024-01-01_10-00-00", "<name>Ann Lee</name>", "incomplete", taken.key);
		String own = record("2024-01-02_10-00-00", "<name>Bob Day</name>", "incomplete", "");
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		// The create date is looked up by record key; setting it to the epoch makes this record
		// the oldest.
		fda.updateCreateDate(taken.key, new Date(0)); // as get data dates it: from its start
		fda.close();
		InstanceChooserTabs tabs = review();
		AdvancedInstanceChooserList list = (AdvancedInstanceChooserList) tabs.getCurrentActivity();
		// oldest first; Sort turns the order round
		assertEquals(Arrays.asList(got, own), Arrays.asList(path(list, 0), path(list, 1)));
		// One press of Sort reverses the order.
		click(list, R.id.sort_button);
		assertEquals(Arrays.asList(own, got), Arrays.asList(path(list, 0), path(list, 1)));

		// Select all, then delete, then confirm the dialog.
		click(list, R.id.select_all_button);
		click(list, R.id.delete_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextFrame();
		// the record of its own goes at once; the one taken by get data once the server released it
		assertFalse(new File(own).getParentFile().exists());
		// The record taken by get data first opens UpdateGetDataStatusActivity, which releases the
		// server's lock.
		Activity release = next(list);
		assertTrue(release instanceof UpdateGetDataStatusActivity);
		assertEquals("", taken.status);
		back(release);
		// Only after backing out of the release screen is the taken record's folder gone.
		assertFalse(new File(got).getParentFile().exists());
		// The toast counts both records as deleted.
		assertEquals(app.getString(R.string.file_deleted_many_ok, 2), ShadowToast.getTextOfLatestToast());
		// the emptied list closes (and with it the tab screen)
		assertEquals(app.getString(R.string.saved_data, 0), label(tabs, 0));
		assertTrue(list.isFinishing());
	}

	/** A backup of a sent record, kept since some days. */
	private String backup(String stamp, int days) throws Exception {
		// Backups live under BACKUP_INSTANCES_PATH, laid out like saved records.
		File folder = new File(GlobalConstants.BACKUP_INSTANCES_PATH + "general_" + stamp);
		folder.mkdirs();
		File xml = new File(folder, folder.getName() + ".xml");
		Files.write(xml.toPath(), "<data id=\"general\"><name>Ann Lee</name></data>".getBytes("UTF-8"));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		// The stamp doubles as the record key, which lets updateCreateDate find this row on the
		// next line.
		fda.createRecordFile(xml.getPath(), FileDbAdapter.TYPE_BACKUP, "", "p1", "Project", "general", "General", "k1", stamp);
		// Multiplying by a long keeps the result from overflowing an int: 6 days gives 518,400,000
		// ms, and beyond about 24 days int arithmetic would wrap.
		fda.updateCreateDate(stamp, new Date(System.currentTimeMillis() - days * 86400000L));
		fda.close();
		return xml.getPath();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void openingSendDataPurgesTheBackupsOlderThanTheSetting() throws Exception {
		// With a setting of "5" days, the 6-day-old backup is purged and the 4-day-old one is
		// kept.
		String old = backup("2024-01-01_10-00-00", 6);
		String recent = backup("2024-01-02_10-00-00", 4);
		// The show-tab setting adds a third, backup tab to review data.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ServerPreferences.KEY_AUTO_BACKUP, "5")
				.putBoolean(ServerPreferences.KEY_BACKUP_SHOW_TAB, true).commit();
		menu = Robolectric.setupActivity(MainMenuActivity.class);
		click(menu, R.id.send_data);
		// The purge happens when the send data screen opens; review data is not needed for it.
		assertTrue(open(shadowOf(menu).getNextStartedActivity()) instanceof InstanceUploaderTabs);
		assertFalse(new File(old).getParentFile().exists());
		assertTrue(new File(recent).exists());

		// the backup tab lists the backup kept
		click(menu, R.id.review_data);
		InstanceChooserTabs tabs = (InstanceChooserTabs) next(menu);
		// The backup tab is index 2, and its count of one shows the purge happened.
		assertEquals(app.getString(R.string.backup_data, 1), label(tabs, 2));
		// on the phone the tab bar brings the third tab onto the screen, where it is tapped
		View backup = tabs.getTabWidget().getChildTabViewAt(2);
		backup.requestRectangleOnScreen(new Rect(0, 0, backup.getWidth(), backup.getHeight()));
		nextFrame();
		int[] at = new int[2];
		backup.getLocationOnScreen(at);
		// The tab must lie fully within the window's width once it has been scrolled to.
		assertTrue(at[0] >= 0 && at[0] + backup.getWidth() <= tabs.getWindow().getDecorView().getWidth());
		backup.performClick();
		nextFrame();
		// The tap switched the tab host to the backup tab.
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		screenshot(tabs.getWindow().getDecorView(), "review-data-backup-tab");
		assertEquals(Arrays.asList(recent), shown((ListActivity) tabs.getCurrentActivity()));
	}
}
