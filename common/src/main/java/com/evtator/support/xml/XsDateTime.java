/*
 * Parses, holds and prints XML schema date and time values as a Date subclass. Each value keeps
 * its lexical fields (year through millis), its schema type and an optional offset in minutes. The
 * Date's time is computed once, in the constructor, from those fields by millis(). fromString
 * tries the regex of each type in turn, while the fromDate and fromCalendar family read calendar
 * fields, build a DATE_TIME and narrow it with cast. toString rebuilds the lexical form from the
 * fields, and equals compares the type and the instant.
 */
package com.evtator.support.xml;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A value of the XML schema types xs:dateTime, xs:date, xs:time and the xs:g* types, with an
 * optional time zone. As a Date it is its point in time; without time zone the fields are read in
 * the local time zone.
 */
public final class XsDateTime extends Date {

    private static final long serialVersionUID = 1L;

    /** The schema type of a value. */
    public enum XsDateTimeType { DATE_TIME, DATE, TIME, G_YEAR, G_MONTH, G_DAY, G_YEAR_MONTH, G_MONTH_DAY }

    /**
     * Optional zone suffix with four groups: the whole suffix, the sign, the hours and the
     * minutes, so parse reads them at g to g + 3. With "Z" only the first group is set.
     */
    private static final Pattern TZ = Pattern.compile("(Z|([+-])(\\d\\d):(\\d\\d))?");
    /**
     * Years have four or more digits and an optional minus; the fraction may have any number of
     * digits.
     */
    private static final Pattern DATE_TIME = Pattern.compile("(-?\\d{4,})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d+))?" + TZ);
    private static final Pattern DATE = Pattern.compile("(-?\\d{4,})-(\\d\\d)-(\\d\\d)" + TZ);
    private static final Pattern TIME = Pattern.compile("(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d+))?" + TZ);
    private static final Pattern G_YEAR_MONTH = Pattern.compile("(-?\\d{4,})-(\\d\\d)" + TZ);
    private static final Pattern G_YEAR = Pattern.compile("(-?\\d{4,})" + TZ);
    private static final Pattern G_MONTH_DAY = Pattern.compile("--(\\d\\d)-(\\d\\d)" + TZ);
    private static final Pattern G_MONTH = Pattern.compile("--(\\d\\d)" + TZ);
    private static final Pattern G_DAY = Pattern.compile("---(\\d\\d)" + TZ);

    private final XsDateTimeType type;
    /**
     * The fields as parsed or read from a calendar; fields that are not part of the type are zero.
     */
    private final int year, month, day, hour, minute, second, millis;
    private final boolean hasTz;
    /** offset from UTC in minutes */
    private final int tzOffset;

    private XsDateTime(XsDateTimeType type, int year, int month, int day, int hour, int minute, int second, int millis,
            boolean hasTz, int tzOffset) {
        super(millis(year, month, day, hour, minute, second, millis, hasTz, tzOffset));
        this.type = type;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millis = millis;
        this.hasTz = hasTz;
        // Without a zone the offset is stored as zero.
        this.tzOffset = hasTz ? tzOffset : 0;
    }

    /** An xs:dateTime; the time zone offset is tzHours:tzMinutes (same sign) when hasTz. */
    public static XsDateTime createDateTime(int year, int month, int day, int hour, int minute, int second, int millis,
            boolean hasTz, int tzHours, int tzMinutes) {
        // Hours and minutes must carry the same sign: -5 and -30 give -330 minutes.
        return new XsDateTime(XsDateTimeType.DATE_TIME, year, month, day, hour, minute, second, millis, hasTz, tzHours * 60 + tzMinutes);
    }

    /**
     * Parses any of the types, told apart by their lexical form.
     * @throws IllegalArgumentException when the text is none of them
     */
    public static XsDateTime fromString(String s) {
        // Each candidate type is tried on the trimmed text. A type whose pattern matches but whose
        // fields are out of range yields null, and the next type is tried.
        String t = s.trim();
        for (XsDateTimeType type : new XsDateTimeType[] { XsDateTimeType.DATE_TIME, XsDateTimeType.DATE, XsDateTimeType.TIME,
                XsDateTimeType.G_YEAR_MONTH, XsDateTimeType.G_YEAR, XsDateTimeType.G_DAY, XsDateTimeType.G_MONTH_DAY, XsDateTimeType.G_MONTH }) {
            XsDateTime v = parse(type, t);
            if (v != null) {
                return v;
            }
        }
        // the server's message time stamps, as the messages' windows read them
        java.text.SimpleDateFormat messageFormat = new java.text.SimpleDateFormat("dd.MM.yyyy-HH:mm:ss Z");
        // Non-lenient parsing rejects out-of-range fields, such as a 13th month, instead of
        // rolling them over. The result is a UTC DATE_TIME with offset zero.
        messageFormat.setLenient(false);
        try {
            return fromDate(messageFormat.parse(t));
        } catch (java.text.ParseException ex) {
            throw new IllegalArgumentException("not an xs date/time value: " + s);
        }
    }

    /**
     * Parses a value of the type.
     * @throws IllegalArgumentException when the text is not of the type
     */
    public static XsDateTime fromString(XsDateTimeType type, String s) {
        XsDateTime v = parse(type, s.trim());
        if (v == null) {
            throw new IllegalArgumentException("not an xs " + type + " value: " + s);
        }
        return v;
    }

    private static XsDateTime parse(XsDateTimeType type, String s) {
        Matcher m = pattern(type).matcher(s);
        if (!m.matches()) {
            return null;
        }
        // f holds year, month, day, hour, minute, second and millis, zero where the type has none.
        // g becomes the index of the zone group, one past the type's own groups.
        int[] f = new int[7];
        int g = 1;
        switch (type) {
        case DATE_TIME: f = new int[] { i(m, 1), i(m, 2), i(m, 3), i(m, 4), i(m, 5), i(m, 6), ms(m.group(7)) }; g = 8; break;
        case DATE: f[0] = i(m, 1); f[1] = i(m, 2); f[2] = i(m, 3); g = 4; break;
        case TIME: f[3] = i(m, 1); f[4] = i(m, 2); f[5] = i(m, 3); f[6] = ms(m.group(4)); g = 5; break;
        case G_YEAR_MONTH: f[0] = i(m, 1); f[1] = i(m, 2); g = 3; break;
        case G_YEAR: f[0] = i(m, 1); g = 2; break;
        case G_MONTH_DAY: f[1] = i(m, 1); f[2] = i(m, 2); g = 3; break;
        case G_MONTH: f[1] = i(m, 1); g = 2; break;
        default: f[2] = i(m, 1); g = 2;
        }
        // Only upper bounds are checked, and hour 24 passes. For example, "2024-13-01" fails as a
        // date and falls through to the other types.
        if (f[1] > 12 || f[2] > 31 || f[3] > 24 || f[4] > 59 || f[5] > 59) {
            return null;
        }
        boolean hasTz = m.group(g) != null;
        int off = 0;
        if (hasTz && m.group(g + 1) != null) {
            // For example, "+05:30" gives (5 * 60 + 30) * 1 = 330 minutes and "-02:00" gives -120;
            // "Z" leaves 0.
            off = (i(m, g + 2) * 60 + i(m, g + 3)) * ("-".equals(m.group(g + 1)) ? -1 : 1);
        }
        return new XsDateTime(type, f[0], f[1], f[2], f[3], f[4], f[5], f[6], hasTz, off);
    }

    private static Pattern pattern(XsDateTimeType type) {
        switch (type) {
        case DATE_TIME: return DATE_TIME;
        case DATE: return DATE;
        case TIME: return TIME;
        case G_YEAR_MONTH: return G_YEAR_MONTH;
        case G_YEAR: return G_YEAR;
        case G_MONTH_DAY: return G_MONTH_DAY;
        case G_MONTH: return G_MONTH;
        default: return G_DAY;
        }
    }

    private static int i(Matcher m, int g) {
        return Integer.parseInt(m.group(g));
    }

    private static int ms(String frac) {
        // The fraction is padded or cut to three digits: ".5" gives 500 and ".1234" gives 123.
        return frac == null ? 0 : Integer.parseInt((frac + "00").substring(0, 3));
    }

    /** The point in time in UTC. */
    public static XsDateTime fromMilliseconds(long millis) {
        return fromDate(XsDateTimeType.DATE_TIME, new Date(millis));
    }

    public static XsDateTime fromDate(Date date) {
        return fromDate(XsDateTimeType.DATE_TIME, date);
    }

    /** The point in time as a value of the type in UTC. */
    public static XsDateTime fromDate(XsDateTimeType type, Date date) {
        // A UTC calendar makes the result carry a zone with offset zero.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        return fromCalendar(type, c);
    }

    /** The point in time as a value of the type in the local time zone. */
    public static XsDateTime fromDateToLocalTz(XsDateTimeType type, Date date) {
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        return fromCalendar(type, c);
    }

    /** The calendar fields with the calendar's time zone offset. */
    public static XsDateTime fromCalendar(XsDateTimeType type, Calendar c) {
        // The zone plus daylight offset at the calendar's instant, in minutes: 3600000 + 3600000
        // ms gives 120.
        int off = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
        return fromFields(type, c, true, off);
    }

    /** The calendar fields without time zone. */
    public static XsDateTime fromCalendarNoTz(XsDateTimeType type, GregorianCalendar c) {
        return fromFields(type, c, false, 0);
    }

    private static XsDateTime fromFields(XsDateTimeType type, Calendar c, boolean hasTz, int off) {
        // Years before the common era become zero and negative years: 1 BC gives 0 and 2 BC gives
        // -1. millis() maps them back.
        int y = c.get(Calendar.ERA) == GregorianCalendar.BC ? 1 - c.get(Calendar.YEAR) : c.get(Calendar.YEAR);
        // Built as a DATE_TIME with every field, then cast keeps only the fields of the wanted
        // type.
        return new XsDateTime(XsDateTimeType.DATE_TIME, y, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND), hasTz, off)
                .cast(type);
    }

    /** The value with only the fields of the type. */
    public XsDateTime cast(XsDateTimeType type) {
        // d and t stand for the date and time parts; the other flags say which of year, month and
        // day survive. For example, G_MONTH_DAY keeps month and day and zeroes the rest, and the
        // new value's instant is recomputed from the kept fields.
        boolean d = type == XsDateTimeType.DATE_TIME || type == XsDateTimeType.DATE;
        boolean t = type == XsDateTimeType.DATE_TIME || type == XsDateTimeType.TIME;
        boolean y = d || type == XsDateTimeType.G_YEAR || type == XsDateTimeType.G_YEAR_MONTH;
        boolean mo = d || type == XsDateTimeType.G_MONTH || type == XsDateTimeType.G_YEAR_MONTH || type == XsDateTimeType.G_MONTH_DAY;
        boolean da = d || type == XsDateTimeType.G_DAY || type == XsDateTimeType.G_MONTH_DAY;
        return new XsDateTime(type, y ? year : 0, mo ? month : 0, da ? day : 0, t ? hour : 0, t ? minute : 0, t ? second : 0,
                t ? millis : 0, hasTz, tzOffset);
    }

    public boolean hasTzPart() {
        return hasTz;
    }

    private static long millis(int year, int month, int day, int hour, int minute, int second, int millis, boolean hasTz,
            int tzOffset) {
        // With a zone the fields are read as UTC and then shifted by the offset below; without one
        // they are read in the default time zone.
        Calendar c = new GregorianCalendar(hasTz ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        c.clear();
        // Zero months and days, as in the g types, count as 1. Year 0 becomes 1 BC and -1 becomes
        // 2 BC.
        c.set(year <= 0 ? 1 - year : year, Math.max(month, 1) - 1, Math.max(day, 1), hour, minute, second);
        if (year <= 0) {
            c.set(Calendar.ERA, GregorianCalendar.BC);
        }
        c.set(Calendar.MILLISECOND, millis);
        // For example, 10:00 with offset +120 is read as 10:00 UTC and moved back 7200000 ms to
        // 08:00 UTC.
        return c.getTimeInMillis() - (hasTz ? tzOffset * 60000L : 0);
    }

    /** The point in time as plain Date. */
    public Date toDate2() {
        return new Date(getTime());
    }

    public long toMilliseconds() {
        return getTime();
    }

    /** The same point in time in the local time zone. */
    public XsDateTime toLocalTz() {
        // The type is kept, and the fields are taken from the default time zone together with its
        // offset.
        return fromDateToLocalTz(type, toDate2());
    }

    public static int compare(XsDateTime a, XsDateTime b) {
        return Long.compare(a.getTime(), b.getTime());
    }

    @Override
    public boolean equals(Object o) {
        // Values of different types at the same instant are not equal. hashCode uses only the
        // instant, which stays consistent with this.
        return o instanceof XsDateTime && ((XsDateTime) o).type == type && compare(this, (XsDateTime) o) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getTime());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        switch (type) {
        case DATE_TIME: sb.append(y()).append('-').append(two(month)).append('-').append(two(day)).append('T').append(time()); break;
        case DATE: sb.append(y()).append('-').append(two(month)).append('-').append(two(day)); break;
        case TIME: sb.append(time()); break;
        case G_YEAR: sb.append(y()); break;
        case G_YEAR_MONTH: sb.append(y()).append('-').append(two(month)); break;
        case G_MONTH: sb.append("--").append(two(month)); break;
        case G_MONTH_DAY: sb.append("--").append(two(month)).append('-').append(two(day)); break;
        default: sb.append("---").append(two(day));
        }
        if (hasTz) {
            if (tzOffset == 0) {
                sb.append('Z');
            } else {
                int a = Math.abs(tzOffset);
                // For example, -330 prints as "-05:30".
                sb.append(tzOffset < 0 ? '-' : '+').append(two(a / 60)).append(':').append(two(a % 60));
            }
        }
        return sb.toString();
    }

    private String y() {
        // Years print with at least four digits, with a minus before the padded absolute value:
        // -44 prints as "-0044".
        return year < 0 ? "-" + String.format("%04d", -year) : String.format("%04d", year);
    }

    private String time() {
        // Milliseconds appear only when non-zero, as three digits: 5 prints as ".005".
        return two(hour) + ":" + two(minute) + ":" + two(second) + (millis != 0 ? "." + String.format("%03d", millis) : "");
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }
}
