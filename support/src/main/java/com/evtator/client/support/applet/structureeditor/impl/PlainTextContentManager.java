/*
 * Manages plain text for the structured document. It reads document ranges back as
 * PlainTextContent and inserts text with the style found for the parent node's element-name path.
 * While inserting, characters whose definition is always shown as special go in one at a time
 * carrying an icon attribute, and the runs between them go in with the plain style. A chosen
 * special character replaces a range through the document controller as a one-character content
 * node; the style initialisation and removal hooks do nothing.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.TextContent;

import java.util.List;

import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Simplified TextContentManager implementation for plain text.
 */
public class PlainTextContentManager implements TextContentManager {

    private final List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefs;
    /**
     * Built once from the Unicode definitions in the constructor and scanned for every inserted
     * character.
     */
    private final List<SpecialCharacters.SpecialCharacterInfo> specialCharacterDefs;

    public PlainTextContentManager(List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefs) {
        this.unicodeCharacterDefs = unicodeCharacterDefs;
        this.specialCharacterDefs = SpecialCharacters.createSpecialCharacterInfos(unicodeCharacterDefs);
    }

    @Override
    public List<RichTextEditorDef.UnicodeCharacterDef> getUnicodeCharacterDefs() {
        return unicodeCharacterDefs;
    }

    @Override
    public TextContent getTextContent(StructuredDocument document, int rangeStart, int rangeEnd, int completeRangeEnd) {
        String text = "";
        // An empty or reversed range gives empty text without touching the document;
        // completeRangeEnd is not used.
        if (rangeEnd - rangeStart > 0) {
            text = document.getText(rangeStart, rangeEnd - rangeStart);
        }
        return new PlainTextContent(text);
    }

    @Override
    public int insertTextContent(StructuredDocument document, TextContent textContent, int offset, StructureNode parentNode) {
        String text = textContent.getPlainText();
        int textLength = text.length();
        if (textLength > 0) {
            insertText(document, text, offset, parentNode);
        }

        // Counts every character of the text, including those inserted with icons, so callers can
        // advance their offset by it.
        return textLength;
    }

    @Override
    public void insertText(StructuredDocument document, String text, int offset, StructureNode parentNode) {
        // One attribute set serves all the text inserted below.
        AttributeSet attributes = document.getStyleForTagPath(parentNode.getElementNamePath());
        boolean showSpecialChars = document.getShowSpecialCharactersOption().getValue(Boolean.FALSE);
        // Index in text of the first character not yet inserted; document positions are offset
        // plus an index into text, since everything before it is already in.
        int currentOffset = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            for (SpecialCharacters.SpecialCharacterInfo sci : specialCharacterDefs) {
                if (c == sci.c && sci.alwaysShowAsSpecialCharacter()) {
                    // insert characters so far (up to i-1)
                    document.insertText(offset + currentOffset, text.substring(currentOffset, i), attributes, true);
                    // insert special character
                    Icon icon = sci.iconOpt.create(document.getFont(attributes), document.getSpecialCharacterColor(), showSpecialChars);
                    // Starts from the plain style and adds the definition's extra attributes and
                    // the icon, so the character keeps its surrounding style.
                    SimpleAttributeSet iconAttributes = new SimpleAttributeSet(attributes);
                    iconAttributes.addAttributes(sci.addAttributes);
                    StyleConstants.setIcon(iconAttributes, icon);
                    // The character itself still goes into the text, so document length and
                    // offsets match the source string.
                    document.insertText(offset + i, String.valueOf(c), iconAttributes, true);
                    currentOffset = i + 1;
                }
            }
        }

        // insert the remaining text, always called even if it is empty
        document.insertText(offset + currentOffset, text.substring(currentOffset), attributes, true);
    }

    @Override
    public void insertSpecialChar(StructuredDocument document, RichTextEditorDef.SpecialCharacterDef specialChar, int startOffset, int endOffset) {
        // Only Unicode character definitions carry a character that can be inserted as plain text;
        // any other kind is rejected.
        if (specialChar instanceof RichTextEditorDef.UnicodeCharacterDef) {
            ElementContentNode content = new ElementContentNode();
            content.append(new PlainTextContent("" + ((RichTextEditorDef.UnicodeCharacterDef)specialChar).character));
            // The range from startOffset to endOffset is replaced by a content node holding just
            // that one character.
            document.getController().replaceContent(content, startOffset, endOffset);
        }
        else {
            throw new IllegalArgumentException("PlainTextContentManger can only insert Unicode characters, got " + specialChar);
        }
    }

    @Override
    public boolean useTagStyles() {
        return true;
    }

    @Override
    public void initStyles(StructuredDocument document) {
        // nothing special here
    }

    @Override
    public void beforeRemove(StructuredDocument document, int offset, int length) {
        // nothing special here
    }
}
