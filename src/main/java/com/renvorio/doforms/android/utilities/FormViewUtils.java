/*
 * Builds the vertical indent bars drawn beside repeated groups in a form and picks the form-entry
 * intent action for the device. getFormEntryIntent reads the boolean resource large_screen through
 * isLargeScreen and returns the tablet or phone action from CommonConsts. addGroupView appends
 * inflated bar views to a container; the depth sets how many bars there are and the type sets
 * which layout ends the row.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;

public final class FormViewUtils {
    private static final String t = "FormViewUtils"; //$NON-NLS-1$

    private static FormViewUtils inst = new FormViewUtils();

    private FormViewUtils() {

    }

    /*
     * Singleton method
     */
    public static FormViewUtils getInstance() {
        return inst;
    }

    /**
     * Type codes for addGroupView; REPEAT_SECTION, REPEAT_SECTION_TOP and REPEAT_ROOT_BOTTOM have
     * branches of their own, while REPEAT_ROOT, REPEAT_QUESTION or any other value take the final
     * branch.
     */
    public static final int REPEAT_ROOT = 0;
    public static final int REPEAT_SECTION = 1;
    public static final int REPEAT_QUESTION = 2;
    public static final int REPEAT_SECTION_TOP = 3;
    public static final int REPEAT_ROOT_BOTTOM = 4;

    public static final String GEOPOINT_IMAGE_PREFS_NAME = "GeopointImage";

    public String getFormEntryIntent(Activity activtity) {
        if (isLargeScreen(activtity)) {
            return CommonConsts.INTENT_FORM_TABLET_ENTRY;
        } else {
            return CommonConsts.INTENT_FORM_ENTRY;
        }
    }

    public boolean isLargeScreen(Activity activtity) {
        return activtity.getResources().getBoolean(R.bool.large_screen);
    }

    /**
     * Bars are 5 pixels wide and fill the parent's height. The left margin becomes 10 on the first
     * pass and is never reset, so every bar gets a left margin of 10 and only the right margin
     * varies. A depth of zero or less adds nothing, except in the REPEAT_ROOT_BOTTOM branch.
     */
    public void addGroupView(Context context, LinearLayout offsetCnt, int type, int deep) {
        View verOff = null;
        LinearLayout.LayoutParams lp = null;
        int margineLeft = 0, margineRight = 10;
        if (type == REPEAT_SECTION) {
            for (int i = 0; i < deep; i++) {
                lp = new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.FILL_PARENT);

                if (i == 0) {
                    margineLeft = 10;
                }
                // The last bar has no right margin so the row ends flush; for depth 3 the margins
                // (left/right) are 10/10, 10/10, 10/0.
                if (i == deep - 1) {
                    lp.setMargins(margineLeft, 0, 0, 0);
                } else {
                    lp.setMargins(margineLeft, 0, margineRight, 0);
                }

                verOff = View.inflate(context, R.layout.horizontal_offset, null);
                offsetCnt.addView(verOff, lp);

            }
        } else if (type == REPEAT_SECTION_TOP) {
            for (int i = 0; i < deep; i++) {
                lp = new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.FILL_PARENT);

                if (i == 0) {
                    margineLeft = 10;
                }

                if (i == deep - 1) {
                    lp.setMargins(margineLeft, 0, 0, 0);
                    verOff = View.inflate(context, R.layout.horizontal_offset_top, null);
                    offsetCnt.addView(verOff, lp);
                } else {
                    lp.setMargins(margineLeft, 0, margineRight, 0);
                    verOff = View.inflate(context, R.layout.horizontal_offset, null);
                    offsetCnt.addView(verOff, lp);
                }
            }
        } else if (type == REPEAT_ROOT_BOTTOM) {
            lp = new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.FILL_PARENT);

            // Runs one extra pass: depth 2 adds two 5-pixel plain bars with right margin 10, then
            // a 20-pixel bar from horizontal_offset_bottom with left margin 10 and no right
            // margin; depth 0 adds only that bottom bar.
            for (int i = 0; i <= deep; i++) {
                if (i == 0) {
                    margineLeft = 10;
                }

                if (i == deep) {
                    lp = new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.FILL_PARENT);
                    lp.setMargins(margineLeft, 0, 0, 0);
                    verOff = View.inflate(context, R.layout.horizontal_offset_bottom, null);
                    offsetCnt.addView(verOff, lp);
                } else {
                    lp.setMargins(margineLeft, 0, margineRight, 0);
                    verOff = View.inflate(context, R.layout.horizontal_offset, null);
                    offsetCnt.addView(verOff, lp);
                }
            }
        } else {
            // Every bar here, the last included, keeps a right margin of 10 and uses the plain
            // layout.
            lp = new LinearLayout.LayoutParams(5, LinearLayout.LayoutParams.FILL_PARENT);
            for (int i = 0; i < deep; i++) {
                if (i == 0) {
                    margineLeft = 10;
                }
                lp.setMargins(margineLeft, 0, margineRight, 0);
                verOff = View.inflate(context, R.layout.horizontal_offset, null);
                offsetCnt.addView(verOff, lp);
            }
        }
    }

}
