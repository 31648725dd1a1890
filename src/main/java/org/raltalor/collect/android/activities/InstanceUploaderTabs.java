/*
 * Shows a two-tab screen for sending form data, with one tab hosting the list of completed
 * instances and the other the chooser of pending items, each label carrying a count read from the
 * file database. onCreate builds both tabs once through refreshView, while onResume and a
 * broadcast receiver re-query the counts through updateTabs and rewrite the existing labels in
 * place. The counts live in static fields shared by refreshView, updateTabHostCount and
 * updateTabs, so updateTabHostCount runs before any label is built or rewritten. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package org.raltalor.collect.android.activities;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.PendingInstanceChooserList;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * Activity to hold the Instance Uploaders
 */
public class InstanceUploaderTabs extends TabActivity {
    private static final String COMPLETED_TAB = "completed_tab";
    private static final String PENDING_TAB = "pending_tab";
    
    /**
     * Both counts are static, so every instance of this activity reads and writes the same values,
     * which hold the result of the most recent database query.
     */
    private static int mCompletedCount;
    private static int mPendingCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout is set before refreshView so that getTabHost and findViewById can find the
        // tab host and tab widget inside it.
        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.instance_uploader_tab);
        
        refreshView();
        
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.send_data));
		
		registerReceiver(broadcastSendDataReceiver, new IntentFilter("com.renvorio.doforms.android.services.send.displayevent"));
		registerReceiver(broadcastSendDataReceiver, new IntentFilter("com.renvorio.doforms.android.services.send.displayevent"));
    }
    
    @Override
	protected void onResume() {
    	// updateTabs rewrites labels of tabs that onCreate already added, so it depends on
    	// refreshView having run first.
    	updateTabs();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastSendDataReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver broadcastSendDataReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("InstanceUploaderTabs", "broadcastSendDataReceiver");
			// Each matching broadcast re-queries both counts and relabels the tabs while the
			// activity is alive.
			updateTabs();
		}
	};
    

	
	private void refreshView() {
		CommonUtils.getInstance().purgeBackupData(this, false);
		
		updateTabHostCount();
        Intent i;

        TabHost tabHost = getTabHost();
        tabHost.setBackgroundColor(Color.WHITE);
        tabHost.getTabWidget().setBackgroundColor(Color.BLACK);
        // The completed tab's list gets type "instance" and status "complete", the same filter
        // updateTabHostCount uses, so its label count matches the rows it shows.
        i = new Intent(this, InstanceUploaderList.class);
        i.putExtra("type", "instance");
        i.putExtra("status", "complete");
        tabHost.addTab(tabHost.newTabSpec(COMPLETED_TAB)
                        .setIndicator(getString(R.string.completed_data, mCompletedCount))
                        .setContent(i));

        i = new Intent(this, PendingInstanceChooserList.class);
        i.putExtra("type", "pending");
        tabHost.addTab(tabHost.newTabSpec(PENDING_TAB)
        				.setIndicator(getString(R.string.pending_data, mPendingCount))
        				.setContent(i));

        TabWidget tw = (TabWidget) findViewById(android.R.id.tabs);
        CommonUtils.getInstance().adjustTabTextView(this, tw);
        // The completed tab is selected whenever the tabs are first built.
        getTabHost().setCurrentTabByTag(COMPLETED_TAB);
	}

    private void updateTabHostCount() {
    	// The adapter is opened read-only and closed in the finally block, so it is released even
    	// if a query throws; each cursor is closed as soon as its count is read.
    	FileDbAdapter fda = new FileDbAdapter(this);
    	fda.openReadOnly();
    	try {
    		Cursor c = fda.fetchFilesByType("instance", "complete", null);
        	mCompletedCount = c.getCount();
        	c.close();
			c = fda.fetchPendingFiles(false);
        	mPendingCount = c.getCount();
        	c.close();
    	} finally {
    		fda.closeReadOnly();
    	}
    }
	
    /**
     * Returns the combined count, for example 3 completed and 2 pending give 5, after refreshing
     * both labels.
     */
    public int updateTabs() {
		updateTabHostCount();
		TextView tv;
        // for completed forms tab
        ViewGroup vg = (ViewGroup)getTabWidget().getChildAt(0);
        // The label is taken as the last child of the tab's indicator view, and the cast fails if
        // that child is not a TextView.
        tv = (TextView)vg.getChildAt(vg.getChildCount() - 1);
        tv.setText(getString(R.string.completed_data, mCompletedCount));
        // for pending forms tab (same layout as the completed tab)
        ViewGroup vg2 = (ViewGroup)getTabWidget().getChildAt(1);
        tv = (TextView)vg2.getChildAt(vg.getChildCount() - 1);
        tv.setText(getString(R.string.pending_data, mPendingCount));
    	return (mCompletedCount + mPendingCount);
    }
}
