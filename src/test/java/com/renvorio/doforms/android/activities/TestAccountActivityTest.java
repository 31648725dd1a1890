/*
 * Edits phone, PIN and nickname in the screens the settings open, then runs the account test with
 * the edited values. The phone and PIN belong to a unit of another account, so the test also
 * checks the account switch. The old account's form file is removed, the new account name and
 * flavour are stored, and the mobile row holds the new unit. The static helpers assertMobile,
 * type, toast and text are shared with the other flow tests through static imports.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;

import org.junit.Test;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Account details edited from the settings and tested again. */
public class TestAccountActivityTest extends AppTestCase {

	@Test
	public void phonePinAndNicknameEditedInTheSettingsAreTestedAndStored() throws Exception {
		// The device starts signed in to the first account. The unit added next belongs to a
		// second account, whose flavour is professional and whose paid value is null.
		signIn("Acme", "5551234567", "1234");
		StubServer.Account beta = server.addAccount("Beta");
		beta.flavor = "professional";
		beta.paid = null;
		StubServer.Unit moved = server.addUnit("Beta", "5550001111", "4321");
		// A form file left by the first account, which must be gone after the switch.
		File form = new File(GlobalConstants.FORMS_PATH, "old.xml");
		form.getParentFile().mkdirs();
		form.createNewFile();

		// the edit screens as the settings open them; an emptied number is refused
		Activity phone = open(PhoneNumberEditActivity.class, "phonenumber", "5551234567");
		// A single space is refused like an empty number, shown by the required-number toast.
		type(phone, R.id.phonenumber, " ");
		phone.findViewById(R.id.ok_button).performClick();
		assertFalse(phone.isFinishing());
		assertEquals(app.getString(R.string.phonenumber_required), toast());
		type(phone, R.id.phonenumber, "5550001111");
		phone.findViewById(R.id.ok_button).performClick();
		String number = shadowOf(phone).getResultIntent().getStringExtra("phonenumber");
		Activity pin = open(PinEditActivity.class, "pin", "1234");
		type(pin, R.id.pin, "4321");
		pin.findViewById(R.id.ok_button).performClick();
		Activity nickname = open(NicknameEditActivity.class, "nickname", "");
		type(nickname, R.id.nickname, "van_2");
		nickname.findViewById(R.id.ok_button).performClick();

		// The retest intent is assembled from the edit screens' result extras, as the settings
		// would pass them on.
		Intent retest = new Intent(app, TestAccountActivity.class).putExtra("phonenumber", number)
				.putExtra("pin", shadowOf(pin).getResultIntent().getStringExtra("pin"))
				.putExtra("nickname", shadowOf(nickname).getResultIntent().getStringExtra("nickname"))
				.putExtra("mobileupdate", false);
		Activity test = Robolectric.buildActivity(TestAccountActivity.class, retest).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The success text is expected with "!!" appended, and the cancel button is expected to
		// read Done instead of cancel.
		assertEquals(app.getString(R.string.accountsetuptest_successful) + "!!", text(test, R.id.accountsetuptest));
		assertEquals(app.getString(R.string.done), text(test, R.id.cancel_button));

		// another account's key: the old account's forms go
		assertMobile(moved, "van_2");
		assertEquals("van_2", moved.nickname);
		assertFalse(form.exists());
		assertEquals("Beta", CommonUtils.getInstance().getMdtAccount(app));
		// the flavour is kept though the server says nothing of payment
		assertEquals("professional", CommonUtils.getInstance().getAccountFlavor(app));
	}

	/**
	 * Starts an edit screen with one prefilled extra and mobileupdate set to false.
	 */
	private Activity open(Class<? extends Activity> screen, String key, String value) {
		Intent intent = new Intent(app, screen).putExtra(key, value).putExtra("mobileupdate", false);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The device's mobile row holds the unit's phone, PIN and key. */
	static void assertMobile(StubServer.Unit unit, String nickname) {
		// Exactly one mobile row is expected. Its key, phone and PIN must match the unit, and its
		// nickname the given value. The cursor is read without a move, and the finally block
		// closes both the cursor and the database even when an assertion fails.
		FileDbAdapter db = new FileDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.fetchMobile();
		try {
			assertEquals(1, c.getCount());
			assertEquals(unit.key, c.getString(c.getColumnIndex(FileDbAdapter.KEY_MOBILE_KEY)));
			assertEquals(unit.phone, c.getString(c.getColumnIndex(FileDbAdapter.KEY_MOBILE_PHONENUMBER)));
			assertEquals(unit.pin, c.getString(c.getColumnIndex(FileDbAdapter.KEY_MOBILE_PIN)));
			assertEquals(nickname, c.getString(c.getColumnIndex(FileDbAdapter.KEY_MOBILE_NICKNAME)));
		} finally {
			c.close();
			db.close();
		}
	}

	/**
	 * Sets the text directly, with no key events, so input filters on the field still apply but
	 * key listeners do not fire.
	 */
	static void type(Activity a, int field, String value) {
		((TextView) a.findViewById(field)).setText(value);
	}

	static String toast() {
		// Expects the latest toast to carry a view that contains an R.id.message text view, and
		// reads its text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	static String text(Activity a, int view) {
		return ((TextView) a.findViewById(view)).getText().toString();
	}
}
