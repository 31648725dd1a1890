/*
 * progressUpdate reports a count out of total; loadSettingComplete delivers the result list.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/**
 * Callback of the setting info download: progress, then the links.
 */
public interface SettingInfoListener
{
	void loadSettingComplete(ArrayList<String> result);
	void progressUpdate(int progress,int total);
}
