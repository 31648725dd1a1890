/*
 * Starts from the activity that launch() returns and, while the current screen has an activity
 * started for a result, moves on with next(). The last screen reached has its window drawn into a
 * bitmap and written as a PNG under target. Native graphics mode is what makes the drawing produce
 * real pixels.
 */
package com.renvorio.doforms.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Starting the app"), not a test:
 *     mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the server stand-in and the manifest's App, opens the manifest's LAUNCHER activity on a
 * fresh device, follows it to the first screen it shows and saves that screen as
 * target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		// The peek only looks and does not take the intent, so the loop stops at the first screen
		// that started nothing for a result.
		while (shadowOf(screen).peekNextStartedActivityForResult() != null) {
			screen = next(screen);
		}
		View view = screen.getWindow().getDecorView();
		// The decor view's own width and height size the bitmap, and a zero-sized view makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		// PNG is lossless, so the encoder ignores the quality of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Start screen: " + screen.getLocalClassName() + " -> target/start-screen.png");
	}
}
