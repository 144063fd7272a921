package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;
import javax.swing.text.TextAction;

/**
 * Binds Alt+Up and Alt+Down to move the lines touched by the selection one line up or down.
 */
public class MoveLinesActionSupport implements Installable {

    private final ETextPane textPane;
    /**
     * When null, edits run directly and are not grouped for undo.
     */
    private final UndoRedoBuffer undoRedoBufferOpt; // optional when no undo/redo is wanted

    public MoveLinesActionSupport(ETextPane textPane, UndoRedoBuffer undoRedoBufferOpt) {
        this.textPane = textPane;
        this.undoRedoBufferOpt = undoRedoBufferOpt;
    }

    public void install() {
        textPane.addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK), "move-lines-up", new MoveLinesUpAction());
        textPane.addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK), "move-lines-down", new MoveLinesDownAction());
    }

    public void savePreferences() {
    }

    public void deinstall() {
    }


    private class MoveLinesUpAction extends TextAction {

        public MoveLinesUpAction() {
            super("Move lines up");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Runnable r = new Runnable() {
                public void run() {
                    // line of the selection start
                    int l = lineNumber(textPane.getSelectionStart());
                    if (l <= 0) { // no more up
                        return;
                    }
                    // Insertion point is the start of the line above, taken before any text is
                    // removed; removal lies after it, so the offset stays valid.
                    int targetOffset = textPane.getStyledDocument().getDefaultRootElement().getElement(l - 1).getStartOffset();

                    TextRange range = textRangeToMove(); // start of first line and end of last line to move
                    String text = getText(range.start, range.end);
                    textPane.replaceText(range.start, range.end, "");
                    // The last line of the document has no trailing newline in the taken range, so
                    // one is added to keep it a separate line after insertion.
                    if (!text.endsWith("\n")) {
                        text += "\n";
                    }
                    textPane.replaceText(targetOffset, targetOffset, text);
                    // The selection excludes the trailing newline, so it covers exactly the moved
                    // lines.
                    selectUndoable(targetOffset, targetOffset + text.length() - 1);
                };
            };
            if (undoRedoBufferOpt != null) {
                // collect removing, inserting and selecting into one group as an undo operation
                undoRedoBufferOpt.invokeEditOperationGroup(r);
            }
            else {
                r.run();
            }
        }
    }

    private class MoveLinesDownAction extends TextAction {

        public MoveLinesDownAction() {
            super("Move lines down");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Runnable r = new Runnable() {
                public void run() {
                    // line of the selection end
                    int l = lineNumber(textPane.getSelectionEnd());
                    int lc = lineCount();
                    if (l >= lc - 1) { // no more down
                        return;
                    }
                    StyledDocument doc = textPane.getStyledDocument();
                    // Target is the end of the line below; clamping drops the implicit final
                    // newline that lies past getLength().
                    int targetOffset = doc.getDefaultRootElement().getElement(l + 1).getEndOffset();
                    targetOffset = Math.min(targetOffset, doc.getLength());
                    TextRange range = textRangeToMove(); // start of first line and end of last line to move

                    // delete range and insert text substituting targetOffset
                    int selectionLength = range.end - range.start;
                    String movedText = getText(range.start, range.end);
                    // When the line below is the last line it has no trailing newline, so a
                    // newline is put in front to separate it from the moved text.
                    if (l == lc - 2) { // second last line and nothing after this
                        movedText = "\n" + movedText;
                    }
                    textPane.replaceText(range.start, range.end, "");
                    // The removed text lay before the target, so the target shifts back by its
                    // length; e.g. removing 5 chars moves target 20 to 15.
                    targetOffset -= selectionLength;
                    textPane.replaceText(targetOffset, targetOffset, movedText);
                    if (l == lc - 2) { // second last line and nothing after this
                        // Skips the leading newline so the selection starts at the moved text.
                        targetOffset++;
                    }
                    // Selects one char less than the moved length to leave out its trailing
                    // newline.
                    selectUndoable(targetOffset, targetOffset + selectionLength - 1);
                };
            };
            if (undoRedoBufferOpt != null) {
                // collect removing, inserting and selecting into one group as an undo operation
                undoRedoBufferOpt.invokeEditOperationGroup(r);
            }
            else {
                r.run();
            }
        }
    }


    /**
     * Return {@link TextRange} start of first line and end of last line
     */
    private TextRange textRangeToMove() {
        StyledDocument doc = textPane.getStyledDocument();
        int selectionStart = textPane.getSelectionStart();
        int selectionEnd = textPane.getSelectionEnd();
        Element startPElement = doc.getParagraphElement(selectionStart);
        int start = startPElement.getStartOffset(); // start of first line
        Element endPElement = doc.getParagraphElement(selectionEnd);
        // A non-empty selection ending exactly at a line start does not include that line; otherwise the
        // range reaches the end of the last line, clamped to the document length.
        int end = selectionEnd != endPElement.getStartOffset() || selectionStart == selectionEnd ? endPElement.getEndOffset() : selectionEnd;
        end = Math.min(end, doc.getLength());
        return new TextRange(start, end, null); // end of last line
    }


    /**
     * Get line number when starting with 0
     *
     * @param pos the offset in the document
     * @return the related line number
     */
    private int lineNumber(int pos) {
        // Index of the paragraph within its parent element, which counts lines from 0.
        return textPane.getStyledDocument().getParagraphElement(pos).getParentElement().getElementIndex(pos);
    }


    /**
     * Get number of lines in document when a document consists of at least one line
     *
     * @return the line count
     */
    private int lineCount() {
        return textPane.getStyledDocument().getDefaultRootElement().getElementCount();
    }

    /**
     * Select the given range. If an undo/redo buffer is present, the selection is
     * performed as an edit operation of that buffer.
     *
     * @param selStart the document start offset
     * @param selEnd the document end offset
     */
    private void selectUndoable(int selStart, int selEnd) {
        if (undoRedoBufferOpt != null) {
            undoRedoBufferOpt.invokeEditOperation(ETextPaneUndoRedoSupport.createSelectTextEditOperation(textPane, selStart, selEnd));
        }
        else {
            textPane.select(selStart, selEnd);
        }
    }

    private String getText(int start, int end) {
        try {
            return textPane.getText(start, end - start);
        } catch (BadLocationException e) {
            // Ranges are built from document offsets, so a bad location is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
