/*
 * Numeric text entry for a decimal question, built on StringWidget's text field and optionally
 * prefixed by a currency symbol held in the inherited mSymbol. buildView installs a key listener
 * that admits digits, a sign and a decimal point, passes the currency prefix through, and drops
 * edits that would push the whole text beyond the double range. It also caps the length at 300
 * characters and shows any stored BigDecimal. getAnswer strips the symbol and parses the text as a
 * BigDecimal, returning null for empty or unparsable text.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import com.renvorio.doforms.android.utilities.CommonUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Displays a text widget that only allows numbers to be entered.
 * The input does not allow commas or spaces.
 */
public class DecimalWidget extends StringWidget implements IQuestionWidget {
	
    private static final String TAG = "DecimalWidget"; 
    
    public DecimalWidget(Context context) {
        super(context);
    }
    
    public DecimalWidget(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
	}


	@Override
    public void buildView(FormEntryPrompt prompt) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        setHorizontallyScrolling(false);
        setSingleLine(false);
        prompt.getCurrencySymbol();
        boolean bIsUseCurrencySymbol = prompt.isUseCurrencySymbol();
        // DigitsKeyListener(true, true) accepts a sign and a decimal point along with digits; the
        // input type asks for a phone keypad with the decimal flag.
        setKeyListener(new DigitsKeyListener(true, true) {

        	@Override
            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }

			@Override
			public CharSequence filter(CharSequence src, int start, int end,
					Spanned dest, int dstart, int dend) {
				// The currency symbol that the currency watcher puts in front passes as it is.
				String symbol = bIsUseCurrencySymbol && src.subSequence(start, end).toString().startsWith(mSymbol) ? mSymbol : "";
				// When the incoming text starts with the symbol, the symbol is skipped before the
				// digit filter runs and added back on return.
				CharSequence filtered = super.filter(src, start + symbol.length(), end, dest, dstart, dend);

				// A null from the superclass means the text is kept unchanged, so the original
				// span, minus the symbol, is used.
				if (filtered == null) {
					filtered = src.subSequence(start + symbol.length(), end);
				}
				
				// ddother is the whole field as it would read after this edit, with the symbol
				// then removed, so it can be tested as a number.
				String ddother = String.valueOf(dest.subSequence(0, dstart))+symbol+filtered+dest.subSequence(dend, dest.length());
				
				if (bIsUseCurrencySymbol) {
					ddother = ddother.replace(mSymbol, "");
				}
    			
    			try {
    				// Partial inputs such as "-", "." and "-." are let through; parseDouble gives
    				// Infinity for text beyond the double range, the only value that compares
    				// above MAX_VALUE, and such an edit is dropped.
    				if (!filtered.equals("-") && !filtered.equals(".") && !filtered.equals("-.") && Double.parseDouble(ddother)>Double.MAX_VALUE) {
    					filtered = "";
    				}
    					
    			} catch (NumberFormatException e) {
					// When the resulting text is not a number, the new characters are dropped; for
					// a deletion the replacement is already empty, so it still goes through.
					if (!filtered.equals("") ||
    					(!ddother.equals("-") && !ddother.equals(".") && !ddother.equals("-."))) {
						int ll = dest.length();
    				}
    				filtered = "";
    			}

				// The symbol is returned ahead of the filtered text so the currency prefix
				// survives the edit.
				return TextUtils.concat(symbol, filtered);
			}
        });
        // limit the input length
        InputFilter[] FilterArray = new InputFilter[1];
        // Sets a single 300-character cap as the field's input filters.
        FilterArray[0] = new InputFilter.LengthFilter(300);
        setFilters(FilterArray);
        

        BigDecimal d = null;
        if(prompt.getAnswerValue() != null) {
            d = (BigDecimal) prompt.getAnswerValue().getValue();
        }

        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(4);
        nf.setGroupingUsed(false);
        
        // mSymbol is read from the prompt only when the currency option is on.
        if(prompt.isUseCurrencySymbol())
        {
	        this.addTextChangedListener(new CurrencyTextWatcher());
			mSymbol = prompt.getCurrencySymbol();
        }
		
        // A stored value is shown through decimalFormatText, with the symbol in front only when
        // the currency option is on.
        if (d != null) {
			String strTmp = mSymbol+CommonUtils.getInstance().decimalFormatText(d);
			if (prompt.isUseCurrencySymbol()) {
        		setText(strTmp);
			} else {
        		setText(CommonUtils.getInstance().decimalFormatText(d));
			}
        }

        if (prompt.isReadOnly()) {
            setBackgroundDrawable(null);
            setFocusable(false);
            setClickable(false);
        }
    }

    /**
     * Also removes any compound drawables around the field.
     */
    @Override
    public void clearAnswer() {
        super.clearAnswer();
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Removes the currency symbol before parsing, e.g. with symbol "$" the text "$12.50" gives
     * BigDecimal 12.50; empty or unparsable text gives null.
     */
    @Override
    public IAnswerData getAnswer() {
		IAnswerData data = null;
		String stmp = (getText() != null) ? getText().toString() : "";
		BigDecimal tmpBigDecimal = null;
		
		if ((stmp != null) && !stmp.equals("")) {
			try {
				stmp = stmp.replace(mSymbol, "");
				tmpBigDecimal = new BigDecimal(stmp);
				Log.i(TAG, "***** Input Data = "+CommonUtils.getInstance().decimalFormatText(tmpBigDecimal));
				data = new BigDecimalData(tmpBigDecimal);
			} catch (NumberFormatException numberFormatException) {
				data = null;
			} catch (Exception e) {
				data = null;
			}
        } else {
            data = null;
        }
		return data;
    }

}
