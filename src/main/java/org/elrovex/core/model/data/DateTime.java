/*
 * Marks a Date as a full point in time rather than a calendar day; it adds nothing but a
 * millisecond constructor.
 */
package org.elrovex.core.model.data;

import java.util.Date;

/**
 * A point in time as an XPath value: the result of date arithmetic and of now(). Unlike a plain
 * Date (a calendar day), it keeps its time of day when compared or converted to a number.
 */
public class DateTime extends Date {

	public DateTime(long millis) {
		super(millis);
	}
}
