/*
 * DispatchListActivity implements it; each result row holds the entry sent, a status ("Successful"
 * on success) and an error message.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/**
 * Callback of the dispatch status update: progress, then one row per record.
 */
public interface UpdateStatusDispatchListener
{
	void updateStatusComplete(ArrayList<String[]> result);
	void progressUpdate(int progress,int total);
}
