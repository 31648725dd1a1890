/*
 * Receives the upload's outcome; SendSupportLogService stops itself when sendComplete arrives.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/**
 * Callback of the support log upload.
 */
public interface SendSupportLogListener
{
	void sendComplete(ArrayList<String> result);
}
