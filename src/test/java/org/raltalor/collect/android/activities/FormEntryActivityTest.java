/*
 * Drives the form-entry screen under Robolectric through whole sessions on the sample form
 * "general": typing and validating answers, swiping and stepping, clearing answers, jumping
 * through the hierarchy list, repeats, saving, autosaving, finishing and reopening records. Each
 * test opens the screen with open(), which builds the chooser's intent and keeps the activity
 * controller and screen in fields. The small helpers then act on whichever question is shown and
 * drain the main looper so that each step has settled before the next assertion. Results are
 * checked three ways: the shown widget, the saved instance XML, and the record's database row.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.elrovex.form.api.FormEntryController;
import org.junit.Before;
import org.junit.Test;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Fills in the sample form on the phone screen, started as the form chooser starts it.
 */
public class FormEntryActivityTest extends AppTestCase {

	private String formPath;
	private FormEntryActivity screen;
	private ActivityController<FormEntryActivity> controller;

	@Before
	public void placeForm() throws Exception {
		// Runs every AsyncTask body at once on the calling thread, so form loading and saving have
		// finished by the time idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		// Stores the sample form and registers it under project p1 and key k1, the same ids that
		// entryIntent sends.
		formPath = storedForm("general.xml", "general.xml", "general", "General", "p1", "Project", "k1", "1");
	}

	/** The intent with which the form chooser opens the form general (project p1, key k1) stored at formPath. */
	static Intent entryIntent(String formPath) {
		// A bare activity stands in for the form chooser, because building the entry intent needs
		// a context and a package name.
		Activity chooser = Robolectric.buildActivity(Activity.class).setup().get();
		Intent i = new Intent(CommonUtils.getInstance().getFormEntryIntent(chooser)).setPackage(chooser.getPackageName());
		return i.putExtra("formpath", formPath).putExtra("project_id", "p1").putExtra("project_name", "Project")
				.putExtra("form_id", "general").putExtra("form_name", "General").putExtra("form_key", "k1");
	}

	/**
	 * With a null instancePath a new, empty record is started; otherwise the saved record at that
	 * path, with database id id, is loaded. Each call replaces controller and screen, so later
	 * helpers act on the newest screen.
	 */
	private FormEntryActivity open(String instancePath, String id) {
		Intent i = entryIntent(formPath);
		if (instancePath != null) {
			i.putExtra("instancepath", instancePath).putExtra("_id", id);
		}
		// Checks that the intent, which names no class, resolves to FormEntryActivity through the
		// manifest, as it would from the chooser.
		assertEquals(FormEntryActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		controller = Robolectric.buildActivity(FormEntryActivity.class, i).setup();
		screen = controller.get();
		idle();
		return screen;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only valid while a question is shown: at the beginning or end of the form mCurrentView is
	 * not a QuestionView and the cast fails.
	 */
	private View widget() {
		return (View) ((QuestionView) screen.mCurrentView).getWidgetClass();
	}

	private String question() {
		return ((QuestionView) screen.mCurrentView).getFormEntryPrompt().getDataName();
	}

	private void next() {
		screen.findViewById(R.id.next_button).performClick();
		idle();
	}

	/**
	 * The name check stops the test at the first point where the shown question is not the one
	 * expected.
	 */
	private void type(String name, String text) {
		assertEquals(name, question());
		((EditText) widget()).setText(text);
		next();
	}

	private void answerRepeat(boolean yes) {
		// The positive button adds another repeat and the negative one moves past the repeat
		// group.
		answer(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}

	private void answer(int button) {
		press((AlertDialog) ShadowAlertDialog.getLatestDialog(), button);
	}

	private void menu(int item) {
		shadowOf(screen).clickMenuItem(item);
		idle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** A finger drawn across the screen by dx. */
	private void swipe(float dx) {
		// Both events share one down time, 100 ms apart, so only dx decides whether the screen
		// sees a swipe: the tests treat 200 px as a swipe and 50 px as too short.
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
		idle();
	}

	private void pressBack() {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static String xml(String path) throws Exception {
		return new String(FileUtils.getFileAsBytes(new File(path)), "UTF-8");
	}

	/** The record's row: its id and status, or null when it has none. */
	private String[] row(String path) {
		// The database is opened read-only and closed again on each call, so the row read is the
		// one as saved at that moment.
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.openReadOnly();
		Cursor c = fda.fetchFilesByPath(path, null);
		String[] r = c.getCount() == 0 ? null
				: new String[] { c.getString(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("status")) };
		c.close();
		fda.closeReadOnly();
		return r;
	}

	@Test
	public void fillsFinalizesAndReopensARecord() throws Exception {
		// A fixed device id, which the form records in its deviceid field, as the saved XML shows
		// below.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		open(null, null);
		assertEquals(FormEntryController.EVENT_BEGINNING_OF_FORM, screen.mFormEntryModel.getEvent());
		// From the form's beginning screen the first next() shows the name question.
		next();
		// An empty required answer leaves the screen on the question and shows the required-answer
		// toast, so the type() that follows still finds "name".
		type("name", "");
		assertEquals(app.getString(R.string.required_answer_error), ShadowToast.getTextOfLatestToast());
		type("name", "Ann Lee");
		// 150 breaks the form's 0 to 120 limit, so the age question stays shown with the form's
		// own message.
		type("age", "150");
		assertEquals("Age must be 0 to 120", ShadowToast.getTextOfLatestToast());
		type("age", "30");
		next();
		// a currency answer shows its symbol while typed and is saved as the number
		((EditText) widget()).setText("12.5");
		// The widget shows "$12.5" while the saved value is only the number 12.5, as the price
		// check further down proves.
		assertEquals("$12.5", ((TextView) widget()).getText().toString());
		next();
		widget().findViewById(R.id.now_button).performClick();
		next();
		next();
		next();
		((RadioButton) ((android.widget.RadioGroup) widget()).getChildAt(1)).setChecked(true);
		next();
		((CheckBox) ((android.view.ViewGroup) widget()).getChildAt(0)).setChecked(true);
		((CheckBox) ((android.view.ViewGroup) widget()).getChildAt(2)).setChecked(true);
		next();
		((GeoPointWidget) widget()).getChildAt(0).performClick();
		// The location result is delivered by hand; "1.5 -2.25 10 5" is saved as "1.5 -2.25 10.0
		// 5.0", with each part rewritten as a decimal.
		Intent gps = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(gps, Activity.RESULT_OK, new Intent().putExtra("LOCATION_RESULT", "1.5 -2.25 10 5"));
		idle();
		next();
		next();
		next();
		next();
		((RadioButton) ((android.widget.RadioGroup) widget()).getChildAt(0)).setChecked(true);
		next();
		type("pet_name", "Rex");
		answerRepeat(true);
		type("item_name", "pen");
		type("qty", "2");
		type("unit_price", "1.5");
		assertEquals("line_total", question());
		next();
		answerRepeat(false);
		assertEquals("total", question());

		// the hierarchy lists the questions; picking one shows it here
		menu(12);
		// The hierarchy list is the screen started by menu item 12; its rows are searched by label
		// for "Age", which is then clicked.
		FormHierarchyActivity list = (FormHierarchyActivity) next(screen);
		int age = -1;
		for (int p = 0; p < list.getListAdapter().getCount(); p++) {
			if ("Age".equals(((HierarchyElement) list.getListAdapter().getItem(p)).getPrimaryText())) {
				age = p;
			}
		}
		list.getListView().performItemClick(null, age, 0);
		back(list);
		assertEquals("age", question());

		// The menu jumps to the end of the form, where the end view carries the button that saves
		// the record as complete and closes the screen.
		shadowOf(screen).clickMenuItem(14);
		screen.mCurrentView.findViewById(R.id.save_complete_button).performClick();
		idle();
		assertTrue(screen.isFinishing());
		String path = screen.mInstancePath;
		String xml = xml(path);
		assertTrue(xml, xml.contains("<name>Ann Lee</name><age>30</age>"));
		assertTrue(xml, xml.contains("<deviceid>356938035643809</deviceid>"));
		assertTrue(xml, xml.contains("<price>12.5</price>"));
		// Questions skipped without an answer are saved as empty elements.
		assertTrue(xml, xml.contains("<photo/><report/>"));
		assertTrue(xml, xml.contains("<color>green</color><fruits>apple cherry</fruits><location>1.5 -2.25 10.0 5.0</location>"));
		assertTrue(xml, xml.contains("<pet><has_pet>yes</has_pet><pet_name>Rex</pet_name></pet>"));
		assertTrue(xml, xml.contains("<item><item_name>pen</item_name><qty>2</qty>"));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.openReadOnly();
		Cursor c = fda.fetchFilesByPath(path, null);
		assertEquals("general", c.getString(c.getColumnIndex("form_id")));
		c.close();
		fda.closeReadOnly();
		String id = row(path)[0];
		assertEquals(FileDbAdapter.STATUS_COMPLETE, row(path)[1]);

		// the saved record opens with its answers
		open(path, id);
		next();
		assertEquals("Ann Lee", ((TextView) widget()).getText().toString());
		next();
		assertEquals("30", ((TextView) widget()).getText().toString());
	}

	@Test
	public void swipesStepsClearsAndJumps() {
		open(null, null);
		// At the start of the form a swipe left moves forward, just like next.
		swipe(-200);
		assertEquals("name", question());
		((EditText) widget()).setText("Ann");
		swipe(-50); // too short for a swipe
		assertEquals("name", question());
		swipe(-200);
		assertEquals("age", question());
		// Swiping right goes back a question and keeps the text already typed.
		swipe(200);
		assertEquals("Ann", ((TextView) widget()).getText().toString());
		menu(10); // clear answer
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", ((TextView) widget()).getText().toString());
		// Clearing empties both the widget and the answer held by the form model, which becomes
		// null.
		assertNull(screen.mFormEntryModel.getQuestionPrompt().getAnswerValue());
		click(R.id.prev_button);
		assertEquals(FormEntryController.EVENT_BEGINNING_OF_FORM, screen.mFormEntryModel.getEvent());
		// On the beginning screen the previous button is hidden and, on the end screen, the next
		// button.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.prev_button).getVisibility());
		menu(14); // go to end
		assertEquals(FormEntryController.EVENT_END_OF_FORM, screen.mFormEntryModel.getEvent());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.next_button).getVisibility());
		click(R.id.prev_button);
		assertEquals("best_item", question());
		menu(13); // go to start
		assertEquals(FormEntryController.EVENT_BEGINNING_OF_FORM, screen.mFormEntryModel.getEvent());
	}

	@Test
	public void leavesWithoutSavingSavesADraftAndDeletesIt() throws Exception {
		open(null, null);
		next();
		((EditText) widget()).setText("Zed");
		// Back with unsaved changes asks what to do; the neutral button leaves without saving and
		// removes the record's folder.
		pressBack();
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());
		assertFalse(new File(screen.mInstancePath).getParentFile().exists());

		open(null, null);
		next();
		((EditText) widget()).setText("Ann");
		pressBack();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		String path = screen.mInstancePath;
		// The backreference \1 requires the folder and the file to carry the same date-time stamp,
		// for example general_2020-01-02_03-04-05/general_2020-01-02_03-04-05.xml.
		assertTrue(path, path.matches(GlobalConstants.INSTANCES_PATH + "general_(\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d)/general_\\1\\.xml"));
		assertEquals(FileDbAdapter.STATUS_INCOMPLETE, row(path)[1]);

		// leaving a saved record unsaved keeps it as saved, without the media taken since
		open(path, row(path)[0]);
		next();
		((EditText) widget()).setText("Bea");
		// A file added to the record's folder after it was last saved stands for media taken since
		// then; it is a copy of the form file, since only its presence is checked.
		File photo = new File(new File(path).getParent(), "later.jpg");
		FileUtils.copyFile(new File(formPath), photo);
		// Menu item 4 closes the screen without saving, so the XML still holds the saved "Ann" and
		// the later file is deleted.
		menu(4);
		assertTrue(screen.isFinishing());
		assertTrue(xml(path).contains("<name>Ann</name>"));
		assertFalse(photo.exists());

		open(path, row(path)[0]);
		menu(5); // delete from device
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		// Deleting takes away both the database row and the record's folder.
		assertNull(row(path));
		assertFalse(new File(path).getParentFile().exists());
	}

	@Test
	public void saveAndSendStopsAtTheFirstBadAnswerThenHandsTheRecordOn() throws Exception {
		open(null, null);
		next();
		type("name", "Ann");
		((EditText) widget()).setText("150");
		click(R.id.prev_button);
		((EditText) widget()).setText("");
		menu(14);
		// Finishing from the end screen checks every answer and stops at the first bad one in form
		// order: the emptied name comes before the bad age.
		screen.mCurrentView.findViewById(R.id.complete_exit_button).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("name", question());
		assertEquals(app.getString(R.string.required_answer_error), ShadowToast.getTextOfLatestToast());
		((EditText) widget()).setText("Ann");
		menu(7);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("age", question());
		assertEquals("Age must be 0 to 120", ShadowToast.getTextOfLatestToast());
		// Nothing is saved while an answer is still bad, so the record has no row yet.
		assertNull(row(screen.mInstancePath));

		((EditText) widget()).setText("30");
		menu(7);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		String path = screen.mInstancePath;
		assertEquals(FileDbAdapter.STATUS_COMPLETE, row(path)[1]);
		// Once it is saved as complete, the record's path alone is handed to the uploader in its
		// "instances" list.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(InstanceUploaderActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(Arrays.asList(path), send.getStringArrayListExtra("instances"));
	}

	@Test
	public void autosavesBesideTheRecordAndReadsThatFirst() throws Exception {
		open(null, null);
		next();
		type("name", "Ann");
		// Menu item 2 saves the record and leaves the screen open, which sets mInstancePath.
		menu(2);
		String path = screen.mInstancePath;
		// The interval is read when the record is opened again below; with "1" set, 61 seconds of
		// idle time bring an autosave.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_save_interval", "1").commit();

		open(path, row(path)[0]);
		next();
		((EditText) widget()).setText("Bea");
		// turned, the screen is made again with the answer typed and the timer running
		controller.recreate();
		screen = controller.get();
		idle();
		assertEquals("Bea", ((TextView) widget()).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The autosave goes to path + ".bak" beside the record and leaves the record's own XML as
		// it was saved.
		assertTrue(xml(path + ".bak").contains("<name>Bea</name>"));
		assertTrue(xml(path).contains("<name>Ann</name>"));

		open(path, row(path)[0]);
		next();
		// When opened, the record is read from the .bak file first, so the autosaved "Bea" is
		// shown.
		assertEquals("Bea", ((TextView) widget()).getText().toString());
		menu(2);
		// Saving writes the record and deletes its .bak file.
		assertFalse(new File(path + ".bak").exists());
		assertTrue(xml(path).contains("<name>Bea</name>"));
		// an autosave cut short (storage full): the record's answers are shown, not a blank form
		Files.write(new File(path + ".bak").toPath(), "<data><name>Ca".getBytes());
		open(path, row(path)[0]);
		next();
		assertEquals("Bea", ((TextView) widget()).getText().toString());

		// made again after its process ended: the screen shows the form as it kept it
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		// The static controller is cleared as it would be after the process dies, so the new
		// screen has to rebuild the form from the saved Bundle.
		FormEntryActivity.mFormEntryController = null;
		screen = Robolectric.buildActivity(FormEntryActivity.class, entryIntent(formPath)).setup(state).get();
		idle();
		next();
		assertEquals("Bea", ((TextView) widget()).getText().toString());
	}

	@Test
	public void hierarchyJumpsAndHandsBackItsMenu() throws Exception {
		open(null, null);
		next();
		type("name", "Ann");
		menu(12);
		FormHierarchyActivity list = (FormHierarchyActivity) next(screen);
		list.findViewById(R.id.jumpBeginningButton).performClick();
		// Back on the list after a jump returns to the form screen, which now shows the first
		// question.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back(list);
		assertEquals("name", question());
		while (!"has_pet".equals(question())) {
			next();
		}
		// a pet name given, then no pet: the name no longer applies and is not saved
		((RadioButton) ((android.widget.RadioGroup) widget()).getChildAt(0)).setChecked(true);
		next();
		assertEquals("pet_name", question());
		((EditText) widget()).setText("Rex");
		// Going back and picking the second choice of has_pet makes pet_name no longer apply, so
		// "Rex" is left out of the saved XML.
		click(R.id.prev_button);
		((RadioButton) ((android.widget.RadioGroup) widget()).getChildAt(1)).setChecked(true);
		next();
		answerRepeat(true);
		type("item_name", "pen");

		// the list's [Add new] at the end of the repeat: the form adds an instance and shows it
		menu(12);
		list = (FormHierarchyActivity) next(screen);
		for (int p = 0; p < list.getListAdapter().getCount(); p++) {
			HierarchyElement h = (HierarchyElement) list.getListAdapter().getItem(p);
			if (h.IsEndOfRepeatableSection()) {
				// Only the row that ends the repeat has a new-repeat listener; clicking it asks
				// for confirmation before a new instance is added and shown.
				h.getNewRepeatOnClickListener().onClick(null);
			}
		}
		answer(DialogInterface.BUTTON_POSITIVE);
		back(list);
		type("item_name", "cup");
		// Menu item 11 asks to delete the current repeat instance and names it by its number, here
		// "Item (2)", the instance that was just added.
		menu(11); // delete this entry
		assertEquals(app.getString(R.string.delete_repeat_confirm, "Item (2)"),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		answerRepeat(false);
		assertEquals("total", question());

		menu(12);
		list = (FormHierarchyActivity) next(screen);
		list.findViewById(R.id.jumpEndButton).performClick();
		back(list);
		assertEquals(FormEntryController.EVENT_END_OF_FORM, screen.mFormEntryModel.getEvent());
		menu(12);
		list = (FormHierarchyActivity) next(screen);
		// Save-and-continue from the list saves the record as incomplete and leaves the form
		// screen open.
		shadowOf(list).clickMenuItem(FormHierarchyActivity.MENU_SAVE_AND_CONTINUE);
		back(list);
		assertFalse(screen.isFinishing());
		String path = screen.mInstancePath;
		assertEquals(FileDbAdapter.STATUS_INCOMPLETE, row(path)[1]);
		// The deleted second item is gone; the first one keeps "pen", a qty of 1 that it was never
		// given, and empty price fields.
		assertTrue(xml(path), xml(path).contains("<pet><has_pet>no</has_pet></pet><item><item_name>pen</item_name><qty>1</qty><unit_price/><line_total/></item><total"));
		menu(12);
		list = (FormHierarchyActivity) next(screen);
		// Completing from the list saves the record as complete and closes the form screen.
		shadowOf(list).clickMenuItem(FormHierarchyActivity.MENU_COMPLETE);
		back(list);
		assertTrue(screen.isFinishing());
		assertEquals(FileDbAdapter.STATUS_COMPLETE, row(path)[1]);
	}
}
