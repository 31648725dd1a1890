/*
 * Holds a body group's bound reference, whether it repeats, its label texts and its ordered child
 * elements.
 */
package org.elrovex.core.model;

import java.util.Vector;

import org.elrovex.core.model.instance.TreeReference;

/**
 * A group of controls; with repeat set, each instance node at the bound reference repeats it.
 */
public class GroupDef implements IFormElement {
	/**
	 * Returned live by getChildren, so children are added to this Vector directly; nothing else
	 * here fills it.
	 */
	private Vector<IFormElement> children = new Vector<IFormElement>();
	private TreeReference bind;
	private boolean repeat;
	public String textID;
	public String labelInnerText;
	/** Text of the "add another?" question, or null. */
	public String repeatTransitionText;

	public GroupDef(TreeReference bind, boolean repeat) {
		this.bind = bind;
		this.repeat = repeat;
	}

	public Vector<IFormElement> getChildren() {
		return children;
	}

	public TreeReference getBind() {
		return bind;
	}

	public boolean getRepeat() {
		return repeat;
	}

	public String getTextID() {
		return textID;
	}

	public String getLabelInnerText() {
		return labelInnerText;
	}
}
