/*
 * Holds one control's bound reference, its control type, its label, hint and action texts, and its
 * choices: either fixed ones added one by one or an ItemsetBinding for choices built from the
 * instance.
 */
package org.elrovex.core.model;

import java.util.Vector;

import org.elrovex.core.model.instance.TreeReference;

/**
 * A body control bound to one instance node: its control type, texts and choices.
 */
public class QuestionDef implements IFormElement {
	private TreeReference bind;
	private int controlType;
	public String textID;
	public String labelInnerText;
	public String helpTextID;
	/** "" without a hint: the table views read it as text */
	public String helpText = "";
	public String actionParamTextID;
	public String actionParamText;
	public String actionBtnTextID;
	public String actionBtnText;
	/**
	 * Fixed choices in the order addSelectChoice received them; starts empty, and getChoices
	 * returns this live Vector.
	 */
	private Vector<SelectChoice> choices = new Vector<SelectChoice>();
	private ItemsetBinding dynamicChoices;

	public QuestionDef(TreeReference bind, int controlType) {
		this.bind = bind;
		this.controlType = controlType;
	}

	public int getControlType() {
		return controlType;
	}

	public TreeReference getBind() {
		return bind;
	}

	/**
	 * A new empty Vector on each call, so a question never has children and adding to the result
	 * changes nothing.
	 */
	public Vector<IFormElement> getChildren() {
		return new Vector<IFormElement>();
	}

	public String getTextID() {
		return textID;
	}

	public String getLabelInnerText() {
		return labelInnerText;
	}

	public String getHelpTextID() {
		return helpTextID;
	}

	public String getHelpText() {
		return helpText;
	}

	public String getActionParamTextID() {
		return actionParamTextID;
	}

	public String getActionParamText() {
		return actionParamText;
	}

	public String getActionBtnTextID() {
		return actionBtnTextID;
	}

	public String getActionBtnText() {
		return actionBtnText;
	}

	public Vector<SelectChoice> getChoices() {
		return choices;
	}

	public void addSelectChoice(SelectChoice choice) {
		choices.addElement(choice);
	}

	public ItemsetBinding getDynamicChoices() {
		return dynamicChoices;
	}

	/**
	 * Null means the question has no dynamic choices; the fixed list is kept either way.
	 */
	public void setDynamicChoices(ItemsetBinding itemset) {
		this.dynamicChoices = itemset;
	}
}
