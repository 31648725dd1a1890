/*
 * Wraps one parsed XPath expression tree and evaluates it against a form instance in the shapes
 * callers need: a raw value, a boolean, a display string or a node set. All evaluation goes
 * through evalRaw, and XPathFuncExpr's helpers convert the result to the boolean and string forms.
 * The expression can also be written to a stream and read back.
 */
package org.elrovex.xpath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;

/**
 * An XPath expression as a form's condition, calculation or nodeset.
 */
public class XPathConditional implements IConditionExpr {
	private XPathExpression expr;

	/**
	 * expr stays null until readExternal sets it, and the other methods dereference it, so before
	 * that they throw NullPointerException.
	 */
	public XPathConditional() {
	}

	public XPathConditional(String xpath) throws XPathSyntaxException {
		this(XPathParseTool.parseXPath(xpath));
	}

	public XPathConditional(XPathExpression expr) {
		this.expr = expr;
	}

	public XPathExpression getExpr() {
		return expr;
	}

	public Object evalRaw(FormInstance model, EvaluationContext evalContext) {
		return expr.eval(model, evalContext);
	}

	public boolean eval(FormInstance model, EvaluationContext evalContext) {
		return XPathFuncExpr.toBoolean(evalRaw(model, evalContext)).booleanValue();
	}

	public String evalReadable(FormInstance model, EvaluationContext evalContext) {
		return XPathFuncExpr.toString(evalRaw(model, evalContext));
	}

	public Vector<TreeReference> evalNodeset(FormInstance model, EvaluationContext evalContext) {
		// Only a location path denotes nodes, so a literal, function or operator expression is
		// rejected with an unchecked exception.
		if (!(expr instanceof XPathPathExpr)) {
			throw new XPathTypeMismatchException("not a path: " + expr);
		}
		return ((XPathPathExpr) expr).evalNodeset(model, evalContext);
	}

	public Vector<TreeReference> getTriggers() {
		// Each call returns a fresh vector, which the expression tree fills with the references
		// its value depends on.
		Vector<TreeReference> v = new Vector<TreeReference>();
		expr.getTriggers(v);
		return v;
	}

	public boolean equals(Object o) {
		return o instanceof XPathConditional && expr.equals(((XPathConditional) o).expr);
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// Must mirror writeExternal, which writes expr through the same ExtWrapTagged wrapping;
		// changing one side alone breaks reading stored conditions.
		expr = (XPathExpression) ExtUtil.read(in, new ExtWrapTagged(), pf);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.write(out, new ExtWrapTagged(expr));
	}
}
