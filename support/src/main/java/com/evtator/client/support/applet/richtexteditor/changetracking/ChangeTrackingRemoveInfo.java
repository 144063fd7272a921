package com.evtator.client.support.applet.richtexteditor.changetracking;

import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.List;

/** Container for removed document content (with <i>remove</i> change handling). */
public class ChangeTrackingRemoveInfo {
    private final int removeLength;
    final List<TextRange> deleteMarkRanges;
    final List<ChangeRange> actualRemoveRanges;
    final List<ElementContentNode> actualRemovedContent;

    /**
     * Constructor.
     *
     * @param removeLength total length of removed/replaced range
     * @param deleteMarkRanges range that are marked as deleted
     * @param actualRemoveRanges range really removed
     * @param document container for get the removed elements
     */
    public ChangeTrackingRemoveInfo(int removeLength, List<TextRange> deleteMarkRanges, List<ChangeRange> actualRemoveRanges,
            StructuredDocument document) {
        this.removeLength = removeLength;
        this.deleteMarkRanges = deleteMarkRanges;
        this.actualRemoveRanges = actualRemoveRanges;

        // keep actual removed content (copy before actual removal)
        actualRemovedContent = MiscUtil.newArrayList();
        for (TextRange r : actualRemoveRanges) {
            // Content is copied here, so this object must be built before the document is
            // modified.
            actualRemovedContent.add(StructuredDocumentUtil.copy(document, r.start, r.end));
        }
    }

    public int getNotRemovedCharacterCount() {
        int actualRemoveCount = 0;
        for (TextRange r : actualRemoveRanges) {
            actualRemoveCount += r.end - r.start;
        }
        // Characters only marked deleted, e.g. remove length 10 with 4 really removed gives 6.
        return removeLength - actualRemoveCount;
    }
}
