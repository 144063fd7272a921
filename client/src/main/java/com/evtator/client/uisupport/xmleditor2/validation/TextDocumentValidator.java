package com.evtator.client.uisupport.xmleditor2.validation;

import javax.swing.text.AbstractDocument;

/**
 * Document validator for swing documents.
 */
public class TextDocumentValidator extends DocumentValidator {

    
    private int maxLength = -1;

    public TextDocumentValidator(AbstractDocument document) {
        this(document, null);
    }
    
    public TextDocumentValidator(AbstractDocument document, ValidationCallback validationCallback) {
        super(document, validationCallback);
    }

    /**
     * A negative value turns validation off entirely.
     */
    public void setMaxLength(int maxLength) {
        setValidating(maxLength>=0);
        this.maxLength = maxLength;
    }

    @Override
    protected boolean isValidPrefix(String text) {
        // CRLF counts as one character, matching the conversion done on insert.
        return maxLength < 0 || text.replaceAll("\r\n", "\n").length() <= this.maxLength;
    }
    
    @Override
    protected boolean isValidValue(String text) {
        return maxLength < 0 || text.replaceAll("\r\n", "\n").length() <= this.maxLength;
    }
    
    @Override
    protected String acceptInsert(AbstractDocument doc, int offset, int length, String text) {
        if (text==null) {
            return null;
        }
        // CRLF is turned into LF before the length is measured and inserted, so the stored text
        // has no CRLF.
        text = text.replaceAll("\r\n", "\n");
        // The document length already leaves out the trailing character; the replaced length is
        // counted as freed.
        if (this.maxLength >= 0 && doc.getLength() + text.length() - length > this.maxLength) {
            // For example document length 5 (5 characters), text "abc", nothing replaced and
            // maxLength 6 give n 2, so "a" is inserted.
            int n = (doc.getLength() + text.length() - length) - this.maxLength;
            if (n >= text.length()) {
                return null;
            }
            return text.substring(0, text.length() - n);
        }
        return text;
    }
}
