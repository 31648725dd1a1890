/*
 * Holds one choice's stored value, its label text and itext id, a display caption and an optional
 * score.
 */
package org.elrovex.core.model;

import org.elrovex.core.model.data.helper.Selection;

/**
 * One choice of a select question: its stored value and its label.
 */
public class SelectChoice {
	private String labelInnerText;
	private String textID;
	private String value;
	private String caption;
	private String score;

	public SelectChoice(String labelInnerText, String textID, String value) {
		this.labelInnerText = labelInnerText;
		this.textID = textID;
		this.value = value;
		// The caption starts as the inline label and keeps it until setCaption replaces it, e.g.
		// with the label in another language.
		this.caption = labelInnerText;
	}

	public String getValue() {
		return value;
	}

	public String getTextID() {
		return textID;
	}

	public String getLabelInnerText() {
		return labelInnerText;
	}

	/** The label shown to the user, in the current language. */
	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/** The choice's score as numeric text (custom item attribute), or null when it has none. */
	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	/**
	 * Each call makes a new Selection from this choice.
	 */
	public Selection selection() {
		return new Selection(this);
	}

	/**
	 * Gives the stored value, not the caption, so logs and string joins show values.
	 */
	public String toString() {
		return value;
	}
}
