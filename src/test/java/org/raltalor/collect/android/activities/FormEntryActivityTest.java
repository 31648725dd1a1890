package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Fills in the sample form on the phone screen, started as the form chooser starts it.
 */
public class FormEntryActivityTest extends AppTestCase {

	private String formPath;
	private FormEntryActivity screen;

	@Before
	public void placeForm() {
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		formPath = GlobalConstants.FORMS_PATH + "general.xml";
		FileUtils.createFolder(GlobalConstants.FORMS_PATH);
		FileUtils.copyFile(new File("stubs/server/forms/general.xml"), new File(formPath));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.createForm(formPath, "general", "General", "p1", "Project", "k1", "1", "");
		fda.close();
	}

	private FormEntryActivity open(String instancePath, String id) {
		Activity chooser = Robolectric.buildActivity(Activity.class).setup().get();
		Intent i = new Intent(CommonUtils.getInstance().getFormEntryIntent(chooser)).setPackage(app.getPackageName());
		i.putExtra("formpath", formPath).putExtra("project_id", "p1").putExtra("project_name", "Project")
				.putExtra("form_id", "general").putExtra("form_name", "General").putExtra("form_key", "k1");
		if (instancePath != null) {
			i.putExtra("instancepath", instancePath).putExtra("_id", id);
		}
		assertEquals(FormEntryActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		screen = Robolectric.buildActivity(FormEntryActivity.class, i).setup().get();
		idle();
		return screen;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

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

	private void type(String name, String text) {
		assertEquals(name, question());
		((EditText) widget()).setText(text);
		next();
	}

	private void answerRepeat(boolean yes) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void fillsFinalizesAndReopensARecord() throws Exception {
		open(null, null);
		assertEquals(FormEntryController.EVENT_BEGINNING_OF_FORM, screen.mFormEntryModel.getEvent());
		next();
		type("name", "");
		assertEquals(app.getString(R.string.required_answer_error), ShadowToast.getTextOfLatestToast());
		type("name", "Ann Lee");
		type("age", "150");
		assertEquals("Age must be 0 to 120", ShadowToast.getTextOfLatestToast());
		type("age", "30");
		next();
		type("price", "12.5");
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
		shadowOf(screen).clickMenuItem(12);
		Intent hier = shadowOf(screen).getNextStartedActivityForResult().intent;
		FormHierarchyActivity list = Robolectric.buildActivity(FormHierarchyActivity.class, hier).setup().get();
		int age = -1;
		for (int p = 0; p < list.getListAdapter().getCount(); p++) {
			if ("Age".equals(((HierarchyElement) list.getListAdapter().getItem(p)).getPrimaryText())) {
				age = p;
			}
		}
		list.getListView().performItemClick(null, age, 0);
		shadowOf(screen).receiveResult(hier, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idle();
		assertEquals("age", question());

		shadowOf(screen).clickMenuItem(14);
		screen.mCurrentView.findViewById(R.id.save_complete_button).performClick();
		idle();
		assertTrue(screen.isFinishing());
		String path = screen.mInstancePath;
		String xml = new String(FileUtils.getFileAsBytes(new File(path)), "UTF-8");
		assertTrue(xml, xml.contains("<name>Ann Lee</name><age>30</age>"));
		assertTrue(xml, xml.contains("<color>green</color><fruits>apple cherry</fruits><location>1.5 -2.25 10.0 5.0</location>"));
		assertTrue(xml, xml.contains("<pet><has_pet>yes</has_pet><pet_name>Rex</pet_name></pet>"));
		assertTrue(xml, xml.contains("<item><item_name>pen</item_name><qty>2</qty>"));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.openReadOnly();
		Cursor c = fda.fetchFilesByPath(path, null);
		assertEquals(1, c.getCount());
		assertEquals(FileDbAdapter.STATUS_COMPLETE, c.getString(c.getColumnIndex("status")));
		assertEquals("general", c.getString(c.getColumnIndex("form_id")));
		String id = c.getString(c.getColumnIndex("_id"));
		c.close();
		fda.closeReadOnly();

		// the saved record opens with its answers
		open(path, id);
		next();
		assertEquals("Ann Lee", ((TextView) widget()).getText().toString());
		next();
		assertEquals("30", ((TextView) widget()).getText().toString());
	}
}
