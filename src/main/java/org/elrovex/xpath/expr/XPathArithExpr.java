/*
 * Evaluates XPath arithmetic (+, -, *, /, %) on two subexpressions, and switches to date
 * arithmetic when either operand is a date value or a path to a date, date-time or time question.
 * Plain numbers go through BigDecimal, so decimal inputs combine without binary rounding noise,
 * and the result is returned as a Double. In date mode, two dates give their difference in hours,
 * while a date and a number shift the date by that many hours. Question types come from resolving
 * a path operand against the form instance under the evaluation context's reference. The operator
 * code is serialized before the superclass operands.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

public class XPathArithExpr extends XPathBinaryOpExpr {
    /**
     * Operator codes held in op; toString and eval each map these five values to a symbol, and any
     * other value leaves the symbol null.
     */
    public static final int ADD = 0;
    public static final int SUBTRACT = 1;
    public static final int MULTIPLY = 2;
    public static final int DIVIDE = 3;
    public static final int MODULO = 4;

    public int op;

    public XPathArithExpr() {

    }

    public XPathArithExpr(int op, XPathExpression a, XPathExpression b) {
        super(a, b);
        this.op = op;
    }

    /**
     * The date check runs first, so a date operand is never treated as NaN even though its numeric
     * conversion may be NaN.
     */
    public Object eval(FormInstance model, EvaluationContext evalContext) {

        Object objA = a.eval(model, evalContext);
        Object objB = b.eval(model, evalContext);
		double aval = XPathFuncExpr.toNumeric(objA);
		double bval = XPathFuncExpr.toNumeric(objB);
		Object o;
        if( isDate(objA) || isDateQuestion(a,model,evalContext) ||
        	isDate(objB) || isDateQuestion(b,model,evalContext)){
			o = calcDate(model, evalContext);
        }
        else if(Double.isNaN(aval) || Double.isNaN(bval)) {
        	// Only + and - tolerate a NaN operand: the other side is returned unchanged, so 5 +
        	// NaN gives 5, while 5 * NaN gives NaN, and NaN - NaN still gives NaN.
        	if((!Double.isNaN(aval) && !Double.isNaN(bval)) || ((op != ADD) && (op != SUBTRACT))) {
    			o = new Double(Double.NaN);
        	} else if(!Double.isNaN(aval)) {
            	System.out.println("aval +/- NaN = " + aval);

        		o = new Double(aval);
        	} else {
            	System.out.println("NaN +/- bval = " + bval);

        		o = new Double(bval);
        	}
        }
        else {
			final int MAX_PRECISION = 10;
			// Only division uses this context: it keeps 10 significant digits with banker's
			// rounding, so 1 / 3 gives 0.3333333333 instead of throwing on a non-terminating
			// expansion.
			MathContext mc = new MathContext(MAX_PRECISION, RoundingMode.HALF_EVEN); 

			String sOp = null;
        	// valueOf goes through the double's shortest string form, so 0.1 + 0.2 yields exactly
        	// 0.3 rather than 0.30000000000000004.
        	BigDecimal aBig = BigDecimal.valueOf(aval);
        	BigDecimal bBig = BigDecimal.valueOf(bval);
        	
        	BigDecimal result = null;
            switch (op) {
            	case ADD: 
            		result = aBig.add(bBig);
            		sOp = "+";
            		break;
            	case SUBTRACT:
            		result = aBig.subtract(bBig);
            		sOp = "-";
            		break;
            	case MULTIPLY:
            		result = aBig.multiply(bBig);
            		sOp = "*";
            		break; 
            	case DIVIDE: {
            		// A zero divisor returns NaN at once, before BigDecimal would throw
            		// ArithmeticException, and it also skips the trace line below.
            		if(bBig.doubleValue() == 0) {
            			return new Double(Double.NaN);
            		}
            		
            		sOp = "/";
            		int newScale = Math.max(bBig.stripTrailingZeros().scale(), aBig.stripTrailingZeros().scale());
            		result = aBig.divide(bBig, mc);
            		
            		break; 
            	}
            	case MODULO: {
            		if(bBig.doubleValue() == 0) {
            			return new Double(Double.NaN);
            		}
					// remainder takes the sign of the dividend, so -7 % 3 gives -1 and 7 % -3
					// gives 1.
					result = aBig.remainder(bBig);
            		sOp = "%";
            		break; 
            	}
            }
            
            System.out.println( aBig.doubleValue() + " " + sOp + " " + bBig.doubleValue() + " = " + result.doubleValue());

            o = Double.valueOf(result.doubleValue());
        }
        
        return o;
    }

    public String toString() {
        String sOp = null;
        switch (op) {
            case ADD:
                sOp = "+";
                break;
            case SUBTRACT:
                sOp = "-";
                break;
            case MULTIPLY:
                sOp = "*";
                break;
            case DIVIDE:
                sOp = "/";
                break;
            case MODULO:
                sOp = "%";
                break;
        }
        return super.toString(sOp);
    }

    /**
     * Two expressions are equal only when the superclass check passes and the operator codes
     * match.
     */
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof XPathArithExpr) {
            XPathArithExpr x = (XPathArithExpr)o;
            if (super.equals(o) &&
                    this.op == x.op) {
                result = true;
            }
        }
        return result;
    }

    /**
     * op is read before the superclass fields, matching the write order in writeExternal; swapping
     * either side would misalign the stream.
     */
    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        op = ExtUtil.readInt(in);
        super.readExternal(in, pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, op);
        super.writeExternal(out);
    }

    /**
     * Both operands are evaluated again here, and Date values may be modified in place before the
     * result is chosen.
     */
    private Object calcDate(FormInstance model, EvaluationContext evalContext) {
    	Object o;
        Object objA = a.eval(model, evalContext);
        Object objB = b.eval(model, evalContext);
		
        System.out.println("calcDate: objA: " + objA.getClass().getName() + ", objB: " + objB.getClass().getName());
        System.out.println("calcDate: objA: " + objA + ", objB: " + objB);
        
        boolean isTimeCalc = false;
        // When both sides are time questions, each is moved onto today's calendar date, so their
        // difference reflects only the time of day.
        if(objA instanceof Date && getQuestionType(a,model,evalContext) == Constants.DATATYPE_TIME &&
            	objB instanceof Date && getQuestionType(b,model,evalContext) == Constants.DATATYPE_TIME) {
        	// time - time
        	//If both objects are times then we need to make them on the same date
    		Date curDt = new Date();
    		((Date)objA).setDate(curDt.getDate());
    		((Date)objA).setMonth(curDt.getMonth());
    		((Date)objA).setYear(curDt.getYear());

    		((Date)objB).setDate(curDt.getDate());
    		((Date)objB).setMonth(curDt.getMonth());
    		((Date)objB).setYear(curDt.getYear());
        } else {
        	
        	// A single time-question operand marks the result to be wrapped as a time rather than
        	// a date-time.
        	if( (objA instanceof Date && getQuestionType(a,model,evalContext) == Constants.DATATYPE_TIME) ||
            	(objB instanceof Date && getQuestionType(b,model,evalContext) == Constants.DATATYPE_TIME)) {
        		isTimeCalc = true;
        	}
        	
            // Date-only questions are truncated to midnight, so the hour part of the value cannot
            // leak into differences or shifts.
            if (objA instanceof Date && getQuestionType(a,model,evalContext) == Constants.DATATYPE_DATE) {
    			((Date)objA).setHours(0);
    			((Date)objA).setMinutes(0);
    			((Date)objA).setSeconds(0);
            }
            
            // DateTime values are copied into plain Date objects so the branches below can cast
            // both kinds to Date.
            if(objA instanceof DateTime) {
            	Date dateA = new Date(((DateTime)objA).getTime());
            	objA = dateA;
            }
            
            if (objB instanceof Date && getQuestionType(b,model,evalContext) == Constants.DATATYPE_DATE) {
    			((Date)objB).setHours(0);
    			((Date)objB).setMinutes(0);
    			((Date)objB).setSeconds(0);
            }
            
            if(objB instanceof DateTime) {
            	Date dateB = new Date(((DateTime)objB).getTime());
            	objB = dateB;
            }
        }
        
        System.out.println("calcDate: objA 2: " + objA + ", objB 2: " + objB);
        
        // Two dates give hours between them whatever op is, date with number shifts by hours, and
        // any other pairing yields an empty string.
        if(isDate(objA) && isDate(objB)) { // Two dates
        	System.out.println("datetime " + op + " datetime");
            Date d1 = (Date)objA;
            Date d2 = (Date)objB;

            o = dateDiff(d1,d2);
        }
        else if(isDate(objA) && isNumber(objB)) { // Date and number
        	System.out.println("datetime " + op + " constant");
            Date d1 = (Date)objA;
    		Double deltaHours = XPathFuncExpr.toNumeric(objB);
            // Subtraction negates the hours, so date - 2 moves two hours earlier; number - date is
            // negated too, giving the same result as date - number.
            if(op == SUBTRACT)
            	deltaHours = (deltaHours*(-1.0));

            o = dateAdd(d1,deltaHours, isTimeCalc);
        }
        else if(isDate(objB) && isNumber(objA)) { // Number and date
        	System.out.println("constant " + op + " datetime");
            Date d1 = (Date)objB;
    		Double deltaHours = XPathFuncExpr.toNumeric(objA);

            if(op == SUBTRACT)
            	deltaHours = (deltaHours*(-1.0));

            o = dateAdd(d1,deltaHours, isTimeCalc);
        }
        else
        	o = "";
        
        return o;
    }
	
	/**
	 * Returns d1 minus d2 in fractional hours as a Double.
	 */
	private static Object dateDiff(Date d1, Date d2) {
        System.out.println("dateDiff:d1 = " + d1 + " ;d2 = " + d2);
        
        MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN); 

    	// Each time is shifted by its own local zone offset so a daylight-saving change in
    	// between does not add or remove an hour.
    	long t1 = d1.getTime() - d1.getTimezoneOffset() * 60000L;
    	long t2 = d2.getTime() - d2.getTimezoneOffset() * 60000L;
    	// For example, t1 - t2 = 5400000 ms divided by 3600000 gives 1.5 hours.
    	Double deltaTime = new Double(t1 - t2);
		BigDecimal deltaBig = BigDecimal.valueOf(deltaTime.doubleValue());
		BigDecimal hourMillis = BigDecimal.valueOf((1000L * 60L * 60L));
		BigDecimal result = deltaBig.divide(hourMillis, mc);
		
        System.out.println("dateDiff:result = " + result.doubleValue());
        
		return result.doubleValue();
	}
	
	private static Object dateAdd(Date d, double deltaHours, boolean isTimeCalc) {
        System.out.println("dateAdd:d = " + d + " ;deltaHours = " + deltaHours);
		
		
		// Hours convert to milliseconds and are cast to long, so fractions below a millisecond are
		// dropped: 1.5 hours adds 5400000 ms.
		DateTime time = new DateTime((long)(d.getTime()  + (deltaHours*60.0*60.0*1000.0)));
		if(isTimeCalc)
			return new TimeData(time);

		return time;
	}
    
    private static boolean isDate(Object obj) {
    	return (obj instanceof DateTime || obj instanceof Date);
    }
    
    /**
     * Numeric boxed types count directly; a string counts only if every trimmed character is a
     * digit, minus sign or dot and Double.parseDouble accepts it, so "1e3" or "+5" is rejected.
     */
    private static boolean isNumber(Object o) {
        boolean result = false;
        System.out.println("isNumber: = " + o.getClass().getName());

    	
    	if (o instanceof BigDecimal || o instanceof Double || o instanceof Integer) {
    		result = true;
    	} else if (o instanceof String) {
			String s = (String)o;
			
			if (s == null || ( s != null && s.trim().equals(""))) {
				result = false;
			} else {
				try {
					s = s.trim();
                    for(int i=0; i<s.length(); i++){
                        char c =  s.charAt(i);
                        if(c != '-' && c != '.' && (int)c != 46 && (c < (int)'0' || c > (int)'9'))
                            return result;
                    }
					double num = Double.parseDouble(s);
					result = true;
				} catch (NumberFormatException nfe) {
				}
			}
		} 
        
		return result;
    }
    
    /**
     * True for date, date-time and time questions; non-path expressions report -1 and so never
     * match.
     */
    private static boolean isDateQuestion(XPathExpression xpathExp, FormInstance model, EvaluationContext evalContext) {
		int questionType = getQuestionType(xpathExp, model, evalContext);

        return (questionType == Constants.DATATYPE_DATE || questionType == Constants.DATATYPE_DATE_TIME || questionType == Constants.DATATYPE_TIME);
    
    }
    
	/**
	 * Only path expressions have a question type: the path is contextualized against the
	 * evaluation context's reference and resolved in the model to read the node's dataType.
	 */
	private static int getQuestionType(XPathExpression xpathExp, FormInstance model, EvaluationContext evalContext) {
		int ret = -1;
		
		if(xpathExp instanceof XPathPathExpr) {
			TreeReference ref = ((XPathPathExpr)xpathExp).getReference().contextualize(evalContext.getContextRef());
			
			TreeElement node = model.resolveReference(ref);
			ret = node.dataType;
		}		
		return ret;
	}
    
}
