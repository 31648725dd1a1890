package org.elrovex.model.xform;

/**
 * The XForms part of the engine, set up once when the app starts.
 */
public class XFormsModule {
	/**
	 * Registers what reading externalized forms needs. Externalized objects are tagged with their
	 * class names, which the PrototypeFactory resolves itself, so there is nothing to add.
	 */
	public void registerModule() {
	}
}
