/*
 * Declares the lookup calls: opening the list, filling destinations from trigger rows, and
 * reporting the pick's state.
 */
package org.raltalor.collect.android.widgets;

import java.util.Vector;

/**
 * A widget whose answer is picked from a lookup table and fills the destination questions.
 */
public interface ILookupWidget {

	void showDropDown();

	boolean setPopulateData(Vector triggerLU);

	boolean isSelectedOnList();

	boolean isValueChanged();

	boolean isDisplayBarcodeButton();
}
