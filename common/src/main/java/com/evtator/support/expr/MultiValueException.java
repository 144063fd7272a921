package com.evtator.support.expr;

/**
 * A single value was needed where an expression found several.
 */
public class MultiValueException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so evaluation code need not declare it.
     */
    public MultiValueException(String message) {
        super(message);
    }
}
