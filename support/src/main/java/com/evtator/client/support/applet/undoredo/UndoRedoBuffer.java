/*
 * Keeps a linear history of undoable edit operations, with a cursor separating done entries from
 * undone ones that can still be redone. Recording an operation drops any redo tail, tries to merge
 * it into the previous entry, and trims the oldest entries once there are more than 200. A group
 * is stored between start and end marker entries, so undo and redo treat it as one step. A
 * non-undoable operation clears the whole history and sets a change mark instead. Listeners are
 * notified after every state change.
 */
package com.evtator.client.support.applet.undoredo;

import com.evtator.client.support.applet.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Buffer for edit operations to implement Undo/Redo functionality
 */
public class UndoRedoBuffer implements UndoRedoHandler {

    private static final Logger logger = MiscUtil.getLogger();

    /**
     * Maximum size
     */
    private static final int BUFFER_SIZE = 200;

    /**
     * Actual edit operations
     */
    private List<EditOperation> editOperations = new ArrayList<EditOperation>();

    /**
     * End of the edit operations, might be less that editOperations (then there are operations which could be redone)
     */
    private int editOperationsEnd = 0;

    /**
     * Listeners
     */
    private List<UndoRedoBufferListener> listeners = new ArrayList<UndoRedoBufferListener>();

    /**
     * Set once a non-undoable operation has run, and cleared only by reset, so isChanged stays
     * true even after that operation wiped the history.
     */
    private boolean changeMark;

    /**
     * Single shared marker instances are enough because groups are recognised by instanceof, so
     * the same object may appear many times in the list.
     */
    private final GroupStartEditOperation groupStartEditOperation = new GroupStartEditOperation();
    private final GroupEndEditOperation groupEndEditOperation = new GroupEndEditOperation();


    /**
     * Invoke an edit operation and add it to the buffer
     *
     * @param editOperation
     *            operation to invoke
     */
    public void invokeEditOperation(EditOperation editOperation) {

        // allow listeners to abort non-undoable operations (e.g. save)
        if (!editOperation.isUndoable()) {
            // The first listener returning false stops the operation, which is then neither
            // invoked nor recorded, and later listeners are not asked.
            for (UndoRedoBufferListener listener : listeners) {
                if (!listener.handleUndoableOperationInvoked()) {
                    return;
                }
            }
        }

        editOperation.invoke();

        if (editOperation.isUndoable()) {
            addEditOperation(editOperation);
        } else {
            changeMark = true;
            // Clearing the history means nothing before a non-undoable operation can be undone
            // across it.
            clear();
            fireUndoRedoStateChanged();
        }
    }

    /**
     * Invoke an edit operation group and add it to the buffer
     *
     * @param operations
     *            operations to group
     */
    public void invokeEditOperationGroup(Runnable operations) {

        addEditOperation(groupStartEditOperation);
        boolean success = false;
        try {
            operations.run();
            addEditOperation(groupEndEditOperation);
            success = true;
        } finally {
            if (!success) {
                logger.warning("Failure while invoking grouped edit operations; try to clean up grouping");
                // Counts the groups still open among the done entries, as starts minus ends. For
                // example, [start, a, start, b] gives 2, so two end markers are added to balance
                // the list; the exception still propagates after this block.
                int missingGroupEndCount = 0;
                for (int i = editOperationsEnd - 1; i >= 0; --i) {
                    if (editOperations.get(i) instanceof GroupStartEditOperation) {
                        ++missingGroupEndCount;
                    } else if (editOperations.get(i) instanceof GroupEndEditOperation) {
                        --missingGroupEndCount;
                    }
                }
                for (int i = 0; i < missingGroupEndCount; ++i) {
                    addEditOperation(new GroupEndEditOperation());
                }
            }
        }
    }

    /**
     * Adds an operation, removing undone operations and coalescing if possible.
     */
    private void addEditOperation(EditOperation editOperation) {

        // remove all undone operations
        while (editOperationsEnd < editOperations.size()) {
            // A new edit makes the undone tail unreachable; removing repeatedly at the cursor
            // index drops it until the cursor equals the size.
            editOperations.remove(editOperationsEnd);
        }

        boolean addEditOperation = true;
        if (editOperationsEnd > 0 && editOperationsEnd - 1 < editOperations.size()) {
            // try to coalesce if possible
            EditOperation lastOperation = editOperations.get(editOperationsEnd - 1);
            // When the previous entry absorbs the new one, nothing is stored and the cursor stays
            // put, although listeners are still notified below.
            if (lastOperation.coalesceIfPossible(editOperation)) {
                addEditOperation = false;
            }
        }

        if (addEditOperation) {
            editOperations.add(editOperation);
            ++editOperationsEnd;
        }

        // remove first entries if buffer size is exceeded
        if (editOperations.size() > BUFFER_SIZE && isFirstEntryComplete()) {
            int level = 0;
            do {
                EditOperation removed = removeFirst();
                if (removed instanceof GroupStartEditOperation) {
                    ++level;
                } else if (removed instanceof GroupEndEditOperation) {
                    --level;
                }
            } while (level > 0);
        }
        fireUndoRedoStateChanged();
    }

    /**
     * True if the first entry is a plain operation or a group whose end is already in the buffer.
     */
    private boolean isFirstEntryComplete() {
        // Level rises at a start marker and falls at an end marker. A plain first entry returns
        // true at once; [start, a, end, ...] goes 1, 1, 0 and returns true at the end.
        int level = 0;
        for (EditOperation operation : editOperations) {
            if (operation instanceof GroupStartEditOperation) {
                ++level;
            } else if (operation instanceof GroupEndEditOperation) {
                --level;
            }
            if (level <= 0) {
                return true;
            }
        }
        return false;
    }

    private EditOperation removeFirst() {
        // Removing from the front shifts every index down by one, so the cursor must shift too to
        // keep pointing just past the last done entry.
        EditOperation removed = editOperations.remove(0);
        --editOperationsEnd;
        return removed;
    }

    @Override
    public boolean isUndoPossible() {
        return editOperationsEnd > 0;
    }

    @Override
    public boolean isRedoPossible() {
        return editOperationsEnd < editOperations.size();
    }

    /**
     * Undo last operation
     *
     * @throws IllegalStateException
     *             if undo is not {@link #isUndoPossible() possible}
     */
    public void undo() {
        // Undoes backwards from the cursor. An end marker raises the level, so the loop continues
        // to its matching start. For [a, start, b, c, end], one call undoes end, c, b and start,
        // leaving the cursor at 1; a plain entry stops after one step.
        if (editOperationsEnd == 0) {
            throw new IllegalStateException("Undo not possible");
        }
        int level = 0;
        do {
            --editOperationsEnd;
            EditOperation editOperation = editOperations.get(editOperationsEnd);
            editOperation.undo();
            if (editOperation instanceof GroupEndEditOperation) {
                ++level;
            } else if (editOperation instanceof GroupStartEditOperation) {
                --level;
            }
        } while (level > 0);
        fireUndoRedoStateChanged();
    }

    /**
     * Redo last undone operation
     *
     * @throws IllegalStateException
     *             if redo is not {@link #isRedoPossible() possible}
     */
    public void redo() {
        if (editOperationsEnd >= editOperations.size()) {
            throw new IllegalStateException("Redo not possible");
        }
        // Mirror of undo, moving forwards. A start marker keeps the loop going until its matching
        // end, so a whole group is redone in one call.
        int level = 0;
        do {
            EditOperation editOperation = editOperations.get(editOperationsEnd);
            editOperation.invoke();
            ++editOperationsEnd;
            if (editOperation instanceof GroupStartEditOperation) {
                ++level;
            } else if (editOperation instanceof GroupEndEditOperation) {
                --level;
            }
        } while (level > 0);
        fireUndoRedoStateChanged();
    }


    /**
     * reset undo/redo buffer and change mark
     */
    public void reset() {
        clear();
        resetChangeMark();
        fireUndoRedoStateChanged();
    }

    private void clear() {
        editOperations.clear();
        editOperationsEnd = 0;
    }

    private void resetChangeMark() {
        changeMark = false;
    }

    @Override
    public boolean isChanged() {
        // True while anything is done or the change mark is set. Undoing every entry returns false
        // unless a non-undoable operation ran since the last reset.
        return changeMark || editOperationsEnd > 0;
    }

    public EditOperation getLastEditOperation() {
        if (editOperationsEnd == 0) {
            return null;
        }
        // May return a group end marker when the most recent step was a group.
        return editOperations.get(editOperationsEnd - 1);
    }

    public void addListener(UndoRedoBufferListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UndoRedoBufferListener listener) {
        listeners.remove(listener);
    }


    private void fireUndoRedoStateChanged() {
        // Listeners are called in the order they were added.
        for (UndoRedoBufferListener listener : listeners) {
            listener.undoRedoStateChanged(this);
        }
    }


    /**
     * Markers do nothing on invoke or undo and never absorb a following operation, so the first
     * operation of a group is never merged into an entry before it.
     */
    private class GroupStartEditOperation implements EditOperation {

        @Override
        public boolean isUndoable() {
            return true;
        }

        @Override
        public void invoke() {
        }

        @Override
        public void undo() {
        }

        @Override
        public boolean coalesceIfPossible(EditOperation editOperation) {
            return false;
        }
    }

    private class GroupEndEditOperation implements EditOperation {

        @Override
        public boolean isUndoable() {
            return true;
        }

        @Override
        public void invoke() {
        }

        @Override
        public void undo() {
        }

        @Override
        public boolean coalesceIfPossible(EditOperation editOperation) {
            return false;
        }
    }

    /**
     * The handler methods below delegate to the public buffer methods, so both entry points share
     * the same checks and notifications.
     */
    @Override
    public void addUndoRedoStateListener(UndoRedoBufferListener listener) {
        addListener(listener);
    }

    @Override
    public void removeUndoRedoStateListener(UndoRedoBufferListener listener) {
        removeListener(listener);
    }

    @Override
    public void performUndo() {
        undo();
    }

    @Override
    public void performRedo() {
        redo();
    }

}
