package com.evtator.client.uisupport.xmleditor2;

/**
 * Exception during processing of an {@link XMLEditor}.
 *
 */
@SuppressWarnings("serial")
public class XMLEditorException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public XMLEditorException(String message) {
        super(message);
    }

    public XMLEditorException(Throwable cause) {
        super(cause);
    }

}
