/*
 * setAnswer may be called again on the same view to redraw it from a prompt's current answer.
 */
package com.renvorio.doforms.android.widgets;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * The answer shown in a question row of the tablet's form view; the row opens the question in the
 * single question view, where it is answered.
 */
public interface ITabletQuestionWidget {

	void setAnswer(FormEntryPrompt prompt);

	void cleanUp();
}
