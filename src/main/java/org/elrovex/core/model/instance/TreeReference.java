/*
 * Represents a path into the instance tree as parallel vectors of step names, multiplicities and
 * predicate lists, plus refLevel, which is REF_ABSOLUTE or the count of leading ".." steps. add
 * and removeLastLevel grow and shrink the three vectors together, so a step has the same index in
 * each. contextualize joins a relative path onto an absolute context and binds unbound steps to
 * the context's instances; genericize removes those bindings. equals, hashCode and toString ignore
 * predicates, and predicates are serialized with type tags.
 */
package org.elrovex.core.model.instance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapList;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.xpath.expr.XPathExpression;

/**
 * A path to instance nodes: absolute ("/data/grp/q", level 0 is the root element) or relative
 * (a number of ".." steps, then names). Each step has a name ("*" for any, "@name" for an
 * attribute), a multiplicity (the repeat instance; INDEX_UNBOUND for all or the only one,
 * INDEX_TEMPLATE for the repeat template) and optional XPath predicates.
 */
public class TreeReference implements Externalizable {
	public static final int INDEX_UNBOUND = -1;
	public static final int INDEX_TEMPLATE = -2;
	public static final int REF_ABSOLUTE = -1;

	/**
	 * REF_ABSOLUTE (-1) for an absolute path; otherwise the number of ".." steps, 0 for a path
	 * relative to the context node.
	 */
	private int refLevel;
	private Vector<String> names = new Vector<String>();
	private Vector<Integer> multiplicities = new Vector<Integer>();
	private Vector<Vector<XPathExpression>> predicates = new Vector<Vector<XPathExpression>>();

	/** A relative reference to the context node itself ("."). */
	public TreeReference() {
	}

	public static TreeReference rootRef() {
		// Gives an absolute reference with no steps; getRef appends one step per level starting
		// from it.
		TreeReference ref = new TreeReference();
		ref.refLevel = REF_ABSOLUTE;
		return ref;
	}

	public int getRefLevel() {
		return refLevel;
	}

	public boolean isAbsolute() {
		return refLevel == REF_ABSOLUTE;
	}

	public int size() {
		return names.size();
	}

	public String getName(int level) {
		return names.elementAt(level);
	}

	public int getMultiplicity(int level) {
		return multiplicities.elementAt(level).intValue();
	}

	public void setMultiplicity(int level, int mult) {
		multiplicities.setElementAt(new Integer(mult), level);
	}

	/** The predicates of a step, or null. */
	public Vector<XPathExpression> getPredicates(int level) {
		return predicates.elementAt(level);
	}

	public void setPredicates(int level, Vector<XPathExpression> preds) {
		predicates.setElementAt(preds, level);
	}

	public void add(String name, int mult) {
		names.addElement(name);
		multiplicities.addElement(new Integer(mult));
		predicates.addElement(null);
	}

	/** Goes one step up: drops the last step, or adds a ".." to a relative reference without steps. */
	public void removeLastLevel() {
		if (size() == 0) {
			if (!isAbsolute()) {
				refLevel++;
			}
		} else {
			names.removeElementAt(size() - 1);
			// size() already fell by one when the name was removed, so here it indexes the last
			// multiplicity and predicate entry.
			multiplicities.removeElementAt(size());
			predicates.removeElementAt(size());
		}
	}

	public TreeReference clone() {
		TreeReference ref = new TreeReference();
		ref.refLevel = refLevel;
		ref.names = new Vector<String>(names);
		ref.multiplicities = new Vector<Integer>(multiplicities);
		// New vectors let the clone's steps change on their own; the predicate lists themselves
		// are shared.
		ref.predicates = new Vector<Vector<XPathExpression>>(predicates);
		return ref;
	}

	/**
	 * This reference seen from an absolute context: a relative one is joined to the context, and
	 * unbound steps on the context's path (without predicates) take the context's instances, so
	 * "/data/rep/b" within "/data/rep[2]/a" means "/data/rep[2]/b". Null when the relative steps
	 * go above the root.
	 */
	public TreeReference contextualize(TreeReference context) {
		if (context == null || !context.isAbsolute()) {
			return clone();
		}
		TreeReference ref;
		if (isAbsolute()) {
			ref = clone();
		} else {
			// Each ".." drops one context step; e.g. "../../../x" against /data/a has three steps
			// to drop but only two, so the result is null.
			if (refLevel > context.size()) {
				return null;
			}
			ref = context.clone();
			// E.g. "../b" against /data/rep[2]/a drops a and then appends b, giving
			// /data/rep[2]/b.
			for (int i = 0; i < refLevel; i++) {
				ref.removeLastLevel();
			}
			for (int i = 0; i < size(); i++) {
				ref.names.addElement(getName(i));
				ref.multiplicities.addElement(multiplicities.elementAt(i));
				ref.predicates.addElement(getPredicates(i));
			}
		}
		// Only the shared prefix with matching names is bound; binding stops at the first name
		// that differs, and steps that carry predicates keep their own filtering.
		for (int i = 0; i < ref.size() && i < context.size() && ref.getName(i).equals(context.getName(i)); i++) {
			if (ref.getMultiplicity(i) == INDEX_UNBOUND && ref.getPredicates(i) == null) {
				ref.setMultiplicity(i, context.getMultiplicity(i));
			}
		}
		return ref;
	}

	/** A copy with every step unbound and no predicates: the reference of all such nodes. */
	public TreeReference genericize() {
		TreeReference ref = clone();
		for (int i = 0; i < size(); i++) {
			ref.setMultiplicity(i, INDEX_UNBOUND);
			ref.setPredicates(i, null);
		}
		return ref;
	}

	public boolean equals(Object o) {
		if (!(o instanceof TreeReference)) {
			return false;
		}
		TreeReference ref = (TreeReference) o;
		// Predicates are left out of equality, and hashCode uses the same fields, so references
		// that differ only in predicates act as one key in hash tables.
		return refLevel == ref.refLevel && names.equals(ref.names) && multiplicities.equals(ref.multiplicities);
	}

	public int hashCode() {
		return refLevel + 31 * names.hashCode() + 17 * multiplicities.hashCode();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < refLevel; i++) {
			sb.append(i == 0 ? ".." : "/..");
		}
		for (int i = 0; i < size(); i++) {
			if (isAbsolute() || i > 0 || refLevel > 0) {
				sb.append("/");
			}
			sb.append(getName(i));
			int mult = getMultiplicity(i);
			if (mult == INDEX_TEMPLATE) {
				sb.append("[@template]");
			} else if (mult >= 0) {
				// Multiplicities print 1-based, so instance 0 shows as [1], and unbound steps
				// print bare; e.g. refLevel 2 with step a gives "../../a".
				sb.append("[" + (mult + 1) + "]");
			}
		}
		return sb.length() == 0 ? (isAbsolute() ? "/" : ".") : sb.toString();
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		refLevel = ExtUtil.readInt(in);
		int n = ExtUtil.readInt(in);
		for (int i = 0; i < n; i++) {
			add(ExtUtil.readString(in), ExtUtil.readInt(in));
			if (ExtUtil.readBool(in)) {
				// setPredicates at index i works because add has just appended step i.
				setPredicates(i, (Vector<XPathExpression>) ExtUtil.read(in, new ExtWrapList(new ExtWrapTagged()), pf));
			}
		}
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, refLevel);
		ExtUtil.writeNumeric(out, size());
		for (int i = 0; i < size(); i++) {
			ExtUtil.writeString(out, getName(i));
			ExtUtil.writeNumeric(out, getMultiplicity(i));
			// A flag ahead of each step's predicates lets readExternal leave absent lists as null.
			ExtUtil.writeBool(out, getPredicates(i) != null);
			if (getPredicates(i) != null) {
				ExtUtil.write(out, new ExtWrapList(getPredicates(i), new ExtWrapTagged()));
			}
		}
	}
}
