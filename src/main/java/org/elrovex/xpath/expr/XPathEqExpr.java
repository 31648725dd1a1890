/*
 * Equality node: it evaluates both sides, chooses one comparison kind from the types present, and
 * flips the match when equal is false. The kind with the highest priority that either side has
 * wins, and the other side is converted to it.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * "=" / "!=": compared as booleans if either side is one, else as dates if either side is a
 * date, else as numbers if either side is one, else as text.
 */
public class XPathEqExpr extends XPathBinaryOpExpr {
	public boolean equal;

	public XPathEqExpr() {
	}

	public XPathEqExpr(boolean equal, XPathExpression a, XPathExpression b) {
		super(a, b);
		this.equal = equal;
	}

	public Object eval(FormInstance model, EvaluationContext evalContext) {
		Object aval = a.eval(model, evalContext);
		Object bval = b.eval(model, evalContext);
		boolean eq;
		// Boolean beats every other type: true = "x" holds because non-empty text converts to
		// true, and 1 = true holds because a non-zero number does.
		if (aval instanceof Boolean || bval instanceof Boolean) {
			eq = XPathFuncExpr.toBoolean(aval).equals(XPathFuncExpr.toBoolean(bval));
		} else if (aval instanceof Date || bval instanceof Date) {
			// Dates compare by day count after toDate and toNumeric on both sides, so a plain date
			// matches ISO-8601 date text for the same day.
			eq = XPathFuncExpr.toNumeric(XPathFuncExpr.toDate(aval)).doubleValue() == XPathFuncExpr.toNumeric(XPathFuncExpr.toDate(bval)).doubleValue();
		} else if (aval instanceof Double || bval instanceof Double) {
			// With one Double the other side is parsed as a number, so "1.50" = 1.5 holds, while
			// the two texts "1.50" and "1.5" fall through to the text branch and differ.
			eq = XPathFuncExpr.toNumeric(aval).doubleValue() == XPathFuncExpr.toNumeric(bval).doubleValue();
		} else {
			// Text comparison is exact and case-sensitive; an empty path value is "" here.
			eq = XPathFuncExpr.toString(aval).equals(XPathFuncExpr.toString(bval));
		}
		// equal == eq yields eq for "=" and its negation for "!=".
		return new Boolean(equal == eq);
	}

	public String toString() {
		return super.toString(equal ? "==" : "!=");
	}

	public boolean equals(Object o) {
		return o instanceof XPathEqExpr && super.equals(o) && equal == ((XPathEqExpr) o).equal;
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// The flag is read before the operands, matching writeExternal.
		equal = ExtUtil.readBool(in);
		super.readExternal(in, pf);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeBool(out, equal);
		super.writeExternal(out);
	}
}
