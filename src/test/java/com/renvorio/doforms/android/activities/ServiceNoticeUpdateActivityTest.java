/*
 * Checks that the notices screen shows a signed-in account's server notice as a dialog item and
 * leaves no closed cursor under management. It also checks that the positive button finishes the
 * screen with RESULT_OK and an action extra of next_back.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.renvorio.doforms.android.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServiceNoticeUpdateActivityTest extends AppTestCase {

	@Test
	public void showsTheAccountsNoticesAndGoesBack() throws Exception {
		signedIn("acme", "basic");
		server.account("acme").notices.put("1", "Office closed on Friday");
		Activity notices = open(new Intent(app, ServiceNoticeUpdateActivity.class));
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "Office closed on Friday" }, shadowOf(dialog).getItems());
		// a closed cursor left managed would be requeried, and throw, when the screen comes back
		assertTrue(shadowOf(notices).getManagedCursors().stream().noneMatch(Cursor::isClosed));
		// Only the positive button ends the screen; the result's action extra tells the caller to
		// go back.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(notices.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(notices).getResultCode());
		assertEquals("next_back", shadowOf(notices).getResultIntent().getStringExtra("action"));
	}
}
