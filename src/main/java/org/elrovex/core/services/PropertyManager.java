package org.elrovex.core.services;

/**
 * Holds the application's property manager for the form engine's preloads.
 */
public class PropertyManager {
	private static IPropertyManager instance;

	public static void setPropertyManager(IPropertyManager manager) {
		instance = manager;
	}

	/** The property's value, or null when none is known or no manager is set. */
	public static String getProperty(String propertyName) {
		return instance == null ? null : instance.getSingularProperty(propertyName);
	}
}
