/*
 * Robolectric tests of the main menu and the form choosers it opens. Each test first stores an
 * account flavor through CommonUtils with signIn, and loads forms with syncForms where the chooser
 * needs them. It then builds the activity, clicks a view and drains the main looper before
 * asserting. Results are read from Robolectric's shadows: started activities and services, toasts,
 * the latest AlertDialog and the activity's result code. Those shadow queues are consumed as they
 * are read, so each getNext call must follow the one click that produced the item it expects.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DispatchListActivity;
import com.renvorio.doforms.android.activities.HelpActivity;
import com.renvorio.doforms.android.activities.ProjectFormChooserList;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainMenuActivityTest extends AppTestCase {

	/** The account as sign-in leaves it (TestAccountTask). */
	private void signIn(String flavor) {
		// Stores the flavor and both button flags; tests call it before building the menu, which
		// shows its buttons from them. Only "dispatch" turns the flags on: for "basic" both are
		// stored as "false", the String.valueOf of the boolean.
		CommonUtils cu = CommonUtils.getInstance();
		cu.setAccountFlavor(app, flavor);
		cu.setShowingDispatchButton(app, String.valueOf(flavor.equals("dispatch")));
		cu.setShowingGetDataButton(app, String.valueOf(flavor.equals("dispatch")));
	}

	/** The stand-in's forms synchronized to a device of account acme: General in Inspections, Store visit in Retail. */
	private void syncForms(String flavor) throws Exception {
		signedIn("acme", flavor);
		updateForms();
	}

	/** The projects that a chooser's project dialog lists. */
	private static String[] projects() {
		// Reads the latest AlertDialog, so it must run right after the click that opened the
		// project dialog; with no dialog shown this throws a NullPointerException.
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++) {
			// The item is a Cursor at row i; with a cursor adapter that is one shared cursor, so
			// the name is read at once, before the next position moves it.
			Cursor c = (Cursor) list.getItemAtPosition(i);
			names[i] = c.getString(c.getColumnIndex("project_name"));
		}
		return names;
	}

	/**
	 * Writes a one-element XML record into folder and returns its absolute path for the database
	 * row. The folder is joined to "record.xml" without a separator, so it must end in one for the
	 * file to land in the directory mkdirs made; a second call with the same folder overwrites the
	 * file.
	 */
	private static String record(String folder) throws Exception {
		new File(folder).mkdirs();
		File f = new File(folder + "record.xml");
		Files.write(f.toPath(), "<data id=\"general\"/>".getBytes());
		return f.getAbsolutePath();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Drains the main looper so work the click posted has run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuShowsDispatchAndGetDataOnlyToADispatchAccount() {
		signIn("dispatch");
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.dispatch).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.get_data).getVisibility());

		signIn("basic");
		menu = Robolectric.setupActivity(MainMenuActivity.class);
		// For a basic account the dispatch button is not in the layout at all, so the lookup is
		// null, while Get data stays in the layout but GONE.
		assertNull(menu.findViewById(R.id.dispatch));
		assertEquals(View.GONE, menu.findViewById(R.id.get_data).getVisibility());
	}

	@Test
	public void withoutFormsEnterDataSaysSoInsteadOfOpeningTheChooser() {
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		click(menu, R.id.enter_data);
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
		assertEquals(menu.getString(R.string.no_items_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachButtonStartsItsScreen() throws Exception {
		syncForms("dispatch");
		signIn("dispatch");
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		ShadowActivity shadow = shadowOf(menu);
		// Rows hold the button id, the expected class name and the expected request code, 1 to 5;
		// Get data's target is named by string only. Each click must start exactly one activity
		// for a result, popped right after it.
		Object[][] forResult = { { R.id.enter_data, ProjectFormChooserList.class.getName(), 1 },
				{ R.id.review_data, InstanceChooserTabs.class.getName(), 2 },
				{ R.id.get_data, "com.renvorio.doforms.android.activities.SearchActivity", 3 },
				{ R.id.dispatch, DispatchListActivity.class.getName(), 4 }, { R.id.setting_button, ServerPreferences.class.getName(), 5 } };
		for (Object[] b : forResult) {
			click(menu, (Integer) b[0]);
			// Pops the oldest unread start; if a click started nothing this is null and the next
			// line throws.
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			assertEquals(b[1], started.intent.getComponent().getClassName());
			assertEquals(b[2], started.requestCode);
		}
		// back from Settings, the dispatch and send services start again with the intervals set there
		shadowOf(app).clearStartedServices();
		// Request code 5 is the settings row of the table above; a cancelled result with no data
		// still restarts both services.
		shadowOf(menu).callOnActivityResult(5, Activity.RESULT_CANCELED, null);
		assertEquals(DispatchDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(SendCompletedDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Object[][] plain = { { R.id.send_data, InstanceUploaderTabs.class }, { R.id.help, HelpActivity.class },
				{ R.id.update_forms, StartUpSignUpActivity.class } };
		for (Object[] b : plain) {
			click(menu, (Integer) b[0]);
			// These three are started without a result, so they are read from the plain
			// started-activity queue.
			Intent started = shadow.getNextStartedActivity();
			assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
			// the start screen opened without an action only synchronizes
			assertNull(started.getAction());
		}
		click(menu, R.id.exit_doforms_button);
		assertTrue(menu.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
	}

	@Test
	public void countsFollowTheServicesBroadcasts() throws Exception {
		signIn("dispatch");
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		Button send = (Button) menu.findViewById(R.id.send_data);
		// The label is the send_data_button format filled with the count, 0 before any record
		// exists.
		assertEquals(menu.getString(R.string.send_data_button, 0), send.getText().toString());
		// a completed record and a new dispatch record, as the form entry and the dispatch download store them
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		// One row for each counter: a "complete" record under INSTANCES_PATH and a dispatch record
		// under DISPATCH_PATH, both with "p1" and "general".
		fda.createFile(record(GlobalConstants.INSTANCES_PATH), "instance", "complete", "p1", "Alpha", "general", "General", "k1", "");
		fda.createRecordFile(record(GlobalConstants.DISPATCH_PATH), "dispatch", "", "p1", "Alpha", "general", "General", "k1", "s1");
		fda.close();
		// One send broadcast updates both labels, to 1 each; idling the main looper delivers it
		// before the asserts.
		app.sendBroadcast(new Intent(SendCompletedDataService.BROADCAST_SEND_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(menu.getString(R.string.send_data_button, 1), send.getText().toString());
		assertEquals(menu.getString(R.string.dispatch_button, 1),
				((Button) menu.findViewById(R.id.dispatch)).getText().toString());
	}

	@Test
	public void phoneChooserStartsFormEntryWithTheChosenForm() throws Exception {
		syncForms("basic");
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		click(menu, R.id.enter_data);
		Activity chooser = next(menu);
		assertTrue(chooser instanceof ProjectFormChooserList);
		// the project picker's arrow opens its list; projects are sorted by name
		((ViewGroup) chooser.findViewById(R.id.project)).getChildAt(1).performClick();
		assertArrayEquals(new String[] { "Inspections", "Retail" }, projects());
		// Position 1 of the sorted list ["Inspections", "Retail"] picks Retail, whose form Store
		// visit the extras below confirm.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		click(chooser, R.id.start_btn);
		// Leaving the chooser hands its choice back to the menu, which starts form entry itself,
		// so the entry is read from the menu's shadow.
		back(chooser);
		Intent entry = shadowOf(menu).getNextStartedActivity();
		assertEquals(CommonConsts.INTENT_FORM_ENTRY, entry.getAction());
		assertEquals(GlobalConstants.FORMS_PATH + "Store visit.xml", entry.getStringExtra("formpath"));
		assertEquals("retail", entry.getStringExtra("project_id"));
		assertEquals("storevisit", entry.getStringExtra("form_id"));
		assertEquals("fk-storevisit", entry.getStringExtra("form_key"));
	}

	@Test
	public void phoneChooserKeepsTheChosenFormWhenRecreated() throws Exception {
		syncForms("basic");
		// Built on its own rather than from the menu, so the choice is read from the chooser's
		// result intent at the end.
		ActivityController<ProjectFormChooserList> chooser = Robolectric.buildActivity(ProjectFormChooserList.class).setup();
		((ViewGroup) chooser.get().findViewById(R.id.project)).getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		chooser.recreate(); // e.g. turned; the pause has released its lists
		// chooser.get() now returns the recreated activity; form_id "storevisit" below shows the
		// Retail pick outlived the recreation.
		click(chooser.get(), R.id.start_btn);
		assertEquals("storevisit", shadowOf(chooser.get()).getResultIntent().getStringExtra("form_id"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletChooserListsTheChosenProjectsFormsAndStartsTabletFormEntry() throws Exception {
		syncForms("basic");
		// With the "list" appearance the tablet chooser hides its grid, and forms are picked from
		// the list view instead.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(ServerPreferences.KEY_FORM_LIST_APPEARANCE, "list").commit();
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		click(menu, R.id.enter_data);
		Activity chooser = next(menu);
		assertTrue(chooser instanceof TabletProjectFormChooserList);
		assertEquals(View.GONE, chooser.findViewById(R.id.gridview).getVisibility());
		click(chooser, R.id.change_project_button);
		assertArrayEquals(new String[] { "Inspections", "Retail" }, projects());
		// Position 1 again picks Retail, leaving one form in the list; clicking that item chooses
		// it directly, with no start button.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		ListView forms = (ListView) chooser.findViewById(R.id.listview);
		assertEquals(1, forms.getAdapter().getCount());
		forms.performItemClick(null, 0, 0);
		back(chooser);
		Intent entry = shadowOf(menu).getNextStartedActivity();
		// The menu starts the tablet entry action here, with the same form path as on a phone.
		assertEquals(CommonConsts.INTENT_FORM_TABLET_ENTRY, entry.getAction());
		assertEquals(GlobalConstants.FORMS_PATH + "Store visit.xml", entry.getStringExtra("formpath"));
		assertEquals("storevisit", entry.getStringExtra("form_id"));

		// the chooser's Exit leaves the menu too, which then ends the app in the start screen
		click(menu, R.id.enter_data);
		chooser = next(menu);
		click(chooser, R.id.exit_button);
		back(chooser);
		assertTrue(menu.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
	}

}
