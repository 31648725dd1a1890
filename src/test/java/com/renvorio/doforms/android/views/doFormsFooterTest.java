package com.renvorio.doforms.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.renvorio.doforms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class doFormsFooterTest {

	@Test
	public void footerInflatesItsLayoutWithItsColour() {
		doFormsFooter footer = new doFormsFooter(RuntimeEnvironment.getApplication());
		View bar = footer.findViewById(R.id.bottom_footer);
		assertNotNull(bar);
		assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.solid_grey),
				((ColorDrawable) bar.getBackground()).getColor());
	}
}
