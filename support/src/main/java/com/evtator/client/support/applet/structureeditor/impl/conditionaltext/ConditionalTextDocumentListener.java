/*
 * Keeps the shared ConditionalTextRangeList in step with edits to the StructuredDocument as Swing
 * reports inserts, removals and attribute changes. Inserts and attribute changes read the
 * AppliedConditions attribute at the edit offset and turn it into a ConditionalTextInfo through
 * the handler; the handler also rebuilds the whole list when the edited span is not covered by one
 * character element. Existing ranges are shifted, grown, trimmed, split or dropped, and new ranges
 * go in at the index TextRangeListUtil.findInsertIndex gives for the offset. Removals and
 * attribute changes end by merging touching ranges with equal condition infos.
 */
package com.evtator.client.support.applet.structureeditor.impl.conditionaltext;

import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.conditionaltext.ConditionalTextRangeList.ConditionalTextInfo;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeListUtil;

import java.util.Iterator;
import java.util.ListIterator;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;

/**
 * Listener which maintains ranges with conditional texts, if the text document changes.
 * It changes the list of ConditionalTextRanges if the document is changed.
 */
public class ConditionalTextDocumentListener implements DocumentListener {

	// the conditition document
	private StructuredDocument structuredDocument;
	
	// the list of ConditionalTextRanges
	private ConditionalTextRangeList conditionalTextRangeList;
	
	/**
	 * Converts attribute values to ConditionalTextInfo objects and can refill the list from the
	 * whole document.
	 */
	private ConditionalTextHandler textHandler;
	
	/**
	 * Create one conditional text document listener.
	 * 
	 * @param structuredDocument the document
	 * @param conditionalTextRangeList the list of ConditionalTextRanges
	 * @param textHandler the handler which resolves conditional text infos
	 */
	public ConditionalTextDocumentListener(
			StructuredDocument structuredDocument,
			ConditionalTextRangeList conditionalTextRangeList,
			ConditionalTextHandler textHandler) {
		this.structuredDocument = structuredDocument;
		this.conditionalTextRangeList = conditionalTextRangeList;
		this.textHandler = textHandler;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		
		int offset = e.getOffset();
		// Set once the inserted text has joined a range with equal conditions; a later range
		// starting exactly at offset is then shifted instead of grown, and no extra range is
		// added.
		boolean existingRangeIncreased = false;

		int length = e.getLength();
		int offsetPlusLength = offset + length;
		Element characterElement = structuredDocument.getCharacterElement(offset);
		// If one character element does not cover the whole inserted span, the attributes may be
		// mixed, so the list is cleared and rebuilt instead of updated piecemeal.
		if (characterElement == null 
				|| characterElement.getStartOffset() > offset
				|| characterElement.getEndOffset() < offsetPlusLength) {
			conditionalTextRangeList.clear();
			textHandler.initConditionalTextRangeList();
			return;
		}
		
		Object appliedConditions = getAppliedConditionsAttr(offset, characterElement);

		ListIterator<ConditionalTextRangeList.ConditionalTextRange> condRangesIter = conditionalTextRangeList.getListIterator();
		while (condRangesIter.hasNext()) {
			
			ConditionalTextRangeList.ConditionalTextRange condRange = condRangesIter.next();
			int start = condRange.start;
			int end = condRange.end;
			
			// A range ending exactly at offset still reaches the checks below, so text typed at
			// its end can extend it.
			if (offset > end) 
				continue;

			// Example: range 10-20 with 5 characters inserted at 4 becomes 15-25.
			if (offset < start || (existingRangeIncreased && offset == start)) {
				condRange.start += length;
				condRange.end += length;
				continue;
			}
			
			boolean differFromCondRange = true;
			if (appliedConditions != null) {
				
				ConditionalTextInfo condTextInfo1 = textHandler.getConditionalTextInfo(appliedConditions);
				ConditionalTextInfo condTextInfo2 = condRange.getConditionalTextInfo();
				
				// Equal conditions: the inserted text joins this range, e.g. range 10-20 with 3
				// characters typed at 20 becomes 10-23.
				if (condTextInfo1 != null && condTextInfo2 != null && condTextInfo1.isEqual(condTextInfo2)) {
					condRange.end += length;
					differFromCondRange = false;
					existingRangeIncreased = true;
				}
			}
			
			if (differFromCondRange) {
				
				// Different conditions at the range start push the whole range right, leaving the
				// new text outside it.
				if (start == offset) {
					condRange.start += length;
					condRange.end += length;
					continue;
				}
					
				// Different conditions inside the range split it around the new text: range 10-20
				// with 3 characters at 15 becomes 10-15 and 18-23. ListIterator.add puts both
				// pieces before the cursor, so the loop does not visit them again.
				if (offset < end) {
					condRangesIter.remove();
					ConditionalTextInfo condTextInfo = condRange.getConditionalTextInfo();
					condRangesIter.add(new ConditionalTextRangeList.ConditionalTextRange(start, offset, condTextInfo));
					condRangesIter.add(new ConditionalTextRangeList.ConditionalTextRange(
							offset + length,
							end + length, 
							condTextInfo));
				}
			}	
		}
		
		// Text with conditions that did not join an existing range gets a range of its own.
		if (appliedConditions != null && !existingRangeIncreased) {
			
			int index = TextRangeListUtil.findInsertIndex(conditionalTextRangeList, offset);
			conditionalTextRangeList.insert(
					index,
					new ConditionalTextRangeList.ConditionalTextRange(offset, offset + length, 
							textHandler.getConditionalTextInfo(appliedConditions)));
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		
		int offset = e.getOffset();
		int length = e.getLength();
		
		Iterator<ConditionalTextRangeList.ConditionalTextRange> rangesIter = conditionalTextRangeList.getListIterator();
		while (rangesIter.hasNext()) {
			
			TextRange range = rangesIter.next();
			int start = range.start;
			int end = range.end;
			if (end <= offset) 
				continue;
			
			int offsetPlusLength = offset + length;
			
			// Deletion wholly before the range shifts it left by the deleted length.
			if (offsetPlusLength <= start) {
				range.start -= length;
				range.end -= length;
				continue;
			}
			
			// Deletion ending inside the range: range 10-20 with 7 characters removed at 5 becomes
			// 5-13, keeping the 8 characters that survive.
			if (offsetPlusLength < end) {
				range.end -= length;
				if (offset < start)
					range.start = offset;
				continue;
			}
			
			// Deletion covers the whole range, so the range is dropped.
			if (offset <= start) {
				rangesIter.remove();
				continue;
			}
			
			// Deletion starts inside the range and runs past its end, so the range is cut at
			// offset.
			range.end = offset;
		}
		
		// Removing text can bring ranges with equal conditions next to each other.
		tryReduceNumberOfTextRanges();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {

		int offset = e.getOffset();
		int length = e.getLength();
		
		// A change of zero characters leaves the ranges as they are.
		if (length < 1)
			return;
		
		int offsetPlusLength = offset + length;
		Element characterElement = structuredDocument.getCharacterElement(offset);
		if (characterElement == null
				|| characterElement.getStartOffset() > offset
				|| characterElement.getEndOffset() < offsetPlusLength) {
			conditionalTextRangeList.clear();
			textHandler.initConditionalTextRangeList();
			return;
		}
		
		ListIterator<ConditionalTextRangeList.ConditionalTextRange> condRangesIter = conditionalTextRangeList.getListIterator();
		while (condRangesIter.hasNext()) {
			
			ConditionalTextRangeList.ConditionalTextRange condRange = condRangesIter.next();
			int start = condRange.start;
			int end = condRange.end;

			// The changed span is cut out of every overlapping range by trimming, dropping or
			// splitting it; a range holding the span's new conditions is then added.
			int interStart = Math.max(offset, start);
			int interEnd = Math.min(end, offsetPlusLength);
			if (interStart < interEnd) {
				if (interStart == start) {
					if (interEnd == end)
						condRangesIter.remove();
					else
						condRange.start = interEnd;
				}
				else if (interEnd == end)
					condRange.end = interStart;
				else {
					condRangesIter.remove();
					ConditionalTextInfo condTextInfo = condRange.getConditionalTextInfo();
					condRangesIter.add(new ConditionalTextRangeList.ConditionalTextRange(start, interStart, condTextInfo));
					condRangesIter.add(new ConditionalTextRangeList.ConditionalTextRange(interEnd, end, condTextInfo));
				}
			}
		}
		
		// Conditions are read at offset only; the check above ensures one element covers the whole
		// span.
		Object appliedConditions = getAppliedConditionsAttr(offset, characterElement);
		if (appliedConditions != null) {
			
			int index = TextRangeListUtil.findInsertIndex(conditionalTextRangeList, offset);
			conditionalTextRangeList.insert(
					index,
					new ConditionalTextRangeList.ConditionalTextRange(offset, offsetPlusLength, 
							textHandler.getConditionalTextInfo(appliedConditions)));
		}

		tryReduceNumberOfTextRanges();
	}
	
	/**
	 * Uses the element's own style and falls back to the logical character style at offset;
	 * returns null if neither exists or has no AppliedConditions attribute.
	 */
	private Object getAppliedConditionsAttr(int offset, Element characterElement) {
		
		Object appliedConditions = null;
		if (characterElement != null) {
			
			Style style = RichTextEditorUtil.getStyle(structuredDocument, characterElement);
			if (style == null)
				style = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(structuredDocument, offset, null);
			if (style != null)
				appliedConditions = style.getAttribute("AppliedConditions");
		}
		return appliedConditions;
	}
	
	/**
	 * Merges touching neighbours with equal infos. For A,B,C all equal: A and B merge, the
	 * iterator steps back to A, and A then absorbs C.
	 */
	private void tryReduceNumberOfTextRanges() {
		
		ListIterator<ConditionalTextRangeList.ConditionalTextRange> condRangesIter = conditionalTextRangeList.getListIterator();
		while (condRangesIter.hasNext()) { 
			
			ConditionalTextRangeList.ConditionalTextRange condRange = condRangesIter.next();
			if (condRangesIter.hasNext()) {
				
				ConditionalTextRangeList.ConditionalTextRange nextCondRange = condRangesIter.next();
				ConditionalTextInfo info1 = condRange.getConditionalTextInfo();
				ConditionalTextInfo info2 = nextCondRange.getConditionalTextInfo();
				
				if (condRange.end == nextCondRange.start
					&& info1 != null
					&& info2 != null
					&& info1.isEqual(info2)) {
					
					// remove() drops the last range returned, nextCondRange, before its end is
					// copied into condRange.
					condRangesIter.remove();
					condRange.end = nextCondRange.end;
				}
				// Stepping back makes the next call return the range that stays, so it is compared
				// with its new neighbour; without a merge that range is nextCondRange.
				condRangesIter.previous();
			}
		}
	}
}
