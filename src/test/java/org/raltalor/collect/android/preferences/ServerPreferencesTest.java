/*
 * Robolectric tests of the settings screen. Each test may preset shared preferences or the static
 * Config.VERSION_PERMISSION, then opens a fresh ServerPreferences with open(). It changes
 * preferences and checks the stored values, summaries and toasts, and the services and broadcasts
 * those changes cause, read from the application's shadow. lastBroadcast searches every broadcast
 * sent so far, so it always sees the newest one of each action.
 */
package org.raltalor.collect.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.services.GCMIntentService;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: what a change stores and starts, the server locks and the features. */
public class ServerPreferencesTest extends AppTestCase {

	/**
	 * setup() runs create, start and resume, so the preferences are in place before any
	 * findPreference.
	 */
	private ServerPreferences open() {
		return Robolectric.buildActivity(ServerPreferences.class).setup().get();
	}

	/**
	 * Searches newest first and returns the latest broadcast with this action, or null if none was
	 * sent; callers use the result at once, so null fails with a NullPointerException.
	 */
	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	@Test
	public void changedSettingsAreStoredAndStartOrStopWhatTheyDrive() {
		// VERSION_PERMISSION is static, so this level stays set for code run later in the same
		// JVM, not only for this screen.
		Config.VERSION_PERMISSION = Config.VERSION_1_3_PERMISSION;
		ServerPreferences screen = open();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		ListPreference send = (ListPreference) screen.findPreference("sendcompletedata");
		// ListPreference.setValue persists the value without calling an
		// OnPreferenceChangeListener, so the effects checked here follow the stored change, not
		// that listener.
		send.setValue("300");
		assertEquals("300", prefs.getString("sendcompletedata", null));
		assertEquals("5 minutes", send.getSummary());
		// The value "0" stops the send service; getNextStoppedService pops the oldest stop
		// recorded.
		send.setValue("0");
		assertEquals(SendCompletedDataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// the dispatch and retry intervals tell the services whether they run at all
		((ListPreference) screen.findPreference("dispatch")).setValue("0");
		// The default here is true, so assertFalse holds only if the extra is present and false.
		// The retry check below uses the opposite default, so "15" must send true explicitly.
		assertFalse(lastBroadcast("com.renvorio.doforms.android.services.valueevent").getBooleanExtra("com.renvorio.doforms.android.services.valueevent", true));
		((ListPreference) screen.findPreference("guaranteed_delivery_retry_interval")).setValue("15");
		assertTrue(lastBroadcast("com.renvorio.doforms.android.services.pendingvalueevent").getBooleanExtra("com.renvorio.doforms.android.services.pendingvalueevent", false));

		// automatic support log: off stops its service (the app started it), on restarts it
		shadowOf(app).clearStartedServices();
		CheckBoxPreference autoLog = (CheckBoxPreference) screen.findPreference("automaticsendlog");
		// Checked by default, so the first change turns it off.
		assertTrue(autoLog.isChecked());
		autoLog.setChecked(false);
		assertEquals("com.renvorio.doforms.android.services.SendSupportLogService", shadowOf(app).getNextStoppedService().getComponent().getClassName());
		autoLog.setChecked(true);
		assertEquals("com.renvorio.doforms.android.services.SendSupportLogService", shadowOf(app).getNextStartedService().getComponent().getClassName());

		ListPreference language = (ListPreference) screen.findPreference("language");
		language.setValue("es");
		assertEquals("es", prefs.getString("language", null));
		assertEquals(app.getString(R.string.language_effect_after_restart), ShadowToast.getTextOfLatestToast());

		((ListPreference) screen.findPreference("imagescale")).setValue("640");
		assertEquals("640", prefs.getString("imagescale", null));
		((ListPreference) screen.findPreference("auto_backup_purge_schedule")).setValue("30");
		// The stored string "30" is read back by getBackupInterval as the int 30.
		assertEquals(30, CommonUtils.getInstance().getBackupInterval(app));

		// push notifications: opting in registers the device and locks the dispatch interval
		CheckBoxPreference gcm = (CheckBoxPreference) screen.findPreference("use_gcm");
		// Called directly because setChecked, like setValue, does not run the listener; true means
		// the change is accepted.
		assertTrue(gcm.getOnPreferenceChangeListener().onPreferenceChange(gcm, Boolean.TRUE));
		assertFalse(screen.findPreference("dispatch").isEnabled());
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
	}

	@Test
	public void serverLocksDisableTheirGroupsAndAccountFeaturesHideTheirEntries() {
		// Committed before open() so the screen is built with the admin lock: the dispatch and
		// image scale entries are disabled, while the support log and backup entries stay enabled
		// and the version line ends with the disabled-by-admin note.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(CommonUtils.MobileSettings.BEHAVIOR_ALLOW_USER, false).commit();
		ServerPreferences screen = open();

		assertFalse(screen.findPreference("dispatch").isEnabled());
		assertFalse(screen.findPreference("imagescale").isEnabled());
		assertTrue(screen.findPreference("automaticsendlog").isEnabled());
		assertTrue(screen.findPreference("auto_backup_purge_schedule").isEnabled());
		String version = ((TextView) screen.findViewById(R.id.txtAppVersion)).getText().toString();
		assertTrue(version.endsWith(app.getString(R.string.pref_alert_disabled_by_admin)));

		// a free account has none of the paid features: the advanced group is gone
		assertNull(screen.findPreference("advanced_settings"));
		assertNull(screen.findPreference("sendcompletedata"));
		assertNull(screen.findPreference("tracking"));
		// version 1.3 edits no nickname, and the device id stays hidden
		assertNull(screen.findPreference("nickname"));
		assertNull(screen.findPreference("support_device_id"));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "large")
	public void largeScreenAddsTheDisplaySettings() {
		// The professional level, so sendcompletedata stays on this screen, as checked at the end.
		Config.VERSION_PERMISSION = Config.VERSION_1_3_PROFESSIONAL_PERMISSION;
		ServerPreferences screen = open();

		ListPreference appearance = (ListPreference) screen.findPreference("formlistappearance");
		appearance.setValue("list");
		assertEquals("list", PreferenceManager.getDefaultSharedPreferences(app).getString("formlistappearance", null));
		// The summary shows the entry text form_list_appearance_list for the stored value "list".
		assertEquals(app.getString(R.string.form_list_appearance_list), appearance.getSummary());
		// the question view entries stay on screens over five inches, and a professional account
		// keeps its features one by one
		assertNotNull(screen.findPreference("show_question_view_in_small_screen_mode"));
		assertNotNull(screen.findPreference("sendcompletedata"));
	}
}
