/*
 * Models one node of the form's data tree: its name and instance number, its parent, its children
 * and attribute nodes, its answer, its relevant, enabled and required state, and the many public
 * bind settings the app reads. addChild and removeChild keep instances of the same name grouped
 * and numbered, and the state setters tell registered FormElementStateListeners about changes.
 * getRef rebuilds the node's absolute path from its ancestors. deepCopy makes detached copies, and
 * populate loads saved answers into a copy of the form's instance, expanding repeats from their
 * templates.
 */
package org.elrovex.core.model.instance;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.xform.util.XFormAnswerDataParser;

/**
 * A node of the instance tree: its value, the state its binds give it, and the form's settings
 * for the field. Repeat templates stay among the children, with multiplicity INDEX_TEMPLATE.
 * Nodes are compared by identity.
 */
public class TreeElement implements Cloneable {
	private String name;
	private int multiplicity;
	/**
	 * Null at the root and on new or copied nodes until addChild or setAttribute links them;
	 * removeChild sets it back to null.
	 */
	private TreeElement parent;
	private Vector<TreeElement> children = new Vector<TreeElement>();
	private Vector<TreeElement> attributes = new Vector<TreeElement>();
	private IAnswerData value;
	/**
	 * Holds only this node's own flag; isRelevant and isEnabled also check the ancestors.
	 */
	private boolean relevant = true;
	private boolean enabled = true;
	private Constraint constraint;
	private Lookup lookup;
	/**
	 * Created on the first registration, so nodes without observers carry no list.
	 */
	private Vector<FormElementStateListener> observers;

	// bind settings
	public int dataType;
	/**
	 * setRequired notifies observers when this changes; assigning the field directly does not.
	 */
	public boolean required;
	public String inputType;
	public boolean bIsSearchUndValue;
	public String hintLink;
	public boolean dispMobile;
	public boolean hideInMobile;
	public String category;
	public boolean autoStamp;
	public double gpsMinError;
	public double gpsMaxError;
	public int decPlace;
	public boolean bCalculate;
	public boolean bUseCheckList;
	public boolean bEquallySpaceColumns;
	public boolean bUseCurrentcySymbol;
	public String currentcySymbol;
	public boolean bNoFillDestination;
	public int action = -1;
	public String imageJustification = "left";
	public boolean useImage;
	public boolean useDispOnly;
	public boolean showAsHM;
	public boolean sortLookupList;
	public boolean limitToList;
	public boolean militaryTime;
	public boolean allowImgSel;
	public boolean dispNFCBtn;
	public boolean scoreTable;
	public boolean jllGridTable;
	public int jllGridTableColumns;
	public boolean jumpOverChkLst;
	public boolean dispChkLstCol;
	public boolean autoReturnToFormView;
	public boolean actionParamAutostamp;

	public TreeElement(String name, int multiplicity) {
		this.name = name;
		this.multiplicity = multiplicity;
	}

	public String getName() {
		return name;
	}

	public int getMult() {
		return multiplicity;
	}

	public void setMult(int multiplicity) {
		this.multiplicity = multiplicity;
	}

	public TreeElement getParent() {
		return parent;
	}

	public int getNumChildren() {
		return children.size();
	}

	public TreeElement getChildAt(int i) {
		return children.elementAt(i);
	}

	/**
	 * Needs an exact match on name and multiplicity: pass INDEX_TEMPLATE to get a repeat's
	 * template, or 0 for a child that is not repeated.
	 */
	public TreeElement getChild(String name, int multiplicity) {
		for (int i = 0; i < children.size(); i++) {
			TreeElement child = children.elementAt(i);
			if (child.name.equals(name) && child.multiplicity == multiplicity) {
				return child;
			}
		}
		return null;
	}

	/** The children of this name, templates included, in document order. */
	public Vector<TreeElement> getChildrenWithName(String name) {
		Vector<TreeElement> v = new Vector<TreeElement>();
		for (int i = 0; i < children.size(); i++) {
			if (children.elementAt(i).name.equals(name)) {
				v.addElement(children.elementAt(i));
			}
		}
		return v;
	}

	/** The number of instances of this name, templates not counted. */
	public int getChildMultiplicity(String name) {
		int n = 0;
		for (int i = 0; i < children.size(); i++) {
			// The test multiplicity >= 0 leaves out the template and any other negative
			// multiplicity.
			if (children.elementAt(i).name.equals(name) && children.elementAt(i).multiplicity >= 0) {
				n++;
			}
		}
		return n;
	}

	/** Adds the child after the last child of the same name, or at the end. */
	public void addChild(TreeElement child) {
		// Inserting right after the last child of the same name keeps a repeat's instances and
		// template together; the child's multiplicity stays as the caller set it.
		int at = children.size();
		for (int i = 0; i < children.size(); i++) {
			if (children.elementAt(i).name.equals(child.name)) {
				at = i + 1;
			}
		}
		child.parent = this;
		children.insertElementAt(child, at);
	}

	/** Removes the child; the later instances of the same name move down by one. */
	public void removeChild(TreeElement child) {
		// A node that is not a child of this one is ignored and nothing is renumbered.
		if (!children.removeElement(child)) {
			return;
		}
		child.parent = null;
		for (int i = 0; i < children.size(); i++) {
			TreeElement e = children.elementAt(i);
			// Renumbering closes the gap: removing instance 1 of 0, 1, 2 turns 2 into 1. Removing
			// a template, whose multiplicity is negative, renumbers nothing.
			if (e.name.equals(child.name) && child.multiplicity >= 0 && e.multiplicity > child.multiplicity) {
				e.multiplicity--;
			}
		}
	}

	public boolean isLeaf() {
		return children.size() == 0;
	}

	public boolean isChildable() {
		return children.size() > 0;
	}

	public IAnswerData getValue() {
		return value;
	}

	/** Sets the value (null clears it) and tells the observers; fires no triggers. True if the text changed. */
	public boolean setValue(IAnswerData value) {
		// Change is judged by display text, so a new object with the same text returns false;
		// observers are told in every case.
		String before = this.value == null ? null : this.value.getDisplayText();
		String after = value == null ? null : value.getDisplayText();
		this.value = value;
		notifyObservers(FormElementStateListener.CHANGE_DATA);
		return before == null ? after != null : !before.equals(after);
	}

	public boolean setAnswer(IAnswerData answer) {
		return setValue(answer);
	}

	/** Relevant when its own bind allows and every ancestor is relevant. */
	public boolean isRelevant() {
		// Recurses up the parents, so a group that is not relevant makes all its descendants not
		// relevant without touching their own flags.
		return relevant && (parent == null || parent.isRelevant());
	}

	public void setRelevant(boolean relevant) {
		// Unlike setValue, this tells observers only about real changes.
		if (this.relevant != relevant) {
			this.relevant = relevant;
			notifyObservers(FormElementStateListener.CHANGE_RELEVANT);
		}
	}

	/** Enabled (not read-only) when its own bind allows and every ancestor is enabled. */
	public boolean isEnabled() {
		return enabled && (parent == null || parent.isEnabled());
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			notifyObservers(FormElementStateListener.CHANGE_ENABLED);
		}
	}

	public void setRequired(boolean required) {
		if (this.required != required) {
			this.required = required;
			notifyObservers(FormElementStateListener.CHANGE_REQUIRED);
		}
	}

	public Constraint getConstraint() {
		return constraint;
	}

	public void setConstraint(Constraint constraint) {
		this.constraint = constraint;
	}

	public Lookup getLookup() {
		return lookup;
	}

	public void setLookup(Lookup lookup) {
		this.lookup = lookup;
	}

	/** The absolute reference of this node, with its instance numbers. */
	public TreeReference getRef() {
		TreeReference ref;
		if (parent == null) {
			ref = TreeReference.rootRef();
		} else {
			// Recursing to the root builds a fresh reference on each call, then appends this
			// node's step.
			ref = parent.getRef();
		}
		if (parent != null && parent.attributes.contains(this)) {
			// Attributes become "@name" steps with INDEX_UNBOUND, the form that resolveReference
			// and expand look for.
			ref.add("@" + name, TreeReference.INDEX_UNBOUND);
		} else {
			ref.add(name, multiplicity);
		}
		return ref;
	}

	public void setAttribute(String name, String value) {
		TreeElement attr = getAttribute(name);
		if (attr == null) {
			// A new attribute node gets multiplicity 0 and this node as parent; setting an
			// attribute never notifies observers.
			attr = new TreeElement(name, 0);
			attr.parent = this;
			attributes.addElement(attr);
		}
		attr.value = new StringData(value);
	}

	/** The attribute as a node (for XPath's @name), or null. */
	public TreeElement getAttribute(String name) {
		for (int i = 0; i < attributes.size(); i++) {
			if (attributes.elementAt(i).name.equals(name)) {
				return attributes.elementAt(i);
			}
		}
		return null;
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	public String getAttributeName(int i) {
		return attributes.elementAt(i).name;
	}

	public String getAttributeValue(int i) {
		return attributes.elementAt(i).value.getDisplayText();
	}

	public void registerStateObserver(FormElementStateListener qsl) {
		if (observers == null) {
			observers = new Vector<FormElementStateListener>();
		}
		if (!observers.contains(qsl)) {
			observers.addElement(qsl);
		}
	}

	public void unregisterStateObserver(FormElementStateListener qsl) {
		if (observers != null) {
			observers.removeElement(qsl);
		}
	}

	private void notifyObservers(int changeFlags) {
		if (observers != null) {
			for (int i = 0; i < observers.size(); i++) {
				observers.elementAt(i).formElementStateChanged(this, changeFlags);
			}
		}
	}

	/** A copy of this subtree with every setting and value; templates only if includeTemplates. */
	public TreeElement deepCopy(boolean includeTemplates) {
		TreeElement copy;
		try {
			// Object.clone copies every field, including the public bind settings, and copies
			// constraint and lookup by reference; the lines below then detach parent, observers,
			// value, children and attributes.
			copy = (TreeElement) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		copy.parent = null;
		copy.observers = null;
		copy.value = value == null ? null : value.clone();
		copy.children = new Vector<TreeElement>();
		copy.attributes = new Vector<TreeElement>();
		for (int i = 0; i < attributes.size(); i++) {
			// Attributes are rebuilt through setAttribute, so each copy owns new attribute nodes
			// holding the same text.
			copy.setAttribute(getAttributeName(i), getAttributeValue(i));
		}
		for (int i = 0; i < children.size(); i++) {
			TreeElement child = children.elementAt(i);
			if (includeTemplates || child.multiplicity != TreeReference.INDEX_TEMPLATE) {
				// addChild makes the copy the parent of the copied child and keeps the child's
				// multiplicity.
				copy.addChild(child.deepCopy(includeTemplates));
			}
		}
		return copy;
	}

	/**
	 * Fills this subtree (a copy of the form's instance, with templates) from a saved instance of
	 * the same form, whose leaves hold their text as StringData. Each repeat gets as many
	 * instances, made from its template, as the saved data has; leaf texts are read by the data
	 * type of this form's node.
	 */
	public void populate(TreeElement incoming, FormDef f) {
		if (isLeaf()) {
			IAnswerData in = incoming.getValue();
			// Leaf text is parsed again by this node's dataType, so the answer's class follows the
			// form rather than the saved data; a saved leaf with no value clears this one.
			setValue(in == null ? null : XFormAnswerDataParser.getAnswerData(in.getDisplayText(), dataType));
			return;
		}
		// Iterates over a snapshot, because the repeat handling below removes and inserts
		// children.
		Vector<TreeElement> own = new Vector<TreeElement>(children);
		for (int i = 0; i < own.size(); i++) {
			TreeElement child = own.elementAt(i);
			if (child.multiplicity == TreeReference.INDEX_TEMPLATE) {
				Vector<TreeElement> existing = getChildrenWithName(child.name);
				for (int j = 0; j < existing.size(); j++) {
					if (existing.elementAt(j).multiplicity >= 0) {
						// Removed directly from the list instead of through removeChild, so
						// nothing is renumbered; the new instances are numbered from 0 below.
						children.removeElement(existing.elementAt(j));
					}
				}
				Vector<TreeElement> saved = incoming.getChildrenWithName(child.name);
				for (int k = 0; k < saved.size(); k++) {
					// Each saved instance gets a fresh copy of the template, with its inner
					// templates kept so nested repeats can expand in turn, numbered k from 0 in
					// saved order.
					TreeElement instance = child.deepCopy(true);
					instance.multiplicity = k;
					addChild(instance);
					instance.populate(saved.elementAt(k), f);
				}
			} else if (getChild(child.name, TreeReference.INDEX_TEMPLATE) == null) {
				// Children that are not repeated are matched by name and multiplicity; one missing
				// from the saved data keeps its current value.
				TreeElement saved = incoming.getChild(child.name, child.multiplicity);
				if (saved != null) {
					child.populate(saved, f);
				}
			}
		}
	}

	public int getAction() {
		return action;
	}

	public String getImageJustification() {
		return imageJustification;
	}

	public boolean isUseImage() {
		return useImage;
	}

	public boolean isUseDispOnly() {
		return useDispOnly;
	}

	public boolean isShowAsHM() {
		return showAsHM;
	}

	public boolean isSortLookupList() {
		return sortLookupList;
	}

	public boolean isLimitToList() {
		return limitToList;
	}

	public boolean isMilitaryTime() {
		return militaryTime;
	}

	public boolean isAllowImgSel() {
		return allowImgSel;
	}

	public boolean isDispNFCBtn() {
		return dispNFCBtn;
	}

	public boolean isScoreTable() {
		return scoreTable;
	}

	public boolean isJLLGridTable() {
		return jllGridTable;
	}

	public int getJLLGridTableColumns() {
		return jllGridTableColumns;
	}

	public boolean isJumpOverChkLst() {
		return jumpOverChkLst;
	}

	public boolean isDispChkLstCol() {
		return dispChkLstCol;
	}

	public boolean isAutoReturnToFormView() {
		return autoReturnToFormView;
	}

	public boolean isActionParamAutostamp() {
		return actionParamAutostamp;
	}
}
