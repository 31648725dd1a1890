/*
 * An acknowledgement question shown as a single check box, whose ticked state is the answer.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.widget.CheckBox;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * The trigger question: an acknowledgement box; its answer is "OK" once ticked.
 */
public class TriggerWidget extends CheckBox implements IQuestionWidget {

	public TriggerWidget(Context context) {
		super(context);
	}

	public void buildView(FormEntryPrompt prompt) {
		setText("OK");
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		// Any stored answer text ticks it, whatever its value; getAnswer only ever gives back "OK"
		// or null.
		setChecked(prompt.getAnswerText() != null);
		setEnabled(!prompt.isReadOnly());
	}

	public IAnswerData getAnswer() {
		return isChecked() ? new StringData("OK") : null;
	}

	public void clearAnswer() {
		setChecked(false);
	}

	public void setFocus(Context context) {
	}
}
