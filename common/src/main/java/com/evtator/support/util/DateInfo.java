package com.evtator.support.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date of a date search spec: an xs:dateTime, or a difference relative to now ("n") or to
 * today's midnight ("m") like "n+02.01.0000-03:04:00" (days.months.years-hours:minutes:seconds).
 * A fixed time (hours, minutes; -1 for none) replaces the time of day of the date.
 */
public class DateInfo {

    public enum Type { ABSOLUTE, RELATIVE_NOW, RELATIVE_MIDNIGHT }

    /**
     * Groups: 1 base, 2 sign, 3 days, 4 months, 5 years, 6 hours, 7 minutes, 8 optional seconds.
     */
    private static final Pattern RELATIVE =
            Pattern.compile("([nm])([+-])(\\d+)\\.(\\d+)\\.(\\d+)-(\\d+):(\\d+)(?::(\\d+))?");

    public final Type type;
    /** +1 or -1 for a relative date, as given for an absolute one. */
    public final int relativeSign;
    /** The date meant, computed when created. */
    public final Date absoluteDate;

    /**
     * The sign is stored as given and the fixed time is applied to the date.
     */
    public DateInfo(Type type, int relativeSign, Date date, int fixedTimeHours, int fixedTimeMinutes) {
        this.type = type;
        this.relativeSign = relativeSign;
        this.absoluteDate = fixTime(date, fixedTimeHours, fixedTimeMinutes);
    }

    /**
     * @throws IllegalArgumentException if the spec is neither a relative spec nor an xs:dateTime
     */
    public DateInfo(String spec, int fixedTimeHours, int fixedTimeMinutes) {
        // "n" and "m" are resolved against the clock at construction, so absoluteDate does not
        // move afterwards.
        String s = spec.trim();
        Matcher m = RELATIVE.matcher(s);
        if (m.matches()) {
            Calendar c = Calendar.getInstance();
            if (m.group(1).equals("m")) {
                type = Type.RELATIVE_MIDNIGHT;
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            } else {
                type = Type.RELATIVE_NOW;
            }
            relativeSign = m.group(2).equals("-") ? -1 : 1;
            // Years, months and days are added in that order, which matters at month ends. From
            // Jan 31 of a non-leap year, "n+01.01.0000-00:00" gives Feb 28 and then Mar 1.
            c.add(Calendar.YEAR, relativeSign * Integer.parseInt(m.group(5)));
            c.add(Calendar.MONTH, relativeSign * Integer.parseInt(m.group(4)));
            c.add(Calendar.DAY_OF_MONTH, relativeSign * Integer.parseInt(m.group(3)));
            c.add(Calendar.HOUR_OF_DAY, relativeSign * Integer.parseInt(m.group(6)));
            c.add(Calendar.MINUTE, relativeSign * Integer.parseInt(m.group(7)));
            if (m.group(8) != null) {
                c.add(Calendar.SECOND, relativeSign * Integer.parseInt(m.group(8)));
            }
            absoluteDate = fixTime(c.getTime(), fixedTimeHours, fixedTimeMinutes);
        } else {
            Date d = TypeConversion.toDate(s);
            // A null from toDate means the spec is neither relative nor a date.
            if (d == null) {
                throw new IllegalArgumentException("illegal date spec: " + spec);
            }
            type = Type.ABSOLUTE;
            // An absolute date has sign 0.
            relativeSign = 0;
            absoluteDate = fixTime(d, fixedTimeHours, fixedTimeMinutes);
        }
    }

    private static Date fixTime(Date date, int hours, int minutes) {
        // A fixed time applies only when both hours and minutes are 0 or more. Seconds and
        // milliseconds are then cleared.
        if (hours < 0 || minutes < 0) {
            return date;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
