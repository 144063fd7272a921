/*
 * Adapts a StructureEditor to TranslationEditor for plain-text content, forwarding to the editor
 * and its StructureModel. Styles play no part here: the character style map is null, normalization
 * returns the content as given, and the segment editor gets only the base background painter.
 * Target content is appended at the end of the target document. Export swaps the first element
 * under the node's "content" child for the model's exported content.
 */
package com.evtator.client.support.applet.translationeditor;

import com.evtator.client.support.applet.contenteditor.ContentEditorType;
import com.evtator.client.support.applet.contenteditor.StructureEditorType;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.translation2contentpane.Segment;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;

import java.util.Map;

import javax.swing.JComponent;

public class StructureTranslationEditor implements TranslationEditor {

    private StructureEditor editor;

    public StructureTranslationEditor(StructureEditor editor) {
        this.editor = editor;
    }

    public JComponent getComponent() {
        return editor;
    }

    public StructureEditPane getEditPane() {
        return editor.getEditPane();
    }

    public StructuredDocument getStructuredDocument() {
        return editor.getStructuredDocument();
    }

    public UndoRedoBuffer getUndoRedoBuffer() {
        // Unlike the rich-text editor, the undo buffer comes from the model rather than from the
        // editor itself.
        return editor.getModel().getUndoRedoBuffer();
    }

    public TranslationEditorModel getModel() {
        return editor.getModel();
    }

    public void setModel(TranslationEditorModel model) {
        // Only a StructureModel is accepted; anything else throws IllegalArgumentException.
        if (model instanceof StructureModel) {
            editor.setModel((StructureModel) model);
        } else {
            throw new IllegalArgumentException("RichTextEditorModel required");
        }
    }

    public void setupAsSegmentEditor(Painter basePainter) {
        // Installs the base painter alone, with no style-run highlighting as in the rich-text
        // editor.
        editor.getEditPane().setBackgroundHighlightPainter(basePainter);
    }

    public void addTargetContent(final ElementContentNode content, final Segment origSegment, final StructuredDocument origDocument, StructuredDocument targetDocument) {
        // Using the document length as the offset places the new content after all existing
        // content.
        int offset = targetDocument.getLength();
        // The parent for the insert is the deepest structure node found at that end offset,
        // starting from the root.
        StructureNode parentNode = StructuredDocumentUtil.getDeepestNodeAt(
                targetDocument.getRootNode(), offset);
        targetDocument.insertContent(offset, parentNode, content, true, true);
    }

    public void exportContent(ElementTreeNode node) {
        try {
            // Replaces the first child element of the "content" child with the first child element
            // of the model's export content.
            node.findChild("content").findFirstChildElement().replaceWith(
                    StructureEditorType.getContentForExport(
                            editor.getModel(), false).findFirstChildElement());
        } catch (ContentEditorType.ContentNotValidException ex) {
            // Wraps the checked ContentNotValidException so exportContent can keep the interface's
            // signature without a throws clause.
            throw new RuntimeException(ex);
        }
    }

    public Map<String, Style> getCharacterStyleMap() {
        // Callers get null here, not an empty map, because plain-text content has no character
        // styles.
        return null;
    }

    public ElementContentNode normalizeContentForStoringInTM(final ElementContentNode content) {
        return content;
    }

    public void setTargetSegmentEditorEditable(boolean editable) {
        editor.setReadOnly(!editable);
    }

    public void restoreAppletState() {
        editor.setup();
    }

    public void disposeAppletState() {
        editor.getEditPane().dispose();
    }
}
