/*
 * Answers each capture question of the form "capture" by driving the screen it starts: barcode,
 * NFC, sketch, signature, location, photo, sound and video. Two shadows make the emulated device
 * act more like a phone: a missing file cannot be opened for reading, and a file scanned into the
 * media store keeps its own path as its URI. Each test starts from a fresh screen on a new record,
 * moves forward to a question, presses the widget's button, then either drives the started screen
 * or gives the device app's result back by hand. It checks the answer in the form model and the
 * file that the answer names in the record's folder.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NFCActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

import libcore.io.Linux;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.xform.parse.XFormParser;
import org.junit.Before;
import org.junit.Test;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The capture questions of a form on the phone screen: each widget starts its capture screen (the
 * device's own apps answered as they would), and the result becomes the answer, its file in the
 * record's folder.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { FormEntryCaptureTest.ReadOnlyOpen.class, FormEntryCaptureTest.MediaScanner.class })
public class FormEntryCaptureTest extends AppTestCase {

	/** A file opened for reading is not made, as on a device (Robolectric's open makes it). */
	@Implements(value = Linux.class, isInAndroidSdk = false)
	public static class ReadOnlyOpen extends ShadowLinux {
		/**
		 * Only an open whose flags are exactly O_RDONLY is checked; any open that writes or
		 * creates still goes through to Robolectric.
		 */
		@Implementation
		@Override
		protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
			if (flags == OsConstants.O_RDONLY && !new File(path).exists()) {
				// ENOENT is the error a device gives for a missing file, so code that probes with
				// a read-only open sees it as absent.
				throw new ErrnoException("open", OsConstants.ENOENT);
			}
			return super.open(path, flags, mode);
		}
	}

	/** The device's media store, which an app's file for the camera goes through: it stays that file. */
	@Implements(MediaStore.class)
	public static class MediaScanner extends ShadowMediaStore {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			// The file URI is returned unchanged, so a file the camera writes can later be found
			// at the same path.
			return Uri.fromFile(file);
		}
	}

	private FormEntryActivity screen;
	private LocationManager locations;

	/** Places the form of the capture questions, and returns its path. */
	public static String captureForm(Context app) {
		// The form file is copied from the test resources into the forms folder and registered
		// under project p1 and key k1, which the intent in openForm repeats.
		String formPath = GlobalConstants.FORMS_PATH + "capture.xml";
		FileUtils.createFolder(GlobalConstants.FORMS_PATH);
		FileUtils.copyFile(new File("src/test/resources/forms/capture.xml"), new File(formPath));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.createForm(formPath, "capture", "Capture", "p1", "Project", "k1", "1", "");
		fda.close();
		return formPath;
	}

	@Before
	public void openForm() throws Exception {
		// AsyncTask bodies run inline, so loading the form is done before idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String formPath = captureForm(app);
		// An explicit intent is used here; the form chooser's intent is exercised in
		// FormEntryActivityTest.
		Intent i = new Intent(app, FormEntryActivity.class).putExtra("formpath", formPath).putExtra("project_id", "p1")
				.putExtra("project_name", "Project").putExtra("form_id", "capture").putExtra("form_name", "Capture")
				.putExtra("form_key", "k1");
		screen = Robolectric.buildActivity(FormEntryActivity.class, i).setup().get();
		idle();
		// The location service is kept so that tests can turn providers on and off and feed fixes
		// to it.
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Goes forward to the question. */
	private void show(String name) {
		// The question must lie ahead of the current one: the loop only presses next and has no
		// other way out.
		while (!(screen.mCurrentView instanceof QuestionView)
				|| !name.equals(((QuestionView) screen.mCurrentView).getFormEntryPrompt().getDataName())) {
			screen.findViewById(R.id.next_button).performClick();
			idle();
		}
	}

	/** Presses the question's capture button and opens the screen it starts. */
	private Activity capture() throws Exception {
		press(0);
		return next(screen);
	}

	/** Presses the widget's button (its first view is its capture button). */
	private void press(int button) {
		// The button's index is its place among the widget's child views; index 0 is the capture
		// button, and the photo test also uses 1 and 2.
		ViewGroup widget = (ViewGroup) ((QuestionView) screen.mCurrentView).getWidgetClass();
		widget.getChildAt(button).performClick();
	}

	/** Presses the widget's button: the intent for the device's app. */
	private Intent deviceApp(String action, int button) {
		press(button);
		// Takes the intent that the widget started for a result and checks its action, so that the
		// test can later hand a result back for it.
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(action, started.getAction());
		return started;
	}

	private String answer(String name) {
		// Reads the answer straight from the form instance at /data/name, so it is found whether
		// or not its question is on screen; null means it is unanswered.
		IAnswerData a = screen.mFormEntryModel.getForm().getInstance().resolveReference(XFormParser.pathRef("/data/" + name)).getValue();
		return a == null ? null : a.getDisplayText();
	}

	private File recordFile(String name) {
		return new File(new File(screen.mInstancePath).getParentFile(), name);
	}

	public static Location fix(String provider, double accuracy) {
		// Latitude 1.5 and longitude -2.25 with no altitude, so the answer comes out as "1.5 -2.25
		// 0.0 <accuracy>", for example "1.5 -2.25 0.0 8.0" for an accuracy of 8.
		Location l = new Location(provider);
		l.setLatitude(1.5);
		l.setLongitude(-2.25);
		l.setAccuracy((float) accuracy);
		// Wall-clock and elapsed times are both set to now, so the fix counts as current.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void scansABarcode() throws Exception {
		// A real QR code for "CODE-42" is drawn pixel by pixel and written as a PNG at
		// CaptureActivity.CAMERA_VIEW; the finally block deletes that file again.
		BitMatrix m = new QRCodeWriter().encode("CODE-42", BarcodeFormat.QR_CODE, 120, 120);
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 120; y++) {
				b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		png(b, CaptureActivity.CAMERA_VIEW);
		try {
			show("code");
			back(capture());
			assertEquals("CODE-42", answer("code"));
			// shown again while another app holds the camera, the code scanned stays the answer
			shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
			screen.findViewById(R.id.prev_button).performClick();
			show("code");
			screen.findViewById(R.id.next_button).performClick();
			assertEquals("CODE-42", answer("code"));
		} finally {
			new File(CaptureActivity.CAMERA_VIEW).delete();
		}
	}

	@Test
	public void readsAnNfcTag() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
		shadowOf(adapter).setEnabled(true);
		show("tag");
		NFCActivity reader = (NFCActivity) capture();
		// While it reads, the NFC screen holds the adapter's foreground dispatch.
		assertSame(reader, shadowOf(adapter).getEnabledActivity());
		byte[] utf16 = "Aisle 3".getBytes("UTF-16");
		byte[] payload = new byte[3 + utf16.length];
		// In the NDEF text record layout the status byte's high bit marks UTF-16 and its low six
		// bits give the length of the language code, here 2 for "en"; the text itself follows.
		payload[0] = (byte) 0x82;
		payload[1] = 'e';
		payload[2] = 'n';
		System.arraycopy(utf16, 0, payload, 3, utf16.length);
		NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "Shelf 7"),
				new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload),
				NdefRecord.createUri("http://example.com/s7"));
		// The tag holds three records, a UTF-8 text, a UTF-16 text and a URI, and the answer joins
		// their decoded texts with newlines in that order.
		reader.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { tag }));
		back(reader);
		assertEquals("Shelf 7\nAisle 3\nhttp://example.com/s7", answer("tag"));
	}

	/** Draws a line on the sketch pad at height y from x0 to x1, and saves the drawing. */
	private void drawLine(Activity pad, int y, int x0, int x1) {
		View surface = ((ViewGroup) pad.findViewById(R.id.preview)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// A move every 5 pixels gives a continuous stroke; from 20 to 100 that is 17 moves.
		for (int x = x0; x <= x1; x += 5) {
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
		pad.findViewById(R.id.doneButton).performClick();
		back(pad);
	}

	private String sketch(String question) throws Exception {
		show(question);
		drawLine(capture(), 30, 20, 100);
		String name = answer(question);
		// The point (60, 30) lies on the drawn line and must be dark, while (60, 60) is away from
		// it and must stay light, which shows that the stroke was saved into the image.
		Bitmap saved = BitmapFactory.decodeFile(recordFile(name).getPath());
		assertTrue(Color.red(saved.getPixel(60, 30)) < 100);
		assertTrue(Color.red(saved.getPixel(60, 60)) > 200);
		return name;
	}

	@Test
	public void drawsASketchAndASignature() throws Exception {
		// Names follow the pattern capture$$<number>$$<kind>$$<count>.jpg, where D marks a drawing
		// and S a signature, and the count rises each time the same question is drawn again.
		assertTrue(sketch("drawing").matches("capture\\$\\$\\d+\\$\\$D\\$\\$1\\.jpg"));
		// drawn on again, the new drawing takes the place of the first
		assertTrue(sketch("drawing").matches("capture\\$\\$\\d+\\$\\$D\\$\\$2\\.jpg"));
		assertTrue(sketch("sign").matches("capture\\$\\$\\d+\\$\\$S\\$\\$1\\.jpg"));
		// Two files remain, the second drawing and the signature, because each new drawing deletes
		// the file of the one it replaces.
		assertEquals(2, new File(screen.mInstancePath).getParentFile().list().length);
	}

	@Test
	public void takesALocationFix() throws Exception {
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		show("location");
		Activity gps = capture();
		// A fix with an accuracy of 30 leaves the location screen open, while the later fix with
		// an accuracy of 8 closes it and becomes the answer.
		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30));
		idle();
		assertFalse(gps.isFinishing());
		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 8));
		idle();
		back(gps);
		assertEquals("1.5 -2.25 0.0 8.0", answer("location"));
	}

	@Test
	public void aLocationScreenTurnedAfterItsWaitRanOutTakesALaterFix() throws Exception {
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		show("location");
		press(0);
		ActivityController<GeoPointActivity> gps = Robolectric.buildActivity(GeoPointActivity.class,
				shadowOf(screen).getNextStartedActivityForResult().intent).setup();
		// The three minutes of idle time run out the screen's wait before it is recreated, and the
		// recreated screen must still take the next fix that comes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		gps.recreate();
		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 8));
		idle();
		assertEquals("1.5 -2.25 0.0 8.0", shadowOf(gps.get()).getResultIntent().getStringExtra(GeoPointActivity.KEY_LOCATION_RESULT));
	}

	@Test
	public void locationKeepsToItsLimitsAndFallsBackOnTheLastOne() throws Exception {
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		show("location");
		// OK takes a fix within the form's 50 m, not one worse than that
		Activity gps = capture();
		// An accuracy of 80 is worse than the form's 50 m, so OK returns RESULT_CANCELED; the 20
		// that follows is within it and is accepted.
		shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 80));
		idle();
		ok();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gps).getResultCode());
		gps = capture();
		shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 20));
		idle();
		ok();
		back(gps);
		assertEquals("1.5 -2.25 0.0 20.0", answer("location"));

		// with no provider on, OK takes the last fix taken
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		idle();
		gps = capture();
		ok();
		assertEquals("1.5 -2.25 0.0 20.0", shadowOf(gps).getResultIntent().getStringExtra(GeoPointActivity.KEY_LOCATION_RESULT));
	}

	private void ok() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void takesAPhotoASoundAndAVideo() throws Exception {
		show("photo");
		// the empty file of a camera cancelled does not stay
		Intent camera = deviceApp(MediaStore.ACTION_IMAGE_CAPTURE, 0);
		File tmp = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The empty file stands for the camera's output; cancelling must delete it.
		Files.write(tmp.toPath(), new byte[0]);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(tmp.exists());
		camera = deviceApp(MediaStore.ACTION_IMAGE_CAPTURE, 0);
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		// The camera's file is written at the path it was given, and on success it is moved into
		// the record's folder as image$$1.jpg while keeping its 40 px width.
		png(picture, tmp.getPath());
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		String photo = answer("photo");
		assertTrue(photo, photo.matches("capture\\$\\$\\d+\\$\\$image\\$\\$1\\.jpg"));
		assertEquals(40, BitmapFactory.decodeFile(recordFile(photo).getPath()).getWidth());
		assertFalse(tmp.exists());
		// notes drawn on it in red make a new image in its place
		press(2);
		drawLine(next(screen), 15, 5, 35);
		String notes = answer("photo");
		assertTrue(notes, notes.matches("capture\\$\\$\\d+\\$\\$image\\$\\$2\\.jpg"));
		int pixel = BitmapFactory.decodeFile(recordFile(notes).getPath()).getPixel(20, 15);
		assertTrue(Color.red(pixel) > 150 && Color.blue(pixel) < 100);
		assertFalse(recordFile(photo).exists());
		// a picked image is copied in
		File media = new File("/sdcard/DCIM");
		media.mkdirs();
		File picked = new File(media, "p.png");
		png(picture, picked.getPath());
		// The widget's second button starts a picker; the picked PNG is copied into the record's
		// folder and keeps its .png extension.
		shadowOf(screen).receiveResult(deviceApp(Intent.ACTION_GET_CONTENT, 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		assertTrue(answer("photo").matches("capture\\$\\$\\d+\\$\\$image\\$\\$1\\.png"));
		assertTrue(picked.delete());

		// Each row gives the question, the recorder action, the file the device app returns and
		// the kind used in the saved name.
		String[][] kinds = { { "sound", MediaStore.Audio.Media.RECORD_SOUND_ACTION, "a.3gp", "audio" },
				{ "clip", MediaStore.ACTION_VIDEO_CAPTURE, "v.mp4", "video" } };
		for (String[] m : kinds) {
			show(m[0]);
			// recorded twice: the second replaces the first
			for (int take = 1; take <= 2; take++) {
				Intent recorder = deviceApp(m[1], 0);
				File clip = new File(media, m[2]);
				Files.write(clip.toPath(), ("recorded " + m[3] + take).getBytes("UTF-8"));
				shadowOf(screen).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
				idle();
				String name = answer(m[0]);
				// substring(2) drops "a." or "v.", so the answer must end with the recorded file's
				// own extension, 3gp or mp4, after its take number.
				assertTrue(name, name.matches("capture\\$\\$\\d+\\$\\$" + m[3] + "\\$\\$" + take + "\\." + m[2].substring(2)));
				// The content written for each take proves that the second take replaced the first
				// rather than being added beside it.
				assertEquals("recorded " + m[3] + take, new String(Files.readAllBytes(recordFile(name).toPath()), "UTF-8"));
				clip.delete();
			}
		}
		// the record's folder holds the answers' files alone (and the widget's note of how each image came)
		assertEquals(new TreeSet<String>(Arrays.asList(answer("photo"), answer("sound"), answer("clip"), ImageWidget.LAST_ACTION)),
				new TreeSet<String>(Arrays.asList(recordFile("").list())));
	}
}
