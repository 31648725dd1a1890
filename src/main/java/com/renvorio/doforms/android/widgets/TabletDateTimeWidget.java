/*
 * Shows a date, time or date-time answer as text, formatted according to the prompt's data type
 * and its 24-hour setting. The constructor inflates the shared string layout, stores the data type
 * and then calls setAnswer. setAnswer lets the parent fill the answer field first and then
 * overwrites it with the formatted value. A string answer of "today" is replaced with the current
 * moment, and any other string answer is shown unchanged.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.renvorio.doforms.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

public class TabletDateTimeWidget extends TabletStringWidget{
    
	/**
	 * Patterns chosen in setAnswer; the 12-hour ones end with an AM/PM marker, so a time of
	 * 14:05:00 shows as 02:05:00 PM.
	 */
	private final String DATE_FORMAT = "MM/dd/yy";
	private final String DATE_TIME_FORMAT = "MM/dd/yy HH:mm:ss";
	private final String TIME_FORMAT = "HH:mm:ss";
	private final String DATE_TIME_FORMAT_12H = "MM/dd/yy hh:mm:ss aa";
	private final String TIME_FORMAT_12H = "hh:mm:ss aa";
	/**
	 * Copied from the prompt in the constructor and read by setAnswer to pick a pattern; a value
	 * other than date, time or date-time leaves the pattern empty.
	 */
	private int mDataType;

	public TabletDateTimeWidget(Context context) {
		super(context);
	}

	public TabletDateTimeWidget(Context context, FormEntryPrompt p) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/*
		 * 4 : Date
		 * 5 : Time
		 * 6 : DateTime
		 */
		inflater.inflate(R.layout.tablet_string_widget, this, true);
		mDataType = p.getDataType();
		
		setAnswer(p);
	}
	
	/**
	 * Formats a millisecond timestamp with the given pattern. An invalid pattern is caught and
	 * yields an empty string instead of throwing. An empty pattern also produces an empty string.
	 */
	private String formatDate(String iDateFormat, long iDate){
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(iDateFormat);	
			return sdf.format(iDate);
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	public void setAnswer(FormEntryPrompt p) {
		super.setAnswer(p);
		// A null answer leaves whatever the parent's setAnswer put in the field.
		if(null == p.getAnswerValue()){
			return;
		}
		if(p.getAnswerValue() instanceof StringData){
			// The literal answer "today" stands for the current moment, formatted with the pattern
			// for the data type.
			if((null != p.getAnswerText()) && (p.getAnswerText().equals("today"))){
				Date d = new Date();
				String formatStr = "";
				if(mDataType == Constants.DATATYPE_DATE){
					formatStr = DATE_FORMAT;
				}else if(mDataType == Constants.DATATYPE_DATE_TIME){
					if(p.isMilitaryTime()){
						formatStr = DATE_TIME_FORMAT;
					}else{
						formatStr = DATE_TIME_FORMAT_12H;
					}
				}else if(mDataType == Constants.DATATYPE_TIME){
					if(p.isMilitaryTime()){
						formatStr = TIME_FORMAT;
					}else{
						formatStr = TIME_FORMAT_12H;
					}
				}
				((EditText) (this.findViewById(R.id.answer_text))).setText(formatDate(formatStr,d.getTime()));
			}else{
				((EditText) (this.findViewById(R.id.answer_text))).setText(p.getAnswerText());
			}
		}else{
			// A non-string answer is cast to a Date and formatted with the same pattern choice
			// used for "today".
			Date d = (Date)(p.getAnswerValue().getValue());
			String formatStr = "";
			if(mDataType == Constants.DATATYPE_DATE){
				formatStr = DATE_FORMAT;
			}else if(mDataType == Constants.DATATYPE_DATE_TIME){
				if(p.isMilitaryTime()){
					formatStr = DATE_TIME_FORMAT;
				}else{
					formatStr = DATE_TIME_FORMAT_12H;
				}
			}else if(mDataType == Constants.DATATYPE_TIME){
				if(p.isMilitaryTime()){
					formatStr = TIME_FORMAT;
				}else{
					formatStr = TIME_FORMAT_12H;
				}
			}
			((EditText) (this.findViewById(R.id.answer_text))).setText(formatDate(formatStr,d.getTime()));
		}
	}
	
	
}
