/*
 * Constant number node: eval returns a new Double of d on every call, untouched by the form or the
 * context, and the node reads no paths.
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
 * A number written in the expression.
 */
public class XPathNumericLiteral extends XPathExpression {
	public double d;

	public XPathNumericLiteral() {
	}

	public XPathNumericLiteral(double d) {
		this.d = d;
	}

	public Object eval(FormInstance model, EvaluationContext evalContext) {
		return new Double(d);
	}

	public boolean equals(Object o) {
		// Double.compare makes NaN equal to NaN and tells 0.0 from -0.0, unlike ==.
		return o instanceof XPathNumericLiteral && Double.compare(d, ((XPathNumericLiteral) o).d) == 0;
	}

	public String toString() {
		// Printed with Java's double formatting, so 3 shows as "{num:3.0}".
		return "{num:" + d + "}";
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// Read with ExtUtil's decimal form, the same one writeExternal uses.
		d = ExtUtil.readDecimal(in);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeDecimal(out, d);
	}
}
