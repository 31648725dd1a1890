/*
 * The implementations shown build their views in buildView first, and getAnswer returns null when
 * nothing is answered.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A view that shows one question and gives back its answer.
 */
public interface IQuestionWidget {

	void buildView(FormEntryPrompt prompt);

	IAnswerData getAnswer();

	void clearAnswer();

	void setFocus(Context context);
}
