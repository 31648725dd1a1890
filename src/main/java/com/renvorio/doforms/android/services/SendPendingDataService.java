/*
 * Runs a background service that uploads form instances marked pending in the file database on a
 * timer, then records each result and schedules the next cycle. onCreate reads the retry interval
 * and schedules a one-shot mainTask. That task calls uploadPendingData when CommonUtils reports
 * the app active; otherwise it only reschedules. uploadPendingData locks the pending rows and
 * hands their paths to an InstanceUploaderTask whose listener is this service. uploadingComplete
 * then updates the rows, unlocks them, notifies and reschedules. The static timer and runFlag
 * carry state between these steps, and onDestroy cancels the timer and clears the flag.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TelephonyUtils;
import com.renvorio.doforms.android.utilities.WifiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

public class SendPendingDataService extends Service implements InstanceUploaderListener
{
	private static final String TAG = "SendPendingDataService";
	public static final String KEY_COUNT = "count";
	public static final String BROADCAST_SEND_ACTION = "com.renvorio.doforms.android.services.send.displayevent";
	public static final String BROADCAST_VALUE_ACTION = "com.renvorio.doforms.android.services.pendingvalueevent";
	/**
	 * Static, so one reference is shared. Every reschedule assigns a fresh Timer here, and
	 * onDestroy cancels whichever one it holds at that moment.
	 */
	private static Timer timer = new Timer();
	/**
	 * Interval in seconds; when it is zero or negative, onCreate schedules no first run.
	 */
	public int TIMER_PERIOD = 0;
	/**
	 * Replaced after each completed upload, because an AsyncTask can be executed only once.
	 */
	private InstanceUploaderTask mInstanceUploaderTask;
	MediaPlayer player;
	Intent intent;
	/**
	 * Set true at the end of onCreate and false in onDestroy. mainTask checks it before uploading
	 * or rescheduling.
	 */
	boolean runFlag = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate");
		mInstanceUploaderTask = new InstanceUploaderTask();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String timeper = sharedPrefs.getString(ServerPreferences.KEY_RETRY_INTERVAl,
				ServerPreferences.DEFAULT_RETRY_INTERVAl);
		// The preference holds minutes, e.g. "5" gives 300 seconds, later scheduled as 300 * 1000
		// = 300000 ms. A non-numeric value throws here.
		TIMER_PERIOD = Integer.valueOf(timeper) * 60; // change timer period to seconds

		try
		{
			// Uses the device's default notification sound; if that throws, the bundled raw sound
			// is used instead.
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			player = MediaPlayer.create(this, alert);
		} catch (Exception e)
		{
			e.printStackTrace();
			player = MediaPlayer.create(this,R.raw.notification);
		}
		timer = new Timer();
		Log.d(TAG, "onCreate TIMER_PERIOD(sec): "+TIMER_PERIOD);
		// The schedule is one-shot, not repeating; each cycle must schedule its own successor.
		if(TIMER_PERIOD>0){
			timer.schedule(new mainTask(), TIMER_PERIOD*1000);
		}
		runFlag = true;
	}

	private class mainTask extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(TAG, "Service Task runs: ");
			try {
				if(CommonUtils.getInstance().isdoFormsActive(SendPendingDataService.this))
				{
					// only do this upload task if doForms is on foreground
					if(runFlag)
					{
						uploadPendingData();
					}
				}
				else if(runFlag)
				{
					// not on foreground: keep the chain alive for the next cycle
					timer = new Timer();
					timer.schedule(new mainTask(), TIMER_PERIOD*1000);
				}
	        } catch (OutOfMemoryError e) {
	            e.printStackTrace();
	        } catch (StackOverflowError e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			Log.d(TAG, "Service Task done: ");
		}
	}

	private void uploadPendingData()
	{
		FileDbAdapter fda = new FileDbAdapter(this);
    	fda.open();
    	// The transaction stays open until either the commit before the upload or the finally
    	// block; bDBClosed tells the later code which of these already happened.
    	fda.BeginTransaction();
    	Cursor c = null;
    	String[] paths;
    	// Becomes true only once the upload task has started. uploadingComplete then owns
    	// rescheduling, so the end of this method must not reschedule too.
    	boolean bRunning = false;
    	boolean bDBClosed = false;

		try {

	   		Log.i(TAG,"uploadPendingData: unlockPendingFiles");
			// Releases rows left locked by an earlier cycle so they can be fetched again as
			// pending.
			fda.unlockPendingFiles();

			// && binds tighter than ||, so the upload is skipped when Wi-Fi is on with link speed
			// below 10, or when GPRS is ready. For example, Wi-Fi on at 5 skips; Wi-Fi on at 54
			// with GPRS not ready uploads.
			if(WifiUtils.getInstance().isWifiEnabled(this) && WifiUtils.getInstance().getLinkSpeed(this)<10 || TelephonyUtils.getInstance().isGPRSReady(this))
	    	{
				Log.i(TAG,"uploadPendingData: no wifi or slow speed");
	    		//no upload; poor network connection (less 10 mbits) or  works on GPRS
	    	}else{

	        	c = fda.fetchPendingFiles(false);
	        	try{
		    		if(c!=null && c.getCount()>0)
		    		{
		   		   		Log.i(TAG,"uploadPendingData: pending count: "+c.getCount());

		    			// The array is sized from the row count. The loop reads the "path" column
		    			// from the cursor's current position until it passes the last row.
		    			paths = new String[c.getCount()];
		    			int index=0;

		    			while(!c.isAfterLast())
			    		{
			    			String path = c.getString(c.getColumnIndex("path"));
			    			paths[index]=path;
			    			index++;
			    			c.moveToNext();
			    		}

						//lock all pending files
						fda.lockPendingFiles();
						//release cursor
						if(c!=null)
						{
							c.close();
							c=null;
						}
	    	   			Log.i(TAG,"uploadPendingData: "+"Locked Pending files ");
						// Commits the lock and closes the adapter before the asynchronous upload
						// starts; uploadingComplete opens its own adapter later.
						fda.CommitTransaction();
						fda.EndTransaction();
						fda.close();
						fda = null;
						bDBClosed = true;

	    	    		Log.i(TAG,"uploadPendingData: finalize DB");

	    				if(!WifiUtils.getInstance().isWifiEnabled(this) && !TelephonyUtils.getInstance().is3GReady(this))
	    		    	{
	    					// network state is checked but does not change the upload
	    		    	}
			   			boolean bMediaOk = true;
		    			String url = "https://submit.example/submission";
		    			// Registering this service as listener routes the results to
		    			// uploadingComplete. execute passes every collected path to the task in
		    			// one call.
		    			mInstanceUploaderTask.setUploadServer(url);
		    			mInstanceUploaderTask.setMediaSendOK(bMediaOk);
		    			mInstanceUploaderTask.setUploaderListener(this);
		    			mInstanceUploaderTask.setActivity(this);
		    			mInstanceUploaderTask.execute(paths);

		    			bRunning = true;
	    				Log.i(TAG,"uploadPendingData: Done");

	    	    	}
	    			else {
	    				Log.i(TAG,"uploadPendingData: "+"there is no pending record !");
					}
	        	}
	        	catch (Error e) {
	   			Log.i(TAG,"uploadPendingData: "+"Exception "+e.toString());
	        	// A failure before the commit must still unlock the rows and commit, or they would
	        	// stay locked; the outer finally then ends the transaction and closes the adapter.
	        	if(!bDBClosed)
	        	{
	  				if(c!=null)
	  					c.close();
	  				//release pending files
	  				fda.unlockPendingFiles();
	  	  			fda.CommitTransaction();
	  	    		Log.i(TAG,"uploadPendingData: finalize DB 2A");
	        	}
	        	} catch (Exception e) {
	   			Log.i(TAG,"uploadPendingData: "+"Exception "+e.toString());
	        	if(!bDBClosed)
	        	{
	  				if(c!=null)
	  					c.close();
	  	  			fda.unlockPendingFiles();
	  	  			fda.CommitTransaction();
	  				Log.i(TAG,"uploadPendingData: finalize DB 2B");
	        	}
				}
	    	}
        }catch (Error e) {
			e.printStackTrace();
		}
        catch (Exception e) {
        	e.printStackTrace();
		}
		finally{
        // Skipped when the adapter was already closed before the upload, since it is then null.
        if(!bDBClosed)
        {
  	  		fda.EndTransaction();
  			fda.close();
    		Log.i(TAG,"uploadPendingData: finalize DB 3");
        }
        }

		// Covers every path that started no upload: poor network, nothing pending, or a caught
		// failure. Here the next cycle is scheduled directly.
		if(!bRunning)
		{
	  		Log.i(TAG,"uploadCompletedData done: ");
			timer = new Timer();
			timer.schedule(new mainTask(), TIMER_PERIOD*1000);
		}
	}

	/**
	 * Chooses the toast by counts, e.g. 3 sent and 1 failed gives the combined message. With 0 and
	 * 0 no toast is shown, but the broadcast is still sent so receivers can refresh.
	 */
	private void sendBroadcast(int totalSuccess, int totalFailed)
	{
		String msg = "";
		if (totalSuccess > 0 && totalFailed > 0)
			msg = getString(R.string.send_successfully_failed,
					totalSuccess, totalFailed);
		else if (totalSuccess > 0 && totalFailed == 0)
			msg = getString(R.string.send_successfully,
					totalSuccess);
		else if (totalSuccess == 0 && totalFailed > 0)
			msg = getString(R.string.send_failed,
					totalFailed);
		
		if(!msg.equals(""))
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		
		Intent intentBrcst = new Intent(BROADCAST_SEND_ACTION);
		sendBroadcast(intentBrcst);
	}
	
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		// shutdown of the timer
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		// Interrupts a running upload so it cannot report back into a stopped service.
		if (mInstanceUploaderTask != null
				&& mInstanceUploaderTask.getStatus() != AsyncTask.Status.FINISHED)
			mInstanceUploaderTask.cancel(true);
        runFlag = false;
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		Log.d(TAG, "onStart");
	}

	@Override
	public void uploadingComplete(ArrayList<String[]> result)
	{
		int totalCountSuccess =0;
		int totalCountFailed =0;
		FileDbAdapter fda = new FileDbAdapter(this);		
		fda.open();
		fda.BeginTransaction();
    	try {
    		if(mInstanceUploaderTask!=null)
    			mInstanceUploaderTask.setUploaderListener(null) ;// not listen to result when cancel
			if (result != null && result.size() > 0)
			{
				int resultSize = result.size();
				ArrayList<String> deleteList = new ArrayList<String>();
				for (int i = 0; i < resultSize; i++)
				{
					String status = "";
					// NON_MEDIA_SENT, CANCELLED, DELETED and the two failure codes that mark the
					// row complete update it without counting success. Plain FAILDED only counts a
					// failure, and BIGFILE does nothing. Any other code counts as sent.
					if(result.get(i)[1].equals(InstanceUploaderTask.NON_MEDIA_SENT))
					{
						status = "submitted_non_media";
						fda.updateFile(result.get(i)[0], status, result.get(i)[2]);
					}
					else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_DELETED))
					{
						status = "complete";
						fda.updatePedingFile(result.get(i)[0], status, "");
						totalCountFailed++;
						
					}
					else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_BIGFILE))
					{
					}
					else {
						if(result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_CANCELLED))
						{
							status = "complete";
						    fda.updateFile(result.get(i)[0], status, result.get(i)[2]);		
						}
						else if(result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_FAILDED))
						{
							totalCountFailed++;
						}
						else if(result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_COMPLETED_FAILDED))
						{
							status = "complete";
							fda.updatePedingFile(result.get(i)[0], status, result.get(i)[2]);
							totalCountFailed++;
						}
						else if(result.get(i)[1].equals(InstanceUploaderTask.MEDIA_SENT_FAILED))
						{
							status = "complete";
							fda.updatePedingFile(result.get(i)[0], status, result.get(i)[2]);
							totalCountFailed++;
						}
						else  {
							// Sent instances are queued for folder deletion and updated with an
							// empty status.
							deleteList.add(result.get(i)[0]);
							fda.updateFile(result.get(i)[0], status, result.get(i)[2]);
							totalCountSuccess++;
							//Do backup before deleting if need to
							if(CommonUtils.getInstance().isNeedToBackup(this))
							{
								try {
									String instancePath = result.get(i)[0];
									Cursor c = fda.fetchFilesByPath(instancePath, null);
									if(c.getCount() > 0)
									{
										//move file instance to backup folder then write info to backup DB
										String mBackupPath = CommonUtils.getInstance().createNewInstanceFolder(instancePath, GlobalConstants.BACKUP_INSTANCES_PATH);
										if(mBackupPath !=null)
											fda.createFile(mBackupPath, "backup", "", 
														c.getString(c.getColumnIndex("project_id")), 
														c.getString(c.getColumnIndex("project_name")), 
														c.getString(c.getColumnIndex("form_id")), 
														c.getString(c.getColumnIndex("form_name")), 
														c.getString(c.getColumnIndex("form_key")), 
														"");
									}
									else {
										Log.e(TAG, "folder not exists: " + instancePath);
									}
									c.close();
								} catch (Exception e) {
									Log.e(TAG, "backup sent form before deleting error ");
									e.printStackTrace();
								}
							}
						}
					}//else
				} //for
				//delete folders of successfully sent instances
				Iterator<String> iter = deleteList.iterator();
				while (iter.hasNext()) {
					String fileName = iter.next();
					// Folder is the path up to its last slash, e.g. "/a/inst1/form.xml" gives
					// "/a/inst1". A path without a slash makes substring throw, which the outer
					// catch absorbs.
					int slash = fileName.lastIndexOf("/");
					String folderName = fileName.substring(0, slash);
					
					FileUtils.deleteFolder(folderName);
				}
			}
    	} catch (Exception e) {
    		Log.e(TAG, "null pointer due to cancelling");
		}

		try
    	{
			// Unlocks all rows whatever the outcome so the next cycle can fetch those still
			// pending.
			fda.unlockPendingFiles();
  			fda.CommitTransaction();  		
    	}
    	finally
    	{
  	  		fda.EndTransaction();
			fda.close();
    	}
		Log.e(TAG,"Service Task done: at uploadingComplete success: "+totalCountSuccess +", failed: "+totalCountFailed);
		// The sound plays only when at least one result was counted; cancelled, BIGFILE and
		// NON_MEDIA_SENT results alone stay silent.
		if(totalCountSuccess>0 || totalCountFailed>0)
		{
			try
			{
				player.start();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (StackOverflowError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		sendBroadcast(totalCountSuccess, totalCountFailed);
		// Schedules the next cycle unconditionally, without checking runFlag, and prepares a new
		// task for it.
		timer = new Timer();
		timer.schedule(new mainTask(), TIMER_PERIOD*1000);
		mInstanceUploaderTask = new InstanceUploaderTask();
	}
	
	@Override
	public void progressUpdate(int progress, int total)
	{
	}
}
