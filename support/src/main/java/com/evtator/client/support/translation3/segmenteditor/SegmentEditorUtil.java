package com.evtator.client.support.translation3.segmenteditor;

import com.evtator.client.support.exception.MessageException;

public class SegmentEditorUtil {
    
    /**
     * Applies the style {@code styleIdx} to the range [selectionStart, selectionEnd].
     * 
     * Style markers inside the selection are removed. If <code>styleIdx</code> is not already active
     * at the selection start, a marker for it is inserted before the selection and the previous style
     * is restored after it. The style markers behind the selection are normalized.
     */
    public static TextActionResult applyStyle(SegmentEditorParser parser, int styleIdx, String text, int selectionStart, int selectionEnd) {
        final String textBeforeSelection = text.substring(0, selectionStart);
        final String selectedText = text.substring(selectionStart, selectionEnd);
        final String textAfterSelection = text.substring(selectionEnd);
        
        int newSelectionStart = selectionStart;
        int newSelectionEnd = selectionEnd;
        
        final String newText;
        
        final String replacementText;
        try {
            replacementText = parser.removeStyleMarkers(selectedText);
            // The selection shrinks by the length of the removed markers. For example, 10..20 with
            // 4 marker characters removed ends at 16.
            newSelectionEnd -= selectedText.length() - replacementText.length();
            
            final String restText;
            final String beginStyleStr;

            final int currentStyleIdx = parser.styleIdxAtEnd(textBeforeSelection);
            if (styleIdx != currentStyleIdx) {
                // Replace the current style by applying the new one in front of selection
                beginStyleStr = parser.def.beginStyleStr(styleIdx);
                
                newSelectionStart += beginStyleStr.length();
                newSelectionEnd   += beginStyleStr.length();
            } else {
                // Do nothing
                beginStyleStr = "";
            }
            final String restoreStyleStr;
            if (styleIdx != currentStyleIdx) {
                // Restore previous style to the rest of the translation
                restoreStyleStr = parser.def.beginStyleStr(currentStyleIdx);
            } else {
                restoreStyleStr = "";
            }
            // Normalizing from currentStyleIdx drops markers after the selection that would repeat
            // the restored style.
            restText = restoreStyleStr + parser.normalizeStyles(textAfterSelection, currentStyleIdx);
            
            newText = textBeforeSelection + beginStyleStr + replacementText + restText;
        } catch (SegmentEditorParseException exc) {
            throw new MessageException("translation3-segment-editor-error-action-not-possible-on-selection");
        }
        return new TextActionResult(newText, newSelectionStart, newSelectionEnd);
    }
    
    
    /**
     * Wraps the selected text in a begin and end marker of the tag {@code tagIdx}.
     * 
     * This is only possible if the tags in the selection are properly nested.
     */
    public static TextActionResult applyTag(SegmentEditorParser parser, int tagIdx, 
                                            String text, int selectionStart, int selectionEnd) {
        final String selectedText = text.substring(selectionStart, selectionEnd);
        // Tags are added only around a selection whose tags are balanced, so the result still
        // nests correctly.
        if (parser.checkTagNesting(selectedText)) {
            final String textBeforeSelection = text.substring(0, selectionStart);
            final String textAfterSelection = text.substring(selectionEnd);

            String startTag = parser.def.beginTagStr(tagIdx);
            String endTag   = parser.def.endTagStr(tagIdx);
            
            String newText = textBeforeSelection + startTag + selectedText + endTag + textAfterSelection;
            
            // The selection shifts by the begin marker's length and still covers the same text.
            return new TextActionResult(newText, selectionStart + startTag.length(), selectionEnd + startTag.length());
        } else {
            throw new MessageException("translation3-segment-editor-error-action-not-possible-on-selection");
        }
    }
    
    /**
     * Insert placeholder do replace the range [selectionStart, selectionEnd] in text
     * or before the selection point if selectionStart == selectionEnd
     * 
     * A new selected range will be returned which contains the placeholder.
     */
    public static TextActionResult insertPlaceholder(SegmentEditorParser parser, int placeholderIdx,
                                                     String text, int selectionStart, int selectionEnd) {
        final String replacementText = parser.def.placeholderStr(placeholderIdx);

        return replaceText(parser, text, selectionStart, selectionEnd, replacementText);
    }

    /**
     * Insert the special character replacing the range [selectionStart, selectionEnd] in text
     * or before the selection point if selectionStart == selectionEnd.
     * 
     * A new selected range will be returned which contains the special character.
     * 
     */
    public static TextActionResult insertSpecialChar(SegmentEditorParser parser, String specialCharName,
                                                     String text, int selectionStart, int selectionEnd) {
        final String replacementText = parser.def.specialCharStr(specialCharName);

        return replaceText(parser, text, selectionStart, selectionEnd, replacementText);
    }

    /**
     * Replaces the range [selectionStart, selectionEnd] in text or 
     * before the selection point if selectionStart == selectionEnd
     */
    public static TextActionResult replaceText(SegmentEditorParser parser, 
                                               String text, int selectionStart, int selectionEnd,
                                               String replacementText) {
        final String textBeforeSelection = text.substring(0, selectionStart);
        final String selectedText = text.substring(selectionStart, selectionEnd);
        final String textAfterSelection = text.substring(selectionEnd);
        
        int newSelectionStart = selectionStart;
        int newSelectionEnd = selectionEnd;
        
        final String newText;
        // Both prefixes are parsed so that a selection boundary inside a marker or escape sequence
        // is rejected.
        try {
            // Only checks that the text up to the selection start and end can be parsed
            parser.styleIdxAtEnd(textBeforeSelection);
            parser.styleIdxAtEnd(textBeforeSelection + selectedText);
            
            // The new selection keeps its start and covers exactly the replacement. For example,
            // 5..8 replaced by 1 character becomes 5..6.
            newSelectionEnd -= selectedText.length() - replacementText.length();
            newText = textBeforeSelection + replacementText + textAfterSelection;
        } catch (SegmentEditorParseException exc) {
            throw new MessageException("translation3-segment-editor-error-action-not-possible-on-selection");
        }
        return new TextActionResult(newText, newSelectionStart, newSelectionEnd);
    }


    /**
     * Action result text and selection range for this action.
     * 
     */
    public static class TextActionResult {
        public final String newText;
        public final int newSelectionStart;
        public final int newSelectionEnd;
        public TextActionResult(String newText, int newSelectionStart, int newSelectionEnd) {
            this.newText = newText;
            this.newSelectionStart = newSelectionStart;
            this.newSelectionEnd = newSelectionEnd;
        }
    }
}
