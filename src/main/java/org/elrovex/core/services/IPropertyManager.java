package org.elrovex.core.services;

/**
 * Gives the device properties that forms preload (deviceid, subscriberid, simid, phonenumber).
 */
public interface IPropertyManager {
	/** The property's value, or null when unknown. */
	String getSingularProperty(String propertyName);
}
