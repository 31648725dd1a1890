/*
 * Gives the form view an in-place widget's QuestionView, lets it fill from a prompt, and releases
 * what it holds.
 */
package org.raltalor.collect.android.widgets;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * A widget that answers in place inside the form view (a table cell) rather than in the single
 * question panel.
 */
public interface IFormViewQuestionWidget {

	QuestionView getQuesionView();

	void setAnswer(FormEntryPrompt prompt);

	void cleanUp();
}
