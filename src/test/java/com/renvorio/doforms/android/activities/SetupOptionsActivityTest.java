/*
 * Drives a fresh device from the setup options through its two branches against the stub server.
 * Each step's screen is taken from the options screen with next, filled in with the shared type
 * and select helpers, and handed back with back once its button is pressed, so the options screen
 * opens the following step. The first test signs in to one of two accounts that share a phone and
 * PIN and checks the settings stored afterwards. The second walks every sign-up step, including
 * refusals, and checks the account the server created. A last test checks that a state chosen for
 * one country is dropped when the country changes.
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
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.signup.SignupFirstLastNameActivity;
import com.renvorio.doforms.android.activities.signup.SignupLocationActivity;
import com.renvorio.doforms.android.activities.signup.SignupReviewSubmitActivity;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

/** The two ways to set up a fresh device from the setup options: an existing account, a new free one. */
public class SetupOptionsActivityTest extends AppTestCase {

	/** Launcher, language, welcome: the setup options screen, its tasks run at once. */
	private Activity options() throws Exception {
		// Background tasks must run inline on the calling thread, so this is set before launch.
		// The account test and the sign-up checks then finish by the time the main looper is
		// idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return setupOptions(launch());
	}

	@Test
	public void signInWithAnExistingAccountOfSeveral() throws Exception {
		// Both accounts get a unit with the same phone and PIN, which is what makes the account
		// test ask which account to use. The purge schedule "30" set here comes back at the end as
		// a backup interval of 30.
		StubServer.Account acme = server.addAccount("Acme");
		acme.flavor = "dispatch";
		acme.settings.put("assBackupSettingsAllowMobileUserChange", false);
		acme.settings.put("assBackupSettingsPurgeSchedule", "30");
		server.addAccount("Beta");
		server.addUnit("Beta", "5551234567", "1234");
		StubServer.Unit unit = server.addUnit("Acme", "5551234567", "1234");

		Activity options = options();
		options.findViewById(R.id.signup_existing_account).performClick();
		Activity phone = next(options);
		type(phone, R.id.phonenumber, "5551234567");
		phone.findViewById(R.id.next_button).performClick();
		back(phone);
		Activity pin = next(options);
		// 9999 is not the unit's PIN of 1234, so the first account test fails.
		type(pin, R.id.pin, "9999");
		pin.findViewById(R.id.next_button).performClick();
		back(pin);

		// a wrong PIN: the test fails and Try Again starts over at the phone number
		Activity test = next(options);
		assertTrue(test instanceof TestAccountActivity);
		test.findViewById(R.id.testaccount_button).performClick();
		// Idling the main looper delivers the test's result to the screen before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.accountsetuptest_failed), text(test, R.id.accountsetuptest));
		assertEquals(app.getString(R.string.tryagain_btn), text(test, R.id.back_button));
		test.findViewById(R.id.back_button).performClick();
		back(test);
		phone = next(options);
		// The phone screen opened again after Try Again still holds the number typed the first
		// time.
		assertEquals("5551234567", text(phone, R.id.phonenumber));
		phone.findViewById(R.id.next_button).performClick();
		back(phone);
		pin = next(options);
		type(pin, R.id.pin, "1234");
		pin.findViewById(R.id.next_button).performClick();
		back(pin);

		// the phone and PIN belong to two accounts: the user picks one
		test = next(options);
		assertEquals(app.getString(R.string.accountsetuptest_msg_mobileno, "5551234567"), text(test, R.id.accountsetuptest_msg_mobileno));
		test.findViewById(R.id.testaccount_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker is expected to list the account name at position 1, and that row is the one
		// clicked.
		assertEquals("Acme", picker.getListView().getItemAtPosition(1));
		shadowOf(picker).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.accountsetuptest_successful), text(test, R.id.accountsetuptest));
		// After a successful test the screen starts the Getting Started slides for a result.
		// Leaving with cancel then finishes the options screen with next_back.
		Intent slides = shadowOf(test).getNextStartedActivityForResult().intent;
		assertEquals(WebSlideShow.class.getName(), slides.getComponent().getClassName());
		assertEquals("Getting Started", slides.getStringExtra("WebSlideShow"));
		test.findViewById(R.id.cancel_button).performClick();
		back(test);
		assertTrue(options.isFinishing());
		assertEquals("next_back", shadowOf(options).getResultIntent().getStringExtra("action"));

		// An empty nickname is expected because this flow never asks for one.
		assertMobile(unit, "");
		assertEquals("Acme", CommonUtils.getInstance().getMdtAccount(app));
		assertEquals("dispatch", CommonUtils.getInstance().getAccountFlavor(app));
		// With the dispatch flavour stored, the static permission version is expected to equal the
		// 1.3 value.
		assertEquals(Config.VERSION_1_3_PERMISSION, Config.VERSION_PERMISSION);
		assertTrue(CommonUtils.getInstance().isShowingDispatchButton(app));
		assertEquals("Acme", CommonUtils.getInstance().getBrandingText(app));
		assertEquals(acme.bannerColor, CommonUtils.getInstance().getBrandingBannerColor(app));
		assertEquals(30, CommonUtils.getInstance().getBackupInterval(app));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signUpForAFreeAccount() throws Exception {
		server.addAccount("Acme");
		Activity options = options();
		options.findViewById(R.id.signup_free_account).performClick();

		// an empty last name keeps the first step open
		Activity name = next(options);
		assertTrue(name instanceof SignupFirstLastNameActivity);
		type(name, R.id.reg_form_firstname, "Ann");
		name.findViewById(R.id.next_button).performClick();
		assertFalse(name.isFinishing());
		assertEquals(app.getString(R.string.lastname_required), toast());
		type(name, R.id.reg_form_lastname, "Lee");
		name.findViewById(R.id.next_button).performClick();
		back(name);

		Activity email = next(options);
		type(email, R.id.reg_form_email, "ann@annco.example");
		type(email, R.id.reg_form_email_confirm, "ann@annco.example");
		email.findViewById(R.id.next_button).performClick();
		back(email);
		Activity password = next(options);
		type(password, R.id.reg_form_password, "secret1");
		type(password, R.id.reg_form_password_confirm, "secret1");
		password.findViewById(R.id.next_button).performClick();
		back(password);
		Activity location = next(options);
		// Country position 2 is the one the server later records as Canada, and state position 9
		// is read back from the Canadian provinces array.
		select(location, R.id.reg_form_country, 2);
		select(location, R.id.reg_form_state, 9);
		location.findViewById(R.id.next_button).performClick();
		back(location);

		// a website name that is taken is refused by the server, another one passes
		Activity website = next(options);
		// The server already has the account "Acme", so "acme" is refused even though it differs
		// only in case.
		type(website, R.id.reg_form_website, "acme");
		website.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(website.isFinishing());
		assertEquals(app.getString(R.string.test_website_exist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		type(website, R.id.reg_form_website, "Annco");
		website.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		back(website);

		Activity use = next(options);
		// Position 3 of the primary use spinner is expected back as the account's industry, taken
		// from the same array index.
		select(use, R.id.reg_form_primary_use_spinner, 3);
		use.findViewById(R.id.next_button).performClick();
		back(use);
		// a made-up number is refused for what it is
		Activity phone = next(options);
		type(phone, R.id.phonenumber, "1234567890");
		phone.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(phone.isFinishing());
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.not_safe_mobile_number), shadowOf(refused).getMessage());
		// This pins the opening wording of the refusal text as well as its resource id.
		assertTrue(app.getString(R.string.not_safe_mobile_number).startsWith("This is not a real mobile number"));
		screenshot(refused.getWindow().getDecorView(), "signup-made-up-number");
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A different number is accepted, and no dialog is raised before the PIN step.
		type(phone, R.id.phonenumber, "5557654321");
		phone.findViewById(R.id.next_button).performClick();
		back(phone);
		Activity pin = next(options);
		type(pin, R.id.pin, "4321");
		pin.findViewById(R.id.next_button).performClick();
		back(pin);

		Activity review = next(options);
		assertTrue(review instanceof SignupReviewSubmitActivity);
		// The review shows seven asterisks, as many as the characters in the typed password
		// "secret1".
		assertEquals(app.getString(R.string.reg_form_password_review, "*******"), text(review, R.id.signup_password));
		review.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent slides = shadowOf(review).getNextStartedActivityForResult().intent;
		assertEquals(WebSlideShow.class.getName(), slides.getComponent().getClassName());
		// Returning RESULT_OK from the slides lets the review screen finish, which in turn
		// finishes the options screen with next_back.
		shadowOf(review).receiveResult(slides, Activity.RESULT_OK, null);
		back(review);
		assertEquals("next_back", shadowOf(options).getResultIntent().getStringExtra("action"));

		StubServer.Account annco = server.account("Annco");
		assertEquals("Ann", annco.firstName);
		assertEquals("Lee", annco.lastName);
		assertEquals("ann@annco.example", annco.email);
		assertEquals("secret1", annco.password);
		assertEquals(app.getResources().getStringArray(R.array.reg_form_describe_use_array)[3], annco.industry);
		assertEquals("Canada", annco.country);
		assertEquals(app.getResources().getStringArray(R.array.arr_ca_provinces)[9], annco.state);
		assertTrue(annco.campaign);
		// The server held no units before sign-up, so the only unit it has now is the one created
		// for the new account.
		StubServer.Unit unit = server.units.values().iterator().next();
		assertEquals("Annco", unit.account);
		assertMobile(unit, "");
	}

	@Test
	public void aStateChosenForOneCountryIsNotTakenForAnother() throws Exception {
		// Starts the location step on its own, without the options flow.
		Activity location = Robolectric.setupActivity(SignupLocationActivity.class);
		select(location, R.id.reg_form_country, 1);
		select(location, R.id.reg_form_state, 9);
		// State position 9 was chosen under country 1. After switching to country 2, Next must
		// keep the screen open because that state does not carry over.
		select(location, R.id.reg_form_country, 2);
		location.findViewById(R.id.next_button).performClick();
		assertFalse(location.isFinishing());
	}

	/**
	 * The selection callback reaches listeners through the main looper, so the looper is idled
	 * here. Later steps then see the chosen value.
	 */
	private static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
