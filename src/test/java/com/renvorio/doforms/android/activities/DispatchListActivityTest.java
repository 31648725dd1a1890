/*
 * Exercises the dispatch list against the StubServer. Each test first has records assigned and
 * downloaded, then opens the list, so every check sees real rows and the file database that the
 * download filled. The helpers share the inherited app and server fields. newRecords counts the
 * dispatch rows that the database still returns for the filter used here, which is how the tests
 * tell that a record was viewed or removed. The tests cover tapping a row, rejecting checked rows
 * and searching.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import org.junit.Test;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

public class DispatchListActivityTest extends AppTestCase {

	/** The list with the records that the stand-in assigned, downloaded as the service does. */
	private DispatchListActivity receive(int count) throws Exception {
		// There is one sign-in-and-assign per record, and the count that the download returns must
		// match, so a lost or doubled assignment fails here before any screen opens.
		for (int i = 0; i < count; i++) {
			signInAndAssign();
		}
		assertEquals(count, CommonUtils.getInstance().downloadDispatchData());
		// setupActivity runs create, start and resume, so the list is already filled from the
		// database when it is returned.
		return Robolectric.setupActivity(DispatchListActivity.class);
	}

	private static View row(DispatchListActivity list, int position) {
		ListView lv = list.getListView();
		// The adapter builds a fresh view with nothing to recycle, so the row exists even before
		// the ListView has laid out its children.
		return lv.getAdapter().getView(position, null, lv);
	}

	private int newRecords() {
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.openReadOnly();
		Cursor c = fda.fetchFilesByType(FileDbAdapter.TYPE_DISPATCH, "", null);
		try {
			// The count is read before the finally block closes the cursor and the read-only
			// handle, so both are released even if getCount throws.
			return c.getCount();
		} finally {
			c.close();
			fda.closeReadOnly();
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTappedRecordGoesToFormEntryAndTheServerHearsItWasViewed() throws Exception {
		DispatchListActivity list = receive(1);
		// the row's second line says when the record came
		shadowOf(Looper.getMainLooper()).idle();
		String meta = ((FormInstance) list.getListView().getItemAtPosition(0)).getMeta();
		assertTrue(meta, meta.startsWith(app.getString(R.string.database_added) + " "));
		// getChildAt only returns a row after the layout that the looper idle above ran, and its
		// text must equal the item's meta exactly.
		assertEquals(meta, ((TextView) list.getListView().getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
		screenshot(list.getWindow().getDecorView(), "dispatch-list");
		// With one record this is the only one; it is taken before the click so that its status
		// can be checked afterwards.
		StubServer.Record record = server.records.values().iterator().next();
		row(list, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A tap ends the list with a result instead of opening form entry itself. The form file
		// sits beside the instance with .xml replaced by .xmlorg, so a/b.xml pairs with
		// a/b.xmlorg.
		assertTrue(list.isFinishing());
		Intent result = shadowOf(list).getResultIntent();
		String instance = result.getStringExtra("instancepath");
		assertTrue(new File(instance).isFile());
		assertTrue(new File(result.getStringExtra("formpath")).isFile());
		assertEquals(instance.replace(".xml", ".xmlorg"), result.getStringExtra("formpath"));
		assertEquals("general", result.getStringExtra("form_id"));
		assertEquals("Viewed", record.status);
		// no longer new: the main menu's dispatch count leaves it out
		assertEquals(0, newRecords());
	}

	@Test
	public void checkedRecordsAreRejectedOnTheServerAndLeaveTheDevice() throws Exception {
		DispatchListActivity list = receive(2);
		Button rejectSort = (Button) list.findViewById(R.id.reject_sort_button);
		assertEquals(list.getString(R.string.sort_button), rejectSort.getText().toString());
		// Checking row 1 turns the shared button from sort into reject.
		row(list, 1).findViewById(R.id.twolinecheckbox).performClick();
		assertEquals(list.getString(R.string.reject_button), rejectSort.getText().toString());
		rejectSort.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one of the two records must have reached Rejected on the server.
		int count = 0;
		for (StubServer.Record r : server.records.values()) {
			count += "Rejected".equals(r.status) ? 1 : 0;
		}
		assertEquals(1, count);
		// The rejected row has left both the adapter and the database, and the dialog reports 1 of
		// 1 done. With nothing checked, the button goes back to sort.
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals(1, newRecords());
		assertEquals(list.getString(R.string.uupdate_status_dispatch_all_successful, 1, 1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(list.getString(R.string.sort_button), rejectSort.getText().toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void searchGetsTheWholeListAndItsResultGoesToFormEntry() throws Exception {
		DispatchListActivity list = receive(1);
		list.findViewById(R.id.search_button).performClick();
		// getNextStartedActivityForResult takes the pending start, so it can be read only once.
		ShadowActivity.IntentForResult search = shadowOf(list).getNextStartedActivityForResult();
		assertEquals("com.renvorio.doforms.android.activities.SearchActivity", search.intent.getComponent().getClassName());
		assertEquals("rememberdispatch", search.intent.getStringExtra("remembertype"));
		// The whole list travels as a serialized file whose path is in the "array record" extra,
		// and one download means one element.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(search.intent.getStringExtra("array record")));
		assertEquals(1, ((List<Object>) in.readObject()).size());
		in.close();

		Intent picked = new Intent().putExtra("instancepath", "/sdcard/mytask/dispatch/x/x.xml");
		// receiveResult hands back the result as if SearchActivity had returned it, and the list
		// must pass that same intent on as its own result and finish.
		shadowOf(list).receiveResult(search.intent, android.app.Activity.RESULT_OK, picked);
		assertTrue(list.isFinishing());
		assertEquals(picked, shadowOf(list).getResultIntent());
	}
}
