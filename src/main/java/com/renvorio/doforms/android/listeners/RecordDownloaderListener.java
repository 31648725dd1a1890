/*
 * Callback contract that receives progress as a count against a total, then a list of results.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

public interface RecordDownloaderListener 
{
	void progressUpdate(int progress,int total);
	void downloadingComplete(ArrayList<Object> result);
}
