/*
 * Adds indentation bars for a nested group or repeat. The constructor inflates deep 5-pixel-wide,
 * full-height offset views into the container it is given, not into itself; for question rows the
 * last bar has no right margin (deep = 3 gives margins 20, 20, 0). Root and section types both
 * give every bar a 20-pixel margin through one shared LayoutParams object. The one-argument
 * constructor adds no bars.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;

public class TabletGroupView extends LinearLayout {

	public static final int TABLET_REPEAT_ROOT = 0;
	public static final int TABLET_REPEAT_SECTION = 1;
	public static final int TABLET_REPEAT_QUESTION = 2;

	public TabletGroupView(Context context, ViewGroup offsetCnt, int type, int deep) {
		super(context);

		if (type == TABLET_REPEAT_QUESTION) {
			for (int i = 0; i < deep; i++) {
				LayoutParams lp = new LayoutParams(5, android.view.ViewGroup.LayoutParams.FILL_PARENT);
				if (i == deep - 1) {
					lp.setMargins(0, 0, 0, 0);
				} else {
					lp.setMargins(0, 0, 20, 0);
				}
				View verOff = View.inflate(context, R.layout.tablet_horizontal_offset, null);
				offsetCnt.addView(verOff, lp);
			}
		} else {
			LayoutParams lp = new LayoutParams(5, android.view.ViewGroup.LayoutParams.FILL_PARENT);
			lp.setMargins(0, 0, 20, 0);
			for (int i = 0; i < deep; i++) {
				View verOff = View.inflate(context, R.layout.tablet_horizontal_offset, null);
				offsetCnt.addView(verOff, lp);
			}
		}
	}
	
	public TabletGroupView(Context context) {
		super(context);
	}
}
