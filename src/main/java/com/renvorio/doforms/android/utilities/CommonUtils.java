package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.DownloadFileListener;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.views.HintImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import me.regexp.RE;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This class contains methods used by various activities and tasks in the application. 
 *
 */
public final class CommonUtils {

	/**
	 * Log tag for a few calls; most log lines in this class pass the literal class name instead,
	 * so changing this value does not retag them.
	 */
	private static final String t = "CommonUtils";
	
	/**
	 * Created eagerly when the class loads, and the constructor is private, so getInstance and the
	 * many internal CommonUtils.getInstance() calls all reach this same object.
	 */
	private static CommonUtils inst = new CommonUtils();
	
	/**
	 * Context used by methods that take none, such as getNewRecord, checkExistFormPath,
	 * downloadFileN and the mobile-key lookups they make. It stays null until setGlobalContext
	 * runs, and those methods need it set first.
	 */
	private Context mCtx;
	
    /**
     * getNewMediaName writes the same "$$" literal when it builds media names of the form
     * formId$$recordId$$type$$number.ext, and its one-argument overload finds the counter by the
     * last "$$".
     */
    public final String FILE_NAME_SEPARATE = "$$";
    /**
     * validateMediaLink requires this marker in a media URL, and parseMediaFileNameFromLink
     * returns the text after its last occurrence as the file name to save under.
     */
    public String BLOCK_NAME = "blobName=";
	
	/**
	 * sendDispatchStatusReceivedToServer returns true only when the whole response body equals
	 * this text; the check uses equals, so case and surrounding whitespace matter.
	 */
	private String FLAG_SUCCESSFUL   = "Successful";
	/**
	 *  Constant Account Flavors
	 */
	public static final String ACCOUNT_FLAVORS = "accountFlavors";
	/**
	 * Preference key in the AccountFlavorPref file holding the account string; checkAccount sends
	 * it as "mdtaccount" in its first request.
	 */
	public static final String MDT_ACCOUNT = "mdtaccount";
	public static final String ACCOUNT = "Account";
	public static final String MOBILE_LOGO_IMAGE = "mobile_logo_image";
	/**
	 * Keys for the two button-visibility flags; checkAccount copies "show_dispatch_btn" and
	 * "show_get_data_btn" from the server reply into them through the setters below.
	 */
	public static final String SHOWING_DISPATCH_BUTTON = "show_dispatch_btn";
	public static final String SHOWING_GETDATA_BUTTON = "show_get_data_btn";
	
	/**
	 * getAccountFlavor returns the basic flavor when nothing is stored. setAccountFlavor compares
	 * against the dispatch and professional values to choose Config.VERSION_PERMISSION and treats
	 * any other string as basic.
	 */
	public static final String BASIC_ACCOUNT_FLAVOR = "basic";
	public static final String PROFESSIONAL_ACCOUNT_FLAVOR = "professional";
	public static final String DISPATCH_ACCOUNT_FLAVOR = "dispatch";
	
	public static Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("([^\\@\\s]+)\\@([^\\@\\s]+)(\\.([^\\@\\s]+))+");
	
	/**
	 * isValidEmails returns the literal 12, which equals this value, when matching fails with
	 * OutOfMemoryError or StackOverflowError.
	 */
	public static final int ANSWER_MAIL_TOO_LONG = 12;
	/**
	 * Preferences file that holds the paid flag under the key IS_PAID_ACCOUNT_PREFS_NAME;
	 * isPaidAccount and setPaidAccount read and write it.
	 */
	public final String PAID_ACCOUNT_PREFS_NAME    = "PaidAccountPref";
	public final String IS_PAID_ACCOUNT_PREFS_NAME    = "IsPaidAccountPref";
	/**
	 * One preferences file shared by the flavor, account string, both button flags and the notice
	 * flag, so all of these keys must stay distinct.
	 */
	public final String ACCOUNT_FLAVOR_PREFS_NAME    = "AccountFlavorPref";
	private final String EMAIL_SEPARATE = ",";
	
	/**
	 * The branding getters and setters further down open "BrandingPref" and use the key strings as
	 * literals, so these constants must keep the same text as those literals.
	 */
	public final String BRANDING_PREFS_NAME            = "BrandingPref";
	public static final String BRANDING_TEXT              = "BrandingText";
	public static final String BRANDING_TEXT_COLOR        = "BrandingTextColor";
	public static final String BRANDING_BANNER_COLOR      = "BrandingBannerColor";
	public static final String TABLET_BRANDING_GRAPHIC    = "TabletBrandingGraphic";
	/**
	 * Not final. getBrandingTextColor and getBrandingBannerColor return these when nothing is
	 * stored, and the setters store them in place of any string Color.parseColor rejects.
	 */
	public static		String BRANDING_TEXT_COLOR_DEFAULT = "#ffffff";
	public static		String BRANDING_BANNER_COLOR_DEFAULT = "#67A4F5";
	/**
	 * setdoFormsTitle compares the stored banner color with the literal "#FFFFFF" using exact,
	 * case-sensitive equals, and a match gets the white gradient drawable instead of a flat color.
	 */
	public static final String BRANDING_BANNER_COLOR_GRADIENT_WHITE = "#FFFFFF";
	
	public static final String BRANDING_TEXT_DEFAULT      = "doForms";
	public static final String TABLET_BRANDING_GRAPHIC_DEFAULT = "";
	
	public static final String BANNER_MOBILE_BACKGROUND_COLOR = "baner_mobile_background_color";
	public static final String SMARTPHONE_BRANDING_TEXT = "smartphone_branding_text";	
	public static final String SMARTPHONE_BRANDING_TEXT_COLOR = "smartphone_branding_text_color";
    /**
     * One-letter media kind codes. getNewMediaName places its mediaType argument as the third "$$"
     * part of a media file name.
     */
    public static final String MEDIA_TYPE_PICTURE             = "P";
    public static final String MEDIA_TYPE_DRAWING             = "D";
    public static final String MEDIA_TYPE_SIGNATURE           = "S";
    public static final String MEDIA_TYPE_AUDIO               = "A";
    public static final String MEDIA_TYPE_VIDEO               = "V";
    public static final String MEDIA_TYPE_BARCODE             = "B";
    
    public Bitmap mHeaderBitmap = null;
	
	// gps
	public static final String GPS_LAST_LOC = "last location";
	public static final String GPS_ERROR = "gps error";
	public static final String NO_GPS = "no gps";
	public static final String NO_MEDIA = "no media";
	public static final String MEDIA_ERROR = "media error";
	/**
	 * Same name as the literal "GeopointImage" that setGeoPointImage and getGeoPointImage open;
	 * entries map a question path to the saved JPEG path.
	 */
	public static final String GEOPOINT_IMAGE_PREFS_NAME = "GeopointImage";
	
	/**
	 * setLocalRecordNeedToTrigger and isLocalRecordNeedToTrigger open the literal
	 * "LocalNeedToTrigger", which equals this value. RECORD_NEED_TO_TRIGGER_PREFS_NAME backs
	 * setRecordNeedToTrigger and isRecordNeedToTrigger.
	 */
	public static final String LOCAL_RECORD_NEED_TO_TRIGGER_PREFS_NAME    = "LocalNeedToTrigger";
	public static final String RECORD_NEED_TO_TRIGGER_PREFS_NAME    = "NeedToTrigger";
	/**
	 * Key in AccountFlavorPref for the notice flag that checkAccount copies from
	 * "mobileNoticeActive" in the server reply.
	 */
	public static final String MOBILE_NOTICE_ACTIVE = "mobileNoticeActive";
	
	
	private CommonUtils(){
	}
	
	/**
	 * Returns the single instance; it is never null because the static initializer creates it.
	 */
	public static CommonUtils getInstance(){
    	return inst;
    }
	

    /**
     * Runs pending finalizers and then kills the app's own process, so no code after a call to
     * this method runs.
     */
    public void exitdoForms() {
        // Logged before the process ends, because nothing can be logged afterwards.
        Log.i(t, "EXIT doForms !!");
        // was System.runFinalizersOnExit(true), which Java 17 no longer has
        System.runFinalization();
        android.os.Process.killProcess(android.os.Process.myPid());
    }


	public static void setGlobalContext(Context applicationContext) {
		// Static so it can be called before any instance method. Each call replaces the context
		// stored earlier for every user of the singleton.
		getInstance().mCtx = applicationContext;
	}
	
	/**
	 * Counts the dispatch records that downloadFileN stored during this call. The count is 0 when
	 * Config.isDispatchDataReady is false, when the list download does not return 200, or when an
	 * exception leaves the try block before any record is stored.
	 */
	public int downloadDispatchData(){
		int success = 0;
		if(Config.isDispatchDataReady()){
			ArrayList<String> arrayList = new ArrayList<String>();
			String mUrl = "http://dispatch.example/recordList";
			Log.i(t, "downloadDispatchData - "+mUrl);
			try {
				if(mUrl != null && mUrl.endsWith("recordList")){
					
					// With a null context and user info, checkAccount uses mCtx and the stored
					// mobile row; it returns 900 when the server's mobile key differs from the
					// local one or when no listed account matches.
					if(getInstance().checkAccount(null,null, null) == 900){							
						arrayList.add("6");
		    		}
					
					// downloadDispatchListN writes the list into the cache file and returns 200
					// when download and rename succeed, -1 otherwise; transport failures arrive as
					// exceptions caught below.
					int responseCode = downloadDispatchListN(mUrl, null);			
					if(responseCode == 200){
						
						// Passing true lets getNewRecord download a form definition that is not
						// yet stored before it accepts the record. Element 0 holds every valid
						// list entry and element 1 holds the records still to fetch.
						Vector<ArrayList<String[]>> ret = getNewRecord(true);
						ArrayList<String[]> allRecords = ret.get(0);
						ArrayList<String[]> result = ret.get(1);
						
						// GCMUtils keeps a running total of downloaded records; this adds the
						// new-record count only while its download-times counter is above zero.
						if(GCMUtils.getDownloadTimes()>0){
							GCMUtils.addDownloadedTotal(result.size());
						}
						
						// Each record is fetched on its own. A false result (duplicate, form
						// missing, status not acknowledged) just does not count, while an
						// exception from one record jumps to the catches below and skips the rest.
						for(String[] temps:result){
							if(downloadFileN(temps, mUrl, null)){
								success++;
							}
						}
						
					}else if(responseCode == 404){
						arrayList.add("2");
					}else{
						arrayList.add("0");
					}
					
				}
	    		arrayList.add("1");
				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				arrayList.add("4");
			} catch (SocketTimeoutException e) {
				arrayList.add("2");
			} catch (Exception e) {
				if(e!= null){
					Log.e(t, e.getClass()+" - "+e.getMessage());
				}
				arrayList.add("0");
			}
		}
		return success;
	}
	
	/**
	 * 
	 * @return all records of the dispatch list, followed by the new records to be downloaded
	 */
	
	public Vector<ArrayList<String[]>> getNewRecord(boolean bUpdateForm) {
		// Reads the cached dispatch list and returns two lists: every record with a project and
		// form id, then the records not yet stored. Each entry of the second list is {url,
		// projectid, projectname, formid, formname, formKey, smsKey}, the index order
		// downloadFileN reads back. A missing file or a parse failure gives two empty lists.
		Vector<ArrayList<String[]>> ret = new Vector<ArrayList<String[]>>();
		ArrayList<String[]> result = new ArrayList<String[]>();
		ArrayList<String[]> allRecords = new ArrayList<String[]>();
		// Keys made by joining projectid and formKey with no separator (project "12", key "ab"
		// gives "12ab"), recording forms this call has already downloaded. Later records of the
		// same form then only check the database instead of downloading it again.
		ArrayList<String> formProjectList = new ArrayList<String>();
		
		File file = new File(GlobalConstants.CACHE_PATH + "dispatch_synclist.xml");
		
		if(file.exists()){
			// Opened read-only for the whole parse and closed in the finally below, including when
			// a record throws.
			FileDbAdapter fda = new FileDbAdapter(mCtx);
			fda.openReadOnly();
			try {
				Document doc = null;
				try{
					final DocumentBuilderFactory dbf = DocumentBuilderFactory .newInstance();
					// refuse DOCTYPE declarations where the parser supports it
					try{
						// Asks the parser to reject any DOCTYPE declaration; a parser that does
						// not know this feature throws, and the empty catch goes on without it.
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}catch(Exception e){
					}
					dbf.setExpandEntityReferences(false);
					final DocumentBuilder db = dbf.newDocumentBuilder();
					// A parse failure is only printed, leaving doc null, and the method then
					// returns two empty lists.
					doc = db.parse(file);

				}catch(Exception e){
					e.printStackTrace();
				}

				if (doc != null) {
					// Only "record" elements are read; getNewForm reads "form" elements from the
					// same file.
					NodeList formElements = doc.getElementsByTagName("record");
					final int formCount = formElements.getLength();
					allRecords = new ArrayList<String[]>();
					for (int i = 0; i < formCount; i++) {
						try{
							Node n = formElements.item(i);
							NamedNodeMap nNodeMap = n.getAttributes();
							// getNamedItem returns null for a missing attribute, so a record
							// without any of these attributes throws here. The per-record catch
							// logs its index and moves to the next record.
							String url  = nNodeMap.getNamedItem("url").getNodeValue();
							String projectid  = nNodeMap.getNamedItem("projectId").getNodeValue();
							String projectname = nNodeMap.getNamedItem("projectName").getNodeValue();
							String formid         = nNodeMap.getNamedItem("formId").getNodeValue();
							String formname       = nNodeMap.getNamedItem("formName").getNodeValue();
							String recordName     = nNodeMap.getNamedItem("recordName").getNodeValue();
							// A non-empty recordName replaces the form name, so the returned
							// entry, and later the stored file name, shows the record's own name.
							if(recordName != null && !recordName.equals("")){
								formname = recordName;
							}
							String formKey        = nNodeMap.getNamedItem("formKey").getNodeValue();
							String smsKey         = nNodeMap.getNamedItem("id").getNodeValue();
							if(projectid != null && !projectid.equals("") && formid != null && !formid.equals("")){
								// Added before the duplicate check, so allRecords also lists
								// records that are already stored locally.
								allRecords.add(new String[]{projectid,formid});
								// A non-empty cursor means a dispatch row already exists for this
								// project, form and smsKey, and the record is skipped.
								Cursor c = fda.fetchDispatchByProjectFormKey(projectid, formid, smsKey);
								try{	
									if (c.getCount() == 0) {
										// Reads formName again because formname may already hold
										// the recordName override, and the log should show the
										// form's own name.
										String orgFormname = nNodeMap.getNamedItem("formName").getNodeValue();
										Log.d(t,"getNewRecord "+ " formname:" + orgFormname + ", projectid:" + projectid + ", formid:" + formid + ", formkey:" + formKey + ", bUpdateForm:" + bUpdateForm);
										if (bUpdateForm) {
											// A form this call already downloaded is only
											// confirmed in the database. This avoids a second
											// download when several records share one form.
											if (formProjectList.contains(projectid+formKey)) {
												if (CommonUtils.getInstance().checkExistFormPath(projectid, formid, formKey)) {
													Log.i(t, "getNewRecord 1-added url: " + url);
													result.add(new String[]{url,projectid,projectname,formid,formname,formKey,smsKey});
												}
												else
													Log.e(t, "getNewRecord 1-checkExistFormPath:false");
	
											} else {
												Log.i(t, "getNewRecord form NEEDED: " + orgFormname+"-"+projectid+"-"+formKey);
												FormSynchronizerTask fSTask = new FormSynchronizerTask();
												fSTask.setGlobalContext(mCtx);
												// Downloads the form definition. The record is
												// accepted only when that download succeeds, and the
												// key is remembered for later records of the same
												// form.
												boolean bSucessFullDownload = fSTask.downloadOneForm(url,projectid,projectname,formid,formname,formKey,smsKey);
												if (bSucessFullDownload) {
													formProjectList.add(projectid+formKey);
													Log.i(t, "getNewRecord 2-added url: " + url);
													result.add(new String[]{url,projectid,projectname,formid,formname,formKey,smsKey});
												}										
											}
										} else {
											// Without form updates, a record is accepted only when
											// its form is already stored; otherwise it is dropped
											// with an error log.
											if (CommonUtils.getInstance().checkExistFormPath(projectid, formid, formKey)) {
												Log.i(t, "getNewRecord 3-added url: " + url );
												result.add(new String[]{url,projectid,projectname,formid,formname,formKey,smsKey});
											}
											else
												Log.e(t, "getNewRecord 3-checkExistFormPath:false");
										}		
									}else{
										Log.e(t, "getNewRecord record has been existed: smsKey" + smsKey);
									}	
								}finally{
									// Closed in finally so the cursor is released even when
									// checkExistFormPath or the form download throws.
									c.close();
								}
							}else{
								Log.e(t, "getNewRecord project or form is null !");
							}
						}catch(Exception e){
							e.printStackTrace();
							Log.e(t, "getNewRecord - Loading record error at "+i);
						}
					}
				}
				
			}finally{
				fda.closeReadOnly();
			}
		}
		// Order matters: callers read get(0) as all records and get(1) as the records to download.
		ret.add(allRecords);
		ret.add(result);
		return ret;
	}
	
	
	/**
	 * true stores the key and false removes it. isRecordNeedToTrigger only tests whether the key
	 * is present, so the stored boolean itself is never read. downloadFileN uses the record file's
	 * absolute path as the key.
	 */
	public void setRecordNeedToTrigger(Context mCtx, String key, boolean bNeedToTrigger){
		SharedPreferences settings = mCtx.getSharedPreferences(
				RECORD_NEED_TO_TRIGGER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(bNeedToTrigger){
			editor.putBoolean(key, bNeedToTrigger);
		}else{
			editor.remove(key);
		}
		// commit writes synchronously, so a following isRecordNeedToTrigger sees the change.
		editor.commit();
	}

	
	/**
	 * Only the exact string "true" stores true; null, "TRUE" or any other text stores false.
	 */
	public void setMobileNoticeActive(Context mCtx, String active){
		SharedPreferences settings = mCtx.getSharedPreferences(
				ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(active != null && active.equals("true")){
			editor.putBoolean(MOBILE_NOTICE_ACTIVE, true);
		}else{
			editor.putBoolean(MOBILE_NOTICE_ACTIVE, false);
		}
		editor.commit();
	}
	/**
	 * Reports true while the key has never been written, so the notice counts as active until the
	 * server sends "mobileNoticeActive".
	 */
	public boolean isMobileNoticeActive(Context mCtx){
		SharedPreferences settings = mCtx.getSharedPreferences(
				ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		boolean active = true; 
		if(settings.contains(MOBILE_NOTICE_ACTIVE)){
			active = settings.getBoolean(MOBILE_NOTICE_ACTIVE, true);
		}
		return active;
	}
	
	/**
	 * Non-dispatch flavors give false no matter what is stored. For the dispatch flavor the button
	 * shows unless a stored false exists.
	 */
	public boolean isShowingDispatchButton(Context mCtx){
		boolean isShowingDispatchButton;
		// getAccountFlavor returns "basic" when nothing is stored, so equals here has a non-null
		// receiver in that case.
		if(getInstance().getAccountFlavor(mCtx).equals(DISPATCH_ACCOUNT_FLAVOR)){
			SharedPreferences settings = mCtx.getSharedPreferences(
					ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
			isShowingDispatchButton = true; 
			if(settings.contains(SHOWING_DISPATCH_BUTTON)){
				isShowingDispatchButton = settings.getBoolean(SHOWING_DISPATCH_BUTTON, true);
			}
		}else{
			isShowingDispatchButton = false;
		}
		return isShowingDispatchButton;
	}
	
	/**
	 * Same string rule as setMobileNoticeActive: only "true" stores true.
	 */
	public void setShowingDispatchButton(Context mCtx, String isShowingDispatchButton) {
		SharedPreferences settings = mCtx.getSharedPreferences(
				ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(isShowingDispatchButton != null && isShowingDispatchButton.equals("true")){
			editor.putBoolean(SHOWING_DISPATCH_BUTTON, true);
		}else{
			editor.putBoolean(SHOWING_DISPATCH_BUTTON, false);
		}
		editor.commit();
	}
	
	/**
	 * Same rule as isShowingDispatchButton, applied to the get-data button flag.
	 */
	public boolean isShowingGetDataButton(Context mCtx){
		boolean isShowingGetDataButton;
		if(getInstance().getAccountFlavor(mCtx).equals(DISPATCH_ACCOUNT_FLAVOR)){
			SharedPreferences settings = mCtx.getSharedPreferences(
					ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
			isShowingGetDataButton = true; 
			if(settings.contains(SHOWING_GETDATA_BUTTON)){
				isShowingGetDataButton = settings.getBoolean(SHOWING_GETDATA_BUTTON, true);
			}
		}else{
			isShowingGetDataButton = false;
		}
		return isShowingGetDataButton;
	}
	
	public void setShowingGetDataButton(Context mCtx, String isShowingGetDataButton) {
		SharedPreferences settings = mCtx.getSharedPreferences(
				ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(isShowingGetDataButton != null && isShowingGetDataButton.equals("true")){
			editor.putBoolean(SHOWING_GETDATA_BUTTON, true);
		}else{
			editor.putBoolean(SHOWING_GETDATA_BUTTON, false);
		}
		editor.commit();
	}
	
	/**
	 * Returns "" when the key is absent. checkAccount sends this value as "mdtaccount".
	 */
	public String getMdtAccount(Context mCtx) {
		String mdtAccount = "";
		SharedPreferences settings = mCtx.getSharedPreferences(
				ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		if(settings.contains(MDT_ACCOUNT)){
			mdtAccount = settings.getString(MDT_ACCOUNT, "");
		}
		return mdtAccount;
	}
	
	public void setMdtAccount(Context mCtx, String mdtAccount) {
		SharedPreferences settings = mCtx.getSharedPreferences(
				ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MDT_ACCOUNT, mdtAccount);
		editor.commit();
	}
	
	/**
	 * Falls back to "basic" both when the key is missing and through getString's default.
	 */
	public String getAccountFlavor(Context mCtx) {
		String accntFlavor = BASIC_ACCOUNT_FLAVOR; // default account flavor
		SharedPreferences settings = mCtx.getSharedPreferences(
				ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		if(settings.contains(ACCOUNT_FLAVORS)){
			accntFlavor = settings.getString(ACCOUNT_FLAVORS, BASIC_ACCOUNT_FLAVOR);
		}
		return accntFlavor;
	}

	/**
	 * accntFlavor must not be null, because equals is called on it after it is stored. The order
	 * is: store the flavor, adjust permissions, hide both buttons for non-dispatch flavors, then
	 * restart the services through refreshServices.
	 */
	public void setAccountFlavor(Context mCtx, String accntFlavor) {
		SharedPreferences settings = mCtx.getSharedPreferences(
																ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(ACCOUNT_FLAVORS, accntFlavor);
		editor.commit();
		// Float equality against 1.3F, so the permission switch runs only when ACTIVE_VERSION
		// holds exactly that float value.
		if(Config.ACTIVE_VERSION == 1.3F){
			if(accntFlavor.equals(DISPATCH_ACCOUNT_FLAVOR)){
				Config.VERSION_PERMISSION = Config.VERSION_1_3_PERMISSION;
			}else if(accntFlavor.equals(PROFESSIONAL_ACCOUNT_FLAVOR)){
				Config.VERSION_PERMISSION = Config.VERSION_1_3_PROFESSIONAL_PERMISSION;
			}else{
				Config.VERSION_PERMISSION = Config.VERSION_1_3_FREE_ACCOUNT_PERMISSION;
			}
		}
		
		// A stored false stays after a later switch to the dispatch flavor, so the buttons remain
		// hidden until a setter stores "true", as checkAccount does from the server reply.
		if(!accntFlavor.equals(DISPATCH_ACCOUNT_FLAVOR)){
			setShowingDispatchButton(mCtx,"false");
			setShowingGetDataButton(mCtx,"false");
		}
		// Restarts or stops the dispatch services so they match the new flavor.
		refreshServices(mCtx);
	}
	
	/**
	 * Defaults to false (free) when the flag has never been written.
	 */
	public boolean isPaidAccount(Context mCtx) {
		boolean bPaidAccount = false; // default account Free
		SharedPreferences settings = mCtx.getSharedPreferences(
																PAID_ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		if(settings.contains(IS_PAID_ACCOUNT_PREFS_NAME)){
			bPaidAccount = settings.getBoolean(IS_PAID_ACCOUNT_PREFS_NAME, false);
		}
		return bPaidAccount;
	}

	/**
	 * Writes the paid flag and, under version 1.3, overwrites Config.VERSION_PERMISSION. Whichever
	 * of setPaidAccount and setAccountFlavor runs last decides the permission. It also restarts
	 * the services.
	 */
	public void setPaidAccount(Context mCtx, boolean bPaidAccnt) {
		SharedPreferences settings = mCtx.getSharedPreferences(
																PAID_ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_PAID_ACCOUNT_PREFS_NAME, bPaidAccnt);
		editor.commit();
		if(bPaidAccnt){
			if(Config.ACTIVE_VERSION == 1.3F){
				Config.VERSION_PERMISSION = Config.VERSION_1_3_PERMISSION;
			}
		}else{
			if(Config.ACTIVE_VERSION == 1.3F){
				Config.VERSION_PERMISSION = Config.VERSION_1_3_FREE_ACCOUNT_PERMISSION;
			}
		}
		refreshServices(mCtx);
	}
	
	
	/**
	 * When Config.shouldUseDispatchService allows it, each dispatch service is stopped and then
	 * started, so a running service goes through a fresh start. Otherwise both are only stopped.
	 */
	public void refreshServices(Context mCtx){
		// stop/start the dispatch services
		if(Config.shouldUseDispatchService(mCtx)){
			Intent i = new Intent(mCtx, DispatchDataService.class);
			mCtx.stopService(i);
			mCtx.startService(i);
			i = new Intent(mCtx, SendCompletedDataService.class);
			mCtx.stopService(i);
			mCtx.startService(i);
			
		}else{
			mCtx.stopService(new Intent(mCtx, DispatchDataService.class));
			mCtx.stopService(new Intent(mCtx, SendCompletedDataService.class));
		}
		// Called for its effect inside Config; the returned value is not used here.
		Config.isTrackingReady();
	}
	
	/**
	 * Presence test only, matching setRecordNeedToTrigger, which removes the key rather than
	 * storing false.
	 */
	public boolean isRecordNeedToTrigger(Context mCtx, String key){
		SharedPreferences settings = mCtx.getSharedPreferences(
				RECORD_NEED_TO_TRIGGER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.contains(key);
	}

	// Dispatch forms and records, media links

	private Vector<ArrayList<String[]>> getNewForm() {
		// Reads the "form" elements of the cached dispatch list, returning all {projectid, formid}
		// pairs and the forms not yet stored as {url, projectid, projectname, formid, formname,
		// formKey}. When a form is already stored, its project name is updated if it changed. The
		// database is opened read-write for that update.
		Vector<ArrayList<String[]>> ret = new Vector<ArrayList<String[]>>();
		ArrayList<String[]> newForms = new ArrayList<String[]>();
		ArrayList<String[]> allForms = new ArrayList<String[]>();

		// Load file dispatch_synclist.xml
		File file = new File(GlobalConstants.CACHE_PATH + "dispatch_synclist.xml");
		// No cached list means two empty lists, as in getNewRecord.
		if (file.exists()) {
			// Create FileDbAdapter
			FileDbAdapter fda = new FileDbAdapter(mCtx);
			fda.open();
			try {
				Document doc = null;
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db;
					db = dbf.newDocumentBuilder();
					// Parsed without the DOCTYPE restriction that getNewRecord sets.
					doc = db.parse(file);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (doc != null) {
					// Reads "form" elements, unlike getNewRecord, which reads "record" elements.
					NodeList formElements = doc.getElementsByTagName("form");
					int formCount = formElements.getLength();
					allForms = new ArrayList<String[]>();
					for (int i = 0; i < formCount; i++) {
						try {
							Node formNode = formElements.item(i);
							NamedNodeMap nNodeMap = formNode.getAttributes();
							String url = nNodeMap.getNamedItem("url").getNodeValue();

							String projectid = nNodeMap.getNamedItem("projectId").getNodeValue();
							String projectname = nNodeMap.getNamedItem("projectName").getNodeValue();
							String formid = nNodeMap.getNamedItem("formId").getNodeValue();
							String formKey = nNodeMap.getNamedItem("formKey").getNodeValue();

							String formname = "";
							// The form name is the concatenated node values of the element's
							// children, for example two text pieces "Site " and "Audit" give "Site
							// Audit".
							if (formNode.getChildNodes().getLength() > 0) {
								for (int k = 0; k < formNode.getChildNodes().getLength(); k++) {
									formname = formname + formNode.getChildNodes().item(k).getNodeValue();
								}
							}
							// projectId and formId are required
							if (projectid != null && !projectid.equals("") && formid != null && !formid.equals("")) {
								// Recorded before the database check, so existing forms are listed
								// as well.
								allForms.add(new String[] { projectid, formid });
								// Check db to see if this form existed yet or not.
								Cursor c = fda.fetchFormByProjectFormKey(projectid, formid, formKey);
								// The cursor is closed in finally, after stopManagingCursor, so a
								// managed cursor is not left behind when the context is an
								// Activity.
								try {
									// Lets an Activity context track the cursor while it is open;
									// other context types skip this.
									if (mCtx instanceof Activity) {
										((Activity) mCtx).startManagingCursor(c);
									}
									// An empty cursor means the form is not in the database and is
									// queued as new.
									if (c.getCount() == 0) {
										// New form
										newForms.add(new String[] { url, projectid, projectname, formid, formname, formKey });

									} else {
										// Update the stored project name if it was changed
										String projectCurrName = c.getString(c.getColumnIndex("project_name"));
										// Rewrites the project name for that project id when the
										// server's name differs, for example after the project was
										// renamed.
										if (!projectname.equals(projectCurrName)) {
											int iCount = fda.updateProjectName(projectid, projectname);
											Log.i("CommonUtils", "updateProjectName: " + projectname + ", count :" + iCount);
										}
									}

									if (mCtx instanceof Activity) {
										((Activity) mCtx).stopManagingCursor(c);
									}
								} finally {
									c.close();
								}
							}
						} catch (Exception ex) {
							// A form with a missing attribute or a failing query is logged by
							// index and skipped; the other forms are still read.
							Log.e("CommonUtils", "getNewForm - Loading form error at " + i);
						}
					}
				}
			} finally {
				// Read-write close paired with the fda.open above.
				fda.close();
			}
		}
		ret.add(allForms);
		// Same order as getNewRecord: all entries first, new ones second.
		ret.add(newForms);
		return ret;
	}

	private boolean copyFormPathToDispacth(String projectid, String formid, String formkey, String dispacthPath) {
		// Looks up the stored form file for this project, form and key and copies it to
		// dispacthPath. Returns false when no row exists, when the copy fails or when it throws.
		FileDbAdapter fda = new FileDbAdapter(mCtx);
		fda.openReadOnly();
		boolean ret = false;

		String formPath = null;
		try {
			// Synchronized on the singleton, so this lookup-and-copy does not interleave with
			// other synchronized database sections in this class.
			synchronized (this) {
				Cursor c = fda.fetchFormByProjectFormKey(projectid, formid, formkey);
				try {
					if (c.getCount() != 0) {
						formPath = c.getString(c.getColumnIndex("path"));
					}
				} finally {
					c.close();
				}

				if (formPath != null) {
					try {

						File fScr = new File(formPath);
						File fDest = new File(dispacthPath);

						new FileUtils();
						// Result of the copy; an exception is logged with its message and leaves
						// ret false.
						ret = FileUtils.copyFile(fScr, fDest);
					} catch (Exception e) {
						Log.i("copy", e.getMessage());
					}
				}
			}
		} finally {
			// Closed in finally even when the query throws.
			fda.closeReadOnly();
		}
		return ret;
	}

	public boolean checkExistFormPath(String projectid, String formid, String formkey) {
		// True when the database has a form row for this project, form and key; callers use it to
		// require the form definition before saving a dispatch record.
		FileDbAdapter fda = new FileDbAdapter(mCtx);
		fda.openReadOnly();
		boolean ret = false;
		try {
			// Same singleton lock as the other database sections here.
			synchronized (this) {
				Cursor c = fda.fetchFormByProjectFormKey(projectid, formid, formkey);
				try {
					if (c.getCount() != 0) {
						ret = true;
					}
				} finally {
					c.close();
				}
			}
		} finally {
			fda.closeReadOnly();
		}
		return ret;
	}
	// Download method for auto trigger!
	public boolean downloadFile(String[] records, String mUrl) throws Exception {
		// Downloads one dispatch record with the Apache HTTP client and stores it the way
		// downloadFileN does: record XML in a timestamped folder, form copy, media, status report,
		// then database row. It returns true only when the row was inserted. A 404 is thrown as
		// SocketTimeoutException, and other non-200 codes return false.
		boolean ret = false;
		String url = records[0];
		String projectid = records[1];
		String projectname = records[2];
		String formid = records[3];
		String formname = records[4];
		String formkey = records[5];
		// Indexes 0 to 6 follow the entry layout getNewRecord builds.
		String smsKey = records[6];

		// Five-minute connect and read timeouts, with redirects turned off so a redirect response
		// arrives as its own status code.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 300000); // 5 minutes
		HttpConnectionParams.setSoTimeout(params, 300000);
		HttpClientParams.setRedirecting(params, false);
		String mobileKey = CommonUtils.getInstance().getMobileKey(mCtx);
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		if (mUrl.contains("https") && (!url.contains("https"))) {
			url = url.replace("http", "https");
		}
		Log.d("CommonUtils", "downloadFile - " + url);
		HttpGet httpget = new HttpGet(url);
		HttpResponse response;
		int responseCode;
		try {
			// Executes the GET; the connection manager is shut down in the finally block whatever
			// the outcome.
			response = httpclient.execute(httpget);

			HttpEntity resEntityGet = response.getEntity();
			responseCode = response.getStatusLine().getStatusCode();
			// If status is OK 200
			if (responseCode == HttpStatus.SC_OK) {
				if (resEntityGet != null) {

					FileUtils.createFolder(GlobalConstants.DISPATCH_PATH);

					// Init filename
					String filename = FileUtils.validateFileName(formname);
					// Limits the name to 200 characters and then to 200 bytes in the default
					// charset. For example 200 two-byte letters are 400 bytes, which cut to 200
					// bytes, or 100 letters; a character split at the cut may decode as a
					// replacement character.
					if (filename.length() > 200) {
						filename = filename.substring(0, 200);
						byte[] byteString = filename.getBytes();
						if (byteString.length > 200) {
							byte[] newName = new byte[200];
							for (int i = 0; i < 200; i++) {
								newName[i] = byteString[i];
							}
							filename = new String(newName);
						}
					}

					// The record is saved only when its form definition exists locally; otherwise
					// nothing is written and the method returns false.
					if (checkExistFormPath(projectid, formid, formkey)) {
						// Dispatch folder root + form name + year month date
						// hhmmss
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
						String time = sdf1.format(Calendar.getInstance().getTime());
						String path = GlobalConstants.DISPATCH_PATH + filename + "_" + time;
						String dispatchPath = null;
						if (FileUtils.createFolder(path)) {
							dispatchPath = path + "/" + filename + "_" + time + ".xml";
						}
						// Write xml form file to dispatch folder
						int i = 2;
						File f = new File(dispatchPath);
						while (f.exists()) {
							f = new File(path + "/" + filename + "_" + time + i + ".xml");
							i++;
						}
						OutputStream os = new FileOutputStream(f);
						// The body is read fully as a string and written back as bytes in the
						// default charset.
						os.write(EntityUtils.toString(resEntityGet).getBytes());
						os.flush();
						os.close();

						// Copy form path
						if (copyFormPathToDispacth(projectid, formid, formkey, path + "/" + filename + "_" + time + ".xmlorg")) {
							// Reached when the stored form definition was copied next to the
							// record as "<name>_<time>.xmlorg"; a failed copy is only logged and
							// the download continues.
							Log.i("CommonUtils", "Copy file success");
						} else {
							Log.i("CommonUtils", "FormPath is not exist");
						}
						// download medias
						downloadMediaFiles(dispatchPath, path, formid, null);
						// FormInstance must be able to parse the saved record; if it cannot, the
						// method returns before the server is told the record was received.
						FormInstance tmp = new FormInstance();
						if (tmp.parseFormFields(f.getAbsolutePath(), true) == false) {
							Log.i("CommonUtils", "downloadFile parseFormFields failed");
							return false;
						}

						String urlUpdateStatus = "http://beta.appserver.example/updateDispatchStatus";
						
						// The database row is created only after the server answers exactly
						// "Successful"; any other result leaves the files on disk with no row.
						if (sendDispatchStatusReceivedToServer(smsKey, "Received", mobileKey, urlUpdateStatus)) {
							// Create RecordFile
							FileDbAdapter fda = new FileDbAdapter(mCtx);
							// Opened read-write because createRecordFile inserts a row.
							fda.open();
							try {
								// Under the singleton lock, the duplicate check and the insert run
								// as one step with respect to the other synchronized blocks here.
								synchronized (this) {
									Cursor c = fda.fetchDispatchByProjectFormKey(projectid, formid, smsKey);
									try {
										if (mCtx instanceof Activity) {
											((Activity) mCtx).startManagingCursor(c);
										}
										// An empty cursor means no dispatch with this smsKey is
										// stored yet, so the record is inserted with type
										// "dispatch".
										if (c.getCount() == 0) {
											fda.createRecordFile(f.getAbsolutePath(), "dispatch", "",
													projectid, projectname, formid, formname, formkey, smsKey);
											ret = true;
											Log.i("CommonUtils", "downloadFile - Added dispatch : formname:" + formname + ", formid: " + formid + ",projectname: "
													+ projectname + ",projectid: " + projectid + ",formkey: " + formkey + ",smsKey:" + smsKey);
											// Marks the new record file, by its absolute path, as
											// needing its trigger; isRecordNeedToTrigger later
											// tests this key.
											CommonUtils.getInstance().setRecordNeedToTrigger(mCtx, f.getAbsolutePath(), true);
										} else {
											ret = false;
											Log.e("CommonUtils", "downloadFile - Not add form due to duplicated dispatch" + formid + ",projectid: "
													+ projectid + ",formkey: " + formkey);
										}
										if (mCtx instanceof Activity) {
											((Activity) mCtx).stopManagingCursor(c);
										}
									} finally {
										c.close();
									}
								}
							} finally {
								fda.close();
							}
						} else {
							Log.e("CommonUtils", "An error while send status to server");
						}
					}
				} else {
					// Logged when the 200 response carries no entity.
					Log.e("CommonUtils", "downloadFile checkExistFormPath false: projectid:" + projectid + ", formid:" + formid + ", formkey:" + formkey);
				}
			} else {
				// A 404 is re-thrown as SocketTimeoutException, so callers handle it like a
				// timeout; other non-200 codes fall through and return false.
				if (responseCode == HttpStatus.SC_NOT_FOUND) {
					throw new SocketTimeoutException();
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw e;
		} catch (StackOverflowError e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// Shuts down the client's connections; a failure here is ignored so it cannot hide
				// the original exception.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
			}
		}
		Log.e("CommonUtils", "Response code:" + responseCode);
		return ret;
	}

	/**
	 * Download all hint image in Form xml
	 * @param formXml
	 * @throws Exception
	 */
	private void downloadHintImage(String formXml) throws Exception {
		// Parses an XForm given as a string, not a path, and for every "bind" element with a
		// non-blank hintlink attribute fetches the image and stores it through HintImageView under
		// the MD5 of the link. A parse failure returns quietly. Per-link file-not-found,
		// unknown-host, malformed-URL and negative-size errors skip that link, while socket errors
		// and other exceptions stop the loop and propagate.
		DocumentBuilderFactory builderFactory;
		DocumentBuilder docBuilder;
		Document docRoot;
		NodeList bindList;
		try {
			builderFactory = DocumentBuilderFactory.newInstance();
			// Entity handling is configured by InstanceUploaderTask.disableExternalEntities before
			// the builder is created, so it applies to this parse.
			InstanceUploaderTask.disableExternalEntities(builderFactory);
			docBuilder = builderFactory.newDocumentBuilder();
			// The XML text is encoded as UTF-8 bytes before parsing.
			docRoot = docBuilder.parse(new ByteArrayInputStream(formXml.getBytes("UTF-8")));
			bindList = docRoot.getElementsByTagName("bind");
			if (bindList == null) {
				return;
			}
		} catch (Exception e) {
			Log.i("CommonUtils", "downloadHintImage error: ");
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < bindList.getLength(); i++) {
			try {
				Element node = (Element) bindList.item(i);
				// getAttribute returns "" for a missing attribute, which the blank check below
				// skips.
				String hintLink = node.getAttribute("hintlink");
				if (hintLink != null && !hintLink.trim().equals("")) {
					Log.i("CommonUtils", "downloadHintImage download url:" + hintLink);
					final URL url = new URL(hintLink);
					final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					InputStream is = null;
					is = (InputStream) url.getContent();
					// Reads the whole response into memory so BitmapFactory can decode it from a
					// byte array.
					final byte[] imageData = readAllBytes(is);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

					// Data that does not decode as an image gives a null bitmap and is not stored.
					if (bitmap != null) {
						// Keys the stored image by the MD5 of the link, so the same URL maps to
						// the same stored hint image.
						final String md5Str = HintImageView.getMd5Hash(hintLink);
						HintImageView.setHintImage(mCtx, bitmap, md5Str);
					}
					is.close();
				}
			} catch (FileNotFoundException e) {
				Log.e("CommonUtils", "downloadHintImage FileNotFoundException !");
			} catch (UnknownHostException e) {
				Log.e("CommonUtils", "downloadHintImage UnknownHostException !");
			} catch (MalformedURLException e) {
				Log.e("CommonUtils", "downloadHintImage MalformedURLException !");
			} catch (NegativeArraySizeException e) {
				Log.e("CommonUtils", "downloadHintImage NegativeArraySizeException !");
			} catch (SocketTimeoutException e) {
				// Timeouts are rethrown so the caller stops instead of trying the remaining links.
				Log.e("CommonUtils", "downloadHintImage SocketTimeoutException !");
				throw e;
			} catch (SocketException e) {
				Log.e("CommonUtils", "downloadHintImage SocketException !");
				throw e;
			} catch (Exception e) {
				Log.e("CommonUtils", "downloadHintImage Exception !");
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Checks that the link is an http(s) URL containing BLOCK_NAME
	 */
	public boolean validateMediaLink(String mediaLink) {
		Log.i("CommonUtils", "validateMediaLink: url: " + mediaLink);
		// Validate media format
		return !(mediaLink == null || mediaLink.trim().equals("") || !((mediaLink.indexOf("http://") != -1) || (mediaLink.indexOf("https://") != -1)) || mediaLink.indexOf(BLOCK_NAME) == -1);
	}

	public String parseMediaFileNameFromLink(String mediaLink) {
		Log.i("CommonUtils", "parseMediaFileNameFromLink mediaLink:" + mediaLink);
		// lastIndexOf uses the final marker, so a link holding "blobName=" twice yields the text
		// after the second one.
		int blockNamePos = mediaLink.lastIndexOf(BLOCK_NAME);
		return mediaLink.substring(blockNamePos + BLOCK_NAME.length());
	}

	/*
	 *
	 * This class is the collection of utilities for our app
	 *
	 */

    /**
     * Download picture/video/audio files which are linked in the answers of
     * the given form xml and save them into savePath.
     *
     * @param formXml
     * @param savePath
     * @param formID
     * @param listener
     * @throws Exception   download file failed
     */

    public void downloadMediaFiles(String formXml, String savePath, String formID, DownloadFileListener listener) throws Exception {
        // Any Throwable from the body, errors included, is passed through rethrow$ and leaves
        // unchanged, so the throws Exception clause covers checked and unchecked failures alike.
        try {
            // parseFormFields returns element names mapped to their text, or null when the file
            // cannot be parsed, in which case nothing is downloaded.
            Hashtable<String, String> mQuestionAnswersTable = parseFormFields(formXml);
            if (mQuestionAnswersTable != null && mQuestionAnswersTable.size() > 0) {
                // Hashtable key order is unspecified, so media are fetched in no fixed order.
                for (String questionNodeName : mQuestionAnswersTable.keySet()) {
                    // Blank answers are skipped before any link check.
                    if (mQuestionAnswersTable.get(questionNodeName).trim().equals(""))
                        continue;
                    String mediaLink = mQuestionAnswersTable
                            .get(questionNodeName);
                    // Cancellation is checked once per answer, before its download starts, so a
                    // file already being read is finished first.
                    if ((listener != null) && (listener.isDownloadCancelled())){
                        Log.i("CommonUtils", "downloadMediaFiles cancelled at url: "+mediaLink);
                        return;
                    }

                    try {
                        // Answers that are not media links, such as plain text or numbers, fail
                        // validation and are passed over without error.
                        if (validateMediaLink(mediaLink)) {
                            Log.i("CommonUtils", "downloadMediaFiles download url:"
                                    + mediaLink);
                            URL url = new URL(mediaLink);
                            String fileName = parseMediaFileNameFromLink(mediaLink);
                            // Throws FileNotFoundException when the name resolves outside
                            // savePath, for example "../x.jpg"; the catch below logs it and moves
                            // to the next answer.
                            checkInsideFolder(savePath, fileName);
                            // Extension without the dot, taken after the last "."; "a.JPG" gives
                            // "JPG", which the lowercase list in isImageFileType does not contain,
                            // and a name without a dot gives the whole name.
                            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
                            Log.i("CommonUtils", "downloadMediaFiles fileName = "
                                    + fileName);

                            HttpURLConnection urlConnection = (HttpURLConnection) url
                                    .openConnection();
                            // getContentLength is -1 when the server sends no length header.
                            int length = urlConnection.getContentLength();

                            InputStream inputStream = (InputStream) url
                                    .getContent();
                            // With an unknown length the whole stream is read at once and the loop
                            // below is skipped, because currentSize 0 is not below -1.
                            byte[] mediaData = length < 0 ? readAllBytes(inputStream) : new byte[length];
                            int currentSize = 0;
                            int read = 0;
                            // Reads in about one hundred chunks; for example length 1050 gives
                            // ceil(10.5) = 11 bytes per read, and length 0 gives 0, skipping the
                            // loop.
                            int buffersize = (int) Math.ceil(length / 100.0);
                            while (currentSize < length) {
                                // Each read asks for one chunk, or only the remainder once no more
                                // than buffersize bytes are left, so it never writes past the end
                                // of mediaData.
                                if (length < buffersize)
                                    read = inputStream.read(mediaData, currentSize,
                                            length);
                                else if (length - currentSize <= buffersize)
                                    read = inputStream.read(mediaData, currentSize,
                                            length - currentSize);
                                else
                                    read = inputStream.read(mediaData, currentSize,
                                            buffersize);
                                // A -1 means the stream ended early; the loop stops and the
                                // unfilled tail of mediaData stays zero.
                                if (read < 0)
                                    break;
                                // Advances by the bytes actually read, which may be fewer than
                                // requested.
                                currentSize += read;
                            }

                            // Images go through a temp file so they can be re-encoded at a scale;
                            // every other type is written out as downloaded.
                            if (isImageFileType(ext)) {
                                //if image type then resize if needed
                                File bmFile = new File(savePath, fileName);
                                File temp = null;
                                // The temp file is deleted in finally unless it was renamed into
                                // place, so a failed scale does not leave "temp_" files behind.
                                try
                                {
                                    //copy to temp file
                                    temp = new File(savePath, "temp_"+fileName);
                                    FileOutputStream out2 = new FileOutputStream(temp);
                                    out2.write(mediaData);
                                    out2.flush();
                                    out2.close();

                                    // Reads the image's details from the temp file for the scaling
                                    // step below.
                                    ImageWidget.BitmapInfo info= ImageWidget.getBitmapInfo(temp.getPath());
                                    FileOutputStream out = new FileOutputStream(bmFile);
                                    int imageScale = 1;

                                    // Falls back to the application context when setGlobalContext
                                    // was never called.
                                    Context ctx = mCtx;
                                    if (ctx == null)
                                        ctx = App.getContext();

                                    if (ctx != null)
                                    {
                                        SharedPreferences sp = PreferenceManager
                                                .getDefaultSharedPreferences(ctx);
                                        // The "imagescale" preference is stored as a string;
                                        // non-numeric text throws NumberFormatException, which the
                                        // catch below logs, and the image is then not saved.
                                        imageScale = Integer.valueOf(sp.getString("imagescale", "1"));
                                    }

                                    // A stored 1 means follow the screen: on a display 720 pixels
                                    // wide the target becomes 720.
                                    if (imageScale == 1)
                                    {
                                        //scale follow screen size
                                        WindowManager window = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                                        // Uses the default display's width in pixels as the scale
                                        // target.
                                        imageScale = window.getDefaultDisplay().getWidth();
                                    }

                                    // A positive scale re-encodes the image as PNG at that size.
                                    // Zero or below keeps the original bytes by deleting any
                                    // existing file and renaming the temp file to the final name,
                                    // after which temp is set to null so finally does not delete
                                    // it.
                                    if (imageScale > 0)
                                    {
                                        //scale
                                        android.graphics.Bitmap bitmap = ImageWidget.createScaleBitmap(info, imageScale, 0);
                                        // PNG is lossless, so the quality argument of 100 does not
                                        // change the output.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                        out.close();
                                    }
                                    else
                                    {
                                        //copy
                                        if (bmFile.exists())
                                            bmFile.delete();

                                        //second option, rename temp_ to final
                                        if (temp.exists() && temp.renameTo(bmFile)) {
                                            //moved temp to final, do not delete the temp
                                            temp = null;
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("CommonUtils", "downloadMediaFiles save media error :");
                                    e.printStackTrace();
                                } finally{
                                    //delete temp file
                                    if (temp != null && temp.exists())
                                        temp.delete();
                                }

                                inputStream.close();
                            } else {
                                // Non-image media are written unchanged under savePath with the
                                // name taken from the link.
                                String filePath = savePath + "/" + fileName;

                                FileOutputStream out = new FileOutputStream(filePath);
                                out.write(mediaData, 0, mediaData.length);
                                out.flush();
                                out.close();

                            }

                        }
                    } catch (FileNotFoundException e) {
                        // A missing remote file or a rejected file name skips this link and the
                        // loop continues.
                        Log.e("CommonUtils",
                                "downloadMediaFiles FileNotFoundException !");
                    } catch (UnknownHostException e) {
                        Log.e("CommonUtils",
                                "downloadMediaFiles UnknownHostException !");
                    } catch (MalformedURLException e) {
                        Log.e("CommonUtils",
                                "downloadMediaFiles MalformedURLException !");
                    } catch (NegativeArraySizeException e) {
                        Log.e("CommonUtils",
                                "downloadMediaFiles NegativeArraySizeException !");
                    } catch (SocketTimeoutException e) {
                        Log.e("CommonUtils",
                                "downloadMediaFiles SocketTimeoutException !");
                        // Socket timeouts and socket errors end the whole media download, which
                        // the caller sees as a failed record.
                        throw e;
                    } catch (SocketException e) {
                        Log.e("CommonUtils", "downloadMediaFiles SocketException !");
                        throw e;
                    } catch (Exception e) {
                        Log.e("CommonUtils", "downloadMediaFiles Exception !");
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        } catch (Throwable thrown) {
            // pass anything thrown on unchanged
            throw rethrow$(thrown);
        }
    }

    /**
     * Decodes the first len bytes, retrying after any Error, usually OutOfMemoryError, with
     * inSampleSize raised by one each time. Values 0 and 1 both mean full size, and the decoder
     * rounds other values down to a power of two, so 2 and 3 both halve each side. An Exception
     * stops at once and returns what b holds.
     */
    public Bitmap decodeByteArray(byte[] data, int len) {
        Bitmap b = null;
        boolean doNext = true;
        int opt=0;
        BitmapFactory.Options opts= new BitmapFactory.Options();
        while (doNext) {
            try {
                // Reset before every attempt so each retry decodes at the new sample size.
                opts.inSampleSize=opt;
                b = BitmapFactory.decodeByteArray(data, 0, len, opts);
                doNext=false;
            }catch (Exception e) {
                e.printStackTrace();
                doNext=false;
            }catch (Error e) {
                // The loop only ends on success or on an Exception; each Error adds one to the
                // sample size and tries again.
                Log.e("CommonUtils","decodeByteArray: OutOfMemory with options.inSampleSize: "+opt);
                opt++;
            }
        }
        Log.i("CommonUtils","decodeByteArray: with options.inSampleSize: "+opts.inSampleSize + " of len: "+len);
        if (b!=null)
            Log.i("CommonUtils","decodeByteArray W:"+b.getWidth()+", H:"+b.getHeight());
        return b;
    }

    /**
     * Same retry scheme as decodeByteArray, reading from a path. BitmapFactory.decodeFile returns
     * null for a missing or undecodable file rather than throwing, so null is returned in that
     * case.
     */
    public Bitmap decodeFile(String fileName) {
        Bitmap b = null;
        boolean doNext = true;
        int opt=0;
        BitmapFactory.Options opts= new BitmapFactory.Options();
        while (doNext) {
            try {
                opts.inSampleSize=opt;
                b = BitmapFactory.decodeFile(fileName, opts);
                doNext=false;
            }catch (Exception e) {
                e.printStackTrace();
                doNext=false;
            }catch (Error e) {
                Log.e("CommonUtils","decodeFile: OutOfMemory with options.inSampleSize: "+opt);
                opt++;
            }
        }
        Log.i("CommonUtils","decodeFile: with options.inSampleSize: "+opts.inSampleSize + " of file: "+fileName);
        if (b!=null)
            Log.i("CommonUtils","decodeFile W:"+b.getWidth()+", H:"+b.getHeight());
        return b;
    }

    /*
       decode file with a growing sample size, keeping the original image ratio,
       until one side of the image is no larger than w or h
    */
    public Bitmap decodeFileByWidth(String fileName, int w, int h) {
        // Raises inSampleSize until the decoded image's shorter side is no larger than the larger
        // of w and h. For 4000x3000 with w=800 and h=600, sizes 0 and 1 give 4000x3000, 2 and 3
        // give 2000x1500, and 4 gives 1000x750, where 750 is not above 800, so the loop stops.
        Bitmap b = null;
        boolean doNext = true;
        int opt=0;
        BitmapFactory.Options opts= new BitmapFactory.Options();
        while (doNext) {
            try {
                if (b != null)
                {
                    // The previous attempt's bitmap is freed before the next decode so two full
                    // images are not held at once.
                    b.recycle();
                    b = null;
                }

                opts.inSampleSize=opt;
                // A missing or undecodable file makes b null, the size check below then throws,
                // and the Exception catch returns null.
                b = BitmapFactory.decodeFile(fileName, opts);

                //check if we need to decode more
                if (b.getWidth() > w
                        && b.getWidth() > h
                        && b.getHeight() > w
                        && b.getHeight() > h)
                {
                    // Each too-large attempt raises the sample size by one; because of
                    // power-of-two rounding, several steps can decode to the same size.
                    opt++;

                    // Gives up after 512 attempts and returns a blank RGB_565 bitmap of w by h
                    // instead of the image.
                    if (opt >= 512)
                    {
                        //max 512 trials
                        Log.e("CommonUtils","This image cannot be resized w:"+b.getWidth()+"->"+w +" h:"+b.getHeight()+"->"+h+ " -- inSampleSize: "+opt);
                        doNext = false;

                        //create default output
                        b.recycle();
                        b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    }
                }
                else
                {
                    doNext = false;
                }
            }catch (Exception e) {
                e.printStackTrace();
                doNext=false;
            }catch (Error e) {
                Log.e("CommonUtils","decodeFileByWidth: OutOfMemory with options.inSampleSize: "+opt);
                // An Error such as OutOfMemoryError also moves on to a larger sample size rather
                // than ending the loop.
                opt++;
            }
        }
        if (b != null)
            Log.i("CommonUtils","decodeFileByWidth W:"+b.getWidth()+", H:"+b.getHeight()+ " with inSampleSize: "+opt);
        else
            Log.e("CommonUtils","decodeFileByWidth failed with inSampleSize: "+opt);
        return b;
    }

    public void downloadMediaFiles2(String formXml, String savePath, String formID) throws Exception {
        // Parses the answer file at the path formXml. For every direct child of the root whose
        // text is a media link, it replaces the text with the file name, downloads the file into
        // savePath, and finally writes the whole tree back to formXml. All caught network and file
        // errors end the loop at that point, because the try encloses the whole loop.
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            InstanceUploaderTask.disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            File fileParser = new File(formXml);
            doc = db.parse(fileParser);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A parse failure leaves doc null and skips the downloads.
        if (doc != null) {
            try {
                NodeList listNode = doc.getDocumentElement().getChildNodes();
                for (int i = 0; i < listNode.getLength(); i++) {
                    String mediaLink = "";
                    Node n = listNode.item(i);
                    Node replaceNode = n;
                    // A child's text can arrive as several text nodes; they are joined to rebuild
                    // the full link.
                    for (int k = 0; k < n.getChildNodes().getLength(); k++) {
                        mediaLink += n.getChildNodes().item(k).getNodeValue();
                    }
                    if (validateMediaLink(mediaLink)) {
                        Log.i("CommonUtils", "downloadmedia download url:"
                                + mediaLink);
                        URL url = new URL(mediaLink);
                        String fileName = parseMediaFileNameFromLink(mediaLink);
                        checkInsideFolder(savePath, fileName);
                        // Unlike downloadMediaFiles, the extension here keeps its leading dot, for
                        // example ".jpg".
                        String ext = fileName.substring(fileName.lastIndexOf("."));
                        Log.i("CommonUtils", "fileName = " + fileName);

                        for (int k = 0; k < n.getChildNodes().getLength(); k++) {
                            replaceNode.getChildNodes().item(k).setNodeValue("");
                        }

                        //check the new value was set
                        replaceNode.getChildNodes().item(0).setNodeValue(fileName);
                        // Compares the node's value after the write with the file name and only
                        // logs when they differ.
                        if (!replaceNode.getChildNodes().item(0).getNodeValue().equals(fileName)) {
                            Log.i("CommonUtils", "cannot replace node with filename: (will be redo in load form)" + fileName);
                        }

                        HttpURLConnection urlConnection = (HttpURLConnection) url
                                .openConnection();
                        // Length -1 throws NegativeArraySizeException when mediaData is allocated
                        // below, which is caught as a logged error that ends the loop.
                        int length = urlConnection.getContentLength();

                        InputStream inputStream = (InputStream) url
                                .getContent();
                        // This variant has no fallback for an unknown length.
                        byte[] mediaData = new byte[length];
                        int currentSize = 0;
                        int read = 0;
                        int buffersize = (int) Math.ceil(length / 100.0);
                        while (currentSize < length) {
                            if (length < buffersize)
                                read = inputStream.read(mediaData, currentSize,
                                        length);
                            else if (length - currentSize <= buffersize)
                                read = inputStream.read(mediaData, currentSize,
                                        length - currentSize);
                            else
                                read = inputStream.read(mediaData, currentSize,
                                        buffersize);
                            if (read < 0)
                                break;
                            currentSize += read;
                        }

                        if (isImageFileType(ext)) {
                            // Images are decoded and written out as PNG; undecodable data is
                            // skipped and nothing is saved for it.
                            Bitmap bitmap = BitmapFactory
                                    .decodeByteArray(mediaData, 0, length);
                            if (bitmap != null) {	// if bitmap null => skip
                                String bitmapPath = savePath + "/" + fileName;
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(bitmapPath);
                                    bitmap.compress(Bitmap.CompressFormat.PNG,
                                            100, out);
                                    out.flush();
                                    out.close();

                                } catch (Exception e) {
                                    Log.e("CommonUtils", "save media error :");
                                    e.printStackTrace();
                                }
                            } else {
                                Log.i("CommonUtils",
                                        "decodeByteArray image error ");
                            }

                            inputStream.close();
                        } else {
                            // Non-image media are stored byte for byte.
                            String filePath = savePath + "/" + fileName;

                            FileOutputStream out = new FileOutputStream(filePath);
                            out.write(mediaData, 0, mediaData.length);
                            out.flush();
                            out.close();

                        }
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e("CommonUtils", "downloadmedia FileNotFoundException !");
            } catch (UnknownHostException e) {
                Log.e("CommonUtils", "downloadmedia UnknownHostException !");
            } catch (MalformedURLException e) {
                Log.e("CommonUtils", "downloadmedia MalformedURLException !");
            } catch (NegativeArraySizeException e) {
                Log.e("CommonUtils", "downloadmedia NegativeArraySizeException !");
            } catch (SocketTimeoutException e) {
                Log.e("CommonUtils", "downloadmedia SocketTimeoutException !");
                throw e;
            } catch (SocketException e) {
                Log.e("CommonUtils", "downloadmedia SocketException !");
                throw e;
            } catch (Exception e) {
                Log.e("CommonUtils", "downloadmedia Exception !");
                e.printStackTrace();
                throw e;
            }

        }

        // open and update answer xml
        String source = this.getStringFromNode(doc.getDocumentElement());
        source = source.replaceAll("&", "&amp;");
        Log.i("CommonUtils", source);
        File f = new File(formXml);
        // The file is overwritten only when it is writable; otherwise the downloads stay on disk
        // and the links remain in the XML.
        if (f.canWrite()) {
            OutputStream os = new FileOutputStream(f);
            os.write(source.getBytes());
            os.flush();
            os.close();
        }
    }

    public Hashtable<String, String> parseFormFields(String formPath) {
        // Flattens the first "data" element of the file at formPath into element name mapped to
        // text. Any failure, such as an unreadable file or no "data" element, is printed and null
        // is returned.
        Hashtable<String, String> xmlTable = new Hashtable<String, String>();
        int extpos = formPath.lastIndexOf(".") + 1;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            InstanceUploaderTask.disableExternalEntities(docBuilderFactory);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // The file is parsed after disableExternalEntities has configured the factory.
            Document doc = docBuilder.parse(new File(formPath));

            NodeList list = doc.getElementsByTagName("data");
            // A document without "data" gives null here and the next line throws, which returns
            // null.
            Node n = list.item(0);
            xmlTable = new Hashtable<String, String>();
            for (int k = 0; k < n.getChildNodes().getLength(); k++) {
                Node child = n.getChildNodes().item(k);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // The starting label " Node[k]" records the child's position, so repeated
                    // element names get distinct keys in parseNodes.
                    parseNodes(child, " Node[" + k + "]", xmlTable);
                }
            }
            for (String name : xmlTable.keySet()) {
                // Only non-blank values are logged; blank ones stay in the table.
                if (xmlTable.get(name).trim().equals("")) continue;
                Log.i("CommonUtils", "parseFormFields name:" + name + ", value: " + xmlTable.get(name));
            }
        } catch (Exception e) {
            xmlTable = null;
            e.printStackTrace();
        }

        return xmlTable;
    }

    /**
     * parse all nodes of xml doc till the data elements (fields)
     */
    void parseNodes(Node n, String deep, Hashtable<String, String> nodetable) {
        // An element's value is the joined non-blank text directly inside it, and nested elements
        // are recorded separately, children before their parent. The first element with a name is
        // stored under that name; a later one is stored under the name plus its position label.
        // For example, a second <photo> at child 5 of child 3 is stored as "photo Node[3][5] ".
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            String value = "";
            if (n.getChildNodes().getLength() > 0) {
                for (int k = 0; k < n.getChildNodes().getLength(); k++) {
                    Node n1 = n.getChildNodes().item(k);
                    if (n1.getNodeType() == Node.ELEMENT_NODE) {
                        // The position label grows by "[k] " for each level down, keeping keys for
                        // repeated names apart unless two share the same path.
                        parseNodes(n1, deep + "[" + k + "] ", nodetable);
                    } else {
                        if (n1.getNodeValue() != null && !n1.getNodeValue().trim().equals("")) {
                            value += n1.getNodeValue();
                        }
                    }
                }
            }
            // When the name is already taken, the position label is appended so the earlier value
            // is not overwritten.
            if (nodetable.get(n.getNodeName()) != null) {
                nodetable.put(n.getNodeName() + deep, value);    //add this node to the table
            } else {
                nodetable.put(n.getNodeName(), value);
            }

        }
    }

    /**
     * Serializes a DOM node to text recursively. A document node becomes an XML declaration,
     * elements get start and end tags, attributes are written in double quotes without escaping,
     * text is written raw, and CDATA content is written as plain text without CDATA markers. An
     * element with attributes comes out as <a x="1" > with a space before ">".
     */
    private String getStringFromNode(Node root) throws IOException {
        StringBuilder result = new StringBuilder();
        if (root.getNodeType() == Node.TEXT_NODE) {
            result.append(root.getNodeValue());
        } else {
            if (root.getNodeType() != Node.DOCUMENT_NODE) {
                // Element nodes have a non-null attribute map; it holds the attributes written
                // into the start tag.
                if (root.getAttributes() != null) {

                    // attributes
                    StringBuffer attrString = new StringBuffer();
                    for (int k = 0; k < root.getAttributes().getLength(); k++) {
                        attrString.append(" ").append(
                                root.getAttributes().item(k).getNodeName())
                                .append("=\"").append(
                                root.getAttributes().item(k)
                                        .getNodeValue()).append("\" ");
                    }

                    // node element
                    result.append("<").append(root.getNodeName()).append(
                            "").append(attrString).append(">");
                }
            } else {
                // A document node gets an XML declaration naming UTF-8 in place of a start tag.
                result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            }

            NodeList nodes = root.getChildNodes();
            int j = nodes.getLength();
            for (int i = 0; i < j; i++) {
                Node node = nodes.item(i);
                result.append(getStringFromNode(node));
            }

            // A CDATA section has no children here, so its text is added after the (empty) child
            // loop instead of a closing tag.
            if (root.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (root.getNodeValue() != null) {
                    result.append(root.getNodeValue());
                }
            } else {
                if (root.getNodeType() == Node.DOCUMENT_NODE) {
                } else {
                    result.append("</").append(root.getNodeName()).append(">");
                }
            }
        }

        return result.toString();
    }

    /**
     * Reads the stream to its end in 8 KB chunks and returns the bytes; the caller closes the
     * stream.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes ".." parts and follows links, and
     * throws FileNotFoundException when the target is not under the base. For base "/sdcard/d",
     * the name "../x.jpg" resolves to "/sdcard/x.jpg" and is refused. The trailing separator keeps
     * "/sdcard/d2/x" from passing for "/sdcard/d". A null or empty base means the current
     * directory.
     */
    private static void checkInsideFolder(String base, String name) throws IOException {
        File dir = new File(base == null || base.length() == 0 ? "." : base);
        String dirPath = dir.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        String target = new File(dir, name).getCanonicalPath();
        if (!target.startsWith(prefix)) {
            throw new FileNotFoundException("File name outside media folder: " + name);
        }
    }

	/**
	 * Throws t on unchanged, checked or not; the return type only lets a caller write
	 * "throw rethrow$(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		// T is inferred as an unchecked type at the call site, so callers need not declare it.
		// Generics are erased, so the cast checks nothing at run time and the original throwable,
		// checked or not, is thrown as is.
		throw (T) t;
	}


	public int downloadDispatchList(String url) throws Exception {
		// Fetches the dispatch list with the Apache client and writes it straight into the cache
		// file; downloadDispatchListN does the same through a temp file. The HTTP status code is
		// returned whatever it is.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
		HttpConnectionParams.setSoTimeout(httpParameters, 300000);
		HttpClientParams.setRedirecting(httpParameters, false);
		
		// The mobile key is sent as the "id" query parameter; the one-argument URLEncoder.encode
		// uses the platform's default charset.
		String mobileKey = CommonUtils.getInstance().getMobileKey(mCtx);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		Log.d("CommonUtils", "downloadDispatchList - " + url + "?id=" + URLEncoder.encode(mobileKey));
		HttpGet httpget = new HttpGet(url + "?id=" + URLEncoder.encode(mobileKey));
		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity resEntityGet = response.getEntity();
			int responseCode = response.getStatusLine().getStatusCode();
			// The cache file is replaced only on 200 with a body, so a failed request leaves the
			// previous list in place.
			if (responseCode == HttpStatus.SC_OK && resEntityGet != null) {
	        	FileUtils.createFolder(GlobalConstants.CACHE_PATH);
	        	File f = new File(GlobalConstants.CACHE_PATH + "dispatch_synclist.xml");
				OutputStream os = new FileOutputStream(f);
				os.write(EntityUtils.toString(resEntityGet).getBytes());
				os.flush();
				os.close();
			}
			Log.e("CommonUtils", "downloadDispatchList - Response code:" + responseCode);
			return responseCode;
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
	        // The client is shut down whatever happens, and any error from that is ignored.
	        try { httpclient.getConnectionManager().shutdown(); } catch (Exception e) {}
		}
	}	
	public String getAppVersion(Context ctx){
		String ret = "";
		try {
			// Returns the package versionName, or "" when the package lookup fails.
			PackageInfo pkgInf = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
			if (Config.isDispatchDataReady()) {
				ret = pkgInf.versionName;
			} else {
				ret = pkgInf.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	/**
	 * Posts the device's identity to the setup server and returns 200 on a key match, 900 on a
	 * mismatch or no match, and throws for 404 (as SocketTimeoutException), 500 and other codes. A
	 * 200 carrying MobileKey is compared directly. A 200 without it is treated as a set of
	 * accounts to retry one by one. Branding keys go into the branding object when it is non-null,
	 * and the button and notice flags are stored in preferences.
	 */
	public int checkAccount(Context context, String[] userInfo, JSONObject branding) throws Exception {

		if (context == null) {
			// A null context falls back to mCtx, so setGlobalContext must have run for callers
			// that pass null.
			context = this.mCtx;
		}
		
		
		final String MOBILE_KEY = "MobileKey";
		String url = "https://beta.setup-server.example/clientMobileSetup";
		String appversion = getAppVersion(context);
		
		String mPhoneNumber = "";
		String mPIN = "";
		String mNickname = "";
		String mMobileKey = "";
		
		// Without userInfo, the phone number, PIN, nickname and mobile key come from the stored
		// mobile row; with userInfo, mMobileKey stays "", so only an empty key from the server can
		// match.
		if (userInfo == null) {
			FileDbAdapter fda = new FileDbAdapter(context);
			fda.openReadOnly();
			Cursor c = null;
			try {
				c = fda.fetchMobile();
				if (c.getCount() > 0)
				{
					mPhoneNumber = c.getString(c.getColumnIndex("phonenumber"));
					mPIN = c.getString(c.getColumnIndex("pin"));
					mNickname = c.getString(c.getColumnIndex("nickname"));
					mMobileKey = c.getString(c.getColumnIndex("mobilekey"));
				}
			}finally{
				// Cursor and database are closed in finally; if closing the cursor fails, the
				// database is closed before the error is rethrown.
				if (c != null) {
					try { c.close(); } catch (Throwable e) {
						fda.closeReadOnly();
						throw e;
					}
				}
				fda.closeReadOnly();
			}
		} else {
		
			// userInfo must hold at least three entries: phone number, PIN and nickname, in that
			// order.
			mPhoneNumber = userInfo[0];
			mPIN = userInfo[1];
			mNickname = userInfo[2];
		}
		
		
		// Prepare parameter
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
		HttpConnectionParams.setSoTimeout(httpParameters, 300000);
		HttpClientParams.setRedirecting(httpParameters, false);
		JSONStringer setupJsonParam = new JSONStringer();
		
		DefaultHttpClient httpclient = null;
		int iResponseCode = 0;

		try {
			// Request body for the first call; PN_DEVICE_ID is sent only here, not in the
			// per-account retries below.
			setupJsonParam.object()
				.key("mobileNumber").value(mPhoneNumber)
				.key("mobilePin").value(mPIN)
				.key("mobileNickname").value(mNickname)
				.key("mobileOs").value(Build.VERSION.RELEASE)
				.key("mobileApp").value(appversion)
				
					.key("mdtaccount").value(CommonUtils.getInstance().getMdtAccount(context))	
					.key("mobileOsType").value("Android")
					.key("deviceModel").value(Build.MODEL)
					
					.key("mobileOsName").value("ANDROID")					
                    .key("PN_DEVICE_ID").value(GCMUtils.getRegistrationId(context))
				.endObject();
			
			Log.i("CommonUtils", "checkAccount: " + url);
			httpclient = new DefaultHttpClient(httpParameters);
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(setupJsonParam.toString());
			post.setEntity(entity);			
			post.setHeader("Content-type", "application/json");
			HttpResponse res = httpclient.execute(post);
			HttpEntity resEntity = res.getEntity();
			iResponseCode = res.getStatusLine().getStatusCode();
			Log.i("CommonUtils", "checkAccount Response code:" + iResponseCode);
			// Only a 200 is read as a reply; other codes go to the branch at the end that throws
			// or returns 900.
			if (iResponseCode == HttpStatus.SC_OK) {
				if (resEntity != null) {
			        JSONObject jsonRes = new JSONObject(EntityUtils.toString(resEntity));
			        
			        Log.i("CommonUtils", "jsonRes :" + jsonRes.toString());
					// The newest app version reported by the server is kept in default preferences
					// under KEY_LATEST_MOBILE_APP_VER.
					if (jsonRes.has("MobileAppVersion"))
					{
				        String mobileAppVersion = jsonRes.getString("MobileAppVersion");
				        Log.i("CommonUtils", "Latest Mobile App Version " + mobileAppVersion);
				        
						SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(context).edit();
						edt.putString(ServerPreferences.KEY_LATEST_MOBILE_APP_VER, mobileAppVersion);
						edt.commit();
					}

					// A reply without MobileKey is taken as a list of accounts to try, one per
					// value.
					if (!jsonRes.has(MOBILE_KEY)) {
						
						Log.i("CommonUtils", "checkAccount current mobile key: " + mMobileKey);
						Log.i("CommonUtils", "checkAccount mobile key list: " + jsonRes.toString());

						// No mobile key: try each account listed in the response
						boolean bFound = false;

						// names() gives the reply's keys and toJSONArray gives their values in the
						// same order. For {"a":"acct1","b":"acct2"} the accounts tried are "acct1"
						// then "acct2", and every value is tried, including a MobileAppVersion
						// value if present.
						JSONObject jsonMobileKeySetSentByServer = new JSONObject(jsonRes.toString());
						JSONArray availableMdtAccounts =  jsonMobileKeySetSentByServer.names();
						JSONArray availableMdtAccountsJson = jsonMobileKeySetSentByServer.toJSONArray(availableMdtAccounts);
						
						for(int i=0;i<availableMdtAccountsJson.length();i++){
							setupJsonParam = new JSONStringer();
							setupJsonParam.object()
							.key("mobileNumber").value(mPhoneNumber)
							.key("mobilePin").value(mPIN)
							.key("mobileNickname").value(mNickname)
							.key("mobileOs").value(Build.VERSION.RELEASE)
							.key("mobileApp").value(appversion)
							   .key("mdtaccount").value(availableMdtAccountsJson.getString(i))
								.key("mobileOsType").value("Android")
								.key("deviceModel").value(Build.MODEL)				
							.endObject();
							Log.i("CommonUtils", "checkAccount in account list: " + availableMdtAccountsJson.getString(i));	 
							
							// A fresh client and POST are built for each account tried.
							httpclient = new DefaultHttpClient(httpParameters);
							post = new HttpPost(url);
							entity = new StringEntity(setupJsonParam.toString());
							post.setEntity(entity);			
							post.setHeader("Content-type", "application/json");
							
							res = httpclient.execute(post);
							resEntity = res.getEntity();
							iResponseCode = res.getStatusLine().getStatusCode();
							
							// A 200 for one account is checked for a matching key; a mismatch
							// moves on to the next account.
							if (iResponseCode == HttpStatus.SC_OK) {
								if (resEntity != null) {
							        JSONObject jsonRes2 = new JSONObject(EntityUtils.toString(resEntity));
							        
							        Log.i("CommonUtils", "jsonRes2 :" + jsonRes2.toString());
							        
									if (jsonRes2.has("MobileAppVersion"))
									{
								        String mobileAppVersion = jsonRes2.getString("MobileAppVersion");
								        Log.i("CommonUtils", "Latest Mobile App Version " + mobileAppVersion);
								        
										SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(context).edit();
										edt.putString(ServerPreferences.KEY_LATEST_MOBILE_APP_VER, mobileAppVersion);
										edt.commit();
									}

							        if (jsonRes2.has(MOBILE_KEY)) {
										Log.i("CommonUtils", "checkAccount in account list: current mobile key: " + mMobileKey);
										Log.i("CommonUtils", "checkAccount in account list: mobile key: " + jsonRes2.getString(MOBILE_KEY));
										// Only a key equal to the locally stored one counts;
										// branding and flags are then copied and 200 is returned
										// at once.
										if (mMobileKey.equals(jsonRes2.getString(MOBILE_KEY))) {
											bFound = true;

											// Check Branding
											try {
												if (branding != null) {
													if (jsonRes2.has("baner_mobile_background_color"))
													{
														branding.put("baner_mobile_background_color", jsonRes2.get("baner_mobile_background_color"));
													}
													
													if (jsonRes2.has("smartphone_branding_text"))
													{
														branding.put("smartphone_branding_text", jsonRes2.get("smartphone_branding_text"));
													}
													
													if (jsonRes2.has("smartphone_branding_text_color"))
													{
														branding.put("smartphone_branding_text_color", jsonRes2.get("smartphone_branding_text_color"));
													}
													
													if (jsonRes2.has("mobile_logo_image"))
													{
														branding.put("mobile_logo_image", jsonRes2.get("mobile_logo_image"));
													}
													
													// Also copies every mobile-settings key present in
													// the reply, for the current screen size's key set,
													// into branding.
													for (String keys[] :MobileSettings.getAllKeys(context))
													{
														for (String key :keys)
														{
															if (jsonRes2.has(key))
															{																		
																branding.put(key, jsonRes2.get(key));
															}
														}
													}																			
												}
												
												// Button flags are written through the setters,
												// which store true only for the text "true".
												if (jsonRes2.has("show_dispatch_btn")) {
													Log.i("CommonUtils", "setShowingDispatchButton: " + jsonRes2.getString("show_dispatch_btn"));
													CommonUtils.getInstance().setShowingDispatchButton(context, jsonRes2.getString("show_dispatch_btn"));
												}
												if (jsonRes2.has("show_get_data_btn")) {					
													Log.i("CommonUtils", "setShowingGetDataButton: " + jsonRes2.getString("show_get_data_btn"));
													CommonUtils.getInstance().setShowingGetDataButton(context, jsonRes2.getString("show_get_data_btn"));
												}
												
											} catch (Exception ex) {
											} finally {
												if (httpclient != null) {
													try { httpclient.getConnectionManager().shutdown(); } catch (Exception e) {}
												}
											}
											iResponseCode = HttpStatus.SC_OK;
											// Success
											return iResponseCode;
										}
							        }
								}
							}else {
								// A non-200 on any account ends the search: 404 is rethrown as a
								// timeout, 500 and other codes as exceptions, while 900 moves on
								// to the next account.
								if (iResponseCode == HttpStatus.SC_NOT_FOUND) {
									throw new SocketTimeoutException();
								}else if (iResponseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
									throw new Exception("reponse code 500");
								} else if (iResponseCode != 900) {
									throw new Exception("reponse code:" + iResponseCode);
								} else{
									// unknown error, not because of connection
								}
							}
						}
						// No account returned the local key, so 900 is reported.
						if (!bFound) {
							iResponseCode = 900;
						}
						
						return iResponseCode;
					}
					
					Log.i("CommonUtils", "checkAccount current mobile key: " + mMobileKey);
					Log.i("CommonUtils", "checkAccount mobile key: " + jsonRes.getString(MOBILE_KEY));
					// A mobile key different from the local one is reported as 900
					if (!mMobileKey.equals(jsonRes.getString(MOBILE_KEY))) {
						iResponseCode = 900;
						return iResponseCode;
					}
					
					// The flags are stored whether or not a branding object was supplied; the
					// finally shuts the client down before 200 is returned.
					try {
						if (branding != null) {
							// Check Branding
							if (jsonRes.has("baner_mobile_background_color"))
							{
								branding.put("baner_mobile_background_color", jsonRes.get("baner_mobile_background_color"));
							}
							
							if (jsonRes.has("smartphone_branding_text"))
							{
								branding.put("smartphone_branding_text", jsonRes.get("smartphone_branding_text"));
							}
							
							if (jsonRes.has("smartphone_branding_text_color"))
							{
								branding.put("smartphone_branding_text_color", jsonRes.get("smartphone_branding_text_color"));
							}
							
							if (jsonRes.has("mobile_logo_image"))
							{
								branding.put("mobile_logo_image", jsonRes.get("mobile_logo_image"));
							}
							
							for (String keys[] :MobileSettings.getAllKeys(context))
							{
								for (String key :keys)
								{
									if (jsonRes.has(key))
									{																		
										branding.put(key, jsonRes.get(key));
									}
								}
							}																			
						}
						
						if (jsonRes.has("show_dispatch_btn")) {
							Log.i("CommonUtils", "setShowingDispatchButton: " + jsonRes.getString("show_dispatch_btn"));
							CommonUtils.getInstance().setShowingDispatchButton(context, jsonRes.getString("show_dispatch_btn"));
						}
						if (jsonRes.has("show_get_data_btn")) {					
							Log.i("CommonUtils", "setShowingGetDataButton: " + jsonRes.getString("show_get_data_btn"));
							CommonUtils.getInstance().setShowingGetDataButton(context, jsonRes.getString("show_get_data_btn"));
						}
						// Only this direct-key path copies the notice flag; the per-account path
						// above does not.
						if (jsonRes.has("mobileNoticeActive")) {					
							Log.i("CommonUtils", "setMobileNoticeActive: " + jsonRes.getString("mobileNoticeActive"));
							CommonUtils.getInstance().setMobileNoticeActive(context, jsonRes.getString("mobileNoticeActive"));
						}
						
					} finally {
						if (httpclient != null) {
							try { httpclient.getConnectionManager().shutdown(); } catch (Exception e) {}
						}
					}
					iResponseCode = HttpStatus.SC_OK;
					// Success
					return iResponseCode;
				} else {
					// A 200 with no body is reported as 900.
					iResponseCode = 900;
				}
			} else {
				// 404 becomes SocketTimeoutException so callers can treat it like a network
				// timeout; 900 falls through and is returned.
				if (iResponseCode == HttpStatus.SC_NOT_FOUND) {
					throw new SocketTimeoutException();
				}else if (iResponseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					throw new Exception("reponse code 500");
				} else if (iResponseCode != 900) {
					throw new Exception("reponse code:" + iResponseCode);
				} else{
					// unknown error, not because of connection
				}
			}

			return iResponseCode;
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
	        // The empty catch also absorbs the NullPointerException raised when the failure
	        // happened before httpclient was assigned.
	        try { httpclient.getConnectionManager().shutdown(); } catch (Exception e) {}
		}
		
	}

	// Device and network checks, media names, validation

	private void applyMobileSettingsChanged(JSONObject jsonRes, Context ctx) throws JSONException{
		// Preference names that are stored as booleans; any other dependent item is stored as a
		// string.
		String [] boolKeys = {
				ServerPreferences.KEY_PORTRAIT_MODE
				,ServerPreferences.KEY_APPLY_TRANSPARENCY_QUESTION_VIEW
				,ServerPreferences.KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN
				,ServerPreferences.KEY_BACKUP_SHOW_TAB
				,ServerPreferences.KEY_AUTOSENDSUPPORTLOG
				,ServerPreferences.KEY_AUTOMATIC_APP_VER_CHECKING
				,ServerPreferences.KEY_SKIP_AUTO_UPDATE_ON_STARTUP
				};
		// All changes go into one editor and are written by the single commit at the end.
		SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefEdit = mSp.edit();		
		
		// allParents[i] is the "allow mobile user change" key of category i, and ALL_KEYS[i] lists
		// that category's JSON keys, ending with the same key. The two arrays share the order
		// display, support, backup, behavior.
		String [] allParents = MobileSettings.getParentKeys();
		String [][] ALL_KEYS = MobileSettings.getAllKeys(ctx);
		for(int i = 0 ; i< ALL_KEYS.length; i++){
			if(jsonRes.has(allParents[i])){
				// A parent set to false copies the category's values into preferences; a parent
				// set to true only stores that true.
				if(!jsonRes.getBoolean(allParents[i])){
					int j = 0;
					// tmpArr holds the preference names for category i, matched by position to the
					// JSON keys in ALL_KEYS[i]; it must be shorter than ALL_KEYS[i] so the index
					// after the loop still exists.
					String [] tmpArr = ServerPreferences.getDependentItems(i, ctx);
					for(j=0;j<tmpArr.length;j++){
						if(jsonRes.has(ALL_KEYS[i][j])){
							String value = jsonRes.getString(ALL_KEYS[i][j]);
							// Blank values are ignored and leave the current preference unchanged.
							if(!value.trim().equals("")){
								boolean isBoolKey = false;
								for(String bKey : boolKeys){
									// Names are matched ignoring case against the boolean list to
									// choose putBoolean or putString.
									if(bKey.equalsIgnoreCase(tmpArr[j])){
										isBoolKey = true;
										break;
									}
								}
							
								// Boolean.valueOf gives true only for "true", ignoring case, so
								// "yes" or "1" store false.
								if(isBoolKey)
									prefEdit.putBoolean(tmpArr[j], Boolean.valueOf(value));
								else
									prefEdit.putString(tmpArr[j], value);
							}
						}
				
					}

					// the key following the dependent items holds the category's own flag
					if(jsonRes.has(ALL_KEYS[i][j])){
						// If getDependentItems returns two names for the three-key display row, j
						// is 2 here, so DISPLAY_ALLOW_USER's own value is stored under that same
						// name.
						String value = jsonRes.getString(ALL_KEYS[i][j]);
						prefEdit.putBoolean(ALL_KEYS[i][j], Boolean.valueOf(value));
					}
				}else{
					// Stores the true parent flag under the JSON key name itself.
					prefEdit.putBoolean(allParents[i], jsonRes.getBoolean(allParents[i]));										
				}
			}
		}
		
		prefEdit.commit();
	}


	public String getFormPathFromInstancePath(String instancePath){
		// Matches a trailing "_yyyy-MM-dd_HH-mm-ss.xml" time stamp as produced for saved
		// instances.
		String regex = ("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$");
		Pattern pattern = Pattern.compile(regex);
		// split cuts at the time stamp, so ".../Survey_<stamp>.xml" gives ".../Survey". A path
		// without the stamp stays whole, and the lookup below then searches for "Survey.xml.xml".
		String formName = pattern.split(instancePath)[0];
		formName = formName.substring(formName.lastIndexOf("/") + 1);
		File xmlFile =
				new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xml");
		File xhtmlFile =
				new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xhtml");
		// Prefers FORMS_PATH/name.xml, then name.xhtml, and returns null when neither file exists.
		return xmlFile.exists() ? xmlFile.getAbsolutePath() : 
				xhtmlFile.exists() ? xhtmlFile.getAbsolutePath() : null;
		
	}
	public boolean isInternetReady(Context context) {
		// Same check as isNetworkAvailable.
		return isNetworkAvailable(context);
	}
	public static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager connectivityManager =
				(ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo =
				connectivityManager.getActiveNetworkInfo();
		// True when an active network exists and reports itself available; no request is made to
		// confirm that it works.
		return networkInfo != null && networkInfo.isAvailable();
	}

	/**
	 * True only when the device reports a camera and Camera.open() succeeds; a camera in use
	 * elsewhere makes open throw a RuntimeException, giving false.
	 */
	public boolean isCameraReady(Context context) {
		boolean result = false;
		if (context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Camera camera = null;
			try {
				// Camera.open() with no argument opens the first back-facing camera and returns
				// null when there is none.
				camera = Camera.open();
				if (camera != null) {
					camera.release();
					result = true;
				} else {
					result = false;
				}
			} catch (RuntimeException e) {
				result = false;
			} finally {
				if (camera != null)
					camera.release();
			}
		}
		return result;
	}
	public boolean isMicrophoneReady(Context context) {
		boolean result = false;
        // Only checks that the audio service exists; no microphone access is attempted.
        AudioManager mAudioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);       
		if (mAudioMgr != null) {
			result = true;
		}
		return result;
	}
	public boolean isGPSReady(Context context) {
		boolean result = false;
        LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network location provider being enabled counts as ready.
		if (mLocationManager != null && 
				(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						|| mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			result = true;
		}
		return result;
	}
	public String getNewMediaName(Context context, String mediaType, String instancePath, String sourceFile, String formId){
		// Builds "<instance folder>/formId$$recordId$$mediaType$$n.ext", with n counting up from 1
		// until the name is free. For formId "F1", record 7, type "P" and "pic.jpg" the first
		// result is ".../F1$$7$$P$$1.jpg", then "$$2.jpg" if that exists.
		int i = 1;
		// The extension is the text after the last dot of sourceFile; a name without a dot gives
		// the whole name.
		int period = sourceFile.lastIndexOf(".") + 1;
		String ext = sourceFile.substring(period);
		String mediaNo = String.valueOf(i);
		String recordId = null;
		
		
		FileDbAdapter fda = new FileDbAdapter(context);
		fda.openReadOnly();
		try{
			Cursor c1 = fda.fetchFilesByPath(instancePath, null);
			try{
				// An instance already in the database uses its row id; otherwise the next id after
				// the last instance id is used.
				if(c1.getCount() > 0){
					recordId = c1.getString(c1.getColumnIndex("_id"));
				}else{
					String maxId = fda.fetchLastInstanceId();
					// fetchLastInstanceId must return a numeric string; null or other text throws
					// NumberFormatException.
					recordId = String.valueOf(Integer.valueOf(maxId).intValue() + 1);
				}
			}finally{
				c1.close();
			}
		}finally{
			fda.closeReadOnly();
		}
		

		String folderName = instancePath.substring(0, instancePath.lastIndexOf("/") + 1);
		String path = folderName + "/" + formId + "$$" + recordId + "$$" + mediaType + "$$" + mediaNo + "." + ext;
		File f = new File(path);
		
		// Each existing file moves the counter on by one, so earlier media files are never
		// overwritten.
		while (f.exists()) {
			i++;
			mediaNo = String.valueOf(i);
			path = folderName + "/" + formId + "$$" + recordId + "$$" + mediaType + "$$" + mediaNo + "." + ext;
			f = new File(path);
		}

		return f.getAbsolutePath();
	}
	
	public String getNewMediaName(String sourceFile) {
		// Keeps sourceFile up to and including its last "$$" and replaces the counter.
		// ".../F1$$7$$P$$3.jpg" first tries ".../F1$$7$$P$$1.jpg" and returns the first name not
		// on disk. Without "$$" the position is -1 + 2, so only the first character is kept.
		int i = 1;
		int period = sourceFile.lastIndexOf(".") + 1;

		String ext = sourceFile.substring(period);

		int index1 = sourceFile.lastIndexOf("$$") + "$$".length();

		String mediaNo = String.valueOf(i);
		String path = sourceFile.substring(0, index1) + mediaNo + "." + ext;

		File f = new File(path);

		while (f.exists()) {
			i++;
			mediaNo = String.valueOf(i);
			path = sourceFile.substring(0, index1) + mediaNo + "." + ext;
			f = new File(path);
		}

		return f.getAbsolutePath();
	}
	
	/**
	 * Returns the stored mobile key, or null when no mobile row exists.
	 */
	public String getMobileKey(Context context){
		String mobileKey = null;
		FileDbAdapter fda = new FileDbAdapter(context);
		fda.openReadOnly();
		Cursor c = null;
		try{
			c = fda.fetchMobile();
			if(c.getCount() > 0) 
				mobileKey = c.getString(c.getColumnIndex("mobilekey"));
		}finally{
			// Nested finally so the database is closed even if closing the cursor fails.
			try{
				c.close();
			}finally{
				fda.closeReadOnly();			
			}
		}		
		return mobileKey;
	}

	public void setSensorOrientation(Activity activity, boolean bSensor) {
		// Large screens are left unchanged. On other screens, true follows the sensor and false
		// passes the current configuration orientation value to setRequestedOrientation.
		if (bSensor) {
			// Sensor rotation activated
			if (!isLargeScreen(activity))
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			// Sensor rotation disabled
			if (!isLargeScreen(activity))
				activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation);
		}
	}
	public boolean isNeedToControlSoftkey(){
		// A one-entry list of manufacturer names, compared in lower case, decides whether keyboard
		// handling applies.
		ArrayList<String> arrRequiredDevices = new ArrayList<String>();		
		arrRequiredDevices.add("motorola");
		boolean ret = arrRequiredDevices.contains(Build.MANUFACTURER.toLowerCase());
		Log.i("CommonUtils", "isNeedToControlSoftkey MANUFACTURER: " + Build.MANUFACTURER + " " + ret);

		return ret;
	}
	public void showSoftInput(Activity activity){
    	// Only on the listed manufacturer; on all other devices the keyboard is left to the
    	// system.
    	if(isNeedToControlSoftkey()){
	        // Get instance of Input Method Manager
	        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Show soft keyboard
	    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			// toggleSoftInput toggles, so a keyboard that is already shown gets hidden by this
			// call.
			Log.i("CommonUtils", "showSoftInput");
	    }    	
	}
	public void hideSoftInput(View view){
    	// Hides the keyboard for the view's window, again only on the listed manufacturer.
    	if(isNeedToControlSoftkey()){
	        // Get instance of Input Method Manager
	        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Hide soft keyboard
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			Log.i("CommonUtils", "hideSoftInput");
	    }
	}
	/**
	 * Each entry is {view, message}. Only EditText views are checked, and each blank one (after
	 * trim) adds its message on a new line. Two blank fields with messages "Name" and "Phone" give
	 * "Name\nPhone". Only the first blank field takes focus, when bRequestFocus is set, and the
	 * toast appears only with bShowToast and a non-null toast.
	 */
	public boolean requiredCheck(Context context, Vector<Object[]> requiredViews, 
			Toast customToast, boolean bShowToast, boolean bRequestFocus){
		boolean ret = true;
		String errMsg = "";
		View errView = null;
		for(Object[] item : requiredViews){
			if(item[0] instanceof EditText){
				if (((EditText) item[0]).getText().toString().trim().equals("")){
					if(!errMsg.equals(""))
						errMsg += "\n";
					errMsg += (String) item[1];
					if(errView == null && bRequestFocus){
						errView = (View)item[0];
						errView.requestFocus();
					}
					ret = false;
				}
			}
		}
		if(!ret && bShowToast)
			showCustomToast(context,customToast, errMsg);
		return ret;
	}
	
	/**
	 * Inflates toast_view, puts the message in its TextView and shows it centered for the short
	 * duration; a null toast shows nothing.
	 */
	public void showCustomToast(Context context, Toast customToast, String message){
		if(customToast != null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.toast_view, null);

			// set the text in the view
			TextView tv = (TextView) view.findViewById(R.id.message);
			tv.setText(message);

			customToast.setView(view);
			customToast.setDuration(Toast.LENGTH_SHORT);
			customToast.setGravity(Gravity.CENTER, 0, 0);
			customToast.show();
		}
	}
	
	public int isValidEmails(String emailStr) {
		int valid = 0;
		if(emailStr != null){
			if(emailStr != null && emailStr.trim().equals(""))
				return 0;

			// Semicolons are turned into commas first, so both separators can be mixed.
			String[] emails = emailStr.replace(";", ",").split(",");

			String re = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
			try {
				new RE(re);
				for (int i = 0; i < emails.length; i++) {
					// matches() requires the whole trimmed entry to fit the pattern, not just part
					// of it.
					Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(emails[i].toString().trim());
					if (!matcher.matches()) {
						valid = 2;
						break;
					}
				}	
			}catch(java.lang.OutOfMemoryError e){
				valid = 12;
				Log.i("CommonUtils", "isValidEmails OutOfMemoryError");
			}catch(java.lang.StackOverflowError e){
				valid = 12;
				Log.i("CommonUtils", "isValidEmails StackOverflowError");
			}catch (Exception e) {
				e.printStackTrace();	
				valid = 2;
			}	
		}		
		return valid;
	}

	/**
	 * Returns 0 for null, blank or digits-only input after spaces are removed, and 2 otherwise.
	 * "12 34" gives 0; "12-34" and "1.5" give 2.
	 */
	public int isValidNumber(String number) {
		int valid = 0;
		if(number != null){
			if(number != null && number.trim().equals(""))
				return 0;

			Pattern NUMBER_PATTERN = Pattern.compile("\\d+"); 
			
			try {				
				Matcher matcher = NUMBER_PATTERN.matcher(number.replace(" ", ""));
				if (!matcher.matches()) {
					valid = 2;
				}	
			}catch (Exception e) {
				e.printStackTrace();	
				valid = 2;
			}	
		}		
		return valid;
	}
	

	/**
	 * Scales by the smaller of the two ratios, so the result fits inside width by height while
	 * keeping its proportions. 1280x400 into 320x72 uses min(0.25, 0.18) = 0.18, giving about
	 * 230x72. Returns null when creation fails.
	 */
	public Bitmap rescaleBitmapAspectRatio(Bitmap orgBitmap, int width, int height){
		float heightRatio =  (float)height / (float)orgBitmap.getHeight(); 
		float widthRatio = (float)width / (float)orgBitmap.getWidth();
		float ratio = Math.min(widthRatio, heightRatio);
		Matrix mx = new Matrix();
		mx.postScale(ratio, ratio);
					
		try{	
		    // Filtering is turned on so the downscaled image is smoothed.
		    return Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), mx, true);
		} catch (Exception e) {
			e.printStackTrace();
		} catch(Error e){
			e.printStackTrace();
		}
		return null; 
	}

	/**
	 * Pads a space-separated location to four numbers: two parts get " 0.0 0.0" appended and three
	 * parts get " 0.0". "10.5 20.25" becomes "10.5 20.25 0.0 0.0". Four parts are returned as they
	 * are only if all parse as numbers; any other count, including extra parts from double spaces,
	 * gives "".
	 */
	public String parseLocationString(String geoStr){
		String parsedStr = "";
		String[] sa = geoStr.trim().split(" "); 
		if(sa.length == 4){
			try{
				Double.parseDouble(sa[0]);
				Double.parseDouble(sa[1]);
				Double.parseDouble(sa[2]);
				Double.parseDouble(sa[3]);
				parsedStr = geoStr;
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(sa.length == 3){
			try{
				Double.parseDouble(sa[0]);
				Double.parseDouble(sa[1]);
				Double.parseDouble(sa[2]);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			// Appended even when a part failed to parse; the parse errors are only printed.
			parsedStr = geoStr + " 0.0";
		}else if(sa.length == 2){
			try{
				Double.parseDouble(sa[0]);
				Double.parseDouble(sa[1]);
			}catch(Exception e){
				e.printStackTrace();
			}
			parsedStr = geoStr + " 0.0 0.0";
		}
		Log.i("CommonUtils", "parseLocationString from:" + geoStr +" to: " + parsedStr);
		return parsedStr;
	}
	
	/**
	 * Moves the controller to the start of the form and steps through to the end, leaving it
	 * there. For each answered select-one question with a category, it adds the highest choice
	 * score and the chosen score to that category's totals. Two "Safety" questions with scores
	 * {0,5,10} answered 5 and {0,3} answered 3 give {13, 8, 0}.
	 */
	public Hashtable<String, float[]> scoreAnswers(FormEntryController mFormEntryController) {
		mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		final FormEntryModel fem = mFormEntryController.getModel();		
		Hashtable<String, float[]> scoreTotal = new Hashtable<String, float[]>();
		FormEntryPrompt p;		
		int pos = 0;
		while(true){
			int event = mFormEntryController.stepToNextEvent();
			if(event == FormEntryController.EVENT_END_OF_FORM)
				break;
			else if(event == FormEntryController.EVENT_QUESTION){
				p = fem.getQuestionPrompt();
				if(p.getControlType() == Constants.CONTROL_SELECT_ONE){
					if(p.getCategory() != null){	
						Vector<SelectChoice> mItems = p.getSelectChoices();
						// Starts at the lowest long value converted to float, so any numeric score
						// replaces it; choices with non-numeric scores are skipped by the catch.
						float highestValue = Long.MIN_VALUE;
						String score = "";
						int len = mItems.size();
						float [] categoryValue;
						for(int i = 0; i < len; i++){	
							try{
								highestValue = Math.max(highestValue, Double.valueOf(mItems.get(i).getScore()).floatValue());
							
								// Compares the choice's value with the selected value; an
								// unanswered question leaves score "" and the question is left out
								// of the totals.
								if(p.getAnswerValue() != null && mItems.get(i).getValue().equals(((Selection)p.getAnswerValue().getValue()).getValue()) ){
									score = mItems.get(i).getScore();
								}
								
							}catch(Exception e){
							}
						}
						Log.i("CommonUtils", "scoreAnswers category: " + p.getCategory() + ", score: " + score + ", highestValue: " + highestValue);

						// Scores of "N/A" or no answer leave the category's totals unchanged; a
						// new category gets the next order number in pos.
						if(!score.equals("N/A") && !score.equals("")){
							float choosedValue = 0f;
							try{
								choosedValue = Double.valueOf(score).floatValue();
							}catch(Exception e){
							}
							// The third slot keeps the order in which categories first appeared,
							// counting 0, 1, 2.
							if(!scoreTotal.containsKey(p.getCategory())){
								// {highest possible total, chosen total, order of first appearance}
								categoryValue = new float[]{highestValue, choosedValue, pos};
								pos ++;
								scoreTotal.put(p.getCategory(), categoryValue);	
							}else{								
								categoryValue = scoreTotal.get(p.getCategory());
								categoryValue[0] += highestValue;
								categoryValue[1] += choosedValue;	
								scoreTotal.put(p.getCategory(), categoryValue);	
							}		
						}
					}
				}
			}
		}
		
		return scoreTotal;
	}
	
	/**
	 * Formats a number with 1 to 6 decimal places.
	 * If the number is null then returns "".
	 */
	public String decimalFormatText(Object d){
		// Uses English digits and a dot with no grouping, keeping 1 to 6 decimals. 3 gives "3.0"
		// and 1234.5678912 gives "1234.567891". null gives "", and a value that is not a number
		// makes format throw IllegalArgumentException.
		String format = "";
		if(d != null){
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
			nf.setMaximumFractionDigits(6);
			nf.setMinimumFractionDigits(1);
			nf.setGroupingUsed(false);  
			format = nf.format(d);
		}
		return format;
	}

	/**
	 * Sends GET url?id=<encoded recordKey>&status=<status>&mobileKey=<key>, where status and
	 * mobileKey are not encoded. It returns true only for a 200 whose body equals "Successful".
	 * Every other result, thrown ones included, ends as false, because the outer catch only
	 * prints.
	 */
	private boolean sendDispatchStatusReceivedToServer(String recordKey, final String status, final String mobileKey, String url) {
		final HttpParams params = new BasicHttpParams();
        // Five minutes, written as 5 * 60 * 1000 = 300000 ms, the same timeout as the other
        // requests here.
        HttpConnectionParams.setConnectionTimeout(params, 5 * 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 5 * 60 * 1000);
        HttpClientParams.setRedirecting(params, false);

        String responseBody = "";
        int responseCode = 0;
        HttpResponse response ;
        HttpEntity resEntityGet ;
        
		Log.i("CommonUtils", "Send status to server with parammeter recordKey "
				+ recordKey + " status::" + status);
		
    	try {            
        	DefaultHttpClient httpclient = new DefaultHttpClient(params);
           
            String link = url + "?id=" + URLEncoder.encode(recordKey) + 
            		"&status=" + status + "&mobileKey=" + mobileKey;
    		Log.i("CommonUtils", "sendDispatchStatusToServer Url ::" + url + "?id=" + URLEncoder.encode(recordKey)
    				+ "&status=" + status);
    
            HttpGet httpget = new HttpGet(link);
            
            try{
	            response = httpclient.execute(httpget);
	            resEntityGet = response.getEntity();
	            
	            responseCode = response.getStatusLine().getStatusCode();
	    		Log.i("CommonUtils", "Response code:" + responseCode);
	    		
	            if (responseCode == HttpStatus.SC_OK) {
	                if (resEntityGet != null) {
	                    // Read the content stream
	                    responseBody = EntityUtils.toString(resEntityGet);
	                    // Any other 200 body falls through to return false.
	                    if(responseBody.equals(FLAG_SUCCESSFUL))
	                    	return true;                 
	                }
	            }else if (responseCode == HttpStatus.SC_NOT_FOUND) {
	            	throw new Exception("Server being temporarily unavailable");
	            } else if (responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
	            	throw new Exception("Update status failed");
	            } else if(responseCode == 901){
	            	// Code 901 is only logged and the method returns false.
	            	String errorMsg= "Record has been deleted in server";
					Log.e("CommonUtils", errorMsg);
	            }
            } catch (SocketTimeoutException e) {            	
            	// Inner failures are turned into messages and rethrown, then caught by the outer
            	// catch, so the caller only ever sees false.
            	throw new Exception("Server being temporarily unavailable");
            }catch (Exception e) {
    				e.printStackTrace();
    				throw new Exception("no Internet connection");
    		}
    	}catch (Exception e) {
				e.printStackTrace();
		}
    	return false;
	}


    /**
     * Exact, case-sensitive lookup of an extension without its dot in a fixed lowercase list:
     * "jpg" is an image, while "JPG", ".jpg" and "mp4" are not. The list is rebuilt on every call,
     * and repeated entries do not change the result.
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
        // Returns string unchanged when it is null or empty. Otherwise prefixes are measured with
        // the view's text size and typeface, and the first prefix wider than expectWidth minus the
        // width of "..." and a 30-pixel margin is returned with "..." added. With a 300-pixel
        // limit and 12-pixel dots, the cut is at the first prefix wider than 258 pixels. A string
        // that fits is returned whole.
        if (string != null && (string == null || !string.equals(""))) {
            StringBuilder retStr = new StringBuilder();
            int startCnt = 0;
            int endCnt = string.length();
            int moreRoom = 30;
            int dotsLen;
            Rect bounds = new Rect();
            Paint tp = new Paint();
            tp.setTextSize(view.getTextSize());
            tp.setTypeface(view.getTypeface());
            // Measures "..." once so its width can be reserved within the available space.
            tp.getTextBounds("...", 0, "...".length(), bounds);
            dotsLen = bounds.width();
            for (int i = 0; i < string.length(); i++) {
                endCnt = i;
                // Measures the characters from startCnt up to, not including, index i, so the cut
                // prefix ends just before character i.
                tp.getTextBounds(string, startCnt, endCnt, bounds);
                if (bounds.width() > expectWidth - (dotsLen + moreRoom)) {
                    retStr.append(string.substring(startCnt, endCnt));
                    retStr.append("...");
                    string = retStr.toString();
                    return string;
                }
            }
            // Everything fitted, so the whole string is returned without an ellipsis.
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
        // Large screens place the layout inside the base layout, except for ListActivity and
        // TabActivity, and then set the orientation. Other screens use the custom title bar.
        // Exceptions are only printed, so a failure leaves the activity without the requested
        // content.
        try {
            if (isLargeScreen(activitity)) {
                if (!(activitity instanceof ListActivity) && !(activitity instanceof TabActivity)) {
                    // The base layout must be set first so its doforms_contents container exists
                    // for the lookup below.
                    activitity.setContentView(R.layout.doforms_base_layout);
                    // inflate the content to put into the base layout
                    View content = View.inflate(activitity, layoutResID, null);
                    LinearLayout contentView = (LinearLayout) activitity.findViewById(R.id.doforms_contents);
                    // Without a doforms_contents container the layout is set directly instead, and
                    // the orientation step is skipped.
                    if (contentView != null) {
                        ((LinearLayout) activitity.findViewById(R.id.doforms_contents)).addView(content);
                    } else {
                        activitity.setContentView(layoutResID);
                        return;
                    }
                } else {
                    activitity.setContentView(layoutResID);
                }
                // Reads the portrait preference, which defaults to true, and whether auto-rotate
                // is turned off in system settings.
                if (isPortraitMode(activitity) == true && isSystemAutoLockScreen(activitity) == false) {
                    // stay in portrait when the device is in portrait and auto-rotate is on
                    activitity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    // Otherwise orientation follows the sensor, which also happens when the user
                    // has turned auto-rotate off.
                    activitity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

            } else {
                // set small screen layout
                // requested feature FEATURE_CUSTOM_TITLE must be called before setContentView
                activitity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
                activitity.setContentView(layoutResID);
                // Places main_menu_title in the title area, which is only possible because the
                // custom title feature was requested above.
                activitity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
            }
        } catch (Exception e) {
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
        // Stays 0 when the setting cannot be read, so a missing setting counts as locked.
        int sysAutoRotate = 0;
        try {
            sysAutoRotate = Settings.System.getInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("CommonUtils", "isSystemAutoLockScreen Device Settings:" + sysAutoRotate);
        return sysAutoRotate == 0;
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
        // jsonRes must not be null, because it is logged before the try. Each branding key is
        // optional, and a failure at any step stops the remaining steps and is only logged.
        Log.i("CommonUtils", "updateBrandingOptions " + jsonRes.toString());
        try {
            if (jsonRes.has("baner_mobile_background_color")) {
                Log.i("CommonUtils", "updateBrandingOptions baner_mobile_background_color: "
                        + jsonRes.getString("baner_mobile_background_color"));
                // The setter checks the color and stores the default when Color.parseColor rejects
                // it.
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
                // Turns escaped "\/" back into "/" before the path is stored and compared; a
                // changed path starts a download.
                setTabletBrandingGraphic(context, jsonRes.getString("mobile_logo_image").replace("\\/", "/"));
            }
            // Mobile settings are applied last, after the branding values are stored.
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
        // Mode 0 is MODE_PRIVATE.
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
        // Decodes the saved tablet_graphic.jpg. When that file is missing, it downloads the
        // graphic again and decodes it if the file then exists. Returns null on any failure.
        Bitmap brandingBitmap = null;
        try {
            File file = new File(GlobalConstants.BRANDING_PATH + "tablet_graphic.jpg");
            if (file.exists()) {
                brandingBitmap = decodeFile(file.getAbsolutePath());
            } else {
                // if file not exist , then re-download the banner image
                Log.e("CommonUtils", "getTableBrandingBitmap image not exist :" + file.getAbsolutePath());
                // A 200 only means the download step finished; the file is checked again before
                // decoding.
                if (downloadTabletBrandingGraphic(context) == 200) {
                    Log.i("CommonUtils", "getTabletBrandingBitmap re-download banner image successfully !");
                    if (file.exists())
                        brandingBitmap = decodeFile(file.getAbsolutePath());
                }
            }

        } catch (OutOfMemoryError e) {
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
        // Stores the new path before downloading, because downloadTabletBrandingGraphic builds its
        // URL from the stored value. The download runs only when the path changed.
        SharedPreferences settings = context.getSharedPreferences("BrandingPref", 0);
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
        // Falls back to the app_name string resource when no branding text is stored.
        SharedPreferences settings = context.getSharedPreferences("BrandingPref", 0);
        String brandingText;
        if (settings.contains("BrandingText")) {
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
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and some color names;
        // "#12345" is rejected and "#ffffff" is stored instead.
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
        // Same check as the text color, falling back to the default banner color.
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
        // Only parse success matters; the parsed color value is discarded. A null string also
        // fails.
        boolean isValid = false;
        try {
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
        // The URL is the server address followed by the stored graphic path. Returns 200 once the
        // file is downloaded, even if decoding or saving then fails, and -1 otherwise.
        Log.i("CommonUtils", "downloadTabletBrandingGraphic url: " + url);
        int responseCode = -1;
        try {
            // Creates the app, cache and branding folders in order so the temp file has a parent
            // folder.
            FileUtils.createFolder(GlobalConstants.APP_PATH);
            FileUtils.createFolder(GlobalConstants.CACHE_PATH);
            FileUtils.createFolder(GlobalConstants.BRANDING_PATH);
            // Downloads to a separate ".tmp" name so the current graphic is replaced only after a
            // complete download.
            String tempFile = GlobalConstants.BRANDING_PATH + "tablet_graphic.jpg" + ".tmp";
            // Delete old file if it exists
            if (new File(tempFile).exists()) {
                new File(tempFile).delete();
                Log.i("CommonUtils", "downloadTabletBrandingGraphic delete file: " + tempFile);
            }
            if (downloadFileToTemp(url, tempFile, null)) {
                responseCode = 200;
                try {
                    Bitmap bitmap = decodeFile(tempFile);
                    if (bitmap != null) {
                        // The file keeps the name tablet_graphic.jpg but receives PNG data from
                        // both branches below.
                        FileOutputStream fos = new FileOutputStream(GlobalConstants.BRANDING_PATH + "tablet_graphic.jpg");
                        Log.i("CommonUtils", "downloadTabletBrandingGraphic Graphic size: w=" + bitmap.getWidth() + ", h="
                                + bitmap.getHeight());
                        // width = 640 (2x 320PX)
                        if (bitmap.getWidth() > 640) {
                            // rescale logo to 320x72
                            Log.i("CommonUtils", "downloadTabletBrandingGraphic rescale graphic to " + 320 + "x" + 72);
                            // Wider than 640 pixels is scaled to fit inside 320x72 keeping
                            // proportions; PNG ignores the quality value of 80.
                            Bitmap bitmapOptimizeLogo = rescaleBitmapAspectRatio(bitmap, 320, 72);
                            bitmapOptimizeLogo.compress(Bitmap.CompressFormat.PNG, 80, fos);
                            bitmapOptimizeLogo.recycle();
                            bitmapOptimizeLogo = null;
                            if (bitmap != bitmapOptimizeLogo)
                                bitmap.recycle();
                            fos.flush();
                            fos.close();
                        } else {
                            Log.i("CommonUtils", "downloadTabletBrandingGraphic rename graphic");
                            // Images 640 pixels wide or less are re-encoded at their own size.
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

	// Title and header, location, backup, dispatch downloads

	public void setdoFormsHeader(Activity activitity){
		// Looks up the header view and, when it is an instance of the header class named below,
		// calls its no-argument setBrandingBanner by reflection. A missing class or method is only
		// printed.
		try{
			View header = activitity.findViewById(R.id.top_header);
			Class<?> classType = Class.forName("com.renvorio.doforms.android.views.doFormsHeader");
			// isInstance is false for a null or differently typed view, so activities without that
			// header are left alone.
			if(classType.isInstance(header)){
				Method m = classType.getMethod("setBrandingBanner");
				m.invoke(header);
				Log.i("CommonUtils", "setdoFormsHeader: setBrandingBanner");
			}
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void setdoFormsTitle(Activity activitity, String mText ){
		// Large screens show the truncated text and refresh the header banner. Smaller screens
		// show "<branding> > text", or only the branding text when text is blank, and color the
		// title from the branding preferences. Exceptions are only printed.
		try{
			TextView mTitle 			= (TextView) activitity.findViewById(R.id.title_text);
			// Activities without a title_text view are left unchanged.
			if(mTitle == null){
				return;
			}
			if(isLargeScreen(activitity)){
				// The display width is the width limit passed to getStringByWidth for truncating
				// the title.
				mTitle.setText(CommonUtils.getInstance().getStringByWidth(mText, mTitle, activitity.getWindowManager().getDefaultDisplay().getWidth()));
				setdoFormsHeader(activitity);
			}
			else {
				if(mText.trim().equals("")){
					mTitle.setText(getBrandingText(activitity));
				}else{
					mTitle.setText(CommonUtils.getInstance().getStringByWidth(getBrandingText(activitity) + " > " + mText, mTitle, activitity.getWindowManager().getDefaultDisplay().getWidth()));
				}
				mTitle.setTextColor(Color.parseColor(getBrandingTextColor(activitity)));
				final String bkColor = CommonUtils.getInstance().getBrandingBannerColor(activitity);
				// Exact match with "#FFFFFF" uses the gradient drawable; the default "#67A4F5" and
				// other colors become a flat background.
				if(bkColor.equals("#FFFFFF")){
					mTitle.setBackgroundDrawable(activitity.getResources().getDrawable(R.drawable.gradient_white));
				}else{
					mTitle.setBackgroundColor(Color.parseColor(bkColor));
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	public String getFormEntryIntent(Activity activtity){
		// Large screens open form entry through the tablet intent action.
		if(isLargeScreen(activtity)){
			return CommonConsts.INTENT_FORM_TABLET_ENTRY;			
		}			
		return CommonConsts.INTENT_FORM_ENTRY;
	}
	
	public boolean isLargeScreen(Context ctx){
		// Read from a boolean resource, so the value follows the resource set chosen for the
		// device's configuration.
		return ctx.getResources().getBoolean(R.bool.large_screen);
	}
	
	public boolean isNoMap(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.no_map);
	}
	
	public boolean isPortraitMode(Context ctx){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Defaults to true, so portrait applies until the preference is turned off.
		return sharedPrefs.getBoolean(ServerPreferences.KEY_PORTRAIT_MODE,true);		
	}
	
	public void setGeoPointImage(Context context, Bitmap bmp, String questionPath){
		// Only proceeds when storage is available and GEO_PATH exists or was created.
		if(FileUtils.isStorageAvailable() && FileUtils.createFolder(GlobalConstants.GEO_PATH)) {
			// The image goes to GEO_PATH + questionPath + ".jpg".
			final String bitmapPath = GlobalConstants.GEO_PATH + questionPath + ".jpg";
			if(bmp != null){
				try{
				// The bitmap is written as JPEG at quality 100 and then recycled, so the caller
				// must not use it afterwards.
				if( !bmp.isRecycled()){
					FileOutputStream fos = new FileOutputStream(bitmapPath);
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
					bmp.recycle();
				}
				}
				catch(Exception e){
					Log.i("CommonUtils","seteGeoPointImage error :");
					e.printStackTrace();
				}
						
			}
			// The path is recorded even when bmp was null or writing failed, so getGeoPointImage
			// may later look for a file that does not exist.
			SharedPreferences settings = context.getSharedPreferences("GeopointImage", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(questionPath, bitmapPath);
			editor.commit();
		}		
	}
	
	public Bitmap getGeoPointImage(Context context, String questionPath) {
		// Loads the image recorded for questionPath, or returns null when nothing is recorded, the
		// file is missing or decoding fails.
		Bitmap savedBitmap = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences("GeopointImage", 0);
		try{
			final String bitmapPath = sharedPreferences.getString(questionPath,"");
			 BitmapFactory.Options opt = new BitmapFactory.Options();
             // An 8 KB scratch buffer the decoder uses as temporary storage.
             byte[] byteArrayForBitmap = new byte[8*1024];
             opt.inTempStorage = byteArrayForBitmap;
             
				 // With no entry the path is "", and opening it throws FileNotFoundException,
				 // which the catch turns into a null result.
				 FileInputStream fis = new FileInputStream(bitmapPath);
				 // decodeFile opens the path itself; the stream above is only opened and closed.
				 savedBitmap = BitmapFactory.decodeFile(bitmapPath, opt);
				 
				fis.close();
		}
		catch(OutOfMemoryError e){
			Log.i("CommonUtils","getGeoPointImage error :");
			e.printStackTrace();
		}
		catch(Exception e){
			Log.i("CommonUtils","getGeoPointImage error :");
			e.printStackTrace();
		}
		return savedBitmap;
	}
	
	public String formatGps(double coordinates,String which_way) {
		
		// Works on the decimal text of the value. 10.5 gives degrees "10", minutes 0.5 × 60 = 30
		// and seconds 0, so "N 10°30'0\"". For longitude -0.5 the text "-0" keeps the sign, giving
		// "W 0°30'0\"".
		String latitude = Double.toString(coordinates);
		String degree = latitude.substring(0, latitude.indexOf("."));	
		degree += "\u00b0";
		String tempString = "0." + latitude.substring(latitude.indexOf(".") + 1);
		String minutes = Double.toString((Double.valueOf(tempString)) * 60);
		String min = minutes.substring(0, minutes.indexOf(".")) + "'";
		tempString = "0." + minutes.substring(minutes.indexOf(".") + 1);
	    String seconds = Double.toString((Double.valueOf(tempString)) * 60);
		String sec = seconds.substring(0, seconds.indexOf(".")) + '"';
	    // "lon", ignoring case, chooses E or W; any other which_way value chooses N or S.
	    if(which_way.equalsIgnoreCase("lon")){
		    if (degree.startsWith("-")) {
		    	degree = "W " + degree.replace("-", "") + min + sec;
		    } else {
		        degree = "E " + degree.replace("-", "")  + min + sec;
		    }
	    } else{
	    	if (degree.startsWith("-")) {
		        degree = "S " + degree.replace("-", "") + min + sec;
		    } else {
		        degree = "N " + degree.replace("-", "") + min + sec;
		    } 	
	    }
		return degree;
	}
	
	/**
	 * Returns {latitude, longitude, altitude, accuracy} from "LocationPrefsFile". A missing value
	 * reads as 0, and a non-numeric one throws NumberFormatException.
	 */
	public double[] getLastLocation(Context context) {
		SharedPreferences settings = context.getSharedPreferences("LocationPrefsFile", 0);
		// The altitude key is spelled "lastAltitute", and the writer of this file must use the
		// same spelling.
		Float mAccuracy = Float.valueOf(settings.getString("lastAccuracy", "0"));
		Double mAltitude = Double.valueOf(settings.getString("lastAltitute", "0"));
		Double mLatitude = Double.valueOf(settings.getString("lastLatitude", "0"));
		Double mLongitude = Double.valueOf(settings.getString("lastLongitude", "0"));
		
		double[] ret = {mLatitude, mLongitude, mAltitude, mAccuracy};
		return ret;
	}
	
	public boolean isdoFormsActive(Context ctx){
		// True when the top activity of the most recent running task belongs to this app's
		// package.
		return getCurrentPackageName(ctx).equals(ctx.getPackageName());
	}
	
	public String getCurrentPackageName(Context ctx){
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Takes the top activity of the first task getRunningTasks(1) returns.
		ComponentName componentInfo = manager.getRunningTasks(1).get(0).topActivity;
		Log.i("CommonUtils","getCurrentPackageName :" + componentInfo.getPackageName());
		return componentInfo.getPackageName();
	}
	
	public Spanned fromHtml(String src) {
		
        // Null becomes "", so the caller gets an empty Spanned instead of an exception.
        if (src == null) {
            src = ""; // make it empty to prevent NPE
        }
        // Escapes "<=" so Html.fromHtml does not read it as the start of a tag; "a <= b" then
        // shows literally.
        src = src.replace("<=", "&lt;=");

        return Html.fromHtml(src);
    }
	
	public boolean downloadFileToTemp(String sUrl,final String fileName, DownloadFileListener listener ) throws Exception
    {
        URL url;
        
		// The temp name carries the start time to the second, for example
		// "<yyyyMMddHHmmss>_downloaded.tmp".
		java.text.DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String ts = df.format(new Date().getTime());
		
		String temp = GlobalConstants.CACHE_PATH + ts +  "_downloaded.tmp";
		boolean bSuccess = false;
		Log.i("CommonUtils", "downloadFileToTemp temp file:" + temp);
		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
        try {
            url = new URL(sUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Five-minute connect and read timeouts.
            urlConnection.setConnectTimeout(300000); // 5 mins
            urlConnection.setReadTimeout(300000); // 5 mins
            in  = new BufferedInputStream(urlConnection.getInputStream(), 10 * 1024);
            // The status is handed to the listener once the body stream has opened; for error
            // codes getInputStream throws instead, for example FileNotFoundException on 404.
            if(listener != null){
            	listener.setResponseCode(urlConnection.getResponseCode());
            }
            Log.i("CommonUtils", "downloadFileToTemp response code :" + urlConnection.getResponseCode());
            int len;
            
            byte buf[]=new byte[10 * 1024];
            File fle = new File(temp);
            if(fle.exists()){
            	fle.delete();
            }
            OutputStream out = new FileOutputStream(fle);
            
            // Copies the body in 10 KB reads and checks cancellation before writing each chunk.
            while( (len=in.read(buf))>0 ){
            	if( listener != null &&listener.isDownloadCancelled())
            	{
            		Log.i("CommonUtils", "downloadFileToTemp cancelled 1 : " + fileName);
            		bSuccess = false;
            		break;
            	}
            	out.write(buf, 0, len);
            }
            // The temp file is closed before the rename below, which moves it onto fileName when
            // the download was not cancelled.
            out.flush();
            out.close();
            
            if( listener != null &&listener.isDownloadCancelled())
        	{
        		Log.i("CommonUtils", "downloadFileToTemp cancelled 2 : " + fileName);
        		bSuccess = false;
        	}
            else if(fle.renameTo( new File( fileName ) ) ){
        		Log.i("CommonUtils", "downloadFileToTemp successfull: " + fileName);
            	bSuccess = true;
            }
            else{
            	Log.i("CommonUtils", "downloadFileToTemp failed in rename : " + fileName);
            	bSuccess = false;
            }
            
        } catch (Exception e) {
        	Log.e("CommonUtils", "downloadFileToTemp error :");
        	e.printStackTrace();
        	throw e;
        }
        finally{
        	// The stream and connection are released in finally, whatever the outcome.
        	if(in != null){
        		in.close();
        	}
        	if(urlConnection != null){
        		urlConnection.disconnect();
        	}
        }
        return bSuccess;
    }
	
	public int downloadDispatchListN(final String sUrl, DownloadFileListener listener) throws Exception
    {
        
        // The mobile key is sent as the "id" query parameter.
        String mobileKey = CommonUtils.getInstance().getMobileKey(mCtx);
        String sDispathchListUrl = sUrl + "?id=" + URLEncoder.encode(mobileKey);
        Log.i("CommonUtils", "downloadDispatchListN url: " + sDispathchListUrl);
        int responseCode = -1;
        boolean bRet = false;
        try {
        	FileUtils.createFolder(GlobalConstants.CACHE_PATH);
        	final String fileName = GlobalConstants.CACHE_PATH + "dispatch_synclist.xml";
        	
			// The list replaces the cached dispatch_synclist.xml only after a full download,
			// through the rename in downloadFileToTemp.
			bRet = downloadFileToTemp(sDispathchListUrl, fileName, listener);
		} catch (Exception e) {
			Log.e("CommonUtils", "downloadDispatchListN error :");
        	e.printStackTrace();
        	throw e;
		}
		// Returns 200 on success and -1 otherwise, whatever the server actually answered.
		if(bRet){
			responseCode = 200;
		}
		Log.i("CommonUtils", "downloadDispatchListN Response code:" + responseCode);		
        return responseCode;
    }
	
	public long getBackupInterval(Context ctx){

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The interval is a number of days stored as a string, "10" by default; non-numeric text
		// throws NumberFormatException.
		return Long.valueOf(sharedPrefs.getString(ServerPreferences.KEY_AUTO_BACKUP, "10"));
	}
	
	public boolean isNeedToBackup(Context ctx){
		// Zero or a negative interval turns backups off.
		return 0 < getBackupInterval(ctx);
	}
	
	/**
	 * Deletes the folders of backup rows at least the interval old and updates their rows,
	 * counting each one. bDeleteAll sets the interval to 0, so every row with a readable date is
	 * purged. With a 10-day interval, a backup 12 days old is purged, while one 9.9 days old
	 * counts as 9 days and is kept.
	 */
	public int purgeBackupData(Context ctx, boolean bDeleteAll){
		int count = 0;
		// Purge record according to this timer
		long TIMER_PERIOD = getBackupInterval(ctx);
		// The interval is logged in days.
		Log.i("CommonUtils", "purgeBackupData schelduled in: " + TIMER_PERIOD + " days");
		if(TIMER_PERIOD > 0 || bDeleteAll)
		{
			// Delete all backups regardless of their age
			if(bDeleteAll){
				// Deleting everything ignores a zero or negative interval.
				Log.i("CommonUtils", "purgeBackupData delete all immediately!");
				TIMER_PERIOD = 0;
			}
			// Purge after more than TIMER_PERIOD
			FileDbAdapter fda = new FileDbAdapter(ctx);
			// Opened read-write because each purged row is updated.
			fda.open();
			try{
				// Rows come newest first by createdate.
				Cursor c = fda.fetchFilesByType("backup", null, "createdate DESC");
				try {
					// 86,400,000 ms, which still fits in an int.
					long ONE_DAY_IN_MILI = 1000 * 60 * 60 * 24;
					
					// On an empty cursor isAfterLast is true at once, so the loop does not run.
					c.moveToFirst();
					
					while( !c.isAfterLast() )
					{
						final String path = c.getString( c.getColumnIndex("path") );
						final String createDate = c.getString( c.getColumnIndex("createdate"));

						
						try {
							// createdate is parsed as yyyyMMddHHmmss; a row that fails to parse is
							// logged and skipped.
							Date d = new SimpleDateFormat("yyyyMMddHHmmss").parse(createDate);
							final long diff = (new Date()).getTime() - d.getTime();
							// Integer division drops partial days, so 9.9 days counts as 9.
							final long diffDays = diff / ONE_DAY_IN_MILI;						
							
							if(TIMER_PERIOD <= diffDays){
								// The folder removed is the one holding the backup file, with
								// everything else inside it.
								final String folderName = path.substring(0, path.lastIndexOf("/"));
								// The row is kept, with updateFile given an empty second argument
								// and the row's sms_key.
								fda.updateFile(path, "", c.getString( c.getColumnIndex("sms_key")));
								// purge folder in filesystem
								FileUtils.deleteFolder( folderName );
								count++;
								Log.i("CommonUtils", "purgeBackupData path: " + path + ", " + diffDays );
							}
						} catch (Exception e) {		
							Log.i("CommonUtils", "purgeBackupData error: ");
							e.printStackTrace();
						}
												
						c.moveToNext();
					} // end while
				} finally{
					c.close();	
				}
			}
			finally{
				fda.close();
			}
			
		}
		else{
			Log.i("CommonUtils", "purgeBackupData not purge backup!");
		}
		
		return count;
	}
	
	
	/**
	 * Stores one dispatch record {url, projectId, projectName, formId, formName, formKey, smsKey}
	 * through downloadFileToTemp. It returns true only when the database row was inserted.
	 * Cancellation and a FileNotFoundException return false, while other exceptions and errors are
	 * rethrown.
	 */
	public boolean downloadFileN(String[] record, String mUrl, DownloadFileListener listener) throws Exception
    {
		boolean bRet = false;
		
		String url = record[0];
		final String projectId = record[1];
		final String projectName = record[2];
		final String formId = record[3];
		String formName = record[4];
		final String formKey = record[5];
		String sms_key = record[6];
		String mobileKey = CommonUtils.getInstance().getMobileKey(mCtx);
		
		// Same https upgrade as downloadFile: every "http" in the record URL becomes "https" when
		// the list URL uses https.
		if(mUrl.contains("https") && !url.contains("https")){
			url = url.replace("http", "https");
		}
		Log.d("CommonUtils", "downloadFileN url: " + url);		
		
		try {
			FileUtils.createFolder(GlobalConstants.DISPATCH_PATH);
			final String validFormname = FileUtils.validateFileName(formName);
			byte[] nameBytes = validFormname.getBytes();
			// Names longer than 200 bytes in the default charset are cut to 200 bytes, so
			// "_<time>.xml" can still be appended within common file-name limits.
			final String shortFormname = (nameBytes.length > 200) ? new String(Arrays.copyOf(nameBytes, 200)) : validFormname;
			String path = null, dispatchPath = null;
			
			// Without the form definition stored locally, nothing is downloaded and false is
			// returned.
			boolean bExist = checkExistFormPath(projectId, formId, formKey);
			if(bExist){
				final String time = (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")).format(Calendar.getInstance().getTime());			
				path = GlobalConstants.DISPATCH_PATH + shortFormname + "_" + time;
				Log.d("CommonUtils", "downloadFileN path: " + path);
				if(FileUtils.createFolder(path)){
					dispatchPath = path + "/" + shortFormname + "_" + time  + ".xml";
				}				
				int count = 2;
				Log.d("CommonUtils", "downloadFileN dispatchPath: " + dispatchPath);
				File target = new File(dispatchPath);
				// A record downloaded in the same second gets a folder of its own, the counter starting
				// at 2 after the folder's name, e.g. "..._10-00-00" then "..._10-00-00_2".
				while(target.exists()){
					// Each try moves the record into a new folder "<path>_<count>" while keeping
					// the same file name.
					target = new File(path + "_" + count + "/" + shortFormname + "_" + time + ".xml");
					count++;
				}// end while
				// path now names the folder actually chosen, so the form copy, media and record
				// file all end up together.
				path = target.getParent();
				FileUtils.createFolder(path);
				if(downloadFileToTemp(url, target.getAbsolutePath(), listener)){
					// The form definition is copied beside the record as ".xmlorg"; a missing form
					// file is only logged.
					boolean copySuccess = copyFormPathToDispacth(projectId, formId, formKey, path + "/" + shortFormname + "_" + time  + ".xmlorg"); //Copy Original formPath
					if(copySuccess){
						Log.i("CommonUtils", "downloadFileN copy file success");
					}else{
						Log.i("CommonUtils", "downloadFileN FormPath is not exist");
					}
					
					// Media go into the record's folder, and the listener can cancel between
					// files.
					downloadMediaFiles(target.getAbsolutePath(), path, formId, listener);
					// Checked again after the media download, so a cancelled record is neither
					// reported to the server nor stored.
					if(listener != null && listener.isDownloadCancelled()){
						Log.i("CommonUtils", "downloadFileN cancelled after downloadMediaFiles");
						return false;
					}
					FormInstance tmp = new FormInstance();
					final boolean b = tmp.parseFormFields( target.getAbsolutePath(), true);
					if(!b){
						Log.i("CommonUtils", "downloadFileN parseFormFields failed");
						return false;
					}
					// A non-empty Record_Name answer replaces the form name stored in the
					// database.
					final String recordName = tmp.getAnswerByQuestion("Record_Name");
					Log.i("CommonUtils", "downloadFileN parseFormFields Record_name: " + recordName);
					if(recordName != null && !recordName.equals("")){
						formName = recordName;
					}
					Log.i("CommonUtils", "downloadFileN parseFormFields formname: " + formName);
					// Add to dispatch folder
					final String urlUpdateStatus = "https://forms-server.example/updateDispatchStatus";
					
					// Only after the server confirms receipt is the record inserted; otherwise the
					// files stay on disk with no row, and the next getNewRecord pass treats this
					// smsKey as new again.
					if(sendDispatchStatusReceivedToServer(sms_key, "Received", mobileKey, urlUpdateStatus)){
						//Download complete, insert info to database
						FileDbAdapter fda = new FileDbAdapter(mCtx);
						fda.open();				
						try{
							// The duplicate check and insert run under the singleton lock, shared
							// with the other synchronized database blocks in this class.
							synchronized(this) {
								Cursor c = fda.fetchDispatchByProjectFormKey(projectId, formId, sms_key);			
								try {
									// An existing row for this project, form and smsKey gives
									// false without inserting.
									if(c.getCount() == 0){
										fda.createRecordFile(target.getAbsolutePath(), "dispatch", "",projectId,projectName, formId, formName, formKey, sms_key);	
										bRet = true;
										Log.i("CommonUtils", "downloadFileN - Added dispatch : formname:" + formName + ", formid: " + formId + ",projectname: " + projectName + ",projectid: " + projectId + ",formkey: " + formKey +",smsKey:" + sms_key);
										//Mark need to trigger
										CommonUtils.getInstance().setRecordNeedToTrigger(mCtx, target.getAbsolutePath(), true);									
									}else{	
										bRet = false;
										Log.e("CommonUtils", "downloadFileN - Not add form due to duplicated dispatch" +  formId + ",projectid: " + projectId + ",formkey: " + formKey);									
									}
								}
								finally{
									c.close();
								}
							}
						}
						finally{
							fda.close();
						}
					}else{
						Log.e("CommonUtils", "An error while send status to server");
					}
				}// end if downloadFileToTemp
			}else{
				Log.e("CommonUtils", "downloadFileN checkExistFormPath false: projectid:" + projectId + ", formid:" + formId + ", formkey:" + formKey);
			}

		} 
		catch(OutOfMemoryError e){
        	e.printStackTrace();
        	throw e;
		}
		catch(StackOverflowError e){
        	e.printStackTrace();
        	throw e;
		}
		catch(FileNotFoundException e){
			// For example HttpURLConnection reports a 404 for the record URL as
			// FileNotFoundException; the record is then skipped with false instead of aborting the
			// batch.
			Log.i("CommonUtils", "downloadFileN error: FileNotFoundException");
			bRet = false;
		}
		catch (Exception e) {
        	// Other exceptions propagate, ending the caller's loop over the remaining records.
        	e.printStackTrace();
        	throw e;
		}
		Log.i("CommonUtils", "downloadFileN ret: " + bRet);
		return bRet;
	}


	/**
	 * check current question is a table group
	 * 
	 * @param fem
	 * @param fi
	 * @return
	 */
	public boolean isTableGroup( FormEntryModel fem, FormIndex fi)
	{
		// The end-of-form index gives false. Otherwise the element's template, or the template's
		// parent, must have the list data type.
		boolean ret = false;
		
		if( !fi.isEndOfFormIndex())
		{
			TreeReference destRef = fem.getForm().getChildInstanceRef( fi); 
			if( destRef != null)
			{
				// Compares the template for the child instance reference, not the filled-in
				// instance node.
				TreeElement template= fem.getForm().getInstance().getTemplatePath( destRef);
				// 18 is the table group data type
				if(  template.dataType == Constants.DATATYPE_LIST || template.getParent().dataType == Constants.DATATYPE_LIST)
				{
					ret = true;
				}
			}		
		}
		
		return ret;
	}

	/**
	 * check whether current element uses a check list
	 * 
	 * @param fem
	 * @param fi
	 * @return
	 */
	public boolean isUseCheckList( FormEntryModel fem, FormIndex fi)
	{
		// True when the template is flagged for a check list and its second child has a lookup
		// with a lookup field; a template with fewer than two children has no check list.
		TreeReference destRef = fem.getForm().getChildInstanceRef( fi); 
		TreeElement template= fem.getForm().getInstance().getTemplatePath( destRef);
		
		boolean ret = template.bUseCheckList;
		// The child at index 1, the second child, is the one whose lookup decides the check list.
		// Without that child there is no check list.
		TreeElement firstLookup=  template.getNumChildren() > 1 ? template.getChildAt( 1) : null;
		// The flag alone is not enough; the second child's lookup must name a field.
		if( ret && ( firstLookup == null || firstLookup.getLookup() == null || firstLookup.getLookup().lookupField == null)){
			ret = false;
		}
		return ret;
	}
	
	/**
	 * check current element whether a item need jump over, in check list
	 * 
	 * @param fem
	 * @param fi
	 * @return
	 */
	public boolean isJumpOverChkLst( FormEntryModel fem, FormIndex fi)
	{
		// True when the element is the second child of a parent that uses a check list and is
		// marked to be jumped over; the test uses identity (==), not equality.
		TreeElement template= fem.getForm().getInstance().resolveReference( fi.getReference());
		TreeElement parent = template.getParent();
		
		TreeElement firstLookup=  parent.getChildAt( 1);
		
		return parent.bUseCheckList && parent.isJumpOverChkLst() && template == firstLookup;
	}
	
	/**
	 * get the check list column value to show
	 * 
	 * @param fem
	 * @param fi
	 * @return
	 */
	public String getCheckListColumnValue( FormEntryModel fem, FormIndex fi)
	{
		// Returns the second sibling's display text when the parent uses a check list that shows
		// its column and that sibling has a lookup field; otherwise null.
		String value = null;
		
		TreeElement template= fem.getForm().getInstance().resolveReference( fi.getReference());
		TreeElement parent = template.getParent();
		
		TreeElement firstLookup=  parent.getChildAt( 1);
		
		boolean ret = parent.bUseCheckList && parent.isDispChkLstCol() && firstLookup.getLookup() != null && firstLookup.getLookup().lookupField != null;
		// A column set up for display but with no value still gives null.
		if( ret && firstLookup.getValue() != null)
		{
			value = firstLookup.getValue().getDisplayText();
		}
		
		return value;
	}
	
	/**
	 * convert FormIndex to TreeElement
	 * 
	 * @param fem
	 * @param fi
	 * @return
	 */
	public TreeElement formIndexToTreeElement(FormEntryModel fem, FormIndex fi)
	{
		// Maps a form index to the element returned by getTemplatePath for its child instance
		// reference.
		TreeReference destRef = fem.getForm().getChildInstanceRef( fi); 
		return fem.getForm().getInstance().getTemplatePath( destRef);
	}
	
	
	/**
	 * to get the related store ID value for instance file
	 * 
	 * @return
	 */
	public String getStoreIdValue( FormEntryController mFormEntryController, FormIndex beforeIdx)
	{
		// Returns the answer of the first question element named "store_id", ignoring case, or ""
		// when none is answered. The controller goes back to the index it held on entry.
		String STORE_ID_NAME = "store_id";
		String storeValue = "";
		FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		// remember current form index
		FormIndex current = mFormEntryModel.getFormIndex();		
		
		// The scan starts from the beginning of the form whatever the current position is.
		try{
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex fi = mFormEntryModel.getFormIndex();
			
			do {
				// Moves to the next index before each test, so the beginning-of-form index itself
				// is never examined.
				fi = mFormEntryModel.getForm().incrementIndex(fi);
				mFormEntryModel.getCaptionPrompt(fi);
				int event = mFormEntryModel.getEvent(fi);
				// only answer question / prompt
				if( event == FormEntryController.EVENT_QUESTION){                           
					TreeElement elm = formIndexToTreeElement( mFormEntryModel, fi);
					if(elm.getName().equalsIgnoreCase( STORE_ID_NAME)){
						FormEntryPrompt fp = mFormEntryModel.getQuestionPrompt(fi);						
						if( fp.getAnswerValue() != null){
							// The first answered store_id wins and ends the scan.
							storeValue = fp.getAnswerValue().getDisplayText();
							break;
						}
					}
               }
			}while (fi.isInForm());
			
		} catch( OutOfMemoryError e){
			// Errors during the scan are logged and the value found so far, or "", is kept.
			Log.i( "CommonUtils", "getStoreIdValue OutOfMemoryError");
		} catch(StackOverflowError e){
			e.printStackTrace();
			Log.i( "CommonUtils", "getStoreIdValue StackOverflowError");
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		// restore form index
		mFormEntryController.jumpToIndex(current);
		// The earlier position was restored just before this log, even after a caught error.
		Log.i( "CommonUtils", "getStoreIdValue: " + storeValue);
		return storeValue;
	}
	
	
	/**
	 * check current question is a LookUp/Facings table
	 * 
	 * @param fem
	 * @param fi
	 * @return
	 */
	public boolean isLUFacings( FormEntryModel fem, FormIndex fi)
	{
		// True when the template has a second child whose lookup sets the lookup field, aisle
		// column and aisle value.
		boolean ret = false;
		TreeReference destRef = fem.getForm().getChildInstanceRef( fi); 
		TreeElement template= fem.getForm().getInstance().getTemplatePath( destRef);
		
		// Index 1 is the second child; templates with only one child are not lookup tables.
		if( template.getNumChildren() > 1)
		{
			TreeElement firstLookup = template.getChildAt( 1);
			if( firstLookup.getLookup() != null && firstLookup.getLookup().lookupField != null && firstLookup.getLookup().aisleColumn != null && firstLookup.getLookup().aisleValue != null)
			{
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * get first column value LookUp/Facings Table
	 * 
	 * @param fem
	 * @param fi
	 * @return
	 */
	public String getFirstColumnFacings( FormEntryModel fem, FormIndex fi)
	{
		// Returns the display text of the second child of the element's parent in the filled-in
		// instance (resolveReference) when that child is a full lookup; otherwise "".
		String ret = "";
		TreeReference destRef = fem.getForm().getChildInstanceRef( fi); 
		TreeElement template= fem.getForm().getInstance().resolveReference( destRef);
		TreeElement parent = template.getParent();
		if(parent != null && parent.getNumChildren() > 1)
		{
			TreeElement firstLookup = parent.getChildAt( 1);
			
			if( firstLookup.getLookup() != null && firstLookup.getLookup().lookupField != null && firstLookup.getLookup().aisleColumn != null && firstLookup.getLookup().aisleValue != null)
			{
				
				
				if(firstLookup.getValue() != null){
					ret = firstLookup.getValue().getDisplayText();
				}
			}
		}
		
		return ret;
	}
	
	public boolean isFlipViewReady()
	{
		boolean ret;
		try{
			// getMethod throws NoSuchMethodException instead of returning null, so the result is
			// true or the catch gives false.
			Method method = Canvas.class.getMethod("clipPath", new Class[] { Path.class });
			ret = (method != null);
			
			Log.i( "CommonUtils", "isFlipViewReady clipPath : " + ret);
		}catch(Exception e)
		{
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}

	/**
	 * copy all files in the instance's folder to a new timestamped folder under destFolder
	 * and return the result file to open instance
	 * 
	 * @param instancePath
	 * @param destFolder
	 * @return
	 */
	public String createNewInstanceFolder( String instancePath, String destFolder)
	{
		// Copies every entry of the instance file's folder into destFolder + "<name>_<time>" and
		// returns that folder plus the instance file name. destFolder must end with a separator,
		// because it is joined directly. For "/b/" and ".../Survey_x.xml" the result is
		// "/b/Survey_x_<time>/Survey_x.xml". The path is returned even when creating the folder or
		// copying failed.
		String backupPath = null;
		// get instance folder name
		// from instance file
		try{
			if( instancePath != null && !instancePath.trim().equals( "")){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				Calendar c = Calendar.getInstance();
				String time = dateFormat.format(c.getTime());
				// The name runs from after the last "/" to the last ".", so "Survey_x.xml" gives
				// "Survey_x".
				String file = instancePath.substring(instancePath.lastIndexOf( '/')+1, instancePath.lastIndexOf( '.'));					                    			                    		
				backupPath = destFolder + file + "_" + time;
				if(FileUtils.createFolder(backupPath)){
					// get all files in the folder
					File fileSrc = new File(instancePath);
					// listFiles returns null when the parent is not a readable folder.
					File[] files = fileSrc.getParentFile().listFiles();

					if (files == null) {
						Log.e( "CommonUtils", "createNewInstanceFolder no file exists: " + fileSrc.getParentFile().getName());
						
					} else {
						// copy form to backup directory
						for (int j = 0; j < files.length; j++) {
							// Each file is copied on its own, and one failed copy is logged
							// without stopping the others.
							File f = files[j];
							File destFile = new File( backupPath + "/" + f.getName());
							if( !FileUtils.copyFile( f, destFile)){
								Log.e( "CommonUtils", "createNewInstanceFolder copy file error: " + f.getAbsolutePath() + " to file: " + destFile.getAbsolutePath());
							} else {
								Log.i( "CommonUtils", "createNewInstanceFolder copy file successfully: " + f.getAbsolutePath() + " to file: " + destFile.getAbsolutePath());
							}
							
						}
					}
				} else{
					Log.e( "CommonUtils", "createNewInstanceFolder createFolder error: " + backupPath);
				}
			} else{
				Log.e( "CommonUtils", "createNewInstanceFolder instancePath empty !");
			}
		}catch( Exception e){
			Log.e( "CommonUtils", "createNewInstanceFolder error: ");
			e.printStackTrace();
		}
		
		// Built outside the try, so instancePath must not be null here.
		String backupFileXML = backupPath + "/" + instancePath.substring( instancePath.lastIndexOf( '/')+ 1);
		Log.i( "CommonUtils", "createNewInstanceFolder ret: " + backupFileXML);
		return backupFileXML;
	}
	
	/**
	 * check lookup table and lookup field exist
	 * 
	 * @param ctx
	 * @param lookup
	 */
	public boolean isValidLookup( Context ctx, Lookup lookup){
		// Builds the column list from fieldList entries "label=column", taking each trimmed part
		// after "=", and adds the first entry of lookupField as the last column. "Name=col1,
		// Code=col2" with lookupField "key,other" gives {"col1", "col2", "key"}. An entry without
		// "=" throws, which gives false. Any false result also shows a toast.
		FileDbAdapter db = new FileDbAdapter( ctx);
		boolean ret;
		try{
			db.openReadOnly();
			String[] columns = null;
		    if( lookup.fieldList != null){
		    	String[] fields = lookup.fieldList.split( ",");
		    	if( fields.length > 0)
		    	{
		    		// One extra slot is kept for the lookup field column.
		    		columns = new String[ fields.length + 1];
		    		for( int i = 0; i < fields.length; i++){
		    			String[] field = fields[ i].split( "=");
		    			if( field.length > 0)
		    			{
		    				columns[i] = field[1].trim();
		    				Log.i( "CommonUtils", "isValidLookup fieldList: " + field[1].trim());
		    			}
		    		}
		    	}
		    }
		    // Lookup table name -> search lookupField
		    String luField = lookup.lookupField.split( ",")[0];
		    // Only the part before the first comma of lookupField is checked.
		    Log.i( "CommonUtils", "isValidLookup lookupField: " + luField);
		    
			if( columns != null)
			{
				columns[ columns.length - 1 ] = luField;
			} else
			{
				columns = new String[1];
				columns[0] = luField;
			}
			
		    // The database decides whether the lookup table exists with all these columns.
		    ret = db.isValidLookupTable( lookup.lookupTable, columns);
		}
		catch( Exception e){
			Log.e( "CommonUtils", "isValidLookup error:");
			e.printStackTrace();
			ret = false;
		}	
		
		if( !ret){
			// The user sees the lookup_data_empty_or_invalid message whenever the check fails.
			showCustomToast( ctx, new Toast(ctx), ctx.getResources().getString( R.string.lookup_data_empty_or_invalid));
		}
		db.closeReadOnly();
		
		Log.i( "CommonUtils", "isValidLookup ret: " + ret);
		return ret;
	}
	
	/**
	 * save the flag whether there is need to trigger the action when leave that
	 * question
	 * 
	 * @param context
	 * @param value
	 */
	public void setLocalRecordNeedToTrigger(Context context, String value, boolean bSet) {
		// Same presence-only scheme as setRecordNeedToTrigger, kept in the LocalNeedToTrigger
		// file: true stores the key and false removes it.
		SharedPreferences settings = context.getSharedPreferences(
				"LocalNeedToTrigger", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (bSet) {
			editor.putBoolean(value, bSet);
		} else{
			editor.remove( value);
		}
			
		editor.commit();
	}
	
	/**
	 * check whether trigger need to enable for that question
	 * 
	 * @param context
	 * @param value
	 * @return
	 */
	public boolean isLocalRecordNeedToTrigger(Context context, String value) {
		SharedPreferences settings = context.getSharedPreferences(
				"LocalNeedToTrigger", Context.MODE_PRIVATE);
		// Only whether the key exists matters, not the stored boolean.
		return settings.contains(value);
	}
	
	/**
	 * check whether current form is index form
	 * 
	 * @param formKey
	 * @return
	 */
	public boolean isIndexedForm( String formKey)
	{
		// Case-insensitive comparison with a single fixed form key; formKey must not be null.
		return formKey.equalsIgnoreCase( "aglteWRvZm9ybXNyDQsSBEZvcm0YypjtAww");		
	}
	
	/**
	 * check whether it's the device to adjust ui
	 * 
	 * @param ctx
	 * @return boolean result
	 */
	public boolean isScalableUI(Context ctx){
		// Boolean resource chosen by the device's resource qualifiers.
		return ctx.getResources().getBoolean( R.bool.scalable_ui);
	}
	/**
	 * check whether it's the device is bigger than five inches
	 * 
	 * @param ctx
	 * @return boolean result
	 */
	public boolean isBiggerThanFiveInches(Context ctx){
		// Devices without the scalable UI flag count as larger than five inches.
		boolean ret = true;
		if( isScalableUI( ctx))
		{
			ret = ctx.getResources().getBoolean( R.bool.scalable_ui_bigger_five_inches);
		}
		
		return ret;
	}
	
	/**
	 * get the show question value
	 * 
	 * @param ctx
	 * @return boolean result
	 */
	public boolean isShowFullQuestion( Context ctx)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);								
        // Inverted preference: the full question shows unless "show question view in small screen"
        // is set, and the default false gives true.
        return !sharedPrefs.getBoolean( ServerPreferences.KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN, false);
	}
	
	/**
	 * get the whether apply transparency question view
	 * 
	 * @param ctx
	 * @return boolean result
	 */
	public boolean isTransparencyQuestionView( Context ctx)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Defaults to transparency on devices not larger than five inches, unless the preference
		// is set.
		boolean bDefault = ( !isBiggerThanFiveInches(ctx));
        return sharedPrefs.getBoolean(ServerPreferences.KEY_APPLY_TRANSPARENCY_QUESTION_VIEW, bDefault);
	}
	/**
	 * do adjust tab textview under tabwidget
	 * 
	 * @param ctx
	 * @param tw
	 */
	public void adjustTabTextView(Activity ctx, TabWidget tw){
		// Every tab child must be a RelativeLayout whose child at index 1 is a TextView. The tab
		// width is the screen width divided by the tab count, widened to the text width plus 50
		// when needed. A 720-pixel screen with 4 tabs gives 180, and a 150-pixel label raises it
		// to 200.
		int screenWidth = ctx.getWindowManager().getDefaultDisplay().getWidth();
		for(int i = 0; i < tw.getChildCount(); i++){
			RelativeLayout rls = (RelativeLayout) (tw.getChildAt( i));
			TextView tvs = ((TextView) rls.getChildAt( 1));	
			tvs.setTextSize( 21);
			// Applied after setTextSize, so a text size set in the style overrides the 21 set
			// above.
			tvs.setTextAppearance( ctx, R.style.tabTextStyle);
			tvs.setGravity( Gravity.CENTER);
			int paddingTop = (int) ctx.getResources().getDimension(R.dimen.tab_button_paddingTop);
			int paddingBottom = (int) ctx.getResources().getDimension(R.dimen.tab_button_paddingBottom);
			tvs.setPadding( 10, paddingTop, 10, paddingBottom);			
			
			String text = tvs.getText().toString();
			Paint paint = new Paint();
			// Measures the label with the TextView's final size and typeface, after the style was
			// applied.
			paint.setTextSize(tvs.getTextSize());
			paint.setTypeface(tvs.getTypeface());
			Rect bounds =new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			rls.setBackgroundResource(
                        R.drawable.tab_bg_selector);
			int MORE_ROOM = 50;
			// Integer division: 1000 pixels over 3 tabs gives 333 each.
			int width = screenWidth / tw.getChildCount();
			if(width < (bounds.width()+MORE_ROOM)){
				width = bounds.width()+MORE_ROOM;
			}
			Log.i( "CommonUtils", "adjustTabTextView text: " + text + ", bounds.width()+" + MORE_ROOM + ":" + (bounds.width()+MORE_ROOM) +  ",--> width: " + width);
			
			LinearLayout.LayoutParams layoutParamTvCnt = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			rls.setLayoutParams(layoutParamTvCnt);
			RelativeLayout.LayoutParams layoutParamTv = new RelativeLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvs.setLayoutParams(layoutParamTv);
		}
		
	}
	
	
	/**
	 * get current device id ( IMEI or MAC_ADDRESS)
	 * 
	 * @param ctx
	 * @return
	 */
	public String getDeviceID(Context ctx){
		// Returns the telephony device ID, or the Wi-Fi MAC address when that ID is null or empty.
		TelephonyManager mTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String ret = mTelephonyManager.getDeviceId();
		if(ret == null || (ret != null && ret.equals(""))){
			WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();		    
			ret = wifiInf.getMacAddress();
		}		
		return ret;
	}
	
	/**
	 * name/values of mobile settings
	 */
	public static final class MobileSettings {
				// #1 DISPLAY category of settings
				public static final String DISPLAY_FORM_APPEARANCE = "assDisplayFornListApp";
				/**
				 * JSON keys of the server's mobile settings, in four categories.
				 */
				public static final String DISPLAY_PORTRAIT_MODE = "assDisplayPortraitMode";
				public static final String DISPLAY_ALLOW_USER = "assDisplayAllowMobileUserChange";
				public static final String DISPLAY_TRANSPARENCY = "assDisplayApplyTransparency";
				public static final String DISPLAY_SHOW_QUESTION = "assDisplayShowQuestionView";
				// #2 SUPPORT category of settings
				public static final String SUPPORT_ALLOW_REMOTE = "assSupportAllowRemoteSupport";
				public static final String SUPPORT_ALLOW_USER = "assSupportAllowMobileUserChange";
				// #3 BACKUP category of settings
				public static final String BCKUP_PURGE_SCHEDULE = "assBackupSettingsPurgeSchedule";
				public static final String BCKUP_SHOW_TAB = "assBackupSettingsShowBackupTab";
				public static final String BCKUP_ALLOW_USER = "assBackupSettingsAllowMobileUserChange";
				// #4 BEHAVIOR category of settings
				public static final String BEHAVIOR_APP_VERSION = "assBehaviorAutoAppVersionChecking";
				public static final String BEHAVIOR_SKIP_UPD = "assBehaviorSkipAutoUpd";
				public static final String BEHAVIOR_AUTO_SAVE = "assBehaviorAutoSave";
				public static final String BEHAVIOR_RETRY_INTERVAL = "assBehaviorRetryInterval";
				public static final String BEHAVIOR_DISPATCH_INTERVAL = "assBehaviorDispatchCheckInterval";
				public static final String BEHAVIOR_TRACKING = "assBehaviorTracking";
				public static final String BEHAVIOR_IMAGE_SCALE = "assImageScalingMode";
				public static final String BEHAVIOR_ALLOW_USER = "assBehaviorAllowMobileUserChange";
				
				/**
				 * Returns the keys of the display, support, backup and behavior categories in that
				 * order, with the category's ALLOW_USER key last in each row, because
				 * applyMobileSettingsChanged relies on that. Devices not larger than five inches
				 * leave out the transparency and show-question display keys. New arrays are built
				 * on each call.
				 */
				public static final String[][] getAllKeys( Context ctx) {
					String[][] ALL_KEYS = null;
					if( !CommonUtils.getInstance().isBiggerThanFiveInches( ctx)){
						ALL_KEYS = new String[][] {{DISPLAY_FORM_APPEARANCE, DISPLAY_PORTRAIT_MODE, DISPLAY_ALLOW_USER},						// display
								{SUPPORT_ALLOW_REMOTE, SUPPORT_ALLOW_USER },																	// support
								{BCKUP_PURGE_SCHEDULE, BCKUP_SHOW_TAB, BCKUP_ALLOW_USER },															// backup/restore
								{BEHAVIOR_APP_VERSION, BEHAVIOR_SKIP_UPD, BEHAVIOR_AUTO_SAVE, BEHAVIOR_RETRY_INTERVAL, BEHAVIOR_DISPATCH_INTERVAL, BEHAVIOR_TRACKING,	BEHAVIOR_IMAGE_SCALE, BEHAVIOR_ALLOW_USER } };	// behavior
					} else{
						ALL_KEYS = new String[][] {{DISPLAY_FORM_APPEARANCE, DISPLAY_PORTRAIT_MODE, DISPLAY_TRANSPARENCY, DISPLAY_SHOW_QUESTION, DISPLAY_ALLOW_USER },						// display
								{SUPPORT_ALLOW_REMOTE, SUPPORT_ALLOW_USER },																	// support
								{BCKUP_PURGE_SCHEDULE, BCKUP_SHOW_TAB, BCKUP_ALLOW_USER },															// backup/restore
								{BEHAVIOR_APP_VERSION, BEHAVIOR_SKIP_UPD, BEHAVIOR_AUTO_SAVE, BEHAVIOR_RETRY_INTERVAL, BEHAVIOR_DISPATCH_INTERVAL, BEHAVIOR_TRACKING,	BEHAVIOR_IMAGE_SCALE, BEHAVIOR_ALLOW_USER } };	// behavior
					}
					return ALL_KEYS;
				}

				/**
				 * Same category order as getAllKeys, so index i names the parent flag of row i.
				 */
				public final static String[] getParentKeys() {
					return new String[] {DISPLAY_ALLOW_USER, SUPPORT_ALLOW_USER, BCKUP_ALLOW_USER, BEHAVIOR_ALLOW_USER };
				}
			}

}
