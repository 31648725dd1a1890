/*
 * Constant text node: eval returns the same String object on every call and the node reads no
 * paths, so it adds no triggers.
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
 * A quoted text written in the expression.
 */
public class XPathStringLiteral extends XPathExpression {
	public String s;

	public XPathStringLiteral() {
	}

	public XPathStringLiteral(String s) {
		this.s = s;
	}

	public Object eval(FormInstance model, EvaluationContext evalContext) {
		// No conversion happens here; operators and functions convert the text when they use it,
		// e.g. "5" turns into 5.0 only when compared with a number.
		return s;
	}

	public boolean equals(Object o) {
		// s must be non-null for equals to work.
		return o instanceof XPathStringLiteral && s.equals(((XPathStringLiteral) o).s);
	}

	public String toString() {
		// The text goes between the quotes as it is, without escaping.
		return "{str:'" + s + "'}";
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		s = ExtUtil.readString(in);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeString(out, s);
	}
}
