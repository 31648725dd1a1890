/*
 * Draws a short text string as a Drawable whose size comes from the measured glyph bounds of that
 * string. The constructor measures the text once with a TextPaint and stores the box in mBounds.
 * The intrinsic size methods read that box, and draw() uses the height as the baseline. A
 * per-string vertical and horizontal offset is applied at draw time.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class CurrencyDrawable extends Drawable {

	private static final String TAG = "CurrencyDrawable";

	Rect mBounds = null;
	TextPaint mTextPaint = null;
	int PADDING_TOP = 1;
	int PADDING_LEFT = 2;
	int PADDING_RIGHT = 2;
	String mText;
			
	public CurrencyDrawable() {					
		// mBounds is still null here, so the bounds become 0,0,4,0: the two side paddings and zero
		// height.
		setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
	}

    public CurrencyDrawable(String text, float textsize, int color, Context ctx) {
    	
    	mText = text;
    	
    	// With null or empty text, mTextPaint and mBounds stay null and no bounds are set, so
    	// draw() paints nothing.
    	if(mText == null || mText.equals("")) {
    		return;
    	}
    	
    	Resources res = ctx.getResources();
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.density = res.getDisplayMetrics().density;		
		mTextPaint.setColor(color);		
		mTextPaint.setTextSize(textsize);
		
		mBounds = new Rect();
		int start = 0;
		int end = mText.length();
		// getTextBounds gives the tight glyph box relative to the baseline; only its width and
		// height are used later.
		mTextPaint.getTextBounds(mText, start, end, mBounds);
									
		// The bounds leave out the left and right padding that getIntrinsicWidth adds.
		setBounds(0, 0, mBounds.width(), mBounds.height());
	}	
	
	@Override
	public int getIntrinsicWidth() {
		
		int ret =0;
		
		if(mBounds != null) {
			ret = mBounds.width();
		}
								
		// For example, text measured 20 px wide gives 2 + 20 + 2 = 24.
		return PADDING_LEFT+ret+PADDING_RIGHT;
	}

	
	@Override
	public int getIntrinsicHeight() {
				
		int ret = 0;
		
		if(mBounds != null) {
			ret = mBounds.height();
		}
				
		return ret;
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		if(mTextPaint != null) {
			
			// Fine tunning to show the currency drawable at the correct bounds			
			int paddingTop = PADDING_TOP; 
			int paddingLeft = PADDING_LEFT; 
			// The chain picks offsets by exact string match. The baseline y is the intrinsic
			// height plus paddingTop, so "Rp" with a 12 px box is drawn at y 9 and x 2.
			if(mText.equals("$")) {
				 paddingTop = -1;
			}
			else if(mText.equals("\ufffd")) {
				 paddingTop = -2; paddingLeft = 0;
			}	
			else if(mText.equals("P")) {
				paddingLeft = 0;
			}
			else if(mText.equals("\ufffd")) {
				paddingLeft = 0;
			}
			else if(mText.equals("Q")) {
				paddingTop = -1;
				paddingLeft = 0;
			}
			else if(mText.equals("R$")) {
				paddingTop = 0;
			}
			else if(mText.equals("Rp")) {
				paddingTop = -3;
			}
			else if(mText.equals("J$")) {
				paddingTop = -2;
				paddingLeft = 2;
			}
			else if(mText.equals("C$")) {
				paddingTop = -2;
			}
			else if(mText.equals("$U")) {
				paddingTop = -1;
			}
			else if(mText.equals("Z$")) {
				paddingTop = -1;
			}
			else if(mText.equals("TT$")) {
				paddingTop = -1;
			}									
			
			// drawText places y on the baseline, so glyph parts below the baseline fall under the
			// measured height.
			canvas.drawText(mText, paddingLeft, getIntrinsicHeight()+paddingTop, mTextPaint);	
		}				
	}
	
	
	// Need to overide abstract methods	
	
	@Override
	public void setAlpha(int alpha) {
		
	}
	
	/**
	 * Has no effect; the color set in the constructor is kept.
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
				
	}
	
	@Override
	public int getOpacity() {
				
		return PixelFormat.OPAQUE;
	}

}
