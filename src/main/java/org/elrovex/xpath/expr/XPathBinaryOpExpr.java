/*
 * Base of the two-operand nodes: it holds the left and right subtrees in a and b and gives
 * subclasses shared printing, operand equality, trigger collection and serialization. Each
 * subclass writes its own operator first and then calls writeExternal here, so readExternal in the
 * subclass must read its operator before calling this readExternal.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * An operator with two operands.
 */
public abstract class XPathBinaryOpExpr extends XPathExpression {
	/**
	 * Both operands must be set before eval, equals, hashCode or getTriggers runs, since all of
	 * them dereference a and b directly.
	 */
	public XPathExpression a, b;

	public XPathBinaryOpExpr() {
	}

	public XPathBinaryOpExpr(XPathExpression a, XPathExpression b) {
		this.a = a;
		this.b = b;
	}

	public String toString(String opName) {
		return "{binop-expr:" + opName + "," + a + "," + b + "}";
	}

	public boolean equals(Object o) {
		if (o instanceof XPathBinaryOpExpr) {
			XPathBinaryOpExpr x = (XPathBinaryOpExpr) o;
			return a.equals(x.a) && b.equals(x.b);
		}
		return false;
	}

	public int hashCode() {
		// XOR of the operand hashes, so swapped operands, or the same operands under another
		// operator, give the same hash; equals still tells them apart.
		return a.hashCode() ^ b.hashCode();
	}

	public void getTriggers(Vector<TreeReference> v) {
		// Left operand first, so its paths come before the right operand's in the vector.
		a.getTriggers(v);
		b.getTriggers(v);
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		a = (XPathExpression) ExtUtil.read(in, new ExtWrapTagged(), pf);
		b = (XPathExpression) ExtUtil.read(in, new ExtWrapTagged(), pf);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.write(out, new ExtWrapTagged(a));
		ExtUtil.write(out, new ExtWrapTagged(b));
	}
}
