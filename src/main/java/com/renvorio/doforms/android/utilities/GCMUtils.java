/*
 * Registers the device with Google Cloud Messaging through GCMRegistrar, reports the resulting
 * registration id to the server over HTTP, and tallies dispatch-data downloads so that one
 * notification is posted when a batch ends. executeRegistering shows a progress dialog and starts
 * registration; the dialog closes either when setRegistrationId stores an id or when a five-second
 * timer fires, and its dismiss listener then reports success or failure. Download tasks share
 * three static counters: the first task of a batch clears the expected total, each finished task
 * adds its count, and the last to finish posts the summary and clears them. All state is static
 * and shared by every caller.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.config.Config;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class GCMUtils {
    // register device to Google GCM service
    // retrieve token and send token to our server

    private static final String TAG = "GCMUtils";

    public static final String PROJECT_ID = "YOUR_GCM_PROJECT_ID";
    private static final long TIMEOUT = 5000;// 5 seconds timeout
    private static final String REG_URL = "/mobileunit/mobileUnit?fnId=EDIT_PN_DEVICE_ID";

    /**
     * Shared by executeRegistering, its timer and setRegistrationId; dismissing it is what
     * triggers the success or failure message.
     */
    private static ProgressDialog loading = null;

    /**
     * Starts empty; the dismiss listener treats an empty value as a failed registration.
     */
    private static String registrationId = "";

    /**
     * Register this device to Google GCM with the given project id.
     */
    public static void registerToGoogle(String projectId, Context appContext) {
        // Below API level 8 nothing is registered and registrationId is left unchanged.
        if (Build.VERSION.SDK_INT < 8) {
            Log.e(TAG, "registerToGoogle Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        } else {
            Log.d(TAG, "registerToGoogle Start registering device to server ...");
            GCMRegistrar.checkDevice(appContext);
            GCMRegistrar.checkManifest(appContext);
            String regid = GCMRegistrar.getRegistrationId(appContext);
            // An empty id from GCMRegistrar means no registration yet, so an asynchronous one is
            // started and registrationId is not updated here; otherwise the stored id is applied
            // at once, which also closes any open loading dialog.
            if (regid.equals("")) {
                GCMRegistrar.register(appContext, projectId);
            } else {
                Log.v(TAG, "registerToGoogle Already registered - " + (regid == registrationId) + ":" + regid);
                setRegistrationId(regid);
            }
        }
    }

    /**
     * Send the GCM registration id of this device to the server.
     */
    public static void registerToServer(String regId, String mobileKey) {
        // A missing mobile unit key is replaced with a built-in default rather than aborting the
        // call.
        if (StringUtils.isNullOrEmpty(mobileKey)) {
            mobileKey = "aglteWRvZm9ybXNyEwsSCk1vYmlsZVVuaXQYrMyLEAw";
            Log.d(TAG, "mobileKey is invalid, use default instead!");
        }
        // Without a registration id nothing is sent. Otherwise both values are appended to the
        // query as given and the request runs on its own thread, so this method returns before the
        // server answers.
        if (StringUtils.isNullOrEmpty(regId)) {
            Log.d(TAG, "regId is null or empty!");
        } else {
            StringBuffer url = new StringBuffer();
            url.append("https://beta.server.example");
            url.append(REG_URL);
            /** mobile unit key */
            url.append("&mobileUnitKey=");
            url.append(mobileKey);
            /** RegId as pushed notification register */
            url.append("&PN_DEVICE_ID=");
            url.append(regId);

            get(url.toString());
        }
    }

    public static void executeRegistering(final Context ctx) {
        // Built with the success text up front; the dismiss listener swaps in the failure text
        // when no id was stored.
        final Toast popup = Toast.makeText(ctx, R.string.gcm_reg_success, Toast.LENGTH_SHORT); // Success
        // A dialog left from an earlier call is closed before a new one replaces it in the shared
        // field.
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
        loading = ProgressDialog.show(ctx, "", ctx.getString(R.string.please_wait));
        loading.setCancelable(false);
        loading.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Activity a = null;
                // Failure also writes use_gcm as false, so getRegistrationId returns an empty
                // token until the setting is turned back on.
                if (StringUtils.isNullOrEmpty(registrationId)) {
                    popup.setText(R.string.gcm_reg_unsuccess);
                    if (ctx instanceof Activity) {
                        a = (Activity) ctx;
                    }
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                    e.putBoolean("use_gcm", false);
                    e.commit();
                }
                popup.show();
                // Reached only when registration failed and the context is an Activity: the
                // activity is finished and relaunched from its own intent through the application
                // context, which needs FLAG_ACTIVITY_NEW_TASK because that context is not an
                // activity.
                if (a != null) {
                    // refresh UI to effect all changed settings
                    Intent intent = a.getIntent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Activity appcontext = a;
                    Context actualCtx = appcontext.getApplicationContext();
                    appcontext.finish();
                    actualCtx.startActivity(intent);
                }
            }
        });
        // remove redundant "loading" dialog
        Handler mHandler = new Handler();
        // Caps the wait at TIMEOUT so the dialog cannot stay up when no id arrives; the listener
        // then reports failure if registrationId is still empty.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    // force erase this dialog
                    loading.dismiss();
                }
            }

        }, TIMEOUT);
        // Called only after the dialog and its listener exist, because an already registered
        // device calls setRegistrationId straight away, which dismisses the dialog.
        registerToGoogle(PROJECT_ID, ctx);

    }

    /**
     * downloadTimes counts tasks started but not yet finished, downloadedCount sums their results
     * and downloadedTotal is the expected number of records for the batch.
     */
    private static int downloadTimes = 0;
    private static int downloadedCount = 0;
    private static int downloadedTotal = 0;

    public static void downloadDispatchData(final Context ctx) {
        Log.d(TAG, "downloadDispatchData - Starting downloading dispatch data ... ");
        new DownloadDispatch(ctx).execute();

    }

    /**
     * Fire-and-forget GET on a new thread: the status is only logged and errors are printed, so
     * nothing reaches the caller.
     */
    private static void get(String url) {
        class P implements Runnable {
            private String url;

            public P(String url) {
                this.url = url;
            }

            @Override
            public void run() {
                try {
                    HttpGet request = new HttpGet(url);
                    Log.d(TAG, url);
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(request);
                    StatusLine status = response.getStatusLine();
                    Log.d(TAG, status.getStatusCode() + ":" + status.getReasonPhrase());

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        Thread thread = new Thread(new P(url));
        thread.start();
    }

    /**
     * Same pattern as get, sending params as a URL-encoded form body.
     */
    private static void post(String url, List<NameValuePair> params) {
        class P implements Runnable {
            private String url;
            private List<NameValuePair> params;

            public P(String url, List<NameValuePair> params) {
                this.url = url;
                this.params = params;
            }

            @Override
            public void run() {
                try {
                    HttpPost request = new HttpPost(url);
                    request.setEntity(new UrlEncodedFormEntity(params));
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(request);
                    StatusLine status = response.getStatusLine();
                    Log.d(TAG, status.getStatusCode() + ":" + status.getReasonPhrase());

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        Thread thread = new Thread(new P(url, params));
        thread.start();
    }

    /**
     * Incremented on each post so every notification gets its own id and none replaces an earlier
     * one.
     */
    private static int notificationId = 1;

    @SuppressWarnings("deprecation")
    private static void generateNotification(Context context, String message) {
        String title = context.getString(R.string.app_name);
        int icon = R.drawable.notes;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Notification notification = builder.setSmallIcon(icon).setContentTitle(title).setContentText(message).build();

        long when = System.currentTimeMillis();
        notification.when = when;
        notification.tickerText = message;

        Intent notificationIntent = new Intent(context, StartUpSignUpActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.contentIntent = intent;
        notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

        // Finished or empty batches get an auto-cancelling notification; a partial one, such as 4
        // of 5 records, is marked ongoing.
        if (downloadedCount == 0 || downloadedCount == downloadedTotal) {
            // auto cancel feature
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        notificationManager.notify(notificationId++, notification);
    }

    public static int getDownloadTimes() {
        return downloadTimes;
    }

    /**
     * Adds to the running total. onPreExecute clears the total when no task is in flight, so
     * amounts added before a batch's first task starts are discarded.
     */
    public static void addDownloadedTotal(int downloadedTotal) {
        Log.d(TAG, "Adding more " + downloadedTotal + " records to download queue");
        GCMUtils.downloadedTotal += downloadedTotal;
    }

    /**
     * Returns an empty string unless GCM is available, the context is non-null and the use_gcm
     * preference is true. Even then it returns whatever id is stored when registerToGoogle
     * returns, which keeps its earlier value while a fresh registration is still pending.
     */
    public static String getRegistrationId(Context appCtx) {
        String token = "";
        if (!Config.isGCMAvailable()) {
            Log.w(TAG, "GCM is not available now! Make sure your sdk version is greater or equal to 8.");
        } else if (appCtx == null) {
            Log.w(TAG, "Please check your application context! It's null now!!!");
        } else if (!PreferenceManager.getDefaultSharedPreferences(appCtx).
                getBoolean("use_gcm", false)) {
            Log.w(TAG, "You don't allow use GCM now, please change app settings!");
        } else {
            registerToGoogle(GCMUtils.PROJECT_ID, appCtx);
            token = registrationId;
        }
        return token;
    }

    /**
     * Stores the id and closes the loading dialog if it is showing, which runs the dismiss
     * listener set by executeRegistering.
     */
    public static void setRegistrationId(String token) {
        GCMUtils.registrationId = token;
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    private static class DownloadDispatch extends AsyncTask<Void, Void, Integer> {

        private Context ctx;
        private int position;

        public DownloadDispatch(Context context) {
            this.ctx = context;
            // clone an application context to avoid null
            // in case of app close partially in AsyncTask.doInBackground()
            CommonUtils.setGlobalContext(this.ctx);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the thread that called execute before the work starts, so only
            // the first task of a batch clears the total; position gives each task a 1-based
            // number for the log, for example two overlapping tasks log 1 and 2.
            if (GCMUtils.downloadTimes == 0) { // reset registered records
                GCMUtils.downloadedTotal = 0;
            }
            ++GCMUtils.downloadTimes;
            this.position = GCMUtils.downloadTimes;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Every task locks the same constant string, so at most one downloadDispatchData call
            // from these tasks runs at a time.
            synchronized (PROJECT_ID) {
                Log.d(TAG, "doInBackground - Downloading data at execution of " + this.position);
                return CommonUtils.getInstance().downloadDispatchData();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null result posts no notification; if no other task is in flight, the counts
            // of the batch are cleared.
            --GCMUtils.downloadTimes;
            Log.d(TAG, "onPostExecute - Finish downloading at " + this.position);
            if (result == null) {
                if (GCMUtils.downloadTimes == 0) {
                    GCMUtils.downloadedTotal = GCMUtils.downloadedCount = 0;
                }
            } else {
                // Worked case: tasks returning 2 and 3 with a total of 5 leave the count at 5 when
                // the second ends, so the message reads 5/5 and the notification auto-cancels; the
                // counters are then cleared for the next batch.
                GCMUtils.downloadedCount += result;
                if (GCMUtils.downloadTimes == 0) {// If all downloads have done
                    generateNotification(ctx, ctx.getString(R.string.dispatch_successfully2, GCMUtils.downloadedCount + "/" + GCMUtils.downloadedTotal));
                    GCMUtils.downloadedTotal = GCMUtils.downloadedCount = 0;
                }
            }
        }

    }

}
