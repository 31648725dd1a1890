/*
 * Pairs a FormDef with the index the user is at, which starts at the beginning of the form.
 * FormEntryController moves that index through setQuestionIndex and asks getEvent what lies at an
 * index. Methods without an index argument apply to the current index. Prompts and captions are
 * built anew on each call from the form and an index, so they hold no state of this model.
 */
package org.elrovex.form.api;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * A form being filled in and the index the user is at.
 */
public class FormEntryModel {
	private FormDef form;
	/**
	 * Changed only by setQuestionIndex.
	 */
	private FormIndex currentFormIndex;

	public FormEntryModel(FormDef form) {
		this.form = form;
		this.currentFormIndex = FormIndex.createBeginningOfFormIndex();
	}

	public FormDef getForm() {
		return form;
	}

	public FormIndex getFormIndex() {
		return currentFormIndex;
	}

	public void setQuestionIndex(FormIndex index) {
		currentFormIndex = index;
	}

	public String getFormTitle() {
		return form.getTitle();
	}

	/** The form's languages, or null when it has no translated texts. */
	public String[] getLanguages() {
		String[] locales = form.getLocalizer().getAvailableLocales();
		// An empty array becomes null, so callers test for null to see whether the form has any
		// languages.
		return locales.length == 0 ? null : locales;
	}

	public String getLanguage() {
		return form.getLocalizer().getLocale();
	}

	public int getEvent() {
		return getEvent(currentFormIndex);
	}

	public int getEvent(FormIndex index) {
		// The beginning and end markers are checked before the element lookup.
		if (index.isBeginningOfFormIndex()) {
			return FormEntryController.EVENT_BEGINNING_OF_FORM;
		} else if (index.isEndOfFormIndex()) {
			return FormEntryController.EVENT_END_OF_FORM;
		}
		IFormElement e = form.getChild(index);
		if (e instanceof QuestionDef) {
			return FormEntryController.EVENT_QUESTION;
		} else if (e instanceof GroupDef && ((GroupDef)e).getRepeat()) {
			TreeReference ref = index.getReference();
			return form.getInstance().resolveReference(ref) == null ? FormEntryController.EVENT_PROMPT_NEW_REPEAT
					: FormEntryController.EVENT_REPEAT;
		}
		return FormEntryController.EVENT_GROUP;
	}

	public FormEntryPrompt getQuestionPrompt() {
		return getQuestionPrompt(currentFormIndex);
	}

	public FormEntryPrompt getQuestionPrompt(FormIndex index) {
		// A fresh prompt on each call, so answers saved since the last call are seen.
		return new FormEntryPrompt(form, index);
	}

	public FormEntryCaption getCaptionPrompt() {
		return getCaptionPrompt(currentFormIndex);
	}

	public FormEntryCaption getCaptionPrompt(FormIndex index) {
		return new FormEntryCaption(form, index);
	}

	public boolean isIndexRelevant(FormIndex index) {
		return form.isIndexRelevant(index);
	}

	public boolean isIndexReadonly() {
		return isIndexReadonly(currentFormIndex);
	}

	/** Whether the node at the index (or one of its ancestors) is read-only. */
	public boolean isIndexReadonly(FormIndex index) {
		TreeReference ref = form.getChildInstanceRef(index);
		// An index with no instance reference, or a reference with no node, counts as not
		// read-only.
		TreeElement node = ref == null ? null : form.getInstance().resolveReference(ref);
		return node != null && !node.isEnabled();
	}

	/** Whether a new repeat instance may be made at the index: it must be a new-repeat position. */
	public boolean canCreateModelIfNecessary(FormIndex index) {
		// True only where getEvent finds a repeat with no node yet.
		return getEvent(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT;
	}
}
