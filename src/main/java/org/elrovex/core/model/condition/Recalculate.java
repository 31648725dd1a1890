/*
 * Evaluates a calculate expression to its raw value and writes that value, converted to the target
 * node's data type, into each target through the form's setValue. wrapData chooses the answer
 * class from the result's Java type and the node's dataType. Results it cannot use become null,
 * which is passed on as no answer.
 */
package org.elrovex.core.model.condition;

import java.math.BigDecimal;
import java.util.Date;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.elrovex.xpath.expr.XPathFuncExpr;

/**
 * A calculate bind: the result of its expression becomes the value of the targets.
 */
public class Recalculate extends Triggerable {

	public Recalculate() {
	}

	public Recalculate(IConditionExpr expr, TreeReference contextRef) {
		super(expr, contextRef);
	}

	public Object eval(FormInstance instance, EvaluationContext ec) {
		// evalRaw rather than eval, so numbers, dates and text reach wrapData unchanged.
		return expr.evalRaw(instance, ec);
	}

	public void apply(TreeReference ref, Object result, FormInstance instance, FormDef f) {
		TreeElement node = instance.resolveReference(ref);
		// A target that resolves to no node gets no value.
		if (node != null) {
			f.setValue(wrapData(result, node.dataType), ref);
		}
	}

	/**
	 * An expression result as the answer of a node of this data type: a number as a decimal
	 * (LongData for an integer node), a date by the node's type, text read by the node's type;
	 * null (no answer) for an empty, NaN or infinite result. Results that already are answers (a time from
	 * date arithmetic) stay as they are.
	 */
	private static IAnswerData wrapData(Object val, int dataType) {
		// The order of checks matters: answers pass first, then dates, and NaN and infinity must
		// be caught before the general Double branch.
		if (val instanceof IAnswerData) {
			return (IAnswerData) val;
		} else if (val instanceof Date) {
			// A DateTime result also lands here because it is a Date; only date and time nodes
			// narrow it, and every other type stores a DateTimeData.
			Date d = (Date) val;
			return dataType == Constants.DATATYPE_DATE ? new DateData(d)
					: dataType == Constants.DATATYPE_TIME ? (IAnswerData) new TimeData(d) : new DateTimeData(d);
		} else if (val instanceof Double && (((Double) val).isNaN() || ((Double) val).isInfinite())) {
			return null;
		} else if (val instanceof Double) {
			// An integer node truncates toward zero, e.g. 3.7 becomes LongData 3 and -3.7 becomes
			// -3; other nodes keep the full value as a BigDecimal.
			return dataType == Constants.DATATYPE_INTEGER ? (IAnswerData) new LongData(((Double) val).longValue())
					: new BigDecimalData(BigDecimal.valueOf(((Double) val).doubleValue()));
		}
		String s = XPathFuncExpr.toString(val);
		// Text is parsed by the node's type; an empty string means no answer.
		return s.length() == 0 ? null : XFormAnswerDataParser.getAnswerData(s, dataType);
	}
}
