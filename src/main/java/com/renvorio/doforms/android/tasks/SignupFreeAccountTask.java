/*
 * Registers a new free account. The thirteen strings passed to execute become one JSON object with
 * action MOBILEADD, which is POSTed to the URL given to setTestServer, and the reply is reduced to
 * a list of strings that starts with a result code. doInBackground runs off the main thread and
 * makes up to three attempts, reporting each one through publishProgress. onProgressUpdate and
 * onPostExecute then pass the attempt number and the final list to the listener. The listener
 * field is read and written only inside blocks synchronized on the task.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.TestAccountListener;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SignupFreeAccountTask extends
		AsyncTask<String, Integer, ArrayList<String>> {

	private static String TAG = "SignupFreeAccountTask";
	private TestAccountListener mStateListener;
	/**
	 * Read once when the request is built, so setTestServer has to be called before execute.
	 */
	private String mUrl;
	private static final String MOBILE_KEY = "mobileKey";

	public void setTestServer(String newServer) {
		this.mUrl = newServer;
	}

	/**
	 * values needs at least 13 entries, in the order the keys below are written; a shorter array
	 * throws while the JSON is built, and the method returns ["3"] without sending anything.
	 */
	@Override
	protected ArrayList<String> doInBackground(String... values) {
		ArrayList<String> result = new ArrayList<String>();

		final HttpParams httpParameters = new BasicHttpParams();

		// Both limits are 300000 ms, which is five minutes, so one stalled attempt can hold the
		// worker thread that long.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
		HttpConnectionParams.setSoTimeout(httpParameters, 300000);
		// With redirects off, a 3xx reply is not followed and is handled by the catch-all else
		// branch below.
		HttpClientParams.setRedirecting(httpParameters, false);

		JSONStringer jsonParams;
		DefaultHttpClient httpclient = null;
		HttpPost httppost;

		try {

			jsonParams = new JSONStringer();
			jsonParams.object().key("action").value("MOBILEADD")
					.key("firstName").value(values[0]).key("lastName")
					.value(values[1]).key("emailAddress").value(values[2])
					.key("password").value(values[3]).key("websiteName")
					.value(values[4]).key("industry").value(values[5])
					.key("mobileNumber").value(values[6]) // phone number
					.key("pin").value(values[7]).key("campaignList")
					.value(values[8]).key("mobileOs").value(values[9])
					.key("mobileApp").value(values[10]).key("billingCountry")
					.value(values[11]).key("billingState").value(values[12])
					.endObject();

			httpclient = new DefaultHttpClient(httpParameters);

			httppost = new HttpPost(mUrl);

			StringEntity se = new StringEntity(jsonParams.toString());
			httppost.setEntity(se);

			httppost.setHeader("Content-type", "application/json");

		} catch (Exception e) {
			e.printStackTrace();
			result.add("3");
			// httpclient is non-null only when the failure came after it was constructed, for
			// example while building the HttpPost or entity; shutting it down releases its
			// connection manager before the early return.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
			return result;
		}

		// Result codes: "1" success, "0" rejected by the server,
		// "2" network failure, "3" server or parsing error
		int failedTimes = 3;
		// The test runs before the decrement, so the body sees failedTimes 2, 1, 0 and then the
		// loop stops. 404, 500, timeouts and other exceptions go round again, and every other
		// outcome breaks. Because result is cleared on each pass, a run that exhausts its attempts
		// returns only the last attempt's code.
		while (failedTimes-- > 0) {

			try {
				result.clear();

				// attempt number, counted from 0
				publishProgress(3 - failedTimes - 1, 0);

				// The same request and StringEntity are sent again on every attempt; a
				// StringEntity is repeatable, so the body can be resent.
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntityGet = response.getEntity();
				int responseCode = response.getStatusLine().getStatusCode();

				Log.i(TAG, "Response code:" + responseCode);

				JSONObject jsonRes;
				if (responseCode == 200) {

					if (resEntityGet != null) {

						jsonRes = new JSONObject(
								EntityUtils.toString(resEntityGet));

						try {

							// Success depends only on the presence of mobileKey, whose value
							// becomes the second entry. Without that key the whole reply JSON
							// follows "0".
							if (jsonRes.has(MOBILE_KEY)) {

								result.add("1");
								result.add(jsonRes.getString(MOBILE_KEY));

								break; // success
							} else {

								result.add("0");
								result.add(jsonRes.toString());
								break; // fail
							}

						} catch (Exception e) {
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

				} else if (responseCode == 404) {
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
					if (resEntityGet == null) {
						result.add("0"); // sadly
											// the
											// other
											// end
											// provides
											// empty
											// response
						break;
					}

					// A body that is not JSON throws here, and the outer catch turns that into "3"
					// and another attempt instead of a break.
					jsonRes = new JSONObject(EntityUtils.toString(resEntityGet));
					Log.i(TAG, jsonRes.toString());
					if (jsonRes.has("message")) {
						result.add("0");
						result.add(jsonRes.getString("message"));
						break;
					} else {
						result.add(jsonRes.toString());
						result.add("0");
					}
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

		// Runs whether the loop broke early or ran out of attempts, so the connections are
		// released after any request that got past setup.
		if (httpclient != null)
			httpclient.getConnectionManager().shutdown();

		return result;
	}

	/**
	 * Runs on the main thread with the list from doInBackground. With no listener set, the result
	 * is dropped.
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
	 * values[0] is the attempt index 0, 1 or 2, and values[1] is always 0 in this task.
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
	 * Takes the same lock as the callbacks, so the listener can be swapped from another thread
	 * while the task runs.
	 */
	public void setTestAccountrListener(TestAccountListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}
}
