/*
 * Guards a Swing AbstractDocument by installing a DocumentFilter that checks each insert and
 * replace before it reaches the document. A change first goes through acceptInsert, which may
 * reject or rewrite the inserted text, then through isValidPrefix on the content the document
 * would hold afterwards. Only if both pass is the change applied, and the optional callback hears
 * of rejections and rewrites. Subclasses supply the three checks, with isValidValue judging
 * complete content through isValid. The validating flag, on by default, switches all checking off,
 * as setText does while it replaces the whole text.
 */
package com.evtator.client.uisupport.xmleditor2.validation;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document validator for swing documents.
 */
public abstract class DocumentValidator {
    
    /**
     * Called by the filter: insertRejected when a change is dropped, insertedTextModified when
     * acceptInsert returned a different string that was then applied.
     */
    public interface ValidationCallback {
        void insertRejected();
        void insertedTextModified();
    }

    private final AbstractDocument document;
    private ValidationCallback validationCallback;
    /**
     * When false, both isValid methods return true and the filter passes every change through
     * unchecked.
     */
    private boolean validating = true;

    public DocumentValidator(AbstractDocument document) {
        this(document, null);
    }
    
    public DocumentValidator(AbstractDocument document, ValidationCallback validationCallback) {
        this.document = document;
        this.validationCallback = validationCallback;
        // setDocumentFilter replaces any filter the document had, so a later validator on the same
        // document takes over from this one.
        document.setDocumentFilter(new DocFilter());
    }

    /**
     * Checks if the document content is valid.
     */
    public boolean isValid() {
        if (!validating) {
            return true;
        }
        // The whole content is checked; an empty document counts as valid.
        if (document.getLength() == 0) {
            return true;
        } else {
            try {
                // A BadLocationException while reading the text counts as invalid.
                return isValid(document.getText(0, document.getLength()));
            } catch (BadLocationException e) {
                return false;
            }
        }
    }
    
    public final boolean isValid(String text) {
        if (!validating) {
            return true;
        }
        return isValidValue(text);
    }

    /**
     * Checks if the string value can be valid.
     */
    protected abstract boolean isValidValue(String text);
    
    /**
     * Judges content that may still be incomplete while typing, such as a lone "-" in the number
     * validators; the filter calls it on each prospective content.
     */
    protected abstract boolean isValidPrefix(String text);
    
    /**
     * Returns the text to insert, possibly shortened or changed, or null to reject; length is how
     * many characters the change replaces, 0 for a plain insert.
     */
    protected abstract String acceptInsert(AbstractDocument doc, int offset, int length, String text);
    
    public final void setValidating(boolean validating) {
        this.validating = validating;
    }
    
    public final boolean isValidating() {
        return this.validating;
    }

    public void setText(String text) {
        // The previous flag is saved so setText leaves validation as it found it; a
        // BadLocationException is ignored and the flag is still restored.
        boolean wasizable = this.validating;
        setValidating(false);
        try {
            document.replace(0, document.getLength(), text, null);
        } catch (BadLocationException e) {
            // ignore
        }
        // restore old value
        setValidating(wasizable);        
    }
    
    private final class DocFilter extends DocumentFilter {
        
        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attrs) throws BadLocationException {
            String newString = string;
            // A null string skips the checks and goes straight to the bypass.
            if (validating && string != null) {
                newString = validateInsert(fb, offset, string);
                if (newString==null) {
                    if (validationCallback!=null) {
                        validationCallback.insertRejected();
                    }
                    return;
                }
                // Compared by reference, so the callback fires whenever acceptInsert returns
                // another String object, as a truncating substring does.
                if (newString!=string && validationCallback!=null) {
                    validationCallback.insertedTextModified();
                }
            }
            fb.insertString(offset, newString, attrs);
        }

        private String validateInsert(DocumentFilter.FilterBypass fb, int offset, String string) throws BadLocationException {
            String newString = acceptInsert(document, offset, 0, string);
            if (newString==null) {
                return null;
            }
            // Builds the content as it would be after the insert: document "12", offset 1 and
            // accepted "5" give "152" for isValidPrefix.
            String targetContent = document.getText(0, offset) + newString + document.getText(offset, document.getLength() - offset);
            return isValidPrefix(targetContent)? newString : null;
        }

        @Override
        public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
            // Deletions are never checked, so they can leave content that isValidPrefix would
            // reject; isValid() judges the whole content afterwards.
            fb.remove(offset, length);
        }
        
        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String string, AttributeSet attrs) throws BadLocationException {
            // A replace of zero characters is an insert, so it takes the insertString path and its
            // checks.
            if (length == 0) {
                insertString(fb, offset, string, attrs);
                return;
            }
            String newString = string;
            if (validating && string != null) {
                newString = validateReplace(fb, offset, length, string);
                if (newString==null) {
                    if (validationCallback!=null) {
                        validationCallback.insertRejected();
                    }
                    return;
                }
                if (newString!=string && validationCallback!=null) {
                    validationCallback.insertedTextModified();
                }
            }
            fb.replace(offset, length, newString, attrs);
        }

        private String validateReplace(DocumentFilter.FilterBypass fb, int offset, int length, String string) throws BadLocationException {
            String newString = acceptInsert(document, offset, length, string);
            if (newString==null) {
                return null;
            }
            // The replaced range is cut out: document "1234", offset 1, length 2 and "9" give "1"
            // + "9" + "4", that is "194".
            String targetContent = document.getText(0, offset) + newString + document.getText(offset+length, document.getLength() - offset - length);
            return isValidPrefix(targetContent)? newString : null;
        }
    }
}
