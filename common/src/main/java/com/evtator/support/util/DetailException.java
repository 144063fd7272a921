package com.evtator.support.util;

import java.util.Locale;

/**
 * An unchecked exception with a localizable message.
 */
public class DetailException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final LocalizableMessage detail;

    /** @param detail the message; may be null */
    public DetailException(LocalizableMessage detail) {
        // The plain message is fixed in the default locale at construction. getLocalizedMessage
        // recomputes it on each call.
        super(detail == null ? null : detail.getMessage(Locale.getDefault()));
        this.detail = detail;
    }

    public DetailException(Class<?> owner, String message) {
        this(new LocalizableMessage(owner, message));
    }

    @Override
    public String getLocalizedMessage() {
        return detail == null ? null : detail.getMessage(Locale.getDefault());
    }
}
