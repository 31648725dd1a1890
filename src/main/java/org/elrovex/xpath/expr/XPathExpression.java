/*
 * Root type of the expression tree: every node evaluates against a form instance and an evaluation
 * context, and is Externalizable so a parsed tree can be stored and read back; getTriggers lets a
 * caller collect the paths an expression depends on.
 */
package org.elrovex.xpath.expr;

import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.Externalizable;

/**
 * A parsed XPath expression. eval gives a Boolean, Double, String or Date (a path gives the value
 * of its first node, "" when there is none).
 */
public abstract class XPathExpression implements Externalizable {

	public abstract Object eval(FormInstance model, EvaluationContext evalContext);

	/** Adds the references of the paths the expression reads (relative ones as written). */
	public void getTriggers(Vector<TreeReference> v) {
	}
}
