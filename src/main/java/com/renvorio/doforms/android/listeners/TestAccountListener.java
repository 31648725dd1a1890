/*
 * Shared by the account tasks, each reporting progress through progressUpdate and the server's
 * answer through testComplete.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/**
 * Callback of the account tasks: progress as a count out of total, then the server's answer.
 */
public interface TestAccountListener
{
	void testComplete(ArrayList<String> result);
	void progressUpdate(int progress,int total);
}
