/*
 * Lays out one inflated check box per choice of a select-multiple prompt and checks those whose
 * value appears in the prompt's answer. The constructor and any later refresh both go through
 * setAnswer.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Shows every choice of a select-multiple question with the chosen ones marked. The choices take
 * no touch: a tap reaches the question row, which opens the question.
 */
public class TabletSelectMultiWidget extends LinearLayout implements ITabletQuestionWidget {

	public TabletSelectMultiWidget(Context context, FormEntryPrompt prompt) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setAnswer(prompt);
	}

	@SuppressWarnings("unchecked")
	public void setAnswer(FormEntryPrompt prompt) {
		// Clears the old boxes, so a repeated call redraws the list instead of appending to it.
		removeAllViews();
		// With no answer, the empty list leaves every box unchecked.
		Vector<Selection> answer = new Vector<Selection>();
		if (prompt.getAnswerValue() != null) {
			// The answer value is cast to a list of selections, so the prompt must belong to a
			// select-multiple question.
			answer = (Vector<Selection>) prompt.getAnswerValue().getValue();
		}
		Vector<SelectChoice> items = prompt.getSelectChoices();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; items != null && i < items.size(); i++) {
			CheckBox c = (CheckBox) inflater.inflate(R.layout.tablet_checkbox, this, false);
			c.setText(items.get(i).getCaption());
			// Matching is by choice value, not caption: a choice with value b is checked when any
			// selection has value b, and duplicate selections only set the same box twice.
			for (int j = 0; j < answer.size(); j++) {
				if (items.get(i).getValue().equals(answer.get(j).getValue())) {
					c.setChecked(true);
				}
			}
			addView(c);
		}
	}

	public void cleanUp() {
	}
}
