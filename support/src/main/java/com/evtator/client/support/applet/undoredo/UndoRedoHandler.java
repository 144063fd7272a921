package com.evtator.client.support.applet.undoredo;

/**
 * Provides undo/redo functionality, tracks the change state and notifies listeners about state changes.
 */
public interface UndoRedoHandler
{
	/**
	 * True while undoable operations exist or since a non-undoable change, until reset.
	 */
	public boolean isChanged();

	public boolean isUndoPossible();

	public boolean isRedoPossible();


	/**
	 * Throws IllegalStateException when the matching is...Possible check is false.
	 */
	public void performUndo();

	public void performRedo();


	public void addUndoRedoStateListener(UndoRedoBufferListener listener);

	public void removeUndoRedoStateListener(UndoRedoBufferListener listener);
}
