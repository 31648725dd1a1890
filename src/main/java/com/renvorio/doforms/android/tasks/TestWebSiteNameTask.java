/*
 * Asks the server whether a website name is available. The name is URL-encoded into a GET query on
 * the URL from setTestServer, up to three attempts are made, and every path ends with a list
 * holding exactly one result code, which onPostExecute hands to the listener. Attempt numbers go
 * through publishProgress to onProgressUpdate. Both callbacks and setTestAccountrListener read or
 * write the listener field inside blocks synchronized on the task.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.TestAccountListener;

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
import org.json.JSONObject;

public class TestWebSiteNameTask extends
		AsyncTask<String, Integer, ArrayList<String>> {

	private static String TAG = "TestWebSiteNameTask";
	private TestAccountListener mStateListener;
	/**
	 * Base address without a query string; the task appends the "?FID=CHK&WebsiteName=" query
	 * itself.
	 */
	private String mUrl;

	public void setTestServer(String newServer) {
		this.mUrl = newServer;
	} 

	@Override
	protected ArrayList<String> doInBackground(String... values) {

		ArrayList<String> result = new ArrayList<String>();

		final HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
		HttpConnectionParams.setSoTimeout(httpParameters, 300000);
		HttpClientParams.setRedirecting(httpParameters, false);

		DefaultHttpClient httpclient = null;
		HttpGet httpget;

		try {

			String checkURL = "?FID=CHK&WebsiteName=";

			// UTF-8 URL encoding keeps spaces and reserved characters from breaking the query; for
			// example, "My Site&Co" becomes "My+Site%26Co".
			checkURL += values[0] != null ? URLEncoder.encode(values[0], "UTF-8") : values[0];

			httpclient = new DefaultHttpClient(httpParameters);
			httpget = new HttpGet(mUrl + checkURL);
			
			Log.i(TAG, mUrl + checkURL);

		} catch (Exception e) {
			e.printStackTrace();
			result.add("3");
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
			return result;
		}

		// Result codes: "1" name available, "5" name rejected, "0" failed,
		// "2" network failure, "3" server or parsing error
		int failedTimes = 3;
		// Three passes, as in the other tasks. Only 404, 500, timeouts and exceptions try again,
		// and because result is cleared each pass, the list keeps just the last attempt's code.
		while (failedTimes-- > 0) {

			try {
				result.clear();

				// attempt number, counted from 0
				publishProgress(3 - failedTimes - 1, 0);

				// Setup succeeded to reach this point, so httpclient and httpget are both set.
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity resEntityGet = response.getEntity();
				int responseCode = response.getStatusLine().getStatusCode();

				Log.i(TAG, "Response code:" + responseCode);

				JSONObject jsonRes;
				if (responseCode == 200) {

					if (resEntityGet != null) {

						jsonRes = new JSONObject(
								EntityUtils.toString(resEntityGet));

						try {

							Log.i(TAG, jsonRes.toString());

							// Only the presence of an error field matters, not its value; it
							// rejects the name just as a 409 status does below.
							if (jsonRes.has("error")) {

								result.add("5");

								break; // fail
							} else {

								result.add("1");
                                break;
							}

						} catch (Exception e) {
							// Adds "3" and lets the loop make another attempt.
							e.printStackTrace();
							result.add("3");
						}

					} else {
						Log.i(TAG, "RESULT_FAILED resEntityGet: null");
						result.add("0"); // sadly
											// the
											// other
											// end
											// provides
											// empty
											// response
						break;
					}

				} else if(responseCode == 409) {
					result.add("5");
                    break;
				}else if (responseCode == 404) {
					Log.i(TAG, "RESPONSE_CODE_404");

					result.add("2");

				} else if (responseCode == 500) {
					Log.i(TAG, "RESPONSE_CODE_500");
					result.add("3");

				} else if (responseCode == 900) {
					Log.i(TAG, "RESPONSE_CODE_900");
					result.add("0");

					break;
				} else {
					Log.i(TAG, "RESULT_FAILED at responseCode: "
							+ responseCode);
					result.add("0");
					break;
				}

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				result.add("2");
			} catch (Exception e) {
				e.printStackTrace();
				result.add("3");
			}
		}

		// Releases connections after the loop, whether it broke early or used all three attempts.
		if (httpclient != null)
			httpclient.getConnectionManager().shutdown();

		return result;
	}

	/**
	 * Runs on the main thread with the one-entry list. With no listener set, the result is
	 * dropped.
	 */
	@Override
	protected void onPostExecute(ArrayList<String> value) {
		synchronized (this) {

			if (mStateListener != null) {
				mStateListener.testComplete(value);
			}
		}
	}

	/**
	 * values[0] is the attempt index 0, 1 or 2, and values[1] is always 0 here.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {

		synchronized (this) {
			if (mStateListener != null) {
				mStateListener.progressUpdate(values[0], values[1]);
			}
		}
	}

	/**
	 * Shares the task's lock with both callbacks, so the listener can be replaced or cleared while
	 * the request runs.
	 */
	public void setTestAccountrListener(TestAccountListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}
}
