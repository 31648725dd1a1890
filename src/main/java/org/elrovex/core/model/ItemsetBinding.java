/*
 * Holds the expressions and references that describe dynamic choices, together with the list of
 * choices last computed from them.
 */
package org.elrovex.core.model;

import java.util.Vector;

import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Choices built from instance nodes: the nodeset gives the nodes, and the label and value
 * expressions, evaluated at each node, give a choice's texts.
 */
public class ItemsetBinding {
	public IConditionExpr nodesetExpr;
	/** Label and value expressions, relative to each node of the nodeset. */
	public IConditionExpr labelExpr;
	public IConditionExpr valueExpr;
	/** The value path's reference. */
	public TreeReference valueRef;
	/** Copy mode (copying whole nodes into the question) is not offered by the parser. */
	public boolean copyMode;
	private TreeReference destRef;
	private IConditionExpr relativeValue;
	private Vector<SelectChoice> choices;

	public TreeReference getDestRef() {
		return destRef;
	}

	public IConditionExpr getRelativeValue() {
		return relativeValue;
	}

	public Vector<SelectChoice> getChoices() {
		return choices;
	}

	/**
	 * Stores the given Vector itself, not a copy, so later changes made by the caller show here.
	 */
	public void setChoices(Vector<SelectChoice> choices) {
		this.choices = choices;
	}

	/**
	 * Afterwards getChoices returns null rather than an empty Vector, so callers must check for
	 * null.
	 */
	public void clearChoices() {
		this.choices = null;
	}
}
