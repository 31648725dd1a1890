package com.renvorio.doforms.android.activities.sketch.style;

import com.renvorio.doforms.android.activities.sketch.Style;

import java.util.Hashtable;

/**
 * The brushes of the sketch pad by id: 4113 the drawing brush (fur), 4114 a fine pen, 4115 the
 * frame pen and 4116 the pen for signatures and notes on images. The last one asked for is the
 * current one.
 */
public class StylesFactory {
	private static Hashtable<Integer, Style> cache = new Hashtable<Integer, Style>();
	private static int currentStyle = 4116;

	public static Style getStyle(int id) {
		Style s = cache.get(id);
		if (s == null) {
			switch (id) {
			case 4113:
				s = new LongfurStyle();
				break;
			case 4114:
				s = new SimpleStyle(1);
				break;
			case 4115:
				s = new SimpleStyle(2);
				break;
			default:
				s = new SimpleStyle(4);
				break;
			}
			cache.put(id, s);
		}
		currentStyle = id;
		return s;
	}

	public static Style getCurrentStyle() {
		return getStyle(currentStyle);
	}

	public static void clearCache() {
		cache.clear();
	}
}
