/*
 * Replaces the text between startOffset and endOffset with new content, and can undo that
 * replacement. When change tracking is enabled, the change tracking handler does both the removal
 * and the insertion. Otherwise the document removes the ranges itself, after keeping a copy of
 * each one. invoke records which path it took in removeInfo or changeTrackingRemoveInfo, and undo
 * follows the same path back using those fields and newEndOffset. undo depends on invoke having
 * run first.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingRemoveInfo;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.undoredo.EditOperation;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.List;

/**
 * Replaces the range between the given start and end offsets with the specified
 * content. With change tracking enabled the change tracking handler performs
 * the removal and insertion.
 */
public class ReplaceContentEditOperation2 extends AbstractEditOperation {

    final ElementContentProvider content;
    /**
     * The replaced range is endOffset - startOffset long, so a start of 10 and an end of 14
     * replace 4 characters.
     */
    final int startOffset;
    final int endOffset;

    /**
     * After invoke exactly one of removeInfo and changeTrackingRemoveInfo is non-null, and undo
     * uses changeTrackingRemoveInfo to decide which path to reverse.
     */
    private RemoveInfo removeInfo;
    /**
     * Offset just past the inserted content; undo removes the range from startOffset up to this
     * value.
     */
    private int newEndOffset;
    private ChangeTrackingRemoveInfo changeTrackingRemoveInfo;

    public ReplaceContentEditOperation2(StructuredDocument document, ElementContentProvider content, int startOffset, int endOffset) {
        super(document);
        this.content = content;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    @Override
    public boolean isUndoable() {
        return true;
    }

    @Override
    public void invoke() {

        beforeInvokation();

        ChangeTrackingHandler changeTrackingHandler = document.getController().getChangeTrackingHandler();
        // The path is chosen from the handler's state at invoke time, and undo repeats that choice
        // from the stored info rather than checking the handler again.
        if (changeTrackingHandler != null && changeTrackingHandler.isEnabled()) {

            removeInfo = null;
            // The handler performs the removal and returns the info that undoRemoveHandlingTags
            // later needs to restore the range.
            changeTrackingRemoveInfo = changeTrackingHandler.removeHandlingTags(document, startOffset, endOffset - startOffset, true);
            newEndOffset = changeTrackingHandler.insertContent(document, startOffset, content);

            if(document.getTextComponent() != null) {
                // place the caret after the inserted content
                document.getTextComponent().select(newEndOffset, newEndOffset);
            }
        } else {
            changeTrackingRemoveInfo = null;
            // The content of each range is copied before anything is removed, because undo
            // reinserts these copies.
            removeInfo = computeRemoveInfo(startOffset, endOffset - startOffset);

            // Ranges are removed from last to first, so for ranges in ascending order a removal
            // never shifts the start of a range still waiting to be removed.
            for (int i = removeInfo.removeRanges.size() - 1; i >= 0; i--) {
                TextRange r = removeInfo.removeRanges.get(i);
                document.removeRange(r.start, r.end - r.start);
            }
            // track the end of the inserted content
            Util.BiasPosition pos = Util.createForwardBiasPosition(document, startOffset);
            // Passing equal start and end offsets inserts the content without removing anything.
            document.replaceContent(content, startOffset, startOffset, false);
            // The forward-biased position created at startOffset moves past the inserted text, so
            // inserting 5 characters at offset 10 gives a newEndOffset of 15.
            newEndOffset = pos.getOffset();
            pos.dispose();
        }

    }


    @Override
    public void undo() {

        if (changeTrackingRemoveInfo != null) {
            ChangeTrackingHandler changeTrackingHandler = document.getController().getChangeTrackingHandler();

            // The insertion is undone before the removal, which reverses the order used in invoke.
            changeTrackingHandler.undoInsert(document, startOffset, newEndOffset - startOffset);
            changeTrackingHandler.undoRemoveHandlingTags(document, startOffset, endOffset - startOffset, changeTrackingRemoveInfo);
        } else {
            // Removes the inserted content first, so startOffset again marks where the removed
            // ranges belong.
            document.removeRange(startOffset, newEndOffset - startOffset);

            // Ranges are reinserted from first to last, the reverse of the removal loop, so each
            // start offset is valid again once the ranges before it are back.
            for (int i = 0; i < removeInfo.removeRanges.size(); i++) {
                TextRange r = removeInfo.removeRanges.get(i);
                document.replaceContent(removeInfo.removeContent.get(i), r.start, r.start, false);
            }
        }

        afterUndo();
    }

    @Override
    public boolean coalesceIfPossible(EditOperation editOperation) {
        // Returns false, so this operation is never combined with another edit operation.
        return false;
    }

    /**
     * Parallel lists: the entry at index i of removeContent is a copy of the text covered by
     * removeRanges at index i.
     */
    private static class RemoveInfo {
        public final List<TextRange> removeRanges;
        public final List<ElementContentNode> removeContent;

        public RemoveInfo(List<TextRange> removeRanges, List<ElementContentNode> removeContent) {
            this.removeRanges = removeRanges;
            this.removeContent = removeContent;
        }
    }


    private RemoveInfo computeRemoveInfo(int offset, int length) {
        // The requested span may be split into several ranges, and each range is then copied
        // separately.
        List<TextRange> removeRanges = Util.computeRemoveRanges(document, offset, length);
        List<ElementContentNode> removeContent = MiscUtil.newArrayList();
        for (TextRange r : removeRanges) {
            removeContent.add(StructuredDocumentUtil.copy(document, r.start, r.end));
        }
        return new RemoveInfo(removeRanges, removeContent);
    }

}
