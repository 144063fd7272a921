package com.evtator.client.support.applet.undoredo;

/**
 * Undoable operations are kept by UndoRedoBuffer and replayed in order; a non-undoable one is
 * invoked once and clears the buffer.
 */
public interface EditOperation {
    /**
     * @return is operation undoable?
     */
    public boolean isUndoable();

    /**
     * Invoke (do) operation
     */
    public void invoke();

    /**
     * Undo operation
     */
    public void undo();

    /**
     * Try to coalesce the given next operation into this one if possible (both must be of same type etc.)
     *
     * @param editOperation
     *            next operation
     * @return true, if operation was coalesced, therefore no operation must be added
     */
    public boolean coalesceIfPossible(EditOperation editOperation);

}
