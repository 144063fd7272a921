/*
 * Listener that never aborts non-undoable operations and ignores state changes; override only what
 * is needed.
 */
package com.evtator.client.support.applet.undoredo;

public class UndoRedoBufferAdapter implements UndoRedoBufferListener {
    @Override
    public boolean handleUndoableOperationInvoked() {
        return true;
    }

    @Override
    public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
    }
}
