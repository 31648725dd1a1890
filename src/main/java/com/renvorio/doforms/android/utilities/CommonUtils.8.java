package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * These are form-navigation, file, lookup and device helpers. None of them keeps state in fields.
 */
final public class CommonUtils{

	/**
	 * check current question is a table group
	 * 
	 * @param fem
	 * @param fi
	 * @return
	 */
	public boolean isTableGroup( FormEntryModel fem, FormIndex fi)
	{
		boolean ret = false;
		
		// The end-of-form index has no instance reference, so it yields false.
		if( !fi.isEndOfFormIndex())
		{
			TreeReference destRef = fem.getForm().getChildInstanceRef( fi); 
			if( destRef != null)
			{
				TreeElement template= fem.getForm().getInstance().getTemplatePath( destRef);
				// 18 is the table group data type
				if(  template.dataType == 18 || template.getParent().dataType == 18)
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
		TreeReference destRef = fem.getForm().getChildInstanceRef( fi); 
		TreeElement template= fem.getForm().getInstance().getTemplatePath( destRef);
		
		boolean ret = template.bUseCheckList;
		// The child at index 1, the second child, is the one whose lookup decides the check list.
		// That child must exist.
		TreeElement firstLookup=  template.getChildAt( 1);
		// The bUseCheckList flag alone is not enough: a lookup with a lookupField must also be set
		// on that child.
		if( ret && ( firstLookup.getLookup() == null || firstLookup.getLookup().lookupField == null)){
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
		TreeElement template= fem.getForm().getInstance().resolveReference( fi.getReference());
		TreeElement parent = template.getParent();
		
		TreeElement firstLookup=  parent.getChildAt( 1);
		
		// This is true only for that index-1 child itself, so no other column is skipped.
		boolean ret = parent.bUseCheckList && parent.isJumpOverChkLst() && template == firstLookup;
		return ret;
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
		String value = null;
		
		TreeElement template= fem.getForm().getInstance().resolveReference( fi.getReference());
		TreeElement parent = template.getParent();
		
		TreeElement firstLookup=  parent.getChildAt( 1);
		
		boolean ret = parent.bUseCheckList && parent.isDispChkLstCol() && firstLookup.getLookup() != null && firstLookup.getLookup().lookupField != null;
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
		TreeReference destRef = fem.getForm().getChildInstanceRef( fi); 
		TreeElement ret= fem.getForm().getInstance().getTemplatePath( destRef);
		return ret;
	}
	
	
	/**
	 * to get the related store ID value for instance file
	 * 
	 * @return
	 */
	public String getStoreIdValue( FormEntryController mFormEntryController, FormIndex beforeIdx)
	{
		String STORE_ID_NAME = "store_id";
		String storeValue = "";
		FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		// remember current form index
		FormIndex current = mFormEntryModel.getFormIndex();		
		
		try{
			// The scan always starts from the beginning of the form, whatever index is current. It
			// returns "" when no answered store_id question is found.
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex fi = mFormEntryModel.getFormIndex();
			
			do {
				fi = mFormEntryModel.getForm().incrementIndex(fi);
				mFormEntryModel.getCaptionPrompt(fi);
				int event = mFormEntryModel.getEvent(fi);
				// only answer question / prompt
				if( event == FormEntryController.EVENT_QUESTION){                           
					TreeElement elm = formIndexToTreeElement( mFormEntryModel, fi);
					if(elm.getName().equalsIgnoreCase( STORE_ID_NAME)){
						FormEntryPrompt fp = mFormEntryModel.getQuestionPrompt(fi);						
						if( fp.getAnswerValue() != null){
							storeValue = fp.getAnswerValue().getDisplayText();
							// The first store_id question that has an answer wins. An unanswered
							// match does not stop the scan.
							break;
						}
					}
               }
			}while (fi.isInForm());
			
		} catch( OutOfMemoryError e){
			Log.i( "CommonUtils", "getStoreIdValue OutOfMemoryError");
		} catch(StackOverflowError e){
			e.printStackTrace();
			Log.i( "CommonUtils", "getStoreIdValue StackOverflowError");
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		// restore form index
		mFormEntryController.jumpToIndex(current);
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
		boolean ret = false;
		TreeReference destRef = fem.getForm().getChildInstanceRef( fi); 
		TreeElement template= fem.getForm().getInstance().getTemplatePath( destRef);
		
		if( template.getNumChildren() > 0)
		{
			TreeElement firstLookup = template.getChildAt( 1);
			// The lookup counts as LookUp/Facings only when lookupField, aisleColumn and
			// aisleValue are all set.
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
		String ret = "";
		TreeReference destRef = fem.getForm().getChildInstanceRef( fi); 
		// resolveReference is used here rather than getTemplatePath, so the value read comes from
		// the instance node.
		TreeElement template= fem.getForm().getInstance().resolveReference( destRef);
		TreeElement parent = template.getParent();
		if(parent != null && parent.getNumChildren() > 0)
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
			// getMethod throws when clipPath(Path) is absent, and the catch turns that into false.
			// The null test never decides the result.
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
		String backupPath = null;
		// get instance folder name
		// from instance file
		try{
			if( instancePath != null && !instancePath.trim().equals( "")){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				Calendar c = Calendar.getInstance();
				String time = dateFormat.format(c.getTime());
				// The base name runs from after the last '/' to the last '.', so "/x/inst/abc.xml"
				// gives "abc" and a folder named destFolder + "abc_yyyy-MM-dd_HH-mm-ss".
				// destFolder must end with a separator. A path with no '.' makes substring throw,
				// which the catch only logs.
				String file = instancePath.substring(instancePath.lastIndexOf( '/')+1, instancePath.lastIndexOf( '.'));					                    			                    		
				backupPath = destFolder + file + "_" + time;
				if(FileUtils.createFolder(backupPath)){
					// get all files in the folder
					File fileSrc = new File(instancePath);
					// Every file in the instance's parent folder is copied, not only the instance
					// file. A single failed copy is logged and the loop continues.
					File[] files = fileSrc.getParentFile().listFiles();

					if (files == null) {
						Log.e( "CommonUtils", "createNewInstanceFolder no file exists: " + fileSrc.getParentFile().getName());
						
					} else {
						// copy form to backup directory
						for (int j = 0; j < files.length; j++) {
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
		
		// This line is outside the try, so instancePath must be non-null here. When folder
		// creation or copying failed, the caller still receives this path, built from whatever
		// backupPath holds.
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
		FileDbAdapter db = new FileDbAdapter( ctx);
		boolean ret;
		try{
			db.openReadOnly();
			String[] columns = null;
		    if( lookup.fieldList != null){
		    	String[] fields = lookup.fieldList.split( ",");
		    	if( fields.length > 0)
		    	{
		    		// One extra slot is reserved at the end for the lookup field, which is filled
		    		// below. For example, "a=colA,b=colB" becomes {"colA", "colB", luField}.
		    		columns = new String[ fields.length + 1];
		    		for( int i = 0; i < fields.length; i++){
		    			String[] field = fields[ i].split( "=");
		    			if( field.length > 0)
		    			{
		    				// Each comma-separated entry must contain '='. Otherwise index 1
		    				// throws, and the method reports the lookup as invalid.
		    				columns[i] = field[1].trim();
		    				Log.i( "CommonUtils", "isValidLookup fieldList: " + field[1].trim());
		    			}
		    		}
		    	}
		    }
		    // Lookup table name -> search lookupField
		    String luField = lookup.lookupField.split( ",")[0];
		    Log.i( "CommonUtils", "isValidLookup lookupField: " + luField);
		    
			if( columns != null)
			{
				columns[ columns.length - 1 ] = luField;
			} else
			{
				columns = new String[1];
				columns[0] = luField;
			}
			
		    ret = db.isValidLookupTable( lookup.lookupTable, columns);
		}
		catch( Exception e){
			Log.e( "CommonUtils", "isValidLookup error:");
			e.printStackTrace();
			ret = false;
		}	
		
		if( !ret){
			showCustomToast( ctx, new Toast(ctx), ctx.getResources().getString( R.string.lookup_data_empty_or_invalid));
		}
		// This runs after the catch, so the database is closed on both outcomes, including when
		// openReadOnly itself threw.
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
		SharedPreferences settings = context.getSharedPreferences(
				"LocalNeedToTrigger", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (bSet) {
			// The key's presence is the flag and the stored value is never read. Clearing removes
			// the key so that contains() reports false.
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
		// This is true for any stored key, whatever its value.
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
		// This is a case-insensitive match against one fixed form key. formKey must be non-null.
		return formKey.equalsIgnoreCase( "aglteWRvZm9ybXNyDQsSBEZvcm0YypjtAww");		
	}
	
	/**
	 * check whether it's the device to adjust ui
	 * 
	 * @param ctx
	 * @return boolean result
	 */
	public boolean isScalableUI(Context ctx){
		boolean ret;
		ret = ctx.getResources().getBoolean( R.bool.scalable_ui);
		return ret;
	}
	/**
	 * check whether it's the device is bigger than five inches
	 * 
	 * @param ctx
	 * @return boolean result
	 */
	public boolean isBiggerThanFiveInches(Context ctx){
		// Devices without scalable UI count as bigger than five inches.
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
        // The preference is inverted: the default false means the full question is shown.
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
		// Transparency defaults to on only for devices not bigger than five inches.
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
		// Tab width is the screen width split evenly, widened to fit the text plus 50 px. For
		// example, 720 px over 4 tabs gives 180, and a 150 px label raises it to 200.
		int screenWidth = ctx.getWindowManager().getDefaultDisplay().getWidth();
		for(int i = 0; i < tw.getChildCount(); i++){
			// Each tab child must be a RelativeLayout with its TextView at index 1.
			RelativeLayout rls = (RelativeLayout) (tw.getChildAt( i));
			TextView tvs = ((TextView) rls.getChildAt( 1));	
			tvs.setTextSize( 21);
			tvs.setTextAppearance( ctx, R.style.tabTextStyle);
			tvs.setGravity( Gravity.CENTER);
			int paddingTop = (int) ctx.getResources().getDimension(R.dimen.tab_button_paddingTop);
			int paddingBottom = (int) ctx.getResources().getDimension(R.dimen.tab_button_paddingBottom);
			tvs.setPadding( 10, paddingTop, 10, paddingBottom);			
			
			// Measuring happens after setTextSize and setTextAppearance, so the bounds use the
			// size finally applied.
			String text = tvs.getText().toString();
			Paint paint = new Paint();
			paint.setTextSize(tvs.getTextSize());
			paint.setTypeface(tvs.getTypeface());
			Rect bounds =new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			rls.setBackgroundResource(
                        R.drawable.tab_bg_selector);
			int MORE_ROOM = 50;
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
		TelephonyManager mTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String ret = mTelephonyManager.getDeviceId();
		// When telephony gives no id, the Wi-Fi MAC address is used instead. The result can still
		// be null.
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
				
				public static final String[][] getAllKeys( Context ctx) {
					String[][] ALL_KEYS = null;
					if( !CommonUtils.getInstance().isBiggerThanFiveInches( ctx)){
						// Devices not bigger than five inches omit DISPLAY_TRANSPARENCY and
						// DISPLAY_SHOW_QUESTION. Rows are always in the order display, support,
						// backup, behavior.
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

				public final static String[] getParentKeys() {
					// The order matches the rows of getAllKeys, one allow-user key per category.
					return new String[] {DISPLAY_ALLOW_USER, SUPPORT_ALLOW_USER, BCKUP_ALLOW_USER, BEHAVIOR_ALLOW_USER };
				}
			}
	
}
