/*
 * Holds an expression, the context it was written at and the target references its result goes to,
 * and leaves evaluating and applying to subclasses. eval gives a result, then apply takes it for
 * each concrete target, and getTriggers gives the absolute generic references whose changes should
 * rerun it. Fields serialize as the tagged expression, the context reference and the target list,
 * in that order.
 */
package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapList;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * An expression whose result is applied to target nodes whenever a node it depends on changes:
 * a condition (relevant, readonly, required) or a calculation. The form decides when and for
 * which concrete targets it runs.
 */
public abstract class Triggerable implements Externalizable {
	public IConditionExpr expr;
	/** The node the expression was written at; its relative paths start there. */
	public TreeReference contextRef;
	/**
	 * Keeps insertion order with no duplicates when filled through addTarget; getTargets returns
	 * this live Vector.
	 */
	public Vector<TreeReference> targets = new Vector<TreeReference>();

	public Triggerable() {
	}

	public Triggerable(IConditionExpr expr, TreeReference contextRef) {
		this.expr = expr;
		this.contextRef = contextRef;
	}

	public abstract Object eval(FormInstance instance, EvaluationContext ec);

	/** Applies a result of eval to one concrete target node. */
	public abstract void apply(TreeReference ref, Object result, FormInstance instance, FormDef f);

	public void addTarget(TreeReference target) {
		// Equal references, judged by equals, are kept once.
		if (!targets.contains(target)) {
			targets.addElement(target);
		}
	}

	public Vector<TreeReference> getTargets() {
		return targets;
	}

	/** The generic absolute references of the nodes the expression reads. */
	public Vector<TreeReference> getTriggers() {
		Vector<TreeReference> triggers = new Vector<TreeReference>();
		Vector<TreeReference> refs = expr.getTriggers();
		for (int i = 0; i < refs.size(); i++) {
			// A relative reference is contextualized against contextRef; one that yields null is
			// dropped.
			TreeReference ref = refs.elementAt(i).contextualize(contextRef);
			// Duplicates are judged after genericizing, so two reads that genericize to the same
			// reference give one trigger.
			if (ref != null && !triggers.contains(ref.genericize())) {
				triggers.addElement(ref.genericize());
			}
		}
		return triggers;
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		expr = (IConditionExpr) ExtUtil.read(in, new ExtWrapTagged(), pf);
		contextRef = (TreeReference) ExtUtil.read(in, TreeReference.class, pf);
		// Replaces the target list with the one read, so targets added before reading are lost.
		targets = (Vector<TreeReference>) ExtUtil.read(in, new ExtWrapList(TreeReference.class), pf);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.write(out, new ExtWrapTagged(expr));
		ExtUtil.write(out, contextRef);
		ExtUtil.write(out, new ExtWrapList(targets));
	}
}
