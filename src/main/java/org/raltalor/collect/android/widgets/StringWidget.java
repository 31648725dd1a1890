/*
 * A free-text question built on an EditText. buildView sets the keyboard, installs the currency
 * watcher when the prompt asks for a symbol, and loads the stored text. getAnswer strips every
 * copy of mSymbol, so the watcher's prefix never reaches the answer. IntegerWidget reuses both the
 * symbol field and the watcher.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.text.method.TextKeyListener.Capitalize;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * The text question: a free text field; the answer is the trimmed text without the currency
 * symbol.
 */
public class StringWidget extends EditText implements IQuestionWidget {

	/**
	 * The currency symbol shown in front of the value, "" when none.
	 */
	protected String mSymbol = "";

	public StringWidget(Context context) {
		super(context);
	}

	public StringWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StringWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Keeps the currency symbol in front of a value typed into the field; a field holding only the
	 * symbol is emptied.
	 */
	protected class CurrencyTextWatcher implements TextWatcher {
		/**
		 * Set while the watcher edits the text itself, because clear and replace fire
		 * afterTextChanged again.
		 */
		private boolean mChanging = false;

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			if (mChanging || mSymbol.equals("")) {
				return;
			}
			mChanging = true;
			String text = s.toString();
			// With symbol "$": "$" alone is emptied, "5" becomes "$5", "5$" becomes "$5", and text
			// already starting with "$" is left alone.
			if (text.equals(mSymbol)) {
				s.clear();
			} else if (text.length() > 0 && !text.startsWith(mSymbol)) {
				s.replace(0, s.length(), mSymbol + text.replace(mSymbol, ""));
			}
			mChanging = false;
		}
	}

	public void buildView(FormEntryPrompt prompt) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		setHorizontallyScrolling(false);
		setSingleLine(false);
		setKeyListener(new TextKeyListener(Capitalize.SENTENCES, false));
		if (prompt.isUseCurrencySymbol() && prompt.getCurrencySymbol() != null) {
			mSymbol = prompt.getCurrencySymbol();
			addTextChangedListener(new CurrencyTextWatcher());
		}
		String s = prompt.getAnswerText();
		if (s != null) {
			setText(s);
		}
		// Read-only fields lose their frame and can't be focused or clicked.
		if (prompt.isReadOnly()) {
			setBackgroundDrawable(null);
			setFocusable(false);
			setClickable(false);
		}
	}

	public IAnswerData getAnswer() {
		// "$12.50 " gives "12.50"; a field that is empty or only spaces gives null.
		String s = getText().toString().replace(mSymbol, "").trim();
		if (s.equals("")) {
			return null;
		}
		return new StringData(s);
	}

	public void clearAnswer() {
		setText(null);
	}

	public void setFocus(Context context) {
		requestFocus();
		// Focus comes first, so the soft keyboard attaches to this field.
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
	}
}
