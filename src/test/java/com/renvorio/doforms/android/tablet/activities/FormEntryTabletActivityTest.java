/*
 * Drives the tablet form entry screen under an extra-large landscape configuration, with the
 * sample form copied in and registered before each test. Small helpers find shown rows by question
 * label, read answers, open rows, type into the question view and press dialog buttons. Each
 * helper then idles the main looper for two seconds so that posted and delayed work runs before
 * the next check. The tests reach the screen from the main menu or a direct intent and fill pages,
 * a repeat and a table. They also save and reopen records and check validation, rotation, state
 * restore, page turning, a lookup, and location and photo capture, reading back the saved instance
 * XML and its database status.
 */
package com.renvorio.doforms.android.tablet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.HintImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormEntryCaptureTest;
import org.raltalor.collect.android.activities.FormEntryLookupTest;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.activities.MainMenuActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Fills in the sample form on the tablet screen: the form view with its pages, repeat and table,
 * and the question view over it; a lookup and captures answered in the question view show in the
 * form view.
 */
@Config(qualifiers = "xlarge-land")
public class FormEntryTabletActivityTest extends AppTestCase {

	/**
	 * The sample form's copy in the forms folder, registered in the database by placeForm.
	 */
	private File form;
	/**
	 * The entry screen under test. Every helper below reads from it, so each test sets it before
	 * using them.
	 */
	private FormEntryTabletActivity screen;

	@Before
	public void placeForm() throws Exception {
		new File(GlobalConstants.FORMS_PATH).mkdirs();
		form = new File(GlobalConstants.FORMS_PATH + "General.xml");
		// Files.copy without a replace option throws if the target exists, so this relies on a
		// fresh forms folder for each test.
		Files.copy(new File("stubs/server/forms/general.xml").toPath(), form.toPath());
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		// Project p1, Alpha and key k1 match the extras that entry puts on its intent.
		fda.createForm(form.getAbsolutePath(), "general", "General", "p1", "Alpha", "k1", "", "");
		fda.close();
	}

	private void idle() {
		// Two seconds of main looper time run delayed posts as well as immediate ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private void dialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	private void dialogItem(int item) throws Exception {
		// The click goes to the list of the latest alert dialog, and settle then lets the chosen
		// action finish.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		settle();
	}

	/** The shown row of the form view whose question starts with the label. */
	private View row(String label) {
		// Only shown rows count, so a question on another page or in a hidden section is not
		// found, and a missing label fails with its name.
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.full_widget_container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView q = (TextView) rows.getChildAt(i).findViewById(R.id.question_text);
			if (q != null && rows.getChildAt(i).isShown() && q.getText().toString().startsWith(label)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + label);
	}

	private String answer(String label) {
		// The answer is trimmed, so padding around the text doesn't matter.
		return ((TextView) row(label).findViewById(R.id.answer_text)).getText().toString().trim();
	}

	private void open(String label) {
		// Clicking the row's question area opens that question in the question view.
		row(label).findViewById(R.id.question_intact).performClick();
		idle();
	}

	/** How many shown texts of the form view start with the text. */
	private int shown(ViewGroup g, String start) {
		// Counts the shown TextViews whose text starts with the prefix, descending only into shown
		// groups, so hidden pages and sections add nothing. For example, "Item (" gives one per
		// shown item section.
		int n = 0;
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) {
				n++;
			} else if (v.isShown() && v instanceof ViewGroup) {
				n += shown((ViewGroup) v, start);
			}
		}
		return n;
	}

	private int shown(String start) {
		return shown((ViewGroup) screen.findViewById(R.id.full_widget_container), start);
	}

	private View shownView(int id) {
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.full_widget_container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View v = rows.getChildAt(i).findViewById(id);
			// The first shown match wins, so with two item sections the add and delete links come
			// from whichever row comes first in the container.
			if (v != null && v.isShown()) {
				return v;
			}
		}
		throw new AssertionError("nothing shown");
	}

	/** The question in the question view. */
	private QuestionView single() {
		// The question view holds one question, as the first child of its container.
		return (QuestionView) ((ViewGroup) screen.findViewById(R.id.rl)).getChildAt(0);
	}

	private void type(String name, String text) {
		// Checking the data name first makes a wrong step fail here rather than at a later answer.
		assertEquals(name, single().getFormEntryPrompt().getDataName());
		((EditText) single().getWidgetClass()).setText(text);
		// Next both stores the typed text and moves the question view on.
		click(R.id.next_button);
	}

	private TextView cell(int row, int column) {
		// Rows and columns count the children of the table body; the tests read row 1 for the
		// first entered size.
		ViewGroup table = (ViewGroup) screen.findViewById(R.id.table_body);
		return (TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(column);
	}

	/** The chooser's intent for the form. */
	private Intent entry(String path, String id, String name) {
		// Uses the same project and form key that placeForm registers.
		return new Intent(app, FormEntryTabletActivity.class).putExtra("formpath", path).putExtra("project_id", "p1")
				.putExtra("project_name", "Alpha").putExtra("form_id", id).putExtra("form_name", name).putExtra("form_key", "k1");
	}

	private String record(File xml, String column) {
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.openReadOnly();
		// Exactly one database record is expected for the instance file.
		Cursor c = fda.fetchFilesByPath(xml.getPath(), null);
		assertEquals(1, c.getCount());
		String value = c.getString(c.getColumnIndex(column));
		c.close();
		fda.closeReadOnly();
		return value;
	}

	@Test
	public void fillsPagesARepeatAndATableThenSavesAndFinalizes() throws Exception {
		// The list appearance makes the form chooser show a ListView, whose first item is the only
		// registered form.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(ServerPreferences.KEY_FORM_LIST_APPEARANCE, "list").commit();
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		menu.findViewById(R.id.enter_data).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity chooser = next(menu);
		((ListView) chooser.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		// After leaving the chooser, the menu's next started activity is form entry.
		back(chooser);
		// Limiting the intent to the app's package lets the package manager resolve it to one
		// activity, which must be the tablet screen under this configuration.
		Intent entry = shadowOf(menu).getNextStartedActivity().setPackage(app.getPackageName());
		String name = app.getPackageManager().resolveActivity(entry, 0).activityInfo.name;
		assertEquals(FormEntryTabletActivity.class.getName(), name);
		// the hint image of the name, as the form sync keeps it
		HintImageView.setHintImage(app, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), HintImageView.getMd5Hash("hint.png"));
		// The resolved class is set on the intent, so the tablet screen opens with the chooser's
		// extras.
		screen = (FormEntryTabletActivity) open(entry.setClassName(app, name));
		settle();
		idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.paginationview).getVisibility());
		assertEquals("Sizes", ((TextView) screen.findViewById(102)).getText().toString());

		// the question view starts at the first question; its answers show in the form view
		click(R.id.question_view_button);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.single_widget_container).getVisibility());
		// The hint image stored above under the hash of its file name shows with the first
		// question.
		assertTrue(((ImageView) single().findViewById(R.id.hint_image)).getDrawable() != null);
		type("name", "Ann Lee");
		type("age", "30");
		click(R.id.done_with_question_button);
		// Done hides the question view and leaves the form view.
		assertEquals(View.GONE, screen.findViewById(R.id.single_widget_container).getVisibility());
		assertEquals("Ann Lee", answer("Your name"));
		assertEquals("30", answer("Age"));

		// a row opens its question
		open("Color");
		click(R.id.next_button);
		// Next from Color goes to fruits.
		assertEquals("fruits", single().getFormEntryPrompt().getDataName());
		click(R.id.done_with_question_button);

		// the item section has its first entry; a second one is added and deleted again
		assertEquals(1, shown("Item ("));
		shownView(R.id.add_new_text).performClick();
		idle();
		// Adding a section asks for confirmation, and the positive button adds it. Deleting below
		// asks the same way.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, shown("Item ("));
		shownView(R.id.delete_section_text).performClick();
		idle();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shown("Item ("));

		// the sizes table, alone on page 2, gets a row through the question view
		open("Best item");
		click(R.id.next_button);
		// The positive answer after Best item leads to the size questions, and the negative one
		// after size_count ends them, leaving one table row.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		click(R.id.next_button);
		type("size_name", "M");
		type("size_count", "3");
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		click(R.id.done_with_question_button);
		// Closing the question view leaves the table's page shown, where the name row is not.
		assertEquals(0, shown("Your name"));
		assertEquals("M", cell(1, 0).getText().toString());
		assertEquals("3", cell(1, 1).getText().toString());
		// Tapping a cell opens its question again, and the new text is kept by done.
		cell(1, 1).performClick();
		idle();
		((EditText) single().getWidgetClass()).setText("4");
		click(R.id.done_with_question_button);
		assertEquals("4", cell(1, 1).getText().toString());
		// Previous turns back to the first page.
		click(R.id.page_prev_button);
		assertEquals("Ann Lee", answer("Your name"));
		// The view with id 102, which showed "Sizes", turns to the table's page again.
		click(101 + 1);
		assertEquals(0, shown("Your name"));

		// saved for later
		click(R.id.save_and_exit_button);
		// The first item of the save dialog saves the record for later and closes the screen.
		dialogItem(0);
		assertTrue(screen.isFinishing());
		File[] records = new File(GlobalConstants.INSTANCES_PATH).listFiles();
		assertEquals(1, records.length);
		// Each record has its own folder, with the XML file named after the folder.
		File xml = new File(records[0], records[0].getName() + ".xml");
		String saved = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(saved, saved.contains("<name>Ann Lee</name><age>30</age>"));
		// The item section that remained still holds its quantity of 1 and empty other fields.
		assertTrue(saved, saved.contains("<item><item_name/><qty>1</qty><unit_price/><line_total/></item><total/>"));
		assertTrue(saved, saved.contains("<size><size_name>M</size_name><size_count>4</size_count></size>"));
		// A record saved for later is marked incomplete.
		assertEquals(FileDbAdapter.STATUS_INCOMPLETE, record(xml, "status"));

		// reopened with its answers, then finalized
		entry.putExtra("instancepath", xml.getPath()).putExtra("_id", record(xml, "_id"));
		screen = (FormEntryTabletActivity) open(entry);
		settle();
		idle();
		assertEquals("Ann Lee", answer("Your name"));
		click(R.id.save_form_button);
		// The third item finalizes, turning the status complete.
		dialogItem(2);
		assertTrue(screen.isFinishing());
		assertEquals(FileDbAdapter.STATUS_COMPLETE, record(xml, "status"));
	}

	@Test
	public void questionPanelOverTheFormChecksClearsAndSavesAndSends() throws Exception {
		// With this preference on, the form view keeps following the answers while the question
		// view is open, as the checks below show.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(ServerPreferences.KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, true).commit();
		// The controller is kept so the screen can be turned and its state saved later.
		ActivityController<FormEntryTabletActivity> controller = Robolectric.buildActivity(FormEntryTabletActivity.class,
				entry(form.getPath(), "general", "General")).setup();
		screen = controller.get();
		settle();
		idle();

		// the form stays in view and follows the answers
		click(R.id.question_view_button);
		type("name", "Bob");
		assertEquals("Bob", answer("Your name"));
		type("age", "150");
		// 150 is out of range, so a toast shows and the question view stays on age.
		assertEquals("Age must be 0 to 120", ShadowToast.getTextOfLatestToast());
		assertEquals("age", single().getFormEntryPrompt().getDataName());
		click(R.id.clear_answer_button);
		// Clearing asks for confirmation, and the field is then empty, so the record is later
		// saved with an empty age.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", ((EditText) single().getWidgetClass()).getText().toString());
		click(R.id.close_button);
		assertEquals(View.GONE, screen.findViewById(R.id.single_widget_container).getVisibility());

		// turned, the screen keeps its form and its buttons work
		Configuration portrait = new Configuration(screen.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		// The configuration change keeps the same activity object, so the screen handles the turn
		// itself instead of being made again.
		controller.configurationChange(portrait);
		idle();
		assertTrue(screen == controller.get());
		assertEquals("Bob", answer("Your name"));
		click(R.id.save_and_exit_button);
		// The third item and then the positive confirmation finalize the record and start the
		// uploader with the instance's path.
		dialogItem(2);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		settle();
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(InstanceUploaderActivity.class.getName(), send.getComponent().getClassName());
		File xml = new File(send.getStringArrayListExtra("instances").get(0));
		assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<name>Bob</name><age/>"));
		assertEquals(FileDbAdapter.STATUS_COMPLETE, record(xml, "status"));
		assertTrue(screen.isFinishing());

		// made again after its process ended: it shows the form as it kept it
		Bundle state = new Bundle();
		// State is saved before the screen is destroyed, as when its process ends.
		controller.saveInstanceState(state).pause().stop().destroy();
		// Clearing the shared controller makes the new screen build the form from the saved state
		// rather than from memory.
		FormEntryActivity.mFormEntryController = null;
		screen = Robolectric.buildActivity(FormEntryTabletActivity.class, entry(form.getPath(), "general", "General")).setup(state).get();
		idle();
		assertEquals("Bob", answer("Your name"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theNextPageTurnsOver() throws Exception {
		screen = (FormEntryTabletActivity) open(entry(form.getPath(), "general", "General"));
		settle();
		idle();
		// Next page starts the flip view.
		screen.findViewById(R.id.page_next_button).performClick();
		// the turning page, drawn as the platform draws a view: on a canvas of its own
		View flip = screen.findViewById(R.id.flip_view);
		// Drawing the flip view once on a bitmap of its own size, then idling, lets the turn
		// complete, so the first page's name row is no longer shown.
		flip.draw(new Canvas(Bitmap.createBitmap(flip.getWidth(), flip.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
		assertEquals(0, shown("Your name"));
	}

	@Test
	public void aStoreChosenInTheQuestionViewFillsTheFormView() throws Exception {
		screen = (FormEntryTabletActivity) open(entry(FormEntryLookupTest.storeVisit(app), "storevisit", "Store visit"));
		settle();
		idle();
		click(R.id.question_view_button);
		((EditText) single().findViewById(R.id.auto_complete_text)).setText("North");
		click(R.id.next_button);
		AutoCompleteTextView store = (AutoCompleteTextView) single().findViewById(R.id.auto_complete_text);
		// A name that is not in the lookup list is refused with a toast, and the question view
		// stays on store.
		store.setText("Nowhere Mart");
		click(R.id.next_button);
		assertEquals(app.getString(R.string.entry_must_be_a_list_selection), ShadowToast.getTextOfLatestToast());
		assertEquals("store", single().getFormEntryPrompt().getDataName());
		// Emptying the text and clicking shows the choices. The second one, index 1, is then
		// picked by completion.
		store.setText("");
		store.performClick();
		idle();
		store.setListSelection(1);
		store.performCompletion();
		click(R.id.done_with_question_button);
		// Choosing the store fills address, city and store number in the form view.
		assertEquals("Big Market", answer("Store"));
		assertEquals("5 Mill Rd", answer("Address"));
		assertEquals("Shelbyville", answer("City"));
		assertEquals("2", answer("Store number"));
		// the facings of the store, one section a product
		assertEquals(3, shown("Facing ("));
		assertEquals("Milk", answer("Product"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = FormEntryCaptureTest.MediaScanner.class)
	public void aLocationAndAPhotoTakenInTheQuestionViewShowInTheFormView() throws Exception {
		screen = (FormEntryTabletActivity) open(entry(FormEntryCaptureTest.captureForm(app), "capture", "Capture"));
		settle();
		idle();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, tapping the location widget's first child starts the location
		// activity.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		open("Location");
		((ViewGroup) single().getWidgetClass()).getChildAt(0).performClick();
		Activity gps = next(screen);
		// The simulated fix has accuracy 8, the accuracy shown below.
		shadowOf(locations).simulateLocation(FormEntryCaptureTest.fix(LocationManager.GPS_PROVIDER, 8));
		idle();
		back(gps);
		// the answer takes the screen back to the form view
		assertEquals(View.GONE, screen.findViewById(R.id.single_widget_container).getVisibility());
		assertEquals("Latitude: N 1\u00b030'0\"\nLongitude: W 2\u00b015'0\"\nAltitude: 0.0m\nAccuracy: 8.0m", answer("Location"));

		open("Photo");
		((ViewGroup) single().getWidgetClass()).getChildAt(0).performClick();
		// The camera request's output extra names the file the photo must be written to.
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		png(picture, ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Delivering OK for the same intent makes the screen take the written file as the answer.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		ImageView image = (ImageView) row("Photo").findViewById(R.id.media_image);
		assertTrue(image.isShown());
		int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
		// Loose bounds on the blue pixel leave room for scaling of the shown image.
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
	}
}
