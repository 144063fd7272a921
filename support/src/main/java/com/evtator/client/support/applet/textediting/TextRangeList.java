package com.evtator.client.support.applet.textediting;

/**
 * A list of non-intersecting text ranges in a document.
 *
 */
public interface TextRangeList {
	
	/**
	 * Ranges are ordered by start; callers use this order for binary search.
	 */
	public TextRange getRangeAtIndex(int index);
	
	/**
	 * Removes all ranges intersecting the given document offsets.
	 * @param rangeStart document offset from which to remove
	 * @param rangeEnd document offset to remove up to
	 */
	public void removeRanges(int rangeStart, int rangeEnd);
	
	/**
	 * Number of ranges in the list.
	 */
	public int getRangeCount();	
}
