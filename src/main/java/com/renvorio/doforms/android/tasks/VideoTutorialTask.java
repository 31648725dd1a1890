/*
 * Posts an empty JSON body to the server set by setServer, making up to three attempts, and hands
 * the result list to the listener on the UI thread. Each attempt clears the list and adds at most
 * one value: the response body on success, "2" for a 404 or a socket timeout, "3" for a 500 or
 * another request error, or an empty string for any other code. The body and the empty string stop
 * the attempts, while "2" and "3" let the next attempt run. The list therefore holds the outcome
 * of the last attempt.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.VideoTutorialListener;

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

public class VideoTutorialTask extends AsyncTask<String, Integer, ArrayList<String>>{

	private static String TAG = "VideoTutorialTask";

	private VideoTutorialListener mStateListener;

	private String mUrl;

	public void setServer(String newServer) {
		mUrl = newServer;
	}

	@Override
	protected ArrayList<String> doInBackground(String... values) {

		ArrayList<String> response = new ArrayList<String>();

		HttpParams params = new BasicHttpParams();
		// Connect and read timeouts are five minutes each (300 * 1000 ms), and redirects are not
		// followed.
		HttpConnectionParams.setConnectionTimeout(params, 300 * 1000);
		HttpConnectionParams.setSoTimeout(params, 300 * 1000);
		HttpClientParams.setRedirecting(params, false);

		DefaultHttpClient httpclient = null;

		try {
			httpclient = new DefaultHttpClient(params);
			HttpPost httppost = new HttpPost(mUrl);

			String message = "";

			StringEntity se = new StringEntity(message);
			httppost.setEntity(se);
			httppost.setHeader("Content-type", "application/json");

			// retry up to three times
			for (int i = 0; i < 3; i++) {
				// Clearing keeps only the latest attempt's value. For example, a 404, then a 500,
				// then a 200 with body "x" leaves ["x"], and three timeouts leave ["2"].
				response.clear();

				try {

					publishProgress(i + 1, 0);

					HttpResponse httpResponse = httpclient.execute(httppost);

					HttpEntity resEntityGet = httpResponse.getEntity();
					int responseCode = httpResponse.getStatusLine()
							.getStatusCode();

					Log.i(TAG, "Response code:" + responseCode);

					if (responseCode == 200) {
						// it is connect successful
						if (resEntityGet != null) {
							String tmp = EntityUtils.toString(resEntityGet);
							response.add(tmp);
							break;
						}
					} else if (responseCode == 404) {
						response.add("2");

					} else if (responseCode == 500) {
						// has problem with server
						response.add("3");

					} else if (responseCode == 900) {
						response.add("");
						break;
					} else {
						response.add("");
						break;
					}

				} catch (SocketTimeoutException e) {
					response.add("2");

				} catch (Exception e) {

					e.printStackTrace();
					response.add("3");

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Reached only if setting up the client, request or entity fails, because errors
			// inside the loop are caught per attempt.
			response.add("3");
		}

		if (httpclient != null) {
			// Runs after every outcome, including a setup failure, as long as the client was
			// created.
			httpclient.getConnectionManager().shutdown();
		}

		return response;
	}

	@Override
	protected void onPostExecute(ArrayList<String> value) {
		synchronized (this) {

			// callback
			if (mStateListener != null) {
				mStateListener.loadComplete(value);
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

	public void setVideoTutorialListener(VideoTutorialListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}

}
