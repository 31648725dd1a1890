/*
 * Recalculation that clears its target instead of storing a computed value. eval returns the
 * expression's raw result, and apply ignores that result and sets the given reference to null in
 * the form.
 */
package org.elrovex.core.model.condition;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Recalculate variant for lookup fields: the target value is cleared on apply.
 */

public class RecalculateLU extends Recalculate {
    public RecalculateLU() {

    }

    public RecalculateLU(IConditionExpr expr, TreeReference contextRef) {
        super(expr, contextRef);
    }

    /**
     * Adds the given target after the parent constructor has set the expression and context.
     */
    public RecalculateLU(IConditionExpr expr, TreeReference target, TreeReference contextRef) {
        super(expr, contextRef);
        this.addTarget(target);
    }

    @Override
    public Object eval(FormInstance model, EvaluationContext ec) {
        return expr.evalRaw(model,ec);
    }

    @Override
    public void apply(TreeReference ref, Object result, FormInstance model, FormDef f) {
        System.out.println("apply ref:"+ref+",set NULL for result :"+result);
        f.setValue(null, ref);
    }
}
