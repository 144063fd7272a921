/*
 * Keeps the shown paragraph style in step with the editor's selection, and applies a style the
 * user picks to the selection range through the editor.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

/**
 * A combo box for the paragraph style.
 */
public class ParagraphStyleComboBox extends StyleComboBox {

    /**
     * Constructor.
     */
    public ParagraphStyleComboBox(RichTextEditor richTextEditor, Style[] paragraphStyles) {
        super(richTextEditor, createItems(paragraphStyles));
    }

    /**
     * Updates visual selection of combo box depending on cursor position.
     */
    @Override
    public void update() {
        StructuredDocument document = richTextEditor.getStructuredDocument();
        int rangeStart = richTextEditor.getEditPane().getSelectionStart();
        int rangeEnd = richTextEditor.getEditPane().getSelectionEnd();

        Style defaultParagraphStyle = richTextEditor.getModel().getRichTextEditDef().getDefaultParagraphStyle();
        // The edit def's default paragraph style is passed to the lookup along with the selection
        // bounds.
        Style style = RichTextEditorUtil.getParagraphStyle(document, rangeStart, rangeEnd, defaultParagraphStyle);
        // The flag is raised only around the programmatic selection and cleared in finally, so an
        // exception from setSelectedItem cannot leave it set.
        disableSelectionUpdate = true;
        try {
            setSelectedItem(getItem(style));
        } finally {
            disableSelectionUpdate = false;
        }
    }

    /**
     * Handles style selection by user.
     */
    @Override
    public void handleStyleSelection() {
        Style paragraphStyle = getSelectedStyle();
        if (paragraphStyle == null) return;

        int rangeStart = richTextEditor.getEditPane().getSelectionStart();
        int rangeEnd = richTextEditor.getEditPane().getSelectionEnd();
        // The style is applied over the current selection range, which is empty when only the
        // caret is placed.
        richTextEditor.applyParagraphStyle(paragraphStyle, rangeStart, rangeEnd);
    }
}
