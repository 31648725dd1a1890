/*
 * Uploads one or more files, given as paths, to a support log endpoint as multipart POSTs, one
 * request per file. Each request carries the mobile key, the phone number from the local database,
 * the app version, OS release, device model and file path. Before executing, the caller sets the
 * context, server URL and listener, and optionally the upload action, which decides how files
 * larger than MAX_BYTES are handled. doInBackground builds a result list with one entry per file
 * in input order, or a single failure code when anything throws. onPostExecute or onCancelled
 * shuts the last client down and passes the list, empty on cancel, to the listener under a lock on
 * the task.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renvorio.doforms.android.listeners.SendSupportLogListener;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.raltalor.collect.android.database.FileDbAdapter;

public class SendSupportLogTask extends AsyncTask<String, Integer, ArrayList<String>> {
	
	SendSupportLogListener mStateListener;
	/**
	 * Defaults to check mode, in which an oversized file gets an empty entry and is not sent.
	 */
	private String mAction = ACTION_CHECK_BIGFILE;
	
	private Context mContext;
	
	/**
	 * Holds the client of the file being sent, so the finally block and the callbacks can shut it
	 * down.
	 */
	private DefaultHttpClient mHttpclient = null;
	
	/**
	 * The last HTTP status seen. It stays -1 until a response arrives and is read only for the
	 * cancel log.
	 */
	private int mResponseCode = -1;

	private static String TAG = "SendSupportLogTask";

	/**
	 * Size limit in bytes, compared with each file's content length.
	 */
	private static long MAX_BYTES = 5241856L;

	public static String ACTION_BIGFILE = "big_file";
	public static String ACTION_UPLOAD_FAILDED = "upload_failed";
	public static String ACTION_UPLOAD_CANCELLED = "upload_cancelled";
	public static String ACTION_UPLOAD_DELETED = "upload_deleted";
	
	/// user has ok'd the upload of all big files
	public static String ACTION_OK_ALL_BIGFILE = "ok_all_big_file";
	/**
	 * Only ACTION_OK_ALL_BIGFILE and ACTION_CHECK_BIGFILE are compared in this class. With any
	 * other action value, oversized files are skipped without a request.
	 */
	public static String ACTION_CHECK_BIGFILE = "check_big_file";
	public static String ACTION_NO_CHECK_FIRST_BIGFILE = "check_first_big_file";

	String mUrl;
	
	public void setActivity(Context activity){
		mContext = activity;
	}

	@Override
	protected ArrayList<String> doInBackground(String...values) {
		ArrayList<String> result = new ArrayList<String>();

		try {
			boolean bBigFileInform = false;
			// Declared outside the file loop, so the count accumulates. With attached files of 100
			// and 200 bytes, the first request sends checksum "100.0" and the second sends
			// "300.0".
			double byteCount = 0.0;
			
			// Cancellation is checked only here; this method does not check it again during the
			// loop.
			if (isCancelled()) {

				Log.e(TAG, "Send Log is cancelled.");

				return result;
			}

			// Get mobile key
			final String mobileKey = CommonUtils.getInstance().getMobileKey(mContext);
		
			// Get mobile number from local DB
			final String mobilenumber = getMobileNumber();
		
			// Get App version
			final String appver = CommonUtils.getInstance().getAppVersion(mContext);
			
			// OS info
			final String osver = Build.VERSION.RELEASE;
			final String deviceModel = Build.MODEL;
		
			// An empty argument list returns an empty result, after the key, number and version
			// lookups have already run.
			if (values == null || values.length == 0) {
				Log.e(TAG, "There is no file to send");

				return result;
			}
		
			// Get Time out setting
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 300000); // 300 seconds
			HttpConnectionParams.setSoTimeout(params, 300000);
			HttpClientParams.setRedirecting(params, false);
		
			int sz = values.length;
			
			for (int i = 0; i < sz; i++) {
				
				final String fileName = values[i];
				final File log_submission_file = new File(fileName);
				
				final FileBody fileBody ;
				// The MIME type is chosen by file extension; other files use the FileBody default.
				if ( fileName.endsWith( ".log" )
				  || fileName.endsWith( ".txt" )
				  || fileName.endsWith( ".csv" )) {
					fileBody = new FileBody(log_submission_file, "text");
				} else if ( fileName.endsWith( ".xml" ) ) {
					fileBody = new FileBody(log_submission_file, "text/xml");
				} else if ( fileName.endsWith( ".zip" ) ) {
					fileBody = new FileBody(log_submission_file, "application/zip");
					
					Log.d(TAG, "application/zip");
					
				} else {
					fileBody = new FileBody(log_submission_file);
				}
				
				// A file over MAX_BYTES is not sent unless the upload action approves or checks big
				// files. Its slot gets "" so the positions still line up with the input paths.
				if (fileBody.getContentLength() > MAX_BYTES
						&& !mAction.equals(ACTION_OK_ALL_BIGFILE)
						&& !mAction.equals(ACTION_CHECK_BIGFILE)) {
					
					Log.i(TAG, "File " + log_submission_file.getName() );
					
					result.add("");
					
				} else {

					// A new client is created for each file and shut down at the end of that pass.
					mHttpclient = new DefaultHttpClient(params);
					HttpPost httppost = new HttpPost(mUrl);
					MultipartEntity entity = new MultipartEntity();

					Log.i(TAG, "URL: " + mUrl);
					Log.i(TAG, "mobilekey: " + mobileKey);
					
					Log.i(TAG, "mobilenumber: " + mobilenumber);
					Log.i(TAG, "appver: " + appver);
					Log.i(TAG, "osver: " + osver);
					Log.i(TAG, "device_model: " + deviceModel);
					Log.i(TAG, "fileName: " + fileName);
					
					Log.i(TAG, "deviceID: " + CommonUtils.getInstance().getDeviceID(mContext));
					
					entity.addPart("id", new StringBody(mobileKey));
					entity.addPart("mobilenumber", new StringBody(mobilenumber));
					entity.addPart("appver", new StringBody(appver));
					entity.addPart("osver", new StringBody(osver));
					entity.addPart("device_model", new StringBody(deviceModel));
					entity.addPart("fileName", new StringBody(fileName));
					
					HttpResponse response = null;
				
					// In check mode an oversized file is not attached. bBigFileInform then stays
					// true for the rest of the loop, so neither this file nor any later one is
					// posted, and each gets an empty entry.
					if (fileBody.getContentLength() > MAX_BYTES && mAction.equals(ACTION_CHECK_BIGFILE)) {
						
						Log.i(TAG, "file " + log_submission_file.getName() + " is too big");
						
						bBigFileInform = true;
						
					} else {
	
						entity.addPart("log_submission_file", fileBody);
						byteCount += fileBody.getContentLength();
						
						Log.i(TAG, "added log file " + log_submission_file.getName() );
					}
	
					if (!bBigFileInform) {
						Log.i(TAG, "Check sum :" + byteCount);
						try {
							entity.addPart("checksum", new StringBody(String.valueOf(byteCount)));
						} catch (Exception e) {
							Log.e(TAG, "Sent file is not valid (Check sum)");
							throw new Exception("Sent failed");
						}
						
						httppost.setEntity(entity);
						// Timeouts and other transport errors are rethrown with messages, and the
						// outer handler turns them into the single code "11".
						try {
							response = mHttpclient.execute(httppost);
						} catch (SocketTimeoutException e) {
							throw new Exception("Server being temporarily unavailable");
						} catch (Exception e1) {
							e1.printStackTrace();
							throw new Exception("no Internet connection");
						}
						mResponseCode = response.getStatusLine().getStatusCode();
	
						Log.i(TAG, "Response code:" + mResponseCode);
	
						/** HTTP STATUS CODE **/
						if (mResponseCode == 404) {// Not found
						
							result.add("2");
						
						} else if (mResponseCode == 500) {// Internal server error
						
							result.add("3");
						
						} else if (mResponseCode == 900) {
						
							result.add("");
						
						} else if (mResponseCode == 200){
							
							result.add("");
						} else {

							result.add("11");
						
						}
					} else {
						result.add("");
					}
				}
				if (mHttpclient != null)
					mHttpclient.getConnectionManager().shutdown();
			}
			return result;
		} catch ( Exception e ) {
			
			e.printStackTrace();
			
			// Drops the entries of earlier files, so the listener sees one failure code instead of
			// partial results.
			result.clear();
			
			// Failure code as the only result
			result.add("11");
			
			return result;
		} finally {
			// mHttpclient still refers to the last client created, so on the normal path this
			// repeats that file's shutdown.
			if (mHttpclient != null)
				mHttpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Returns the phonenumber column of the mobile record, or "" when the cursor has no rows. The
	 * nested finally closes the adapter even if closing the cursor throws.
	 */
	private String getMobileNumber(){
		String mobileNumber = "";
		final FileDbAdapter fda = new FileDbAdapter(mContext);
		fda.openReadOnly();
		Cursor c = null;
		try {
			c = fda.fetchMobile();
			if(c.getCount()>0){
				mobileNumber = c.getString(c.getColumnIndex("phonenumber"));
			}
		} finally {
			try {
				c.close();
			} finally {
				fda.closeReadOnly();
			}
		}
		return mobileNumber;
	}

	@Override
	protected void onPostExecute(ArrayList<String> value) {
		synchronized (this) {
			try {
			  Log.i(TAG, "onPostExecute");
	
			  if (mHttpclient!=null)
				  mHttpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
			  e.printStackTrace();
			}
			if (mStateListener != null) {
				mStateListener.sendComplete(value);
			}
		}
	}

	@Override
	protected void onCancelled() {
		synchronized (this) {
			try {
				Log.i(TAG, "onCancelled");
	
				if (mHttpclient!=null)
					mHttpclient.getConnectionManager().shutdown();
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mStateListener != null) {
				Log.i(TAG, "onCancelled Response code: " + mResponseCode);
				// A cancelled task delivers an empty list, which the listener cannot tell apart
				// from a run with no input files.
				mStateListener.sendComplete(new ArrayList<String>());
			}
		}
	}
	

	public void setSendSupportLogListener(SendSupportLogListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}
	
	/**
	 * Read in doInBackground, so it has to be set before execute.
	 */
	public void setUploadAction(final String action) {
		mAction = action;
	}

	public void setUploadServer(String newServer){
		this.mUrl = newServer;
	}

}
