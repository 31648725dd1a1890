/*
 * Lists saved records in tabs; each tab hosts an AdvancedInstanceChooserList started with a type
 * and status extra, and each label carries a count read from FileDbAdapter. onCreate reads the
 * backup-tab setting before counting, because that setting decides whether the backup query runs
 * and whether a third tab exists. updateTabs counts again and rewrites the labels by tab index, so
 * indexes 0, 1 and 2 must stay in the order in which onCreate adds the tabs.
 */
package org.raltalor.collect.android.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.AdvancedInstanceChooserList;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;

/**
 * Review data: the saved records in tabs (incomplete, completed and, when the setting shows it,
 * backup) of AdvancedInstanceChooserList; a picked record is this screen's result, which the main
 * menu opens in form entry.
 */
public class InstanceChooserTabs extends TabActivity {
	/**
	 * Tags name the tabs inside the TabHost; INCOMPLETE_TAB is the one selected when the screen
	 * opens.
	 */
	private static final String INCOMPLETE_TAB = "incomplete_tab";
	private static final String COMPLETED_TAB = "completed_tab";
	private static final String BACKUP_TAB = "backup_tab";

	/**
	 * Filled by updateTabHostCount; mBackupCount stays 0 while the backup tab is hidden, so the
	 * sum in updateTabs counts only the tabs that are shown.
	 */
	private int mIncompleteCount;
	private int mCompletedCount;
	private int mBackupCount;
	private boolean mShowBackup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.instance_uploader_tab);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.review_data));
		// Must be read before updateTabHostCount, which skips the backup query when this is false.
		mShowBackup = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ServerPreferences.KEY_BACKUP_SHOW_TAB, false);

		// the labels are formatted from the counts when the tabs are added
		updateTabHostCount();
		TabHost tabHost = getTabHost();
		tabHost.setBackgroundColor(Color.WHITE);
		tabHost.getTabWidget().setBackgroundColor(Color.BLACK);
		addTab(INCOMPLETE_TAB, getString(R.string.saved_data, mIncompleteCount), FileDbAdapter.TYPE_INSTANCE, FileDbAdapter.STATUS_INCOMPLETE);
		addTab(COMPLETED_TAB, getString(R.string.completed_data, mCompletedCount), FileDbAdapter.TYPE_INSTANCE, FileDbAdapter.STATUS_COMPLETE);
		if (mShowBackup) {
			addTab(BACKUP_TAB, getString(R.string.backup_data, mBackupCount), FileDbAdapter.TYPE_BACKUP, null);
		}
		CommonUtils.getInstance().adjustTabTextView(this, (TabWidget) findViewById(android.R.id.tabs));
		tabHost.setCurrentTabByTag(INCOMPLETE_TAB);
	}

	/**
	 * The tab's content is a new AdvancedInstanceChooserList intent carrying type and status as
	 * extras; the backup tab passes a null status.
	 */
	private void addTab(String tag, String label, String type, String status) {
		Intent i = new Intent(this, AdvancedInstanceChooserList.class);
		i.putExtra("type", type);
		i.putExtra("status", status);
		getTabHost().addTab(getTabHost().newTabSpec(tag).setIndicator(label).setContent(i));
	}

	private void updateTabHostCount() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		// The finally block closes the read-only adapter even when a query throws.
		try {
			mIncompleteCount = count(fda.fetchFilesByType(FileDbAdapter.TYPE_INSTANCE, FileDbAdapter.STATUS_INCOMPLETE, null));
			mCompletedCount = count(fda.fetchFilesByType(FileDbAdapter.TYPE_INSTANCE, FileDbAdapter.STATUS_COMPLETE, null));
			mBackupCount = mShowBackup ? count(fda.fetchFilesByType(FileDbAdapter.TYPE_BACKUP, null, null)) : 0;
		} finally {
			fda.closeReadOnly();
		}
	}

	/**
	 * Returns the row count and always closes the cursor, so each query's cursor is released as
	 * soon as it has been counted.
	 */
	private static int count(Cursor c) {
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Relabels the tabs from fresh counts (the label is the last child of each indicator) and
	 * returns the number of records the tabs hold; a list closes this screen when it is 0.
	 */
	public int updateTabs() {
		updateTabHostCount();
		setLabel(0, getString(R.string.saved_data, mIncompleteCount));
		setLabel(1, getString(R.string.completed_data, mCompletedCount));
		if (mShowBackup) {
			setLabel(2, getString(R.string.backup_data, mBackupCount));
		}
		return mIncompleteCount + mCompletedCount + mBackupCount;
	}

	private void setLabel(int tab, String label) {
		// Assumes each indicator is a ViewGroup whose last child is the label TextView; index 2
		// exists only when the backup tab was added, which is why updateTabs guards it with
		// mShowBackup.
		ViewGroup vg = (ViewGroup) getTabWidget().getChildAt(tab);
		((TextView) vg.getChildAt(vg.getChildCount() - 1)).setText(label);
	}
}
