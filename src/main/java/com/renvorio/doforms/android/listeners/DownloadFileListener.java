/*
 * Callback contract with a boolean cancellation query and a setter that receives an integer
 * response code.
 */
package com.renvorio.doforms.android.listeners;

public interface DownloadFileListener
{
	public boolean isDownloadCancelled();
	void setResponseCode(int responseCode);
}
