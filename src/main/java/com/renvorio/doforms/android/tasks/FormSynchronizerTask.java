/*
 * Synchronizes forms, lookup tables, hint images and dispatch records from a server onto the
 * device as an Android AsyncTask. doInBackground checks the account and fetches the form list XML
 * into a cache file. getNewForm compares that list with the local database and fills allForms;
 * downloadLookupFile then loads CSV lookup tables into database tables, and downloadFileN saves
 * each new or re-versioned form and registers it. Progress goes through publishProgress with 2, 4
 * or 6 values, which onProgressUpdate routes to the listener, and isCancelled plus the public
 * bCancelLookup flag are checked between steps. setGlobalContext and setDownloadServer must be
 * called before execute, because mCtx and mUrl are used throughout.
 */
package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.listeners.DownloadFileListener;
import com.renvorio.doforms.android.listeners.FormAndRecordDownloaderListener;
import com.renvorio.doforms.android.utilities.CSVReader;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.views.HintImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormDownloaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Background task for downloading forms from a url. 1) Checks t/o web to see if
 * there is an updated forms lise 2) if so, downloads and parses If parsed
 * content includes forms that are not on the device: downloads and adds
 */

public class FormSynchronizerTask extends AsyncTask<String, Integer, ArrayList<String>> implements DownloadFileListener {

	/**
	 * Log tag used by every log call in the outer class.
	 */
	private static final String t = "FormSynchronizerTask";
	
	/**
	 * Receiver of progress and completion callbacks; it is assigned and read only inside
	 * synchronized(this), the same monitor the download code holds while it changes database rows.
	 */
	private FormAndRecordDownloaderListener mStateListener;
	/**
	 * Form list url. Syncing happens only when it ends with "formList", and its containing "https"
	 * decides whether form urls are rewritten to https.
	 */
	private String mUrl;
	
	/**
	 * Sole element of the list onCancelled hands to the listener instead of a normal result.
	 */
	public static String RESULT_SKIP = "-1"; 
	/**
	 * Forms for which downloadFileN returned true in the current run; reset at the start of
	 * doInBackground and downloadOneForm.
	 */
	private int successCount = 0;
	/**
	 * Number of new or re-versioned forms that getNewForm found; it becomes the third result
	 * element.
	 */
	private int updateCount = 0;
	/**
	 * Triples {projectId, formId, lookupUrls} for every form element of the last parsed list that
	 * has a project and form id. It stays null until a list is parsed, and in that case the
	 * cleanup in doInBackground's finally skips deleting obsolete form types.
	 */
	private ArrayList<String[]> allForms = null;
	/**
	 * Dispatch records whose download succeeded; only downloadDispatchData increments it.
	 */
	private int successDispatchCount = 0;
	private Context mCtx;
	/**
	 * Text of the last form body written by FormSynchronizerRunables; downloadFile reads it right
	 * after the write to look for hint images.
	 */
	private String mXFormData;
	/**
	 * Public stop flag for lookup work, checked next to isCancelled in every lookup loop and ORed
	 * into isDownloadCancelled; doInBackground clears it after the lookup phase.
	 */
	public boolean bCancelLookup = false;
	/**
	 * Sets the server url the form list is fetched from.
	 * 
	 * @param newServer
	 */
	public void setDownloadServer(String newServer) {
		this.mUrl = newServer;
	}

	/**
	 * Builds the result list that onPostExecute passes on. The first element is "6" when
	 * checkAccount returns 900, "0" when the list download fails, "2" on a socket timeout, "4" on
	 * OutOfMemoryError, and "0" on any other exception. Otherwise it is "1", then successCount and
	 * updateCount, then whatever downloadDispatchData appends. For example, 3 new forms of which 2
	 * downloaded give "1","2","3". If mUrl is null or does not end with "formList", only dispatch
	 * data is attempted after "1","0","0".
	 */
	protected ArrayList<String> doInBackground(String... values) {

		ArrayList<String> result = new ArrayList<String>();
		this.successCount = 0;

		Log.i(t, this.mUrl);

		try {
			// checkAccount receives this object to fill, and the branding is applied at the end
			// only if it came back non-empty and the task was not cancelled.
			JSONObject brandingJson = new JSONObject();
			if (this.mUrl != null && this.mUrl.endsWith("formList")) {
				int responseCode = CommonUtils.getInstance().checkAccount(this.mCtx, null, brandingJson);
				// A checkAccount code of 900 ends the run before any download, leaving just "6" in
				// the result.
				if (responseCode == 900) {
					result.add("6");
					return result;
				}
				
				// downloadFormListN reports 200 when the list file was written and -1 otherwise,
				// so a failed list download ends the run here with "0".
				responseCode = downloadFormListN(this.mUrl);

				if (responseCode != 200) {
					if (responseCode == 404) {
						result.add("2");
					} else {
						result.add("0");
					}

					return result;
				}
				
				// getNewForm also rebuilds allForms, which downloadLookupFile iterates, so it has
				// to run before the lookup step.
				ArrayList<String[]> newForms = getNewForm();

				this.updateCount = newForms.size();
				if (!this.isCancelled()) {
					// Lookup tables are loaded before any form; passing true lets the lookup step
					// delete CSV files that no form references any more.
					this.downloadLookupFile(true);
					// Clearing the flag after the lookup phase keeps a lookup-only cancel from
					// making isDownloadCancelled report true while the forms download.
					this.bCancelLookup = false;
				}
				for (String[] form : newForms) {
					if (this.isCancelled()) {
						break;
					}
					// Two progress values route to progressFormUpdate as a 1-based current index
					// and total, e.g. 1 of 3 before the first form.
					this.publishProgress(this.successCount + 1, newForms.size());
					// A false return just skips the count; an exception from downloadFileN leaves
					// the loop and is mapped to a code by the catches below.
					if (downloadFileN(form)) {
						this.successCount++;
					}

					if (this.isCancelled()) {
						break;
					}
				}
			}
			// Reached on the normal path, including when mUrl is not a form list url, so the
			// counts are 0 then.
			result.add("1");
			result.add(String.valueOf(this.successCount));
			result.add(String.valueOf(this.updateCount));
			
			// Dispatch results are appended after the three form entries, so listeners read them
			// from index 3 on.
			if (!this.isCancelled())
				this.downloadDispatchData(result);
			
			if (!this.isCancelled() && brandingJson.length() > 0) {
				// update branding
				CommonUtils.getInstance().updateBrandingOptions(mCtx, brandingJson);
			}
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			result.add("4");
		} catch (SocketTimeoutException e) {
			result.add("2");
		} catch (Exception e) {
			e.printStackTrace();
			result.add("0");
		} finally{
			// Runs after success and failure alike unless the task was cancelled. It removes form
			// types absent from allForms (only when a list was parsed) and then orphan forms and
			// files, closing the adapter afterwards.
			if (!this.isCancelled()){
				FileDbAdapter fda = new FileDbAdapter(mCtx);
				fda.open();
				if (this.allForms != null){
					fda.deleteAllObsoleteFormTypes(this.allForms);
				}
				fda.deleteOrphanFormsAndFiles();
				fda.close();
			}
		}
		return result;
	}

	/**
	 * Connects to the 'formlist' file from a given url. This file should return
	 * an xml body compliant with w3c standards.
	 * 
	 * @param url
	 * @return the http response code
	 * @throws Exception
	 */
	private int downloadFormList(String url) throws Exception {

		// list of vars
		HttpResponse response;
		HttpEntity resEntityGet; // Http GET function
		HttpParams params = new BasicHttpParams();
		// Both the connect and read timeouts are 300000 ms (five minutes). With redirects off, a
		// 3xx answer comes back as its own code and is never written to the cache.
		HttpConnectionParams.setConnectionTimeout(params, 300000);
		HttpConnectionParams.setSoTimeout(params, 300000);
		HttpClientParams.setRedirecting(params, false);

		String mobileKey = CommonUtils.getInstance().getMobileKey(this.mCtx);


		// -- start of processing
		// build request header / http object
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		Log.d(t, url);
		// The device's mobile key is sent as the id query parameter; the one-argument
		// URLEncoder.encode uses the platform default charset.
		HttpGet httpget = new HttpGet(url + "?id=" + URLEncoder.encode(mobileKey));
		int responseCode = -1;
		try {
			response = httpclient.execute(httpget);
			resEntityGet = response.getEntity();

			// Get response data as xml string
			responseCode = response.getStatusLine().getStatusCode();

			// Only a 200 with a body overwrites the formsynclist.xml cache that getNewForm parses;
			// any other code leaves the previous file in place.
			if (responseCode == 200) {
				if (resEntityGet != null) {
					// write to cache
					FileUtils.createFolder(GlobalConstants.CACHE_PATH);
					File f = new File(GlobalConstants.CACHE_PATH + "formsynclist.xml");
					OutputStream os = new FileOutputStream(f);
					os.write(EntityUtils.toString(resEntityGet).getBytes());
					os.flush();
					os.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// Shutting down the connection manager releases the client's connections; failures
				// here are ignored so they cannot hide the result or the rethrown exception.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception ee) {

			}
		}
		Log.e(t, "Response code:" + responseCode);
		return responseCode;
	}
    
	/**
	 * Fetches one form described by a getNewForm array: url, project id, project name, form id,
	 * form name, form key, new-version marker, version. It writes the body through
	 * FormSynchronizerRunables on a separate thread, stores hint images from the saved text, and
	 * then changes the database under synchronized(this). It returns true only when a form row is
	 * created or its version is updated, and a 404 is raised as SocketTimeoutException.
	 */
	private boolean downloadFile(String[] form) throws Exception {

		boolean ret = false;
		String url = form[0];
		String projectid = form[1];
		String projectname = form[2]; 	
		String formid = form[3];
		String formname = form[4];
		String formkey = form[5];
		String newversion = form[6];
		String newversion_value = form[7];
		String recordName = form[8];
		
		// list of vars
		HttpResponse response;
		HttpEntity resEntityGet; // Http GET function
		HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(params, 300000);
		HttpConnectionParams.setSoTimeout(params, 300000);
		HttpClientParams.setRedirecting(params, false);

		CommonUtils.getInstance().getMobileKey(this.mCtx);

		// -- start of processing
		// build request header / http object
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		
		if(mUrl.contains("https") && !url.contains("https")) {
	        url = url.replace("http", "https");
		}
		
        Log.d(t, url);
        
		HttpGet httpget = new HttpGet(url);
				
        int responseCode = -1;
		try {
			response = httpclient.execute(httpget);

			resEntityGet = response.getEntity();

			responseCode = response.getStatusLine().getStatusCode();

			if (responseCode == 200) {
				if (resEntityGet != null) {					
					FormSynchronizerTask.FormSynchronizerRunables runUtils = new FormSynchronizerTask.FormSynchronizerRunables();
					FileUtils.createFolder(GlobalConstants.FORMS_PATH);
					
					// The file name is the sanitized form name cut to 200 characters. Existing
					// names get a numbered suffix: with "Survey.xml" taken the loop tries "Survey
					// 2.xml", then "Survey 3.xml", and so on.
					String filename = FileUtils.validateFileName(formname);
					if (filename.length() > 200)
						filename = filename.substring(0, 200);
					
					String path = GlobalConstants.FORMS_PATH + filename
							+ ".xml";
					File f = new File(path);
					int i = 2;
					while (f.exists()) {
						f = new File(GlobalConstants.FORMS_PATH + filename + " "
								+ i + ".xml");
						i++;
					}
					
					// For a new version, form[4] holds the existing form's stored path, placed
					// there by getNewForm, so the download lands in "<path>_newversion" next to it
					// and the numbered name is dropped.
					if (!newversion.equals("")) {
						path = formname;
						f = new File(path + "_newversion");
					}
					
					// Blocks until the writer thread finishes; mXFormData then holds the
					// downloaded form text.
					runUtils.flushFileUtils(f, resEntityGet);
					 
					downloadHintImage(this.mXFormData);
					
					FileDbAdapter fda = new FileDbAdapter(this.mCtx);
					fda.open();
					try {
						// Locking this task's monitor keeps the cancellation check and the
						// database changes from interleaving with listener callbacks, which lock
						// the same object.
						synchronized (this) {
							// For a new version, the old file is deleted and the downloaded one is
							// renamed into its place. If either step fails, the database is left
							// alone, ret stays false, and the "_newversion" file remains.
							if (!newversion.equals("")) {															
								if (this.isCancelled()) {
									ret = false;
									Log.e(t, "downloadFile Not update version form due to cancelled form" + formid + ",projectid: "+ projectid +",formkey: " +formkey);
								} else {
									// replace the old form file with the downloaded one
									if (new File(path).delete() && f.renameTo(new File(path))) {
										// delete the cached formdef file
										int slash = path.lastIndexOf("/") + 1;
										// The formdef name comes from the path, e.g.
										// "/d/forms/Survey.xml" gives slash after the last "/" and
										// afterext after the last ".", so FORMDEF_PATH +
										// "Survey.formdef" is deleted and no stale cached
										// definition is reused.
										int afterext = path.lastIndexOf(".") + 1;
										File formDefFile = new File(GlobalConstants.FORMDEF_PATH + path.substring(slash, afterext - 1) + ".formdef");
										if (formDefFile.exists() && !formDefFile.delete()){
											Log.i(t, "downloadFile cannot delete formdef: " + formDefFile.getAbsolutePath());
										}
										
										// Success is a positive row count from updateFormVersion;
										// only then does ret become true and are the instances
										// processed.
										if (fda.updateFormVersion(projectid, formid, formkey, newversion_value, path) > 0){
											ret = true;
											Log.i(t, "downloadFile update version form: " + formname + ", version: " +newversion_value );
											
											// Update form instance version
											Cursor c = fda.fetchInstanceByProjectFormKey(projectid, formid, formkey);
											try {
												// Walks every saved instance of this form from the
												// cursor's current row until isAfterLast. Each
												// instance's ".xmlorg" copy, e.g. "/i/rec1.xmlorg"
												// for "/i/rec1.xml", is replaced with the new form,
												// and its formdef is dropped.
												while (!c.isAfterLast()) {															
													String instanceProjectId = c.getString(c.getColumnIndex("project_id"));
													String instanceFormId = c.getString(c.getColumnIndex("form_id"));
													String instanceFormKey = c.getString(c.getColumnIndex("form_key"));
													String formPath = c.getString(c.getColumnIndex("path"));
													
													afterext = formPath.lastIndexOf(".") + 1;
													File instanceDefFile = new File(formPath.substring(0, afterext - 1) + ".xmlorg");
													// The copy happens only if an old xmlorg existed and
													// was deleted; an instance without one is logged and
													// keeps its old version in the database.
													if (instanceDefFile.delete() && FileUtils.copyFile(new File(path), instanceDefFile)) {
														File formDefFile2 = new File(formPath.substring(0, afterext - 1) + ".formdef");															
														if (formDefFile2.exists() && !formDefFile2.delete()){
															Log.e(t, "downloadFile cannot delete formdef: " + formDefFile2.getAbsolutePath());
														}
														
														// Always empty file path for new version
														if (fda.updateFormVersion(instanceProjectId, instanceFormId, instanceFormKey, newversion_value, null) > 0) {
															Log.i(t, "downloadFile update version instance: " + formPath +", version: " +newversion_value);																									
														} else  {
															Log.e(t, "downloadFile FAILED update version instance: " + formPath + ", version: " + newversion_value );																								
														}
													} else {															
														Log.e(t, "downloadFile Not update version form due to problem in delete/rename instance: " + formPath + ", version: " +newversion_value );
													}															
													
													c.moveToNext();
												}
											} finally{
												if (c != null && !c.isClosed()){
													c.close();
												}
											}	
										} else {
											Log.e(t, "downloadFile FAILED update version form: " + formname + ", version: " +newversion_value );																							
										}														
									} else { 
										ret = false;
										Log.e(t, "downloadFile Not update version form due to problem in delete/rename form: " + formname + ", version: " +newversion_value );
									}
								}								
							} else {	
								// For a form that is not a new version, a row is created only when
								// none exists for this project, form and key and the task has not
								// been cancelled; a duplicate gives false, and the downloaded file
								// stays on disk.
								Cursor c = fda.fetchFormByProjectFormKey(projectid, formid,  formkey);
								try {
									// When the context is an Activity, the cursor is tied to its
									// lifecycle while in use and released again before the finally
									// closes it.
									if (this.mCtx instanceof Activity) ((Activity) this.mCtx).startManagingCursor(c);
									
									if (c.getCount() == 0){
										if (!this.isCancelled()) {															
											fda.createForm(f.getAbsolutePath(), formid, formname, projectid, projectname, formkey,newversion_value,recordName);
											ret = true;
											Log.i(t, "Added form : formid: "+ formid + ",projectid: " + projectid + ",formkey: " + formkey + ", version: " +newversion_value);		
										} else {
											ret = false;
											Log.e(t, "Not add form due to cancelled form" + formid + ",projectid: "+ projectid +",formkey: " +formkey +", version: " +newversion_value );
										}	
									} else {
										ret = false;
										Log.e(t, "Not add form due to duplicated form" + formid + ",projectid: "+ projectid +",formkey: " +formkey +", version: " +newversion_value );
									}
									if (this.mCtx instanceof Activity) ((Activity) this.mCtx).stopManagingCursor(c);
								} finally {
									c.close();
								}
							} //end if download
						} //end synchronized
					} finally {
						fda.close();
					}
				} //end if resEntity not null
			} else if (responseCode == 404) {
				// A 404 is turned into SocketTimeoutException, which doInBackground maps to result
				// "2".
				throw new SocketTimeoutException();
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				httpclient.getConnectionManager().shutdown();
			} catch (Exception ee) {

			}
		}
		Log.e(t, "Response code:" + responseCode);
		return ret;

	}

	/**
	 * Fetches the form list with a plain URLConnection and copies the body to the same
	 * formsynclist.xml cache in 1024-byte blocks. It returns true when the copy completes, and
	 * every error propagates to the caller.
	 */
	private boolean downloadFormList2(String url) throws Exception {

		URL u = null;
		try {
			String mobileKey = CommonUtils.getInstance().getMobileKey(this.mCtx);

			u = new URL(url + "?id=" + URLEncoder.encode(mobileKey));
			Log.d(t, url);

		} catch (MalformedURLException e1) {
			throw e1;
		}

		try {
			URLConnection c = u.openConnection();

			// 5 * 60 * 1000 = 300000 ms, the same five-minute limits the HttpClient variants use.
			c.setConnectTimeout(5 * 60 * 1000);
			c.setReadTimeout(5 * 60 * 1000);

			InputStreamReader isr = new InputStreamReader(c.getInputStream(),
					"UTF-8");

			InputStream is = c.getInputStream();

			FileUtils.createFolder(GlobalConstants.CACHE_PATH);
			File f = new File(GlobalConstants.CACHE_PATH + "formsynclist.xml");

			OutputStream os = new FileOutputStream(f);
			byte buf[] = new byte[1024];
			int len;
			// The loop ends when read returns -1 at end of stream, or 0.
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			os.flush();
			os.close();
			is.close();
		} catch (IOException e) {
			throw e;
		}
		return true;

	}

	/**
	 * Copies a form body through URLConnection to a uniquely numbered file in the forms folder and
	 * registers it with an empty version and record name, without checking for an existing row or
	 * a new version.
	 */
	private boolean downloadFile2(String[] form) throws Exception {

		String url = form[0];
		String projectid = form[1];
		String projectname = form[2]; 	
		String formid = form[3];
		String formname = form[4];
		String formkey = form[5];

		URL u = null;

		try {
			u = new URL(url);
		} catch (MalformedURLException e1) {
			throw e1;
		}
		try {
			URLConnection c = u.openConnection();
			c.setConnectTimeout(5 * 60 * 1000);
			c.setReadTimeout(5 * 60 * 1000);
			InputStream is = c.getInputStream();
			FileUtils.createFolder(GlobalConstants.FORMS_PATH);

			String filename = FileUtils.validateFileName(formname);
			if (filename.length() > 200)
				filename = filename.substring(0, 200);
			
			String path = GlobalConstants.FORMS_PATH + filename + ".xml";
			File f = new File(path);
			int i = 2;
			while (f.exists()) {
				f = new File(GlobalConstants.FORMS_PATH + filename + " " + i
						+ ".xml");
				i++;
			}

			OutputStream os = new FileOutputStream(f);
			byte buf[] = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			os.flush();
			os.close();
			is.close();
			FileDbAdapter fda = new FileDbAdapter(this.mCtx);
			fda.open();
			fda.createForm(f.getAbsolutePath(), formid, formname, projectid, projectname, formkey, "", "");
			Log.i(t, "Added form : formid: "+ formid + ",projectid: " + projectid + ",formkey: " + formkey);
			fda.close();
		} catch (IOException e) {
			throw e;
		}
		return true;
	}

	/**
	 * Runs on the UI thread after doInBackground and forwards its list; nothing happens when no
	 * listener is set.
	 */
	protected void onPostExecute(ArrayList<String> value) {
		synchronized (this) {
			if (this.mStateListener != null) {
				mStateListener.downloadingComplete(value);
			}
		}
	}

	/**
	 * After cancel the listener receives the single code RESULT_SKIP instead of the list
	 * doInBackground would have returned.
	 */
	protected void onCancelled() {
		synchronized (this) {
			if (this.mStateListener != null) {
				ArrayList<String> result = new ArrayList<String>();
				result.add(RESULT_SKIP);
				mStateListener.downloadingComplete(result);
			}
		}
	}

	/**
	 * The number of values picks the callback. Two values go to form progress; four go to record
	 * progress from indices 2 and 3; any other count goes to lookup progress from indices 4 and 5.
	 * For example, publishProgress(0,0,0,0,9,99) calls progressLookupUpdate(9,99).
	 */
	protected void onProgressUpdate(Integer... values) {
		synchronized (this) {
			if (this.mStateListener != null) {
				if (values.length == 2) {
					mStateListener.progressFormUpdate(values[0], values[1]);
				} else if (values.length == 4) {
					mStateListener.progressRecordUpdate(values[2], values[3]);
				} else { 
					mStateListener.progressLookupUpdate(values[4], values[5]);
				}
			}
		}
	}

	/**
	 * This context serves for database adapters, shared preferences, the mobile key and cursor
	 * management, so it must be set before any download method runs.
	 */
	public void setGlobalContext(Context ctx) {
		this.mCtx = ctx;
	}
	/**
	 * set the state listener for this task
	 * 
	 * @param sl
	 */
	public void setSynchronizerListener(FormAndRecordDownloaderListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}
	
	/**
	 * Does nothing.
	 * 
	 * @param sl
	 */
	public void setSynchronizerListener2(FormDownloaderListener sl) {
		synchronized (this) {
		}
	}
	
	/**
	 * Returns the live list, not a copy. It is null before any list is parsed, and after
	 * downloadOneForm it holds only that form's entry.
	 */
	public ArrayList<String[]> getAllDownloadedForm(){
		return allForms;
	}
	
	/**
	 * Parses the cached list, in which each form element carries url, projectId, projectName,
	 * formId and formKey, plus optional lookupUrls and recordName, and its text is the form name.
	 * It returns arrays for forms missing from the database and for forms whose url version
	 * differs. It also updates changed project and record names in place. A missing or unparsable
	 * file yields an empty list and leaves allForms as it was.
	 */
	private ArrayList<String[]> getNewForm() {
		ArrayList<String[]> newForms = new ArrayList<String[]>();

		File file = new File(GlobalConstants.CACHE_PATH + "formsynclist.xml");

		if (file.exists()) {
			FileDbAdapter fda = new FileDbAdapter(this.mCtx);
			fda.open();		
			Document xml = null;
			try {
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					// A parse failure is only printed; xml stays null, so no forms are returned.
					xml = db.parse(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (xml != null) {
					NodeList elements = xml.getElementsByTagName("form");
					int len = elements.getLength();
	
					// loop on forms
					String url, formname, formid, projectid, formKey, projectname, recordName;
					String lookupUrls;
					// allForms is rebuilt only once the document parsed, even if it contains no
					// form elements.
					this.allForms = new ArrayList<String[]>();
					for (int i = 0; i < len; i++) {
						// A missing required attribute throws inside this per-element try, so that
						// element alone is skipped and its index logged.
						try{
							Node n = elements.item(i); 
							NamedNodeMap nNodeMap = n.getAttributes();
							url = nNodeMap.getNamedItem("url").getNodeValue();
							projectid = nNodeMap.getNamedItem("projectId").getNodeValue();
							projectname = nNodeMap.getNamedItem("projectName").getNodeValue();
							formid = nNodeMap.getNamedItem("formId").getNodeValue();
							formKey = nNodeMap.getNamedItem("formKey").getNodeValue();
							lookupUrls = "";
							if (nNodeMap.getNamedItem("lookupUrls") != null){
								lookupUrls = nNodeMap.getNamedItem("lookupUrls").getNodeValue();
							}
							
							recordName = "";
							if (nNodeMap.getNamedItem("recordName") != null){
								recordName = nNodeMap.getNamedItem("recordName").getNodeValue();
							} 
														
							formname = "";
							if (n.getChildNodes().getLength() > 0) {
								for (int k = 0; k < n.getChildNodes().getLength(); k++) {
									formname = formname
											+ n.getChildNodes().item(k)
													.getNodeValue();
								}
							}
														
							// Elements with an empty projectId or formId are left out of both
							// newForms and allForms.
							if ((projectid != null && !projectid.equals(""))
									&& (formid != null && !formid.equals(""))) {
								//save all form to process for checking which lookup table is obsolete
								this.allForms.add(new String[] {projectid, formid, lookupUrls});
								
								Cursor c = fda.fetchFormByProjectFormKey(projectid, formid, formKey);
								try{
									if (this.mCtx instanceof Activity) ((Activity) this.mCtx).startManagingCursor(c);
									// no form found in database so its a new file;
									if (c.getCount() == 0) {	
										// The version is everything after the first "version=",
										// matched case-insensitively, e.g. "f?id=5&Version=12"
										// gives "12", while "f?version=3&x=1" gives "3&x=1".
										String formVersion = "";
										if (url.toLowerCase().indexOf("version=") != -1){
											formVersion = url.substring(url.toLowerCase().indexOf("version=") + 8);
										}
										// An empty string at index 6 marks a plain new form for
										// downloadFileN.
										newForms.add(new String[] { url, projectid, projectname, formid, formname, formKey, "", formVersion , recordName});
									} else {
										String projectCurrName = c.getString(c.getColumnIndex("project_name"));
										// An existing form whose project name changed on the
										// server gets it rewritten for the whole project.
										if (!projectname.equals(projectCurrName)){
											int iCount = fda.updateProjectName(projectid, projectname);
											Log.i(t, "updateProjectName: " + projectname + ", count :" + iCount);
										}
										String formCurrVersion = c.getString(c.getColumnIndex("form_version"));
										String currentRowId = c.getString(c.getColumnIndex("_id"));
										
										// the form version is given by the "version=" parameter of the url
										if (url.toLowerCase().indexOf("version=") != -1){
											String formVersion = url.substring(url.toLowerCase().indexOf("version=") + 8);
											
											// Versions are compared as plain strings. On a
											// mismatch the stored file path replaces the name, so
											// downloadFileN writes next to the existing file and
											// then swaps it in.
											if (!formVersion.equals(formCurrVersion)){
												formname = c.getString(c.getColumnIndex("path"));
												
												Log.i(t, "getNewForm: hash: " + c.getString(c.getColumnIndex("hash")));
												
												// new version found, mark it as a newer version to handle it with different logic
												newForms.add(new String[] { url, projectid, projectname, formid, formname, formKey, "new version" , formVersion, formVersion , recordName});
											}
										} 
												
										String recordCurrName = c.getString(c.getColumnIndex("form_record_name"));							
										// A missing recordName attribute counts as "" and
										// overwrites a stored non-empty record name.
										if (!recordName.equals(recordCurrName)){
											int iCount = fda.updateRecordName(projectid, formid, formKey, recordName);
											Log.i(t, "updateRecordName: " + recordName + ", count :" + iCount);
										}
									}
									if (this.mCtx instanceof Activity)  ((Activity) this.mCtx).stopManagingCursor(c);
								}finally{
									c.close();
								}
							}
						}catch(Exception e){
							Log.e(t, "Loading form error at " + i);
						}
					}
				}
			} finally {
				fda.close();
			}
		}
		return newForms;
	}
	
	/**
	 * For each allForms entry, parses its lookupUrls into a table of url to value array. value[0]
	 * names the table and CSV file, value[1] is saved in preferences, and value[2] selects
	 * "facings", "manually" or a download. Each CSV is imported row by row into "_lookuptemp"
	 * inside a transaction and then swapped in for table value[0]. With bCleanUp, CSV files in
	 * POPULATE_PATH whose names are not in allLookupTableId are deleted.
	 */
	private void downloadLookupFile(boolean bCleanUp) throws Exception{
		// loop all form url
		Vector<String> allLookupTableId = new Vector<String>();
		for (String [] item : this.allForms){
			if (this.isCancelled() || this.bCancelLookup){
				Log.e(t, "downloadLookupFile cancelled at loop on all forms");
				break;
			}
			
			//projectid, formid, lookupUrls
			String lookupUrls = item[2];
			// Preference edits for one form's tables are collected and committed once after its
			// tables are processed.
			SharedPreferences settings = this.mCtx.getSharedPreferences("lookup pref name", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			Hashtable<String, String[]> lookupTables = new Hashtable<String, String[]>();
			
			// Besides filling lookupTables, this call adds table ids to allLookupTableId, the list
			// the final cleanup compares file names against.
			LookupUtils.getInstance().parseLookupUrls(this.mCtx, lookupUrls, lookupTables, allLookupTableId);
			
			//loop all lookuptables
			Enumeration<String> keys = lookupTables.keys();
			while(keys.hasMoreElements()){
				if (this.isCancelled() || this.bCancelLookup){
					Log.e(t, "downloadLookupFile cancelled at loop on url list");
					break;
				}
				Object key = keys.nextElement();
				String lookupUrl = (String)key;
				String [] value = lookupTables.get(key);
				
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 300000);
				HttpConnectionParams.setSoTimeout(params, 300000);
				HttpClientParams.setRedirecting(params, false);

				DefaultHttpClient httpclient = new DefaultHttpClient(params);
				
				FileDbAdapter fda = new FileDbAdapter(this.mCtx);
				fda.open();
				
				// Errors, missing files, unknown hosts, bad urls and negative array sizes are
				// logged, and the next table is tried. Socket timeouts, other socket errors and
				// any other exception stop the whole lookup step and reach the caller. The finally
				// closes the adapter even on continue or break.
				try {
					if (lookupUrl != null) {		
						String lookupPath = "";
						
						if (lookupUrl.trim().equals("")) continue;
						
						Log.i(t, "downloadLookupFile url: " + key + ", value: " + value[0] + ", " + value[1] + ", " + value[2] );
	
						// throws MalformedURLException on a bad url
						new URL(lookupUrl);
	
						int responseCode = -1;					
						
						// The CSV path is POPULATE_PATH + value[0] + ".csv"; "manually" tables are
						// not downloaded and import whatever file is already there.
						lookupPath = GlobalConstants.POPULATE_PATH + value[0] + ".csv";
						// Facings tables only get their captions refreshed, with no download or
						// import.
						if (value[2].equals("facings")){
							LookupUtils.getInstance().updateFacingsCaptions(this.mCtx, lookupUrl, value[0]);
							continue;
						} else if (!value[2].equals("manually")){					
							// Six zero values reach progressLookupUpdate(0,0), resetting the
							// lookup progress before the download.
							this.publishProgress(0,0,0,0,0,0);
							
							if (this.isCancelled() || this.bCancelLookup){
								Log.e(t, "downloadLookupFile cancelled at downloading lookup file 1");
								break;
							}
							
							responseCode = downloadSequenceLookupFile(lookupUrl, value[0]);									
							
							// Any code other than 200, including -1 when no chunk arrived or the
							// file was empty, skips this table and keeps the existing table and
							// CSV.
							if (200 != responseCode) {// Server Response Error code
								Log.e(t, "downloadLookupFile response: " + responseCode);
								
								if (this.isCancelled() || this.bCancelLookup){
									Log.e(t, "downloadLookupFile cancelled at downloading lookup file 1B");
									break;
								}
								continue;
							}	
							
							if (this.isCancelled() || this.bCancelLookup){
								Log.e(t, "downloadLookupFile cancelled at downloading lookup file 2");
								break;
							}					
						}	
						
						// Lookup progress is published every 10 CSV records and once more at the
						// last line.
						final int ONE_TIME = 10;
						int totalRow = 0;
						int count = 0;
						String tableName = "_lookuptemp";
						String [] columnNames = null;
						
						LineNumberReader lnr = new LineNumberReader(new FileReader(new File(lookupPath)));
						// Skipping to the end makes getLineNumber count the line terminators, e.g.
						// a header plus 99 rows, each ending in a newline, gives totalRow 100.
						lnr.skip(Long.MAX_VALUE);
						Log.i(t, "downloadLookupFile line count: " + lnr.getLineNumber());
						totalRow = lnr.getLineNumber();
						lnr.close();						
						
						BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(lookupPath))));
						CSVReader reader = new CSVReader(br);
						try{								
							fda.BeginTransaction();
							while(true) {			
								count++;
								String[] record = reader.readNext();
								if (record != null) {
									// The first record is the header, and it defines the temp
									// table's columns; each later record is inserted together with
									// that header.
									if (count == 1){
										columnNames = record;
										
										//create table dynamically
										fda.createLookupTable(tableName, columnNames);										
									} else {									
										List <String[]> recordTmp = new ArrayList<String[]>();
										recordTmp.add(columnNames);
										recordTmp.add(record);
										fda.createLookupRecords(tableName, recordTmp);										
										
										if (count % ONE_TIME == 0 || count == totalRow){
									    	// Progress counts data rows without the header, e.g.
									    	// count 10 reports 9 of 99.
									    	this.publishProgress(0,0,0,0,count -1,totalRow -1);									    	
									    }
										
										// A lookup cancel mid-import drops the temp table, deletes
										// a downloaded CSV (a manual one is kept) and leaves the
										// loop; the commit below still runs.
										if (this.bCancelLookup) {
											Log.e(t, "downloadLookupFile cancelled at: " + count);
											fda.dropTable(tableName);
											if (!value[2].equals("manually")) {
												new File(lookupPath).delete();
											}
											break;
										}										
									}
								} else {
									break;
								}						
							}
							
							Log.i(t, "downloadLookupFile createLookupRecords total: " + (totalRow-1));
							fda.CommitTransaction();												
						}finally{
							// EndTransaction runs even when reading or inserting throws before the
							// commit.
							fda.EndTransaction();
						}
						
						// The swap drops the old value[0] table and renames the temp table. Only
						// when both succeed are value[1] and the CSV's last-modified time saved
						// under value[0] and value[0] + "_last_modified".
						if (this.bCancelLookup) {
							Log.e(t, "downloadLookupFile cancelled 1!");
						} else if (fda.dropTable(value[0]) && fda.renameTable(tableName, value[0])) {
							// replace the old lookup table and update preference
							editor.putString(value[0], value[1]);
							editor.putLong(value[0] + "_last_modified", new File(lookupPath).lastModified());
							if (lookupUrl.contains("facings=true")) {
								LookupUtils.getInstance().updateFacingsCaptions(this.mCtx, lookupUrl,value[0]);
							}
						}
					}
				} catch (Error e) {
					Log.e(t, "downloadLookupFile Error: ");
					e.printStackTrace();
				} catch (FileNotFoundException ff){
					Log.e(t, "downloadLookupFile FileNotFoundException !");
				} catch (UnknownHostException ff){
					Log.e(t, "downloadLookupFile UnknownHostException !");
				} catch (MalformedURLException ff){
					Log.e(t, "downloadLookupFile MalformedURLException !");
				} catch (NegativeArraySizeException ff){
					Log.e(t, "downloadLookupFile NegativeArraySizeException !");
				} catch (SocketTimeoutException ff){
					Log.e(t, "downloadLookupFile SocketTimeoutException !");
					throw ff;
				} catch (SocketException ff){
					Log.e(t, "downloadLookupFile SocketException !");
					throw ff;
				}catch (Exception e) {
					Log.e(t, "downloadLookupFile Exception !");
					e.printStackTrace();
					throw e;
				} finally {
					try {
						fda.close();
						httpclient.getConnectionManager().shutdown();							
					} catch (Exception ee) {
						
					}	
				}	//end try
			}//end while key		
			// Committed after every form, including after a table loop that broke on cancel.
			editor.commit();
			
			if (this.bCancelLookup) {
				Log.e(t, "downloadLookupFile cancelled 2!");
				break;
			}
		}//end for
		//delete obsolete lookup table
		if (!this.bCancelLookup && bCleanUp) {
			ArrayList<String> populateFiles = FileUtils.getFilesAsArrayList(GlobalConstants.POPULATE_PATH);
			
			if(populateFiles != null){
				for(String populateFile: populateFiles){
					if(!allLookupTableId.contains(populateFile)){
						if(!(new File(populateFile)).delete()){
							Log.i(t, "downloadLookupFile failed to delete obsolete file: " +populateFile);
						}else{
							Log.i(t, "downloadLookupFile delete obsolete file: " +populateFile);
						}
					}
				}			
			}
		}
	}
	
	/**
	 * Parses a form's XML with external entities disabled. For each bind element with a non-blank
	 * hintlink, it downloads the image, decodes it, and stores a full image and a thumbnail keyed
	 * by the MD5 of the link. Parse failures only log and return; per-image failures follow the
	 * same catch rules as the lookup download.
	 */
	private void downloadHintImage(String xml) throws Exception{
		NodeList bindList;
		try{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			InstanceUploaderTask.disableExternalEntities(builderFactory);
			DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();

			Document docRoot = docBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

			bindList = docRoot.getElementsByTagName("bind");
			if (bindList == null)
				return;
		}catch (Exception e) {
			Log.i(t, "downloadHintImage error: ");
			e.printStackTrace();
			return;
		}

		for (int i = 0; i < bindList.getLength(); ++i) {
			try{
			Element node = (Element) bindList.item(i);
			String hintLink = node.getAttribute("hintlink");
			if (hintLink != null && !hintLink.trim().equals("")) {
				Log.i(t, "downloadHintImage download url:" + hintLink);
				
				URL url = new URL(hintLink);	
				int length = ((HttpURLConnection)url.openConnection()).getContentLength();
				InputStream is = (InputStream)url.getContent();					
				
				// The buffer is sized from Content-Length; an unknown length of -1 throws
				// NegativeArraySizeException, which the catch below logs before moving to the next
				// bind.
				byte [] imageData = new byte[length];
				int read = 0;
				// Reads go in blocks of about one hundredth of the length, e.g. 5000 bytes are
				// read 50 at a time, and the last block takes the remainder.
				int buffersize = (int)Math.ceil(length / (double)100);
				while (read < length) {
					if(length < buffersize){
		                read += is.read(imageData, read, length);
		            }
					else if((length - read) <= buffersize) {
		               // Read the last block
		               read += is.read(imageData, read, (length - read));
		            } else {
		               // Read the next block
		               read += is.read(imageData, read, buffersize);
		            }
		 
				}
				Bitmap bitmap = CommonUtils.getInstance().decodeByteArray(imageData, length);
				if (bitmap != null){
					// Hashing the link gives every url one fixed storage key, so a later download
					// of the same link overwrites the stored image.
					String md5Str = HintImageView.getMd5Hash(hintLink);
					
					HintImageView.setHintImage(this.mCtx, bitmap, md5Str);
					HintImageView.setHintImageThumbnail(this.mCtx, bitmap, md5Str);
					
					bitmap.recycle();
				} 
				
				is.close();
			}
			}catch(Error e){
				Log.e(t,"downloadHintImage Error: ");
				e.printStackTrace();
			}catch(FileNotFoundException e){
				Log.e(t,"downloadHintImage FileNotFoundException !");
			}catch(UnknownHostException e){
				Log.e(t,"downloadHintImage UnknownHostException !");
			}catch(MalformedURLException e){
				Log.e(t,"downloadHintImage MalformedURLException !");
			}catch(NegativeArraySizeException e){
				Log.e(t,"downloadHintImage NegativeArraySizeException !");
			}catch(SocketTimeoutException e){
				Log.e(t,"downloadHintImage SocketTimeoutException !");
				throw e;
			}catch(SocketException e){
				Log.e(t,"downloadHintImage SocketException !");
				throw e;
			}catch(Exception e){
				Log.e(t,"downloadHintImage Exception !");
				e.printStackTrace();
				throw e;
			}
		}
			
	}
	
	/**
	 * Runs only when Config.isDispatchDataReady() is true. It derives the record list url by
	 * replacing a trailing "formList", e.g. ".../formList" becomes ".../recordList", downloads
	 * that list through CommonUtils, and then fetches each record with four-value progress. It
	 * appends to result: "2" or "0" for a non-200 list code, then "1", the success count and the
	 * record total. Caught failures append "4", "2" or "0" instead, and a missing file appends
	 * "1","0".
	 */
	public void downloadDispatchData(ArrayList<String> result) {
		if (Config.isDispatchDataReady()){
			// This local shadows the field; a null field or one not ending in "formList" skips the
			// download and appends "1", the count and "0".
			String mUrl = this.mUrl != null ? this.mUrl.replaceAll("formList$", "recordList") : null;
		
			Log.i(t, "downloadDispatchData - url: " + mUrl);
			ArrayList<String[]> newRecords = null;
	
			try {
				if (mUrl != null && mUrl.endsWith("recordList")) {									
					CommonUtils.setGlobalContext(this.mCtx);
					int responseCode = CommonUtils.getInstance().downloadDispatchListN(mUrl, this);
					if (responseCode == 200){
						// Element 1 of what getNewRecord(false) returns is taken as the records to
						// fetch.
						newRecords = CommonUtils.getInstance().getNewRecord(false).get(1);
						for (String[] record : newRecords) {
							if (this.isCancelled()) {
								break;
							}
							// Four values go to progressRecordUpdate(values[2], values[3]), e.g. 1
							// of 5 for the first record.
							this.publishProgress(0,0,this.successDispatchCount + 1, newRecords.size());
							
							if (CommonUtils.getInstance().downloadFileN(record, mUrl, this)) {
								this.successDispatchCount++;
							}
		
							if (this.isCancelled()) {
								break;
							}
						}		
					}else if (responseCode == 404) {
						result.add("2");
					} else {
						result.add("0");
					}
				}
				
				//Add result
				result.add("1");
				result.add(String.valueOf(this.successDispatchCount));
				if (newRecords != null)
					result.add(String.valueOf(newRecords.size()));
				else
					result.add("0");
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				result.add("4");
			} catch (SocketTimeoutException e) {
				result.add("2");
			} catch (FileNotFoundException e) {
				// File not found !
				Log.e(t, "downloadDispatchData there is no dispatch record!");
				// A missing file is treated as having no dispatch records rather than as a
				// failure.
				result.add("1");
				result.add("0");
			} catch (Exception e) {
				e.printStackTrace();
				result.add("0");
			}
		}
	}
	
	/**
	 * Delegates to CommonUtils with this task as listener, so the HTTP code arrives through
	 * setResponseCode and cancellation can be read from isDownloadCancelled.
	 */
	private boolean downloadFileToTemp(String downloadUrl, String storageFullPath) throws Exception {		
		boolean result = CommonUtils.getInstance().downloadFileToTemp(downloadUrl, storageFullPath, this);
		
		return result;
	}
	
	/**
	 * Last code reported through setResponseCode; downloadSequenceLookupFile reads it right after
	 * each chunk download.
	 */
	private int downloadResponseCode;
	
	@Override
	public void setResponseCode(int responseCode){
		this.downloadResponseCode = responseCode; 
	}
	
	
	 /**
	  * Writes the form list to CACHE_PATH + "formsynclist.xml" through downloadFileToTemp. It
	  * returns 200 when that call returns true and -1 otherwise, ignoring downloadResponseCode;
	  * exceptions are logged and rethrown.
	  */
	 public int downloadFormListN(String formListUrl) throws Exception {
				String mobileKey = CommonUtils.getInstance().getMobileKey(this.mCtx);
				String downloadUrl = formListUrl + "?id=" + URLEncoder.encode(mobileKey);

				Log.i(t, "downloadFormListN url: " + formListUrl);

				int responseCode = -1;
				boolean downloaded;
				try {
					FileUtils.createFolder(GlobalConstants.CACHE_PATH);
					String storagePath = GlobalConstants.CACHE_PATH + "formsynclist.xml";
					
					downloaded = downloadFileToTemp(downloadUrl, storagePath);
				} catch (Exception e) {
					Log.e(t, "downloadFormListN error :");
					e.printStackTrace();
					throw e;
				} 

				if (downloaded)
					responseCode = 200;					
				
				Log.i(t, "downloadFormListN Response code:" + responseCode);
				
				return responseCode;
			}
	 
	/**
	 * Writes an HTTP entity's body to a file on a new thread while the calling thread waits on
	 * stick, and keeps the body text in the outer mXFormData.
	 */
	public class FormSynchronizerRunables {
		
	     /**
	      * 1024 * 1024 * 100 = 104857600 bytes of requested stack; the Thread constructor treats
	      * stackSize as a hint the platform may ignore.
	      */
	     private final  int STACK_SIZE = 1024 * 1024 * 100;
		
		File flushFile = null;
		/**
		 * Monitor the worker notifies in its finally, so the caller is released even after an
		 * exception or error in the write.
		 */
		Object stick = new Object();
		FileInputStream fis = null;	
		HttpEntity resEntityGet = null;
		
		Runnable flushFileRunable = new Runnable() {
		        public void run() {
		        	try {		
		        		OutputStream os = new FileOutputStream(flushFile);											
						// The whole entity is read into one String and written with the platform
						// default charset.
						mXFormData = EntityUtils.toString(resEntityGet);
						os.write(mXFormData.getBytes());						
						os.flush();
						os.close();
						
						Log.i("FormSynchronizerRunables","flushFileRunable successfully !!");
				    } catch (OutOfMemoryError e) {
				            e.printStackTrace();
				    } catch (StackOverflowError e) {
				    	e.printStackTrace();
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }  
				    finally {
				        synchronized(stick) {
				            stick.notify();
				        }
				   }
		      }
		   };	 
		 
		public void flushFileUtils(File file, HttpEntity resEntityGet) {
			ThreadGroup groupA = new ThreadGroup("my group");
			// Fields are set before start, so the worker thread sees this file and entity.
			this.flushFile = file;
			this.resEntityGet = resEntityGet;
			Thread t = new Thread(groupA, flushFileRunable, "flushFileUtils", STACK_SIZE);
			t.start();	
			Log.i("FormSynchronizerRunables","flushFileUtils start");
			try {
	           	synchronized(stick) {
	                // The caller stays blocked here until the worker's notify.
	                stick.wait();
	                Log.i("FormSynchronizerRunables","flushFileUtils end");
	           	}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 
	 
	 
	/**
	 * Like downloadFile, but the url goes straight into the target file through
	 * downloadFileToTemp. The file is then read back for hint images, and each instance row is
	 * updated by its row id. It returns true only when a form row is created or its version
	 * updated, and false when the download returns false. Exceptions are rethrown after the
	 * finally closes the adapter.
	 */
	private boolean downloadFileN(String [] form) throws Exception {
		boolean ret = false;

		String url = form[0];
		String projectid = form[1];
		String projectname = form[2]; 	
		String formid = form[3];
		String formname = form[4];
		String formkey = form[5];
		String newversion = form[6];
		String newversion_value = form[7];
		String recordName = form[8];
		
		// use https when the server url does
		if(mUrl.contains("https") && !url.contains("https")) {
	        url = url.replace("http", "https");
		}
		
		Log.d(t, "downloadFileN url: " + url);
	
		FileDbAdapter fda = new FileDbAdapter(this.mCtx);
		fda.open();
		try{

			FileUtils.createFolder(GlobalConstants.FORMS_PATH);
			
			String filename = FileUtils.validateFileName(formname);
			if (filename.length() > 200)
				filename = filename.substring(0, 200);
			
			String path = GlobalConstants.FORMS_PATH + filename
					+ ".xml";
			File f = new File(path);
			int i = 2;
			while (f.exists()) {
				f = new File(GlobalConstants.FORMS_PATH + filename + " "
						+ i + ".xml");
				i++;
			}
			
			// A new version goes to "<existing path>_newversion", e.g.
			// "/d/forms/Survey.xml_newversion".
			if (!newversion.equals("")) {
				path = formname;
				f = new File(path + "_newversion");
			}
			
			// If the download fails, every step below is skipped and ret stays false.
			if (this.downloadFileToTemp(url, f.getAbsolutePath())){
				byte [] content = FileUtils.getFileAsBytes(f);
				// The saved form is decoded with the platform default charset before its hint
				// links are read.
				String formData = new String(content);
				this.downloadHintImageN(formData);
			
				synchronized (this) {
					if (!newversion.equals("")) {												
						if (this.isCancelled()) {
							ret = false;
							Log.e(t, "downloadFileN Not update version form due to cancelled form" + formid + ",projectid: "+ projectid +",formkey: " +formkey +", version: " +newversion_value );
						} else {
							// replace the old form file with the downloaded one
							if (new File(path).delete() && f.renameTo(new File(path))) {
								// delete the cached formdef file
								int slash = path.lastIndexOf("/") + 1;
								// Same formdef derivation as downloadFile: "/d/forms/Survey.xml"
								// maps to FORMDEF_PATH + "Survey.formdef", which is deleted if
								// present.
								int afterext = path.lastIndexOf(".") + 1;
								File formDefFile = new File(GlobalConstants.FORMDEF_PATH + path.substring(slash, afterext - 1) + ".formdef");
								if (formDefFile.exists() && !formDefFile.delete()){
									Log.i(t, "downloadFileN cannot delete formdef: " + formDefFile.getAbsolutePath());
								}
								
								if (fda.updateFormVersion(projectid, formid, formkey, newversion_value, path) > 0){
									ret = true;
									Log.i(t, "downloadFileN update version form: " + formname + ", version: " +newversion_value );
									
									// Update form instance version
									Cursor c = fda.fetchInstanceByProjectFormKey(projectid, formid, formkey);
									try {
										while (!c.isAfterLast()) {															
											c.getString(c.getColumnIndex("project_id"));
											c.getString(c.getColumnIndex("form_id"));
											c.getString(c.getColumnIndex("form_key"));
											String formPath = c.getString(c.getColumnIndex("path"));
											
											afterext = formPath.lastIndexOf(".") + 1;
											File instanceDefFile = new File(formPath.substring(0, afterext - 1) + ".xmlorg");
											// The instance's old ".xmlorg" must exist and be
											// deleted before the new form is copied there;
											// otherwise that instance is logged and left at its
											// old version.
											if (instanceDefFile.delete() && FileUtils.copyFile(new File(path), instanceDefFile)) {
												File formDefFile2 = new File(formPath.substring(0, afterext - 1) + ".formdef");															
												if (formDefFile2.exists() && !formDefFile2.delete()){
													Log.e(t, "downloadFileN cannot delete formdef: " + formDefFile2.getAbsolutePath());
												}
												
												String rowId = c.getString(c.getColumnIndex("_id"));
												String oldVersion = c.getString(c.getColumnIndex("form_version"));
												// The instance row is updated by its _id and keeps
												// its own file path.
												if (fda.updateFormVersionById(rowId, newversion_value, formPath) > 0){
													Log.i(t, "downloadFileN update version instance: " + formPath + ", old version: " + oldVersion + ", new version: " +newversion_value );																									
												} else  {
													Log.e(t, "downloadFileN FAILED update version instance: " + formPath + ", version: " + newversion_value );																								
												}
												
											} else {															
												Log.e(t, "downloadFileN Not update version form due to problem in delete/rename instance: " + formPath + ", version: " +newversion_value );
											}																												
											c.moveToNext();
										}
									} finally{
										if (c != null && !c.isClosed()){
											c.close();
										}
									}	
								} else {
									Log.e(t, "downloadFileN FAILED update version form: " + formname + ", version: " +newversion_value );																							
								}														
							} else { 
								ret = false;
								Log.e(t, "downloadFileN Not update version form due to problem in delete/rename form: " + formname + ", version: " +newversion_value );
							}
						}								
					} else {	
						Cursor c = fda.fetchFormByProjectFormKey(projectid, formid,  formkey);
						try {
							if (this.mCtx instanceof Activity) ((Activity) this.mCtx).startManagingCursor(c);
							
							if (c.getCount() == 0){
								if (!this.isCancelled()) {															
									fda.createForm(f.getAbsolutePath(), formid, formname, projectid, projectname, formkey,newversion_value,recordName);
									ret = true;
									Log.i(t, "downloadFileN Added form : formid: "+ formid + ",projectid: " + projectid + ",formkey: " + formkey + ", version: " +newversion_value);		
								} else {
									ret = false;
									Log.e(t, "downloadFileN Not add form due to cancelled form" + formid + ",projectid: "+ projectid +",formkey: " +formkey +", version: " +newversion_value );
								}	
							} else {
								ret = false;
								Log.e(t, "downloadFileN Not add form due to duplicated form" + formid + ",projectid: "+ projectid +",formkey: " +formkey +", version: " +newversion_value );
							}
							if (this.mCtx instanceof Activity) ((Activity) this.mCtx).stopManagingCursor(c);
						} finally {
							c.close();
						}
					} //end if download
				} //end synchronized
			}
		} catch (Exception e) {
			Log.e(t, "downloadFileN error:");
			
			e.printStackTrace();
			throw e;
		} finally {
			fda.close();
		}
		Log.i(t, "downloadFileN " + ret);
		return ret;
	}
	
	/**
	 * Same per-bind flow as downloadHintImage, but each image is fetched through
	 * downloadFileToTemp into one shared temp file that is overwritten for every link, and
	 * cancellation is checked before parsing and before each bind.
	 */
	private void downloadHintImageN(String xml) throws Exception{
		if (this.isCancelled()) {
			Log.i(t, "downloadHintImageN cancelled");
			return;
		}
		
		NodeList bindList;
		try{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			InstanceUploaderTask.disableExternalEntities(builderFactory);
			DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();

			Document docRoot = docBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

			bindList = docRoot.getElementsByTagName("bind");
			if (bindList == null)
				return;
		}catch (Exception e) {
			Log.i(t, "downloadHintImageN error: ");
			e.printStackTrace();
			return;
		}

		for (int i = 0; i < bindList.getLength(); ++i) {
			try{
				if (this.isCancelled()) {
					break;
				}
				
				Element node = (Element) bindList.item(i);
				String hintLink = node.getAttribute("hintlink");
				if (hintLink != null && !hintLink.trim().equals("")) {
					Log.i(t, "downloadHintImageN download url:" + hintLink);
					
					String tempFile = GlobalConstants.CACHE_PATH + "image_downloaded.tmp";
					byte [] imageData = null;
					// Bytes are read back only when the download reports success; otherwise
					// imageData stays null and only a log line results.
					if (this.downloadFileToTemp(hintLink, tempFile)){
						imageData = FileUtils.getFileAsBytes(new File(tempFile));
					}

					if (imageData != null){
						Bitmap bitmap = CommonUtils.getInstance().decodeByteArray(imageData, imageData.length);
						if (bitmap != null){							
							String md5Str = HintImageView.getMd5Hash(hintLink);
							
							HintImageView.setHintImage(this.mCtx, bitmap, md5Str);
							HintImageView.setHintImageThumbnail(this.mCtx, bitmap, md5Str);
							
							bitmap.recycle();
						} else {
							Log.e(t, "downloadHintImageN imageData null ! ");
						}
					} else {
						Log.e(t, "downloadHintImageN bitmap null !");
					}
				}
			}catch(Error e){
				Log.e(t,"downloadHintImageN Error: ");
				e.printStackTrace();
			}catch(FileNotFoundException e){
				Log.e(t,"downloadHintImageN FileNotFoundException !");
			}catch(UnknownHostException e){
				Log.e(t,"downloadHintImageN UnknownHostException !");
			}catch(MalformedURLException e){
				Log.e(t,"downloadHintImageN MalformedURLException !");
			}catch(NegativeArraySizeException e){
				Log.e(t,"downloadHintImageN NegativeArraySizeException !");
			}catch(SocketTimeoutException e){
				Log.e(t,"downloadHintImageN SocketTimeoutException !");
				throw e;
			}catch(SocketException e){
				Log.e(t,"downloadHintImageN SocketException !");
				throw e;
			}catch(Exception e){
				Log.e(t,"downloadHintImageN Exception !");
				e.printStackTrace();
				throw e;
			}
		}
	}
	 
	 
	 
	/**
	 * Fetches the form list, then loads lookup tables and downloads the form for a single project
	 * and form id. Of the arguments, only values[1], values[3] and values[5] drive the result. It
	 * returns true when that form downloads, or when checkExistFormPath finds it already on the
	 * device. Any exception or OutOfMemoryError gives false.
	 */
	public boolean downloadOneForm(String ... values){
		
		
		String url = values[0];
		String projectid = values[1];
		String projectname = values[2]; 	
		String formid = values[3];
		String formname = values[4];
		String formkey = values[5];
		String newversion = values[6];
		
		Log.i(t, "downloadOneForm formname: " + formname);		
		
		boolean ret = false;
		
		this.successCount = 0;
		// Without a server url, a built-in default form list url is used.
		if (this.mUrl == null)
			this.mUrl = "http://beta.formserver.example/formList";
		
		Log.i(t, "downloadOneForm url: " + this.mUrl);		

		try {
			if (this.mUrl != null && this.mUrl.endsWith("formList")){				

				int responseCode = this.downloadFormListN(this.mUrl);
				if (responseCode == 200) {
					ArrayList<String[]> newForms = getNewForm();
					
					//Select Url from new form list
					String [] foundForm = null;
					// New-form arrays keep the project id at index 1 and the form id at index 3;
					// if several match, the last one wins.
					for (String[] form : newForms) {
						if (projectid.equals(form[1]) && formid.equals(form[3])) {
							foundForm = form.clone();
						}
					}
					
					String [] foundFormLK = null;
					// allForms entries are {projectId, formId, lookupUrls}, so the ids are
					// compared at indices 0 and 1.
					for (String[] form : this.allForms) {
						if (projectid.equals(form[0]) && formid.equals(form[1])) {
							foundFormLK = form.clone();
						}
					}
					
					if (foundFormLK != null){
						// Narrowing allForms to this single entry limits downloadLookupFile to
						// this form's tables, and it stays narrowed after the call.
						this.allForms.clear();
						this.allForms.add(foundFormLK);
						this.downloadLookupFile(false);
					}
					
					if (foundForm != null && downloadFileN(foundForm)){
						ret = true;
					} else {
						// A form that was not new or whose download failed still counts as success
						// if it is already on the device.
						if (CommonUtils.getInstance().checkExistFormPath(projectid, formid, formkey)){
							ret = true;
						}
					}				
				} else {
					ret = false;
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			ret = false;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		Log.i(t, "downloadOneForm ret: " + ret);
		
		return ret; 
		
	}
	
	@Override
	public boolean isDownloadCancelled(){
		// True when either the task was cancelled or a lookup-only cancel was requested.
		return this.isCancelled() || this.bCancelLookup;
	}
	
	/**
	 * Downloads a lookup CSV in record ranges by appending "&from=a&to=b" directly to the url.
	 * Each chunk lands in "<key>_step.csv" and is appended to "<key>.tmp", which is finally
	 * renamed to "<key>.csv". The method returns the code of the last chunk download that
	 * succeeded, -1 when none did or the collected file is empty, and rethrows every exception.
	 */
	public int downloadSequenceLookupFile(String url, String lookupKey) throws Exception{
		Log.i(t, "downloadSequenceLookupFile url: " + url);
		
		String lookupPath = GlobalConstants.POPULATE_PATH + lookupKey + ".csv";
		String lookupTmpPath = GlobalConstants.POPULATE_PATH + lookupKey + ".tmp";
		
		int responseCode = -1;
		// The first request covers records 0 to 200; the header of the first chunk then resizes
		// STEP for the following requests.
		int STEP = 200;
		int fromRec = 0;
		int toRec = fromRec + STEP;
		boolean bFirstFile = true;
		boolean bLastFile = false;
		 
		File lkTmpFile = new File(lookupTmpPath);
		// The temp file is opened in append mode below, so leftovers from an earlier run are
		// removed first.
		if (lkTmpFile.exists() && !lkTmpFile.delete()){
			Log.i(t, "downloadSequenceLookupFile file not exist or delete error :" + lkTmpFile.getAbsolutePath());
		}

		try {
			
						FileUtils.createFolder(GlobalConstants.POPULATE_PATH);

						String fileName = GlobalConstants.POPULATE_PATH + lookupKey + "_step" + ".csv";

						int countLine = 0;
						int countFile = 0;
						// download the lookup file in parts of STEP records and append them to the temp file
						do {
							File stepFile = new File(fileName);
							// The step file is deleted before each request so a failed download
							// leaves an empty or missing file, whose length 0 ends the loop.
							stepFile.delete();

							Log.i(t, "downloadSequenceLookupFile url :" + url + "&from=" + fromRec + "&to=" + toRec);
							
							if (downloadFileToTemp(url + "&from=" + fromRec + "&to=" + toRec, fileName)){		
								responseCode = this.downloadResponseCode;
								
								// A chunk downloaded with code 200 sets bLastFile, so it is the
								// last one requested; chunks reporting another code keep the loop
								// going while they are non-empty.
								if (responseCode == 200){
									bLastFile = true;
								}
							}
							countFile++;
							if (stepFile.exists() && stepFile.length() > 0){						
								BufferedReader br = new BufferedReader(new FileReader(fileName));
								BufferedWriter bw = new BufferedWriter(new FileWriter(lookupTmpPath, true));
								boolean bFirstRow = true;
								String line;
								while (true) {
									line = br.readLine();
									if (line == null) break;
									if (this.bCancelLookup) break;
									
									countLine++;
										
									// Only the first chunk's first line is treated as a header;
									// the first lines of later chunks are appended like data.
									if (bFirstRow){
										bFirstRow = false;
										
										if (bFirstFile){
											bFirstFile = false;
											String headerStr = line;
											
											// The header must contain "col1" starting at character
											// index 1, otherwise the download aborts with an
											// exception.
											if (headerStr.indexOf("col1") != 1){
												Log.e(t, "downloadSequenceLookupFile break due to wrong header: " + headerStr);
												throw new Exception("ownloadSequenceLookupFile break due to wrong header");	
											} else {												
												Log.i(t, "downloadSequenceLookupFile headerStr :" + headerStr);
												bw.write(headerStr + "\n");
												
												String [] cols = headerStr.split(",");
												
												// Wider tables get smaller ranges: fewer than 30
												// columns give 1500, 30 to 50 give 1000, 51 to 100
												// give 500, and more than 100 keep 200.
												if(cols.length < 30) STEP = 1500;
												else if(cols.length >= 30 && cols.length <= 50) STEP = 1000;
												else if(cols.length > 50 && cols.length <=100) STEP = 500;

												Log.i(t, "downloadSequenceLookupFile STEP: " + STEP + ", num of cols:" + cols.length);
											}
										} else {
											bw.write(line + "\n");
										}
									} else {										
										bw.write(line + "\n");
									}
								}
								br.close();
								bw.flush();
								bw.close();
							}							
							Log.i(t, "downloadSequenceLookupFile file count: " + countFile + ", line count :" + countLine);
							// The next range starts where the previous one ended, e.g. with 10
							// columns the second request is from=200&to=1700.
							fromRec = toRec; 
							toRec += STEP;
							
							if (stepFile.length() <= 0 || this.bCancelLookup || bLastFile)
								break;
						} while (true);
						
						//rename lookupTmpPath to lookupPath			
						if (!this.bCancelLookup && bLastFile) {
							File src = new File(lookupTmpPath);
							if (src.length() > 0) {
								if (!src.renameTo(new File(lookupPath))) { //throw exception if error
									Log.e(t, "downloadSequenceLookupFile rename file error");
									throw new Exception("downloadSequenceLookupFile rename file error !");
								}
	
							} else {
								Log.e(t, "downloadSequenceLookupFile file empty !");
								responseCode = -1;
							}
						}
			
		} catch (Exception e) {
			Log.e(t, "downloadSequenceLookupFile error :");
			e.printStackTrace();
			throw e;
		} 
		Log.i(t, "downloadSequenceLookupFile Response code:" + responseCode);
		return responseCode;
	}
}
