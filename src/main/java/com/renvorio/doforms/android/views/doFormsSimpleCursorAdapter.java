/*
 * A grid cursor adapter that binds each row's form thumbnail and title. The thumbnail file name
 * comes from the row's path value. Titles that measure too wide for the cell are shortened. After
 * the base binding, getView picks the cell background: one for the form whose id equals
 * selectedFormId, another for forms with a thumbnail file, and a third otherwise. It also offers a
 * helper that hard-wraps a string to a pixel width.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

import java.io.File;

import org.raltalor.collect.android.logic.GlobalConstants;

public class doFormsSimpleCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Set by the caller and compared against each row's form_id in getView. While null, no row
	 * gets the selected background.
	 */
	public String selectedFormId;
	
	int displayWidth;
	Context mContext;
	
	public doFormsSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		
		int paddingLR = 30;
		// The cell width is the display width divided by the configured column count, minus 30.
		// For example, 1080 pixels over 3 columns gives 360 - 30 = 330. The context must be an
		// Activity for the cast to succeed.
		displayWidth = (((Activity) context).getWindowManager().getDefaultDisplay()).getWidth()/context.getResources().getInteger(R.integer.gridview_num_column) - paddingLR;
		mContext = context;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		try {
			// The base name lies between the last slash and the last period. For
			// "/a/forms/survey.xml", slash = 9 and period = 16, so substring(9, 15) is "survey".
			// The icon path is then the thumbnail folder plus "survey.jpg".
			int slash = value.lastIndexOf("/") + 1;
			int period = value.lastIndexOf(".") + 1;
			String filename = value.substring(slash, period - 1);

			String formIconPath = GlobalConstants.FORM_THUMBNAIL_PATH + filename + ".jpg";
			File formBin = new File(formIconPath);
			if (formBin.exists()) {
				v.setImageURI(Uri.parse(formIconPath));
			} else {
				// No thumbnail file means the image is cleared, so a recycled cell does not keep
				// another form's picture.
				v.setImageURI(null);
			}
						
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setViewText(TextView v, String text) {
		// The paint copies the view's size and typeface, so the measurement matches how the view
		// will draw the text.
		Paint txtPaint = new Paint();
		txtPaint.setTextSize(v.getTextSize());
		txtPaint.setTypeface(v.getTypeface());
		
		Rect boundsRect = new Rect();  
		txtPaint.getTextBounds(text, 0, text.length(), boundsRect);
		int textWidth =  boundsRect.width();
		
		// Text wider than two cell widths is cut to three quarters of its characters plus "...".
		// For a 10-character title, 10/4*3 = 2*3 = 6 characters are kept, because the integer
		// division happens first.
		if(textWidth > displayWidth*2) {
			String newText = text.substring(0, text.length()/4*3) + "...";
			v.setText(newText);
		}else {
			v.setText(text);
		}
	}
	
	/**
	 * A prefix is measured from start one character at a time. When it exceeds expectWidth, the
	 * text up to but not including the overflowing character becomes a line, and the next line
	 * starts at that character. A fresh Paint is used, so widths follow the default text size
	 * rather than any view's.
	 */
	public String getTextWrap(String origTxt, int expectWidth) {

		if(origTxt == null)
			return origTxt;
		else {// lines may break in the middle of a word
			StringBuilder wrpTxt = new StringBuilder();
			
			Rect boundsRect = new Rect();
			Paint txtPaint = new Paint();
			
			int start = 0;
			int end = origTxt.length();
			int lineCount = 0;
			
			for(int i = 0; i < origTxt.length(); i++) {
				end = i;
				
				txtPaint.getTextBounds(origTxt, start, end + 1, boundsRect);
				int textWidth = boundsRect.width();
				
				// The end > start guard stops an empty line when a single character is already
				// wider than the limit. That character is then emitted on a line of its own at the
				// next step.
				if(textWidth > expectWidth && end > start) {
					if(wrpTxt.length() > 0) {
						wrpTxt.append("\n");
						lineCount++;
					}
					wrpTxt.append(origTxt.substring(start, end));
					start = end;
				}
			}
			if(wrpTxt.length() > 0)
				wrpTxt.append("\n");
			// Appends the final unfinished line. For an empty string the loop never runs and end
			// stays 0, so the result is "".
			wrpTxt.append(origTxt.substring(start, Math.min(end + 1, origTxt.length())));
			
			return wrpTxt.toString();
		}
	}

	// runs after setViewText and setViewImage, which super.getView calls while binding
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// CursorAdapter.getView moves the cursor to this position before binding, so the reads
		// below come from the same row.
		View v = super.getView(position, convertView, parent);
		
		Cursor c = getCursor();
		String currentFormId = c.getString(c.getColumnIndex("form_id"));
		
		ImageView imgB = (ImageView)v.findViewById(R.id.form_thumbnail_background);
		
		if(currentFormId.equals(selectedFormId)) {
			imgB.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.form_thumbnail_background));
		}else {
			// A null or empty path, or a thumbnail file that does not exist, both give the third
			// background. Only a form with an existing thumbnail file gets the second one.
			String value = c.getString(c.getColumnIndex("path"));
			if (value != null && !value.equals("")) {
				int slash = value.lastIndexOf("/") + 1;
				int period = value.lastIndexOf(".") + 1;
				String filename = value.substring(slash, period - 1);

				String formIconPath = GlobalConstants.FORM_THUMBNAIL_PATH
				+ filename + ".jpg";
				File formBin = new File(formIconPath);
				if (formBin.exists()) {
					imgB.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.form_thumbnail_background2));
				}else {
					imgB.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.form_thumbnail_background3));
				}
			}else {
				imgB.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.form_thumbnail_background3));
			}
		}
		
		return v;
	}
}
