/*
 * Receives an upload's reports: progressUpdate while records go, then uploadingComplete once with
 * one row per record.
 */
package org.raltalor.collect.android.listeners;

import java.util.ArrayList;

/**
 * Callback of the record uploader: progress, then one row per record (path, action, message).
 */
public interface InstanceUploaderListener
{
	void uploadingComplete(ArrayList<String[]> result);
	void progressUpdate(int progress,int total);
}
