/*
 * Path node: it contextualizes its stored reference against the evaluation context, asks the form
 * instance to expand it into matching node references, and reads the first node's answer. getValue
 * turns a stored answer into an XPath value and is shared with XPathFuncExpr's sum and
 * conversions. getTriggers reports the reference plus the paths inside its predicates, rebased
 * onto the step each predicate filters.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A location path: absolute, relative to the context node, or (fromCurrent) relative to the node
 * current() gives. Its value is the value of the first node it selects, "" when none.
 */
public class XPathPathExpr extends XPathExpression {
	/**
	 * The reference as parsed; relative ones are resolved again on each evaluation and ref itself
	 * is never changed here.
	 */
	private TreeReference ref;
	private boolean fromCurrent;

	public XPathPathExpr() {
	}

	public XPathPathExpr(TreeReference ref, boolean fromCurrent) {
		this.ref = ref;
		this.fromCurrent = fromCurrent;
	}

	public TreeReference getReference() {
		return ref;
	}

	private TreeReference resolve(EvaluationContext ec) {
		// fromCurrent anchors on the context's original context, otherwise on its current context
		// reference.
		return ref.contextualize(fromCurrent ? ec.getOriginalContext() : ec.getContextRef());
	}

	public Object eval(FormInstance model, EvaluationContext evalContext) {
		TreeReference r = resolve(evalContext);
		// While a constraint is checked, a path that resolves to the node under check reads
		// evalContext.candidateValue instead of the model, so the constraint sees the value being
		// tested.
		if (evalContext.isConstraint && r != null && r.equals(evalContext.getOriginalContext())) {
			return getValue(evalContext.candidateValue);
		}
		Vector<TreeReference> nodes = model.expandReference(r, false, evalContext);
		// Only the first match counts; no match gives "", so an unanswered or missing node reads
		// as empty text.
		TreeElement node = nodes.size() == 0 ? null : model.resolveReference(nodes.elementAt(0));
		return node == null ? "" : getValue(node.getValue());
	}

	/** The references of all nodes the path selects. */
	public Vector<TreeReference> evalNodeset(FormInstance model, EvaluationContext evalContext) {
		// All matches, for count and sum; the same resolve step as eval, without the constraint
		// shortcut.
		return model.expandReference(resolve(evalContext), false, evalContext);
	}

	/**
	 * An answer as an XPath value: numbers as Double, dates as a copy (DateTime for a date-time),
	 * anything else as its text; "" for no answer.
	 */
	public static Object getValue(IAnswerData data) {
		if (data == null) {
			return "";
		}
		Object v = data.getValue();
		// Order matters: a number answer becomes a Double first, and DateTimeData is checked
		// before plain Date because its value is also a Date and must come back as a DateTime,
		// which keeps the time in toNumeric and toString.
		if (v instanceof Number) {
			return new Double(((Number) v).doubleValue());
		} else if (data instanceof DateTimeData) {
			return new DateTime(((Date) v).getTime());
		} else if (v instanceof Date) {
			// A plain date value is returned as the same object the answer holds.
			return v;
		}
		return data.getDisplayText();
	}

	public void getTriggers(Vector<TreeReference> v) {
		// The reference itself is added once, as written; contains relies on TreeReference.equals.
		if (!v.contains(ref)) {
			v.addElement(ref);
		}
		for (int i = 0; i < ref.size(); i++) {
			Vector<XPathExpression> preds = ref.getPredicates(i);
			for (int p = 0; preds != null && p < preds.size(); p++) {
				// paths in a predicate start at the step's node
				Vector<TreeReference> inner = new Vector<TreeReference>();
				preds.elementAt(p).getTriggers(inner);
				for (int j = 0; j < inner.size(); j++) {
					TreeReference t = inner.elementAt(j);
					// Relative predicate paths are rebased: the clone is cut back to steps 0..i,
					// then getRefLevel more levels are removed for leading parent steps, then the
					// path's own steps are appended. E.g. for /data/item[../flag = 1]/x, at i = 1
					// a predicate path with ref level 1 and the single step flag becomes
					// /data/flag.
					if (!t.isAbsolute()) {
						TreeReference step = ref.clone();
						for (int k = ref.size() - 1; k > i; k--) {
							step.removeLastLevel();
						}
						for (int k = 0; k < t.getRefLevel(); k++) {
							step.removeLastLevel();
						}
						for (int k = 0; k < t.size(); k++) {
							step.add(t.getName(k), t.getMultiplicity(k));
						}
						t = step;
					}
					// Absolute paths are added as they are, and duplicates are skipped.
					if (!v.contains(t)) {
						v.addElement(t);
					}
				}
			}
		}
	}

	public boolean equals(Object o) {
		// A current()-relative path and a plain relative path with the same steps are different.
		return o instanceof XPathPathExpr && ref.equals(((XPathPathExpr) o).ref) && fromCurrent == ((XPathPathExpr) o).fromCurrent;
	}

	public String toString() {
		return "{path-expr:" + (fromCurrent ? "current()/" : "") + ref + "}";
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// ref first, then fromCurrent, matching writeExternal.
		ref = (TreeReference) ExtUtil.read(in, TreeReference.class, pf);
		fromCurrent = ExtUtil.readBool(in);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.write(out, ref);
		ExtUtil.writeBool(out, fromCurrent);
	}
}
