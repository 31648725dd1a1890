/*
 * Implemented by whoever starts the synchronizer. The three progress calls each report a count out
 * of a total for one kind of item, and downloadingComplete delivers the outcome.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/**
 * Callback of the form synchronizer: progress of forms, records and lookups, then the result list.
 */
public interface FormAndRecordDownloaderListener
{
	void downloadingComplete(ArrayList<String> result);
	void progressFormUpdate(int progress,int total);
	void progressRecordUpdate(int progress,int total);
	void progressLookupUpdate(int progress,int total);
}
