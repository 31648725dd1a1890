/*
 * Fixed integer codes for two separate families: the data type of an instance node and the control
 * type of a body control. The families reuse numbers (DATATYPE_TEXT and CONTROL_INPUT are both 1),
 * so a value has meaning only within the family it was read from.
 */
package org.elrovex.core.model;

/**
 * Data types of instance nodes and control types of body controls. The values are fixed: the
 * widget factories switch on the same numbers.
 */
public final class Constants {
	/**
	 * Some numbers in the range have no name here; changing any of these values changes what every
	 * switch on it selects.
	 */
	public static final int DATATYPE_TEXT = 1;
	public static final int DATATYPE_INTEGER = 2;
	public static final int DATATYPE_DECIMAL = 3;
	public static final int DATATYPE_DATE = 4;
	public static final int DATATYPE_TIME = 5;
	public static final int DATATYPE_DATE_TIME = 6;
	public static final int DATATYPE_CHOICE = 7;
	public static final int DATATYPE_CHOICE_LIST = 8;
	public static final int DATATYPE_GEOPOINT = 10;
	public static final int DATATYPE_BARCODE = 11;
	public static final int DATATYPE_BINARY = 12;
	public static final int DATATYPE_EMAIL_REPORT = 13;
	public static final int DATATYPE_LABEL = 15;
	public static final int DATATYPE_SAVE_AND_SEND = 16;
	public static final int DATATYPE_PAGE_BREAK = 17;
	public static final int DATATYPE_LIST = 18;
	public static final int DATATYPE_NFC = 20;

	public static final int CONTROL_INPUT = 1;
	public static final int CONTROL_SELECT_ONE = 2;
	public static final int CONTROL_SELECT_MULTI = 3;
	public static final int CONTROL_TRIGGER = 9;
	public static final int CONTROL_IMAGE_CHOOSE = 10;
	public static final int CONTROL_AUDIO_CAPTURE = 12;
	public static final int CONTROL_VIDEO_CAPTURE = 13;
	public static final int CONTROL_SKETCH = 14;
	public static final int CONTROL_SIGNATURE = 15;

	/**
	 * Private, so the class only holds constants and is never instantiated.
	 */
	private Constants() {
	}
}
