/*
 * Replaces the whole document content through setContentImpl, passing the flag that controls
 * open-ended nodes. isUndoable returns false, and undo only calls afterUndo without restoring any
 * content.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.undoredo.EditOperation;

public class SetContentEditOperation extends AbstractEditOperation {

    private final ElementContentProvider contentProvider;
    private final boolean allowOpenEndedNodes;

    public SetContentEditOperation(StructuredDocument document,
                                   ElementContentProvider contentProvider, boolean allowOpenEndedNodes) {
        super(document);
        this.contentProvider = contentProvider;
        this.allowOpenEndedNodes = allowOpenEndedNodes;
    }

    @Override
    public boolean isUndoable() {
        // Because this returns false, undo has nothing to restore.
        return false;
    }

    @Override
    public void invoke() {
        beforeInvokation();
        document.setContentImpl(contentProvider, allowOpenEndedNodes);
    }

    @Override
    public void undo() {
        // Only the after-undo bookkeeping runs here; the document content is left as it is.
        afterUndo();
    }

    @Override
    public boolean coalesceIfPossible(EditOperation editOperation) {
        return false;
    }
}
