package com.renvorio.doforms.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Resource texts and lists that the code reads by position or matches by their words. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedResourcesTest {

	@Test
	public void signupListsAndMatchedTextsHoldWhatTheCodeExpects() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Sign-up reads a country's name and code by one index, and "us"/"ca" pick the state lists.
		List<String> codes = Arrays.asList(res.getStringArray(R.array.arr_countries_abbr));
		assertEquals(res.getStringArray(R.array.arr_countries).length, codes.size());
		assertTrue(codes.contains("US") && codes.contains("CA"));
		// The start-up Skip button and the tablet repeat views recognise these texts by their words.
		assertTrue(res.getString(R.string.update_lookup_record, 2, 5).contains("Updating lookup record"));
		assertTrue(res.getString(R.string.end_of_repeatable_section, "Visit").contains("End of repeatable section"));
		assertFalse(res.getString(R.string.entering_repeat_tablet, "Visit").contains("End of repeatable section"));
	}
}
