/*
 * Builds seven records whose view data shows their answer to age, gives the adapter one filter
 * condition string, and returns the view data of the records left, joined in adapter order, so
 * each test compares a single string. The first six records belong to project p1 and the last,
 * which has no age question, to p2; all share form k1.
 */
package com.renvorio.doforms.android.adapters;

import static org.junit.Assert.assertEquals;

import com.renvorio.doforms.android.data.FormInstance;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The search's matching of records: the filter conditions that SearchActivity writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormInstanceAdapterTest {

	/** Records of project p1, form k1 (the last of p2), named by their answer to age (null: no such question). */
	private static final String[] AGES = { "2", "3", "9", "10", "2,12", "", null };

	private static String found(String project, String form, String question, int type, String answer) {
		List<FormInstance> records = new ArrayList<FormInstance>();
		for (int i = 0; i < AGES.length; i++) {
			FormInstance r = new FormInstance();
			// Only the last record goes to project p2, so a project condition of p2 keeps it
			// alone.
			r.setProjectId(i == AGES.length - 1 ? "p2" : "p1");
			r.setFormKey("k1");
			// The brackets keep "2" and "2,12" apart once the shown texts are joined.
			r.setViewData(AGES[i] == null ? "none" : "[" + AGES[i] + "]");
			Hashtable<String, String> answers = new Hashtable<String, String>();
			if (AGES[i] != null) {
				answers.put("age", AGES[i]);
			}
			r.setQuestionAnswersTable(answers);
			records.add(r);
		}
		FormInstanceAdapter adapter = new FormInstanceAdapter(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, android.R.id.text1, records);
		adapter.getFilter().filter("<filter project_id=\"" + project + "\" form_id=\"" + form + "\" question=\""
				+ question + "\" questiontype=\"" + type + "\" answer=\"" + answer + "\"/>");
		String shown = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			shown += adapter.getItem(i).getViewData();
		}
		return shown;
	}

	@Test
	public void numbersMatchAnInclusiveRangeOpenOnEitherSideByAnyOfARepeatsAnswers() {
		// Both bounds are inclusive: 3 and 9 pass, 2 and 10 don't, and "2,12" is dropped because
		// neither 2 nor 12 lies in 3 to 9.
		assertEquals("[3][9]", found("", "k1", "age", 2, "3$9"));
		// With no lower bound, "2,12" passes by its 2. "10" stays out, so values are compared as
		// numbers, since as text "10" sorts before "9". The empty answer matches no bound.
		assertEquals("[2][3][9][2,12]", found("", "k1", "age", 2, "$9"));
		// Type 3 also compares numbers: "2,12" passes by its 12.
		assertEquals("[10][2,12]", found("", "k1", "age", 3, "10$"));
		assertEquals("[3]", found("", "k1", "age", 2, "3$3"));
	}

	@Test
	public void blankAllTextProjectAndFormConditions() {
		// (Blank) keeps only the empty answer and (All) every record that has the question, so the
		// p2 record without it shows in neither.
		assertEquals("[]", found("", "k1", "age", 2, "(Blank)"));
		assertEquals("[2][3][9][10][2,12][]", found("", "k1", "age", 2, "(All)"));
		// other types match the text anywhere in the answer
		assertEquals("[2][2,12]", found("", "k1", "age", 1, "2"));
		// no question: every record of the form and project
		assertEquals("none", found("p2", "k1", "", 0, ""));
		assertEquals("", found("p1", "k9", "", 0, ""));
		// Empty project and form conditions keep every record.
		assertEquals("[2][3][9][10][2,12][]none", found("", "", "", 0, ""));
	}
}
