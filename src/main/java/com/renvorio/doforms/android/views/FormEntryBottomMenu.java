/*
 * Inflates a one-row bottom menu into this layout and adjusts the button heights in each button
 * row. In a row, the button with the longest label wraps its content while the others fill the
 * row's height. invalidate2 rebuilds all children so labels are read again. It also handles a
 * third container when the stored language value is not "en".
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class FormEntryBottomMenu extends RelativeLayout {


	private final String TAG = getClass().getName();

	public FormEntryBottomMenu(Context context) {
		super(context);
		buildView();
	}

	public FormEntryBottomMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildView();
	}

	public FormEntryBottomMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildView();
	}

	public void buildView() {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true adds the inflated views as children of this layout.
		inflater.inflate(R.layout.form_entry_bottom_menu_single_row, this, true);


		// findViewById may return null; resizeButtonHeigths accepts null.
		LinearLayout cont3 = (LinearLayout) findViewById(R.id.bottom_menu_container3);
		resizeButtonHeigths(cont3);

		LinearLayout cont2 = (LinearLayout) findViewById(R.id.bottom_menu_container2);
		resizeButtonHeigths(cont2);
	}

	public void invalidate2() {

		super.invalidate();

		// Remove all child
		removeAllViews();

		// Add child again in order to show new locale labels

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.form_entry_bottom_menu_single_row, this, true);

		LinearLayout cont = (LinearLayout) findViewById(R.id.bottom_menu_container3);
		resizeButtonHeigths(cont);

		LinearLayout cont2 = (LinearLayout) findViewById(R.id.bottom_menu_container2);
		resizeButtonHeigths(cont2);

		// The preference file and the key share one name. The default "en" means container12 is
		// handled only when another value is stored.
		SharedPreferences sharedPrefs = getContext().getSharedPreferences(
				ServerPreferences.KEY_LANGUAGE_CHANGED, 0);
		if (!sharedPrefs.getString(ServerPreferences.KEY_LANGUAGE_CHANGED, "en").equals("en")) {
			if (this.findViewById(R.id.bottom_menu_container12) != null) {
				LinearLayout cont12 = (LinearLayout) findViewById(R.id.bottom_menu_container12);
				resizeButtonHeigths(cont12);
			}
		}

	}

	/**
	 * The first pass keeps the first Button with the strictly longest text. If no Button has text,
	 * maxButton stays null and every child is set to fill. Every child other than maxButton is
	 * cast to Button.
	 */
	private void resizeButtonHeigths(LinearLayout cont) {
		if (cont != null) {
			Button maxButton = null;
			int lenght = 0;
			String maxText = "";
			for (int i = 0; i < cont.getChildCount(); i++) {
				View v = cont.getChildAt(i);
				if (v instanceof Button) {
					String text = ((Button) v).getText().toString();
					if (lenght < text.length()) {
						lenght = text.length();
						maxButton = (Button) v;
						maxText = text;
					}
				}
			}

			Log.i(TAG, "resizeButtonHeigths longest text: " + maxText);

			for (int i = 0; i < cont.getChildCount(); i++) {
				View v = cont.getChildAt(i);
				if (maxButton == v) {
					// Resize to show all text

					LinearLayout.LayoutParams layoutPrm = (LinearLayout.LayoutParams) ((Button) v)
							.getLayoutParams();
					// For example, with "Save" and "Send later", "Send later" wraps to fit its
					// text and "Save" stretches to the row height.
					layoutPrm.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					maxButton.setLayoutParams(layoutPrm);

				} else {
					// Fill vertical space
					LinearLayout.LayoutParams layoutPrm = (LinearLayout.LayoutParams) ((Button) v)
							.getLayoutParams();
					layoutPrm.height = LinearLayout.LayoutParams.FILL_PARENT;
					((Button) v).setLayoutParams(layoutPrm);
				}
			}

		}
	}

}
