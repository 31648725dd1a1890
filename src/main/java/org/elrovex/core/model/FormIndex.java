/*
 * Represents a position in a form as a linked chain of levels, outermost first, where each level
 * holds a local child index, an instance index and a reference, and nextLevel leads inward. Two
 * special indexes built by the static factories stand before and after every position. Ordering,
 * equality and hashing all come from the levels: compareTo walks both chains together, equals
 * means compareTo gives zero, and hashCode hashes the toString form, so the reference plays no
 * part in any of them.
 */
package org.elrovex.core.model;

import org.elrovex.core.model.instance.TreeReference;

/**
 * A position in a form: a chain of levels from the top of the form inwards. Each level names a
 * child position of its parent element and, for a repeat, the repeat instance (the instance
 * count itself is the "add another" position).
 */
public class FormIndex implements Comparable {
	/**
	 * Set only by the static factories or copied by the copy constructor; the factories leave the
	 * level data at -1 with no next level.
	 */
	private boolean beginningOfForm;
	private boolean endOfForm;
	private int localIndex;
	private int instanceIndex;
	/**
	 * The inner level, or null at the deepest level; the constructors store the given chain itself
	 * rather than copying it.
	 */
	private FormIndex nextLevel;
	private TreeReference reference;

	public static FormIndex createBeginningOfFormIndex() {
		FormIndex begin = new FormIndex(null, -1, -1, null);
		begin.beginningOfForm = true;
		return begin;
	}

	public static FormIndex createEndOfFormIndex() {
		FormIndex end = new FormIndex(null, -1, -1, null);
		end.endOfForm = true;
		return end;
	}

	public FormIndex(FormIndex nextLevel, int localIndex, int instanceIndex, TreeReference reference) {
		this.nextLevel = nextLevel;
		this.localIndex = localIndex;
		this.instanceIndex = instanceIndex;
		this.reference = reference;
	}

	/** A copy of currentLevel's own level data with another next level. */
	public FormIndex(FormIndex nextLevel, FormIndex currentLevel) {
		// The begin and end flags are copied too, so a rebuilt chain keeps a beginning or end
		// marker.
		this(nextLevel, currentLevel.localIndex, currentLevel.instanceIndex, currentLevel.reference);
		this.beginningOfForm = currentLevel.beginningOfForm;
		this.endOfForm = currentLevel.endOfForm;
	}

	public boolean isBeginningOfFormIndex() {
		return beginningOfForm;
	}

	public boolean isEndOfFormIndex() {
		return endOfForm;
	}

	public boolean isInForm() {
		return !beginningOfForm && !endOfForm;
	}

	public boolean isTerminal() {
		return nextLevel == null;
	}

	public FormIndex getNextLevel() {
		return nextLevel;
	}

	/**
	 * Follows nextLevel to the deepest level; for a one-level index that is this object itself.
	 */
	public FormIndex getTerminal() {
		FormIndex walker = this;
		while (walker.nextLevel != null) {
			walker = walker.nextLevel;
		}
		return walker;
	}

	public int getLocalIndex() {
		return localIndex;
	}

	public int getInstanceIndex() {
		return instanceIndex;
	}

	/**
	 * Counts levels recursively, e.g. "1, 0_2" has depth 2.
	 */
	public int getDepth() {
		return nextLevel == null ? 1 : 1 + nextLevel.getDepth();
	}

	/** The instance reference of the element this index points at. */
	public TreeReference getReference() {
		// Only the deepest level's reference is read; outer levels' references are ignored here.
		return getTerminal().reference;
	}

	public int compareTo(Object o) {
		FormIndex b = (FormIndex)o;
		// Any begin or end marker orders by rank alone (beginning -1, in form 0, end 1), so two
		// beginnings compare equal and a beginning precedes every in-form index.
		if (beginningOfForm || b.beginningOfForm || endOfForm || b.endOfForm) {
			return rank() - b.rank();
		}
		// Each level compares local index first, then instance index, e.g. "1, 0_2" sorts before
		// "1, 0_3" because the first levels match and 2 < 3 at the second.
		if (localIndex != b.localIndex) {
			return localIndex < b.localIndex ? -1 : 1;
		}
		if (instanceIndex != b.instanceIndex) {
			return instanceIndex < b.instanceIndex ? -1 : 1;
		}
		// When one chain ends first, e.g. "1" against "1, 0", the result is 0 - 1 = -1; when both
		// end here the indexes are equal.
		if (nextLevel == null || b.nextLevel == null) {
			// an element comes before everything inside it
			return (nextLevel == null ? 0 : 1) - (b.nextLevel == null ? 0 : 1);
		}
		return nextLevel.compareTo(b.nextLevel);
	}

	private int rank() {
		return beginningOfForm ? -1 : (endOfForm ? 1 : 0);
	}

	public boolean equals(Object o) {
		return o instanceof FormIndex && compareTo(o) == 0;
	}

	/**
	 * Consistent with equals, because indexes that compare equal have the same levels and so the
	 * same text.
	 */
	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		if (beginningOfForm) {
			return "BEGINNING_OF_FORM";
		}
		if (endOfForm) {
			return "END_OF_FORM";
		}
		// An instance index of -1 is left out, so a repeat level reads like "2_0" and a plain
		// level like "3".
		String level = instanceIndex == -1 ? "" + localIndex : localIndex + "_" + instanceIndex;
		return nextLevel == null ? level : level + ", " + nextLevel.toString();
	}
}
