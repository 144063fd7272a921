package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.SpecialCharacters;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.TextContentManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.text.Element;

/**
 * Manages a paragraph content.
 */
public class RichTextContentManager implements TextContentManager {

    /** the rich text edit def */
    private final RichTextEditorDef richTextEditorDef;
    /** the unicode character defs */
    private final List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefs;
    /** the special character infos including icons etc. for custom rendering  / tooltip etc. */
    private final List<SpecialCharacters.SpecialCharacterInfo> specialCharacterDefs;

    /** the input style, used for new character input */
    private Style inputStyle;

    /**
     * Constructor.
     */
    public RichTextContentManager(RichTextEditorDef richTextEditorDef, List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefs) {
        this.richTextEditorDef = richTextEditorDef;
        this.unicodeCharacterDefs = unicodeCharacterDefs;
        this.specialCharacterDefs = SpecialCharacters.createSpecialCharacterInfos(unicodeCharacterDefs);
    }

    @Override
    public TextContent getTextContent(StructuredDocument document, int rangeStart, int rangeEnd, int completeRangeEnd) {
        List<Paragraph> paragraphs = new ArrayList<Paragraph>();
        int currentOffset = rangeStart;
        // The loop uses <= so a paragraph starting exactly at rangeEnd is still included, and the
        // loop advances to each paragraph's end offset.
        while (currentOffset <= rangeEnd) {
            // gather all paragraphs
            Element paragraphElement = document.getParagraphElement(currentOffset);
            Style ps = null;
            // The paragraph style is recorded only when the paragraph starts inside the range; a
            // partly selected leading paragraph gets null.
            if ((rangeStart <= paragraphElement.getStartOffset()) && (paragraphElement.getStartOffset() <= rangeEnd)) {
                ps = RichTextEditorUtil.getStyle(document, paragraphElement);
            }
            CharacterStyleRun[] csrs = getCharacterStyleRuns(document, paragraphElement, rangeStart, rangeEnd);
            Paragraph paragraph = new Paragraph(ps, csrs);
            paragraphs.add(paragraph);
            currentOffset = paragraphElement.getEndOffset();
        }
        return new RichTextContent(null, paragraphs.toArray(new Paragraph[paragraphs.size()]));
    }

    /**
     * Returns the character style runs in the given range, gathered from character styles of paragraph content elements.
     * @param document the document
     * @param paragraphElement the paragraph element
     * @param startOffset the start offset of the range
     * @param endOffset the end offset of the range
     */
    private CharacterStyleRun[] getCharacterStyleRuns(StructuredDocument document, Element paragraphElement, int startOffset, int endOffset) {
        List<CharacterStyleRun> csrList = new ArrayList<CharacterStyleRun>();
        int n = paragraphElement.getElementCount();
        for (int i = 0; i < n; i++) {
            Element styleRunElement = paragraphElement.getElement(i);

            // retrieve the actual range from style run element
            int start = styleRunElement.getStartOffset();
            int end = styleRunElement.getEndOffset();
            // Each run is clipped to the requested range, and runs with nothing left after
            // clipping are skipped.
            start = Math.max(start, startOffset);
            end = Math.min(end, endOffset);
            if (end > start) {
                Style cs = RichTextEditorUtil.getStyle(document, styleRunElement);
                String text = document.getText(start, end - start);
                csrList.add(new CharacterStyleRun(text, cs));
            }
        }
        return csrList.toArray(new CharacterStyleRun[csrList.size()]);
    }

    @Override
    public int insertTextContent(StructuredDocument document, TextContent textContent, int offset, StructureNode parentNode) {
        if (textContent instanceof RichTextContent) {
            RichTextContent richTextContent = (RichTextContent)textContent;

            // iterate over all paragraphs of parent textContent
            int length = 0;
            for (int i = 0; i < richTextContent.paragraphs.length; i++) {
                // fetched anew for each paragraph, because character style run insertion may split paragraphs
                Element pElement = document.getParagraphElement(offset);
                Paragraph para = richTextContent.paragraphs[i];

                // set the paragraph style
                if (para.paragraphStyle != null) {
                    int startOffset = pElement.getStartOffset();
                    int endOffset = pElement.getEndOffset() - 1;  // narrow offset to content without '\n' because we do not intend to (re-)insert 'this' newline char
                    document.setParagraphAttributes(startOffset, endOffset - startOffset, para.paragraphStyle, true);
                }

                // insert the character style runs
                for (int j = 0; j < para.characterStyleRuns.length; j++) {
                    CharacterStyleRun csr = para.characterStyleRuns[j];
                    // Empty runs insert no text and only matter for pasting into an empty table
                    // cell.
                    if (csr.text.length() > 0) {
                        Style cs = csr.characterStyle;
                        // The style falls back to the input style first and then to the default
                        // character style.
                        if (cs == null) {
                            if (inputStyle != null) {
                                cs = inputStyle;
                            } else {
                                cs = richTextEditorDef.getDefaultCharacterStyle();
                            }
                        } else if (cs instanceof ExtendedCharacterStyle) {
                            ExtendedCharacterStyle ecs = (ExtendedCharacterStyle)cs;
                            // An extended style with no base is layered on the current or default
                            // style, so it never stands alone in the document.
                            if (ecs.getBaseStyle() == null) {
                                // a standalone ExtendedCharacterStyle - embed it in current style or default character style
                                Style cs2 = (inputStyle != null) ? inputStyle : richTextEditorDef.getDefaultCharacterStyle();
                                cs = ecs.create(cs2);
                            }
                        }
                        int newOffset = insertTextSub(document, csr.text, offset, cs);
                        length += (newOffset - offset);
                        offset = newOffset;
                    } else {
                        // a character run with empty content
                        if ((offset == 0) && "cell".equals(parentNode.getElementName())) {
                            // (copy)paste-case in empty table cell, we need to set the style of the underlying newline character
                            Style cs = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(document, 0, null);
                            if (cs == null) {
                                // no character style was inserted yet, so do that now
                                if (csr.characterStyle != null) {
                                    // Position 0 of the cell holds the newline, so the style is
                                    // set on that one character.
                                    document.setCharacterAttributes(0, 1, csr.characterStyle, true);
                                }
                            }
                        }
                    }
                }
            }
            // Only the text of non-empty runs is counted; paragraph styles add no length.
            return length;
        } else {
            // a plain text content
            String text = textContent.getPlainText();
            Style characterStyle = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(document, offset, richTextEditorDef.getDefaultCharacterStyle());
            insertTextSub(document, text, offset, characterStyle);
            // The full text length is returned, special characters included.
            return text.length();
        }
    }

    @Override
    public void insertText(StructuredDocument document, String text, int offset, StructureNode parentNode) {
        Style characterStyle;
        if (inputStyle != null) {
            // the currently set input style for new input
            characterStyle = inputStyle;
        } else {
            // use the style at current offset
            characterStyle = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(document, offset, richTextEditorDef.getDefaultCharacterStyle());
        }
        insertTextSub(document, text, offset, characterStyle);

        // Only a single newline typed on its own triggers the next-paragraph-style rule.
        if ("\n".equals(text)) {
            handleInsertNewline(offset, document);
        }
    }

    /**
     * Inserts text with given character style, replacing all specialCharacterDefs that are relevant in the input.
     * @return the new offset of document - the offset plus text length
     */
    private int insertTextSub(StructuredDocument document, String text, int offset, Style characterStyle) {
        boolean showSpecialChars = document.getShowSpecialCharactersOption().getValue(Boolean.FALSE).booleanValue();
        int currentOffset = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            for (SpecialCharacters.SpecialCharacterInfo sci : specialCharacterDefs) {
                // A character matching a special character def is inserted on its own with a style
                // carrying its icon, and the text before it is inserted first, so offsets stay in
                // step with positions in text.
                if ((c == sci.c) && sci.alwaysShowAsSpecialCharacter()) {
                    // insert text until occurrence of special character
                    document.insertText(offset + currentOffset, text.substring(currentOffset, i), characterStyle, true);

                    // insert special character style run
                    // if special char rendering is active, create special char style based on style of other text
                    //   (we want e.g. line-through in case if it "strikethrough")
                    Icon icon = sci.iconOpt.create(document.getFont(characterStyle), document.getSpecialCharacterColor(), showSpecialChars);
                    Style specialCharStyle = SpecialCharacterStyle.create(characterStyle, icon, sci.addAttributes);
                    document.insertText(offset + i, String.valueOf(c), specialCharStyle, true);
                    currentOffset = i + 1;
                }
            }
        }

        // insert rest of text
        document.insertText(offset + currentOffset, text.substring(currentOffset), characterStyle, true);

        // The returned offset is the start offset plus the whole text length, however the text was
        // split.
        return offset + text.length();
    }

    @Override
    public void insertSpecialChar(StructuredDocument document, RichTextEditorDef.SpecialCharacterDef specialChar, int startOffset, int endOffset) {
        ElementContentNode content = new ElementContentNode();
        Style cs = inputStyle;
        if (cs == null) {
            cs = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(document, startOffset, richTextEditorDef.getDefaultCharacterStyle());
        }
        content.appendChild(specialChar.createContent(cs));
        document.getController().replaceContent(content, startOffset, endOffset);
    }

    @Override
    public boolean useTagStyles() {
        return false;
    }

    /**
     * Handles insertion of a newline character.
     */
    public void handleInsertNewline(int offset, StructuredDocument document) {
        // The style at the offset, which is still before the newline, decides the next style.
        Style currentParagraphStyle = RichTextEditorUtil.getParagraphStyle(document, offset, offset, richTextEditorDef.getDefaultParagraphStyle()); // get the style before end of para
        if (currentParagraphStyle == null) return;

        Style nextParagraphStyle = RichTextEditorUtil.getNextParagraphStyle(richTextEditorDef, currentParagraphStyle);
        if (nextParagraphStyle != null) {
            // offset + 1 is the first position after the inserted newline, so the new paragraph is
            // the one restyled.
            Element paragraphElement = document.getParagraphElement(offset + 1); // get the style after inserted newline
            RichTextEditorUtil.setParagraphStyle(document, paragraphElement, nextParagraphStyle);
        }
    }

    /**
     * Sets the character style for new text input.
     */
    public void setInputStyle(Style inputStyle) {
        this.inputStyle = inputStyle;
    }

    @Override
    public void initStyles(StructuredDocument document) {
        Style defaultParagraphStyle = richTextEditorDef.getDefaultParagraphStyle();
        // A zero-length range at 0 styles the first paragraph of an empty document.
        document.setParagraphAttributes(0, 0, defaultParagraphStyle, true);
        inputStyle = richTextEditorDef.getDefaultCharacterStyle();
    }

    @Override
    public void beforeRemove(StructuredDocument document, int offset, int length) {
        // This keeps the style of the text being removed as the input style, so typing over a
        // deletion continues that style; an input style that is already set is left as it is.
        if (inputStyle == null) {
            inputStyle = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(document, offset, richTextEditorDef.getDefaultCharacterStyle());
        }
    }

    @Override
    public List<RichTextEditorDef.UnicodeCharacterDef> getUnicodeCharacterDefs() {
        return unicodeCharacterDefs;
    }
}
