package com.evtator.support.util;

import java.util.Calendar;
import java.util.Date;

import com.evtator.support.xml.XsDateTime;

/**
 * Lenient conversions of values (strings, numbers, booleans, dates) into Java types. A value that
 * cannot be converted gives null, or the default value where one is given. Strings are trimmed;
 * an Iterable or array with one element converts as that element.
 */
public class TypeConversion {

    /** The Java types values are converted into. */
    public enum JavaType {
    }

    private TypeConversion() {
    }

    /**
     * Unwraps a one-element Iterable or array, recursively, so [["5"]] converts as "5". An empty
     * one gives null, and one with several elements is returned unchanged.
     */
    private static Object single(Object value) {
        if (value instanceof Iterable) {
            java.util.Iterator<?> it = ((Iterable<?>) value).iterator();
            if (!it.hasNext()) {
                return null;
            }
            Object first = it.next();
            // Only a lone element is unwrapped. With a second element the whole Iterable is kept.
            return it.hasNext() ? value : single(first);
        }
        if (value instanceof Object[]) {
            Object[] a = (Object[]) value;
            return a.length == 0 ? null : a.length == 1 ? single(a[0]) : value;
        }
        return value;
    }

    /**
     * Whether two values are equal, after conversion when their types differ: numbers by value
     * ("12" equals 12.0), booleans, dates, otherwise by their strings. Null equals only null.
     */
    public static boolean equals(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Checked first, so equal values of the same type need no conversion.
        if (a.equals(b)) {
            return true;
        }
        // If either side is a number, both are compared as doubles: "12" equals 12.0, while "abc"
        // never equals a number because its double is null.
        if (a instanceof Number || b instanceof Number) {
            Double x = toDouble(a), y = toDouble(b);
            return x != null && x.equals(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a), y = toBoolean(b);
            return x != null && x.equals(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a), y = toDate(b);
            // Both sides are null-checked because getTime is called on each.
            return x != null && y != null && x.getTime() == y.getTime();
        }
        return a.toString().equals(b.toString());
    }

    public static String toString(Object value) {
        value = single(value);
        if (value == null) {
            return null;
        }
        // An XsDateTime keeps its own string form. Other dates are written as xs date/time values
        // rather than by Date.toString().
        if (value instanceof Date && !(value instanceof XsDateTime)) {
            return XsDateTime.fromDate((Date) value).toString();
        }
        return value.toString();
    }

    public static String toString(Object value, String defaultValue) {
        String s = toString(value);
        return s != null ? s : defaultValue;
    }

    /** True/false for Boolean, numbers (not 0) and "true"/"false", "yes"/"no", "1"/"0". */
    public static Boolean toBoolean(Object value) {
        value = single(value);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any value other than zero is true, so 0.5 and NaN are true.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // The words are matched case-insensitively, but the digits only exactly as "1" and
            // "0". "2" or "" give null.
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1")) {
                return Boolean.TRUE;
            }
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0")) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    public static boolean toBoolean(Object value, boolean defaultValue) {
        Boolean b = toBoolean(value);
        return b != null ? b : defaultValue;
    }

    /** A Double for numbers and numeric strings, null otherwise. */
    public static Double toDouble(Object value) {
        value = single(value);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity".
            if (!s.isEmpty()) {
                try {
                    return Double.valueOf(s);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static double toDouble(Object value, double defaultValue) {
        Double d = toDouble(value);
        return d != null ? d : defaultValue;
    }

    public static float toFloat(Object value, float defaultValue) {
        Double d = toDouble(value);
        return d != null ? d.floatValue() : defaultValue;
    }

    /**
     * A Long for integral numbers and strings of integers ("12", "12.0"); null for fractions and
     * values out of range.
     */
    public static Long toLong(Object value) {
        value = single(value);
        // Integral boxed types are taken exactly. Other numbers go through the double check below.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                // "12.0" fails here and falls through to the double parse below.
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                // maybe "12.0"
            }
        }
        Double d = toDouble(value);
        // d == rint(d) rejects fractions and NaN, and the range check rejects values far beyond
        // long, e.g. 1e20. "12.0" gives 12, "12.5" null.
        if (d != null && d == Math.rint(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
            return d.longValue();
        }
        return null;
    }

    public static long toLong(Object value, long defaultValue) {
        Long l = toLong(value);
        return l != null ? l : defaultValue;
    }

    /** As {@link #toLong(Object)}, null outside the int range. */
    public static Integer toInteger(Object value) {
        Long l = toLong(value);
        // Out-of-range values give null rather than wrapping: 3000000000 gives null.
        if (l == null || l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            return null;
        }
        return l.intValue();
    }

    public static int toInteger(Object value, int defaultValue) {
        Integer i = toInteger(value);
        return i != null ? i : defaultValue;
    }

    /**
     * A Date for dates, calendars, numbers (ms since 1970) and strings of xs date/time values
     * (e.g. "2024-05-01T10:00:00Z", "2024-05-01"); null otherwise.
     */
    public static Date toDate(Object value) {
        value = single(value);
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).getTime();
        }
        if (value instanceof Number) {
            // A number counts as milliseconds since 1970; any fraction is cut off.
            return new Date(((Number) value).longValue());
        }
        // Null and blank strings give null without an attempt to parse.
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return XsDateTime.fromString(value.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The value as an xs date/time value of the type: an XsDateTime is cast, other dates are taken
     * in UTC; null if the value is no date.
     */
    public static XsDateTime toXsDateTime(XsDateTime.XsDateTimeType type, Object value) {
        Date d = toDate(value);
        if (d == null) {
            return null;
        }
        // An XsDateTime keeps its fields and is cast to the requested type. A plain Date is
        // converted as a UTC instant.
        return d instanceof XsDateTime ? ((XsDateTime) d).cast(type) : XsDateTime.fromDate(type, d);
    }
}
