/*
 * Keeps one Style per id in a static cache, so every caller asking for an id shares the same pen
 * and its color.
 */
package com.renvorio.doforms.android.activities.sketch.style;

import com.renvorio.doforms.android.activities.sketch.Style;

import java.util.Hashtable;

/**
 * The brushes of the sketch pad by id, each a plain pen: 4113 for drawings, 4115 for the frame and
 * 4116 for signatures and notes on images. The last one asked for is the current one.
 */
public class StylesFactory {
	private static Hashtable<Integer, Style> cache = new Hashtable<Integer, Style>();
	private static int currentStyle = 4116;

	public static Style getStyle(int id) {
		Style s = cache.get(id);
		if (s == null) {
			switch (id) {
			case 4113:
				s = new SimpleStyle(3);
				break;
			case 4115:
				s = new SimpleStyle(2);
				break;
			// Any other id also gets a width-4 pen, cached under its own id.
			default:
				s = new SimpleStyle(4);
				break;
			}
			cache.put(id, s);
		}
		// A cached hit also makes this id current, so getCurrentStyle returns the last id asked
		// for.
		currentStyle = id;
		return s;
	}

	public static Style getCurrentStyle() {
		return getStyle(currentStyle);
	}

	public static void clearCache() {
		// After clearing, the next request builds a new pen, black again.
		cache.clear();
	}
}
