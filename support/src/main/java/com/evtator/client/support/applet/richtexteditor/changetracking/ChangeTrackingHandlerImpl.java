/*
 * Implements change tracking by pairing edits to a StructuredDocument with updates to a shared
 * ChangeRanges model, then repainting the attached pane. Inserts are applied first and then
 * recorded as INSERT ranges for the current user. Removals compute a ChangeTrackingRemoveInfo that
 * splits the request into text only marked as DELETE and text really removed, and the undo method
 * replays that info. install binds one edit pane at a time, moving the range document listener,
 * the background and overlay painters and the caret-driven info updater to it.
 */
package com.evtator.client.support.applet.richtexteditor.changetracking;

import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.applet.richtexteditor.ICMLReader;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.misc.TextRangeHighlightPainter;
import com.evtator.client.support.applet.textediting.HighlightPainter;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeViewHighlightPainter;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.awt.Shape;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.text.AttributeSet;

class ChangeTrackingHandlerImpl implements ChangeTrackingHandler {
    private static final Logger logger = MiscUtil.getLogger();

    private final ChangeRanges changeRanges; // model range
    private final ICMLReader.UserInfo user; // current change tracking user (from ICML file)
    private final Map<String, String> userNameMap; // map: user id -> name
    private final Map<String, Color> userColorMap; // map: user id -> color

    private final ChangeInfoUpdater changeInfoUpdater;
    /**
     * Only stored and returned here; the edit methods below do not consult this flag.
     */
    private boolean isEnabled;
    private StructureEditPane editPane;

    public ChangeTrackingHandlerImpl(ChangeRanges changeRanges, ICMLReader.UserInfo user,
            Map<String, String> userNameMap, Map<String, Color> userColorMap) {
        this.changeRanges = changeRanges;
        this.user = user;
        this.userNameMap = userNameMap;
        this.userColorMap = userColorMap;
        changeInfoUpdater = new ChangeInfoUpdater(this);
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean f) {
        // Disabling is always accepted; enabling without a user leaves the flag unchanged.
        if (f && user == null) {
            logger.warning("Enabling tracking of changes ignored as no document user is defined");
            // we can't track anything without user!!!
            return;
        }
        isEnabled = f;
    }

    @Override
    public ICMLReader.UserInfo getUserInfoOpt() {
        return user;
    }

    @Override
    public void install(final StructureEditPane editPane) {
        // Returning early for the same pane avoids a second ChangeRanges.install, which throws
        // when a listener is already set.
        if (editPane == this.editPane) {
            return;
        }

        // The updater is switched first and handles its own listener swap.
        changeInfoUpdater.install(editPane);
        if (this.editPane != null) {
            this.editPane.setBackgroundHighlightPainter(null);
            this.editPane.setOverlayPainter(null);
            // Detaches the document listener from the old document, since ChangeRanges.install
            // throws while a listener is still set.
            changeRanges.deinstall(this.editPane.getStructuredDocument());
            this.editPane.repaint();
        }
        this.editPane = editPane;
        if (editPane != null) {
            changeRanges.install(editPane.getStructuredDocument());
            // Both painters walk the same changeRanges and return one shared painter for every
            // range; the choice by change type happens inside that painter.
            final HighlightPainter changeBgHighlightPainter = new ChangeBackgroundHighlighter();
            editPane.setBackgroundHighlightPainter(
                new TextRangeHighlightPainter(editPane, changeRanges, "Change tracking background highlighter") {
                    @Override protected HighlightPainter highlightPainter(TextRange r) {
                        return changeBgHighlightPainter;
                    }
                });
            final HighlightPainter changeFgHighlightPainter = new ChangeForegroundHighlighter();
            editPane.setOverlayPainter(
                new TextRangeHighlightPainter(editPane, changeRanges, "Change tracking foreground highlighter") {
                    @Override protected HighlightPainter highlightPainter(TextRange r) {
                        return changeFgHighlightPainter;
                    }
                });
            editPane.repaint();
            editPane.addContextMenuItemProvider(new MenuItemProviderImpl(this, editPane));
        }
    }

    @Override public void insertText(StructuredDocument document, int offset, String content, AttributeSet a) {
        // Fails fast without a user, because the recorded range needs the user's id, name and
        // color.
        MiscUtil.checkNotNull(user, "Change tracking enabled without defined document user");
        // The text is inserted before the range is added, so offset 5 with "abc" records INSERT
        // [5, 8) over the new characters.
        document.insertText(offset, content, a, false);
        changeRanges.add(offset, offset + content.length(), ChangeType.INSERT, new Date(), user.id, user.name, user.color);
        if (editPane != null) {
            editPane.repaint();
        }
    }

    @Override public int insertContent(StructuredDocument document, int offset, ElementContentProvider content) {
        MiscUtil.checkNotNull(user, "Change tracking enabled without defined document user");
        // A forward-bias position at offset is carried past the inserted content, so reading it
        // after replaceContent gives the end of the insertion, whatever its length.
        Util.BiasPosition pos = Util.createForwardBiasPosition(document, offset);
        document.replaceContent(content, offset, offset, false);
        int endOffset = pos.getOffset();
        pos.dispose();
        changeRanges.add(offset, endOffset, ChangeType.INSERT, new Date(), user.id, user.name, user.color);
        if (editPane != null) {
            editPane.repaint();
        }
        // Returns the end offset of the inserted content.
        return endOffset;
    }

    @Override public void undoInsert(StructuredDocument document, int offset, int length) {
        // No change range is recorded for this removal.
        document.removeRange(offset, length);
        if (editPane != null) {
            editPane.repaint();
        }
    }

    @Override public ChangeTrackingRemoveInfo removeHandlingTags(StructuredDocument document, int offset, int length,
            boolean isReplace) {
        MiscUtil.checkNotNull(user, "Change tracking enabled without defined document user");
        // The info is computed before anything is changed, so its ranges refer to the unmodified
        // document.
        ChangeTrackingRemoveInfo removeInfo = ChangeTrackingSupport.computeRemoveInfo(document, offset, length,
                changeRanges, user, isReplace);
        // One timestamp for all DELETE marks of this removal.
        Date date = new Date();
        for (TextRange r : removeInfo.deleteMarkRanges) {
            changeRanges.add(r.start, r.end, ChangeType.DELETE, date, user.id, user.name, user.color);
        }

        // Removing back to front leaves the offsets of earlier ranges unchanged: with [2, 4) and
        // [6, 8), removing [6, 8) first keeps [2, 4) valid, while the other order would shift [6,
        // 8) to [4, 6).
        for (int i = removeInfo.actualRemoveRanges.size() - 1; i >= 0; i--) {
            TextRange r = removeInfo.actualRemoveRanges.get(i);
            document.removeRange(r.start, r.end - r.start);
        }
        if (editPane != null) {
            editPane.repaint();
        }
        return removeInfo;
    }

    @Override public void undoRemoveHandlingTags(StructuredDocument document, int offset, int length,
            ChangeTrackingRemoveInfo undoInfo) {
        MiscUtil.checkNotNull(user, "Change tracking enabled without defined document user");
        // re-insert all removed content in original order
        for (int i = 0; i < undoInfo.actualRemoveRanges.size(); i++) {
            int offs = undoInfo.actualRemoveRanges.get(i).start;
            // The node enclosing the insertion point becomes the parent of the restored content.
            StructureNode parentNode = StructuredDocumentUtil.getEnclosingNode(document, offs, offs);
            document.insertContent(offs, parentNode, undoInfo.actualRemovedContent.get(i), false);
        }

        // restore all ranges
        for (ChangeRange r : undoInfo.actualRemoveRanges) {
            // Restores each removed range's type and date, but under the current user's id, name
            // and color rather than the ones it carried.
            changeRanges.add(r.start, r.end, r.type, r.date, user.id, user.name, user.color);
        }

        // remove all delete ranges setting back to non-deleted states
        for (TextRange r : undoInfo.deleteMarkRanges) {
            // Clears the DELETE marks added by removeHandlingTags, leaving those spans untracked.
            changeRanges.removeRanges(r.start, r.end);
        }
        if (editPane != null) {
            editPane.repaint();
        }
    }

    @Override
    public void setRange(int startOffset, int endOffset, ChangeType type, Date date, String userId) {
        // Name and color come from the maps; a missing name fails the check below, while a missing
        // color is passed on as null.
        String userName = userNameMap.get(userId);
        Color color = userColorMap.get(userId);
        MiscUtil.checkNotNull(userId, "userId required");
        MiscUtil.checkNotNull(userName, "userName required");
        changeRanges.add(startOffset, endOffset, type, date, userId, userName, color);
    }

    @Override
    public void removeRanges(int startOffset, int endOffset) {
        changeRanges.removeRanges(startOffset, endOffset);
    }

    @Override
    public void repaint() {
        // Requires an installed pane, since editPane is used without a null check.
        editPane.repaint();
    }

    @Override public List<ChangeRange> getChanges(int startOffset, int endOffset) {
        List<ChangeRange> result = MiscUtil.newArrayList();
        // Stopping at the first range that starts at or past endOffset relies on changeRanges
        // being ordered by start, which ChangeRanges.add keeps.
        for (int i = 0; i < changeRanges.getRangeCount(); i++) {
            ChangeRange r = (ChangeRange) changeRanges.getRangeAtIndex(i);
            if (r.start >= endOffset) {
                break;
            }
            if (r.end > startOffset) {
                // Overlapping ranges are clipped to the query, e.g. a change [3, 9) queried with
                // [5, 7) yields [5, 7) with the same type and user.
                int start = Math.max(r.start, startOffset);
                int end = Math.min(r.end, endOffset);
                if (end > start) {
                    // Returns new ChangeRange objects, so callers cannot alter the model ranges
                    // through the result.
                    result.add(new ChangeRange(start, end, r.type, r.date, r.userId, r.userName, r.color));
                }
            }
        }
        return result;
    }

    @Override public void installTextViewRendererHighlighters(TextViewRenderer textViewRenderer, Shape allocation) {
        // The renderer gets its own painter instances over the same model ranges, positioned
        // within the given allocation.
        textViewRenderer.setBackgroundHighlightPainterOpt(
                new TextRangeViewHighlightPainter(textViewRenderer, allocation,
                        changeRanges, new ChangeBackgroundHighlighter()));
        textViewRenderer.setForegroundHighlightPainterOpt(
                new TextRangeViewHighlightPainter(textViewRenderer, allocation,
                        changeRanges, new ChangeForegroundHighlighter()));
    }
}
