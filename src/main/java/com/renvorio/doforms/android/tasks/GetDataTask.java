/*
 * Downloads records matching a question/answer lookup on a background thread. It posts the query
 * as JSON, saves the returned XML list to a cache file, sorts that list into new and
 * already-stored records, then fetches each new record into its own instance folder and registers
 * it in the local database. doInBackground drives the whole sequence: account and storage checks,
 * the list download, getNewRecord, then a downloadFileN call per record. It packs a status string,
 * the success and update counts and the saved FormInstance list into the result handed to the
 * listener. successCount, updateCount, savedRecords and mHttpclient are shared between the worker
 * thread and the UI-thread callbacks, which take the instance lock before using them. Cancellation
 * is checked between records and inside every streaming loop, so onCancelled can report partial
 * counts.
 */
package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.DownloadFileListener;
import com.renvorio.doforms.android.listeners.RecordDownloaderListener;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
import org.elrovex.core.model.utils.DateUtils;
import org.json.JSONStringer;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Also serves as the DownloadFileListener passed to downloadMediaFiles, so media downloads can
 * poll this task's cancellation and report a response code back.
 */
public class GetDataTask extends AsyncTask<String, Integer, ArrayList<Object>> implements DownloadFileListener {

	/**
	 * Log tag for most log calls; a few calls use the literal class name instead.
	 */
	private static final String t = "GetDataTask";
	/**
	 * Must be set through setActivity before execute, because the first step of doInBackground
	 * already uses it for the account check, and every database adapter and cursor call depends on
	 * it.
	 */
	private Activity mActivity;
	private RecordDownloaderListener mStateListener;
	/**
	 * Counts records for which downloadFileN returned true; it is reset at the start of
	 * doInBackground and reported by both onPostExecute and onCancelled.
	 */
	private int successCount = 0;
	/**
	 * Holds the number of new records found in the list, not the number saved; onCancelled reports
	 * it as 0 when nothing was saved.
	 */
	private int updateCount = 0;
	private int downloadResponseCode;
	/**
	 * Filled after each successful database insert. The list object itself goes into the result,
	 * so the listener receives this same list. It can contain null when getFormInstanceBySmsKey
	 * finds no row.
	 */
	ArrayList<FormInstance> savedRecords = new ArrayList<FormInstance>();

	/**
	 * Holds the client of the record currently downloading and is replaced on each downloadFile or
	 * downloadFileN call; as a field it can be shut down from the UI thread by onCancelled and
	 * onPostExecute while a request runs.
	 */
	private DefaultHttpClient mHttpclient = null;

	/**
	 * @param values project key, form key, question and answer
	 * @return status code followed by the counters and the saved records
	 */
	@Override
	protected ArrayList<Object> doInBackground(String... values) {

		// Index 0 of the result is a status string. On the success and not-found paths it is
		// followed by successCount, updateCount and savedRecords; early exits add only the status,
		// or the status with two "0" strings.
		successCount = 0;

		ArrayList<String[]> allRecords = null;
		ArrayList<String[]> existedRecords = null;		
		ArrayList<Object> result = new ArrayList<Object>();
		// The URL is fixed, so the endsWith guard below always passes. values must hold at least
		// four strings; otherwise the JSON build throws an index exception, which the generic
		// catch turns into "0".
		String mUrl = "http://app.example/getDataRecordList";		
		Log.i(t, "downloadGetData - " + mUrl); 

		try {

			if (mUrl != null && mUrl.endsWith("getDataRecordList")) {
				//Check status of account
				int status = CommonUtils.getInstance().checkAccount(mActivity, null, null);
				
				// A checkAccount result of 900 ends the task with the single status "6", before
				// any network request is made.
				if (status == 900) {
					result.add("6");				
					return result;
				}
				
				//Check sdcard before downloading
				if (!FileUtils.isAvailableSDCardSize()) {
					// Storage is checked once before the list download and again before every
					// record, so a full card can stop the loop midway with "7". Records already
					// saved stay in the database, but no counts are returned.
					Log.e(t, "SDCard size smaller than 10 Mb (1)");
					result.add("7");
					return result;
				}
				
				// Writes the response body to getdata_synclist.xml under the cache path;
				// getNewRecord reads that exact file back, so both must keep the same path.
				int responseGetData = downloadGetDataListN(mUrl, values);
				
				if (responseGetData == HttpStatus.SC_OK) {

					// Index 0 holds project/form pairs for every valid record, index 1 the records
					// to download, and index 2 the records whose id is already stored locally.
					Vector<ArrayList<String[]>> allRecordsVector = getNewRecord();					
					allRecords = allRecordsVector.get(0);					
					
					ArrayList<String[]> newRecords = allRecordsVector.get(1);					
					existedRecords = allRecordsVector.get(2);
					
					// updateCount is fixed before any download, so with 5 new records and 3
					// successes the result carries "3" then "5".
					updateCount = newRecords.size();					
					
					for (String[] singleRecord:newRecords) {

						// Cancellation is tested before and after each record so that no further
						// download starts. After cancellation AsyncTask calls onCancelled rather
						// than onPostExecute, so the result built here is not delivered.
						if (this.isCancelled()) {
							break;
						}
						
						if (!FileUtils.isAvailableSDCardSize()) {
							Log.e(t, "SDCard size smaller than 10 Mb (1)");
							result.add("7");
							return result;
						}

						int total = newRecords.size();
						// Progress is successCount plus one against the total, e.g. 1 of 5 before
						// the first download. It only advances on success, so a record that fails
						// leaves the next one showing the same number.
						publishProgress(successCount+1, total);

						// Exceptions from downloadFileN are not caught inside the loop, so a
						// throwing record ends the whole task through the outer catch blocks.
						boolean getSuccess = downloadFileN(singleRecord, mUrl);
						if (getSuccess) {							
							successCount++;
						}
						
						if (this.isCancelled()) {
							break;
						}
					}
				} else {

					// Statuses other than 200 map to distinct results: 901 to "12", 500 to "13",
					// 404 to "1" with the counts, 800 to "9", and anything else to "0".
					if (responseGetData == 901) {
						result.add("12");
						result.add("0");
						result.add("0");
						return result;
					}
					//Download getdata mappings get server error 500 
					else if(responseGetData == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
						result.add("13");
						result.add("0");
						result.add("0");
						return result;
					}
					
					//Check No records responded from server
					else if (responseGetData == HttpStatus.SC_NOT_FOUND) {
												
						//No record to download
						result.add("1");		
						// No list was downloaded on this path, so successCount is still 0 here.
						result.add(String.valueOf(successCount));					
						result.add(String.valueOf(updateCount));
						result.add(savedRecords);
											
					} else if(responseGetData == 800) {
						result.add("9");
						result.add("0");
						result.add("0");
						return result;
					} else {
						result.add("0");
						return result;
					}
				}
			}

			// When every valid listed record already exists locally and the list is not empty, the
			// result is "10" with zero counts. For example, 4 listed and 4 stored gives "10"; 4
			// listed and 3 stored falls to the normal counts.
			if (existedRecords != null && allRecords != null 
				&& allRecords.size() == existedRecords.size() && allRecords.size() > 0) {						
				result.add("10");
				result.add("0");
				result.add("0");
			} else {
				
				//Successful list of records is ok meet for dispatching
				result.add("1");	
				result.add(String.valueOf(successCount));
				result.add(String.valueOf(updateCount));
				result.add(savedRecords);
			}

			return result;

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			result.add("4");
			return result;
		} catch (SocketException e) {
			result.add("2");
			return result;
		} catch (SocketTimeoutException e) {
			result.add("2");
			return result;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			result.add("0");
			return result;
		} catch(NullPointerException e) {
			e.printStackTrace();
			result.add("8");
			return result;			
		} catch (Exception e) {
			e.printStackTrace();
			result.add("0");
			return result;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<Object> value) {

		// Runs on the UI thread after doInBackground. It takes the same lock as
		// setSynchronizerListener, so a listener swap cannot interleave with delivery.
		synchronized (this) {
			try {
				if (mHttpclient != null) {
					// mHttpclient was already shut down in the finally of the last downloadFileN,
					// so this shuts the same manager down again; any exception is only printed.
					mHttpclient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (mStateListener != null) {
				mStateListener.downloadingComplete(value);				
			}
		}
	}

	@Override
	protected void onCancelled() {
		Log.i(t, "onCancelled");
		// Builds the same four-part layout as a normal result, with status "100" and the counts
		// gathered so far.
		synchronized (this) {
			try {
				if (mHttpclient != null) {
					Log.i(t, "onCancelled mHttpclient shutdown");
					mHttpclient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (mStateListener != null) {
				ArrayList<Object> result = new ArrayList<Object>();				
				
				//100 is cancelled flag
				result.add("100");
				
				result.add(String.valueOf(successCount));
				// With nothing saved, the update count is reported as 0 rather than the number
				// found. For example, 5 found and 0 saved gives "0","0", while 2 saved gives
				// "2","5".
				if (successCount==0) {
					updateCount = 0;
				}
				result.add(String.valueOf(updateCount));
				result.add(savedRecords);				

				mStateListener.downloadingComplete(result);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values always holds two numbers, because the only publishProgress call passes the
		// current index and the total.
		synchronized (this) {
			if (mStateListener != null) {
				mStateListener.progressUpdate(values[0], values[1]);				
			}
		}
	}

	public void setSynchronizerListener(RecordDownloaderListener sl) {
		// Locks on the task instance, which is the same monitor the callbacks and database helpers
		// use.
		synchronized (this) {
			mStateListener = sl;
		}
	}	

	public void setActivity(Activity activity) {
		// Not synchronized, so it must be called before execute, since the worker thread reads
		// mActivity from its first step.
		this.mActivity = activity;
	}

	/**
	 * Reads the cached list file and sorts its record elements into three lists, returned in a
	 * Vector in a fixed order: all valid pairs, new records to fetch, and records already present
	 * by id. A missing or unparsable file yields three empty lists.
	 */
	private Vector<ArrayList<String[]>> getNewRecord() {
		Vector<ArrayList<String[]>> ret=new Vector<ArrayList<String[]>>();
		
		ArrayList<String[]> newRecords = new ArrayList<String[]>();
		ArrayList<String[]> allRecords = new ArrayList<String[]>();
		ArrayList<String[]> existedRecords = new ArrayList<String[]>();
		
		File f = new File(GlobalConstants.CACHE_PATH + "getdata_synclist.xml");

		if (f.exists()) {
			// This read-only adapter stays open for the whole parse and is closed at the end;
			// checkExistInstanceRecord opens its own adapter on every call.
			FileDbAdapter fda = new FileDbAdapter(mActivity);
			fda.openReadOnly();

			Document doc = null;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();				
				DocumentBuilder db = dbf.newDocumentBuilder();				
				doc = db.parse(f);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (doc != null) {
				
				NodeList formElements = doc.getElementsByTagName("record");
				int formCount = formElements.getLength();				
				
				allRecords = new ArrayList<String[]>();
				
				for (int i = 0; i < formCount; i++) {

					try {

						// A missing attribute makes getNamedItem return null, and the resulting
						// exception is caught per element. A malformed record is therefore logged
						// with its index and skipped without stopping the rest.
						Node n = formElements.item(i);
						NamedNodeMap nNodeMap = n.getAttributes();

						//Parse XML Record data
						String url = nNodeMap.getNamedItem("url").getNodeValue();
						String projectid = nNodeMap.getNamedItem("projectId").getNodeValue();
						String projectname = nNodeMap.getNamedItem("projectName").getNodeValue();
						String formid = nNodeMap.getNamedItem("formId").getNodeValue();
						String recordname = nNodeMap.getNamedItem("recordName").getNodeValue();
						String formname = nNodeMap.getNamedItem("formName").getNodeValue();
						// A non-empty recordName replaces formName, so an instance is named after
						// its record, e.g. recordName "Visit 3" wins over formName "Survey".
						if (recordname!=null && !recordname.equals("")) {
							formname = recordname;
						}
						String formKey = nNodeMap.getNamedItem("formKey").getNodeValue();					
						String smsKey = nNodeMap.getNamedItem("id").getNodeValue();						
						

						//Check valid parameters (projectid, formid)
						if (projectid==null || projectid.equals("") || formid==null || formid.equals("")) {						
							// A record without project id or form id is dropped before any list is
							// filled, so it counts toward none of the three lists.
							continue;
						}
						
						// Only the pair is kept here, since doInBackground compares just the size
						// of this list with the existing list.
						allRecords.add(new String[]{projectid, formid});
						
						//Check new records
						if (CommonUtils.getInstance().checkExistFormPath(projectid, formid, formKey) && !checkExistInstanceRecord(smsKey)) {
							// A record is new only when its form is available locally and its id
							// is not yet stored. The element order (url, project id, project name,
							// form id, name, form key, id) is exactly what downloadFileN unpacks
							// by index.
							newRecords.add(new String[]{url, projectid, projectname, formid, formname, formKey, smsKey});
						}

						//Check existed records
						if (checkExistInstanceRecord(smsKey)) {
							// New and existing are decided by the same id lookup, run a second
							// time here, so a record whose form is missing can still count as
							// existing.
							existedRecords.add(new String[]{url, projectid, projectname, formid, formname, formKey, smsKey});
						}				

					} catch (Exception e) {
						e.printStackTrace();
						Log.e(t, "getNewRecord - Loading record error at " + i);
					}
				}
			}

			fda.closeReadOnly();
		}
		
		ret.add(allRecords);
		ret.add(newRecords);		
		ret.add(existedRecords);		

		return ret;
	}

	/**
	 * Sends the same JSON query as downloadGetDataListN, but reads the whole body into one String
	 * before writing it, so it cannot stop on cancellation. It returns the HTTP status and
	 * rethrows any request or write exception.
	 */
	public int downloadGetDataList(String url,String... values) throws Exception {

		int responseCode = 0;

		HttpParams params = new BasicHttpParams();
		// Both timeouts are 300000 ms (five minutes), and redirects are not followed, so a 3xx
		// comes back as its own status code.
		HttpConnectionParams.setConnectionTimeout(params, 300000);
		HttpConnectionParams.setSoTimeout(params, 300000);
		HttpClientParams.setRedirecting(params, false);
		
		//Add Json String
		String mobileKey = CommonUtils.getInstance().getMobileKey(mActivity);		
		JSONStringer jsonParams = new JSONStringer();
		jsonParams.object().key("mobilekey").value(mobileKey).key("projectkey").value(values[0]).key("formkey").value(values[1]).key("question").value(values[2]).key("answer").value(values[3]).endObject();
		Log.i(t, jsonParams.toString());
		
		Log.i(t, "downloadGetDataList Test URL = http://test.example/testGetDataRecordList?mobilekey="
				+ mobileKey + "&projectkey=" + values[0] + "&formkey=" +values[1] 
				+ "&question=" +values[2] + "&answer=" +values[3]);
		
		DefaultHttpClient httpclient = new DefaultHttpClient(params);		
		HttpPost httppost = new HttpPost(url);	
		
		StringEntity se = new StringEntity(jsonParams.toString());		
		httppost.setEntity(se);
		httppost.setHeader("Content-type", "application/json");
		//Response value
		try {
			HttpResponse response = httpclient.execute(httppost);						
			
			HttpEntity resEntityGet = response.getEntity();
			
			responseCode = response.getStatusLine().getStatusCode();
			
			// Only a 200 with a body rewrites the list file; any other status leaves an earlier
			// file untouched.
			if (responseCode == HttpStatus.SC_OK) {
				if (resEntityGet != null) {
					
					// Create getdata_synclist file path (Assume that file path is existing)
					FileUtils.createFolder(GlobalConstants.CACHE_PATH);					
										
					File f = new File(GlobalConstants.CACHE_PATH + "getdata_synclist.xml");
					OutputStream os = new FileOutputStream(f);
					
					// getBytes encodes the body with the platform default charset.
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
				// Each list request uses its own client, which is shut down here on every path;
				// errors during shutdown are ignored.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception ee) {
			}
		}
		Log.e(t, "downloadGetDataList - Response code:" + responseCode);
		return responseCode;
	}
	
	/**
	 * Fetches and stores one record like downloadFileN, but reads the body into memory, resolves a
	 * name clash with a numbered file inside the same folder, checks no cancellation and makes no
	 * backup.
	 */
	public boolean downloadFile(String[] records, String mUrl) throws Exception {

		boolean ret = false;

		//Each record has 7 attributes
		String url = records[0];
		String projectid = records[1];
		String projectname = records[2];
		String formid = records[3];
		String formname = records[4];		
		String formkey = records[5];
		String smsKey = records[6];		

		int responseCode = 0;

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 300000);
		HttpConnectionParams.setSoTimeout(params, 300000);		
		HttpClientParams.setRedirecting(params, false);
		CommonUtils.getInstance().getMobileKey(mActivity);
		// The client is kept in mHttpclient rather than a local, so the UI-thread callbacks can
		// shut it down mid-request.
		mHttpclient = new DefaultHttpClient(params);	
		
		if (mUrl.contains("https") && !url.contains("https")) {
			url = url.replace("http", "https");
		}

		Log.d(t, "downloadFile - " + url);

		HttpGet httpget = new HttpGet(url);
		// Response value		
		try {
			HttpResponse response = mHttpclient.execute(httpget);			
			HttpEntity resEntityGet = response.getEntity();

			responseCode = response.getStatusLine().getStatusCode();

			if (responseCode == HttpStatus.SC_OK) {
				if (resEntityGet != null) {
					// Create form path (Assume that file path is existing)
					FileUtils.createFolder(GlobalConstants.INSTANCES_PATH);
					String filename = FileUtils.validateFileName(formname);										
					
					//Prevent invalid or too long file name
					if(filename.length()>200) {
						// A name longer than 200 characters is cut to 200 characters, then to 200
						// bytes of the default charset if multibyte characters still exceed that.
						// For example, 250 two-byte characters become 200 characters (400 bytes)
						// and then 200 bytes, while 150 such characters pass untouched.
						filename = filename.substring(0, 200);
											
						byte[] byteString = filename.getBytes();
						if(byteString.length>200) {
							byte[] newName = new byte[200];
							for(int i = 0; i< 200 ;i++ ) {
								newName[i] = byteString[i];
							}
							
							filename = new String(newName);
						}
						
					}										
					
					//Check if contains form path to cache											
					Boolean canWriteFile = CommonUtils.getInstance().checkExistFormPath(projectid, formid, formkey);
					if (canWriteFile) {
						// The timestamp has one-second resolution, so two records with the same
						// name in the same second map to the same folder.
						String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime());				
						String path = GlobalConstants.INSTANCES_PATH + filename + "_" + time;
						
						//Get file xml for record file
						String instancePath = null;
						if (FileUtils.createFolder(path)) {
							instancePath = path + "/" + filename + "_" + time + ".xml";
						}
							
						// On a clash the name gets a counter after the time, trying
						// name_time2.xml, then name_time3.xml, and so on in the same folder.
						int i = 2;
						File f = new File(instancePath);
						while (f.exists()) {
							f = new File(path + "/" + filename + "_" + time + i + ".xml");
							i++;
						}
						
						OutputStream os = new FileOutputStream(f);						
						// The text is kept in mXFormData so the start date can be parsed later
						// without reading the file again.
						String mXFormData = EntityUtils.toString(resEntityGet);						
						os.write(mXFormData.getBytes());
						os.flush();
						os.close();
						
						//Copy Form Path into Record Path for triggering later
						String copyFilePath = path + "/" + filename + "_" + time + ".xmlorg";
						// The form definition is copied beside the record with the .xmlorg
						// extension; a failed copy is only logged and does not stop the save.
						boolean isSuccess = copyFormPathToInstance(projectid, formid, formkey, copyFilePath);
						if (isSuccess) {
							Log.i("GetDataTask", "downloadFile - Copy file success");
						} else {
							Log.i("GetDataTask", "downloadFile - FormPath is not exist");
						}
						
						// Parse html to get multimedia data
						CommonUtils.getInstance().downloadMediaFiles(instancePath, path, formid,this);
										
						FormInstance tmp = new FormInstance();
						// A record whose fields fail to parse returns false at once; its folder
						// and file stay on disk but are never added to the database.
						boolean parseSuccess = tmp.parseFormFields(f.getAbsolutePath(), true);		
						if (parseSuccess) {
							//Add file to mphone
							FileDbAdapter fda = new FileDbAdapter(mActivity);
							fda.open();
							
							// The id check is repeated under the instance lock just before
							// insertion. The server lock is requested only for an id that is still
							// absent, and the row is inserted only after that lock succeeds.
							synchronized (this) {

								//Check again before add into database
								
								//Check again for duplicated record
								boolean checkDup = checkExistInstanceRecord(smsKey);
								
								if (!checkDup) {
									
									//Check and lock status at server before attaching record to form
									boolean isLocked = lockGetDataStatusAtServer(smsKey);							
									
									if (isLocked) {
										//Format date and update create date
										long hb = fda.createRecordFile(f.getAbsolutePath(), 
												"instance", "incomplete",
												projectid, projectname,
												formid, formname,
												formkey, smsKey);
										

										//Create date
										if (hb != -1) {
											FileDbAdapter fda2 = new FileDbAdapter(mActivity);
											fda2.open();
											Date d1 = getStartDateFromXML(mXFormData);
											if (d1!=null) {										
												fda2.updateCreateDate(smsKey, d1);
											}
											fda2.close();
											savedRecords.add(getFormInstanceBySmsKey(smsKey));
										}
										ret = true;
										Log.i("GetDataTask", "downloadFile - Added dispatch : formname:" + formname + ", formid: " + formid + ",projectname: " + projectname + ",projectid: "+ projectid+",formkey: " + formkey + ",smsKey:" + smsKey);
										CommonUtils.getInstance().setRecordNeedToTrigger(mActivity, f.getAbsolutePath(), true);
										
									} else {
										ret = false;
										Log.e("GetDataTask", "downloadFile - Not add form due to an error while send status to server");
									}

								} else {
									ret = false;
									Log.e("GetDataTask", "downloadFile - Not add form due to duplicated record smsKey:" + smsKey);
								}
							}
							fda.close();
						} else {
							Log.i("GetDataTask", "downloadFile parseFormFields failed");
							return false;
						}
					} else {
						ret = false;
						Log.e("GetDataTask", "downloadFile - Not add form due to project/form/record key not suitable:" + smsKey);
					}

				}
			} else if (responseCode == HttpStatus.SC_NOT_FOUND) {
				// A 404 for a single record is rethrown as SocketTimeoutException, which
				// doInBackground reports as "2".
				throw new SocketTimeoutException();
			}
		} catch (OutOfMemoryError e) {
			// Each error is printed and rethrown, and the finally still shuts the client down.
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
				mHttpclient.getConnectionManager().shutdown();
			} catch (Exception ee) {
			}
		}

		Log.e(t, "downloadFile - Response code:" + responseCode);

		return ret;
	}

	/**
	 * Parses the record XML and takes the text of the first start element. It adds the device's
	 * zone and daylight offsets in milliseconds, so a +7 hour zone without daylight saving adds
	 * 25200000 ms. It returns null when the element is missing, empty or unparsable, because every
	 * exception is swallowed.
	 */
	public Date getStartDateFromXML(String formXml) {
		Date retDate = null;

		try {	    	
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();			
			DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();			
			Document doc = docBuilder.parse(
					new ByteArrayInputStream(formXml.toString().getBytes("UTF-8")));									

			if (doc != null) {

				Node n = doc.getElementsByTagName("start").item(0);

				if (n.getChildNodes().getLength() > 0) {				
					String dateStr = n.getChildNodes().item(0).getNodeValue();					
					retDate = DateUtils.parseDateTime(dateStr);					
					long timezone = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance()
							.get(Calendar.DST_OFFSET);
					retDate = new Date(retDate.getTime() + timezone);					
				}
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}

		return retDate;
	}

	/**
	 * Copy form data from formPath to instance path
	 * @param projectid
	 * @param formid
	 * @param formkey
	 * @param instancePath
	 * @return
	 */
	private boolean copyFormPathToInstance(String projectid, String formid, String formkey, String instancePath) {

		// Looks up the form row for the project, form and key, then copies its file to
		// instancePath. It returns false when no row or path is found, or when the copy throws.
		boolean ret = false;

		String formPath = null;


		FileDbAdapter fda = new FileDbAdapter(mActivity);
		fda.openReadOnly();

		try {
			synchronized (this) {
				Cursor c = fda.fetchFormByProjectFormKey(projectid, formid, formkey);

				try {
					// The cursor is managed by the activity only while it is read, and it is
					// closed in finally on every path.
					mActivity.startManagingCursor(c);
					if (c.getCount() != 0) {
						formPath = c.getString(c.getColumnIndex("path"));
					}
					mActivity.stopManagingCursor(c);
				} finally {
					c.close();
				}

				if (formPath != null) {

					try {
						File fScr = new File(formPath);
						File fDest = new File(instancePath);
						ret = FileUtils.copyFile(fScr, fDest);
					} catch (Exception e) {

						Log.e(t, "copyFormPathToInstance exception" + e.getMessage());
					}
				}
			}
		} finally {
			fda.closeReadOnly();
		}

		return ret;
	}	

	private boolean checkExistInstanceRecord(String smsKey) {
		// Returns true when at least one instance row has this id. The instance lock is reentrant,
		// so the call from inside downloadFileN's synchronized block does not block itself.
		FileDbAdapter fda = new FileDbAdapter(mActivity);
		fda.openReadOnly();

		try {
			synchronized (this) {
				Cursor c = fda.fetchInstanceBySmsKey(smsKey);
				int count = c.getCount();
				c.close();

				if (count == 0) {
					return false;
				} else {
					return true;
				}
			}
		} finally {
			fda.closeReadOnly();
		}
	}
	
	private FormInstance getFormInstanceBySmsKey(String smsKey) {
		// Returns null when no row matches. Otherwise it fills only the form name and create date
		// from the cursor and uses the form name as the view text.
		FormInstance retFrm = null;

		FileDbAdapter fda = new FileDbAdapter(mActivity);
		fda.openReadOnly();

		try {
			synchronized (this) {
				Cursor c = fda.fetchInstanceBySmsKey(smsKey);

				try {

					if (c.getCount() > 0) {
						retFrm = new FormInstance();
						retFrm.setDataByCursor(c, new String[] { "form_name", "createdate" });
						retFrm.setViewData(retFrm.getFormName());
					}

				} finally {
					c.close();
				}
			}
		} finally {
			fda.closeReadOnly();
		}

		return retFrm;
	}
	
	/**
	 * Asks the server to mark the record Locked with a GET carrying the encoded id. It returns
	 * true only for a 200 whose body is exactly "Successful". A 404, 500 or network failure
	 * throws, and the outer catch turns that into false, so callers cannot tell the causes apart.
	 */
	private boolean lockGetDataStatusAtServer(String recordKey) {
		String url = "http://app.example/UpdateGetDataStatus";		
		String FLAG_SUCCESSFUL = "Successful";

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 300000);
		HttpConnectionParams.setSoTimeout(params, 300000);
		HttpClientParams.setRedirecting(params, false);

		try {

			DefaultHttpClient httpclient = new DefaultHttpClient(params);

			// URLEncoder.encode without a charset uses the platform default encoding.
			String link = url + "?id=" +URLEncoder.encode(recordKey) + "&status=Locked";
			Log.i("GetDataTask", "lockGetDataStatusAtServer Url ::" + link);

			HttpGet httpget = new HttpGet(link);

			// Response value
			try {
				HttpResponse response = httpclient.execute(httpget);

				HttpEntity resEntityGet = response.getEntity();
				int responseCode = response.getStatusLine().getStatusCode();

				Log.i("GetDataTask", "lockGetDataStatusAtServer Response code:" + responseCode);

				if (responseCode == HttpStatus.SC_OK) {
					if (resEntityGet != null) {
						String responseBody = EntityUtils.toString(resEntityGet);
						if (responseBody.equals(FLAG_SUCCESSFUL)) {
							return true;
						}
					}
				} else {
					if (responseCode == HttpStatus.SC_NOT_FOUND) {

						throw new Exception("Server being temporarily unavailable");

					} else if (responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {

						throw new Exception("Update status failed");
					} else if (responseCode == 901) {						

						String errorMsg = "Record has been deleted in server";
						Log.e(t, "sendGetDataStatusReceivedToServer - " + errorMsg);						
						// A 901 returns false directly, without throwing, after logging.
						return false;
					}
				}
			} catch (SocketTimeoutException e) {
				throw new Exception("Server being temporarily unavailable");
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("no Internet connection");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}
	
	/**
	 * Sends the JSON query and streams the body to the cache list file in 10240-byte chunks, so
	 * the copy can stop as soon as the task is cancelled. It returns the HTTP status and rethrows
	 * any request or write exception.
	 */
	public int downloadGetDataListN(String url,String... values) throws Exception {

		int responseCode = 0;

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 300000);
		HttpConnectionParams.setSoTimeout(params, 300000);
		HttpClientParams.setRedirecting(params, false);
		
		//Add Json String
		String mobileKey = CommonUtils.getInstance().getMobileKey(mActivity);		
		JSONStringer jsonParams = new JSONStringer();
		// values[0] through values[3] are read without a length check, so fewer than four values
		// throws before any request is made.
		jsonParams.object().key("mobilekey").value(mobileKey).key("projectkey").value(values[0]).key("formkey").value(values[1]).key("question").value(values[2]).key("answer").value(values[3]).endObject();
		Log.i(t, jsonParams.toString());
		
		Log.i(t, "downloadGetDataListN Test URL = http://test.example/testGetDataRecordList?mobilekey="
				+ mobileKey + "&projectkey=" + values[0] + "&formkey=" +values[1] 
				+ "&question=" +values[2] + "&answer=" +values[3]);
		
		DefaultHttpClient httpclient = new DefaultHttpClient(params);		
		HttpPost httppost = new HttpPost(url);	
		
		StringEntity se = new StringEntity(jsonParams.toString());		
		httppost.setEntity(se);
		httppost.setHeader("Content-type", "application/json");

		try {
			HttpResponse response = httpclient.execute(httppost);						
			
			HttpEntity resEntityGet = response.getEntity();
			
			responseCode = response.getStatusLine().getStatusCode();
			
			if (responseCode == HttpStatus.SC_OK) {
				if (resEntityGet != null) {
					// Create getdata_synclist file path (Assume that file path is existing)
					FileUtils.createFolder(GlobalConstants.CACHE_PATH);					
										
					File f = new File(GlobalConstants.CACHE_PATH + "getdata_synclist.xml");
					OutputStream os = new FileOutputStream(f);											
					
					byte[] buffer = new byte[10240];					
					BufferedInputStream is = new BufferedInputStream(resEntityGet.getContent(), 10240);					
					int len;															

					//Stop copying as soon as the task is cancelled
					while ((len = is.read(buffer)) > 0) {
						if (isCancelled()) {
							Log.i(t, "downloadGetDataListN cancelled !");
							// On cancellation the status stays 200 and the partial file is still
							// closed normally. doInBackground then parses whatever was written,
							// and its record loop exits at the first cancellation check.
							responseCode = HttpStatus.SC_OK;
							break;
						}
						os.write(buffer, 0, len);
					}
										
					os.flush();
					os.close();
					is.close();										
				}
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
		Log.e(t, "downloadGetDataListN - Response code:" + responseCode);
		return responseCode;
	}	
	
	/**
	 * Downloads one record, given as the seven-element array from getNewRecord, into a new
	 * timestamped instance folder. It copies the form beside it, fetches the media, then registers
	 * the record after a repeated duplicate check and a server-side lock. It returns true only
	 * when the server lock succeeded, and rethrows every exception to doInBackground.
	 */
	public boolean downloadFileN(String[] records, String mUrl) throws Exception {

		boolean ret = false;

		//Each record has 7 attributes
		String url = records[0];
		String projectid = records[1];
		String projectname = records[2];
		String formid = records[3];
		String formname = records[4];		
		String formkey = records[5];
		String smsKey = records[6];		

		int responseCode = 0;

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 300000);
		HttpConnectionParams.setSoTimeout(params, 300000);		
		HttpClientParams.setRedirecting(params, false);
		CommonUtils.getInstance().getMobileKey(mActivity);
		// Replacing mHttpclient here means the UI-thread callbacks always shut down the client of
		// the record currently in flight.
		mHttpclient = new DefaultHttpClient(params);	
		
		// When the list URL contains https and the record URL does not, each "http" in the record
		// URL is replaced with "https".
		if (mUrl.contains("https") && !url.contains("https")) {
			url = url.replace("http", "https");
		}

		Log.d(t, "downloadFileN - " + url);

		HttpGet httpget = new HttpGet(url);
		// Response value		
		try {
			HttpResponse response = mHttpclient.execute(httpget);			
			HttpEntity resEntityGet = response.getEntity();

			responseCode = response.getStatusLine().getStatusCode();

			if (responseCode == HttpStatus.SC_OK) {
				if (resEntityGet != null) {
					// Create form path (Assume that file path is existing)
					FileUtils.createFolder(GlobalConstants.INSTANCES_PATH);
					String filename = FileUtils.validateFileName(formname);										
					
					//Prevent invalid or too long file name
					if(filename.length()>200) {
						// Same trimming rule as downloadFile: cut to 200 characters, then to 200
						// bytes if multibyte characters still make it longer.
						filename = filename.substring(0, 200);
											
						byte[] byteString = filename.getBytes();
						if(byteString.length>200) {
							byte[] newName = new byte[200];
							for(int i = 0; i< 200 ;i++ ) {
								newName[i] = byteString[i];
							}
							
							filename = new String(newName);
						}
						
					}										
					
					//Check if contains form path to cache											
					Boolean canWriteFile = CommonUtils.getInstance().checkExistFormPath(projectid, formid, formkey);
					if (canWriteFile) {
						String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime());				
						String path = GlobalConstants.INSTANCES_PATH + filename + "_" + time;
						
						//Get file xml for record file
						String instancePath = null;
						if (FileUtils.createFolder(path)) {
							instancePath = path + "/" + filename + "_" + time + ".xml";
						}
							
						// On a clash the file name stays and the folder gets a counter: if
						// name_T/name_T.xml exists, the next try is name_T_2/name_T.xml, then
						// name_T_3. path is then reset to the chosen folder, so the .xmlorg copy
						// and media land beside the file.
						int i = 2;
						File f = new File(instancePath);
						// a record downloaded in the same second gets a folder of its own
						while (f.exists()) {
							f = new File(path + "_" + i + "/" + filename + "_" + time + ".xml");
							i++;
						}
						path = f.getParent();
						FileUtils.createFolder(path);
						
						OutputStream os = new FileOutputStream(f);						
												
						byte[] buffer = new byte[10240];					
						BufferedInputStream is = new BufferedInputStream(resEntityGet.getContent(), 10240);					
						int len;															

						//Stop copying as soon as the task is cancelled
						while ((len = is.read(buffer)) > 0) {
							if (isCancelled()) {
								Log.i(t, "downloadFileN cancelled 1!");
								break;
							}
							os.write(buffer, 0, len);
						}
						
						// A cancelled copy returns false before the record is parsed or stored;
						// the finally still shuts the client down.
						if (isCancelled()) {
							Log.i(t, "downloadFileN cancelled 2!");							
							return false;
						}
						
						os.flush();
						os.close();
						is.close();
						
						// The saved file is read back into a String with the default charset, for
						// the start-date lookup only.
						String mXFormData = new String(FileUtils.getFileAsBytes(f));
						
						//Copy Form Path into Record Path for triggering later
						String copyFilePath = path + "/" + filename + "_" + time + ".xmlorg";
						boolean isSuccess = copyFormPathToInstance(projectid, formid, formkey, copyFilePath);
						if (isSuccess) {
							Log.i(t, "downloadFileN - Copy file success");
						} else {
							Log.i(t, "downloadFileN - FormPath is not exist");
						}
						
						// Parse html to get multimedia data
						CommonUtils.getInstance().downloadMediaFiles(f.getAbsolutePath(), path, formid,this);
						
						// Cancellation during the media download also abandons the record before
						// it reaches the database.
						if (isCancelled()) {
							Log.i(t, "downloadFileN cancelled after downloadMediaFiles !");							
							return false;
						}
										
						FormInstance tmp = new FormInstance();
						boolean parseSuccess = tmp.parseFormFields(f.getAbsolutePath(), true);		
						if (parseSuccess) {
							//Add file to mphone
							FileDbAdapter fda = new FileDbAdapter(mActivity);
							fda.open();
							
							synchronized (this) {
								
								//Check again before add into database
								
								//Check again for duplicated record
								boolean checkDup = checkExistInstanceRecord(smsKey);
								
								if (!checkDup) {
									
									//Check and lock status at server before attaching record to form
									boolean isLocked = lockGetDataStatusAtServer(smsKey);							
									
									if (isLocked) {
										//Format date and update create date
										long hb = fda.createRecordFile(f.getAbsolutePath(), 
												"instance", "incomplete",
												projectid, projectname,
												formid, formname,
												formkey, smsKey);
																				

										//Create date
										if (hb != -1) {
											FileDbAdapter fda2 = new FileDbAdapter(mActivity);
											fda2.open();
											Date d1 = getStartDateFromXML(mXFormData);
											if (d1!=null) {										
												fda2.updateCreateDate(smsKey, d1);
											}
											
											//Always backup new record
											fda2.backupRecordToFile(hb);											
											
											fda2.close();
											savedRecords.add(getFormInstanceBySmsKey(smsKey));
										}
										ret = true;
										Log.i(t, "downloadFileN - Added dispatch : formname:" + formname + ", formid: " + formid + ",projectname: " + projectname + ",projectid: "+ projectid+",formkey: " + formkey + ",smsKey:" + smsKey);
										CommonUtils.getInstance().setRecordNeedToTrigger(mActivity, f.getAbsolutePath(), true);										
									} else {
										ret = false;
										Log.e(t, "downloadFileN - Not add form due to an error while send status to server");
									}

								} else {
									ret = false;
									Log.e(t, "downloadFileN - Not add form due to duplicated record smsKey:" + smsKey);
								}
							}
							fda.close();
						} else {
							Log.i(t, "downloadFileN parseFormFields failed");
							return false;
						}
					} else {
						ret = false;
						Log.e(t, "downloadFileN - Not add form due to project/form/record key not suitable:" + smsKey);
					}

				}
			} else if (responseCode == HttpStatus.SC_NOT_FOUND) {
				// As in downloadFile, a 404 for one record surfaces in doInBackground as status
				// "2".
				throw new SocketTimeoutException();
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
				mHttpclient.getConnectionManager().shutdown();
			} catch (Exception ee) {
			}
		}
		Log.e(t, "downloadFileN - ret:" + ret);
		return ret;
	}
	
	@Override
	public boolean isDownloadCancelled() {
		// Lets media downloads started from downloadFileN observe this task's cancellation state.
		return isCancelled();
	}

	@Override
	public void setResponseCode(int responseCode) {
		// Stores the status reported by the media downloader in downloadResponseCode.
		this.downloadResponseCode = responseCode;		
	}
}
