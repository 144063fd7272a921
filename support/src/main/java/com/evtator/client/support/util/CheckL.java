package com.evtator.client.support.util;

/**
 * Utility class for quick asserts of some requested input values. Failed checks throw a
 * localizable {@link AssertExceptionL}.
 *
 */
public final class CheckL {
    /**
     * Checks that provided Object is not null.
     *
     * @param objectToCheck Object to check for null
     * @param key The i18n key of the text
     */
    public static void notNull(Object objectToCheck, String key, String message, Object... args) {
        // Every check throws AssertExceptionL with the given key, format message and arguments,
        // and returns normally otherwise.
        if (objectToCheck == null) {
            throw new AssertExceptionL(key, message, args);
        }
    }

    /**
     * Checks that provided Object is null.
     *
     * @param objectToCheck Object to check for null
     * @param message The message of the thrown exception
     */
    public static void isNull(Object objectToCheck, String key, String message, Object... args) {
        if (objectToCheck != null) {
            throw new AssertExceptionL(key, message, args);
        }
    }

    public static void notEmpty(String stringToCheck, String key, String message, Object... args) {
        // A null string fails the same way as an empty one.
        if (stringToCheck == null || stringToCheck.length() <= 0) {
            throw new AssertExceptionL(key, message, args);
        }
    }

    /**
     * Utility method to check if an expression is true
     * @param expression
     */
    public static void isTrue(boolean expression, String key, String message, Object... args) {
        if (!expression) {
            throw new AssertExceptionL(key, message, args);
        }
    }

    /**
     * Utility method to check if an expression is false
     * @param expression
     */
    public static void isFalse(boolean expression, String key, String message, Object... args) {
        if (expression) {
            throw new AssertExceptionL(key, message, args);
        }
    }

    /**
     * Checks whether objects are logically equal
     *
     * @param object1 Object 1 to check for equality (can be null)
     * @param object2 Object 2 to check for equality (can be null)
     * @param message The message used for thrown exception if objects are not equal
     */
    public static void isEqual(Object object1, Object object2, String key, String message, Object... args) {
        // Null-safe: the same reference or two nulls pass; otherwise object1.equals(object2)
        // decides, so equality follows object1's equals.
        if ((object1 != object2) && ((object1 == null) || !object1.equals(object2))) {
            throw new AssertExceptionL(key, message, args);
        }
    }
}
