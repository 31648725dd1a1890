package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.DownloadFileListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

public final class CommonUtils {
	
	private Context mCtx = null;
	
	public void setdoFormsHeader(Activity activitity){
		try{
			View header = activitity.findViewById(R.id.top_header);
			Class<?> classType = Class.forName("com.renvorio.doforms.android.views.doFormsHeader");
			// The header is only branded when the view really is that class, found by name through
			// reflection.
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
		try{
			TextView mTitle 			= (TextView) activitity.findViewById(R.id.title_text);
			if(mTitle == null){
				return;
			}
			if(isLargeScreen(activitity)){
				mTitle.setText(CommonUtils.getInstance().getStringByWidth(mText, mTitle, activitity.getWindowManager().getDefaultDisplay().getWidth()));
				setdoFormsHeader(activitity);
			}
			else {
				// On small screens the title is prefixed with the branding text and " > "; an
				// empty title shows the branding alone.
				if(mText.trim().equals("")){
					mTitle.setText(getBrandingText(activitity));
				}else{
					mTitle.setText(CommonUtils.getInstance().getStringByWidth(getBrandingText(activitity) + " > " + mText, mTitle, activitity.getWindowManager().getDefaultDisplay().getWidth()));
				}
				mTitle.setTextColor(Color.parseColor(getBrandingTextColor(activitity)));
				final String bkColor = CommonUtils.getInstance().getBrandingBannerColor(activitity);
				// A white banner gets a gradient drawable instead of a flat colour.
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
		if(isLargeScreen(activtity)){
			return CommonConsts.INTENT_FORM_TABLET_ENTRY;			
		}			
		return CommonConsts.INTENT_FORM_ENTRY;
	}
	
	public boolean isLargeScreen(Context ctx){
		return ctx.getResources().getBoolean(R.bool.large_screen);
	}
	
	public boolean isNoMap(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.no_map);
	}
	
	public boolean isPortraitMode(Context ctx){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPrefs.getBoolean(ServerPreferences.KEY_PORTRAIT_MODE,true);		
	}
	
	public void setGeoPointImage(Context context, Bitmap bmp, String questionPath){
		if(FileUtils.isStorageAvailable() && FileUtils.createFolder(GlobalConstants.GEO_PATH)) {
			final String bitmapPath = GlobalConstants.GEO_PATH + questionPath + ".jpg";
			if(bmp != null){
				try{
				if( !bmp.isRecycled()){
					FileOutputStream fos = new FileOutputStream(bitmapPath);
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
					// The bitmap is recycled after saving, so callers must not draw it afterwards.
					bmp.recycle();
				}
				}
				catch(Exception e){
					Log.i("CommonUtils","seteGeoPointImage error :");
					e.printStackTrace();
				}
						
			}
			// The path is stored even when the bitmap was null or saving failed.
			SharedPreferences settings = context.getSharedPreferences("GeopointImage", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(questionPath, bitmapPath);
			editor.commit();
		}		
	}
	
	public Bitmap getGeoPointImage(Context context, String questionPath) {
		Bitmap savedBitmap = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences("GeopointImage", 0);
		try{
			final String bitmapPath = sharedPreferences.getString(questionPath,"");
			 BitmapFactory.Options opt = new BitmapFactory.Options();
             byte[] byteArrayForBitmap = new byte[8*1024];
             opt.inTempStorage = byteArrayForBitmap;
             
				 // Opening the stream makes a missing or unset file throw and return null instead
				 // of decoding.
				 FileInputStream fis = new FileInputStream(bitmapPath);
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
		
		String latitude = Double.toString(coordinates);
		String degree = latitude.substring(0, latitude.indexOf("."));	
		degree += "\u00b0";
		String tempString = "0." + latitude.substring(latitude.indexOf(".") + 1);
		// Splits the fraction digits by hand: 12.5 gives 12 degrees, 0.5 * 60 = 30 minutes, 0.0 *
		// 60 = 0 seconds, i.e. "N 12°30'0\"".
		String minutes = Double.toString((Double.valueOf(tempString)) * 60);
		String min = minutes.substring(0, minutes.indexOf(".")) + "'";
		tempString = "0." + minutes.substring(minutes.indexOf(".") + 1);
	    String seconds = Double.toString((Double.valueOf(tempString)) * 60);
		String sec = seconds.substring(0, seconds.indexOf(".")) + '"';
	    if(which_way.equalsIgnoreCase("lon")){
		    // The hemisphere comes from the sign of the text, so -0.5 still reads as W or S with 0
		    // degrees.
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
	
	public double[] getLastLocation(Context context) {
		SharedPreferences settings = context.getSharedPreferences("LocationPrefsFile", 0);
		Float mAccuracy = Float.valueOf(settings.getString("lastAccuracy", "0"));
		Double mAltitude = Double.valueOf(settings.getString("lastAltitute", "0"));
		Double mLatitude = Double.valueOf(settings.getString("lastLatitude", "0"));
		Double mLongitude = Double.valueOf(settings.getString("lastLongitude", "0"));
		
		// Order is latitude, longitude, altitude, accuracy; any missing value is 0. The key names
		// must match the ones written with the location.
		double[] ret = {mLatitude, mLongitude, mAltitude, mAccuracy};
		return ret;
	}
	
	public boolean isdoFormsActive(Context ctx){
		return getCurrentPackageName(ctx).equals(ctx.getPackageName());
	}
	
	public String getCurrentPackageName(Context ctx){
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Reads the top activity of the most recent running task.
		ComponentName componentInfo = manager.getRunningTasks(1).get(0).topActivity;
		Log.i("CommonUtils","getCurrentPackageName :" + componentInfo.getPackageName());
		return componentInfo.getPackageName();
	}
	
	public Spanned fromHtml(String src) {
		
        if (src == null) {
            src = ""; // make it empty to prevent NPE
        }
        // Escapes "<=" so Html.fromHtml does not read it as the start of a tag.
        src = src.replace("<=", "&lt;=");

        return Html.fromHtml(src);
    }
	
	public boolean downloadFileToTemp(String sUrl,final String fileName, DownloadFileListener listener ) throws Exception
    {
        URL url;
        
		java.text.DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		// Temp names have one-second resolution, so two downloads started in the same second share
		// a file and the older one is deleted first.
		String ts = df.format(new Date().getTime());
		
		String temp = GlobalConstants.CACHE_PATH + ts +  "_downloaded.tmp";
		boolean bSuccess = false;
		Log.i("CommonUtils", "downloadFileToTemp temp file:" + temp);
		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
        try {
            url = new URL(sUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(300000); // 5 mins
            urlConnection.setReadTimeout(300000); // 5 mins
            in  = new BufferedInputStream(urlConnection.getInputStream(), 10 * 1024);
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
            
            // Cancellation is checked before each 10 KB chunk is written; a cancelled download
            // leaves the partial temp file and returns false.
            while( (len=in.read(buf))>0 ){
            	if( listener != null &&listener.isDownloadCancelled())
            	{
            		Log.i("CommonUtils", "downloadFileToTemp cancelled 1 : " + fileName);
            		bSuccess = false;
            		break;
            	}
            	out.write(buf, 0, len);
            }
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
        	// Rethrown after logging; the finally block still closes the input stream and
        	// disconnects.
        	throw e;
        }
        finally{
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
        
        String mobileKey = CommonUtils.getInstance().getMobileKey(mCtx);
        String sDispathchListUrl = sUrl + "?id=" + URLEncoder.encode(mobileKey);
        Log.i("CommonUtils", "downloadDispatchListN url: " + sDispathchListUrl);
        int responseCode = -1;
        boolean bRet = false;
        try {
        	FileUtils.createFolder(GlobalConstants.CACHE_PATH);
        	final String fileName = GlobalConstants.CACHE_PATH + "dispatch_synclist.xml";
        	
			bRet = downloadFileToTemp(sDispathchListUrl, fileName, listener);
		} catch (Exception e) {
			Log.e("CommonUtils", "downloadDispatchListN error :");
        	e.printStackTrace();
        	throw e;
		}
		// The result is 200 only when the list was saved to the cache file and -1 otherwise, not
		// the actual HTTP status.
		if(bRet){
			responseCode = 200;
		}
		Log.i("CommonUtils", "downloadDispatchListN Response code:" + responseCode);		
        return responseCode;
    }
	
	public long getBackupInterval(Context ctx){

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Stored as a string in days; a non-numeric value throws NumberFormatException.
		return Long.valueOf(sharedPrefs.getString(ServerPreferences.KEY_AUTO_BACKUP, "10"));
	}
	
	public boolean isNeedToBackup(Context ctx){
		// An interval of 0 or less turns backups off.
		return 0 < getBackupInterval(ctx);
	}
	
	public int purgeBackupData(Context ctx, boolean bDeleteAll){
		int count = 0;
		// Purge record according to this timer
		long TIMER_PERIOD = getBackupInterval(ctx);
		Log.i("CommonUtils", "purgeBackupData schelduled in: " + TIMER_PERIOD + " days");
		// Delete-all runs even when the interval setting disables automatic purging.
		if(TIMER_PERIOD > 0 || bDeleteAll)
		{
			// Delete all backups regardless of their age
			if(bDeleteAll){
				Log.i("CommonUtils", "purgeBackupData delete all immediately!");
				TIMER_PERIOD = 0;
			}
			// Purge after more than TIMER_PERIOD
			FileDbAdapter fda = new FileDbAdapter(ctx);
			fda.open();
			try{
				Cursor c = fda.fetchFilesByType("backup", null, "createdate DESC");
				try {
					long ONE_DAY_IN_MILI = 1000 * 60 * 60 * 24;
					
					c.moveToFirst();
					
					while( !c.isAfterLast() )
					{
						final String path = c.getString( c.getColumnIndex("path") );
						final String createDate = c.getString( c.getColumnIndex("createdate"));

						
						try {
							Date d = new SimpleDateFormat("yyyyMMddHHmmss").parse(createDate);
							final long diff = (new Date()).getTime() - d.getTime();
							final long diffDays = diff / ONE_DAY_IN_MILI;						
							
							// Whole days via integer division: with the default 10, a backup 9.9
							// days old gives 9 and is kept, one 10.1 days old gives 10 and is
							// purged. With TIMER_PERIOD 0 every row qualifies.
							if(TIMER_PERIOD <= diffDays){
								final String folderName = path.substring(0, path.lastIndexOf("/"));
								// The row's path is cleared before the backup's parent folder is
								// deleted from storage.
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
	
	
	public boolean downloadFileN(String[] record, String mUrl, DownloadFileListener listener) throws Exception
    {
		boolean bRet = false;
		
		// Record layout: 0 url, 1 project id, 2 project name, 3 form id, 4 form name, 5 form key,
		// 6 sms key.
		String url = record[0];
		final String projectId = record[1];
		final String projectName = record[2];
		final String formId = record[3];
		String formName = record[4];
		final String formKey = record[5];
		String sms_key = record[6];
		String mobileKey = CommonUtils.getInstance().getMobileKey(mCtx);
		
		// When the server URL is https, every "http" in the record URL becomes "https" so the file
		// is fetched over the same scheme.
		if(mUrl.contains("https") && !url.contains("https")){
			url = url.replace("http", "https");
		}
		Log.d("CommonUtils", "downloadFileN url: " + url);		
		
		try {
			FileUtils.createFolder(GlobalConstants.DISPATCH_PATH);
			final String validFormname = FileUtils.validateFileName(formName);
			byte[] nameBytes = validFormname.getBytes();
			// Caps the name at its first 200 bytes in the platform default encoding, so a long
			// multi-byte name may be cut mid-character.
			final String shortFormname = (nameBytes.length > 200) ? new String(Arrays.copyOf(nameBytes, 200)) : validFormname;
			String path = null, dispatchPath = null;
			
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
				// If the file name is taken, the counter is appended right after the timestamp,
				// starting at 2, e.g. "_2024-01-01_10-00-00" then "..._10-00-002.xml".
				while(target.exists()){
					target = new File(path + "/" + shortFormname + "_" + time + count + ".xml");
					count++;
				}// end while
				if(downloadFileToTemp(url, target.getAbsolutePath(), listener)){
					boolean copySuccess = copyFormPathToDispacth(projectId, formId, formKey, path + "/" + shortFormname + "_" + time  + ".xmlorg"); //Copy Original formPath
					if(copySuccess){
						Log.i("CommonUtils", "downloadFileN copy file success");
					}else{
						Log.i("CommonUtils", "downloadFileN FormPath is not exist");
					}
					
					downloadMediaFiles(dispatchPath, path, formId, listener);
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
					// A non-empty Record_Name answer in the downloaded instance replaces the form
					// name stored in the database row.
					final String recordName = tmp.getAnswerByQuestion("Record_Name");
					Log.i("CommonUtils", "downloadFileN parseFormFields Record_name: " + recordName);
					if(recordName != null && !recordName.equals("")){
						formName = recordName;
					}
					Log.i("CommonUtils", "downloadFileN parseFormFields formname: " + formName);
					// Add to dispatch folder
					final String baseUpdateStatus = "http://forms-server.example/updateDispatchStatus";
					final String urlUpdateStatus = mUrl.contains("https") ? baseUpdateStatus.replaceFirst("^http:", "https:") : baseUpdateStatus;
					
					// The dispatch is recorded locally only after the server accepts the
					// "Received" status; if that call fails the downloaded files stay on disk but
					// no database row is created.
					if(sendDispatchStatusReceivedToServer(sms_key, "Received", mobileKey, urlUpdateStatus)){
						//Download complete, insert info to database
						FileDbAdapter fda = new FileDbAdapter(mCtx);
						fda.open();				
						try{
							// Locks on this instance so the duplicate lookup and the insert below
							// run as one step for threads sharing this object; without it two
							// downloads of the same dispatch could both see zero rows and both
							// insert.
							synchronized(this) {
								Cursor c = fda.fetchDispatchByProjectFormKey(projectId, formId, sms_key);			
								try {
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
			Log.i("CommonUtils", "downloadFileN error: FileNotFoundException");
			bRet = false;
		}
		catch (Exception e) {
        	e.printStackTrace();
        	throw e;
		}
		Log.i("CommonUtils", "downloadFileN ret: " + bRet);
		return bRet;
	}
	
}
