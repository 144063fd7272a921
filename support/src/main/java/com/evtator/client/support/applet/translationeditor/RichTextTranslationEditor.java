/*
 * Adapts a RichTextEditor to TranslationEditor, mostly by forwarding to the editor and its
 * RichTextEditorModel. New target content takes its paragraph and character styles from the start
 * of the orig segment. Content for the translation memory is normalized against the default
 * character style, and export goes through ICMLExport.
 */
package com.evtator.client.support.applet.translationeditor;

import com.evtator.client.support.applet.misc.CompoundPainter;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.richtexteditor.ICMLExport;
import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.translation2contentpane.Segment;
import com.evtator.client.support.applet.translation2contentpane.StyleRunHighlighter;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;

import java.util.Map;

import javax.swing.JComponent;

public class RichTextTranslationEditor implements TranslationEditor {

    private RichTextEditor editor;

    public RichTextTranslationEditor(RichTextEditor editor) {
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
        return editor.getUndoRedoBuffer();
    }

    public TranslationEditorModel getModel() {
        return editor.getModel();
    }

    public void setModel(TranslationEditorModel model) {
        // Only a RichTextEditorModel is accepted; any other model throws IllegalArgumentException
        // and leaves the editor's model unchanged.
        if (model instanceof RichTextEditorModel) {
            editor.setModel((RichTextEditorModel) model);
        } else {
            throw new IllegalArgumentException("RichTextEditorModel required");
        }
    }

    public void setupAsSegmentEditor(Painter basePainter) {
        // The style-run highlighter is built on this editor, and the CompoundPainter paints it
        // together with the given base painter as one background painter.
        final StyleRunHighlighter styleRunHighlighter = new StyleRunHighlighter(editor);
        editor.getEditPane().setBackgroundHighlightPainter(new CompoundPainter(basePainter, styleRunHighlighter));
    }

    public Map<String, Style> getCharacterStyleMap() {
        return editor.getModel().getCharacterStyleMap();
    }

    public void addTargetContent(final ElementContentNode content, final Segment origSegment, final StructuredDocument origDocument, StructuredDocument targetDocument) {
        RichTextEditorDef editDef = editor.getModel().getRichTextEditDef();

        // The character style is read one position after the segment start, unless that start is
        // at or past the second-to-last position. Example: start 10 in a document of length 50
        // reads offset 11, while start 49 stays at 49.
        int offset = origSegment.getStartOffset();
        if (offset < origDocument.getLength() - 1)
            offset++;
        Style initCharacterStyle = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(
                origDocument, offset,
                editDef.getDefaultCharacterStyle());

        // The paragraph style is taken at the segment start itself, which is passed as both the
        // start and the end offset.
        Style initParagraphStyle = RichTextEditorUtil.getParagraphStyle(
                origDocument, origSegment.getStartOffset(),
                origSegment.getStartOffset(),
                editDef.getDefaultParagraphStyle());

        // The content goes into targetDocument with the styles above as its starting styles, or
        // with the edit definition's defaults where these lookups fall back to them.
        TranslationUtil.addContent(targetDocument, content, initParagraphStyle, initCharacterStyle);
    }

    public ElementContentNode normalizeContentForStoringInTM(final ElementContentNode content) {
        return TranslationUtil.normalizeContent(
                content, editor.getModel().getRichTextEditDef().getDefaultCharacterStyle());
    }

    public void setTargetSegmentEditorEditable(boolean editable) {
        editor.setReadOnly(!editable);
    }

    public void exportContent(ElementTreeNode node) {
        RichTextEditorModel editorModel = editor.getModel();
        // Locates the story for this model inside the given node, and a new ICMLExport writes the
        // model's content into it.
        ElementTreeNode storyNode = ICMLExport.findStory(node, editorModel);
        ICMLExport export = new ICMLExport(true);
        export.exportStory(storyNode, editorModel);
    }

    /**
     * Calls editor.setup() again, while disposeAppletState disposes only the edit pane.
     */
    public void restoreAppletState() {
        editor.setup();
    }

    public void disposeAppletState() {
        editor.getEditPane().dispose();
    }
}
