/*
 * Shows a choice list as radio buttons and answers with the checked one, using each button's view
 * id to recover its index in mItems.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * The select-one question: one radio button per choice.
 */
public class SelectOneWidget extends RadioGroup implements IQuestionWidget {

	private Vector<SelectChoice> mItems;

	public SelectOneWidget(Context context) {
		super(context);
	}

	public void buildView(FormEntryPrompt prompt) {
		mItems = prompt.getSelectChoices();
		String answer = null;
		if (prompt.getAnswerValue() != null) {
			answer = ((Selection) prompt.getAnswerValue().getValue()).getValue();
		}
		for (int i = 0; mItems != null && i < mItems.size(); i++) {
			RadioButton r = new RadioButton(getContext());
			r.setText(mItems.get(i).getCaption());
			r.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
			// ids start at 1: 0 is not a valid view id
			r.setId(i + 1);
			r.setEnabled(!prompt.isReadOnly());
			addView(r);
			// The button is added first because RadioGroup.check needs a child with that id; a
			// null stored answer matches nothing.
			if (mItems.get(i).getValue().equals(answer)) {
				check(r.getId());
			}
		}
	}

	public IAnswerData getAnswer() {
		int i = getCheckedRadioButtonId();
		// getCheckedRadioButtonId is -1 when nothing is checked.
		if (i <= 0 || mItems == null) {
			return null;
		}
		return new SelectOneData(new Selection(mItems.get(i - 1)));
	}

	public void clearAnswer() {
		clearCheck();
	}

	public void setFocus(Context context) {
	}
}
