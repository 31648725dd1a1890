/*
 * Keeps one table of text id to text per registered language, plus a current and a default
 * language. Languages are registered with addLocale, or along the way by setLocaleMapping.
 * setLocale must come after that registration. getText looks in the current language first and
 * then in the default one. getLocalizedText turns a missing language or text into an exception.
 */
package org.elrovex.core.services.locale;

import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.util.NoLocalizedTextException;
import org.elrovex.core.util.UnregisteredLocaleException;

/**
 * The form's translated texts (itext): for each language, text id to text.
 */
public class Localizer {
	private Vector<String> locales = new Vector<String>();
	private Hashtable<String, Hashtable<String, String>> texts = new Hashtable<String, Hashtable<String, String>>();
	private String defaultLocale;
	private String currentLocale;

	/**
	 * A duplicate call does nothing, so a language's texts survive being registered again.
	 */
	public void addLocale(String locale) {
		if (!locales.contains(locale)) {
			locales.addElement(locale);
			texts.put(locale, new Hashtable<String, String>());
		}
	}

	public void setDefaultLocale(String locale) {
		defaultLocale = locale;
	}

	public String getDefaultLocale() {
		return defaultLocale;
	}

	/**
	 * Only a registered language is accepted, so the current language always has a table for
	 * getText to read.
	 */
	public void setLocale(String locale) {
		if (!locales.contains(locale)) {
			throw new UnregisteredLocaleException("Locale " + locale + " is not defined");
		}
		currentLocale = locale;
	}

	public String getLocale() {
		return currentLocale;
	}

	public String[] getAvailableLocales() {
		String[] out = new String[locales.size()];
		locales.copyInto(out);
		return out;
	}

	/**
	 * Registers the language first so the table exists; a second text for the same id replaces the
	 * first.
	 */
	public void setLocaleMapping(String locale, String textId, String text) {
		addLocale(locale);
		texts.get(locale).put(textId, text);
	}

	/** The text in the current language, or null when there is none. */
	public String getText(String textId) {
		if (currentLocale == null || textId == null) {
			return null;
		}
		String text = texts.get(currentLocale).get(textId);
		// Falls back by id: if the current language "fr" has no "q1" but the default "en" does,
		// the "en" text is returned.
		if (text == null && defaultLocale != null) {
			text = texts.get(defaultLocale).get(textId);
		}
		return text;
	}

	public String getLocalizedText(String textId) {
		// With no languages at all this check passes, getText returns null and
		// NoLocalizedTextException is thrown instead.
		if (currentLocale == null && locales.size() > 0) {
			throw new UnregisteredLocaleException("No locale set");
		}
		String text = getText(textId);
		if (text == null) {
			throw new NoLocalizedTextException("No text for id " + textId);
		}
		return text;
	}
}
