package com.evtator.client.support.applet.richtexteditor.changetracking;

import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeList;
import com.evtator.client.support.applet.textediting.TextRangeListUtil;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.util.Date;
import java.util.List;

import javax.swing.event.DocumentListener;

/**
 * Change ranges for a document.
 * <p>
 * The change ranges are kept as continuous ranges, where each range has it's type (change
 * kind) and user and date info. To keep track of changes and make the rendering work
 * correctly, the handling of the document is sort of synchronized with the tracking of
 * changed ranges.
 * </p>
 */
public class ChangeRanges implements TextRangeList {
    /**
     * Kept sorted by start, non-overlapping and without empty ranges; add and cleanup rely on this
     * order.
     */
    private List<ChangeRange> rangeList;
    private DocumentListener documentListener;

    public ChangeRanges() {
        rangeList = MiscUtil.newArrayList();
    }

    /** Installs the change ranges with a changing document (remove invalidated ranges). */
    public void install(StructuredDocument document) {
        // A second install without deinstall is rejected so that two listeners never adjust the
        // ranges twice.
        if (documentListener != null) {
            throw new IllegalStateException("Already installed");
        }

        documentListener = TextRangeListUtil.createDocumentListener(this);
        document.addDocumentListener(documentListener);
    }

    public void deinstall(StructuredDocument document) {
        document.removeDocumentListener(documentListener);
        documentListener = null;
    }

    /**
     * Sets a range with change type and user info (replacing all overlapping ranges).
     * <p>
     * Ensures neighboring ranges are combined to minimize number of ranges.
     * </p>
     */
    public void add(int start, int end, ChangeType type, Date date, String userId, String userName, Color color) {
        // simply cleanup all old ranges and add new one
        removeRanges(start, end);
        // Finds the first range starting at or after start so the new range is inserted in sorted
        // order.
        int i;
        for (i = 0; i < rangeList.size(); i++) {
            if (rangeList.get(i).start >= start) {
                break;
            }
        }
        rangeList.add(i, new ChangeRange(start, end, type, date, userId, userName, color));
        // Merges the new range with equal neighbors, e.g. typing character by character grows one
        // INSERT range.
        cleanup();
    }

    @Override public void removeRanges(int start, int end) {
        // remove/split out deleted ranges
        for (int i = rangeList.size() - 1; i >= 0; i--) {
            ChangeRange r = rangeList.get(i);
            if (r.start >= end || r.end <= start) {
                continue;
            }

            rangeList.remove(i);
            // Keeps the tail past end, e.g. range [2, 10) cut by [4, 6) leaves [6, 10).
            if (r.end > end) {
                int s = Math.max(r.start, end);
                if (r.end > s) {
                    rangeList.add(i, new ChangeRange(s, r.end, r.type, r.date, r.userId, r.userName, r.color));
                }
            }
            // Keeps the head before start; inserted at i after the tail, so it ends up in front
            // and order holds, giving [2, 4) then [6, 10).
            if (start > r.start) {
                int e = Math.min(r.end, start);
                if (e > r.start) {
                    rangeList.add(i, new ChangeRange(r.start, e, r.type, r.date, r.userId, r.userName, r.color));
                }
            }
        }

        // now adapt remaining ranges
        for (int i = 0; i < rangeList.size(); i++) {
            ChangeRange changeRange = rangeList.get(i);
            if (start <= changeRange.start && changeRange.start <= end) {
                changeRange.start = Math.max(changeRange.start, end);
            }
            // Ranges that have become empty are dropped by cleanup.
            if (start <= changeRange.end && changeRange.end <= end) {
                changeRange.end = Math.min(changeRange.end, start);
            }
        }
        cleanup();
    }

    /** Gets (insert or moved) change range as list for given user id. */
    public List<ChangeRange> getInsertAndMovedRanges(String userId) {
        List<ChangeRange> result = MiscUtil.newArrayList();
        for (ChangeRange r : rangeList) {
            if (r.type == ChangeType.INSERT || r.type == ChangeType.MOVED) {
                if (MiscUtil.isEqual(r.userId, userId)) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    /** Gets delete change range as list. */
    public List<ChangeRange> getDeleteRanges() {
        List<ChangeRange> result = MiscUtil.newArrayList();
        for (ChangeRange r : rangeList) {
            if (r.type == ChangeType.DELETE) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Must run after each change to keep the list free of empty ranges and maximally merged.
     */
    private void cleanup() {
        // cleanup empty ranges
        for (int i = rangeList.size() - 1; i >= 0; i--) {
            ChangeRange changeRange = rangeList.get(i);
            if (changeRange.start >= changeRange.end) {
                rangeList.remove(i);
            }
        }

        // Backwards so removing index i leaves earlier pairs intact and chained merges collapse
        // step by step.
        for (int i = rangeList.size() - 1; i > 0; i--) {
            ChangeRange changeRangeAfter = rangeList.get(i);
            ChangeRange changeRangeBefore = rangeList.get(i - 1);
            // Merging matches by user name, not user id, and only for ranges that touch exactly.
            if (MiscUtil.isEqual(changeRangeBefore.userName, changeRangeAfter.userName)
                    && changeRangeAfter.start == changeRangeBefore.end
                    && changeRangeAfter.type == changeRangeBefore.type) { // same type ranges
                // can be combined
                changeRangeBefore.end = changeRangeAfter.end;
                // The merged range keeps the newer of the two dates.
                if (changeRangeAfter.date.after(changeRangeBefore.date)) {
                    changeRangeBefore.date = changeRangeAfter.date;
                }
                rangeList.remove(i);
            }
        }
    }

    @Override public int getRangeCount() {
        return rangeList.size();
    }

    @Override public TextRange getRangeAtIndex(int i) {
        return rangeList.get(i);
    }

    @Override public String toString() {
        return rangeList.toString();
    }
};
