/*
 * Declares the single callback through which a finished form load hands back its result.
 */
package org.raltalor.collect.android.listeners;

/**
 * Called when a form has loaded: a FormEntryController, an Integer, or the Error or Exception that stopped it.
 */
public interface FormLoaderListener
{
	void loadingComplete(Object result);
}
