/*
 * Walks the start flow launched as the main action: terms, welcome, phone, PIN, nickname and the
 * account test, each taken from the start screen with next and returned with back. Background
 * tasks run inline, so the account test ends as soon as the main looper is idled. The test checks
 * that the nickname rule refuses a space and that the mobile row stores the accepted nickname with
 * the unit's key, phone and PIN.
 */
package com.renvorio.doforms.android.activities;

import static com.renvorio.doforms.android.activities.TestAccountActivityTest.assertMobile;
import static com.renvorio.doforms.android.activities.TestAccountActivityTest.text;
import static com.renvorio.doforms.android.activities.TestAccountActivityTest.toast;
import static com.renvorio.doforms.android.activities.TestAccountActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

/** The other start flow: terms, welcome, phone, PIN, nickname, account test. */
public class StartUpActivityTest extends AppTestCase {

	@Test
	public void theOtherStartWalksTermsWelcomePhonePinNicknameAndTest() throws Exception {
		// The unit is created with phone 5551234567 and PIN 1234, the values typed later, so the
		// account test succeeds.
		StubServer.Unit unit = server.addUnit(server.addAccount("Acme").name, "5551234567", "1234");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The intent carries ACTION_MAIN, matching a start from the launcher.
		Activity start = Robolectric.buildActivity(StartUpActivity.class,
				new Intent(app, StartUpActivity.class).setAction(Intent.ACTION_MAIN)).setup().get();
		Activity terms = next(start);
		assertTrue(terms instanceof TermConditionActivity);
		terms.findViewById(R.id.agree_button).performClick();
		back(terms);
		Activity welcome = next(start);
		welcome.findViewById(R.id.done_button).performClick();
		back(welcome);
		Activity phone = next(start);
		type(phone, R.id.phonenumber, "5551234567");
		phone.findViewById(R.id.next_button).performClick();
		back(phone);
		Activity pin = next(start);
		type(pin, R.id.pin, "1234");
		pin.findViewById(R.id.next_button).performClick();
		back(pin);

		// a nickname with a space is refused
		Activity nickname = next(start);
		assertTrue(nickname instanceof NicknameEditActivity);
		// "van 2" holds a space and is refused with a toast, while "van_2" with an underscore is
		// accepted.
		type(nickname, R.id.nickname, "van 2");
		nickname.findViewById(R.id.next_button).performClick();
		assertFalse(nickname.isFinishing());
		assertEquals(app.getString(R.string.nickname_chars_required), toast());
		type(nickname, R.id.nickname, "van_2");
		nickname.findViewById(R.id.next_button).performClick();
		back(nickname);

		Activity test = next(start);
		// The test screen shows the nickname it is about to test, formatted into its message.
		assertEquals(app.getString(R.string.accountsetuptest_msg_nickname, "van_2"), text(test, R.id.accountsetuptest_msg_nickname));
		test.findViewById(R.id.testaccount_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.accountsetuptest_successful), text(test, R.id.accountsetuptest));
		// The stored mobile row now carries the nickname "van_2" besides the unit's key, phone and
		// PIN.
		assertMobile(unit, "van_2");
		test.findViewById(R.id.cancel_button).performClick();
		// In this flow the account test screen itself sets the next_back result when it is
		// cancelled.
		assertEquals("next_back", shadowOf(test).getResultIntent().getStringExtra("action"));
	}
}
