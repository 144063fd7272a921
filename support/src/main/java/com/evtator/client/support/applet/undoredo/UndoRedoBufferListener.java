package com.evtator.client.support.applet.undoredo;

public interface UndoRedoBufferListener
{
	/**
	 * Called after every add, undo, redo and reset.
	 */
	public void undoRedoStateChanged(UndoRedoHandler undoRedoManager);

    /**
     * Gives the callback the opportunity to abort a non-undoable operation (e.g. save)
     *
     * @return false, if operation should be aborted
     */
    public boolean handleUndoableOperationInvoked();
}
