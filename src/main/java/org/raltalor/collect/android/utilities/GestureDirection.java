/*
 * Values getGesture returns; NONE covers every event that ends no swipe.
 */
package org.raltalor.collect.android.utilities;

/**
 * What a touch event completed: a swipe to the left or right, or nothing.
 */
public enum GestureDirection {
	SWIPE_LEFT, SWIPE_RIGHT, NONE
}
