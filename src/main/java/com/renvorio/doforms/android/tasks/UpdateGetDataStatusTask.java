/*
 * Reports each record key to the status-update endpoint with one GET per key and collects one row
 * per key, either a success row or a failure row carrying the reason. doInBackground publishes
 * (entry number, total) before each request. It turns every non-success response into an exception
 * that the outer catch records. The client of the latest request is kept in mHttpclient so that
 * onCancelled or onPostExecute can shut its connection manager down before passing the rows to the
 * listener. The listener is guarded by the task's lock because the caller sets it and the UI
 * thread reads it.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.UpdateStatusGetDataListener;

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

public class UpdateGetDataStatusTask extends
AsyncTask<String, Integer, ArrayList<String[]>> {

    public static String ACTION_UPDATA_STATUS_FAILDED = "update_status_failed";
    public static String ACTION_UPDATA_STATUS_CANCELLED = "update_status_cancelled";

    private String FLAG_SUCCESSFUL = "Successful";

    private static String TAG = "UpdateGetDataStatusTask";

    ArrayList<String[]> uploadedIntances;

    public boolean isCancellable = true;

    private UpdateStatusGetDataListener mStateListener;
    /**
     * Default endpoint; this class has no setter for it, so every request goes to this address.
     */
    private String mUrl = "http://beta.status-host.example/UpdateGetDataStatus";
    private DefaultHttpClient mHttpclient = null;
    private String mCurrentValue = "";
    private int mResponseCode = -1;
    private int mResponseCodeMedia = -1;

    @Override
    protected ArrayList<String[]> doInBackground(String... values) {

	uploadedIntances = new ArrayList<String[]>();
	String extra = mUrl;

	int totalInstances = values.length;

	for (int k = 0; k < totalInstances; k++) {

	    // Progress is published before the cancel check, so a cancelled run still reports the
	    // entry it would have started. For example, three keys give (1, 3), (2, 3) and (3, 3).
	    publishProgress(k + 1, totalInstances);

	    if (isCancelled()) {
		Log.e(TAG, "update cancel");
		// Returning here skips the remaining keys; the rows added so far stay in uploadedIntances
		// for onCancelled.
		return uploadedIntances;
	    }

	    String temp = values[k];

	    String kReord = temp;

	    HttpParams params = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(params, 300 * 1000);
	    HttpConnectionParams.setSoTimeout(params, 300 * 1000);
	    HttpClientParams.setRedirecting(params, false);

	    try {

		// A new client is created for each key and replaces the previous one in the field, so the
		// callbacks shut down only the last client.
		mHttpclient = new DefaultHttpClient(params);

		// The status parameter is always sent empty, and only the key is URL-encoded.
		extra = mUrl + "?id=" + URLEncoder.encode(kReord) + "&status=";

		Log.i(TAG, "Url ::" + extra);

		HttpGet httpget = new HttpGet(extra);

		try {
		    HttpResponse response = mHttpclient.execute(httpget);
		    HttpEntity resEntityGet = response.getEntity();

		    int responseCode = response.getStatusLine().getStatusCode();
		    Log.i(TAG, "Response code:" + responseCode);

		    // Success requires code 200 and a body equal to "Successful". Every other outcome
		    // throws, so each key that is processed yields exactly one row.
		    if (responseCode == 200) {

			if (resEntityGet != null) {
			    String text = EntityUtils.toString(resEntityGet);
			    if (text.equals(FLAG_SUCCESSFUL)) {
				uploadedIntances.add(new String[] { values[k], "", "" });
			    } else {
				throw new Exception("Failed : " + text);
			    }
			} else {
			    throw new Exception("Response data failed");
			}
		    } else if (responseCode == 404) {
			throw new Exception("Server being temporarily unavailable");
		    } else if (responseCode == 500) {
			throw new Exception("Update status failed");
		    } else if (responseCode == 901) {
			throw new Exception("Record has been deleted in server");
		    } else {

			throw new Exception("error at response code: " + responseCode);
		    }

		} catch (SocketTimeoutException e) {

		    throw new Exception("Server being temporarily unavailable");

		} catch (Exception e) {
		    // The exception is rethrown unchanged, so the specific messages above reach the outer
		    // catch intact.
		    throw e;
		}

	    } catch (Exception e) {
		e.printStackTrace();

		// Failure rows hold the key, the failure action and the exception message. Success rows
		// hold the key and two empty strings.
		uploadedIntances.add(new String[] { values[k], ACTION_UPDATA_STATUS_FAILDED,
			e.getMessage() });
	    }

	}

	return uploadedIntances;
    }

    @Override
    protected void onCancelled() {
	synchronized (this) {

	    try {
		Log.i(TAG, "onCancelled");

		if (mHttpclient != null) {
		    // Closes the connections held by the last client created in doInBackground.
		    mHttpclient.getConnectionManager().shutdown();
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    // callback
	    if (mStateListener != null) {
		// onPostExecute does not run after a cancel, so the rows gathered so far are delivered
		// through the same completion callback.
		mStateListener.updateStatusComplete(uploadedIntances);
	    }

	}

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

	    try {
		Log.i(TAG, "onPostExecute");

		if (mHttpclient != null) {
		    mHttpclient.getConnectionManager().shutdown();
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    }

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

    /**
     * Set the state listener
     * 
     * @param sl
     */
    public void setUpdateStatusListener(UpdateStatusGetDataListener sl) {
	synchronized (this) {
	    mStateListener = sl;
	}
    }
}
