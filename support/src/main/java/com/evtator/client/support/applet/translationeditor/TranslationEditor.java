/*
 * Sets out the operations the translation view needs from an editor, so that it can use either
 * RichTextTranslationEditor or StructureTranslationEditor. TranslationEditorFactory picks the
 * implementation. The constants are element and attribute names shared by implementations and
 * callers.
 */
package com.evtator.client.support.applet.translationeditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.translation2contentpane.Segment;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;

import java.util.Map;

import javax.swing.JComponent;

public interface TranslationEditor {

    /**
     * As interface fields these are implicitly public, static and final, whatever the modifiers
     * written here.
     */
    static final String PLACEHOLDER_ELEMENT_NAME = "$placeholder$";
    static final String PLACEHOLDER_INDEX_ATTR = "index";
    static final String TABLE_ELEMENT_NAME = "$table$";
    static final String TEXTFRAME_ELEMENT_NAME = "$textframe$";

    JComponent getComponent();
    StructureEditPane getEditPane();
    StructuredDocument getStructuredDocument();
    UndoRedoBuffer getUndoRedoBuffer();
    TranslationEditorModel getModel();
    void setModel(TranslationEditorModel model);
    void setupAsSegmentEditor(Painter basePainter);
    Map<String, Style> getCharacterStyleMap();
    void addTargetContent(final ElementContentNode content, final Segment origSegment, final StructuredDocument origDocument, StructuredDocument targetDocument);
    ElementContentNode normalizeContentForStoringInTM(final ElementContentNode content);
    void setTargetSegmentEditorEditable(boolean editable);
    void exportContent(ElementTreeNode node);

    /**
     * The two implementations dispose their edit pane in disposeAppletState and run the editor's
     * setup in restoreAppletState.
     */
    void restoreAppletState();

    void disposeAppletState();
}
