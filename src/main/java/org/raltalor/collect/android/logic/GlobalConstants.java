/*
 * Holds the app's folder paths as mutable statics, all derived from APP_PATH by updatePaths, which
 * the static block runs once at class load so every path is set before other code reads it.
 * Changing APP_PATH leaves each derived path stale until updatePaths is called again.
 */
package org.raltalor.collect.android.logic;

/**
 * The folders the app keeps its data in. Every path is absolute, ends with "/" and lies under
 * APP_PATH; an App flavour sets APP_PATH and then calls updatePaths.
 */
public class GlobalConstants {

	/**
	 * Must end with "/": each folder name is appended directly, so "/x/" gives "/x/forms/" while
	 * "/x" would give "/xforms/".
	 */
	public static String APP_PATH = "/sdcard/doforms/";

	public static String FORMS_PATH;
	public static String INSTANCES_PATH;
	public static String BACKUP_INSTANCES_PATH;
	public static String DISPATCH_PATH;
	public static String CACHE_PATH;
	public static String FORMDEF_PATH;
	public static String POPULATE_PATH;
	public static String LOGCAT_PATH;
	public static String HINT_IMAGE_PATH;
	public static String FORM_THUMBNAIL_PATH;
	public static String BRANDING_PATH;
	public static String GEO_PATH;

	static {
		updatePaths();
	}

	/**
	 * Recomputes every folder from APP_PATH.
	 */
	public static void updatePaths() {
		FORMS_PATH = APP_PATH + "forms/";
		INSTANCES_PATH = APP_PATH + "instances/";
		BACKUP_INSTANCES_PATH = APP_PATH + "backup/";
		DISPATCH_PATH = APP_PATH + "dispatch/";
		CACHE_PATH = APP_PATH + "cache/";
		FORMDEF_PATH = APP_PATH + "formdefs/";
		POPULATE_PATH = APP_PATH + "populate/";
		LOGCAT_PATH = APP_PATH + "logcat/";
		HINT_IMAGE_PATH = APP_PATH + "hintimages/";
		FORM_THUMBNAIL_PATH = APP_PATH + "thumbnails/";
		BRANDING_PATH = APP_PATH + "branding/";
		GEO_PATH = APP_PATH + "geo/";
	}
}
