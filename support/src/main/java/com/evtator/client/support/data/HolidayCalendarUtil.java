package com.evtator.client.support.data;

import com.evtator.model.corpus.impl.HolidayCalendar;
import com.evtator.support.xml.XsDateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Utility class for table HolidayCalendar.
 */
public class HolidayCalendarUtil {

    FilteredCachedTables filteredCachedTables;
    CachedTables cachedTables;

    public HolidayCalendarUtil(CachedTables cachedTables) {
        this.cachedTables = cachedTables;
    }

    /**
     * Returns a holiday calendar entry for the given Date. 
     *Gets the default time zone and locale. 
     */
    public HolidayCalendar getByDate(Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        return getByDate(cal);
    }

    private void removeTimePart(GregorianCalendar cal) {
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);        
    }
    

    /**
     * Returns the HolidayCalendar entry which matches the date of the given calendar. 
     * Null if nothing found. 
     * Note: Also filters domains if a FilteredCachedTables instance was set.
     */
    public HolidayCalendar getByDate(GregorianCalendar calendar) {
        // Cloned so clearing the time part does not change the caller's calendar.
        calendar = (GregorianCalendar) calendar.clone();
        removeTimePart(calendar);
        // The day is compared without time zone, so only the date fields count.
        XsDateTime calendarDay = XsDateTime.fromCalendarNoTz(XsDateTime.XsDateTimeType.DATE, calendar);

        // Without a filter instance all holiday entries are searched, regardless of domain.
        if (filteredCachedTables == null) {
            CachedTable<HolidayCalendar> holidayCalendarTable = cachedTables.getTable(HolidayCalendar.class);
            for (HolidayCalendar day : holidayCalendarTable.getRecords()) {
                XsDateTime holiday = day.getHoliday().cast(XsDateTime.XsDateTimeType.DATE);
                if (XsDateTime.compare(calendarDay, holiday) == 0) {
                    return day;
                }
            }
        } else {
            for (HolidayCalendar day : filteredCachedTables.getRecords(HolidayCalendar.class)) {
                // Cast to a date so a time part in the stored holiday does not prevent a match.
                XsDateTime holiday = day.getHoliday().cast(XsDateTime.XsDateTimeType.DATE);
                if (XsDateTime.compare(calendarDay, holiday) == 0) {
                    return day;
                }
            }
        }
        // Also returned when several entries share a day and none match; the first match in table
        // order wins.
        return null;
    }


    public void setFilteredCachedTables(FilteredCachedTables filteredCachedTables) {
        this.filteredCachedTables = filteredCachedTables;
    }
    
    
    public void resetFilteredCachedTables() {
        this.filteredCachedTables = null;
    }



}
