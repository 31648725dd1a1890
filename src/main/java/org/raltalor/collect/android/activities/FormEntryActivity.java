package org.raltalor.collect.android.activities;

import org.elrovex.form.api.FormEntryController;

import com.renvorio.doforms.android.activities.doFormsActivity;

/**
 * The phone's form screen, and the base of the tablet's: loads a form or a saved record, shows one
 * question at a time and saves the record.
 */
public class FormEntryActivity extends doFormsActivity {

	/**
	 * The controller of the form being filled in, shared with the widgets and lookups.
	 */
	public static FormEntryController mFormEntryController;

	/**
	 * The direction a new view comes in from.
	 */
	public enum AnimationType {
		LEFT, RIGHT, FADE
	}
}
