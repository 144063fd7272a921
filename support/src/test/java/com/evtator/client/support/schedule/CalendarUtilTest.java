/*
 * Checks CalendarUtil: 23:59:58 and 23:01 on one date share an hour, the same month and day a year
 * apart are not the same day, and once c1 is reset to midnight it no longer shares c2's hour.
 */
package com.evtator.client.support.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CalendarUtilTest {

    @Test
    public void dayAndHourComparisons() {
        Calendar c1 = new GregorianCalendar(2024, Calendar.MARCH, 3, 23, 59, 58);
        Calendar c2 = new GregorianCalendar(2024, Calendar.MARCH, 3, 23, 1);
        assertTrue(CalendarUtil.isSameHour(c1, c2));
        assertFalse(CalendarUtil.isSameDay(c1, new GregorianCalendar(2023, Calendar.MARCH, 3)));
        CalendarUtil.resetTimeOfDay(c1);
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 3).getTimeInMillis(), c1.getTimeInMillis());
        assertFalse(CalendarUtil.isSameHour(c1, c2));
    }
}
