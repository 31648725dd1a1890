package org.elrovex.form.api;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Moves through a form and writes answers into it.
 */
public class FormEntryController {
	public static final int EVENT_BEGINNING_OF_FORM = 0;
	public static final int EVENT_END_OF_FORM = 1;
	public static final int EVENT_PROMPT_NEW_REPEAT = 2;
	public static final int EVENT_QUESTION = 4;
	public static final int EVENT_GROUP = 8;
	public static final int EVENT_REPEAT = 16;

	public static final int ANSWER_OK = 0;
	public static final int ANSWER_REQUIRED_BUT_EMPTY = 1;
	public static final int ANSWER_CONSTRAINT_VIOLATED = 2;

	private FormEntryModel model;

	public FormEntryController(FormEntryModel model) {
		this.model = model;
	}

	public FormEntryModel getModel() {
		return model;
	}

	/** Answers the current question, checking that it is given when required and meets its constraint. */
	public int answerQuestion(IAnswerData data) {
		return answerQuestion(model.getFormIndex(), data);
	}

	/** Answers the question at the index after the required and constraint checks; a failing answer is not kept. */
	public int answerQuestion(FormIndex index, IAnswerData data) {
		FormDef form = model.getForm();
		TreeElement node = form.getInstance().resolveReference(index.getReference());
		if (data == null && node.required) {
			return ANSWER_REQUIRED_BUT_EMPTY;
		}
		Constraint c = node.getConstraint();
		if (data != null && c != null) {
			EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
			ec.isConstraint = true;
			ec.candidateValue = data;
			if (!c.constraint.eval(form.getInstance(), ec)) {
				return ANSWER_CONSTRAINT_VIOLATED;
			}
		}
		return saveAnswer(index, data);
	}

	/** Stores the answer (null clears it) without checks, and updates what depends on it. */
	public int saveAnswer(FormIndex index, IAnswerData data) {
		model.getForm().setValue(data, index.getReference());
		return ANSWER_OK;
	}

	public int jumpToIndex(FormIndex index) {
		model.setQuestionIndex(index);
		return model.getEvent(index);
	}

	/** Moves to the next relevant element (question, group, repeat or new-repeat position) or the end. */
	public int stepToNextEvent() {
		FormIndex index = model.getFormIndex();
		do {
			index = model.getForm().incrementIndex(index);
		} while (index.isInForm() && !model.isIndexRelevant(index));
		return jumpToIndex(index);
	}

	public int stepToPreviousEvent() {
		FormIndex index = model.getFormIndex();
		do {
			index = model.getForm().decrementIndex(index);
		} while (index.isInForm() && !model.isIndexRelevant(index));
		return jumpToIndex(index);
	}

	/** Adds a repeat instance at the new-repeat index; the index then points at the new instance. */
	public void newRepeat(FormIndex index) {
		model.getForm().createNewRepeat(index);
	}

	/** Deletes the repeat instance holding the index and returns the index of its position. */
	public FormIndex deleteRepeat(FormIndex index) {
		FormIndex next = model.getForm().deleteRepeat(index);
		model.setQuestionIndex(next);
		return next;
	}
}
