/*
 * Covers the first run of a device with no account and the checks it makes before setup. Language
 * choice must be stored and applied before the welcome screen. Cancelling the setup options ends
 * the process. A missing SD card or network stops the start with a warning, while a missing camera
 * only warns and then carries on. Each test starts from launch and follows the screens it opens
 * with next and back.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;

import org.junit.Test;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The first run of a fresh device: language, welcome and setup options, and the checks before them. */
public class StartUpSignUpActivityTest extends AppTestCase {

	@Test
	public void firstRunStoresTheChosenLanguageAndMovesOnToWelcome() throws Exception {
		Activity launcher = launch();
		Activity language = next(launcher);
		assertTrue(language instanceof SelectLanguageActivity);
		// Choosing Russian must store "ru" under the language key and also switch the resources'
		// locale. The welcome screen's button is then read in Russian.
		language.findViewById(R.id.radio_language_ru).performClick();
		language.findViewById(R.id.next_button).performClick();
		back(language);
		assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(app).getString(ServerPreferences.KEY_LANGUAGE, null));
		Activity welcome = next(launcher);
		assertTrue(welcome instanceof WelcomeActivity);
		assertEquals("ru", app.getResources().getConfiguration().locale.getLanguage());
		assertEquals("Далее", ((TextView) welcome.findViewById(R.id.done_button)).getText().toString());
	}

	@Test
	public void cancelOnTheSetupOptionsLeavesTheApp() throws Exception {
		Activity launcher = launch();
		Activity options = setupOptions(launcher);
		assertTrue(options instanceof SetupOptionsActivity);
		options.findViewById(R.id.cancel).performClick();
		back(options);
		assertTrue(launcher.isFinishing());
		// Cancel does more than finish the launcher: the process is expected to be killed too.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void withoutAnSdCardTheStartWarnsAndEnds() throws Exception {
		// With external storage marked as removed, the start shows a warning as a message dialog.
		// Confirming it finishes the launcher without starting anything.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity launcher = launch();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sd_card_is_not_available), shadowOf(warning).getMessage());
		press(warning, DialogInterface.BUTTON_POSITIVE);
		assertTrue(launcher.isFinishing());
		assertNull(shadowOf(launcher).getNextStartedActivityForResult());
	}

	@Test
	public void withoutANetworkAFreshDeviceCannotBeSetUp() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline, and a device with no account then cannot
		// continue. This warning is a custom layout, so its text is read from R.id.text instead of
		// the dialog message.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity launcher = launch();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_internet_start_setup_msg), ((TextView) warning.findViewById(R.id.text)).getText());
		press(warning, DialogInterface.BUTTON_POSITIVE);
		assertTrue(launcher.isFinishing());
		assertNull(shadowOf(launcher).getNextStartedActivityForResult());
	}

	@Test
	public void withoutAWorkingCameraTheStartWarnsAndGoesOn() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		Activity launcher = launch();
		// Nothing is started while the camera warning is showing. Only after it is confirmed does
		// the flow go on to language selection, and the launcher stays open.
		assertNull(shadowOf(launcher).peekNextStartedActivityForResult());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.not_support_camera_configuration), ((TextView) warning.findViewById(R.id.text)).getText());
		press(warning, DialogInterface.BUTTON_POSITIVE);
		assertFalse(launcher.isFinishing());
		assertTrue(next(launcher) instanceof SelectLanguageActivity);
	}
}
