/*
 * Receives another activity's result, either a location string or a file path.
 */
package org.raltalor.collect.android.widgets;

/**
 * A widget whose answer comes back from another activity (a capture, a scan or a location).
 */
public interface IBinaryWidget {

	void setBinaryData(Object answer, String formId);
}
