/*
 * Routes text inserts, removes and replaces on an ETextPane's document through an UndoRedoBuffer
 * so they can be undone and redone. install puts in a document filter that wraps each change in an
 * EditOperation and hands it to the buffer, rather than passing it on through the filter bypass.
 * Each operation's invoke applies the change itself with the filter briefly taken off, and records
 * what it needs to reverse the change and to restore the selection on undo. Undo and redo actions
 * are bound to the menu shortcut key plus Z (with Shift for redo), added to the pane's context
 * menu, and kept enabled in step with the buffer by a listener. switchOff lets edits skip the
 * buffer, and a static factory builds selection-change operations.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.undoredo.EditOperation;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;

public class ETextPaneUndoRedoSupport implements Installable
{
    private static final Logger logger = MiscUtil.getLogger();


    private final ETextPane textPane;

    /**
     * Single buffer shared by the filter, the actions and the listener; every recorded edit on
     * this pane ends up here.
     */
    private final UndoRedoBuffer undoRedoBuffer = new UndoRedoBuffer();
    /**
     * Null until install runs, so updateEnabledStates and the context-menu items rely on install
     * having been called first.
     */
    private Action undoAction;
    private Action redoAction;

    /**
     * Whether document change tracking is switched off (default: false)
     */
    private boolean isNotEnabled;

    public ETextPaneUndoRedoSupport(ETextPane textPane) {
        this.textPane = textPane;
    }

    /**
     * Returns the same buffer as getUndoRedoBuffer.
     */
    public UndoRedoBuffer getUndoRedoHandler() {
        return undoRedoBuffer;
    }

    public UndoRedoBuffer getUndoRedoBuffer() {
        return undoRedoBuffer;
    }

    
    /**
     * Order matters: the actions must exist before updateEnabledStates dereferences them and
     * before the listener can fire.
     */
    @Override
    public void install() {
        ((AbstractDocument) textPane.getDocument()).setDocumentFilter(new DocumentFilterImpl());

        undoAction = new UndoAction();
        redoAction = new RedoAction();
        
        // The menu shortcut mask is the platform's usual modifier, so undo is that modifier plus Z
        // and redo adds Shift.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_Z, textPane.getToolkit().getMenuShortcutKeyMask());
        addKeyboardAction(ks, "undo", undoAction);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_Z, textPane.getToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK);
        addKeyboardAction(ks, "redo", redoAction);
        
        // Sets the initial state, because the listener only reacts to later buffer changes.
        updateEnabledStates();
        
        undoRedoBuffer.addUndoRedoStateListener(new UndoRedoBufferListener() {
            
            @Override
            public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
                updateEnabledStates();
            }
            
            @Override
            public boolean handleUndoableOperationInvoked() {
                return true;
            }
        });
        
        // New menu items are made on each request, but they share the two actions, so their
        // enabled state and accelerator text follow the buffer.
        textPane.addContextMenuItemProvider(new ContextMenuItemProvider() {
            @Override
            public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation,
                    StructureNode currentNode, Handler<JMenuItem> handler) {
                handler.handle(new JMenuItem(undoAction));
                handler.handle(new JMenuItem(redoAction));
            }
        });
    }

    @Override
    public void savePreferences() {
    }


    @Override
    public void deinstall() {
    }

    /**
     * Setting ACCELERATOR_KEY makes menu items built from the action show the shortcut; the
     * input-map binding is what makes the key actually trigger it, and it is skipped for a null
     * keystroke.
     */
    private void addKeyboardAction(KeyStroke ks, Object actionKey, Action action) {
        action.putValue(Action.ACCELERATOR_KEY, ks);
        textPane.getActionMap().put(actionKey, action);
        if (ks != null) {
            textPane.getInputMap().put(ks, actionKey);
        }
    }
    
    /**
     * Mirrors the buffer's undo/redo availability onto the actions; it is called on install and on
     * each buffer state change.
     */
    private void updateEnabledStates() {
        undoAction.setEnabled(undoRedoBuffer.isUndoPossible());
        redoAction.setEnabled(undoRedoBuffer.isRedoPossible());
    }


    private class UndoAction extends AbstractAction
    {
        public UndoAction() {
            super(StructureEditor.localizer.getLocalizedString("undo-action-name"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Guard so that pressing the shortcut with nothing to undo does nothing.
            if (undoRedoBuffer.isUndoPossible()) {
                undoRedoBuffer.undo();
            }
        }
    }

    private class RedoAction extends AbstractAction
    {
        public RedoAction() {
            super(StructureEditor.localizer.getLocalizedString("redo-action-name"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Same guard as undo, for an empty redo history.
            if (undoRedoBuffer.isRedoPossible()) {
                undoRedoBuffer.redo();
            }
        }
    }

    /**
     * Each override either passes the change straight to the bypass while tracking is switched
     * off, or wraps it in an operation for the buffer. The attribute sets passed in are not kept;
     * the operations always insert with an empty SimpleAttributeSet.
     */
    private class DocumentFilterImpl extends DocumentFilter
    {
        public DocumentFilterImpl() {
        }


        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            if (isNotEnabled) {
                fb.insertString(offset, string, attr);
                return;
            }
            EditOperation eo = new InsertStringEditOperation(offset, string, fb.getDocument());
            undoRedoBuffer.invokeEditOperation(eo);
        }

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            if (isNotEnabled) {
                fb.remove(offset, length);
                return;
            }
            EditOperation eo = new RemoveEditOperation(offset, length, fb.getDocument());
            undoRedoBuffer.invokeEditOperation(eo);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (isNotEnabled) {
                fb.replace(offset, length, text, attrs);
                return;
            }
            EditOperation eo = new ReplaceEditOperation(offset, length, text, fb.getDocument());
            undoRedoBuffer.invokeEditOperation(eo);
        }


        /**
         * Records one insertion; string is not final because coalescing appends later inserts to
         * it.
         */
        private class InsertStringEditOperation implements EditOperation
        {
            private final int offset;
            private String string;
            private final AbstractDocument document;
            private int selectionStart;
            private int selectionEnd;

            public InsertStringEditOperation(int offset, String string, Document document) {
                this.offset = offset;
                this.string = string;
                this.document = (AbstractDocument) document;
            }

            @Override
            public void invoke() {
                // Selection is captured before the text changes so undo can put it back exactly.
                selectionStart = textPane.getSelectionStart();
                selectionEnd = textPane.getSelectionEnd();
                try {
                    // remove document filter to avoid callbacks from document modifications during invoke/undo/redo
                    DocumentFilter filter = document.getDocumentFilter();
                    // With the filter removed, document.insertString does not re-enter
                    // DocumentFilterImpl and record a second, nested operation; the saved filter
                    // is put back afterwards.
                    document.setDocumentFilter(null);

                    document.insertString(offset, string, new SimpleAttributeSet());

                    document.setDocumentFilter(filter);
                }
                catch (BadLocationException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public boolean isUndoable() {
                return true;
            }

            @Override
            public void undo() {
                try {
                    // remove document filter to avoid callbacks from document modifications during invoke/undo/redo
                    DocumentFilter filter = document.getDocumentFilter();
                    document.setDocumentFilter(null);

                    // Removes string.length() characters from offset; after coalescing, string
                    // holds the whole merged run, so one undo removes all of it.
                    document.remove(offset, string.length());

                    document.setDocumentFilter(filter);
                }
                catch (BadLocationException e) {
                    throw new RuntimeException(e);
                }
                textPane.select(selectionStart, selectionEnd);
            }

            /**
             * Merges only an insertion that starts right where this one ends. Example: "a" at 5,
             * then "b" at 6: 6 == 5 + 1, so string becomes "ab"; a later insert at 4 or 8 is not
             * merged and returns false.
             */
            @Override
            public boolean coalesceIfPossible(EditOperation editOperation) {
                if (editOperation instanceof InsertStringEditOperation) {
                    InsertStringEditOperation eo = (InsertStringEditOperation) editOperation;
                    if (eo.offset == offset + string.length()) {
                        string += eo.string;
                        return true;
                    }
                    return false;
                }
                else {
                    return false;
                }
            }
        };

        /**
         * Records one removal; offset, length and removedText change when later removals are
         * merged in.
         */
        private class RemoveEditOperation implements EditOperation
        {
            private int offset;
            private int length;
            private final AbstractDocument document;
            private String removedText;
            private int selectionStart;
            private int selectionEnd;

            public RemoveEditOperation(int offset, int length, Document document) {
                this.offset = offset;
                this.length = length;
                this.document = (AbstractDocument) document;
            }

            @Override
            public void invoke() {
                selectionStart = textPane.getSelectionStart();
                selectionEnd = textPane.getSelectionEnd();
                try {
                    // The text is read before removal so undo can re-insert it.
                    removedText = textPane.getText(offset, length);

                    // remove document filter to avoid callbacks from document modifications during invoke/undo/redo
                    DocumentFilter filter = document.getDocumentFilter();
                    document.setDocumentFilter(null);

                    document.remove(offset, length);

                    document.setDocumentFilter(filter);
                }
                catch (BadLocationException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public boolean isUndoable() {
                return true;
            }

            @Override
            public void undo() {
                try {
                    // remove document filter to avoid callbacks from document modifications during invoke/undo/redo
                    DocumentFilter filter = document.getDocumentFilter();
                    document.setDocumentFilter(null);

                    // Puts the saved text back at the start of the removed range, which after a
                    // backward merge is the lowest offset.
                    document.insertString(offset, removedText, new SimpleAttributeSet());

                    document.setDocumentFilter(filter);
                }
                catch (BadLocationException e) {
                    throw new RuntimeException(e);
                }
                textPane.select(selectionStart, selectionEnd);
            }

            /**
             * Merges removals that touch this one, reading eo.removedText, which only invoke fills
             * in. Forward delete: at 5 length 1, then at 5 again: same offset, so length becomes 2
             * and the text is appended. Backspace: at 5 length 1, then at 4 length 1: 4 + 1 == 5,
             * so offset becomes 4 and the new text is prepended.
             */
            @Override
            public boolean coalesceIfPossible(EditOperation editOperation) {
                if (editOperation instanceof RemoveEditOperation) {
                    RemoveEditOperation eo = (RemoveEditOperation) editOperation;
                    if (eo.offset == offset) {
                        length += eo.length;
                        removedText += eo.removedText;
                        return true;
                    }
                    else if (eo.offset + eo.length == offset) {
                        length += eo.length;
                        offset = eo.offset;
                        removedText = eo.removedText + removedText;
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        };

        /**
         * Records one replace, keeping the inserted text and, after invoke, the text it overwrote.
         */
        private class ReplaceEditOperation implements EditOperation
        {
            private final int offset;
            private final int length;
            private String text;
            private final AbstractDocument document;
            private String removedText;
            private int selectionStart;
            private int selectionEnd;

            public ReplaceEditOperation(int offset, int length, String text, Document document) {
                this.offset = offset;
                this.length = length;
                this.text = text;
                this.document = (AbstractDocument) document;
            }

            @Override
            public void invoke() {
                // Range check before anything is changed. Example: document length 10, offset 8,
                // length 3 gives 11 > 10 and throws.
                if (offset < 0 || offset + length > document.getLength()) {
                    throw new IllegalStateException("Replace operation not within allowed range: offset: " + offset + ", length: " + length + ", doc length: " + document.getLength());
                }
                selectionStart = textPane.getSelectionStart();
                selectionEnd = textPane.getSelectionEnd();
                try {
                    // Reads the text about to be overwritten; for length 0 this is empty.
                    removedText = textPane.getText(offset, length);

                    // remove document filter to avoid callbacks from document modifications during invoke/undo/redo
                    DocumentFilter filter = document.getDocumentFilter();
                    document.setDocumentFilter(null);

                    document.replace(offset, length, text, new SimpleAttributeSet());

                    document.setDocumentFilter(filter);
                }
                catch (BadLocationException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public boolean isUndoable() {
                return true;
            }

            @Override
            public void undo() {
                try {
                    // remove document filter to avoid callbacks from document modifications during invoke/undo/redo
                    DocumentFilter filter = document.getDocumentFilter();
                    document.setDocumentFilter(null);

                    // Swaps the inserted text back for the original. Example: two characters at 3
                    // replaced by "xyz"; undo replaces three characters at 3 with those two
                    // original characters.
                    document.replace(offset, text.length(), removedText, new SimpleAttributeSet());

                    document.setDocumentFilter(filter);
                }
                catch (BadLocationException e) {
                    throw new RuntimeException(e);
                }
                textPane.select(selectionStart, selectionEnd);
            }

            /**
             * Only pure insertions done through replace (both lengths 0) are merged, with the same
             * adjacency rule as InsertStringEditOperation. The merged text is what undo later
             * removes.
             */
            @Override
            public boolean coalesceIfPossible(EditOperation editOperation) {
                if (editOperation instanceof ReplaceEditOperation) {
                    ReplaceEditOperation eo = (ReplaceEditOperation) editOperation;
                    if (length == 0 && eo.length == 0 && eo.offset == offset + text.length()) {
                        text += eo.text;
                        return true;
                    }
                    return false;
                }
                else {
                    return false;
                }
            }
        };
    }


    /**
     * Builds an operation that selects selStart..selEnd and scrolls it into view; undo restores
     * the selection found at invoke time. It never coalesces, so each selection step is its own
     * undo entry.
     */
    public static EditOperation createSelectTextEditOperation(final ETextPane textPane, final int selStart, final int selEnd) {
        return new EditOperation() {
            private int selectionStartBefore;
            private int selectionEndBefore;
            
            @Override
            public void invoke() {
                // Captured in invoke, not at creation, so undo restores the selection as it was
                // when the operation actually ran.
                selectionStartBefore = textPane.getSelectionStart();
                selectionEndBefore = textPane.getSelectionEnd();
                textPane.select(selStart, selEnd);
                scrollSelectionToVisible();
            }

            @Override
            public boolean isUndoable() {
                return true;
            }

            @Override
            public void undo() {
                textPane.select(selectionStartBefore, selectionEndBefore);
                scrollSelectionToVisible();
            }

            @Override
            public boolean coalesceIfPossible(EditOperation editOperation) {
                return false;
            }

            // The union of the rectangles at both selection ends covers every line between them,
            // so a multi-line selection is scrolled into view as a whole.
            private void scrollSelectionToVisible() {
                try {
                    Rectangle r = textPane.modelToView(textPane.getSelectionStart());
                    r = r.union(textPane.modelToView(textPane.getSelectionEnd()));
                    textPane.scrollRectToVisible(r);
                }
                catch (BadLocationException e) {
                    // A bad offset is only logged, so a failed scroll does not abort the selection
                    // change or its undo.
                    logger.warning("scrollSelectionToVisible failed");
                    logger.log(Level.FINE, "Exception", e);
                }
            }
            
        };
    }

    /**
     * While switched off, edits go straight to the document and are not recorded, so undo history
     * does not include them.
     */
    public void switchOff() {
        isNotEnabled = true;
    }

    public void switchOn() {
        isNotEnabled = false;
    }
}
