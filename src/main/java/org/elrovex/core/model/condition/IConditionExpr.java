package org.elrovex.core.model.condition;

import java.util.Vector;

import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.Externalizable;

/**
 * An expression of a bind or a control (condition, calculation, constraint, itemset nodeset).
 */
public interface IConditionExpr extends Externalizable {
	/** The result as a boolean. */
	public boolean eval(FormInstance model, EvaluationContext evalContext);

	/** The result as it is: Boolean, Double, String, Date or an answer. */
	public Object evalRaw(FormInstance model, EvaluationContext evalContext);

	/** The result as text. */
	public String evalReadable(FormInstance model, EvaluationContext evalContext);

	/** The references of the nodes a path expression selects. */
	public Vector<TreeReference> evalNodeset(FormInstance model, EvaluationContext evalContext);

	/** The references of the nodes whose values the result depends on (relative ones as written). */
	public Vector<TreeReference> getTriggers();
}
