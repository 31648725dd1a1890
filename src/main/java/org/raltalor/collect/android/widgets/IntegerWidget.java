/*
 * Turns the text field into whole-number entry. buildView swaps in a signed-digit key listener, a
 * 19-character cap and the stored value, reusing StringWidget's currency watcher. getAnswer strips
 * the symbol and parses a long.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * The integer question: signed digits only; the answer is a LongData.
 */
public class IntegerWidget extends StringWidget {

	public IntegerWidget(Context context) {
		super(context);
	}

	public IntegerWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void buildView(FormEntryPrompt prompt) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		setHorizontallyScrolling(false);
		setSingleLine(false);
		setKeyListener(new DigitsKeyListener(true, false));
		// a long holds 18 digits and a sign
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(19) });
		if (prompt.isUseCurrencySymbol() && prompt.getCurrencySymbol() != null) {
			mSymbol = prompt.getCurrencySymbol();
			addTextChangedListener(new CurrencyTextWatcher());
		}
		if (prompt.getAnswerValue() != null) {
			// The stored value is prefixed with the symbol ("" when none), so the watcher finds it
			// already in place.
			setText(mSymbol + prompt.getAnswerValue().getValue());
		}
		if (prompt.isReadOnly()) {
			setBackgroundDrawable(null);
			setFocusable(false);
			setClickable(false);
		}
	}

	@Override
	public IAnswerData getAnswer() {
		String s = getText().toString().replace(mSymbol, "").trim();
		try {
			// "-42" gives LongData(-42). An empty field, or "9999999999999999999", which is beyond
			// Long.MAX_VALUE, throws and yields null.
			return new LongData(Long.parseLong(s));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
