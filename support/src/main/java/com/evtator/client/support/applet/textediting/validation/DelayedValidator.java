/*
 * Validates a text component's document in the background after edits pause, covering only the
 * characters touched since the last run. Edits and caret moves widen a dirty range
 * [dirtyRangeStart, dirtyRangeEnd] and restart a timer. When the timer fires, validate() passes
 * that range to the ValidateAction, which calls validateActionFinished() when done; that resets
 * the range to the empty encoding, start 0 and end -1. install() must run before any edits are
 * tracked, and dispose() detaches everything it added. The document listeners throw if called off
 * the Swing event dispatch thread.
 */
package com.evtator.client.support.applet.textediting.validation;

import com.evtator.client.support.applet.misc.AppletTimer;
import com.evtator.client.support.applet.misc.Cancelable;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.util.MiscUtil;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class DelayedValidator implements ValidateActionOwner, Disposable {
    /**
     * Quiet period in milliseconds before a scheduled validation runs.
     */
    private final int delayMS;
    private final JTextComponent editPane;
    private final Document document;
    private final ValidateAction validateAction;
    private final String description;
    /**
     * Pending timer job; null when nothing is scheduled.
     */
    private Cancelable updateAction;
    private DocumentListener documentListener;
    private CaretListener caretListener;
    /**
     * An end below the start means nothing is dirty; validate() skips the run only in that case.
     */
    private int dirtyRangeStart, dirtyRangeEnd;


    public DelayedValidator(int delayMS, JTextComponent editPane, ValidateAction validateAction, String description) {
        this.delayMS = delayMS;
        this.editPane = editPane;
        this.document = editPane.getDocument();
        this.validateAction = validateAction;
        this.description = description;
    }

    public void install() {
        install(false);
    }

    /**
     * Marks the whole document dirty without scheduling a run; the next validate() or timer firing
     * picks it up.
     */
    public void invalidateAll() {
        dirtyRangeStart = 0;
        dirtyRangeEnd = document.getLength();
    }

    public void install(boolean listenToCaretChanges) {
        dirtyRangeStart = 0;
        // The whole document is validated once before the listeners are added, so the first result
        // does not wait for an edit.
        dirtyRangeEnd = document.getLength();
        validate();
        documentListener = new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                // Only content-change events count; other attribute changes are ignored.
                if (!(e instanceof ContentChangeDocumentEvent))
                    return;
                if (!SwingUtilities.isEventDispatchThread())
                    throw new RuntimeException("Not on EDT");
                int offs = e.getOffset();
                int len = e.getLength();
                // Only widens the range. From the cleared state the start stays at 0, so a change
                // at 50 of length 5 gives [0,55].
                if (offs < dirtyRangeStart)
                    dirtyRangeStart = offs;
                if (offs + len > dirtyRangeEnd)
                    dirtyRangeEnd = offs + len;
                validateLater();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if (!SwingUtilities.isEventDispatchThread())
                    throw new RuntimeException("Not on EDT");
                int offs = e.getOffset();
                int len = e.getLength();
                // Examples with the range [10,20]: inserting 5 characters at 3 gives [3,25]; at 15
                // it gives [10,25]; at 30 with length 2 it gives [10,32], which also covers the
                // gap between.
                if (dirtyRangeStart >= dirtyRangeEnd) {
                    dirtyRangeStart = offs;
                    dirtyRangeEnd = offs + len;
                } else if (offs <= dirtyRangeStart) {
                    dirtyRangeStart = offs;
                    dirtyRangeEnd += len;
                } else if (offs <= dirtyRangeEnd) {
                    dirtyRangeEnd += len;
                }
                else
                    dirtyRangeEnd = offs + len;
                validateLater();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                if (!SwingUtilities.isEventDispatchThread())
                    throw new RuntimeException("Not on EDT");
                int offs = e.getOffset();
                int len = e.getLength();
                // From the cleared state the range collapses to the removal point, for example
                // [7,7] after a removal at 7.
                if (dirtyRangeStart > dirtyRangeEnd) {
                    dirtyRangeStart = offs;
                    dirtyRangeEnd = offs;
                } else if (offs + len <= dirtyRangeStart) {
                    // A removal wholly before the range moves the start to the removal point and
                    // shifts the end. For example, [10,20] with 3 characters removed at 2 gives
                    // [2,17].
                    dirtyRangeStart = offs;
                    dirtyRangeEnd -= len;
                } else if (offs + len <= dirtyRangeEnd) {
                    // The start is pulled back to the removal point when the removed span covers
                    // the old start.
                    if (offs <= dirtyRangeStart && dirtyRangeStart <= offs + len)
                        dirtyRangeStart = offs;
                    dirtyRangeEnd -= len;
                } else {
                    if (offs <= dirtyRangeStart && dirtyRangeStart <= offs + len)
                        dirtyRangeStart = offs;
                    dirtyRangeEnd = offs + len;
                }
                validateLater();
            }
        };
        document.addDocumentListener(documentListener);
        if (listenToCaretChanges) {
            caretListener = new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e) {
                    // Any caret movement marks the entire document dirty.
                    dirtyRangeStart = 0;
                    dirtyRangeEnd = document.getLength();
                    validateLater();
                }
            };
            editPane.addCaretListener(caretListener);
        }
    }

    @Override
    public void dispose() {
        // Cancels the pending timer first so no validation starts after the listeners are gone.
        if (updateAction != null) {
            updateAction.cancel();
            updateAction = null;
        }
        document.removeDocumentListener(documentListener);
        // Only present when install(true) was used.
        if (caretListener != null)
            editPane.removeCaretListener(caretListener);
        validateAction.cancelBackgroundTask();
        MiscUtil.dispose(validateAction);
    }

    /**
     * Triggers a normal delayed validation.
     */
    public void validateLater() {
        // Interrupt potential currently running worker
        validateAction.cancelBackgroundTask();
        if (updateAction != null)
            updateAction.cancel();
        // Prepare a new check job
        updateAction = AppletTimer.sharedInstance().schedule(delayMS, new Runnable() {
            public void run() {
                validate();
                // Cleared after the run so a later validateLater() does not cancel a job that
                // already ran.
                updateAction = null;
            }
        });
    }

    /**
     * Will immediately start the validation process.
     */
    @Override
    public void validate() {
        if (dirtyRangeEnd >= dirtyRangeStart) {
            // Passes itself as owner so the action can call back validateActionFinished() when
            // done.
            validateAction.startValidation(this, dirtyRangeStart, dirtyRangeEnd);
        }
    }

    @Override
    public void validateActionFinished() {
        clearDirtyRange();
    }

    private void clearDirtyRange() {
        dirtyRangeStart = 0;
        dirtyRangeEnd = -1;
    }

    @SuppressWarnings("unused")
    private void dbg(String msg) {
        System.err.println("DelayedValidator[" + description + "]: " + msg);
    }
}
