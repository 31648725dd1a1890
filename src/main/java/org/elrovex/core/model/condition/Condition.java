/*
 * Evaluates a relevant, readonly or required expression to a Boolean and, for each target, applies
 * the true or false action to the resolved node's relevant, enabled or required flag. eval runs
 * once and apply then takes that result for each concrete target. Serialization appends the two
 * actions after the fields written by Triggerable.
 */
package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A relevant, readonly or required bind: its boolean result picks the true or the false action
 * for the targets.
 */
public class Condition extends Triggerable {
	/**
	 * Actions come in opposite pairs, one pair per flag: 1 and 2 set relevance, 3 and 4 set
	 * enabled, 5 and 6 set required.
	 */
	public static final int ACTION_SHOW = 1;
	public static final int ACTION_HIDE = 2;
	public static final int ACTION_ENABLE = 3;
	public static final int ACTION_DISABLE = 4;
	public static final int ACTION_REQUIRE = 5;
	public static final int ACTION_DONT_REQUIRE = 6;

	public int trueAction;
	public int falseAction;

	public Condition() {
	}

	public Condition(IConditionExpr expr, int trueAction, int falseAction, TreeReference contextRef) {
		super(expr, contextRef);
		this.trueAction = trueAction;
		this.falseAction = falseAction;
	}

	public Object eval(FormInstance instance, EvaluationContext ec) {
		// The Boolean wrapper lets the result pass through the Object-typed apply, which unwraps
		// it again.
		return new Boolean(expr.eval(instance, ec));
	}

	public void apply(TreeReference ref, Object result, FormInstance instance, FormDef f) {
		TreeElement node = instance.resolveReference(ref);
		// A target that resolves to no node is skipped without error.
		if (node == null) {
			return;
		}
		// An action outside 1 to 6 matches no case and leaves the node unchanged.
		switch (((Boolean) result).booleanValue() ? trueAction : falseAction) {
		case ACTION_SHOW:
			node.setRelevant(true);
			break;
		case ACTION_HIDE:
			node.setRelevant(false);
			break;
		case ACTION_ENABLE:
			node.setEnabled(true);
			break;
		case ACTION_DISABLE:
			node.setEnabled(false);
			break;
		case ACTION_REQUIRE:
			node.setRequired(true);
			break;
		case ACTION_DONT_REQUIRE:
			node.setRequired(false);
			break;
		}
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		super.readExternal(in, pf);
		// Read in the order writeExternal writes: the superclass fields first, then trueAction,
		// then falseAction.
		trueAction = ExtUtil.readInt(in);
		falseAction = ExtUtil.readInt(in);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		super.writeExternal(out);
		ExtUtil.writeNumeric(out, trueAction);
		ExtUtil.writeNumeric(out, falseAction);
	}
}
