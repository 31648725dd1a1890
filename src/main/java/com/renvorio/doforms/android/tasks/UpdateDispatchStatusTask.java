/*
 * Sends one HTTP GET per input entry to the dispatch server set by setDispatchServer and builds a
 * list of {entry, outcome, message} rows, which goes to the listener on the UI thread.
 * doInBackground splits each "::"-separated entry into either a status update or an action
 * request, builds the query string and maps the response code to a row. It reports progress per
 * entry through onProgressUpdate. setDispatchServer must be called before execute, because mUrl is
 * read inside the loop. The listener is guarded by the task's own lock because the caller sets it
 * and the UI-thread callbacks read it.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.UpdateStatusDispatchListener;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UpdateDispatchStatusTask extends AsyncTask<String, Integer, ArrayList<String[]>> {

	private static String TAG = "UpdateDispatchStatusTask";

	private String FLAG_SUCCESSFUL = "Successful";
	
	// response variables
	ArrayList<String[]> mResult;

	public static String ACTION_RECORD_DELETED = "record_deleted";
	public static String ACTION_UPDATE_FAILDED = "update_failed";

	public boolean isCancellable = true;

	private UpdateStatusDispatchListener mStateListener;

	private String mUrl;

	public void setDispatchServer(String newServer) {
		mUrl = newServer;
	}

	@Override
	protected ArrayList<String[]> doInBackground(String... values) {
		mResult = new ArrayList<String[]>();

		// Entries are handled in order, and cancellation is checked only between entries, so a
		// request already sent runs until it finishes or times out.
		for (int k = 0; k < values.length; k++) {
			if(isCancelled()) {
				Log.e(TAG, "upload status dispatch cancel 1");
				break;
			}
			
			HttpParams params = new BasicHttpParams();
			// Both timeouts are 300 * 1000 ms, which is five minutes for connecting and for each
			// socket read. Redirects are not followed, so a 3xx code falls through to the
			// unmatched-code case below.
			HttpConnectionParams.setConnectionTimeout(params, 300 * 1000);
			HttpConnectionParams.setSoTimeout(params, 300 * 1000);
			HttpClientParams.setRedirecting(params, false);

			String path = null;
			String keyReord = values[k];
			String status = null;
			String action = "";
			String field = "";
			boolean addInfo = false;
			String mobileKey = null;

			Log.i(TAG, "Update status for record::" + values[k]);

			// an entry is either a five-part status update or a three-part action
			String[] txt = values[k].split("::");
			// Five parts are read as path, record key, status, an unread fourth part and mobile
			// key. Three parts are read as action, record key and field name; for example
			// "save::42::name" gives action "save", key "42" and field "name".
			if (txt.length == 5) {
				Log.i(TAG, "Start get reordkey and status in request");
				path = txt[0];
				keyReord = txt[1];
				status = txt[2];
				mobileKey = txt[4];
				Log.i(TAG, "Path ::" + path + "Recordkey ::" + keyReord
						+ " with status::" + status + "mobileKey ::" + mobileKey);

			} else if (txt.length == 3) {
				Log.i(TAG, "Send Status");
				addInfo = true;
				action = txt[0];
				keyReord = txt[1];
				field = txt[2];
				Log.i(TAG, "Action ::" + action + "Recordkey ::" + keyReord
						+ " FieldName::" + field);
			} else {
				Log.i(TAG, "Don't find key in request");
				// Any other part count ends the whole run here, so later entries are never sent,
				// and the rows already added are still returned.
				return mResult;
			}
			try {

				DefaultHttpClient httpclient;
				httpclient = new DefaultHttpClient(params);

				String extra = "";

				// Only the record key is URL-encoded; the other values are appended as they are.
				if (addInfo == false) {
					extra = mUrl
							+ "?id="
							+ URLEncoder.encode(keyReord)
							+ "&status=" + status + "&mobileKey=" + mobileKey;

				} else {

					extra = mUrl + "?action="
							+ action + "&id="
							+ URLEncoder.encode(keyReord)
							+ "&field=" + field;
				}
				Log.i(TAG, "Url ::" + extra);

				HttpGet httpget = new HttpGet(extra);

				try {

					// Reports the 1-based entry number; the second value is always 0 in this task.
					publishProgress(k + 1, 0);

					HttpResponse response = httpclient.execute(httpget);
					HttpEntity resEntityGet = response.getEntity();

					int responseCode = response.getStatusLine().getStatusCode();

					Log.i(TAG, "Response code:" + responseCode);

					// A 200 whose body is exactly "Successful" adds a success row. A 200 with any
					// other body or no entity, and any code not listed here, adds no row for that
					// entry.
					if (responseCode == 200) {
						if (resEntityGet != null) {
							String text = EntityUtils.toString(resEntityGet);
							if (text.equals(FLAG_SUCCESSFUL)) {

								mResult.add(new String[] { values[k],
										FLAG_SUCCESSFUL, "" });
							}
						}
					} else if (responseCode == 404) {
						// These exceptions are caught by the catch (Exception) just below, so the
						// row recorded for a 404 or a 500 carries "no Internet connection" as its
						// message.
						throw new Exception("Server being temporarily unavailable");
					} else if (responseCode == 500) {
						throw new Exception("Update status failed");
					} else if (responseCode == 901) {
						String msg = "Record has been deleted in server";
						Log.e(TAG, msg);
						// Code 901 records a deletion row without throwing, so the listener can
						// tell a removed record from a failed update.
						mResult.add(new String[] { values[k],
								ACTION_RECORD_DELETED, "Server: " + msg });
					}

				} catch (SocketTimeoutException e) {

					// This new exception is not caught by the sibling catch; it reaches the outer
					// handler with this message.
					throw new Exception("Server being temporarily unavailable");

				} catch (Exception e) {

					e.printStackTrace();
					
					throw new Exception("no Internet connection");

				}

			} catch (Exception e) {
				e.printStackTrace();
				// Every failure path ends here and adds one row holding the failure action and the
				// exception message.
				mResult.add(new String[] { values[k], ACTION_UPDATE_FAILDED,
						e.getMessage() });

			}

		}
		return mResult;
	}

	/**
	 * This is called on the UI thread and notifies the listener of the update
	 * results.
	 * 
	 * @param value
	 *            results of the status updates
	 */
	@Override
	protected void onPostExecute(ArrayList<String[]> value) {
		synchronized (this) {
			if (mStateListener != null) {
				mStateListener.updateStatusComplete(value);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		synchronized (this) {
			if (mStateListener != null) {
				mStateListener.progressUpdate(values[0], values[1]);
			}
		}
	}

	@Override
	protected void onCancelled() {

		Log.i(TAG, "onCancelled");

		synchronized (this) {

			//callback
			if (mStateListener != null) {
				// onPostExecute does not run after a cancel, so the partial mResult is passed to
				// the same completion callback.
				mStateListener.updateStatusComplete(mResult);
			}
		}

	}

	/**
	 * Set the state listener
	 * 
	 * @param sl
	 */
	public void setUpdateStatusListener(UpdateStatusDispatchListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}
}
