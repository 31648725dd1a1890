package com.renvorio.doforms.android.activities;

/**
 * The dispatched records: accept, reject, view and search them; a picked record is this screen's
 * result. The main menu opens it; the list comes with the dispatch task.
 */
public class DispatchListActivity extends doFormsActivity {
}
