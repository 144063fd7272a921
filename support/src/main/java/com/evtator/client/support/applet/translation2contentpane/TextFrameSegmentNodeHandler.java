/*
 * Exposes a single text frame editor as a segment node with exactly one cell, id 0, so translation
 * code can read, measure and write back its content. Each getDocument call builds a fresh rich
 * text model from the editor's current content. Changes to that document reach the editor only
 * when commitCellContent is called. The cell id passed to the other methods is ignored.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.richtexteditor.textframeeditor.TextFrameEditor;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.Pair;

import java.awt.Rectangle;

public class TextFrameSegmentNodeHandler implements SegmentNodeHandler {
    private TextFrameEditor textFrameEditor;

    public TextFrameSegmentNodeHandler(TextFrameEditor textFrameEditor) {
      this.textFrameEditor = textFrameEditor;
    }

    @Override
    public Object[] getCellIDs() {
      // The only cell id this handler reports; callers iterate these ids and pass them back to the
      // other methods.
      return new Object[] {new Integer(0)};
    }

    @Override
    public StructuredDocument getDocument(Object cellID) {
      // A new model is built on every call, so two calls return independent documents, and edits
      // to one are not seen by the other or by the editor.
      RichTextEditorModel rteModel = new RichTextEditorModel(textFrameEditor.getRichTextEditorDef(), false, null, null);
      rteModel.init(textFrameEditor.getContent());
      return rteModel.getStructureModel().getStructuredDocument();
    }

    @Override
    public Rectangle getCellBounds(Object cellID) {
      return textFrameEditor.getContentBounds();
    }

    @Override
    public Pair<Rectangle, Rectangle> getRangeBounds(Object cellID, int rangeStart, int rangeEnd) {
      return textFrameEditor.getRangeBounds(rangeStart, rangeEnd);
    }

    @Override
    public void commitCellContent(Object cellID, ElementContentNode content) {
      // Writes the edited content back into the editor; this is the only path by which changes
      // made to a document from getDocument reach the frame.
      textFrameEditor.setContent(content);
    }
}
