/*
 * Logical and/or node: op picks the operator, the operands come from XPathBinaryOpExpr, and each
 * side's value becomes a Boolean through XPathFuncExpr.toBoolean. Serialization writes op ahead of
 * the operands.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * "and" / "or"; the second operand is evaluated only when it decides.
 */
public class XPathBoolExpr extends XPathBinaryOpExpr {
	public static final int AND = 0;
	public static final int OR = 1;

	public int op;

	public XPathBoolExpr() {
	}

	public XPathBoolExpr(int op, XPathExpression a, XPathExpression b) {
		super(a, b);
		this.op = op;
	}

	public Object eval(FormInstance model, EvaluationContext evalContext) {
		boolean aval = XPathFuncExpr.toBoolean(a.eval(model, evalContext)).booleanValue();
		// aval == (op == OR) holds exactly when the left side already decides: OR with a true left
		// returns true, and any op other than OR with a false left returns false. Otherwise the
		// result is the right side's boolean; e.g. AND with a left of "x" (true, as non-empty
		// text) returns toBoolean(b).
		if (aval == (op == OR)) {
			return new Boolean(aval);
		}
		return XPathFuncExpr.toBoolean(b.eval(model, evalContext));
	}

	public String toString() {
		return super.toString(op == AND ? "and" : "or");
	}

	public boolean equals(Object o) {
		// A same-class check comes first, so an "and" never equals a comparison with the same
		// operands.
		return o instanceof XPathBoolExpr && super.equals(o) && op == ((XPathBoolExpr) o).op;
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// op is read before the operands to match the order writeExternal writes them.
		op = ExtUtil.readInt(in);
		super.readExternal(in, pf);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, op);
		super.writeExternal(out);
	}
}
