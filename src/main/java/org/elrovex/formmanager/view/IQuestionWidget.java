package org.elrovex.formmanager.view;

/**
 * A view that shows a question and is told when the question's node changes.
 */
public interface IQuestionWidget {
	void refreshWidget(int changeFlags);
}
