/*
 * Asks a server for a notice for this device with an HTTP GET whose id query parameter is the
 * URL-encoded mobile key, and passes a status-coded list to a ServerNoticeListener. Before
 * executing, the caller sets the activity that supplies the key, the server URL and the listener;
 * the string arguments are never read. The body of a 200 response is parsed as JSON and sent on
 * re-serialized. onPostExecute delivers the list under a lock on the task, which the listener
 * setter also takes.
 */
package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.ServerNoticeListener;
import com.renvorio.doforms.android.utilities.CommonUtils;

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

public class ServerNoticeTask extends AsyncTask<String, Integer, ArrayList<String>> {

    private static String TAG = "ServerNoticeTask";

    private ServerNoticeListener mStateListener;

    private String mUrl;
    
    private Activity mActivity;

    public void setServer(String url){
    	this.mUrl = url;
    }

    public void setActivity(Activity activity){
    	mActivity = activity;
    }

    @Override
    protected ArrayList<String> doInBackground(String... values) {

        // The first element is "1" for a 200 response, followed by the JSON text, or "" when there
        // is no body. It is "2" for a 404 or a socket timeout, and "0" for any other status or
        // exception, including a body that is not valid JSON.
        ArrayList<String> result = new ArrayList<String>();

        HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 300000);
		HttpConnectionParams.setSoTimeout(params, 300000);
		HttpClientParams.setRedirecting(params, false);
		DefaultHttpClient httpclient;

		final String mobileKey = CommonUtils.getInstance().getMobileKey(mActivity);

		httpclient = new DefaultHttpClient(params);
    	// The single-argument encode uses the platform default charset.
    	HttpGet httpget = new HttpGet(this.mUrl + "?id=" + URLEncoder.encode(mobileKey) );
		
		JSONObject jsonRes = null;
		
		int responseCode = -1;
    	
		try {
			HttpResponse response = httpclient.execute(httpget);
            HttpEntity resEntityGet = response.getEntity();
            responseCode = response.getStatusLine().getStatusCode();

            if (responseCode == 200  && resEntityGet != null) {
            	// Parsing inside the try sends a malformed body to the "0" branch. The JSON is
            	// later written back out with toString, so key order and spacing can differ from
            	// the server text.
            	jsonRes = new JSONObject(EntityUtils.toString(resEntityGet));
            }
            
		} catch ( SocketTimeoutException e) {
			
			e.printStackTrace();
			
			result.add("2");

			return result;
            
		} catch ( Exception e) {
			
			e.printStackTrace();


			result.add("0");
			return result;
            
		} finally {
			// Shutdown runs on every path, and its own failure is ignored so it cannot replace the
			// result.
			try {
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				/// do nothing
			}
		}
		
		Log.e(TAG, "Response code:" + responseCode);
		
		/** HTTP STATUS CODE **/
		if (responseCode == 404) {// Not found
		      
				result.add("2");

				return result;
		      
		} else if (responseCode != 200){

				result.add("0");

				return result;
		      
		}

		result.add("1");
		
		// jsonRes is null only when a 200 response had no entity.
		if ( jsonRes != null ) {
			result.add(jsonRes.toString());
		} else {
			result.add("");
		}
		
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<String> value) {
        synchronized (this) {
            if (mStateListener != null) {
                mStateListener.updateComplete(value);
            }
        }
    }

    public void setServerNoticeListener(ServerNoticeListener sl) {
        synchronized (this) {
            this.mStateListener = sl;
        }
    }
}
