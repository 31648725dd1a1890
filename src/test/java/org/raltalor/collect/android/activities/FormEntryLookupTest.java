/*
 * Tests how the lookup questions of a form behave in form entry when the form's lookup tables are
 * stored locally: what they offer, how typing filters the list, when an answer is refused and
 * which answers they fill in. storeVisit copies the form file, registers it in the database and
 * builds each table from a CSV file, using the first row as the column names. openStoreVisit then
 * launches FormEntryActivity on that form, so every test starts on the form's first screen. The
 * helpers read the activity's current QuestionView and its form model directly. Each button press
 * is followed by draining the main looper, so the next question is already built when it is
 * checked. The last test skips the screen and calls LookupUtils.fillDefaultLookup on the model
 * itself.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.xform.parse.XFormParser;
import org.junit.Before;
import org.junit.Test;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The lookups of the stand-in's form "Store visit" on the phone form screen, its tables stored as the
 * sync stores a downloaded CSV.
 */
public class FormEntryLookupTest extends AppTestCase {

	/**
	 * The form entry activity under test, rebuilt before each test; the helpers read its
	 * mCurrentView, mFormEntryModel and mFormEntryController fields.
	 */
	private FormEntryActivity screen;

	/** Places the form with its tables stored as the sync stores them, and returns the form's path. */
	public static String storeVisit(Context app) {
		// The form is copied to this path under FORMS_PATH, and the path is returned so the entry
		// intent can point at it.
		String formPath = GlobalConstants.FORMS_PATH + "Store visit.xml";
		// The forms folder must exist before copyFile writes into it.
		FileUtils.createFolder(GlobalConstants.FORMS_PATH);
		FileUtils.copyFile(new File("stubs/server/forms/lookup.xml"), new File(formPath));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		// The project id, project name and form key given here ("p1", "Project", "k1") are the
		// same values that openStoreVisit sends as intent extras.
		fda.createForm(formPath, "storevisit", "Store visit", "p1", "Project", "k1", "1", "");
		for (String table : new String[] { "stores", "shelves" }) {
			// The first row of each CSV file gives the table's column names; the whole list of
			// rows is then passed on to createLookupRecords.
			List<String[]> rows = LookupUtils.getInstance().loadPopulateCSVData("stubs/server/lookups/" + table + ".csv");
			fda.createLookupTable(table, rows.get(0));
			fda.createLookupRecords(table, rows);
		}
		// The adapter stays open until both tables are written and is closed only after that.
		fda.close();
		return formPath;
	}

	@Before
	public void openStoreVisit() {
		// AsyncTask work now runs on the calling thread, so the form's background loading finishes
		// in order; its results still arrive through the main looper, which idle() drains.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String formPath = storeVisit(app);
		// This plain Activity serves only as the Context from which getFormEntryIntent builds its
		// intent.
		Activity chooser = Robolectric.buildActivity(Activity.class).setup().get();
		Intent i = new Intent(CommonUtils.getInstance().getFormEntryIntent(chooser)).setPackage(app.getPackageName());
		i.putExtra("formpath", formPath).putExtra("project_id", "p1").putExtra("project_name", "Project")
				.putExtra("form_id", "storevisit").putExtra("form_name", "Store visit").putExtra("form_key", "k1");
		// setup() takes the activity through create, start and resume; the idle() call after it
		// runs whatever those steps posted.
		screen = Robolectric.buildActivity(FormEntryActivity.class, i).setup().get();
		idle();
	}

	private void idle() {
		// Runs every task queued on the main looper, such as posted UI updates and AsyncTask
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private QuestionView view() {
		// Assumes the current screen is a question; the cast fails on any other kind of view.
		return (QuestionView) screen.mCurrentView;
	}

	private AutoCompleteTextView field() {
		// Returns null when the current question has no auto-complete field; shown() uses that to
		// fall back to the plain widget.
		return (AutoCompleteTextView) view().findViewById(R.id.auto_complete_text);
	}

	/** The question shown and its answer's text. */
	private String shown() {
		// Questions without a lookup list, such as address, show their text in the widget instead.
		// An empty answer gives a result like "store=".
		TextView t = field() != null ? field() : (TextView) view().getWidgetClass();
		return view().getFormEntryPrompt().getDataName() + "=" + t.getText();
	}

	/** What the lookup field's list offers. */
	private List<String> offered() {
		List<String> names = new ArrayList<String>();
		// The adapter is cursor-based, and each row is turned into the text the field would insert
		// if that row were chosen.
		CursorAdapter a = (CursorAdapter) field().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			names.add(a.convertToString((Cursor) a.getItem(i)).toString());
		}
		return names;
	}

	/**
	 * Every press is followed by idle(), so the next screen is built before the next press or
	 * assertion.
	 */
	private void go(int button, int times) {
		for (int i = 0; i < times; i++) {
			screen.findViewById(button).performClick();
			idle();
		}
	}

	/** Typing into a lookup field filters its list (on the filter's own thread). */
	private void type(String text) throws InterruptedException {
		field().setText(text);
		// Filtering runs off the main thread, so this polls: up to 100 rounds of 20 ms (about 2 s)
		// until exactly one row remains. If it times out, it just returns, and the caller's
		// assertion then shows the list.
		for (int i = 0; i < 100 && field().getAdapter().getCount() != 1; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	private TreeElement node(String path) {
		// Resolves an absolute path such as "/data/address" against the live form instance, not
		// against anything shown on screen.
		return screen.mFormEntryModel.getForm().getInstance().resolveReference(XFormParser.pathRef(path));
	}

	@Test
	public void aStoreOfTheChosenRegionFillsTheVisitAndAnotherRegionClearsIt() throws Exception {
		// One Next press reaches the region question, whose list holds both regions.
		go(R.id.next_button, 1);
		assertEquals(Arrays.asList("North", "South"), offered());
		field().setText("North");
		go(R.id.next_button, 1);
		// The store answer starts empty, and the list below is limited to the stores of the chosen
		// region.
		assertEquals("store=", shown());
		assertEquals(Arrays.asList("Corner Shop", "Big Market"), offered());
		// a store off the list is refused, with a message
		field().setText("Nowhere Mart");
		go(R.id.next_button, 1);
		assertEquals("store=Nowhere Mart", shown());
		assertEquals(app.getString(R.string.entry_must_be_a_list_selection), ShadowToast.getTextOfLatestToast());
		// Typing "b" narrows the list to one store. Opening the dropdown, selecting row 0 and
		// completing then acts like picking that row, which is what lets the next screens fill in.
		type("b");
		assertEquals(Arrays.asList("Big Market"), offered());
		field().performClick();
		idle();
		field().setListSelection(0);
		field().performCompletion();
		go(R.id.next_button, 1);
		// The address, city and store_id answers are taken from the row of the chosen store, one
		// screen each.
		assertEquals("address=5 Mill Rd", shown());
		go(R.id.next_button, 1);
		assertEquals("city=Shelbyville", shown());
		go(R.id.next_button, 1);
		assertEquals("store_id=2", shown());

		// Four Previous presses step back over store_id, city, address and store to reach the
		// region question.
		go(R.id.prev_button, 4);
		assertEquals("region=North", shown());
		field().setText("South");
		go(R.id.next_button, 1);
		assertEquals("store=", shown());
		assertEquals(Arrays.asList("Harbour Store", "Pier Mart"), offered());
		// Choosing another region clears the answers that were filled from the old store's row.
		assertNull(node("/data/address").getValue());
		assertNull(node("/data/store_id").getValue());
	}

	@Test
	public void theHierarchyBuildsTheFacingsOfTheChosenStore() throws Exception {
		// Two presses land on the store question.
		go(R.id.next_button, 2);
		field().setText("Big Market");
		go(R.id.next_button, 1);
		assertEquals("address=5 Mill Rd", shown());
		// Menu item 12 starts an activity for result; its intent is then built as
		// FormHierarchyActivity, and building it is what this test relies on to create the facings
		// checked below.
		shadowOf(screen).clickMenuItem(12);
		Robolectric.buildActivity(FormHierarchyActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup();
		Vector<TreeElement> facings = screen.mFormEntryModel.getForm().getInstance().getRoot().getChildrenWithName("facing");
		List<String> products = new ArrayList<String>();
		for (TreeElement f : facings) {
			// Only entries with a multiplicity of zero or more are counted, so the expected list
			// holds just the created facings, in order.
			if (f.getMult() >= 0) {
				products.add(f.getChild("product", 0).getValue().getDisplayText());
			}
		}
		assertEquals(Arrays.asList("Milk", "Eggs", "Butter"), products);
	}

	@Test
	public void fillingByIndexKeepsOnlyAnswersOnTheList() throws Exception {
		// The controller and form are used directly here, with no screen navigation.
		FormEntryController fec = screen.mFormEntryController;
		FormDef fd = fec.getModel().getForm();
		fd.setValue(new StringData("North"), XFormParser.pathRef("/data/region"));
		fd.setValue(new StringData("Corner Shop"), XFormParser.pathRef("/data/store"));
		// Starting from the beginning of the form, every lookup question is evaluated again
		// against the current answers.
		LookupUtils.getInstance().fillDefaultLookup(app, fec, FormIndex.createBeginningOfFormIndex());
		assertEquals("1 High St", node("/data/address").getValue().getDisplayText());
		// a region off the list clears the stores that its lookup condition selected
		fd.setValue(new StringData("East"), XFormParser.pathRef("/data/region"));
		LookupUtils.getInstance().fillDefaultLookup(app, fec, FormIndex.createBeginningOfFormIndex());
		assertNull(node("/data/store").getValue());
		// a store off the list of a limit-to-list lookup is blanked
		fd.setValue(new StringData("North"), XFormParser.pathRef("/data/region"));
		fd.setValue(new StringData("Harbour Store"), XFormParser.pathRef("/data/store"));
		LookupUtils.getInstance().fillDefaultLookup(app, fec, FormIndex.createBeginningOfFormIndex());
		// This case leaves an empty string, not null, unlike the region case above, where the
		// store value is null.
		assertEquals("", node("/data/store").getValue().getDisplayText());
	}
}
