/*
 * Holds one node of a tree that callers build: a name, an optional form index or alternative text,
 * links to its parent and ordered children, and two display flags. The tree is built only through
 * addChild, which sets the parent link and the child list together. Readers walk it with
 * getNumChildren and getChildAt.
 */
package com.renvorio.doforms.android.utilities;

import java.util.Vector;

import org.elrovex.core.model.FormIndex;

/**
 * A node of the tree of the form that the tablet's full view is drawn from: a question or repeat
 * instance with its index, or a group node whose children are the instances. A node with no
 * children is a leaf, a repeat not opened yet among them (it has no index).
 */
public class TreeIndexElement {

	private String name;
	/**
	 * Null for nodes made by the one-argument or the String constructor until setValue is called.
	 */
	private FormIndex value;
	private String altValue;
	/**
	 * Null for the root; set only by addChild on the parent.
	 */
	private TreeIndexElement parent;
	private Vector<TreeIndexElement> children = new Vector<TreeIndexElement>();
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean table;
	private boolean useCheckList;

	public TreeIndexElement(String name) {
		this.name = name;
	}

	public TreeIndexElement(String name, FormIndex value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @param altValue the name of the group, shown while a repeat is entered
	 */
	public TreeIndexElement(String name, String altValue) {
		this.name = name;
		this.altValue = altValue;
	}

	public void addChild(TreeIndexElement child) {
		// The parent link is written on the child, so a node added under two parents reports only
		// the last as getParent while staying in both child lists.
		child.parent = this;
		children.addElement(child);
	}

	/**
	 * The flag (true for questions and repeat instances) changes nothing: every child is kept.
	 */
	public void addChild(TreeIndexElement child, boolean flag) {
		addChild(child);
	}

	public TreeIndexElement getParent() {
		return parent;
	}

	public TreeIndexElement getChildAt(int i) {
		return children.elementAt(i);
	}

	public int getNumChildren() {
		return children.size();
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public String getName() {
		return name;
	}

	public String getAltValue() {
		return altValue;
	}

	public FormIndex getValue() {
		return value;
	}

	public void setValue(FormIndex value) {
		this.value = value;
	}

	public boolean isTable() {
		return table;
	}

	public void setTable(boolean table) {
		this.table = table;
	}

	public boolean isUseCheckList() {
		return useCheckList;
	}

	public void setUseCheckList(boolean useCheckList) {
		this.useCheckList = useCheckList;
	}
}
