/*
 * Runs a help screen that fetches a tutorial video link in the background and opens it in a video
 * app. VideoTutorialTask does the fetch and reports back through loadComplete, while a progress
 * dialog blocks the screen and screen orientation is held. A first result element of "2" or "3"
 * shows a result dialog with a retry button; any other non-empty value is opened as a link. Across
 * configuration changes the running task is handed to the next instance through
 * onRetainNonConfigurationInstance. The visible dialog's id is saved in the bundle and shown again
 * in onResume.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.VideoTutorialListener;
import com.renvorio.doforms.android.tasks.VideoTutorialTask;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.ArrayList;

public class VideoTutorialActivity extends doFormsActivity implements VideoTutorialListener {

	private static String TAG = "VideoTutorialActivity";
	
	/**
	 * Ids passed to showDialog; mCurrentDlg holds one of these, or 0 when no dialog needs
	 * restoring.
	 */
	private static final int PROGRESS_DIALOG = 1;
    private static final int INFORM_DIALOG = 2;
    private static final int RESULT_DIALOG = 3;	
    private static final String KEY_RESULT = "key result";
	private ProgressDialog mProgressDialog;
    private AlertDialog mInformDialog;
    private AlertDialog mResultDialog;
    /**
     * Last list reported by the task, kept so the result dialog can pick its message again after
     * recreation; element 0 is either a status code or the link.
     */
    private ArrayList<String> mArrResult = null;

    private int mCurrentDlg = 0;

	private static final String SCREEN_STATE = "screenstate";
	private static final String KEY_CURRENT_DLG = "currentDlg";
	
	private VideoTutorialTask mVideoTutorialTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored bundle carries the dialog that was open and the last result, so onResume can
		// rebuild the same dialog.
		if (savedInstanceState != null) {
            mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DLG);
            mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
            Log.i(TAG, "onCreate mCurrentDlg: " + mCurrentDlg);
        }
		
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.empty_layout);
        CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.help));

      //get information from task
        Object data = getLastNonConfigurationInstance();
        
		// A non-null value is the task retained by the previous instance; reattaching the listener
		// sends its result to this instance instead of a finished one, and no new download is
		// started.
		if(data != null) {        	
        	mVideoTutorialTask = (VideoTutorialTask) getLastNonConfigurationInstance();
        	mVideoTutorialTask.setVideoTutorialListener(this);
		} else if (!CommonUtils.getInstance().isInternetReady(this)) {
			// Without a connection no task is started, and the close button of this dialog ends
			// the activity.
			showDialog(VideoTutorialActivity.INFORM_DIALOG);
		} else {
			loadVideoLink();
	    }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Records which dialog is showing in mCurrentDlg and removes it before the id is written
		// to the bundle, so the restored instance builds a fresh dialog instead of restoring a
		// stale one.
		dismissDialogs();
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CURRENT_DLG, mCurrentDlg);
		outState.putStringArrayList(KEY_RESULT, mArrResult);
		Log.i(TAG, "onSaveInstanceState mCurrentDlg: " + mCurrentDlg);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		Log.i(TAG, "onCreateDialog id:"+id);
		switch(id)
		{
			
			case PROGRESS_DIALOG:
				mProgressDialog = new ProgressDialog(this);
				DialogInterface.OnClickListener loadingButtonListener = 
					new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removing the dialog, cancelling the task and clearing its listener
						// together stop a late loadComplete from acting on a finished activity.
						removeDialog(PROGRESS_DIALOG);						
						mVideoTutorialTask.cancel(true);	   //canel thread task					
						mVideoTutorialTask.setVideoTutorialListener(null);					
						// Frees the orientation that loadVideoLink held with false.
						CommonUtils.getInstance().setSensorOrientation(VideoTutorialActivity.this,true);	
						finish();
				}};					
				mProgressDialog.setTitle(getString(R.string.getting_start_video));
				mProgressDialog.setMessage(getString(R.string.please_wait));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setButton(getString(R.string.cancel), 
					loadingButtonListener);
				dialog = mProgressDialog;				
				
				break;
			case INFORM_DIALOG:
				View startView = View.inflate(this,
					R.layout.no_internet_dialog, null);
				ImageView image = (ImageView) startView.findViewById(R.id.image);
				image.setImageResource(android.R.drawable.ic_dialog_info);
				TextView txtMsg = (TextView) startView.findViewById(R.id.text);
				txtMsg.setText(getString(R.string.video_tutorial_no_internet_msg));

				DialogInterface.OnClickListener closeListener = 
					new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
				mInformDialog = new AlertDialog.Builder(this).create();
				mInformDialog.setCancelable(false);
				mInformDialog.setCustomTitle(startView);
				mInformDialog.setButton(getString(R.string.close), closeListener);
				dialog = mInformDialog;
		        break;
			case RESULT_DIALOG:
				// The progress dialog can still be up when this dialog is first built, so it is
				// dismissed to avoid two dialogs stacking.
				if(mProgressDialog != null && mProgressDialog.isShowing())
				{
					dismissDialog(PROGRESS_DIALOG);
				}
				
				mResultDialog = new AlertDialog.Builder(this).create();
				mResultDialog.setCancelable(false);
				
				View retrieveView = View.inflate(this,
						R.layout.no_internet_dialog, null);
				ImageView resultImage = (ImageView) retrieveView.findViewById(R.id.image);
				resultImage.setImageResource(android.R.drawable.ic_dialog_info);
				
				TextView resultText = (TextView) retrieveView.findViewById(R.id.text);
				resultText.setText(getString(R.string.video_tutorial_no_internet_msg));
				
				// The default message stays unless element 0 is "2" (timeout text) or "3" (the
				// second no-internet text); a null list keeps the default.
				if(mArrResult != null)
				{
					if (mArrResult.get(0).equals("2"))
					{
						resultText.setText(getString(R.string.video_tutorial_timeout_msg));
					}
					else if (mArrResult.get(0).equals("3"))
					{
						resultText.setText(getString(R.string.video_tutorial_no_internet_msg2));
					}
				}
				
				mResultDialog.setCustomTitle(retrieveView);
				
				DialogInterface.OnClickListener Listener = 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();							
							}
						};
						// Cancel is the first button and ends the activity without a retry.
						mResultDialog.setButton(getString(R.string.cancel), Listener);
						
						DialogInterface.OnClickListener rePullListener = 
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// setButton2 places retry on the negative button, so only that
								// button restarts the download with a new task.
								if(which == DialogInterface.BUTTON_NEGATIVE)
								{
									loadVideoLink();
								}
							}
						};
						mResultDialog.setButton2(getString(R.string.retry), rePullListener);
						dialog = mResultDialog;				
				break;			
		}
		return dialog;
	}

	void loadVideoLink()
	{
		// The progress dialog is shown before the task starts, so a fast result still finds it to
		// remove.
		showDialog(PROGRESS_DIALOG);		
				
		mVideoTutorialTask = new VideoTutorialTask();
		
		mVideoTutorialTask.setVideoTutorialListener(this);
		
		String url = "http://beta.tutorials.example/videogetstarted";
		mVideoTutorialTask.setServer(url);
		
		// Orientation is held while the task runs and is released with true in loadComplete or by
		// the cancel button.
		CommonUtils.getInstance().setSensorOrientation(this,false);
		mVideoTutorialTask.execute();
		
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Handed to the next instance on a configuration change and read back in onCreate; null
		// when no task was started.
		return mVideoTutorialTask;
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume mCurrentDlg: " + mCurrentDlg);
        // A result dialog already on screen is not shown twice; mCurrentDlg is cleared either way
        // so a later resume does nothing.
        if (mCurrentDlg != 0) {
        	if (mResultDialog == null || !mResultDialog.isShowing()) {
                // Restore the Dialog
        		showDialog(mCurrentDlg);
            }
            mCurrentDlg = 0;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }
    
    private void dismissDialogs() {
        // Reset first so a save with no open dialog stores 0; if more than one dialog were
        // showing, the last check wins, the result dialog taking precedence.
        mCurrentDlg = 0;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
        	Log.i(TAG, "dismiss Progess Dialogs");	
            removeDialog(PROGRESS_DIALOG);
            mCurrentDlg = PROGRESS_DIALOG;
        }
        if (mInformDialog != null && mInformDialog.isShowing()) {
        	Log.i(TAG, "dismiss Inform Dialogs");
            removeDialog(INFORM_DIALOG);
            mCurrentDlg = INFORM_DIALOG;
        }
        if (mResultDialog != null && mResultDialog.isShowing()) {
        	Log.i(TAG, "dismiss Result Dialogs");
            removeDialog(RESULT_DIALOG);
            mCurrentDlg = RESULT_DIALOG;
        }
    }   
    
    @Override
	public void loadComplete(ArrayList<String> result){
    	Log.i(TAG, "loadComplete " + result);
    	mArrResult = result;
    	// The task may finish after the progress dialog was already removed, so the check avoids
    	// removing a dialog that is not showing.
    	if(mProgressDialog != null && mProgressDialog.isShowing())
		{
			removeDialog(PROGRESS_DIALOG);		
		}
    	if (mArrResult != null)
    	{
	    	String videolink = mArrResult.get(0);
	    	Log.i(TAG, "loadComplete " + videolink);
	        // Codes "2" and "3" mean the link could not be fetched; the dialog is removed before
	        // it is shown so onCreateDialog rebuilds it with the message for the new result.
	        if (videolink != null && (videolink.equals("2") || videolink.equals("3"))) {
	        	removeDialog(RESULT_DIALOG);
	        	showDialog(RESULT_DIALOG);    		
	    	} else {
		        if (videolink != null && !videolink.equals("")) {
		        	// The activity finishes before the viewer is started, so the help screen is
		        	// not left behind it.
		        	finish();
		        	Intent videoClient = new Intent(Intent.ACTION_VIEW);
		        	
		        	if(videolink.indexOf("http://") < 0 && videolink.indexOf("https://") < 0)
		        		videolink = "http://" + videolink;

		        	videoClient.setData(Uri.parse(videolink));
		        	videoClient.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        	// The intent is limited to one video app package; when that app cannot take
		        	// it, the catch below shows an invalid-link toast instead of crashing.
		        	videoClient.setPackage("com.google.android.youtube");
		        	try{
		        		startActivity(videoClient);	
		        	} catch(Exception e) {
		        		Toast.makeText(getApplicationContext(), getString(R.string.getting_stared_video_invalid_link), Toast.LENGTH_SHORT).show();
		        		e.printStackTrace();
		        	}
		        } else {
		        	// An empty or null link ends the activity with a no-link toast.
		        	finish();
		        	Toast.makeText(this, getString(R.string.getting_stared_video_no_link), Toast.LENGTH_SHORT).show();
		        }
	        }
    	}
        // Runs for every result, including a null list, so the orientation held in loadVideoLink
        // is always released.
        CommonUtils.getInstance().setSensorOrientation(this,true);
	}

	@Override
	public void progressUpdate(int progress,int max){
	}

}
