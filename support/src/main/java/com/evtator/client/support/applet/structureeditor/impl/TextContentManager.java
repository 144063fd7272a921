/*
 * Operations the structured document hands off for text: inserting text, text content or special
 * characters at offsets, reading a range back as TextContent, a hook before a range is removed,
 * style setup, and the Unicode characters on offer.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.structureeditor.TextContent;

import java.util.List;

public interface TextContentManager
{
    int insertTextContent(StructuredDocument structuredDocument, TextContent textContent, int offset, StructureNode node);

    void insertText(StructuredDocument structuredDocument, String text, int offset, StructureNode node);

    void insertSpecialChar(StructuredDocument structuredDocument, RichTextEditorDef.SpecialCharacterDef scd, int insertOffset, int bias);

    TextContent getTextContent(StructuredDocument structuredDocument, int startOffset, int length, int flags);

    void beforeRemove(StructuredDocument structuredDocument, int posStart, int posEnd);

    boolean useTagStyles();

    void initStyles(StructuredDocument structuredDocument);

    List<RichTextEditorDef.UnicodeCharacterDef> getUnicodeCharacterDefs();
}
