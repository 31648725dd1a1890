/*
 * Declares the one callback through which a finished save reports its status.
 */
package org.raltalor.collect.android.listeners;

/**
 * Called when a record has been written, with one of SaveToDiskTask's status codes.
 */
public interface FormSavedListener {
	void savingComplete(int saveStatus);
}
