/*
 * Lays out one inflated radio button per choice of a select-one prompt and marks the one whose
 * value equals the answer's selection. setAnswer does the work for both the constructor and later
 * refreshes.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.renvorio.doforms.android.R;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Shows every choice of a select-one question with the chosen one marked. The choices take no
 * touch: a tap reaches the question row, which opens the question.
 */
public class TabletSelectOneWidget extends LinearLayout implements ITabletQuestionWidget {

	public TabletSelectOneWidget(Context context, FormEntryPrompt prompt) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setAnswer(prompt);
	}

	public void setAnswer(FormEntryPrompt prompt) {
		// Clears the old buttons, so calling setAnswer again replaces the list.
		removeAllViews();
		// Stays null when the question is unanswered; equals(null) is then false for every choice,
		// so nothing is marked.
		String answer = null;
		if (prompt.getAnswerValue() != null) {
			answer = ((Selection) prompt.getAnswerValue().getValue()).getValue();
		}
		Vector<SelectChoice> items = prompt.getSelectChoices();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; items != null && i < items.size(); i++) {
			RadioButton r = (RadioButton) inflater.inflate(R.layout.tablet_radio, this, false);
			r.setText(items.get(i).getCaption());
			// Each button's state is set on its own, since the buttons sit in a plain LinearLayout
			// and not in a RadioGroup.
			r.setChecked(items.get(i).getValue().equals(answer));
			addView(r);
		}
	}

	public void cleanUp() {
	}
}
