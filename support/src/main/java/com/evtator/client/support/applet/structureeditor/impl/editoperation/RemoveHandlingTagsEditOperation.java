/*
 * Removes a range of text and records enough to undo it. With change tracking enabled, the
 * controller's handler does the removal and returns its own undo info. Otherwise remove computes
 * the ranges that really go, copies and deletes them, and keeps them in a RemoveInfo. Each invoke
 * sets exactly one of the two undo records, and that record decides the undo path. Consecutive
 * single-character removals without change tracking can be coalesced by merging their RemoveInfo
 * objects.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingRemoveInfo;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.undoredo.EditOperation;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.List;

public class RemoveHandlingTagsEditOperation extends AbstractEditOperation {

	/**
	 * offs and len are not final because coalescing widens them to the merged range.
	 */
	private int offs;
	private int len;

	// the number of characters that were not removed
	public int invokationResult;
	
	// undo mechanism if no change tracking is required
	private RemoveInfo removeInfo;
	
	// undo mechanism if change tracking is enabled
	private ChangeTrackingRemoveInfo changeTrackingHandlerUndoInfo;
	
	public RemoveHandlingTagsEditOperation(StructuredDocument doc, int offs, int len) {
		super(doc);
		this.offs = offs;
		this.len = len;
	}

	@Override
	public boolean isUndoable() {
		return true;
	}

	@Override
	public void invoke() {
		beforeInvokation();

		ChangeTrackingHandler changeTrackingHandler = document.getController().getChangeTrackingHandler();
		if (changeTrackingHandler != null && changeTrackingHandler.isEnabled()) {
			this.removeInfo = null;
			changeTrackingHandlerUndoInfo = changeTrackingHandler.removeHandlingTags(document, offs, len, false);
			invokationResult = changeTrackingHandlerUndoInfo.getNotRemovedCharacterCount();
		} else {
			changeTrackingHandlerUndoInfo = null;
			this.removeInfo = remove(offs, len);
			invokationResult = removeInfo.getNotRemovedCharacterCount();
		}
	}

	@Override
	public void undo() {
		if (changeTrackingHandlerUndoInfo != null) {
			ChangeTrackingHandler changeTrackingHandler = document.getController().getChangeTrackingHandler();
			changeTrackingHandler.undoRemoveHandlingTags(document, offs, len, changeTrackingHandlerUndoInfo);
		} else {
			undoRemove(removeInfo);
		}
		afterUndo();
	}

	@Override
	public boolean coalesceIfPossible(EditOperation editOperation) {
		if (!(editOperation instanceof RemoveHandlingTagsEditOperation)) {
			return false;
		}
		
		// Coalescing needs a RemoveInfo on both sides, so an operation run under change tracking
		// is never merged.
		if (changeTrackingHandlerUndoInfo != null) {
			// has no removeInfo
			return false;
		}
		
		RemoveHandlingTagsEditOperation rhteo = (RemoveHandlingTagsEditOperation) editOperation;
		if (rhteo.changeTrackingHandlerUndoInfo != null) {
			// has no removeInfo
			return false;
		}
		
		// e.g. 'delete' key pressed multiple times
		// here we only support the simple case of a single deleted character
		if (rhteo.len != 1) {
			return false;
		}
		
		// A null result means the two removals were not adjacent, and this operation is then left
		// unchanged.
		RemoveInfo coalescedRemoveInfo = removeInfo.coalesce(rhteo.removeInfo);
		if (coalescedRemoveInfo != null) {
			this.removeInfo = coalescedRemoveInfo;
			this.offs = coalescedRemoveInfo.offset;
			this.len = coalescedRemoveInfo.length;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every range is copied before any is removed, and removal runs from the last range to the
	 * first. With ranges in ascending order, deleting one therefore never shifts the offsets of a
	 * range that is still to be copied or removed.
	 */
	private RemoveInfo remove(int offset, int length) {
		// compute the range(s) that really are to be removed
		List<TextRange> actualRemoveRanges = Util.computeRemoveRanges(document, offset, length);
		
		// remove actualRanges and put removed content elements into actualRemovedContent
		List<ElementContentNode> actualRemovedContent = MiscUtil.newArrayList();
		for (TextRange r : actualRemoveRanges) {
			actualRemovedContent.add(StructuredDocumentUtil.copy(document, r.start, r.end));
		}
		for (int i = actualRemoveRanges.size()-1; i >= 0; i--) {
			TextRange r = actualRemoveRanges.get(i);
			document.removeRange(r.start, r.end-r.start);
		}
		return new RemoveInfo(offset, length, actualRemoveRanges, actualRemovedContent);
	}

	/**
	 * Reinserts in list order, at each range's start and into the node enclosing that offset.
	 * Restoring earlier text first makes the later saved offsets valid again.
	 */
	private void undoRemove(RemoveInfo undoInfo) {
		for (int i = 0; i < undoInfo.actualRemoveRanges.size(); i++) {
			int offs = undoInfo.actualRemoveRanges.get(i).start;
			StructureNode parentNode = StructuredDocumentUtil.getEnclosingNode(document, offs, offs);
			document.insertContent(offs, parentNode, undoInfo.actualRemovedContent.get(i), false);
		}
	}

	/**
	 * Undo record of a plain removal: the requested offset and length, plus the ranges actually
	 * removed and the content copied from each. The two lists are matched by index.
	 */
	private static class RemoveInfo {
		final int offset;
		final int length;
		final List<TextRange> actualRemoveRanges;
		final List<ElementContentNode> actualRemovedContent;
		
		public RemoveInfo(int offset, int length, List<TextRange> actualRemoveRanges, List<ElementContentNode> actualRemovedContent) {
			this.offset = offset;
			this.length = length;
			this.actualRemoveRanges = actualRemoveRanges;
			this.actualRemovedContent = actualRemovedContent;
		}
		
		/**
		 * Example: a request of length 3 whose ranges are [5,6) and [7,8) removed 2 characters, so
		 * 1 was not removed.
		 */
		public int getNotRemovedCharacterCount() {
			int notRemovedCount = length;
			for (TextRange r : actualRemoveRanges) {
				notRemovedCount -= r.end - r.start;
			}
			return notRemovedCount;
		}
		
		/**
		 * Accepts a removal that starts at this one's end or at this one's offset. For example,
		 * this at 5 with length 1 and other at 5 give offset 5 and length 2. In both cases the
		 * other's ranges and content come first in the merged lists, and the merged offset stays
		 * this one's.
		 */
		public RemoveInfo coalesce(RemoveInfo other) {
			if (other.offset == offset+length) {
				RemoveInfo merged = conc(other, this);
				return new RemoveInfo(offset, merged.length, merged.actualRemoveRanges, merged.actualRemovedContent);
			}
			if (other.offset == offset) {
				return conc(other, this);
			}
			return null;
		}
		
		private RemoveInfo conc(RemoveInfo ri1, RemoveInfo ri2) {
			List<TextRange> actualRemoveRanges = MiscUtil.newArrayList();
			actualRemoveRanges.addAll(ri1.actualRemoveRanges);
			actualRemoveRanges.addAll(ri2.actualRemoveRanges);

			List<ElementContentNode> actualRemovedContent = MiscUtil.newArrayList();
			actualRemovedContent.addAll(ri1.actualRemovedContent);
			actualRemovedContent.addAll(ri2.actualRemovedContent);

			return new RemoveInfo(ri1.offset, ri1.length+ri2.length, 
					actualRemoveRanges, actualRemovedContent);
		}
	}
}
