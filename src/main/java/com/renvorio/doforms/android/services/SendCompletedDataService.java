/*
 * Uploads completed form instances in the background while the app is active. onCreate reads the
 * period and schedules a one-shot mainTask, which calls uploadCompletedData. That method collects
 * the auto-upload paths, locks them and starts an InstanceUploaderTask with this service as
 * listener. When the upload ends, uploadingComplete updates each record, deletes the folders of
 * sent instances, unlocks the records, notifies the user and schedules the next run. When no
 * upload starts, uploadCompletedData reschedules itself, so each run re-arms the timer through
 * exactly one path.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TelephonyUtils;
import com.renvorio.doforms.android.utilities.WifiUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

public class SendCompletedDataService extends Service implements InstanceUploaderListener {
    
	private static final String TAG = "SendCompletedDataService";
    
    public static final String BROADCAST_SEND_ACTION = "com.renvorio.doforms.android.services.send.displayevent";
    public static final String KEY_COUNT = "count";
	
    private static Timer timer = new Timer();
    /**
     * Seconds between runs. It is read only in onCreate, so a changed preference applies only when
     * the service is recreated.
     */
    public int TIMER_PERIOD = 0;
    /**
     * Non-null only while an upload started by uploadCompletedData is outstanding. Its nullness
     * decides which method schedules the next run.
     */
    private InstanceUploaderTask mInstanceUploaderTask;
    
    Intent intent;
    MediaPlayer player;
    /**
     * True from onCreate until onDestroy; a task running after destruction neither uploads nor
     * reschedules.
     */
    boolean runFlag = false;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        intent = new Intent(BROADCAST_SEND_ACTION);
        //get shared preference
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With the default "0" no first run is scheduled, and since later runs are scheduled only
        // by earlier ones, nothing uploads.
        TIMER_PERIOD = Integer.valueOf(sharedPrefs.getString(ServerPreferences.KEY_SEND_COMPLETED_DATA, "0"));//default is 0
        
        try {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            player = MediaPlayer.create(this, alert);
        } catch (Exception e) {
            e.printStackTrace();
            player = MediaPlayer.create(this, R.raw.notification);
        }
        
        timer = new Timer();
    	Log.d(TAG, "onCreate TIMER_PERIOD(sec): " + TIMER_PERIOD);
    	if (TIMER_PERIOD > 0){
    		timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
    	}
    	runFlag = true;
    }
    
	private class mainTask extends TimerTask{
		@Override
		public void run() {
			Log.d(TAG, "Service Task runs: ");
			try {
				//check if doforms is active
				if (CommonUtils.getInstance().isdoFormsActive(SendCompletedDataService.this) && runFlag == true){
					uploadCompletedData();
				} else if (runFlag == true) {
					timer = new Timer();
					timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
				}
			}
			catch(OutOfMemoryError e){e.printStackTrace();}
			catch(StackOverflowError e){e.printStackTrace();}
			catch(Exception e){e.printStackTrace();}
			Log.d(TAG, "Service Task done: ");
		}
	}
	
	 /**
	 * send completed data
	 */
	private void uploadCompletedData(){
		// Reset first so the check after the try can tell whether this call started an upload.
		mInstanceUploaderTask = null;
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		try {
			//skip when wifi is slow or only GPRS is available
			if ((WifiUtils.getInstance().isWifiEnabled(this) && WifiUtils.getInstance().getLinkSpeed(this) < 10) || 
					TelephonyUtils.getInstance().isGPRSReady(this)) {
				// Reached when Wi-Fi is on with a link speed below 10 (e.g. 5 skips, 54 proceeds)
				// or when TelephonyUtils reports GPRS.
				Log.i(TAG, "uploadCompletedData: no wifi or slow speed");
			} else {
				Cursor c = fda.fetchAvailableAutoUploadFiles();
				try {
					if (c != null && c.getCount() > 0) {
						// Sized from getCount, so each row's path fills one slot in cursor order.
						String[] sa = new String[c.getCount()];
						int i = 0;
						while (!c.isAfterLast()) {
							String path = c.getString(c.getColumnIndex("path"));
							sa[i++] = path;
							c.moveToNext();
						}
						//lock the record
						fda.lockSendingFile();
						//send broadcast
						sendBroadcast(0,0);
						boolean bMediaOk = true;
						if (WifiUtils.getInstance().isWifiEnabled(this) || TelephonyUtils.getInstance().is3GReady(this)) {
							// nothing
						}

						mInstanceUploaderTask = new InstanceUploaderTask();

						String url = "http://upload.example/submission";

						mInstanceUploaderTask.setUploadServer(url);
						mInstanceUploaderTask.setMediaSendOK(bMediaOk);
						// Results come back through uploadingComplete on this service.
						mInstanceUploaderTask.setUploaderListener(this);
						mInstanceUploaderTask.setActivity(this);

						// Non-null from here on, so the check below skips rescheduling and
						// uploadingComplete schedules the next run instead.
						mInstanceUploaderTask.execute(sa);
					} else {
						Log.i(TAG, "uploadCompletedData: there is no completed record !");
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}
		catch(OutOfMemoryError e){mInstanceUploaderTask = null; e.printStackTrace();}
		catch(StackOverflowError e){mInstanceUploaderTask = null; e.printStackTrace();}
		catch(Exception e){mInstanceUploaderTask = null; e.printStackTrace();}
		finally{
			if (fda != null) fda.close();
		}
		
		// Null means the network was skipped, there were no records or an error occurred, so this
		// call schedules the next run itself.
		if (mInstanceUploaderTask == null){
			Log.i(TAG, "uploadCompletedData done: ");
			timer = new Timer();
			timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
		}
	}
	
	@Override
    public void progressUpdate(int progress, int total) {
    	//nothing to do
    }
	
	/**
	 * Picks the message from the counts, e.g. 3 and 1 gives send_successfully_failed with both
	 * numbers, and 3 and 0 gives send_successfully.
	 */
	private void sendBroadcast(int totalSuccess, int totalFailed){
		String msg = "";
    	if (totalSuccess > 0 && totalFailed > 0){
    		msg = getString(R.string.send_successfully_failed, totalSuccess, totalFailed);
    	}
    	else if (totalSuccess > 0 && totalFailed == 0){
    		msg = getString(R.string.send_successfully, totalSuccess);
    	}
    	else if(totalSuccess == 0 && totalFailed > 0){
			msg = getString(R.string.send_failed, totalFailed);
    	}
    	if (!msg.equals("")) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); 
		} 
		//send broadcast 
		Intent intentBrcst = new Intent(BROADCAST_SEND_ACTION);
		// The broadcast carries no extras; KEY_COUNT is not set on it.
		sendBroadcast(intentBrcst);
	}
	
	@Override
    public void uploadingComplete(ArrayList<String[]> result) {
		int totalCountSuccess = 0;
		int totalCountFailed = 0;
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		try {
			if (mInstanceUploaderTask != null){
				// Detaches the listener so the finished task holds no reference back to this
				// service.
				mInstanceUploaderTask.setUploaderListener(null);
			}
			if (result != null && result.size() > 0) {
				int resultSize = result.size();
				ArrayList<String> deleteList = new ArrayList<String>();
				for (int i = 0; i < resultSize; i++) {
					String status = "";
					// In each result, index 0 is the instance path, index 1 the outcome code and
					// index 2 the value stored with the update.
					if (result.get(i)[1].equals(InstanceUploaderTask.NON_MEDIA_SENT)) {
						// Non-media sends update the record but count as neither success nor
						// failure.
						status = "submitted_non_media";
						//store media file url
						fda.updateFile(result.get(i)[0], status, result.get(i)[2]);
						
					} else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_DELETED)) {
						// Deleted uploads are reset to complete and counted as failures.
						status = "complete";
						//update to database
						fda.updateFile(result.get(i)[0], status, "");
						totalCountFailed++;
					} else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_BIGFILE)) {	
						//do nothing
					} else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_CANCELLED)) {		
						//update it status = completed
						status = "complete";
						fda.updateFile(result.get(i)[0], status, result.get(i)[2]);
					} else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_FAILDED)) {
						// Failed uploads leave the record as it was but are counted.
						totalCountFailed++;
					} else if (result.get(i)[1].equals(InstanceUploaderTask.MEDIA_SENT_FAILED) || result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_COMPLETED_FAILDED)) {
						//update it status = completed
						status = "complete";
						fda.updateFile(result.get(i)[0], status, result.get(i)[2]);
						totalCountFailed++;
					} else {	
						// Any other outcome counts as success: status stays empty and the
						// instance's folder is queued for deletion.
						deleteList.add(result.get(i)[0]);
						fda.updateFile(result.get(i)[0], status, result.get(i)[2]);
						totalCountSuccess++;
					}
				}
				
				//delete the files that are successful
				for(String fileName: deleteList){
					int slash = fileName.lastIndexOf("/");
					String folderName = fileName.substring(0, slash);
					FileUtils.deleteFolder(folderName);
				}
			}
		} catch (Exception e) {
			// Any exception stops processing the remaining results, but unlocking, notifying and
			// rescheduling below still run.
			Log.e(TAG, "null pointer due to cancelling");
		}
		// Runs whatever the outcome, so the locked records are available to the next run.
		fda.unlockSendingFile(); 
		fda.close();
		Log.e(TAG, "Service Task done: at uploadingComplete");
		if (totalCountSuccess > 0 || totalCountFailed > 0){
			try{ player.start(); }
			catch(OutOfMemoryError e){e.printStackTrace();}
			catch(StackOverflowError e){e.printStackTrace();}
			catch(Exception e){e.printStackTrace();}
			catch(Error e){e.printStackTrace();} 
		}
		//send broad cast to UI
		sendBroadcast(totalCountSuccess, totalCountFailed);
		//set next timer
		timer = new Timer();
    	// Always re-arms here, which closes the cycle that uploadCompletedData opened by starting
    	// an upload.
    	timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mInstanceUploaderTask != null){
        	// Cancels an upload still in progress; runFlag is cleared below so pending tasks stop
        	// the chain.
        	mInstanceUploaderTask.cancel(true);
        }
        runFlag = false;
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
	   // Does nothing else; all scheduling starts in onCreate.
	   Log.d(TAG,"onStart");
	}
}
