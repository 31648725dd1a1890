/*
 * Verifies a mobile number and pin with the server. The six strings passed to execute, plus the
 * device model, the OS name and a push registration id, are POSTed as JSON to the URL from
 * setTestServer, with up to three attempts. A reply carrying MobileKey also stores settings
 * through CommonUtils (the dispatch and get-data buttons, branding and the MDT account) before the
 * list of strings reaches the listener in onPostExecute. The listener is cast to Context while the
 * request is built and to Activity on success, so a listener that is not an Activity makes those
 * casts throw.
 */
package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renvorio.doforms.android.listeners.TestAccountListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;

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

public class TestAccountTask extends
		AsyncTask<String, Integer, ArrayList<String>> {

	private static String TAG = "TestAccountTask";
	private TestAccountListener mStateListener;
	private String mUrl;
	/**
	 * JSON keys are case-sensitive: this reply is checked for MobileKey, while the signup reply is
	 * checked for mobileKey.
	 */
	private static final String MOBILE_KEY = "MobileKey";
	private static final String PAID_ACCOUNT_KEY = "isPaidAccount";
	/**
	 * First entry of the result when a 200 reply has no MobileKey; the raw reply JSON follows as
	 * the second entry.
	 */
	public static final String ACCOUNT_LIST = "accountlist";

	public void setTestServer(String newServer) {
		this.mUrl = newServer;
	}

	/**
	 * values needs at least six entries: mobile number, pin, nickname, OS, app and MDT account.
	 * Fewer entries, or a listener that is not a Context, make setup throw, and the method returns
	 * ["3"] without contacting the server.
	 */
	@Override
	protected ArrayList<String> doInBackground(String... values) {
		ArrayList<String> result = new ArrayList<String>();

		final HttpParams httpParameters = new BasicHttpParams();

		// Connect and read limits are five minutes each, in milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
		HttpConnectionParams.setSoTimeout(httpParameters, 300000);
		// Redirects are off, so any 3xx reply lands in the final else branch and ends the loop
		// with an empty string.
		HttpClientParams.setRedirecting(httpParameters, false);

		JSONStringer jsonParams;
		DefaultHttpClient httpclient = null;
		HttpPost httppost;

		try {

			jsonParams = new JSONStringer();
			jsonParams.object()
			/* 0 */.key("mobileNumber")
			/* 0 */.value(values[0])
			/* 1 */.key("mobilePin").value(values[1])
			/* 2 */.key("mobileNickname").value(values[2])
			/* 3 */.key("mobileOs").value(values[3])
			/* 4 */.key("mobileApp").value(values[4])
			/* 5 */.key("mdtaccount").value(values[5])
					.key("deviceModel").value(Build.MODEL)
					.key("mobileOsName").value("ANDROID")
					.key("PN_DEVICE_ID")
					.value(GCMUtils.getRegistrationId((Context) mStateListener))
					.endObject();

			httpclient = new DefaultHttpClient(httpParameters);

			httppost = new HttpPost(mUrl);

			StringEntity se = new StringEntity(jsonParams.toString());
			httppost.setEntity(se);

			httppost.setHeader("Content-type", "application/json");

		} catch (Exception e) {
			e.printStackTrace();
			result.add("3");
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
			return result;
		}

		// On success the first entry is the mobile key; "" means rejected,
		// "2" network failure, "3" server or parsing error
		int failedTimes = 3;
		// Only 404, 500, timeouts and exceptions lead to another pass; every other status breaks.
		// For example, a 403 reply gives [""] on the first pass. Clearing result at the top of
		// each pass means a run that exhausts its attempts returns only the last attempt's
		// outcome.
		while (failedTimes-- > 0) {

			try {
				result.clear();

				// attempt number, counted from 1
				publishProgress(3 - failedTimes, 0);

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

							// Settings are written only on this branch, before the loop breaks.
							// Any exception in it, including a failed cast of the listener to
							// Activity, is caught below, adds "3" and starts another attempt,
							// whose clear drops the partial list.
							if (jsonRes.has(MOBILE_KEY)) {

								// Entry 1 is always there ("" without isPaidAccount), so the
								// flavour, added only if present, is entry 2 where the caller
								// reads it.
								result.add(jsonRes.getString(MOBILE_KEY));

								result.add(jsonRes.optString(PAID_ACCOUNT_KEY));
								
								// A dispatch flavour turns both buttons on. The show_dispatch_btn
								// and show_get_data_btn flags are applied after it, so when
								// present they override what the flavour set.
								if(jsonRes.has("accountFlavors")){
									result.add(jsonRes.getString("accountFlavors"));
									if(jsonRes.getString("accountFlavors").equals("dispatch")){
										CommonUtils.getInstance().setShowingDispatchButton((Activity)mStateListener, "true");
										CommonUtils.getInstance().setShowingGetDataButton((Activity)mStateListener, "true");
									}
								}
								
								if(jsonRes.has("show_dispatch_btn")){
									Log.i(TAG, "setShowingDispatchButton: "+jsonRes.getString("show_dispatch_btn"));
									CommonUtils.getInstance().setShowingDispatchButton((Activity)mStateListener, jsonRes.getString("show_dispatch_btn"));
								}
								
								if(jsonRes.has("show_get_data_btn")){
									Log.i(TAG, "setShowingGetDataButton: "+jsonRes.getString("show_get_data_btn"));
									CommonUtils.getInstance().setShowingGetDataButton((Activity)mStateListener, jsonRes.getString("show_get_data_btn"));
								}
								CommonUtils.getInstance().updateBrandingOptions((Activity)mStateListener, jsonRes);
								
								// When the reply has no Account field, this task leaves the stored
								// MDT account untouched.
								if(jsonRes.has("Account")){
									CommonUtils.getInstance().setMdtAccount((Context)mStateListener, jsonRes.getString("Account"));
								}
								
								break; // success
							} else {
								result.add(ACCOUNT_LIST);
								result.add(jsonRes.toString());
								break; // success
							}

						} catch (Exception e) {
							e.printStackTrace();
							result.add("3");
						}

					} else {
						result.add(""); // sadly
										// provided
										// empty
										// response
						break;
					}

				} else if (responseCode == 404) {

					// 404 and 500 are the only status codes that lead to another attempt.
					result.add("2");

				} else if (responseCode == 500) {
					result.add("3");

				} else if (responseCode == 900) {
					result.add("");

					break;
				} else {
					result.add("");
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

		// Releases the connections once the loop ends, whether by break or after three attempts.
		if (httpclient != null)
			httpclient.getConnectionManager().shutdown();

		return result;
	}

	/**
	 * Runs on the main thread. With no listener set, the result is discarded.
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
	 * values[0] is the attempt number from 1 to 3, and values[1] is always 0 in this task.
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
	 * Guarded by the same lock as the callbacks. doInBackground also casts this listener, so it
	 * has to be set before execute for the push id and stored settings to reach a Context.
	 */
	public void setTestAccountrListener(TestAccountListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}
}
