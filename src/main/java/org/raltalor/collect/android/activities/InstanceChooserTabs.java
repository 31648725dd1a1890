package org.raltalor.collect.android.activities;

import android.app.TabActivity;

/**
 * Review data: the saved records in tabs (incomplete, completed, backup) of
 * AdvancedInstanceChooserList; a picked record is this screen's result. The main menu opens it; its
 * tabs come with the review-data task.
 */
public class InstanceChooserTabs extends TabActivity {
}
