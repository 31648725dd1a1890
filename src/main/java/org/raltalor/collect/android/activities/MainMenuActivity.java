package org.raltalor.collect.android.activities;

import com.renvorio.doforms.android.activities.doFormsActivity;

/**
 * The main menu, opened after the start: enter, review, send and get data, dispatch, update forms,
 * help, settings and exit.
 */
public class MainMenuActivity extends doFormsActivity {
}
