package com.evtator.client.support.schedule;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.xml.AXml;

import java.util.Calendar;

/**
 * Calendar helpers of the schedule views.
 */
public class CalendarUtil {

    private CalendarUtil() {
    }

    /** Sets the time to the start of the day (00:00:00.000). */
    public static void resetTimeOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Fields are read in each calendar's own time zone, so one instant can fail the test in two
     * zones. ERA is compared because YEAR restarts in each era of a Gregorian calendar.
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.ERA) == c2.get(Calendar.ERA) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
            && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Also false for the same hour on different days, since the day must match first.
     */
    public static boolean isSameHour(Calendar c1, Calendar c2) {
        return isSameDay(c1, c2) && c1.get(Calendar.HOUR_OF_DAY) == c2.get(Calendar.HOUR_OF_DAY);
    }

    /** The "day-mode" flag of the user's schedule preferences; false if not set. */
    public static boolean getIsDayModePref(ApplicationSession appSession) {
        AXml schedulePrefs = appSession.getUserPreferences().getXml().find("schedule");
        return schedulePrefs != null && schedulePrefs.getAttrBoolean("day-mode", false);
    }
}
