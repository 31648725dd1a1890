package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import org.json.JSONObject;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * These helpers keep no state of their own. Branding values live in the BrandingPref preferences
 * and the image under BRANDING_PATH.
 */
public final class CommonUtils {

    /**
     * This is the fallback when a text color is missing from preferences or fails isValidColor.
     */
    public static String BRANDING_TEXT_COLOR_DEFAULT = "#ffffff";

    /**
     * This is the fallback when a banner color is missing from preferences or fails isValidColor.
     */
    public static String BRANDING_BANNER_COLOR_DEFAULT = "#67A4F5";

    /**
     * Matching is exact and case-sensitive against extensions without a leading dot, so "JPG" or
     * ".jpg" returns false, and so does null. Repeated entries do not change the result.
     */
    private boolean isImageFileType(String ext) {
        Vector<String> types = new Vector<String>();
        types.add("001");
        types.add("2bp");
        types.add("411");
        types.add("8pbs");
        types.add("8xi");
        types.add("abm");
        types.add("acr");
        types.add("adc");
        types.add("afx");
        types.add("agif");
        types.add("agp");
        types.add("aic");
        types.add("ais");
        types.add("albm");
        types.add("apd");
        types.add("apm");
        types.add("apng");
        types.add("arr");
        types.add("art");
        types.add("artwork");
        types.add("arw");
        types.add("arw");
        types.add("asw");
        types.add("avatar");
        types.add("awd");
        types.add("awd");
        types.add("blkrt");
        types.add("blz");
        types.add("bm2");
        types.add("bmc");
        types.add("bmf");
        types.add("bmp");
        types.add("brk");
        types.add("brt");
        types.add("c4");
        types.add("cal");
        types.add("cals");
        types.add("cam");
        types.add("can");
        types.add("cd5");
        types.add("cdc");
        types.add("cdg");
        types.add("ce");
        types.add("cimg");
        types.add("cin");
        types.add("cit");
        types.add("cpc");
        types.add("cpd");
        types.add("cpg");
        types.add("cps");
        types.add("cpt");
        types.add("cpx");
        types.add("cr2");
        types.add("crw");
        types.add("csf");
        types.add("ct");
        types.add("cut");
        types.add("dcm");
        types.add("dcr");
        types.add("dcx");
        types.add("ddb");
        types.add("dds");
        types.add("dib");
        types.add("djv");
        types.add("djvu");
        types.add("dng");
        types.add("dpx");
        types.add("dt2");
        types.add("dtw");
        types.add("dvl");
        types.add("ecw");
        types.add("erf");
        types.add("exr");
        types.add("fac");
        types.add("face");
        types.add("fal");
        types.add("fax");
        types.add("fbm");
        types.add("fil");
        types.add("fits");
        types.add("fpg");
        types.add("fpx");
        types.add("frm");
        types.add("gbr");
        types.add("gfb");
        types.add("gif");
        types.add("gih");
        types.add("gim");
        types.add("gmbck");
        types.add("gp4");
        types.add("gpd");
        types.add("gro");
        types.add("grob");
        types.add("gry");
        types.add("hdp");
        types.add("hdr");
        types.add("hf");
        types.add("hpi");
        types.add("hr");
        types.add("hrf");
        types.add("ic1");
        types.add("ic2");
        types.add("ic3");
        types.add("ica");
        types.add("icb");
        types.add("icn");
        types.add("icon");
        types.add("ilbm");
        types.add("img");
        types.add("imj");
        types.add("info");
        types.add("ink");
        types.add("int");
        types.add("ipx");
        types.add("itc2");
        types.add("ithmb");
        types.add("ivr");
        types.add("j");
        types.add("j2c");
        types.add("j2k");
        types.add("jas");
        types.add("jb2");
        types.add("jbf");
        types.add("jbig");
        types.add("jbmp");
        types.add("jbr");
        types.add("jfi");
        types.add("jfif");
        types.add("jia");
        types.add("jif");
        types.add("jiff");
        types.add("jng");
        types.add("jp2");
        types.add("jpc");
        types.add("jpd");
        types.add("jpe");
        types.add("jpeg");
        types.add("jpf");
        types.add("jpg");
        types.add("jps");
        types.add("jpx");
        types.add("jtf");
        types.add("jwl");
        types.add("jxr");
        types.add("kdc");
        types.add("kdk");
        types.add("kfx");
        types.add("kic");
        types.add("kodak");
        types.add("kpg");
        types.add("lbm");
        types.add("mac");
        types.add("mat");
        types.add("max");
        types.add("mbm");
        types.add("mcs");
        types.add("mef");
        types.add("met");
        types.add("mic");
        types.add("mip");
        types.add("mix");
        types.add("mng");
        types.add("mnr");
        types.add("mos");
        types.add("mpf");
        types.add("mrb");
        types.add("mrw");
        types.add("msk");
        types.add("msp");
        types.add("ncd");
        types.add("ncr");
        types.add("nct");
        types.add("nef");
        types.add("neo");
        types.add("nrw");
        types.add("odi");
        types.add("omf");
        types.add("orf");
        types.add("ota");
        types.add("otb");
        types.add("oti");
        types.add("pac");
        types.add("pal");
        types.add("pap");
        types.add("pat");
        types.add("pbm");
        types.add("pc1");
        types.add("pc2");
        types.add("pc3");
        types.add("pcd");
        types.add("pcx");
        types.add("pdd");
        types.add("pdn");
        types.add("pe4");
        types.add("pe4");
        types.add("pef");
        types.add("pfr");
        types.add("pgm");
        types.add("pi1");
        types.add("pi2");
        types.add("pi2");
        types.add("pi3");
        types.add("pi4");
        types.add("pi5");
        types.add("pi6");
        types.add("pic");
        types.add("pic");
        types.add("pic");
        types.add("picnc");
        types.add("pict");
        types.add("pictclippi");
        types.add("pix");
        types.add("pix");
        types.add("pm");
        types.add("pm3");
        types.add("pmg");
        types.add("png");
        types.add("pni");
        types.add("pnm");
        types.add("pnt");
        types.add("pntg");
        types.add("pov");
        types.add("pov");
        types.add("pp4");
        types.add("pp5");
        types.add("ppf");
        types.add("ppm");
        types.add("prw");
        types.add("psb");
        types.add("psd");
        types.add("psf");
        types.add("psp");
        types.add("pspbrush");
        types.add("pspimage");
        types.add("ptg");
        types.add("ptx");
        types.add("ptx");
        types.add("pvr");
        types.add("pwp");
        types.add("px");
        types.add("pxm");
        types.add("pxr");
        types.add("pzp");
        types.add("qif");
        types.add("qti");
        types.add("qtif");
        types.add("raf");
        types.add("ras");
        types.add("raw");
        types.add("rgb");
        types.add("rgb");
        types.add("ric");
        types.add("rif");
        types.add("riff");
        types.add("rix");
        types.add("rle");
        types.add("rsb");
        types.add("rsr");
        types.add("rw2");
        types.add("s2mv");
        types.add("sar");
        types.add("scg");
        types.add("sci");
        types.add("scp");
        types.add("sct");
        types.add("scu");
        types.add("sdr");
        types.add("sff");
        types.add("sfw");
        types.add("sgi");
        types.add("shg");
        types.add("sid");
        types.add("sig");
        types.add("sim");
        types.add("skitch");
        types.add("sld");
        types.add("smp");
        types.add("spc");
        types.add("spe");
        types.add("spiff");
        types.add("spp");
        types.add("spr");
        types.add("spu");
        types.add("sr");
        types.add("sr2");
        types.add("srf");
        types.add("ste");
        types.add("sumo");
        types.add("sun");
        types.add("suniff");
        types.add("sup");
        types.add("sva");
        types.add("t2b");
        types.add("taac");
        types.add("tb0");
        types.add("tex");
        types.add("tg4");
        types.add("tga");
        types.add("thm");
        types.add("thm");
        types.add("thumb");
        types.add("tif");
        types.add("tif");
        types.add("tiff");
        types.add("tjp");
        types.add("tn1");
        types.add("tn2");
        types.add("tn3");
        types.add("tny");
        types.add("tpi");
        types.add("trif");
        types.add("u");
        types.add("ufo");
        types.add("urt");
        types.add("v");
        types.add("vda");
        types.add("vff");
        types.add("vic");
        types.add("viff");
        types.add("vna");
        types.add("vss");
        types.add("vst");
        types.add("wb1");
        types.add("wbc");
        types.add("wbd");
        types.add("wbm");
        types.add("wbmp");
        types.add("wbz");
        types.add("wdp");
        types.add("web");
        types.add("wi");
        types.add("wic");
        types.add("wmp");
        types.add("wvl");
        types.add("x3f");
        types.add("xbm");
        types.add("xcf");
        types.add("xpm");
        types.add("xwd");
        types.add("y");
        types.add("yuv");
        types.add("zif");
        return types.contains(ext);
    }

    /**
     * <h1>getStringByWidth</h1>
     * 
     * @param string
     *            The string that want to truncate with ellipsize '...' when length is too long to display
     * @param view
     *            the layout object that will display the string.
     * @param expectWidth
     *            the max length of screen, in pixels.
     * 
     * @return the string, truncated and ended with '...' when it does not fit
     */
    public String getStringByWidth(String string, TextView view, int expectWidth) {
        // Null and empty strings come back unchanged, and view is used only past this check.
        if (string != null && (string == null || !string.equals(""))) {
            StringBuilder retStr = new StringBuilder();
            int startCnt = 0;
            int endCnt = string.length();
            int moreRoom = 30;
            int dotsLen;
            Rect bounds = new Rect();
            Paint tp = new Paint();
            // Using the view's text size and typeface makes the measured widths match what the
            // view draws.
            tp.setTextSize(view.getTextSize());
            tp.setTypeface(view.getTypeface());
            tp.getTextBounds("...", 0, "...".length(), bounds);
            dotsLen = bounds.width();
            // If expectWidth is below dotsLen + 30, the empty prefix at i = 0 already exceeds the
            // limit and the result is just "...".
            for (int i = 0; i < string.length(); i++) {
                endCnt = i;
                tp.getTextBounds(string, startCnt, endCnt, bounds);
                // The prefix tested at step i ends before character i, so the kept text is the
                // first prefix already wider than the limit. moreRoom leaves 30 px of slack for
                // that overrun. Example: expectWidth 200 with dots 12 px wide gives a limit of 158
                // px.
                if (bounds.width() > expectWidth - (dotsLen + moreRoom)) {
                    retStr.append(string.substring(startCnt, endCnt));
                    retStr.append("...");
                    string = retStr.toString();
                    return string;
                }
            }
            // This is reached only when no measured prefix was too wide. endCnt is then length -
            // 1, so the whole string is returned. The full string is never measured, so one that
            // overflows only through its last character comes back whole.
            retStr.append(string.substring(startCnt, endCnt + 1));
            string = retStr.toString();
        }
        return string;
    }

    /**
     * <h1>setdoFormsContentView</h1>
     * 
     * <pre>
     * - on large screens the layout is placed inside the doForms base layout and the orientation is set
     *   to portrait or to follow the sensor.
     * - on other screens the layout is shown with the custom title bar.
     * </pre>
     * 
     * @param activitity
     * @param layoutResID
     */
    public void setdoFormsContentView(Activity activitity, int layoutResID) {
        try {
            if (isLargeScreen(activitity)) {
                // List and tab activities get their layout directly, without the base layout, but
                // still get the orientation rule below.
                if (!(activitity instanceof ListActivity) && !(activitity instanceof TabActivity)) {
                    activitity.setContentView(R.layout.doforms_base_layout);
                    // inflate the content to put into the base layout
                    View content = View.inflate(activitity, layoutResID, null);
                    LinearLayout contentView = (LinearLayout) activitity.findViewById(R.id.doforms_contents);
                    if (contentView != null) {
                        ((LinearLayout) activitity.findViewById(R.id.doforms_contents)).addView(content);
                    } else {
                        // Without the contents container the plain layout is used, and the method
                        // returns before any orientation is requested.
                        activitity.setContentView(layoutResID);
                        return;
                    }
                } else {
                    activitity.setContentView(layoutResID);
                }
                if (isPortraitMode(activitity) == true && isSystemAutoLockScreen(activitity) == false) {
                    // stay in portrait when the device is in portrait and auto-rotate is on
                    activitity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activitity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

            } else {
                // set small screen layout
                // requested feature FEATURE_CUSTOM_TITLE must be called before setContentView
                activitity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
                activitity.setContentView(layoutResID);
                // This runs after setContentView, keeping the order the custom title needs:
                // request the feature, set the content, then set the title layout.
                activitity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
            }
        } catch (Exception e) {
            // Every failure is only printed. For example, if requestWindowFeature throws because
            // content was already set, the layout is never applied.
            e.printStackTrace();
        }
    }

    /**
     * <h1>isSystemAutoLockScreen</h1>
     * 
     * <pre>
     *  reads the system setting accelerometer_rotation; the screen counts as locked when it is 0
     *  or when the setting cannot be found.
     * </pre>
     * 
     * @param ctx
     * @return true when system auto-rotate is off
     */
    public boolean isSystemAutoLockScreen(final Context ctx) {
        int sysAutoRotate = 0;
        try {
            sysAutoRotate = Settings.System.getInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("CommonUtils", "isSystemAutoLockScreen Device Settings:" + sysAutoRotate);
        boolean isAutoLockScreen = ((sysAutoRotate == 0) ? true : false);
        return isAutoLockScreen;
    }

    /**
     * <h1>updateBrandingOptions</h1>
     * 
     * <pre>
     * - stores the branding options (banner color, branding text, text color, logo image) found in the
     *   server response and applies the mobile settings of the response.
     * </pre>
     * 
     * @param context
     * @param jsonRes
     */
    public void updateBrandingOptions(Context context, JSONObject jsonRes) {
        // A null jsonRes throws here, outside the try, so the exception reaches the caller.
        Log.i("CommonUtils", "updateBrandingOptions " + jsonRes.toString());
        try {
            // Keys are matched exactly, so their spelling here must match the response as it
            // stands.
            if (jsonRes.has("baner_mobile_background_color")) {
                Log.i("CommonUtils", "updateBrandingOptions baner_mobile_background_color: "
                        + jsonRes.getString("baner_mobile_background_color"));
                setBrandingBannerColor(context, jsonRes.getString("baner_mobile_background_color"));
            }
            if (jsonRes.has("smartphone_branding_text")) {
                Log.i("CommonUtils", "updateBrandingOptions smartphone_branding_text: "
                        + jsonRes.getString("smartphone_branding_text"));
                setBrandingText(context, jsonRes.getString("smartphone_branding_text"));
            }
            if (jsonRes.has("smartphone_branding_text_color")) {
                Log.i("CommonUtils",
                        "updateBrandingOptions smartphone_branding_text_color: "
                                + jsonRes.getString("smartphone_branding_text_color"));
                setBrandingTextColor(context, jsonRes.getString("smartphone_branding_text_color"));
            }
            if (jsonRes.has("mobile_logo_image")) {
                Log.i("CommonUtils", "updateBrandingOptions mobile_logo_image: "
                        + jsonRes.getString("mobile_logo_image").replace("\\/", "/"));
                // Each backslash-slash pair becomes a plain slash before storing, so the path is
                // compared and appended to the host in that form.
                setTabletBrandingGraphic(context, jsonRes.getString("mobile_logo_image").replace("\\/", "/"));
            }
            // An exception in any earlier step skips the rest, including this call. Keys absent
            // from jsonRes leave the stored values untouched.
            applyMobileSettingsChanged(jsonRes, context);
        } catch (Exception e) {
            Log.e("CommonUtils", "updateBrandingOptions error: ");
            e.printStackTrace();
        }
    }

    /**
     * @param context
     * @return the stored branding graphic path, or an empty string
     */
    public String getTabletBrandingGraphic(Context context) {
        // Mode 0 is MODE_PRIVATE, and all branding values share the BrandingPref file.
        SharedPreferences settings = context.getSharedPreferences("BrandingPref", 0);
        String logoGraphicsURL = "";
        if (settings.contains("TabletBrandingGraphic")) {
            logoGraphicsURL = settings.getString("TabletBrandingGraphic", "");
        } else {
            logoGraphicsURL = "";
        }
        return (logoGraphicsURL);
    }

    /**
     * <pre>
     * - decodes the branding image from the SD card; if it is missing it is downloaded again first.
     * </pre>
     * 
     * @param context
     * @return the branding bitmap, or null
     */
    public Bitmap getTabletBrandingBitmap(Context context) {
        Bitmap brandingBitmap = null;
        try {
            // This reads the final image written by downloadTabletBrandingGraphic, not its .tmp
            // copy.
            File file = new File(GlobalConstants.BRANDING_PATH + "tablet_graphic.jpg");
            if (file.exists()) {
                brandingBitmap = decodeFile(file.getAbsolutePath());
            } else {
                // if file not exist , then re-download the banner image
                Log.e("CommonUtils", "getTableBrandingBitmap image not exist :" + file.getAbsolutePath());
                // A 200 result only means the temporary copy arrived, not that the final image was
                // written, so the file is checked again before decoding.
                if (downloadTabletBrandingGraphic(context) == 200) {
                    Log.i("CommonUtils", "getTabletBrandingBitmap re-download banner image successfully !");
                    if (file.exists())
                        brandingBitmap = decodeFile(file.getAbsolutePath());
                }
            }

        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is not an Exception, so it needs its own catch. In either case null
            // is returned.
            Log.i("CommonUtils", "getTableBrandingBitmap error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("CommonUtils", "getTableBrandingBitmap error :");
            e.printStackTrace();
        }
        return brandingBitmap;
    }

    /**
     * @param context
     * @param brandingGraphic
     */
    public void setTabletBrandingGraphic(Context context, String brandingGraphic) {
        SharedPreferences settings = context.getSharedPreferences("BrandingPref", 0);
        // This is read before the new value is committed so the comparison sees the old path. The
        // commit must also come before the download, which reads the path back from preferences.
        String currentGraphicURL = getTabletBrandingGraphic(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("TabletBrandingGraphic", brandingGraphic);
        editor.commit();
        Log.i("CommonUtils", "setTabletBrandingGraphic " + brandingGraphic);
        // if current graphic <> update graphic, then download new graphic from backend server
        if (currentGraphicURL != null && !currentGraphicURL.equals(brandingGraphic)) {
            if (downloadTabletBrandingGraphic(context) == 200) {
                Log.i("CommonUtils", "setTabletBrandingGraphic re-download banner image successfully !");
            }
        }
    }

    /**
     * @param context
     * @return the stored branding text, or the app name
     */
    public String getBrandingText(Context context) {
        SharedPreferences settings = context.getSharedPreferences("BrandingPref", 0);
        String brandingText;
        if (settings.contains("BrandingText")) {
            // A stored text is returned as is, even when empty. The app name is used only when the
            // key was never stored.
            brandingText = settings.getString("BrandingText", context.getResources().getString(R.string.app_name));
        } else {
            brandingText = context.getResources().getString(R.string.app_name);
        }
        return (brandingText);
    }

    /**
     * @param context
     * @param brandingText
     */
    public void setBrandingText(Context context, String brandingText) {
        SharedPreferences settings = context.getSharedPreferences("BrandingPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BrandingText", brandingText);
        editor.commit();
        Log.i("CommonUtils", "setBrandingText: " + brandingText);
    }

    /**
     * @param context
     * @return the stored branding text color, or the default one
     */
    public String getBrandingTextColor(Context context) {
        SharedPreferences settings = context.getSharedPreferences("BrandingPref", 0);
        String brandingTextColor;
        if (settings.contains("BrandingTextColor")) {
            brandingTextColor = settings.getString("BrandingTextColor", BRANDING_TEXT_COLOR_DEFAULT);
        } else {
            brandingTextColor = BRANDING_TEXT_COLOR_DEFAULT;
        }
        return (brandingTextColor);
    }

    /**
     * @param context
     * @param brandingTextColor
     */
    public void setBrandingTextColor(Context context, String brandingTextColor) {
        // An invalid value is replaced rather than rejected, so the stored text color always
        // parses as long as the default does.
        if (isValidColor(brandingTextColor) == false) {
            Log.e("CommonUtils", "setBrandingTextColor: invalid color ! " + brandingTextColor + " ---> use default color");
            brandingTextColor = BRANDING_TEXT_COLOR_DEFAULT;
        }
        SharedPreferences settings = context.getSharedPreferences("BrandingPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BrandingTextColor", brandingTextColor);
        editor.commit();
        Log.i("CommonUtils", "setBrandingTextColor: " + brandingTextColor);
    }

    /**
     * @param context
     * @return the stored banner color, or the default one
     */
    public String getBrandingBannerColor(Context context) {
        SharedPreferences settings = context.getSharedPreferences("BrandingPref", 0);
        String brandingBannerColor;
        if (settings.contains("BrandingBannerColor")) {
            brandingBannerColor = settings.getString("BrandingBannerColor", BRANDING_BANNER_COLOR_DEFAULT);
        } else {
            brandingBannerColor = BRANDING_BANNER_COLOR_DEFAULT;
        }
        return (brandingBannerColor);
    }

    /**
     * @param context
     * @param setBrandingBannerColor
     */
    public void setBrandingBannerColor(Context context, String setBrandingBannerColor) {
        // As with the text color, an unparsable banner color is stored as the default instead.
        if (isValidColor(setBrandingBannerColor) == false) {
            Log.e("CommonUtils", "setBrandingBannerColor: invalid color ! " + setBrandingBannerColor + " --> use default color");
            setBrandingBannerColor = BRANDING_BANNER_COLOR_DEFAULT;
        }
        SharedPreferences settings = context.getSharedPreferences("BrandingPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BrandingBannerColor", setBrandingBannerColor);
        editor.commit();
        Log.i("CommonUtils", "setBrandingBannerColor: " + setBrandingBannerColor);
    }

    /**
     * @param colorStr
     * @return true when the string can be parsed as a color
     */
    public boolean isValidColor(String colorStr) {
        boolean isValid = false;
        try {
            // Any exception from parseColor counts as invalid. Example: "#67A4F5" passes, while
            // "67A4F5" without the '#' is looked up as a color name and rejected.
            Color.parseColor(colorStr);
            isValid = true;
        } catch (Exception e) {
        }
        return isValid;
    }

    /**
     * <h1>downloadTabletBrandingGraphic</h1>
     * 
     * <pre>
     * - remotely download table branding graphic image from backend server, save the downloaded Image to the SD card
     * - if logo >640 then resize to 320x72
     * </pre>
     * 
     * @param context
     * @return 200 when the download succeeded, otherwise -1
     */
    public int downloadTabletBrandingGraphic(Context context) {
        // resource url
        String url = "http://beta.server.example" + getTabletBrandingGraphic(context);
        // With no stored path the url is just the host.
        Log.i("CommonUtils", "downloadTabletBrandingGraphic url: " + url);
        int responseCode = -1;
        try {
            // The folders are created before any file is written into them.
            FileUtils.createFolder(GlobalConstants.APP_PATH);
            FileUtils.createFolder(GlobalConstants.CACHE_PATH);
            FileUtils.createFolder(GlobalConstants.BRANDING_PATH);
            // The download goes to a .tmp file, and the final name is written only from a bitmap
            // that decodes.
            String tempFile = GlobalConstants.BRANDING_PATH + "tablet_graphic.jpg" + ".tmp";
            // Delete old file if it exists
            if (new File(tempFile).exists()) {
                new File(tempFile).delete();
                Log.i("CommonUtils", "downloadTabletBrandingGraphic delete file: " + tempFile);
            }
            // responseCode becomes 200 as soon as the temporary file is fetched. A failed decode
            // or a failed write of the final file below is only logged, and the method still
            // returns 200.
            if (downloadFileToTemp(url, tempFile, null)) {
                responseCode = 200;
                try {
                    Bitmap bitmap = decodeFile(tempFile);
                    if (bitmap != null) {
                        FileOutputStream fos = new FileOutputStream(GlobalConstants.BRANDING_PATH + "tablet_graphic.jpg");
                        Log.i("CommonUtils", "downloadTabletBrandingGraphic Graphic size: w=" + bitmap.getWidth() + ", h="
                                + bitmap.getHeight());
                        // width = 640 (2x 320PX)
                        if (bitmap.getWidth() > 640) {
                            // rescale logo to 320x72
                            Log.i("CommonUtils", "downloadTabletBrandingGraphic rescale graphic to " + 320 + "x" + 72);
                            // Only images wider than 640 px are rescaled, with 320 and 72 as the
                            // target. Narrower ones are stored at their decoded size.
                            Bitmap bitmapOptimizeLogo = rescaleBitmapAspectRatio(bitmap, 320, 72);
                            // PNG is lossless, so the quality value 80 has no effect. The file
                            // keeps its .jpg name but holds PNG data.
                            bitmapOptimizeLogo.compress(Bitmap.CompressFormat.PNG, 80, fos);
                            bitmapOptimizeLogo.recycle();
                            bitmapOptimizeLogo = null;
                            if (bitmap != bitmapOptimizeLogo)
                                bitmap.recycle();
                            fos.flush();
                            fos.close();
                        } else {
                            Log.i("CommonUtils", "downloadTabletBrandingGraphic rename graphic");
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                            bitmap.recycle();
                        }

                    } else {
                        Log.i("CommonUtils", "downloadTabletBrandingGraphic bitmap:null");
                    }

                } catch (Exception e) {
                    Log.e("CommonUtils", "downloadTabletBrandingGraphic: ");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("CommonUtils", "downloadTabletBrandingGraphic error :");
            e.printStackTrace();
        }
        Log.i("CommonUtils", "downloadTabletBrandingGraphic Response code:" + responseCode);
        return responseCode;
    }

}
