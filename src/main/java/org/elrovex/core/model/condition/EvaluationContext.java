/*
 * Carries the context node, the original context for current(), and the constraint flag and
 * candidate answer, passing the last three on to every nested context built from it.
 */
package org.elrovex.core.model.condition;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Where an expression is evaluated: the context node that relative paths start from, and the
 * node current() gives (the context the outermost expression started from). For a constraint,
 * "." is the candidate answer instead of the node's stored value.
 */
public class EvaluationContext {
	private TreeReference contextNode;
	private TreeReference original;
	public boolean isConstraint;
	public IAnswerData candidateValue;

	/** The root context. */
	public EvaluationContext() {
		contextNode = TreeReference.rootRef();
	}

	/**
	 * A nested context: the new contextRef is where relative paths start, while the original is
	 * inherited from base, so current() keeps pointing at the outermost starting node.
	 */
	public EvaluationContext(EvaluationContext base, TreeReference contextRef) {
		contextNode = contextRef;
		original = base == null ? null : base.getOriginalContext();
		// With no base, or a base whose original is empty (size 0), the new contextRef becomes the
		// original.
		if (original == null || original.size() == 0) {
			original = contextRef;
		}
		if (base != null) {
			isConstraint = base.isConstraint;
			candidateValue = base.candidateValue;
		}
	}

	public TreeReference getContextRef() {
		return contextNode;
	}

	public TreeReference getOriginalContext() {
		// A context built by the no-argument constructor has no original and reports its root
		// context node instead.
		return original == null ? contextNode : original;
	}
}
