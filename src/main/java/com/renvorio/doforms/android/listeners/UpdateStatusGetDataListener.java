/*
 * Same shape as the dispatch status callback, used by the get-data status update instead.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/**
 * Callback of the get-data status update: progress, then one row per record.
 */
public interface UpdateStatusGetDataListener
{
	void updateStatusComplete(ArrayList<String[]> result);
	void progressUpdate(int progress,int total);
}
