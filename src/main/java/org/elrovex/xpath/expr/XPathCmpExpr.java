/*
 * Ordering comparison node: both operands are evaluated, turned into dates when either is a Date,
 * then into doubles through XPathFuncExpr.toNumeric, and op picks the test. A plain date thus
 * compares by its whole day count and a DateTime by its day count plus the fraction of the day.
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
 * "<", ">", "<=", ">=": compared as numbers, or as dates if either side is a date.
 */
public class XPathCmpExpr extends XPathBinaryOpExpr {
	public static final int LT = 0;
	public static final int GT = 1;
	public static final int LTE = 2;
	public static final int GTE = 3;

	public int op;

	public XPathCmpExpr() {
	}

	public XPathCmpExpr(int op, XPathExpression a, XPathExpression b) {
		super(a, b);
		this.op = op;
	}

	public Object eval(FormInstance model, EvaluationContext evalContext) {
		Object aval = a.eval(model, evalContext);
		Object bval = b.eval(model, evalContext);
		// When only one side is a Date the other side goes through toDate too, so a date can be
		// compared with ISO-8601 text or with a day number.
		if (aval instanceof Date || bval instanceof Date) {
			aval = XPathFuncExpr.toDate(aval);
			bval = XPathFuncExpr.toDate(bval);
		}
		// A value that doesn't convert becomes NaN, and every comparison with NaN is false, so
		// "abc" < 5 and "abc" >= 5 are both false.
		double x = XPathFuncExpr.toNumeric(aval).doubleValue();
		double y = XPathFuncExpr.toNumeric(bval).doubleValue();
		switch (op) {
		case LT:
			return new Boolean(x < y);
		case GT:
			return new Boolean(x > y);
		case LTE:
			return new Boolean(x <= y);
		// GTE ends here, and so does any op value outside 0..3.
		default:
			return new Boolean(x >= y);
		}
	}

	public String toString() {
		return super.toString(op == LT ? "<" : op == GT ? ">" : op == LTE ? "<=" : ">=");
	}

	public boolean equals(Object o) {
		return o instanceof XPathCmpExpr && super.equals(o) && op == ((XPathCmpExpr) o).op;
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// op first, then the operands, matching writeExternal.
		op = ExtUtil.readInt(in);
		super.readExternal(in, pf);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, op);
		super.writeExternal(out);
	}
}
