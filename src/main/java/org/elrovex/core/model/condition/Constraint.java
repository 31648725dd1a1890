/*
 * Pairs a constraint expression with its optional message and serializes both, the expression
 * tagged with its concrete type and the message as a nullable string.
 */
package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A condition an answer must meet, and the message shown when it doesn't. It is checked with an
 * EvaluationContext whose isConstraint is set and whose candidateValue is the answer.
 */
public class Constraint implements Externalizable {
	public IConditionExpr constraint;
	public String constraintMsg;

	public Constraint() {
	}

	public Constraint(IConditionExpr expr, String msg) {
		this.constraint = expr;
		this.constraintMsg = msg;
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// Must read in the same order writeExternal writes; a null message round-trips as null
		// because of the nullable wrapper.
		constraint = (IConditionExpr) ExtUtil.read(in, new ExtWrapTagged(), pf);
		constraintMsg = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		// Tagged because the field is typed as an interface, so the concrete class has to be
		// recorded to read it back.
		ExtUtil.write(out, new ExtWrapTagged(constraint));
		ExtUtil.write(out, new ExtWrapNullable(constraintMsg));
	}
}
