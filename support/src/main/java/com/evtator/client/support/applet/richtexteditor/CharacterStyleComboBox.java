/*
 * Shows the character style found at the editor's caret or selection in a combo box, and applies
 * the style the user picks. update reads the style, selects the matching item while the
 * selection-update flag is set, and passes the same style to the content manager as the input
 * style. handleStyleSelection sets the picked style as the input style at a bare caret, or applies
 * it to the selected range and clears the input style.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

public class CharacterStyleComboBox extends StyleComboBox {
    public CharacterStyleComboBox(RichTextEditor richTextEditor, Style[] characterStyles) {
        super(richTextEditor, createItems(characterStyles));
    }

    /**
     * Update the selected item.
     */
    public void update() {
        StructuredDocument document = richTextEditor.getStructuredDocument();
        int rangeStart = richTextEditor.getEditPane().getSelectionStart();
        int rangeEnd = richTextEditor.getEditPane().getSelectionEnd();

        Style style;

        // A bare caret uses the logical style at that offset, with the definition's default
        // character style as fallback; a selection uses the style of the whole range.
        if (rangeEnd == rangeStart) {
            Style defaultCharacterStyle = richTextEditor.getModel().getRichTextEditDef().getDefaultCharacterStyle();
            style = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(document, rangeStart, defaultCharacterStyle);
        } else {
            style = RichTextEditorUtil.getCharacterStyle(document, rangeStart, rangeEnd);
        }

        // The flag is set only around setSelectedItem and is reset in finally, even if selecting
        // throws.
        disableSelectionUpdate = true;
        try {
            this.setSelectedItem(getItem(style));
        } finally {
            disableSelectionUpdate = false;
        }
        // Text typed next at the caret takes the style now shown in the box.
        RichTextContentManager textContentManager = (RichTextContentManager)document.getTextContentManager();
        textContentManager.setInputStyle(style);
    }

    /**
     * Do what is to be done when the user selects a style.
     */
    public void handleStyleSelection() {
        int rangeStart = richTextEditor.getEditPane().getSelectionStart();
        int rangeEnd = richTextEditor.getEditPane().getSelectionEnd();
        Style selectedStyle = getSelectedStyle();
        StructuredDocument document = richTextEditor.getStructuredDocument();
        RichTextContentManager textContentManager = (RichTextContentManager)document.getTextContentManager();

        if (rangeStart == rangeEnd) {
            textContentManager.setInputStyle(selectedStyle);
        } else {
            richTextEditor.applyCharacterStyle(selectedStyle, rangeStart, rangeEnd);
            // After a range is restyled, the input style is cleared to null rather than left on
            // the picked style.
            textContentManager.setInputStyle(null);
        }
    }
}
