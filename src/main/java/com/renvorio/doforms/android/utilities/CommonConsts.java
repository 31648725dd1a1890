/*
 * Shared application constants with no behaviour of their own: intent action names, three marker
 * geopoints, numeric response codes, status words and a few feature switches. The class keeps an
 * eagerly built instance for getInstance, but every member is static, so that instance carries no
 * state. Several fields are static but not final, so any code can change them at run time.
 */
package com.renvorio.doforms.android.utilities;

import org.elrovex.core.model.data.GeoPointData;

public final class CommonConsts {
    private static CommonConsts inst = new CommonConsts();

    private CommonConsts() {

    }

    /*
     * Singleton method
     */
    public static CommonConsts getInstance() {
        return inst;
    }

    /**
     * Not final, so a reassignment affects every later reader; FormViewUtils.getFormEntryIntent
     * returns the first or second of these depending on screen size.
     */
    public static String INTENT_FORM_ENTRY = "com.renvorio.doforms.android.action.FormEntry"; //$NON-NLS-1$
    public static String INTENT_FORM_TABLET_ENTRY = "com.renvorio.doforms.android.tablet.action.FormEntry"; //$NON-NLS-1$
    public static String INTENT_PROJECT_FORM_CHOOSER_ENTRY = "com.renvorio.doforms.android.action.ProjectFormChooser"; //$NON-NLS-1$

    /**
     * Each marker fills all four coordinates with one negative value, -1, -2 or -3, so the three
     * markers differ from one another.
     */
    public static final GeoPointData GEOPOINT_NO_GPS = new GeoPointData(new double[]{-1, -1, -1, -1});
    public static final GeoPointData GEOPOINT_GPS_ERROR = new GeoPointData(new double[]{-2, -2, -2, -2});
    public static final GeoPointData GEOPOINT_LAST_LOC = new GeoPointData(new double[]{-3, -3, -3, -3});

    public static final int RESPONSE_CODE_200 = 200;
    public static final int RESPONSE_CODE_201 = 201;
    public static final int RESPONSE_CODE_301 = 301;
    public static final int RESPONSE_CODE_400 = 400;
    public static final int RESPONSE_CODE_401 = 401;
    public static final int RESPONSE_CODE_404 = 404;
    public static final int RESPONSE_CODE_409 = 409;
    public static final int RESPONSE_CODE_500 = 500;
    public static final int RESPONSE_CODE_800 = 800;
    public static final int RESPONSE_CODE_900 = 900;
    public static final int RESPONSE_CODE_901 = 901;

    public static final String REJECTED = "Rejected";
    public static final String RECEIVED = "Received";
    public static final String VIEWED = "Viewed";

    public static final String SERVER_ERROR = "error";

    public static final int TITLE_COLOR = 112543;

    public static final String RESULT_NFC = "SCAN_NFC_RESULT";

    public static final boolean NO_FILL_DESTINATION = false;


    /* Determine if should run our threads to guarantee delivery */
    public static final boolean RUN_GUARANTEED_DELIVERY = true;
    /**
     * This flag and FLAG_USE_GCM below are mutable switches, unlike the final flags around them.
     */
    public static boolean RUN_AUTO_SAVE_FORM = true;
    public static final int MEDIA_LIMIT = 10483712;
    public static final String IS_AUTO_COMPLETE_NFC_SCAN = "IS_AUTO_COMPLETE_NFC_SCAN";
    public static final String SEND_FROM_AUTO_COMPLETE_NFC_SCAN = "SEND_FROM_AUTO_COMPLETE_NFC_SCAN";
    public static boolean FLAG_USE_GCM = true;

}
