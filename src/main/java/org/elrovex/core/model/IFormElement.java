package org.elrovex.core.model;

import java.util.Vector;

import org.elrovex.core.model.instance.TreeReference;

/**
 * An element of a form's body: the form itself, a group, a repeat or a question.
 */
public interface IFormElement {
	/** Child elements in document order; empty for questions. */
	Vector<IFormElement> getChildren();

	/** The generic instance reference the element is bound to, or null. */
	TreeReference getBind();

	/** The itext id of the label, or null. */
	String getTextID();

	/** The label text written inline in the form, or null. */
	String getLabelInnerText();
}
