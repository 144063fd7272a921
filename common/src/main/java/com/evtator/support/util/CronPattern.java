/*
 * Finds the next minute that matches a five-field cron pattern. nextDate first turns each field
 * into a BitSet of allowed values through parse and number. It then steps a Calendar forward from
 * the minute after the given date. At each step it skips a whole month, day or hour whose field
 * fails, and only tests the minute once the coarser fields match. The search gives up after the
 * year five years on.
 */
package com.evtator.support.util;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

/**
 * Cron patterns of five fields: minute hour day-of-month month day-of-week, each "*", a number,
 * a range "a-b", a step "*&#47;n" or "a-b/n", or a comma list of these (day of week 0-7, 0 and 7
 * are Sunday). As in cron, when both day fields are restricted a day matching either one counts.
 */
public class CronPattern {

    private CronPattern() {
    }

    /**
     * The first minute after <code>date</code> that matches the pattern.
     * @throws IllegalArgumentException for a bad pattern or one matching no date within 5 years
     */
    public static Date nextDate(Date date, String pattern) {
        String[] f = pattern.trim().split("\\s+");
        if (f.length != 5) {
            throw new IllegalArgumentException("cron pattern needs 5 fields: " + pattern);
        }
        BitSet minutes = parse(f[0], 0, 59);
        BitSet hours = parse(f[1], 0, 23);
        BitSet days = parse(f[2], 1, 31);
        BitSet months = parse(f[3], 1, 12);
        BitSet weekdays = parse(f[4], 0, 7);
        // Calendar.DAY_OF_WEEK - 1 yields 0 for Sunday and never 7, so a 7 in the pattern is
        // folded into bit 0.
        if (weekdays.get(7)) {
            weekdays.set(0);
        }
        boolean dayStar = f[2].equals("*"), weekdayStar = f[4].equals("*");

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Starts at the next whole minute, so a date already on a matching minute is skipped:
        // 10:15:30 is first tested as 10:16:00.
        c.add(Calendar.MINUTE, 1);
        int endYear = c.get(Calendar.YEAR) + 5;
        while (c.get(Calendar.YEAR) <= endYear) {
            if (!months.get(c.get(Calendar.MONTH) + 1)) {
                // Day 1 and 00:00 are set before adding the month, so the next test lands on the
                // first minute of the next month.
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.add(Calendar.MONTH, 1);
                continue;
            }
            boolean dayOk = days.get(c.get(Calendar.DAY_OF_MONTH));
            boolean weekdayOk = weekdays.get(c.get(Calendar.DAY_OF_WEEK) - 1);
            // For "0 0 13 * 5", the star in the day-of-month field makes the test an AND, so the
            // match is Friday 0:00 on any day. With "0 0 13 * 5" changed to "0 0 13 6 5", the 13th
            // or any Friday matches.
            boolean match = dayStar || weekdayStar ? dayOk && weekdayOk : dayOk || weekdayOk;
            if (!match) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.add(Calendar.DAY_OF_MONTH, 1);
                continue;
            }
            if (!hours.get(c.get(Calendar.HOUR_OF_DAY))) {
                c.set(Calendar.MINUTE, 0);
                c.add(Calendar.HOUR_OF_DAY, 1);
                continue;
            }
            if (!minutes.get(c.get(Calendar.MINUTE))) {
                c.add(Calendar.MINUTE, 1);
                continue;
            }
            return c.getTime();
        }
        throw new IllegalArgumentException("cron pattern matches no date: " + pattern);
    }

    /**
     * Each comma part may end in "/step", which is parsed and removed first. Without a dash, a
     * part with a step runs to max: in minutes, "5/15" sets 5, 20, 35 and 50. "10-30/5" sets 10,
     * 15, 20, 25 and 30.
     */
    private static BitSet parse(String field, int min, int max) {
        BitSet result = new BitSet(max + 1);
        for (String part : field.split(",")) {
            int step = 1;
            int slash = part.indexOf('/');
            if (slash >= 0) {
                step = number(part.substring(slash + 1), 1, max);
                part = part.substring(0, slash);
            }
            int from, to;
            if (part.equals("*")) {
                from = min;
                to = max;
            } else {
                int dash = part.indexOf('-');
                from = number(dash >= 0 ? part.substring(0, dash) : part, min, max);
                to = dash >= 0 ? number(part.substring(dash + 1), min, max) : (slash >= 0 ? max : from);
            }
            for (int i = from; i <= to; i += step) {
                result.set(i);
            }
        }
        return result;
    }

    /**
     * The value is trimmed and must be an integer within min..max; otherwise an
     * IllegalArgumentException names the bad text.
     */
    private static int number(String s, int min, int max) {
        int n;
        try {
            n = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad cron field value: " + s);
        }
        if (n < min || n > max) {
            throw new IllegalArgumentException("cron field value out of range " + min + "-" + max + ": " + s);
        }
        return n;
    }
}
