/*
 * Shared harness for app-level Robolectric tests. setUpApp prepares a clean device for every test
 * and routes AsyncTasks onto one background thread, with a counter tracking them. settle,
 * updateForms and showsItsPhotoAndIsSent drive the main looper until that counter reaches zero.
 * Screens are walked with open, next and back, which share the openers map so each result returns
 * to the screen that asked for it. signIn switches AsyncTasks to run on the calling thread for the
 * rest of the test, so later settle calls only idle the looper.
 */
package com.renvorio.doforms.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;

import com.renvorio.doforms.android.activities.StartUpActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.views.FormInstanceSpinner;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.StringData;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.xform.parse.XFormParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormHierarchyActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Base of the tests that run the app: the manifest's App, a mounted SD card with the app's folder
 * cleared, the permissions the manifest asks for, a device with a camera (the start checks it) and
 * Robolectric's connected network, a fresh process (the start screens' static guards down, no push
 * registration dialog), and the server stand-in started for each test. launch, next and back walk the screens as the system would;
 * AsyncTasks run on one background thread (in order, as AsyncTask.execute does) and settle waits for
 * them, nextFrame runs the looper and its next frame, press presses a dialog's button; signedIn makes a
 * device registered to an account of the stand-in, and signIn registers
 * it through the account test screen, signInAndAssign a dispatch account and a record for it, media a
 * record's photo for the stand-in; showsItsPhotoAndIsSent opens a downloaded record and sends it from form entry;
 * savedRecord makes a finalized record, storedForm puts a form of the stand-in on the device,
 * updateForms syncs the stand-in's forms, pick picks in a
 * search picker, screenshot saves a window as a PNG. Tab screens are real
 * (Robolectric's own tab stand-ins draw no tabs and start no activity) and run their tabs'
 * activities as children, built as Robolectric builds screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestCase.ShadowManagedDialogs.class, AppTestCase.RealTabHost.class, AppTestCase.RealTabSpec.class,
		AppTestCase.RealTabActivity.class, AppTestCase.TabActivities.class })
public abstract class AppTestCase {

	/** Activity.removeDialog dismisses a dialog that shows, as Android's does (Robolectric's only forgets it). */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		@Implementation
		@Override
		protected void removeDialog(int id) {
			// Looked up and dismissed before super drops it from the activity's table, after which
			// it could no longer be found.
			Dialog dialog = getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			super.removeDialog(id);
		}
	}

	// Has no methods of its own: replacing Robolectric's shadow lets TabHost's real code run.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
		@RealObject
		private TabActivity real;

		/**
		 * Reports the child that TabActivities most recently started or reused, so the tab screen
		 * sees the selected tab's activity.
		 */
		@Implementation
		@Override
		protected Activity getCurrentActivity() {
			return real.getLocalActivityManager().getCurrentActivity();
		}
	}

	/** Starts a tab's activity (once) as a child of the tab screen and hands its window to the tab. */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		@RealObject
		private LocalActivityManager real;
		/**
		 * Children by tab id, kept so that switching back to a tab reuses its activity rather than
		 * building another.
		 */
		private final HashMap<String, Activity> started = new HashMap<String, Activity>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			current = started.get(id);
			if (current == null) {
				// The class comes from the intent's component, so tab intents must name an
				// explicit activity class.
				Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> child = Robolectric.buildActivity(c, intent).create();
				// The child is created, then given the tab screen (read from the manager's mParent
				// field) as parent before start, so it has that parent from onStart on.
				current = child.get();
				((ShadowActivity) Shadow.extract(current)).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
				child.start().postCreate(null).resume();
				started.put(id, current);
			}
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}

	protected Application app;
	protected StubServer server;
	// A screen opened by next maps to its opener and request code, which back needs to deliver the
	// result.
	private final HashMap<Activity, Object[]> openers = new HashMap<Activity, Object[]>();
	// Counts AsyncTasks submitted and not yet finished; settle waits on it.
	private final AtomicInteger tasks = new AtomicInteger();
	// One thread, so tasks run one at a time in submission order.
	private final ExecutorService background = Executors.newSingleThreadExecutor();

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Statics survive between tests in the same JVM, so the start screens' launch guards are
		// reset here.
		StartUpSignUpActivity.bLaunched = false;
		StartUpActivity.bLaunched = false;
		ReflectionHelpers.setStaticField(GCMUtils.class, "loading", null);
		// Clears the app's SD card folder left by earlier tests.
		delete(new File("/sdcard/mytask"));
		// Starts a fresh server for each test; tearDownApp stops it.
		server = StubServer.start();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(final Runnable task) {
				// Counted at submission, not when the task starts, so settle can't see zero while
				// a task still waits in the queue.
				tasks.incrementAndGet();
				background.execute(new Runnable() {
					public void run() {
						try {
							task.run();
						} finally {
							// In finally, so a task that throws still counts down and settle
							// doesn't wait the full minute.
							tasks.decrementAndGet();
						}
					}
				});
			}
		});
	}

	@After
	public void tearDownApp() {
		// shutdownNow interrupts a task still running and drops queued ones, so nothing reaches
		// the next test.
		background.shutdownNow();
		StubServer.stop();
	}

	/**
	 * Runs the main looper until no AsyncTask is left running and nothing is due on it (messages
	 * posted with a delay stay due later).
	 */
	protected void settle() throws InterruptedException {
		// Gives up after 60 seconds even if tasks remain, so a stuck task ends the wait instead of
		// hanging the test.
		long end = System.currentTimeMillis() + 60000;
		do {
			// Sleeps only while tasks run, giving the background thread time. Each pass then runs
			// main-looper messages such as onPostExecute, which may start more tasks.
			Thread.sleep(tasks.get() > 0 ? 20 : 0);
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.get() > 0 && System.currentTimeMillis() < end);
	}

	/**
	 * A device signed in to a new account of the stand-in (one unit, phone 5550100, PIN 1234) as
	 * TestAccountActivity leaves it: the mobile row, the account name and the account flavour.
	 */
	protected StubServer.Unit signedIn(String account, String flavor) {
		// Creates the account and unit on the server, then writes the same phone, PIN and unit key
		// into the device's mobile row so both sides agree.
		server.addAccount(account).flavor = flavor;
		StubServer.Unit unit = server.addUnit(account, "5550100", "1234");
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.createMobile(unit.phone, unit.pin, "", unit.key);
		fda.close();
		CommonUtils.getInstance().setMdtAccount(app, account);
		CommonUtils.getInstance().setAccountFlavor(app, flavor);
		return unit;
	}

	/**
	 * A finalized record of the stand-in's form general.xml as form entry leaves it: the instance
	 * XML that the engine writes (mobile key, name and the photo's file name filled in) in a folder
	 * of its own under INSTANCES_PATH with the photo beside it, and its row (instance, complete).
	 * Returns the XML's path.
	 */
	protected String savedRecord(String mobileKey, String name) throws Exception {
		FormDef fd = XFormParser.getFormDef(Files.readAllBytes(new File("stubs/server/forms/general.xml").toPath()));
		fd.initialize(true);
		fd.setValue(new StringData(mobileKey), XFormParser.pathRef("/data/mobilekey"));
		fd.setValue(new StringData(name), XFormParser.pathRef("/data/name"));
		fd.setValue(new StringData("photo.jpg"), XFormParser.pathRef("/data/photo"));
		fd.postProcessInstance();
		// Spaces become underscores: "Ann Lee" gives the folder Ann_Lee, holding Ann_Lee.xml and
		// photo.jpg.
		File folder = new File(GlobalConstants.INSTANCES_PATH + name.replace(' ', '_'));
		folder.mkdirs();
		File xml = new File(folder, folder.getName() + ".xml");
		Files.write(xml.toPath(), new XFormSerializingVisitor().serializeInstance(fd.getInstance()));
		// The photo holds text naming the record, not image data, so uploads of different records
		// can be told apart.
		Files.write(new File(folder, "photo.jpg").toPath(), ("photo of " + name).getBytes("UTF-8"));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.createFile(xml.getPath(), FileDbAdapter.TYPE_INSTANCE, FileDbAdapter.STATUS_COMPLETE, "acme",
				"Sample forms", "general", "General", "general", "");
		fda.close();
		return xml.getPath();
	}

	/**
	 * The stand-in's forms on this signed-in device, synchronized as the main menu's Update forms does.
	 * Returns the start screen that did it.
	 */
	protected Activity updateForms() throws Exception {
		Activity update = open(new Intent(app, StartUpSignUpActivity.class));
		// The first settle finishes the sync tasks. Idling one second runs messages they posted
		// with a delay, and the second settle waits for any tasks those start.
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		return update;
	}

	/**
	 * The stand-in's form <sample> on the device as the sync stores it: the file FORMS_PATH + <file>
	 * and its row (form id and name, project id and name, form key and version). Returns its path.
	 */
	protected String storedForm(String sample, String file, String formId, String formName, String projectId,
			String projectName, String formKey, String version) throws Exception {
		File form = new File(GlobalConstants.FORMS_PATH + file);
		form.getParentFile().mkdirs();
		// Files.copy fails when the target already exists, so each form file can be stored only
		// once per test.
		Files.copy(new File("stubs/server/forms/" + sample).toPath(), form.toPath());
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.createForm(form.getPath(), formId, formName, projectId, projectName, formKey, version, "");
		fda.close();
		return form.getPath();
	}

	/** Runs the main looper and its next frame (a list filtered anew shows its rows after a layout). */
	protected static void nextFrame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Presses a button of a dialog (its listener runs through the main looper). */
	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item with this label in one of the search screen's pickers. */
	protected static void pick(Activity search, int picker, String label) {
		FormInstanceSpinner spinner = (FormInstanceSpinner) search.findViewById(picker);
		// Opens the picker's list dialog; the matching row is then clicked in that latest dialog.
		spinner.performClick();
		for (int i = 0; i < spinner.getApdater().getCount(); i++) {
			if (label.equals(spinner.getApdater().getItem(i).getViewData())) {
				ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
			}
		}
		// The spinner's text updates after a frame, so it is checked only then.
		nextFrame();
		assertEquals(label, spinner.getText());
	}

	/**
	 * Draws a window (a screen's or a dialog's decor view) as it shows, under GraphicsMode NATIVE, and
	 * saves it as target/<name>.png to be looked at.
	 */
	protected static Bitmap screenshot(View window, String name) throws Exception {
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw.
		Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(b));
		png(b, "target/" + name + ".png");
		return b;
	}

	/** Saves a picture as a PNG file. */
	public static void png(Bitmap b, String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Starts the manifest's LAUNCHER activity as the home screen does. */
	protected Activity launch() throws Exception {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Takes a fresh device's launcher through the language and welcome screens to the setup options. */
	protected Activity setupOptions(Activity launcher) throws Exception {
		// Each step pulls the screen the launcher started, presses its button, and hands the
		// result back so the launcher starts the next one.
		Activity language = next(launcher);
		language.findViewById(R.id.next_button).performClick();
		back(language);
		Activity welcome = next(launcher);
		welcome.findViewById(R.id.done_button).performClick();
		back(welcome);
		return next(launcher);
	}

	/**
	 * Opens the screen that <from> has started for a result (Robolectric keeps one queue for the
	 * whole app, so call it after each screen that starts one).
	 */
	protected Activity next(Activity from) throws Exception {
		// Consumes one pending start-for-result; if there is none, the screen opened nothing and
		// the test fails.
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
		// Only screens opened by next can be passed here, since any other has no opener entry.
		Object[] opener = openers.get(finished);
		shadowOf((Activity) opener[0]).callOnActivityResult((Integer) opener[1],
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// Idled so that whatever the opener does with the result, such as starting the next
		// screen, happens before this returns.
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
		// From here on, tasks run on the calling thread and never touch the counter, so settle
		// stops waiting for them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(app, TestAccountActivity.class).putExtra("phonenumber", phone)
				.putExtra("pin", pin).putExtra("nickname", "").putExtra("mobileupdate", true);
		Activity test = Robolectric.buildActivity(TestAccountActivity.class, intent).setup().get();
		test.findViewById(R.id.testaccount_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Discards the slides screen it started, so a later next() doesn't pick it up.
		shadowOf(test).getNextStartedActivityForResult();
		test.finish();
		return unit;
	}

	/**
	 * Signs this device in to a dispatch account (see signIn) and has the office assign it, on the
	 * stand-in, a record of the sample form general: a name and an age answered, a photo attached.
	 */
	protected StubServer.Record signInAndAssign() throws Exception {
		return signInAndAssign("Ann Lee", "photo.png", "logo.png");
	}

	/** As signInAndAssign(), with this name and the photo <photo>, the image <image> of the stand-in's media. */
	protected StubServer.Record signInAndAssign(String name, String photo, String image) throws Exception {
		// Only the first call creates and signs in the Dispatch account; later calls reuse it and
		// just dispatch another record.
		if (server.account("Dispatch") == null) {
			server.addAccount("Dispatch").flavor = "dispatch";
			signIn("Dispatch", "5550100", "1234");
		}
		// Dispatched to the first unit in the server's map, which is the signed-in device when it
		// is the only one.
		return server.dispatch(server.units.keySet().iterator().next(), "general", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<data id=\"general\"><mobilekey/><name>" + name + "</name><age>30</age><photo>" + photo + "</photo></data>",
				media(photo, image));
	}

	/** A record's media for the stand-in: the file <name>, the image <image> of the stand-in's media. */
	protected static HashMap<String, byte[]> media(String name, String image) throws Exception {
		HashMap<String, byte[]> media = new HashMap<String, byte[]>();
		// Read from the server's media folder under stubs/server/media and stored under the
		// record's file name.
		media.put(name, Files.readAllBytes(new File("stubs/server/media/" + image).toPath()));
		return media;
	}

	/**
	 * Opens in form entry the downloaded record that the main menu opens with <entry>, goes to its
	 * photo question, which shows the record's own photo <photo> from the record's folder, and saves and
	 * sends the record there (Save and send). The record keeps its name and photo, and the stand-in
	 * receives them: its XML as saved and that photo alone.
	 */
	protected void showsItsPhotoAndIsSent(Intent entry, StubServer.Record record, String name, String photo) throws Exception {
		Activity form = Robolectric.buildActivity(FormEntryActivity.class, entry).setup().get();
		settle();
		View current;
		// Presses Next until a photo question shows, so a form without one would loop forever.
		do {
			form.findViewById(R.id.next_button).performClick();
			nextFrame();
			current = ReflectionHelpers.getField(form, "mCurrentView");
		} while (!(current instanceof QuestionView) || !"photo".equals(((QuestionView) current).getFormEntryPrompt().getDataName()));
		ImageWidget widget = (ImageWidget) ((QuestionView) current).getWidgetClass();
		assertEquals(photo, widget.getAnswer().getDisplayText());
		File saved = new File(entry.getStringExtra("instancepath"));
		// The preview is the widget's last child, since ImageWidget adds it last.
		Bitmap shown = ((BitmapDrawable) ((ImageView) widget.getChildAt(widget.getChildCount() - 1)).getDrawable()).getBitmap();
		// Proves the preview was decoded from the file in the record's own folder.
		assertEquals(new File(saved.getParent(), photo), new File(shadowOf(shown).getCreatedFromPath()));

		shadowOf(form).clickMenuItem(FormHierarchyActivity.MENU_SAVE_AND_SEND);
		// Confirms the save-and-send dialog.
		press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		settle();
		String xml = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<name>" + name + "</name>") && xml.contains("<photo>" + photo + "</photo>"));
		byte[] image = Files.readAllBytes(new File(saved.getParent(), photo).toPath());
		// Form entry starts the sending screen, and opening it and settling runs the upload.
		open(shadowOf(form).getNextStartedActivity());
		settle();
		assertEquals(xml, record.xml());
		// Exactly the one photo was uploaded, and the next line checks its bytes are unchanged.
		assertEquals(Arrays.asList(photo), record.media);
		assertArrayEquals(image, Files.readAllBytes(new File(record.dir, photo).toPath()));
	}

	/** Opens the screen the intent names, as startActivity would. */
	protected Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible; pending main-looper work is
		// then run.
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void delete(File f) {
		// listFiles is null for a plain file or a missing path, and children are deleted before
		// their folder.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
