package com.evtator.support.xml;

/**
 * Thrown when XML cannot be parsed, or a required element or value is missing.
 */
public class CXmlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CXmlException(String message) {
        super(message);
    }

    /**
     * Takes over the cause's message, which may be null; the cause itself must not be null.
     */
    public CXmlException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
