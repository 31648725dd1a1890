/*
 * Holds tablet layout helpers that callers reach through one shared instance, created when the
 * class loads. The helpers pick the form entry intent from a boolean resource, convert between
 * pixels and density-independent units, and fill a horizontal LinearLayout with indent bars for
 * nested groups. addGroupView inflates one bar layout per nesting level and picks plain, top or
 * bottom bar layouts by the repeat type constant. It returns the total horizontal space the bars
 * and their margins take. The methods keep no state between calls.
 */
package com.renvorio.doforms.android.tablet.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonConsts;

public final class TabletCommonUtils {

	/**
	 * Class constants definition
	 */
	public static final String GEOPOINT_IMAGE_PREFS_NAME = "GeopointImage";

	private static final String TAG = "TabletCommonUtils";

	/**
	 * Repeat type codes passed as addGroupView's type. SECTION, SECTION_TOP and ROOT_BOTTOM each
	 * get their own branch, while ROOT, QUESTION and any other value fall into the final branch
	 * that draws plain bars.
	 */
	public static final int TABLET_REPEAT_ROOT = 0;

	public static final int TABLET_REPEAT_SECTION = 1;	/// for section

	public static final int TABLET_REPEAT_QUESTION = 2;	/// for question in section

	public static final int TABLET_REPEAT_SECTION_TOP = 3;	/// for top of section

	public static final int TABLET_REPEAT_ROOT_BOTTOM = 4;	/// for bottom of root

	public static final int MAX_DEEP_FOR_FULL_WIDTH = 0;

	/**
	 * Singleton: the constructor is hidden, use getInstance()
	 */
	private TabletCommonUtils() {}


	/**
	 * Singleton instance members
	 */
	private static TabletCommonUtils inst = new TabletCommonUtils();


	/**
	 * Return the singleton instance
	 */
	public static TabletCommonUtils getInstance() {
		return inst;
	}

	/**
	 * Returns the tablet entry intent action when the large_screen boolean resource is true, and
	 * the standard entry action otherwise.
	 */
	public String getFormEntryIntent(Activity activtity) {
		boolean FLAG_LARGE_SCREEN = isLargeScreen(activtity);

		if (FLAG_LARGE_SCREEN) {
			return CommonConsts.INTENT_FORM_TABLET_ENTRY;
		} else 	{
			return CommonConsts.INTENT_FORM_ENTRY;
		}
	}

	public boolean isLargeScreen(Activity activtity) {
		return activtity.getResources().getBoolean(R.bool.large_screen);
	}
	
    /**
     * Divides by the display density and adds 0.5 before truncating, which rounds to nearest for
     * non-negative input: 100 px at density 1.5 gives 66.67 + 0.5, so 67 dp.
     */
    public int toDpUnits(Context ctx, int pixel) {
    	float scale = ctx.getResources().getDisplayMetrics().density;
		return (int)(pixel / scale + 0.5f);
    }
	
    /**
     * Uses the same rounding as toDpUnits in the other direction: 10 dp at density 1.5 gives 15.5,
     * truncated to 15 px.
     */
    public int toPixelUnits(Context ctx, int dp) {
    	float scale = ctx.getResources().getDisplayMetrics().density;
		return (int)((dp) * scale + 0.5f);
    }

    /**
     * Adds bars to offsetCnt, one per level of deep, and returns their summed widths plus margins.
     * A deep of zero adds nothing and returns 0, except for ROOT_BOTTOM, whose loop runs deep + 1
     * times. The left margin becomes 10 on the first pass and is never reset, so every bar gets a
     * 10 px left margin.
     */
    public int addGroupView(Context context, LinearLayout offsetCnt, int type, int deep) {
    	LinearLayout.LayoutParams lp;
    	int totalWidth = 0;
    	int margineLeft = 0;
    	int margineRight = 10;
    	
    	// The bar width comes from a dimension resource, already in pixels and truncated to int.
    	int horOffsetWidth = (int)context.getResources().getDimension(R.dimen.tablet_group_bar_width);
    	
    	if(type==TABLET_REPEAT_SECTION){
    		for(int i=0; i<deep; i++){
    			lp = new LinearLayout.LayoutParams(horOffsetWidth,LinearLayout.LayoutParams.MATCH_PARENT);
    			if(i==0){
        			margineLeft = 10;
    			}
    			// The innermost bar gets no right margin.
    			if(i==(deep-1)){
            		lp.setMargins(margineLeft, 0, 0, 0);
    			} else{
    				lp.setMargins(margineLeft, 0, margineRight, 0);
    			}
    	    	//for a section, the top part is a bar
    			View verOff = View.inflate(context, R.layout.tablet_horizontal_offset,null);

    			totalWidth += horOffsetWidth + margineLeft + margineRight;
        	    offsetCnt.addView(verOff, lp);
    		}
    	} else if(type==TABLET_REPEAT_SECTION_TOP){
    		for(int i=0; i<deep; i++){
    			lp = new LinearLayout.LayoutParams(horOffsetWidth,LinearLayout.LayoutParams.MATCH_PARENT);
    			if(i==0){
        			margineLeft = 10;
    			}
    			// Only the innermost bar uses the top layout and adds no right margin. With deep 2
    			// and a bar width of 8, pass 0 adds 8 + 10 + 10 = 28 and pass 1 adds 8 + 10 = 18,
    			// so the method returns 46.
    			if(i==(deep-1)){
            		lp.setMargins(margineLeft, 0, 0, 0);
            		
            		View verOff = View.inflate(context, R.layout.tablet_horizontal_offset_top,null);

        			totalWidth += horOffsetWidth + margineLeft + 0;
            	    offsetCnt.addView(verOff, lp);
    			} else{
    				lp.setMargins(margineLeft, 0, margineRight, 0);
                	//for a section, the top part is a bar
        			View verOff = View.inflate(context, R.layout.tablet_horizontal_offset,null);

        			totalWidth += horOffsetWidth + margineLeft + margineRight;
            	    offsetCnt.addView(verOff, lp);
    			}
    		}
    	} else if(type==TABLET_REPEAT_ROOT_BOTTOM){
    		// All middle bars share this one params object, which gets the same margins on each
    		// pass.
    		lp = new LinearLayout.LayoutParams(horOffsetWidth,LinearLayout.LayoutParams.MATCH_PARENT);
			for(int i=0; i<=deep; i++){
    			if(i==0){
        			margineLeft = 10;
    			}
    			
    			if(i==(deep)){
            		// The extra last pass draws the bottom layout with its own params, a fixed 20
            		// px width and no right margin.
            		LinearLayout.LayoutParams lp_20 = new LinearLayout.LayoutParams(20,LinearLayout.LayoutParams.MATCH_PARENT);            		
            		lp_20.setMargins(margineLeft, 0, 0, 0);
            		
            		View verOff = View.inflate(context, R.layout.tablet_horizontal_offset_bottom,null);

        			totalWidth += horOffsetWidth + margineLeft + 0;
            	    offsetCnt.addView(verOff, lp_20);
    			} else{
    				lp.setMargins(margineLeft, 0, margineRight, 0);
                	//for a section, the top part is a bar
        			View verOff = View.inflate(context, R.layout.tablet_horizontal_offset,null);

        			totalWidth += horOffsetWidth + margineLeft + margineRight;
            	    offsetCnt.addView(verOff, lp);
    			}
    		}
    	} else{
			// This branch handles ROOT, QUESTION and unknown types. Every bar is a plain bar with
			// both margins, so the result is deep times (bar width + 20).
			lp = new LinearLayout.LayoutParams(horOffsetWidth,LinearLayout.LayoutParams.MATCH_PARENT);
    		for(int i=0; i<deep; i++){
    			if(i==0){
        			margineLeft = 10;
    			}
    			lp.setMargins(margineLeft, 0, margineRight, 0);
            	//for a section, the top part is a bar
    			View verOff = View.inflate(context, R.layout.tablet_horizontal_offset,null);

    			totalWidth += horOffsetWidth + margineLeft + margineRight;
        	    offsetCnt.addView(verOff, lp);
    		}
    	}
    	
    	return totalWidth;
    }
    
    
}
