package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.util.MiscUtil;

import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextRangeListUtil {

	/**
	 * Find an index for inserting a new text range into the list, using binary search.
	 * The returned index is the index of a range starting at rangeStart, otherwise the first index
	 * of a range starting above rangeStart or the list size (if rangeStart is greater than all range starts).
	 *
	 * @param rangeList
	 * @param rangeStart start offset of a new range that will be inserted into the list
	 * @return index to insert the new range into the list
	 */
	public static int findInsertIndex(TextRangeList rangeList, int rangeStart) {
		int low = 0;
		int high = rangeList.getRangeCount() - 1;
		while (low <= high) {
			// Shift keeps the midpoint non-negative for large indices.
			int mid = (low + high) >> 1;
			int midVal = rangeList.getRangeAtIndex(mid).start;
			if (midVal < rangeStart) {
				low = mid + 1;
			}
			else if (midVal > rangeStart) {
				high = mid - 1;
			}
			else {
				return mid; // key found
			}
		}
		return low;  // key not found
	}


	/**
	 * Find an index of the range intersecting with rangeStart
	 *
	 * @param rangeList
	 * @param rangeStart document offset
	 * @return index of the range intersecting with rangeStart, otherwise the insert index for rangeStart
	 */
	public static int findStartIndex(TextRangeList rangeList, int rangeStart) {
		int idx = findInsertIndex(rangeList, rangeStart);
		// Steps back when the previous range still covers rangeStart, so a range spanning the
		// offset is found.
		if (idx > 0 && rangeList.getRangeAtIndex(idx - 1).end > rangeStart) {
			idx--;
		}
		return idx;
	}


	/**
	 * Find the (exclusive) end index of the ranges starting before rangeEnd
	 *
	 * @param rangeList
	 * @param rangeEnd document offset
	 * @return (exclusive) end index
	 */
	public static int findEndIndex(TextRangeList rangeList, int rangeEnd) {
		// Ranges starting exactly at rangeEnd sit at this index and are therefore excluded.
		int idx = findInsertIndex(rangeList, rangeEnd);
		// note that we do return as end index (exclusive), i.e. (idx - 1)+1
		return idx;
	}
	
	public static DocumentListener createDocumentListener(TextRangeList textRangeList) {
		return new DocumentListenerImpl(textRangeList);
	}


	/**
	 * Return a copy of the intersection of all ranges in list1 and list2.
	 * @pre list1 and list2 are sorted and do not overlap
	 * @return a list of ranges 
	 */
	public static List<TextRange> intersect(List<? extends TextRange> ranges1, List<? extends TextRange> ranges2) {
		List<TextRange> result = MiscUtil.newArrayList();
		for (TextRange r1 : ranges1) {
			for (TextRange r2 : ranges2) {
				int start = Math.max(r1.start, r2.start);
				int end = Math.min(r1.end, r2.end);
				// Empty or touching overlaps are dropped; e.g. [0,5) and [5,9) give nothing.
				if (end > start) {
					result.add(new TextRange(start, end, null));
				}
			}
		}
		// Throws IllegalStateException if inputs break the precondition and results are out of
		// order.
		checkNonOverlappingAndSorted(result);
		return result;
	}
	

	/**
	 * Return a copy of the subtraction ranges in list2 subtracted from all ranges in list1.
	 * @pre list2 is sorted
	 * @return a list of ranges 
	 */
	public static List<TextRange> subtract(List<? extends TextRange> ranges1, List<? extends TextRange> ranges2) {
		List<TextRange> result = MiscUtil.newArrayList();
		for (TextRange r : ranges1) {
			result.add(new TextRange(r.start, r.end, r.info));
		}
		for (TextRange r2 : ranges2) {
			// Walks backwards so inserting the split parts at i does not shift ranges still to be
			// checked.
			for (int i = result.size()-1; i >= 0; i--) {
				TextRange r1 = result.get(i);
				if (r1.start < r2.end && r1.end > r2.start) {
					result.remove(i);
					if (r1.end > r2.end) {
						int s = Math.max(r1.start, r2.end);
						if (r1.end > s) {
							// Right remainder is inserted first; the left part inserted next at i
							// lands before it, keeping order.
							result.add(i, new TextRange(s, r1.end, r1.info));
						}
					}						
					if (r2.start > r1.start) {
						int e = Math.min(r1.end, r2.start);
						if (e > r1.start) {
							result.add(i, new TextRange(r1.start, e, r1.info));
						}
					}					
				}
			}
		}
		checkNonOverlappingAndSorted(result);
		return result;
	}

	public static void checkNonOverlappingAndSorted(List<? extends TextRange> ranges) {
		for (TextRange r : ranges) {
			if (r.start >= r.end) {
				throw new IllegalStateException("Range with start >= end detected");
			}
		}		
		for (int i = 1; i < ranges.size(); i++) {
			TextRange r1 = ranges.get(i - 1);
			TextRange r2 = ranges.get(i);
			if (r2.start < r1.end) {
				throw new IllegalStateException("Overlapping or not sorted ranges detected");
			}
		}
	}	

	private static class DocumentListenerImpl implements DocumentListener {

		private final TextRangeList textRangeList;

		public DocumentListenerImpl(TextRangeList textRangeList) {
			this.textRangeList = textRangeList;
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		    // ignore
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			int offset = e.getOffset();
			int len = e.getLength();
			int idx = findStartIndex(textRangeList, offset);
			for (int i = idx; i < textRangeList.getRangeCount(); i++) {
				TextRange r = textRangeList.getRangeAtIndex(i);
				// Text inserted exactly at a range start extends that range rather than shifting
				// it.
				if (r.start > offset) {
					r.start += len;
					r.end += len;
				}
				else {
					r.end += len;
				}
			}
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			int offset = e.getOffset();
			int len = e.getLength();
			// Ranges touching the deleted span are dropped before the remaining ones after it are
			// shifted back by len.
			textRangeList.removeRanges(offset, offset + len);
			int idx = findInsertIndex(textRangeList, offset);
			for (int i = idx; i < textRangeList.getRangeCount(); i++) {
				TextRange r = textRangeList.getRangeAtIndex(i);
				r.start -= len;
				r.end -= len;
			}
		}
	}
}
