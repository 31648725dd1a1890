/*
 * Callback for changes to instance nodes; each CHANGE_ flag is its own bit, so flags add up, e.g.
 * CHANGE_DATA + CHANGE_REQUIRED = 5.
 */
package org.elrovex.core.model.instance;

/**
 * Told when an instance node's value or state changes; changeFlags is a sum of the CHANGE_ flags.
 */
public interface FormElementStateListener {
	public static final int CHANGE_DATA = 1;
	public static final int CHANGE_RELEVANT = 2;
	public static final int CHANGE_REQUIRED = 4;
	public static final int CHANGE_ENABLED = 8;

	public void formElementStateChanged(TreeElement node, int changeFlags);
}
