/*
 * Holds a list of text ranges over one document, sorted by start and never overlapping, and keeps
 * their offsets valid as the text is edited. The constructor registers a listener from
 * TextRangeListUtil. It shifts ranges on insertion and drops ranges hit by a removal, until
 * dispose() unregisters it. Lookups and insertions use that class's binary searches, which depend
 * on the sorted order kept here.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckResultItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class TextRangeManager implements MutableTextRangeList {
	
	private final String nameOpt;
	private final Document document;
	/**
	 * The TextRange objects are moved in place by the document listener, so callers holding them
	 * see updated offsets.
	 */
	private List<TextRange> ranges = new ArrayList<TextRange>();
	private DocumentListener documentListener;
	
	public TextRangeManager(Document document) {
		this(null, document);
	}
	
	public TextRangeManager(String nameOpt, Document document) {
		this.nameOpt = nameOpt;
		this.document = document;
		this.documentListener = TextRangeListUtil.createDocumentListener(this);
		document.addDocumentListener(this.documentListener);
	}
	
	@Override
	public void addRange(TextRange range) {
		// Zero-length and inverted ranges are dropped silently instead of raising an error.
		if (range.end <= range.start) {
			// don't add empty ranges
			return;
		}

		// Touching ranges are allowed. Example: with [2,5) and [8,10), a new [5,8) gets index 1.
		// The previous range ends at 5, not past 5, and the next starts at 8, not before 8, so it
		// fits.
		int insertIndex = TextRangeListUtil.findInsertIndex(this, range.start);
		if (insertIndex > 0 && ranges.get(insertIndex-1).end > range.start) {
			throw new IllegalArgumentException("Existing highlighting range intersects with new range");
		}
		if (insertIndex < ranges.size() && ranges.get(insertIndex).start < range.end) {
			throw new IllegalArgumentException("Existing highlighting range intersects with new range");
		}
		ranges.add(insertIndex, range);
	}
	
	@Override
	public void addRange(TextRange range, boolean replace) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The batch must itself be sorted and disjoint. Unlike addRange, zero-length entries are kept.
	 * It is checked against existing ranges only around the first range's insert index, with the
	 * last range's end compared to the next existing start.
	 */
	public void addRanges(TextRange... newRanges) {
		if (newRanges.length == 0) {
			return;
		}
		for (TextRange range : newRanges) {
			if (range.end < range.start) {
				throw new IllegalArgumentException("Negative range not allowed: " + Arrays.toString(newRanges));
			}
		}
		for (int i = 1; i < newRanges.length; i++) {
			if (newRanges[i-1].end > newRanges[i].start) {
				throw new IllegalArgumentException("Overlapping ranges detected: " + Arrays.toString(newRanges));
			}
		}
		int insertIndex = TextRangeListUtil.findInsertIndex(this, newRanges[0].start);
		if (insertIndex > 0 && ranges.get(insertIndex-1).end > newRanges[0].start) {
			throw new IllegalArgumentException("Existing highlighting range intersects with new range");
		}
		if (insertIndex < ranges.size() && ranges.get(insertIndex).start < newRanges[newRanges.length-1].end) {
			throw new IllegalArgumentException("Existing highlighting range intersects with new range");
		}
		for (TextRange range : newRanges) {
			// Incrementing the index keeps the batch in its given order.
			ranges.add(insertIndex++, range);
		}
	}

	@Override
	public void removeRanges(int rangeStart, int rangeEnd) {
		if (rangeEnd < rangeStart) {
			return;
		}
		// Example: with [2,5), [6,9), [12,14), removeRanges(4,12) gives idx1 = 0, because [2,5)
		// reaches past 4. It gives idx2 = 2, because [12,14) starts at 12 and is kept. So two
		// ranges go.
		int idx1 = TextRangeListUtil.findStartIndex(this, rangeStart);
		int idx2 = TextRangeListUtil.findEndIndex(this, rangeEnd);
		for (int count = idx2 - idx1; count > 0; count--) {
			// Always removing at idx1 works because each removal shifts the later ranges down by
			// one.
			ranges.remove(idx1);
		}
	}

	@Override
	public void clear() {
		ranges.clear();
	}	
	
	@Override
	public TextRange getRangeAtOffset(int offset) {
		// The index is either the range covering the offset or the next one after it. Example:
		// with [2,5), [8,10) and offset 6, it is 1, and [8,10) fails the bounds check, so null is
		// returned.
		int idx = TextRangeListUtil.findStartIndex(this, offset);
		if (idx < ranges.size()) {
			TextRange r = ranges.get(idx);
			if (r.start <= offset && offset <= r.end) {
				return r;
			}
		}
		return null;
	}

	@Override
	public List<TextRange> getRangesAtOffset(int offset) {
		// At most one range can match, since ranges never overlap.
		TextRange range = getRangeAtOffset(offset);
		if (range != null) {
			return Collections.singletonList(range);
		}
    	return Collections.emptyList();
	}	
	
	@Override
	public TextRange getRangeAtIndex(int index) {
		return ranges.get(index);
	}
	
	@Override
	public int getRangeCount() {
		return ranges.size();
	}

	public String toString() {
		return "TextRangeManager '" + nameOpt + "'";
	}

	/**
	 * Remove text range list instance from the document listener
	 */
	public void dispose() {
		// Until this runs, the document keeps calling the listener and holds a reference to this
		// manager.
		document.removeDocumentListener(documentListener);
	}

	/**
	 * Every non-null info is cast to SpellCheckResultItem. Indices are gathered in ascending list
	 * order and removed from the last one backwards, so the indices still to be used stay valid.
	 */
	public void removeHighlightedRangesForThisText(String text) {
		// remove any previous highlighted ranges added for this text
		SpellCheckResultItem item = null;
		List<Integer> startIndicesOfRangesToRemove = new ArrayList<Integer>();
		for (TextRange myRange : ranges) {
			item = (SpellCheckResultItem)myRange.info;
			if (item != null && item.text.equals(text)) {
				int idx1 = TextRangeListUtil.findStartIndex(this, myRange.start);
				startIndicesOfRangesToRemove.add(idx1);
			}
		} // note: not removing in the above loop (to avoid ConcurrentModificationException)!
		
		for (int i = startIndicesOfRangesToRemove.size() - 1; i >= 0; i--) {
			ranges.remove((int) startIndicesOfRangesToRemove.get(i));
		}
	}
}
