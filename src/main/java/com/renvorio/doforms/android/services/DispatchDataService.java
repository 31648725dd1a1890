/*
 * Polls the server for dispatch data in the background while the app is active, using a one-shot
 * timer that re-arms itself after each run. startTimer reads the delay from preferences and
 * schedules a mainTask. The task downloads dispatch data through CommonUtils; if anything arrives,
 * it plays a notification sound, broadcasts the count and shows a toast, then calls startTimer
 * again. onDestroy cancels and nulls the timer, which ends the chain.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class DispatchDataService extends Service {

	private static final String TAG = "DispatchDataService";
	public static final String BROADCAST_ACTION = "com.renvorio.doforms.android.services.displayevent";
	public static final String BROADCAST_VALUE_ACTION = "com.renvorio.doforms.android.services.valueevent";
	public static final String KEY_COUNT = "count";
	
	/**
	 * Static, but replaced in onCreate, so the timer that onDestroy cancels is the one the latest
	 * instance created.
	 */
	private static Timer timer = new Timer();
	/**
	 * Delay in seconds. It is reread on every startTimer call, so a changed preference takes
	 * effect at the next reschedule.
	 */
	public int TIMER_PERIOD = 0;
	
	Intent intent;
	MediaPlayer player;
	
	/**
	 * Set while a download is running so an overlapping run skips its download. The task's finally
	 * block always resets it.
	 */
	boolean runFlag = false;
	/**
	 * Keeps repeated onStart calls from starting more than one chain of timer tasks.
	 */
	private boolean timerStarted = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
        Log.d(TAG, "onCreate");
        intent = new Intent(BROADCAST_ACTION);
    	timer = new Timer();
    	
    	try {
            // Prefers the system notification sound; if creating that player throws, the bundled
            // raw sound is used instead.
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            player = MediaPlayer.create(this, alert);
        } catch (Exception e) {
            e.printStackTrace();
            player = MediaPlayer.create(this, R.raw.notification);
        }
	}
	
	private void startTimer(){
		//get the service time
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string, so a non-numeric value makes Integer.valueOf
		// throw. The default "60" gives a one-minute delay.
		TIMER_PERIOD = Integer.valueOf(sharedPrefs.getString(ServerPreferences.KEY_DISPATCH, "60"));
		
		// The timer is null after onDestroy, so a task that finishes later does not reschedule. A
		// period of 0 or less also stops the chain.
		if (timer != null && TIMER_PERIOD > 0){
			Log.d(TAG, "startTimer TIMER_PERIOD(sec): " + TIMER_PERIOD);
			// A delay-only schedule runs once; repetition comes from each run calling startTimer
			// again. Example: 60 becomes 60 * 1000 = 60000 ms.
			timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
		}
	}
	
	private void showToast(final int successCount){
		if (successCount > 0){
			// The timer thread has no Looper and a toast needs one, so a new thread prepares a
			// Looper before showing the message.
			Thread thread = new Thread(new Runnable()  {
				@Override
				public void run() {
					Looper.prepare();
					Toast.makeText(DispatchDataService.this, 
							getString(R.string.dispatch_successfully2, successCount, 0), Toast.LENGTH_LONG).show();
					Looper.loop();	
				}
			});
			thread.start();
    	}
	}
	
	private class mainTask extends TimerTask{
		@Override
		public void run() {
			try {
				Log.e(TAG, "Service Task runs: ");
				//check if doforms is active
				if (CommonUtils.getInstance().isdoFormsActive(DispatchDataService.this) && runFlag == false){
					// Claims runFlag before downloading, so another task that starts meanwhile
					// sees true and skips.
					runFlag = true;
					int successCount = CommonUtils.getInstance().downloadDispatchData();
					//send broadcast to inform
					if (successCount > 0){
						// Plays only when at least one item was downloaded. Any Throwable from the
						// player is caught, so the broadcast below still goes out.
						try{ player.start(); }
						catch(OutOfMemoryError e){e.printStackTrace();}
						catch(StackOverflowError e){e.printStackTrace();}
						catch(Exception e){e.printStackTrace();}
						catch(Error e){e.printStackTrace();}
						Log.d(TAG, "Send broadcast");
						Intent intentBrcst = new Intent(BROADCAST_ACTION);
						intentBrcst.putExtra(KEY_COUNT, successCount);
						sendBroadcast(intentBrcst);
					}
					Log.d(TAG, "downloadDispatchData: " + successCount);
					showToast(successCount);
				}
			}
			catch(OutOfMemoryError e){e.printStackTrace();}
			catch(StackOverflowError e){e.printStackTrace();}
			catch(Exception e){e.printStackTrace();}
			catch(Error e){e.printStackTrace();}
			finally{
				runFlag = false;	
			}
			// Rescheduling sits outside the try, so it happens after every run, including runs
			// that skipped the download or threw.
			Log.e(TAG, "Service Task done: ");
			//set next timer
			startTimer();
		}
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        runFlag =false;
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
	   Log.d(TAG,"onStart");
	   if (!timerStarted) {
		   timerStarted = true;
		   // The first run is delayed by the full period; nothing runs right away on start.
		   startTimer();
	   }
	}
}
