/*
 * Checks the help screens. The help activity turns the links it fetches into view intents, the
 * video tutorial forwards to the YouTube app and finishes, and WebSlideShow loads bundled pages
 * and stores a don't-show-again choice. click() performs a click, drains the main looper and
 * returns the next activity the app started, so each call takes one started intent. Bundled pages
 * are checked both by the URL the WebView loaded and by opening the asset itself, which throws if
 * the file is absent.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.renvorio.doforms.android.AppTestCase;
import com.renvorio.doforms.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Help: the links the server gives, the slide show of the header's "?" and the bundled pages. */
public class HelpTest extends AppTestCase {

	private Intent click(Activity screen, int button) {
		screen.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void helpLinksComeFromTheServerAndAreOpened() {
		// Running async tasks inline lets the link fetch finish during setup, before any button is
		// clicked.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

		Intent guide = click(help, R.id.quick_start_guide);
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		assertEquals("http://settings.example/help/guide.html#quick-start", guide.getDataString());
		// Both links point at one page and differ only in the fragment.
		assertEquals("http://settings.example/help/guide.html#user-manual", click(help, R.id.user_manual).getDataString());

		Intent video = click(help, R.id.getting_started_video);
		// The tutorial is built by hand from the captured intent, since Robolectric does not run
		// activities that were only started.
		VideoTutorialActivity tutorial = Robolectric.buildActivity(VideoTutorialActivity.class, video).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent player = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		// Setting the package aims the view intent at the YouTube app alone.
		assertEquals("com.google.android.youtube", player.getPackage());
		assertEquals("http://beta.tutorials.example/help/guide.html#video", player.getDataString());
		assertTrue(tutorial.isFinishing());
	}

	/**
	 * The large-screen qualifier applies to this test only. The header button names its slide deck
	 * through the WebSlideShow.TAG extra.
	 */
	@Test
	@Config(qualifiers = "large")
	public void theHeadersButtonOpensTheGettingStartedSlides() throws Exception {
		TermConditionActivity screen = Robolectric.buildActivity(TermConditionActivity.class).setup().get();
		Intent slides = click(screen, R.id.header_button);
		assertEquals(WebSlideShow.GETTING_STARTED, slides.getStringExtra(WebSlideShow.TAG));

		WebSlideShow show = Robolectric.buildActivity(WebSlideShow.class, slides).setup().get();
		WebView web = (WebView) show.findViewById(R.id.web);
		assertEquals("file:///android_asset/html/tutorials/index.html", shadowOf(web).getLastLoadedUrl());
		app.getAssets().open("html/tutorials/index.html").close();
		// The page's JavaScript bridge is registered as appInjectObj, and reflection calls
		// isGettingStarted without naming the bridge's class.
		Object page = shadowOf(web).getJavascriptInterface("appInjectObj");
		assertEquals(Boolean.TRUE, page.getClass().getMethod("isGettingStarted").invoke(page));

		show.findViewById(R.id.btnDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
		assertTrue(show.isFinishing());
		// opened from the header, it asks nothing and remembers nothing
		assertFalse(show.getSharedPreferences(WebSlideShow.TAG, 0).contains(WebSlideShow.TAG));
	}

	@Test
	public void theWhatsNewSlidesRememberDontShowAgain() {
		Intent intent = new Intent(app, WebSlideShow.class).putExtra(WebSlideShow.TAG, WebSlideShow.WHATS_NEW);
		WebSlideShow show = Robolectric.buildActivity(WebSlideShow.class, intent).setup().get();
		// Ticking the box before Done stores true under a key built from the deck name, and stores
		// the deck name itself under TAG.
		show.findViewById(R.id.checkShowAgain).performClick();
		show.findViewById(R.id.btnDone).performClick();
		assertTrue(show.getSharedPreferences(WebSlideShow.TAG, 0).getBoolean("WebSlideShow#What's New", false));
		assertEquals(WebSlideShow.WHATS_NEW, show.getSharedPreferences(WebSlideShow.TAG, 0).getString(WebSlideShow.TAG, null));
	}

	@Test
	public void theBundledPagesOpen() throws Exception {
		// The three arrays run in parallel: index i pairs a screen with its WebView id and its
		// page. For example, index 2 is TermConditionActivity with term_condition_contents and
		// html/term_condition.html.
		Class<?>[] screens = {UserManualActivity.class, QuickStartGuideActivity.class, TermConditionActivity.class, FirstTimeSetupActivity.class};
		int[] views = {R.id.help_contents, R.id.help_contents, R.id.term_condition_contents, R.id.first_time_contents};
		String[] pages = {"user_manual", "quick_start_guide", "term_condition", "first_time_setup"};
		for (int i = 0; i < screens.length; i++) {
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i]).setup().get();
			WebView web = (WebView) screen.findViewById(views[i]);
			assertEquals("file:///android_asset/html/" + pages[i] + ".html", shadowOf(web).getLastLoadedUrl());
			app.getAssets().open("html/" + pages[i] + ".html").close();
		}
	}
}
