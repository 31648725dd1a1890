package com.renvorio.doforms.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StubServer;

/**
 * Base of the tests that run the app: the manifest's App, a mounted SD card with the app's folder
 * cleared, the permissions the manifest asks for, and the server stand-in started for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Application app;
	protected StubServer server;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		delete(new File("/sdcard/mytask"));
		server = StubServer.start();
	}

	@After
	public void tearDownApp() {
		StubServer.stop();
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
