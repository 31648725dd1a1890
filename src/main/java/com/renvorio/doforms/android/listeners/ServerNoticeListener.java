/*
 * Called once the download ends; an empty list means there are no notices.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/**
 * Callback of the server notice download: the notices, or an empty list.
 */
public interface ServerNoticeListener
{
	void updateComplete(ArrayList<String> result);
}
