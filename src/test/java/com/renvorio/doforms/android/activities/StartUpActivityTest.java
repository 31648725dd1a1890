/*
 * Drives StartUpActivity under Robolectric through two starts. In one, a new device walks terms,
 * welcome, phone number, PIN, nickname and the account test screen. In the other, a device already
 * signed in fetches notices, fails once, retries and opens the main menu. Async tasks are either
 * run at once or queued in a list, so the test decides when each one runs.
 */
package com.renvorio.doforms.android.activities;

import static com.renvorio.doforms.android.activities.TestAccountActivityTest.assertMobile;
import static com.renvorio.doforms.android.activities.TestAccountActivityTest.text;
import static com.renvorio.doforms.android.activities.TestAccountActivityTest.toast;
import static com.renvorio.doforms.android.activities.TestAccountActivityTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;

import java.util.ArrayList;

import org.junit.Test;
import org.raltalor.collect.android.activities.MainMenuActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

/** The other start flow: terms, welcome, phone, PIN, nickname, account test. */
public class StartUpActivityTest extends AppTestCase {

	@Test
	public void theOtherStartWalksTermsWelcomePhonePinNicknameAndTest() throws Exception {
		// The unit's phone number and PIN match the values typed on the phone and PIN screens
		// below.
		StubServer.Unit unit = server.addUnit(server.addAccount("Acme").name, "5551234567", "1234");
		// Async tasks run on the calling thread as soon as they are executed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity start = Robolectric.buildActivity(StartUpActivity.class,
				new Intent(app, StartUpActivity.class).setAction(Intent.ACTION_MAIN)).setup().get();
		Activity terms = next(start);
		assertTrue(terms instanceof TermConditionActivity);
		terms.findViewById(R.id.agree_button).performClick();
		// After each screen's button, the test leaves that screen and takes the activity the start
		// screen launched next.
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
		type(nickname, R.id.nickname, "van 2");
		nickname.findViewById(R.id.next_button).performClick();
		assertFalse(nickname.isFinishing());
		// The refusal shows as a toast, and the screen stays open until a nickname without a space
		// is given.
		assertEquals(app.getString(R.string.nickname_chars_required), toast());
		type(nickname, R.id.nickname, "van_2");
		nickname.findViewById(R.id.next_button).performClick();
		back(nickname);

		Activity test = next(start);
		assertEquals(app.getString(R.string.accountsetuptest_msg_nickname, "van_2"), text(test, R.id.accountsetuptest_msg_nickname));
		test.findViewById(R.id.testaccount_button).performClick();
		// The account test's result reaches the screen only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.accountsetuptest_successful), text(test, R.id.accountsetuptest));
		// The server's unit now carries the accepted nickname.
		assertMobile(unit, "van_2");
		test.findViewById(R.id.cancel_button).performClick();
		assertEquals("next_back", shadowOf(test).getResultIntent().getStringExtra("action"));
	}

	/** Runs the first task that was started and what it hands to the main looper. */
	private static void runNext(ArrayList<Runnable> started) {
		started.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRegisteredStartRetriesTheNoticesAndOpensTheMainMenu() throws Exception {
		StubServer.Unit unit = signedIn("acme", "basic");
		server.account("acme").notices.put("1", "Office closed on Friday");
		ArrayList<Runnable> started = new ArrayList<Runnable>();
		// Tasks are queued instead of run, so runNext decides when each one starts and in what
		// order.
		ShadowPausedAsyncTask.overrideExecutor(started::add);
		Activity start = Robolectric.buildActivity(StartUpActivity.class,
				new Intent(app, StartUpActivity.class).setAction(Intent.ACTION_MAIN)).setup().get();
		// Runs the first queued task and lets its result reach the UI.
		runNext(started);

		// the notices are refused once, then Retry shows them
		server.units.remove(unit.key);
		runNext(started);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_internet_msg2), shadowOf(failed).getMessage().toString());
		// The unit is restored before Retry, the negative button, is pressed, so the retried task
		// succeeds.
		server.units.put(unit.key, unit);
		press(failed, DialogInterface.BUTTON_NEGATIVE);
		runNext(started);
		AlertDialog notices = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notices.isShowing());
		assertArrayEquals(new CharSequence[] { "Office closed on Friday" }, shadowOf(notices).getItems());
		press(notices, DialogInterface.BUTTON_POSITIVE);
		// Accepting the notices starts the main menu for a result from the start screen.
		assertEquals(MainMenuActivity.class.getName(),
				shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// a closed cursor left managed would be requeried, and throw, when the main menu is left
		assertTrue(shadowOf(start).getManagedCursors().stream().noneMatch(Cursor::isClosed));
	}
}
