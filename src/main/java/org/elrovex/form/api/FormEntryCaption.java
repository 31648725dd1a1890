package org.elrovex.form.api;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.instance.FormElementStateListener;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.formmanager.view.IQuestionWidget;

/**
 * What a view needs to show any element of the form at an index: its texts and, for repeats,
 * which instance it is.
 */
public class FormEntryCaption implements FormElementStateListener {
	protected FormDef form;
	protected IFormElement element;
	protected FormIndex index;
	protected IQuestionWidget viewWidget;

	protected FormEntryCaption() {
	}

	public FormEntryCaption(FormDef form, FormIndex index) {
		this.form = form;
		this.index = index;
		this.element = form.getChild(index);
	}

	/** The label in the current language, else the inline label; null when the element has none. */
	public String getLongText() {
		String text = localizer().getText(element.getTextID());
		return text != null ? text : element.getLabelInnerText();
	}

	/** The inline label as written in the form. */
	public String getDefaultText() {
		return element.getLabelInnerText();
	}

	/**
	 * The repeat instance at the index (0 for the first); at a new-repeat position, the number of
	 * instances that exist. 0 for anything that does not repeat.
	 */
	public int getMultiplicity() {
		return index.isInForm() ? Math.max(0, index.getTerminal().getInstanceIndex()) : 0;
	}

	/** The question asked before adding another repeat instance, or null. */
	public String getRepeateTransitionText() {
		return element instanceof GroupDef ? ((GroupDef)element).repeatTransitionText : null;
	}

	public FormIndex getIndex() {
		return index;
	}

	public IFormElement getFormElement() {
		return element;
	}

	public Localizer localizer() {
		return form.getLocalizer();
	}

	public void register(IQuestionWidget viewWidget) {
		this.viewWidget = viewWidget;
	}

	public void unregister() {
		this.viewWidget = null;
	}

	public void formElementStateChanged(TreeElement node, int changeFlags) {
		if (viewWidget != null) {
			viewWidget.refreshWidget(changeFlags);
		}
	}
}
