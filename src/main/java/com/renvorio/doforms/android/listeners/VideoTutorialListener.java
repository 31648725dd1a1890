/*
 * progressUpdate gives a count out of total; loadComplete delivers the result list.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/**
 * Callback of the video tutorial link download: progress, then the link.
 */
public interface VideoTutorialListener
{
	void loadComplete(ArrayList<String> result);
	void progressUpdate(int progress,int total);
}
