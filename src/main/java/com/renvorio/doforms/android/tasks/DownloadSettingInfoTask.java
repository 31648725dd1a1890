/*
 * Fetches a settings payload with an HTTP GET on a background thread and hands a status-coded list
 * to a SettingInfoListener. The caller sets the base URL with setTestServer and sets the listener,
 * then executes with one string that is appended to that URL. doInBackground tries up to three
 * times and reports each attempt number through publishProgress. onProgressUpdate and
 * onPostExecute forward the attempt and the final list to the listener under a lock on the task,
 * which the listener setter also takes.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.SettingInfoListener;

import java.net.SocketTimeoutException;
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

public class DownloadSettingInfoTask extends AsyncTask<String, Integer, ArrayList<String>> {

    private static String TAG = "DownloadSettingInfoTask";

    private SettingInfoListener mStateListener;
    
    private String mUrl;
    
    public void setTestServer(String newServer){
    	this.mUrl = newServer;
    }
    
    @Override
    protected ArrayList<String> doInBackground(String... values) {

        // The first element is a status. "1" means success, with the response body as the second
        // element. "0" is a failure that stops retrying, "2" means not found or timeout, and "3"
        // means server error or another exception.
        ArrayList<String> result = new ArrayList<String>();

        HttpParams params = new BasicHttpParams();
		// Both timeouts are 300000 ms, five minutes. Redirects are off, so a 3xx status lands in
		// the generic failure branch.
		HttpConnectionParams.setConnectionTimeout(params, 300000);
		HttpConnectionParams.setSoTimeout(params, 300000);
		HttpClientParams.setRedirecting(params, false);
		DefaultHttpClient httpclient = null;
        try {
        	// An empty argument array makes this throw, and the outer handler then returns ["3"].
        	String param = values[0];
			httpclient = new DefaultHttpClient(params);
            HttpGet httpget = new HttpGet(this.mUrl + param);
            Log.i(TAG, this.mUrl + param);
            // The list is cleared on each pass, so only the last attempt's code survives. A 404, a
            // 500, a timeout or another exception retries, so three 404s end with ["2"].
            for(int i=0;i<3;i++){	// limited number of tries
				result.clear();
				try{
					publishProgress(new Integer[] {i, 0});
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity resEntityGet = response.getEntity();
	                int responseCode = response.getStatusLine().getStatusCode();

	                Log.i(TAG, "Response code:" + responseCode);

	                // A 200 response with no entity yields ["0"].
	                if (responseCode == 200) {
	                    if (resEntityGet != null) {
	                    	//You get the HTTP response
							result.add("1");
	                    	result.add(EntityUtils.toString(resEntityGet));

							break;
	                    }
	                    else {
                            Log.i(TAG, "RESULT_FAILED resEntityGet: null");
	                    	result.add("0");
	                    	break;
	                    }
	                }
	                else if (responseCode == 404) {
                        Log.i(TAG, "RESPONSE_CODE_404");
	                    result.add("2");
							/// try again
	                }
	                else if (responseCode == 500) {
                        Log.i(TAG, "RESPONSE_CODE_500");
	                    result.add("3");
							/// try again
	                }
	                else if (responseCode == 900) {
                        Log.i(TAG, "RESPONSE_CODE_900");
	                    result.add("0");
	                    
						break;
	                }
	                else {
                        Log.i(TAG, "RESULT_FAILED at responseCode: " + responseCode);
	                    result.add("0");
	                    
						break;
	                }
				} catch (SocketTimeoutException socketE){
					socketE.printStackTrace();
					result.add("2");
				} catch (Exception e ) {
					e.printStackTrace();
					
					result.add("3");
				}
			}

        } catch (Exception e) {
            e.printStackTrace();

			result.add("3");
        } 

        // Runs whether or not an exception occurred. The client is null only if the argument was
        // missing or the client constructor failed.
        if (httpclient != null)
        	httpclient.getConnectionManager().shutdown();
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<String> value) {
        synchronized (this) {
            if (mStateListener != null) {
                mStateListener.loadSettingComplete(value);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        synchronized (this) {
            // The first value is the zero-based attempt number; the second is always 0 from
            // doInBackground.
            if (mStateListener != null) {
                // update progress and total
                mStateListener.progressUpdate(values[0],values[1]);
            }
        }
    }

    public void setDownloadSettingInfoListener(SettingInfoListener sl) {
        synchronized (this) {
            this.mStateListener = sl;
        }
    }
}
