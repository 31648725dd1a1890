package me.regexp;

import java.util.regex.Pattern;

/**
 * Stand-in for the regular-expression class of the me.regexp library (not served by a registry):
 * the two members the app calls, handed on to java.util.regex.
 */
public class RE {

	private final Pattern pattern;

	public RE(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	/**
	 * True when the expression matches somewhere in s.
	 */
	public boolean match(String s) {
		return pattern.matcher(s).find();
	}
}
