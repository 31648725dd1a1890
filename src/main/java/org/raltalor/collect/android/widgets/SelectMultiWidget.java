/*
 * Shows a choice list as check boxes and answers with every ticked choice. buildView ticks the
 * boxes whose choice value matches a stored selection. mBoxes stays index-aligned with mItems, so
 * getAnswer can map each ticked box back to its choice.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * The select-multiple question: one check box per choice.
 */
public class SelectMultiWidget extends LinearLayout implements IQuestionWidget {

	private Vector<SelectChoice> mItems;
	/**
	 * Holds one box per choice, in mItems order; it is empty before buildView, which makes
	 * getAnswer return null.
	 */
	private Vector<CheckBox> mBoxes = new Vector<CheckBox>();

	public SelectMultiWidget(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	@SuppressWarnings("unchecked")
	public void buildView(FormEntryPrompt prompt) {
		mItems = prompt.getSelectChoices();
		Vector<Selection> answer = new Vector<Selection>();
		if (prompt.getAnswerValue() != null) {
			answer = (Vector<Selection>) prompt.getAnswerValue().getValue();
		}
		for (int i = 0; mItems != null && i < mItems.size(); i++) {
			CheckBox c = new CheckBox(getContext());
			c.setText(mItems.get(i).getCaption());
			c.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
			c.setEnabled(!prompt.isReadOnly());
			// Matches by value, so a stored selection whose value no longer appears among the
			// choices ticks nothing.
			for (int j = 0; j < answer.size(); j++) {
				if (mItems.get(i).getValue().equals(answer.get(j).getValue())) {
					c.setChecked(true);
				}
			}
			mBoxes.add(c);
			addView(c);
		}
	}

	public IAnswerData getAnswer() {
		Vector<Selection> vc = new Vector<Selection>();
		for (int i = 0; i < mBoxes.size(); i++) {
			if (mBoxes.get(i).isChecked()) {
				vc.add(new Selection(mItems.get(i)));
			}
		}
		// No ticks gives null, not an empty selection.
		return vc.size() == 0 ? null : new SelectMultiData(vc);
	}

	public void clearAnswer() {
		for (int i = 0; i < mBoxes.size(); i++) {
			mBoxes.get(i).setChecked(false);
		}
	}

	public void setFocus(Context context) {
	}
}
