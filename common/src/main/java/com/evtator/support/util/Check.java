package com.evtator.support.util;

import java.text.MessageFormat;

/**
 * Assertions for internal states. A failed check throws an {@link IllegalStateException} whose
 * message is the given pattern formatted with the arguments ({@link MessageFormat}, {0}, {1}...).
 */
public class Check {

    private Check() {
    }

    public static void isTrue(boolean condition, String message, Object... args) {
        if (!condition) {
            fail(message, args);
        }
    }

    public static void isFalse(boolean condition, String message, Object... args) {
        if (condition) {
            fail(message, args);
        }
    }

    public static void isNull(Object object, String message, Object... args) {
        if (object != null) {
            fail(message, args);
        }
    }

    public static void notNull(Object object, String message, Object... args) {
        if (object == null) {
            fail(message, args);
        }
    }

    /** Fails for null and for the empty string. */
    public static void notEmpty(String s, String message, Object... args) {
        if (s == null || s.isEmpty()) {
            fail(message, args);
        }
    }

    public static void isEqual(Object expected, Object actual, String message, Object... args) {
        // Null matches only null; otherwise expected.equals() decides.
        if (expected == null ? actual != null : !expected.equals(actual)) {
            fail(message, args);
        }
    }

    private static void fail(String message, Object[] args) {
        String text = message;
        // Without arguments the message is used as is. With arguments, MessageFormat rules apply,
        // so single quotes and braces in the pattern are interpreted.
        if (args != null && args.length > 0) {
            try {
                // A pattern MessageFormat rejects, for example an unmatched brace, throws
                // IllegalArgumentException; the message is then kept unformatted.
                text = MessageFormat.format(message, args);
            } catch (IllegalArgumentException e) {
                // pattern not usable by MessageFormat: keep it as it is
            }
        }
        throw new IllegalStateException(text);
    }
}
