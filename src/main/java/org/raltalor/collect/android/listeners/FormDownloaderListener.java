package org.raltalor.collect.android.listeners;

/**
 * Listener that FormSynchronizerTask takes and never calls.
 */
public interface FormDownloaderListener
{
}
