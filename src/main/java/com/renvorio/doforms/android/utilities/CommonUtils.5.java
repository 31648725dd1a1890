package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.regexp.RE;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;

public final class CommonUtils {

	public static Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("([^\\@\\s]+)\\@([^\\@\\s]+)(\\.([^\\@\\s]+))+");

	private String FLAG_SUCCESSFUL;
	
	private void applyMobileSettingsChanged(JSONObject jsonRes, Context ctx) throws JSONException{
		String [] boolKeys = {
				ServerPreferences.KEY_PORTRAIT_MODE
				,ServerPreferences.KEY_APPLY_TRANSPARENCY_QUESTION_VIEW
				,ServerPreferences.KEY_SHOW_QUESTION_VIEW_IN_SMALL_SCREEN
				,ServerPreferences.KEY_BACKUP_SHOW_TAB
				,ServerPreferences.KEY_AUTOSENDSUPPORTLOG
				,ServerPreferences.KEY_AUTOMATIC_APP_VER_CHECKING
				,ServerPreferences.KEY_SKIP_AUTO_UPDATE_ON_STARTUP
				};
		SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefEdit = mSp.edit();		
		
		String [] allParents = MobileSettings.getParentKeys();
		String [][] ALL_KEYS = MobileSettings.getAllKeys(ctx);
		for(int i = 0 ; i< ALL_KEYS.length; i++){
			if(jsonRes.has(allParents[i])){
				// A false parent copies the category's dependent values and its own flag; a true
				// parent only stores the parent flag and leaves the dependents as they were.
				if(!jsonRes.getBoolean(allParents[i])){
					int j = 0;
					// The JSON key ALL_KEYS[i][j] and the preference key tmpArr[j] are read in
					// parallel, so ALL_KEYS[i] needs one more entry than tmpArr; that extra entry
					// is read after the loop.
					String [] tmpArr = ServerPreferences.getDependentItems(i, ctx);
					for(j=0;j<tmpArr.length;j++){
						if(jsonRes.has(ALL_KEYS[i][j])){
							String value = jsonRes.getString(ALL_KEYS[i][j]);
							if(!value.trim().equals("")){
								boolean isBoolKey = false;
								for(String bKey : boolKeys){
									if(bKey.equalsIgnoreCase(tmpArr[j])){
										isBoolKey = true;
										break;
									}
								}
							
								// Keys in boolKeys are stored as booleans; Boolean.valueOf gives
								// true only for "true" in any case, so any other text stores
								// false.
								if(isBoolKey)
									prefEdit.putBoolean(tmpArr[j], Boolean.valueOf(value));
								else
									prefEdit.putString(tmpArr[j], value);
							}
						}
				
					}

					// the key following the dependent items holds the category's own flag
					if(jsonRes.has(ALL_KEYS[i][j])){
						String value = jsonRes.getString(ALL_KEYS[i][j]);
						prefEdit.putBoolean(ALL_KEYS[i][j], Boolean.valueOf(value));
					}
				}else{
					prefEdit.putBoolean(allParents[i], jsonRes.getBoolean(allParents[i]));										
				}
			}
		}
		
		// All edits are committed together here; a JSONException thrown earlier leaves the
		// preferences unchanged.
		prefEdit.commit();
	}


	public String getFormPathFromInstancePath(String instancePath){
		// Instance files end in "_dddd-dd-dd_dd-dd-dd.xml"; the split keeps the form name before
		// that suffix, and a path without it is kept whole.
		String regex = ("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$");
		Pattern pattern = Pattern.compile(regex);
		String formName = pattern.split(instancePath)[0];
		formName = formName.substring(formName.lastIndexOf("/") + 1);
		File xmlFile =
				new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xml");
		File xhtmlFile =
				new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xhtml");
		// .xml is preferred over .xhtml; null when neither is in FORMS_PATH.
		return xmlFile.exists() ? xmlFile.getAbsolutePath() : 
				xhtmlFile.exists() ? xhtmlFile.getAbsolutePath() : null;
		
	}
	public boolean isInternetReady(Context context) {
		return isNetworkAvailable(context);
	}
	public static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager connectivityManager =
				(ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo =
				connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isAvailable();
	}

	public boolean isCameraReady(Context context) {
		boolean result = false;
		if (context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Camera camera = null;
			try {
				// Camera.open throws RuntimeException when another client holds the camera, which
				// counts as not ready.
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
        AudioManager mAudioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);       
		if (mAudioMgr != null) {
			result = true;
		}
		return result;
	}
	public boolean isGPSReady(Context context) {
		boolean result = false;
        LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network provider being enabled counts as ready.
		if (mLocationManager != null && 
				(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						|| mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			result = true;
		}
		return result;
	}
	public String getNewMediaName(Context context, String mediaType, String instancePath, String sourceFile, String formId){
		int i = 1;
		// With no "." in sourceFile the index is 0 and the whole name becomes the extension.
		int period = sourceFile.lastIndexOf(".") + 1;
		String ext = sourceFile.substring(period);
		String mediaNo = String.valueOf(i);
		String recordId = null;
		
		
		FileDbAdapter fda = new FileDbAdapter(context);
		fda.openReadOnly();
		try{
			Cursor c1 = fda.fetchFilesByPath(instancePath, null);
			try{
				if(c1.getCount() > 0){
					recordId = c1.getString(c1.getColumnIndex("_id"));
				}else{
					String maxId = fda.fetchLastInstanceId();
					// With no row for this path, the id is taken as the last instance id plus one;
					// maxId must be a numeric string or this throws NumberFormatException.
					recordId = String.valueOf(Integer.valueOf(maxId).intValue() + 1);
				}
			}finally{
				c1.close();
			}
		}finally{
			fda.closeReadOnly();
		}
		

		String folderName = instancePath.substring(0, instancePath.lastIndexOf("/") + 1);
		// Example: formId "f1", record 7, mediaType "image" and source "x.jpg" give
		// "f1$$7$$image$$1.jpg", then "...$$2.jpg" if that exists.
		String path = folderName + "/" + formId + "$$" + recordId + "$$" + mediaType + "$$" + mediaNo + "." + ext;
		File f = new File(path);
		
		// Only existence is checked and no file is created, so two calls made before either file
		// is written return the same name.
		while (f.exists()) {
			i++;
			mediaNo = String.valueOf(i);
			path = folderName + "/" + formId + "$$" + recordId + "$$" + mediaType + "$$" + mediaNo + "." + ext;
			f = new File(path);
		}

		return f.getAbsolutePath();
	}
	
	public String getNewMediaName(String sourceFile) {
		int i = 1;
		int period = sourceFile.lastIndexOf(".") + 1;

		String ext = sourceFile.substring(period);

		// Keeps everything up to and including the last "$$" and numbers again from 1, so
		// "a$$image$$3.jpg" yields the lowest free number, which may be below 3.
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
			try{
				// The nested finally closes the adapter even when closing the cursor throws.
				c.close();
			}finally{
				fda.closeReadOnly();			
			}
		}		
		return mobileKey;
	}

	public void setSensorOrientation(Activity activity, boolean bSensor) {
		// Large screens keep their orientation in both cases.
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
		ArrayList<String> arrRequiredDevices = new ArrayList<String>();		
		arrRequiredDevices.add("motorola");
		// Compared in lower case; only Motorola devices get the keyboard toggling below.
		boolean ret = arrRequiredDevices.contains(Build.MANUFACTURER.toLowerCase());
		Log.i("CommonUtils", "isNeedToControlSoftkey MANUFACTURER: " + Build.MANUFACTURER + " " + ret);

		return ret;
	}
	public void showSoftInput(Activity activity){
    	if(isNeedToControlSoftkey()){
	        // Get instance of Input Method Manager
	        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Show soft keyboard
	    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			Log.i("CommonUtils", "showSoftInput");
	    }    	
	}
	public void hideSoftInput(View view){
    	if(isNeedToControlSoftkey()){
	        // Get instance of Input Method Manager
	        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Hide soft keyboard
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			Log.i("CommonUtils", "hideSoftInput");
	    }
	}
	public boolean requiredCheck(Context context, Vector<Object[]> requiredViews, 
			Toast customToast, boolean bShowToast, boolean bRequestFocus){
		boolean ret = true;
		String errMsg = "";
		View errView = null;
		// Each item is {view, message}; only EditText views are checked, and whitespace-only text
		// counts as empty.
		for(Object[] item : requiredViews){
			if(item[0] instanceof EditText){
				if (((EditText) item[0]).getText().toString().trim().equals("")){
					if(!errMsg.equals(""))
						errMsg += "\n";
					errMsg += (String) item[1];
					// Focus moves only to the first empty field.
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
	
	public void showCustomToast(Context context, Toast customToast, String message){
		// A null toast shows nothing.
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

			String[] emails = emailStr.replace(";", ",").split(",");

			String re = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
			try {
				new RE(re);
				for (int i = 0; i < emails.length; i++) {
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
	 * Returns 0 for null, blank, or digits only after spaces are removed, else 2: "12 34" passes,
	 * "-5" and "1.5" fail.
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
	

	public Bitmap rescaleBitmapAspectRatio(Bitmap orgBitmap, int width, int height){
		float heightRatio =  (float)height / (float)orgBitmap.getHeight(); 
		float widthRatio = (float)width / (float)orgBitmap.getWidth();
		// The smaller ratio keeps both bounds: 400x200 into 100x100 gives 0.25 and 0.5, and 0.25
		// yields 100x50.
		float ratio = Math.min(widthRatio, heightRatio);
		Matrix mx = new Matrix();
		mx.postScale(ratio, ratio);
					
		try{	
		    return Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), mx, true);
		} catch (Exception e) {
			e.printStackTrace();
		} catch(Error e){
			e.printStackTrace();
		}
		// Null when scaling fails, OutOfMemoryError included.
		return null; 
	}

	public String parseLocationString(String geoStr){
		String parsedStr = "";
		// Splits on single spaces, so repeated spaces give empty fields and change the count.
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
			// Three or two fields are padded with "0.0" even if parsing failed above; only a
			// four-field string is rejected when non-numeric, and any other count gives "".
			parsedStr = geoStr + " 0.0";
		}else if(sa.length == 2){
			try{
				Double.parseDouble(sa[0]);
				Double.parseDouble(sa[1]);
			}catch(Exception e){
				e.printStackTrace();
			}
			// Example: "1.5 2.5" becomes "1.5 2.5 0.0 0.0".
			parsedStr = geoStr + " 0.0 0.0";
		}
		Log.i("CommonUtils", "parseLocationString from:" + geoStr +" to: " + parsedStr);
		return parsedStr;
	}
	
	/**
	 * Totals select-one scores per category: [0] sums each counted question's highest choice
	 * score, [1] sums the chosen scores, [2] is the order in which the category was first counted.
	 * Example: choices {0,1,2} with 1 chosen, then {0,5} with 5 chosen, in one category give {7,
	 * 6, 0}.
	 */
	public Hashtable<String, float[]> scoreAnswers(FormEntryController mFormEntryController) {
		// Walks from the start to the end of the form, so the controller is left at the end after
		// this returns.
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
						// This start value never reaches a total, since a counted question has at
						// least one parsed score.
						float highestValue = Long.MIN_VALUE;
						String score = "";
						int len = mItems.size();
						float [] categoryValue;
						for(int i = 0; i < len; i++){	
							try{
								// A choice whose score does not parse as a number throws here,
								// before the answer check, so it can never become the chosen
								// score; answering such a choice ("N/A" included) leaves score
								// empty and the question uncounted.
								highestValue = Math.max(highestValue, Double.valueOf(mItems.get(i).getScore()).floatValue());
							
								if(p.getAnswerValue() != null && mItems.get(i).getValue().equals(((Selection)p.getAnswerValue().getValue()).getValue()) ){
									score = mItems.get(i).getScore();
								}
								
							}catch(Exception e){
							}
						}
						Log.i("CommonUtils", "scoreAnswers category: " + p.getCategory() + ", score: " + score + ", highestValue: " + highestValue);

						if(!score.equals("N/A") && !score.equals("")){
							float choosedValue = 0f;
							try{
								choosedValue = Double.valueOf(score).floatValue();
							}catch(Exception e){
							}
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
		String format = "";
		if(d != null){
			// ENGLISH fixes "." as decimal separator; with no grouping 12345.5 gives "12345.5", 3
			// gives "3.0", 1.23456789 gives "1.234568". A non-Number argument throws
			// IllegalArgumentException.
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
			nf.setMaximumFractionDigits(6);
			nf.setMinimumFractionDigits(1);
			nf.setGroupingUsed(false);  
			format = nf.format(d);
		}
		return format;
	}

	private boolean sendDispatchStatusReceivedToServer(String recordKey, final String status, final String mobileKey, String url) {
		final HttpParams params = new BasicHttpParams();
        // 5 * 60 * 1000 = 300000 ms, five minutes each for connecting and reading.
        HttpConnectionParams.setConnectionTimeout(params, 5 * 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 5 * 60 * 1000);
        // With redirects off, a 3xx response is not followed and ends as false.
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
    		// The logged URL leaves out mobileKey.
    		Log.i("CommonUtils", "sendDispatchStatusToServer Url ::" + url + "?id=" + URLEncoder.encode(recordKey)
    				+ "&status=" + status);
    
            HttpGet httpget = new HttpGet(link);
            
            try{
	            response = httpclient.execute(httpget);
	            resEntityGet = response.getEntity();
	            
	            responseCode = response.getStatusLine().getStatusCode();
	    		Log.i("CommonUtils", "Response code:" + responseCode);
	    		
	            // Only a 200 whose body equals FLAG_SUCCESSFUL returns true; every exception
	            // thrown below is caught by the outer catch and also ends as false.
	            if (responseCode == 200) {
	                if (resEntityGet != null) {
	                    // Read the content stream
	                    responseBody = EntityUtils.toString(resEntityGet);
	                    if(responseBody.equals(FLAG_SUCCESSFUL))
	                    	return true;                 
	                }
	            }else if (responseCode == 404) {
	            	throw new Exception("Server being temporarily unavailable");
	            } else if (responseCode == 500) {
	            	throw new Exception("Update status failed");
	            } else if(responseCode == 901){
	            	String errorMsg= "Record has been deleted in server";
					Log.e("CommonUtils", errorMsg);
	            }
            } catch (SocketTimeoutException e) {            	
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

}
