package com.renvorio.doforms.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.renvorio.doforms.android.activities.StartUpActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.utilities.GCMUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Base of the tests that run the app: the manifest's App, a mounted SD card with the app's folder
 * cleared, the permissions the manifest asks for, a device with a camera (the start checks it) and
 * Robolectric's connected network, a fresh process (the start screens' static guards down, no push
 * registration dialog), and the server stand-in started for each test. launch, next and back walk
 * the screens as the system would; signIn registers the device with an account, signInAndAssign a
 * dispatch account and a record for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.ShadowManagedDialogs.class)
public abstract class AppTestCase {

	/** Activity.removeDialog dismisses a dialog that shows, as Android's does (Robolectric's only forgets it). */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		@Implementation
		@Override
		protected void removeDialog(int id) {
			Dialog dialog = getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			super.removeDialog(id);
		}
	}

	protected Application app;
	protected StubServer server;
	private final HashMap<Activity, Object[]> openers = new HashMap<Activity, Object[]>();

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		StartUpSignUpActivity.bLaunched = false;
		StartUpActivity.bLaunched = false;
		ReflectionHelpers.setStaticField(GCMUtils.class, "loading", null);
		delete(new File("/sdcard/mytask"));
		server = StubServer.start();
	}

	@After
	public void tearDownApp() {
		StubServer.stop();
	}

	/** Starts the manifest's LAUNCHER activity as the home screen does. */
	protected Activity launch() throws Exception {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Opens the screen that <from> has started for a result (Robolectric keeps one queue for the
	 * whole app, so call it after each screen that starts one).
	 */
	protected Activity next(Activity from) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		if (started == null) {
			throw new AssertionError(from.getLocalClassName() + " opened no screen");
		}
		Activity a = open(started.intent);
		openers.put(a, new Object[] { from, started.requestCode });
		return a;
	}

	/** Hands the result of a finished screen back to the screen that opened it. */
	protected void back(Activity finished) {
		Object[] opener = openers.get(finished);
		shadowOf((Activity) opener[0]).callOnActivityResult((Integer) opener[1],
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Signs this device in as the first-time setup does: a new unit of the account (made when
	 * missing) on the server, then TestAccountActivity's Test Account with its phone and PIN (the
	 * getting-started slides it opens are left unopened). The device then holds the mobile row and
	 * the account's flavour, branding and settings. From here on tasks run at once.
	 */
	protected StubServer.Unit signIn(String account, String phone, String pin) {
		if (server.account(account) == null) {
			server.addAccount(account);
		}
		StubServer.Unit unit = server.addUnit(account, phone, pin);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(app, TestAccountActivity.class).putExtra("phonenumber", phone)
				.putExtra("pin", pin).putExtra("nickname", "").putExtra("mobileupdate", true);
		Activity test = Robolectric.buildActivity(TestAccountActivity.class, intent).setup().get();
		test.findViewById(R.id.testaccount_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(test).getNextStartedActivityForResult();
		test.finish();
		return unit;
	}

	/**
	 * Signs this device in to a dispatch account (see signIn) and has the office assign it, on the
	 * stand-in, a record of the sample form general: a name and an age answered, a photo attached.
	 */
	protected StubServer.Record signInAndAssign() throws Exception {
		if (server.account("Dispatch") == null) {
			server.addAccount("Dispatch").flavor = "dispatch";
			signIn("Dispatch", "5550100", "1234");
		}
		HashMap<String, byte[]> media = new HashMap<String, byte[]>();
		media.put("photo.png", Files.readAllBytes(new File("stubs/server/media/logo.png").toPath()));
		return server.dispatch(server.units.keySet().iterator().next(), "general", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<data id=\"general\"><mobilekey/><name>Ann Lee</name><age>30</age><photo>photo.png</photo></data>", media);
	}

	private Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
