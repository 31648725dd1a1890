/*
 * Unary minus node: it evaluates its single operand, converts the value with
 * XPathFuncExpr.toNumeric and returns the negated double. Triggers, equality and serialization all
 * pass straight to that operand.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * Unary minus.
 */
public class XPathNumNegExpr extends XPathExpression {
	public XPathExpression a;

	public XPathNumNegExpr() {
	}

	public XPathNumNegExpr(XPathExpression a) {
		this.a = a;
	}

	public Object eval(FormInstance model, EvaluationContext evalContext) {
		// Values that aren't numbers negate through their conversion: true gives -1.0, "abc" gives
		// NaN, and a plain date gives minus its day count.
		return new Double(-XPathFuncExpr.toNumeric(a.eval(model, evalContext)).doubleValue());
	}

	public void getTriggers(Vector<TreeReference> v) {
		// Negation reads no paths of its own, so the operand's triggers are the whole set.
		a.getTriggers(v);
	}

	public boolean equals(Object o) {
		// Only the operands are compared, and a must be set.
		return o instanceof XPathNumNegExpr && a.equals(((XPathNumNegExpr) o).a);
	}

	public String toString() {
		return "{unop-expr:num-neg," + a + "}";
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// Reads the operand back the way writeExternal wrote it, as a tagged object, so its
		// concrete node type is restored.
		a = (XPathExpression) ExtUtil.read(in, new ExtWrapTagged(), pf);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.write(out, new ExtWrapTagged(a));
	}
}
