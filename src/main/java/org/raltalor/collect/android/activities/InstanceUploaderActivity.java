package org.raltalor.collect.android.activities;

import android.app.Activity;

/**
 * Sends the records InstanceUploaderList hands it (extra "instances") and answers with the boolean
 * "success". The upload comes with the send-data task.
 */
public class InstanceUploaderActivity extends Activity {
}
