/*
 * Formats a Date with ICU, from a date style name and a time style name, either of which may be a
 * raw pattern. The public overloads fill in the default locale or time zone. The private format
 * maps each name through style. When both are styles, ICU's combined date-time instance is used.
 * When either is a pattern, appendPattern turns any style side into its ICU pattern, and both
 * sides are joined with a space into one SimpleDateFormat. formatOffset counts calendar days from
 * today.
 */
package com.evtator.support.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;

/**
 * Formats dates by style names: "none", "short", "medium", "long", "full" and the relative forms
 * "relative-short" ... (today, yesterday, ...). Any other value is taken as a date/time pattern.
 */
public class DateFormatUtil {

    /**
     * The index of each name is its ICU style value (FULL 0, LONG 1, MEDIUM 2, SHORT 3), so style
     * returns the index directly.
     */
    private static final String[] NAMES = { "full", "long", "medium", "short" };

    private DateFormatUtil() {
    }

    public static String format(Date d, String dateFormat, String timeFormat) {
        return format(d, dateFormat, timeFormat, Locale.getDefault(), TimeZone.getDefault());
    }

    public static String format(Date d, String dateFormat, String timeFormat, Locale locale) {
        return format(d, dateFormat, timeFormat, locale, TimeZone.getDefault());
    }

    public static String format(Date d, String dateFormat, String timeFormat, TimeZone timeZone) {
        return format(d, dateFormat, timeFormat, Locale.getDefault(), timeZone);
    }

    private static String format(Date d, String dateFormat, String timeFormat, Locale locale, TimeZone timeZone) {
        int dateStyle = style(dateFormat, true);
        int timeStyle = style(timeFormat, false);
        DateFormat df;
        // In the mixed case, "short" with "HH:mm" gives the locale's short date pattern, a space,
        // then "HH:mm".
        if (dateStyle == Integer.MIN_VALUE || timeStyle == Integer.MIN_VALUE) {
            StringBuilder pattern = new StringBuilder();
            appendPattern(pattern, dateFormat, dateStyle, true, locale);
            appendPattern(pattern, timeFormat, timeStyle, false, locale);
            df = new SimpleDateFormat(pattern.toString(), locale);
        } else {
            df = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
        }
        // ICU has its own TimeZone type, so the java.util zone is carried over by its ID.
        df.setTimeZone(com.ibm.icu.util.TimeZone.getTimeZone(timeZone.getID()));
        return df.format(d);
    }

    private static void appendPattern(StringBuilder buf, String format, int style, boolean isDate, Locale locale) {
        String p;
        if (style == Integer.MIN_VALUE) {
            p = format;
        } else if (style == DateFormat.NONE) {
            return;
        } else {
            // The RELATIVE bit is cleared, so the pattern comes from the plain date style of the
            // same length.
            DateFormat df = isDate ? DateFormat.getDateInstance(style & ~DateFormat.RELATIVE, locale)
                    : DateFormat.getTimeInstance(style, locale);
            p = ((SimpleDateFormat) df).toPattern();
        }
        if (buf.length() > 0) {
            buf.append(' ');
        }
        buf.append(p);
    }

    /** The ICU style of a name, NONE for null, MIN_VALUE for a pattern. */
    private static int style(String name, boolean isDate) {
        if (name == null || name.equals("none")) {
            return DateFormat.NONE;
        }
        String s = name;
        int relative = 0;
        // Only the date side accepts the "relative-" prefix. The 9 skipped characters are the
        // length of that prefix.
        if (isDate && s.startsWith("relative-")) {
            s = s.substring(9);
            relative = DateFormat.RELATIVE;
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(s)) {
                // "relative-short" yields 3 | RELATIVE. An unknown name falls through to
                // MIN_VALUE, which format treats as a pattern.
                return i | relative;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** The offset of the day of <code>d</code> from today in days: "0", "+3", "-2". */
    public static String formatOffset(Date d) {
        return formatOffset(d, Locale.getDefault());
    }

    public static String formatOffset(Date d, Locale locale) {
        // Counts days by stepping one day at a time between the two midnights, not by dividing
        // milliseconds, so a 23- or 25-hour day still counts once. A date three days ahead gives
        // "+3".
        Calendar today = startOfDay(new Date(), locale);
        Calendar day = startOfDay(d, locale);
        long diff = 0;
        while (day.before(today)) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            diff--;
        }
        while (day.after(today)) {
            today.add(Calendar.DAY_OF_MONTH, 1);
            diff++;
        }
        // Only positive counts get an explicit "+"; negatives carry their own sign and zero gives
        // "0".
        return diff > 0 ? "+" + diff : Long.toString(diff);
    }

    private static Calendar startOfDay(Date d, Locale locale) {
        Calendar c = Calendar.getInstance(locale);
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
