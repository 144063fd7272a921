package com.evtator.client.support.applet.textediting;

import java.util.List;

/**
 * Mutable version of {@link TextRangeList}.
 *
 */
public interface MutableTextRangeList extends TextRangeList {

	/**
	 * Adds a new range to the list. Text range must not overlap/intersect with any of
	 * the pre-existing ranges in list.

	 * @param range
	 * @throws IllegalArgumentException if the new range intersects with an existing range
	 */
	public void addRange(TextRange range);

	/**
	 * Adds a new range to the list. This text range may overlap and even replace pre-existing ranges.
	 * @param replaceExisting
	 */
	public void addRange(TextRange range, boolean replaceExisting);

	/**
	 * Removes all ranges without changing the document.
	 */
	public void clear();


	/**
	 * Returns the range containing offset, or null if none.
	 */
	public TextRange getRangeAtOffset(int offset);


	/**
	 * Returns the TextRanges at an offset
	 * @param offset
	 * @return list of ranges (empty list if no ranges at offset)
	 */
	public List<TextRange> getRangesAtOffset(int offset);

}
