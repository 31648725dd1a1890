package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This class contains methods used by various activities and tasks in the application. 
 *
 */
public final class CommonUtils {

	private static final String t = "CommonUtils";
	
	private static CommonUtils inst = new CommonUtils();
	
	private Context mCtx;
	
    public final String FILE_NAME_SEPARATE = "$$";
    public String BLOCK_NAME = "blobName=";
	
	private String FLAG_SUCCESSFUL   = "Successful";
	/**
	 *  Constant Account Flavors
	 */
	public static final String ACCOUNT_FLAVORS = "accountFlavors";
	public static final String MDT_ACCOUNT = "mdtaccount";
	public static final String ACCOUNT = "Account";
	public static final String MOBILE_LOGO_IMAGE = "mobile_logo_image";
	public static final String SHOWING_DISPATCH_BUTTON = "show_dispatch_btn";
	public static final String SHOWING_GETDATA_BUTTON = "show_get_data_btn";
	
	public static final String BASIC_ACCOUNT_FLAVOR = "basic";
	public static final String PROFESSIONAL_ACCOUNT_FLAVOR = "professional";
	public static final String DISPATCH_ACCOUNT_FLAVOR = "dispatch";
	
	public static Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("([^\\@\\s]+)\\@([^\\@\\s]+)(\\.([^\\@\\s]+))+");
	
	public static final int ANSWER_MAIL_TOO_LONG = 12;
	public final String PAID_ACCOUNT_PREFS_NAME    = "PaidAccountPref";
	public final String IS_PAID_ACCOUNT_PREFS_NAME    = "IsPaidAccountPref";
	public final String ACCOUNT_FLAVOR_PREFS_NAME    = "AccountFlavorPref";
	private final String EMAIL_SEPARATE = ",";
	
	public final String BRANDING_PREFS_NAME            = "BrandingPref";
	public static final String BRANDING_TEXT              = "BrandingText";
	public static final String BRANDING_TEXT_COLOR        = "BrandingTextColor";
	public static final String BRANDING_BANNER_COLOR      = "BrandingBannerColor";
	public static final String TABLET_BRANDING_GRAPHIC    = "TabletBrandingGraphic";
	public static		String BRANDING_TEXT_COLOR_DEFAULT = "#ffffff";
	public static		String BRANDING_BANNER_COLOR_DEFAULT = "#67A4F5";
	public static final String BRANDING_BANNER_COLOR_GRADIENT_WHITE = "#FFFFFF";
	
	public static final String BRANDING_TEXT_DEFAULT      = "doForms";
	public static final String TABLET_BRANDING_GRAPHIC_DEFAULT = "";
	
	public static final String BANNER_MOBILE_BACKGROUND_COLOR = "baner_mobile_background_color";
	public static final String SMARTPHONE_BRANDING_TEXT = "smartphone_branding_text";	
	public static final String SMARTPHONE_BRANDING_TEXT_COLOR = "smartphone_branding_text_color";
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
	public static final String GEOPOINT_IMAGE_PREFS_NAME = "GeopointImage";
	
	public static final String LOCAL_RECORD_NEED_TO_TRIGGER_PREFS_NAME    = "LocalNeedToTrigger";
	public static final String RECORD_NEED_TO_TRIGGER_PREFS_NAME    = "NeedToTrigger";
	public static final String MOBILE_NOTICE_ACTIVE = "mobileNoticeActive";
	
	
	private CommonUtils(){
	}
	
	public static CommonUtils getInstance(){
    	return inst;
    }
	

    /**
     * Kills this process, so nothing after the call runs.
     */
    public void exitdoForms() {
        Log.i(t, "EXIT doForms !!");
        System.runFinalizersOnExit(true);
        android.os.Process.killProcess(android.os.Process.myPid());
    }


	/**
	 * Stored in the singleton and used by getNewRecord for database access and form downloads.
	 */
	public static void setGlobalContext(Context applicationContext) {
		getInstance().mCtx = applicationContext;
	}
	
	/**
	 * Returns how many record files downloadFileN reported as downloaded, or 0 when
	 * Config.isDispatchDataReady() is false or the record list request does not answer 200.
	 */
	public int downloadDispatchData(){
		int success = 0;
		if(Config.isDispatchDataReady()){
			ArrayList<String> arrayList = new ArrayList<String>();
			String mUrl = "http://dispatch.example/recordList";
			Log.i(t, "downloadDispatchData - "+mUrl);
			try {
				if(mUrl != null && mUrl.endsWith("recordList")){
					
					if(getInstance().checkAccount(null,null, null) == 900){							
						arrayList.add("6");
		    		}
					
					int responseCode = downloadDispatchListN(mUrl, null);			
					if(responseCode == 200){
						
						// Index 0 holds every valid record in the list, index 1 only the new ones
						// that still need their data file.
						Vector<ArrayList<String[]>> ret = getNewRecord(true);
						ArrayList<String[]> allRecords = ret.get(0);
						ArrayList<String[]> result = ret.get(1);
						
						// The running downloaded total only grows once GCMUtils has counted at
						// least one download.
						if(GCMUtils.getDownloadTimes()>0){
							GCMUtils.addDownloadedTotal(result.size());
						}
						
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
		Vector<ArrayList<String[]>> ret = new Vector<ArrayList<String[]>>();
		ArrayList<String[]> result = new ArrayList<String[]>();
		ArrayList<String[]> allRecords = new ArrayList<String[]>();
		ArrayList<String> formProjectList = new ArrayList<String>();
		
		File file = new File(GlobalConstants.CACHE_PATH + "dispatch_synclist.xml");
		
		if(file.exists()){
			FileDbAdapter fda = new FileDbAdapter(mCtx);
			fda.openReadOnly();
			try {
				Document doc = null;
				try{
					final DocumentBuilderFactory dbf = DocumentBuilderFactory .newInstance();
					// refuse DOCTYPE declarations where the parser supports it
					try{
						// Parsers that do not know this feature throw here. The exception is
						// ignored so parsing still goes ahead without the DOCTYPE check.
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}catch(Exception e){
					}
					dbf.setExpandEntityReferences(false);
					final DocumentBuilder db = dbf.newDocumentBuilder();
					doc = db.parse(file);

				}catch(Exception e){
					e.printStackTrace();
				}

				if (doc != null) {
					NodeList formElements = doc.getElementsByTagName("record");
					final int formCount = formElements.getLength();
					allRecords = new ArrayList<String[]>();
					for (int i = 0; i < formCount; i++) {
						try{
							Node n = formElements.item(i);
							NamedNodeMap nNodeMap = n.getAttributes();
							// getNamedItem returns null for an absent attribute, so a record
							// missing any of these attributes throws. The catch below then skips
							// only that record and the loop goes on.
							String url  = nNodeMap.getNamedItem("url").getNodeValue();
							String projectid  = nNodeMap.getNamedItem("projectId").getNodeValue();
							String projectname = nNodeMap.getNamedItem("projectName").getNodeValue();
							String formid         = nNodeMap.getNamedItem("formId").getNodeValue();
							String formname       = nNodeMap.getNamedItem("formName").getNodeValue();
							String recordName     = nNodeMap.getNamedItem("recordName").getNodeValue();
							// A non-empty recordName replaces the form name in the result entry.
							// The plain formName is read again below only for logging.
							if(recordName != null && !recordName.equals("")){
								formname = recordName;
							}
							String formKey        = nNodeMap.getNamedItem("formKey").getNodeValue();
							String smsKey         = nNodeMap.getNamedItem("id").getNodeValue();
							if(projectid != null && !projectid.equals("") && formid != null && !formid.equals("")){
								// Every record with a project id and form id goes into allRecords,
								// even if it is already stored locally.
								allRecords.add(new String[]{projectid,formid});
								Cursor c = fda.fetchDispatchByProjectFormKey(projectid, formid, smsKey);
								try{	
									// A record counts as new only when no dispatch row matches its
									// project, form and smsKey.
									if (c.getCount() == 0) {
										String orgFormname = nNodeMap.getNamedItem("formName").getNodeValue();
										Log.d(t,"getNewRecord "+ " formname:" + orgFormname + ", projectid:" + projectid + ", formid:" + formid + ", formkey:" + formKey + ", bUpdateForm:" + bUpdateForm);
										if (bUpdateForm) {
											// Within one call each project and formKey pair
											// downloads its form at most once. Later records for
											// the same pair only check that the form file exists.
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
												// When this download fails the key is not
												// remembered, so the next record for the same form
												// tries again.
												boolean bSucessFullDownload = fSTask.downloadOneForm(url,projectid,projectname,formid,formname,formKey,smsKey);
												if (bSucessFullDownload) {
													formProjectList.add(projectid+formKey);
													Log.i(t, "getNewRecord 2-added url: " + url);
													result.add(new String[]{url,projectid,projectname,formid,formname,formKey,smsKey});
												}										
											}
										} else {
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
									// The cursor is closed even when a later step in this record
									// throws.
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
		ret.add(allRecords);
		ret.add(result);
		return ret;
	}
	
	
	/**
	 * False removes the key instead of storing false, because isRecordNeedToTrigger tests only
	 * whether the key exists.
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
		editor.commit();
	}

	
	public void setMobileNoticeActive(Context mCtx, String active){
		SharedPreferences settings = mCtx.getSharedPreferences(
				ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Only the exact, case-sensitive string "true" stores true. Null or any other text stores
		// false.
		if(active != null && active.equals("true")){
			editor.putBoolean(MOBILE_NOTICE_ACTIVE, true);
		}else{
			editor.putBoolean(MOBILE_NOTICE_ACTIVE, false);
		}
		editor.commit();
	}
	public boolean isMobileNoticeActive(Context mCtx){
		SharedPreferences settings = mCtx.getSharedPreferences(
				ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		// Notices count as active until a value has been stored.
		boolean active = true; 
		if(settings.contains(MOBILE_NOTICE_ACTIVE)){
			active = settings.getBoolean(MOBILE_NOTICE_ACTIVE, true);
		}
		return active;
	}
	
	public boolean isShowingDispatchButton(Context mCtx){
		boolean isShowingDispatchButton;
		// Flavors other than dispatch always hide the button, whatever value is stored.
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
	 * Returns an empty string when no account has been stored.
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
	 * accntFlavor must not be null, because it is compared after the commit.
	 */
	public void setAccountFlavor(Context mCtx, String accntFlavor) {
		SharedPreferences settings = mCtx.getSharedPreferences(
																ACCOUNT_FLAVOR_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(ACCOUNT_FLAVORS, accntFlavor);
		editor.commit();
		// Permissions change only when ACTIVE_VERSION is exactly 1.3F. Any flavor other than
		// dispatch or professional gets the free account permission.
		if(Config.ACTIVE_VERSION == 1.3F){
			if(accntFlavor.equals(DISPATCH_ACCOUNT_FLAVOR)){
				Config.VERSION_PERMISSION = Config.VERSION_1_3_PERMISSION;
			}else if(accntFlavor.equals(PROFESSIONAL_ACCOUNT_FLAVOR)){
				Config.VERSION_PERMISSION = Config.VERSION_1_3_PROFESSIONAL_PERMISSION;
			}else{
				Config.VERSION_PERMISSION = Config.VERSION_1_3_FREE_ACCOUNT_PERMISSION;
			}
		}
		
		// These stored false values outlive the flavor change. If the flavor later goes back to
		// dispatch, both buttons stay hidden until they are set to "true" again.
		if(!accntFlavor.equals(DISPATCH_ACCOUNT_FLAVOR)){
			setShowingDispatchButton(mCtx,"false");
			setShowingGetDataButton(mCtx,"false");
		}
		// Runs last, so the services restart only after the new flavor and permission are in
		// place.
		refreshServices(mCtx);
	}
	
	/**
	 * An account counts as free until a value has been stored.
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
	 * This and setAccountFlavor both assign Config.VERSION_PERMISSION, so whichever runs last
	 * decides it. A paid account gets the full 1.3 permission regardless of flavor.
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
	 * Each service is stopped before it is started, so a running instance is ended rather than
	 * only sent another start command.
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
		Config.isTrackingReady();
	}
	
	/**
	 * Tests only whether the key exists. setRecordNeedToTrigger removes the key for false.
	 */
	public boolean isRecordNeedToTrigger(Context mCtx, String key){
		SharedPreferences settings = mCtx.getSharedPreferences(
				RECORD_NEED_TO_TRIGGER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.contains(key);
	}
	
	
	
}
