/*
 * Renders a prompt's answer as text in the answer_text field of the inflated tablet_string_widget
 * layout. For calculated text prompts the type of the answer object picks the path: numbers get
 * fixed-decimal formatting, strings are tried as a number, then a time, then a date-time, and date
 * values go to DateUtils. Currency integer and decimal answers get grouped formats. A blank result
 * becomes EMPTY_SPACES, which then decides the field's visibility and whether a currency symbol
 * drawable is shown.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.CurrencyDrawable;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

/*
 * Extension to regular String (Text) widget to use text field
 */

public class TabletStringWidget extends LinearLayout implements ITabletQuestionWidget {
	/**
	 * Blank answers are shown as this run of spaces, and setAnswer compares against it to detect
	 * an empty answer.
	 */
	public static String EMPTY_SPACES = "                                      ";

	/**
	 * Inflates no layout, so setAnswer, which looks up answer_text, needs the layout inflated
	 * first, as the two-argument constructor does.
	 */
	public TabletStringWidget(Context context) {
		super(context);
	}

	public TabletStringWidget(Context context, FormEntryPrompt prompt) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_string_widget, this, true);
		setAnswer(prompt);
	}

	public void cleanUp() {
	}

	public void setAnswer(FormEntryPrompt prompt) {
		// Compute the readable answer
		String diffValue = null;
		// A failure here is only logged; diffValue stays null and ends as EMPTY_SPACES unless a
		// later branch sets it.
		try {
			diffValue = prompt.getAnswerText();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (prompt.getDataType() == Constants.DATATYPE_TEXT
				&& prompt.isCalculate()) {

			BigDecimal bdAnswer = null;
 
			if (prompt.getAnswerValue() instanceof BigDecimalData) {
				BigDecimalData _val = (BigDecimalData) prompt.getAnswerValue();
				bdAnswer = (BigDecimal) _val.getValue();

			} else if (prompt.getAnswerValue() instanceof LongData) {
				LongData _val = (LongData) prompt.getAnswerValue();
				bdAnswer = new BigDecimal(((Long) _val.getValue()).longValue());
			}

			/*
			 * Not all "calculations" return a BigDecimal value --> e.g., some
			 * return a StringData
			 */
			else if (prompt.getAnswerValue() instanceof StringData) {
				// Up to 100 significant digits are kept, rounding HALF_EVEN beyond that; text that
				// is not a number throws and falls through to the time and date-time attempts.
				final int MAX_PRECISION = 100;
				try {
					MathContext mc = new MathContext(MAX_PRECISION,
							RoundingMode.HALF_EVEN);
					bdAnswer = new BigDecimal(diffValue, mc);
				} catch (Exception ignored) {
					// not a big decimal...
					if (DateUtils.split(diffValue, ":", false).size() == 2) {
						// left as is
					} else {
						// try it as a java.util.Date
						Date valueDate = DateUtils.parseTime(prompt
								.getAnswerText());
						// The text is tried as a time first, then as a date-time; if neither
						// parses, the raw answer text stays. isMilitaryTime picks 24-hour HH or
						// 12-hour hh with an AM/PM marker.
						if (valueDate != null) {
							// time value...
							String outFormatString = "HH:mm:ss";
							if (!prompt.isMilitaryTime())
								outFormatString = "hh:mm:ss aa";
							SimpleDateFormat sdfOut = new SimpleDateFormat(
									outFormatString);
							diffValue = sdfOut.format(valueDate.getTime());
						} else {
							valueDate = DateUtils.parseDateTime(prompt
									.getAnswerText());
							if (valueDate != null) {
								// date-time value...
								String outFormatString = "MM/dd/yy HH:mm:ss";
								if (!prompt.isMilitaryTime())
									outFormatString = "MM/dd/yy hh:mm:ss aa";
								SimpleDateFormat sdfOut = new SimpleDateFormat(
										outFormatString);
								diffValue = sdfOut.format(valueDate.getTime());
							}
						}
					}
				}
			}

			else if (prompt.getAnswerValue() instanceof DateData
					|| prompt.getAnswerValue() instanceof DateTimeData
					|| prompt.getAnswerValue() instanceof TimeData) {
				diffValue = DateUtils.formatDateTime(prompt);
			}

			if (bdAnswer != null) {
				if (prompt.isShowAsHM()) {
					diffValue = DateUtils.formatHourAsHM(bdAnswer);

				} else {
					NumberFormat nf;
					// Fixed decimals, English digits and no grouping: with getDecPlace() of 2,
					// 1234.5 becomes "1234.50" and 3 becomes "3.00".
					nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
					nf.setMaximumFractionDigits(prompt.getDecPlace());
					nf.setMinimumFractionDigits(prompt.getDecPlace());
					nf.setGroupingUsed(false);
					diffValue = nf.format(bdAnswer);
				}
			}
		} else if ((prompt.getDataType() == Constants.DATATYPE_DATE_TIME ||
				prompt.getDataType() == Constants.DATATYPE_DATE || prompt
				.getDataType() == Constants.DATATYPE_TIME) && prompt.isCalculate()) {
				diffValue = DateUtils.formatDateTime(prompt);
		} else {
			if (prompt.getDataType() == Constants.DATATYPE_INTEGER
					&& prompt.isUseCurrencySymbol()) {
				if (prompt.getAnswerValue() != null) {
					
					// Whole-number grouping with no decimals, e.g. 1234567 shows as "1,234,567".
					NumberFormat _numberFormat = new DecimalFormat(
							"#,###,###");
					diffValue = _numberFormat.format(
							prompt.getAnswerValue().getValue());					
				}
			}
			else if (prompt.getDataType() == Constants.DATATYPE_DECIMAL
					&& prompt.isUseCurrencySymbol()) {
				if (prompt.getAnswerValue() != null) {
					// Keeps two to six decimals with grouping: 1234.5 shows as "1,234.50" and
					// 0.1234567 rounds to "0.123457".
					NumberFormat _numberFormat = new DecimalFormat(
							"#,###,##0.00####");
					diffValue = _numberFormat.format(
							prompt.getAnswerValue().getValue());
				}
			}
		}

		// Whitespace-only results count as blank, so the field is never set to empty text.
		if (diffValue == null || diffValue.trim().equals("")) {
			diffValue = EMPTY_SPACES;
		}
		
		((EditText) findViewById(R.id.answer_text)).setText(diffValue);

		// A read-only prompt with no answer hides the field and drops any drawable; an editable
		// prompt stays visible even when empty.
		if (prompt.isReadOnly() && diffValue.equals(EMPTY_SPACES)) {
			((EditText) findViewById(R.id.answer_text))
					.setVisibility(View.GONE);

			if (prompt.isUseCurrencySymbol()) {
			          ((EditText) findViewById(R.id.answer_text))
				      .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		} else {
			((EditText) findViewById(R.id.answer_text))
					.setVisibility(View.VISIBLE);

			// The currency symbol is drawn at the field's text size and default text colour so it
			// matches the answer; blank answers get no symbol.
			if (prompt.isUseCurrencySymbol() && !diffValue.equals(EMPTY_SPACES)) {
				EditText editTxt = ((EditText) findViewById(R.id.answer_text));

				CurrencyDrawable mCurrencyDrawable = new CurrencyDrawable(prompt
						.getCurrencySymbol(), editTxt.getTextSize(), editTxt
						.getTextColors().getDefaultColor(), this.getContext());

				((EditText) findViewById(R.id.answer_text))
						.setCompoundDrawablesWithIntrinsicBounds(
								mCurrencyDrawable, null, null, null);
			} else {
				((EditText) findViewById(R.id.answer_text)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
	}
}
