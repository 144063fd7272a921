package com.evtator.client.support.applet.richtexteditor.changetracking;

import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.applet.richtexteditor.ICMLReader;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

import java.awt.Shape;
import java.util.Date;
import java.util.List;

import javax.swing.text.AttributeSet;

/** Handler class for change tracking (basic action handling, rendering etc.). */
public interface ChangeTrackingHandler {
    boolean isEnabled();
    void setEnabled(boolean enabled);

    /**
     * May return null; tracking cannot be enabled without a user.
     */
    ICMLReader.UserInfo getUserInfoOpt();
    void install(StructureEditPane editPane);

    /** Inserts text tracking inserted text. */
    void insertText(StructuredDocument document, int offset, String content, AttributeSet a);

    /** Inserts element content tracking inserted text. */
    int insertContent(StructuredDocument document, int offset, ElementContentProvider dragSingleContent);

    /** Undoes <u>inserted</u> text without tracking the action. */
    void undoInsert(StructuredDocument document, int offset, int length);

    /** Removes text handling all tags within tracking. */
    ChangeTrackingRemoveInfo removeHandlingTags(StructuredDocument document, int offset, int length,
            boolean isReplace);

    /**
     * Undoes <u>removed</u> text handling all tags within tracking (needs results of
     * {@link #removeHandlingTags(StructuredDocument, int, int, boolean)}.
     */
    void undoRemoveHandlingTags(StructuredDocument document, int offset, int length,
            ChangeTrackingRemoveInfo undoInfo);

    /** Explicitly sets change tracking range. */
    void setRange(int startOffset, int endOffset, ChangeType type, Date date, String userId);
    void removeRanges(int startOffset, int endOffset);

    void repaint();

    /**
     * Result ranges are clipped copies limited to the requested span, in document order.
     */
    List<ChangeRange> getChanges(int startOffset, int endOffset);

    void installTextViewRendererHighlighters(TextViewRenderer textViewRenderer, Shape allocation);
}
