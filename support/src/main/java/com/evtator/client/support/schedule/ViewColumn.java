package com.evtator.client.support.schedule;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.HolidayCalendar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.util.GregorianCalendar;

/**
 * A column, represents an atomic time interval, e.g. a specific hour on a specific day.
 */
public class ViewColumn {
    /** The view it belongs to */
    private CalendarView view;
    /** The type */
    private ViewColumnHeader.Type type;
    /** Time representing the interval */
    private java.util.Calendar time;
    /** Start time of the interval */
    private java.util.Calendar startTime;
    /** End time of the interval */
    private java.util.Calendar endTime;

    /** Position and size (in the view) */
    private int x, y, width, height;

    /** Creates a column */
    public ViewColumn(CalendarView view, ViewColumnHeader.Type type, java.util.Calendar time) {
        this.view = view;
        this.type = type;
        this.time = time;
    }

    /** Returns the time */
    public java.util.Calendar getTime() {
        // Returns a copy, so callers can change the result without moving this column's position
        // in time.
        return (java.util.Calendar)time.clone();
    }

    /** Returns the start time */
    public java.util.Calendar getStartTime() {
        // Computed once and cached; later calls return the same instance, so a caller that
        // modifies it also shifts getEndTime if that has not been computed yet.
        if (startTime == null) {
            startTime = (java.util.Calendar)time.clone();
            switch (type) {
                case MONTH:
                    // Start: first day of month (00:00:00.000):
                    CalendarUtil.resetTimeOfDay(startTime);
                    startTime.set(java.util.Calendar.DAY_OF_MONTH, 1);
                    break;
                case WEEK:
                    // Start:  first day of week (00:00:00.000):
                    CalendarUtil.resetTimeOfDay(startTime);
                    // Uses the calendar's locale-dependent first day of week, so a WEEK column's
                    // start differs between locales with the same time.
                    startTime.set(java.util.Calendar.DAY_OF_WEEK, startTime.getFirstDayOfWeek());
                    break;
                case DAY:
                    // Start: start of day:
                    CalendarUtil.resetTimeOfDay(startTime);
                    break;
                case HOUR:
                    // Start: exact hour:
                    startTime.set(java.util.Calendar.MINUTE, 0);
                    startTime.set(java.util.Calendar.SECOND, 0);
                    break;
                default:
                    throw new AssertionError("Unreachable");
            }
        }
        return startTime;
    }

    /** Returns the end time */
    public java.util.Calendar getEndTime() {
        if (endTime == null) {
            // Built from getStartTime, so the end is always the aligned start plus one unit and is
            // exclusive.
            endTime = (java.util.Calendar)getStartTime().clone();
            switch (type) {
                case MONTH:
                    // End: exactly month later:
                    endTime.add(java.util.Calendar.MONTH, 1);
                    break;
                case WEEK:
                    // End: exactly one week later:
                    endTime.add(java.util.Calendar.DAY_OF_YEAR, 7);
                    break;
                case DAY:
                    // End: exactly one day later:
                    endTime.add(java.util.Calendar.DAY_OF_YEAR, 1);
                    break;
                case HOUR:
                    // End: exactly one 60 minutes later:
                    endTime.add(java.util.Calendar.HOUR_OF_DAY, 1);
                    break;
                default:
                    throw new AssertionError("Unreachable: " + type);
            }
        }
        return endTime;
    }

    /**
     * Returns true if the given ViewColumn is at the same point in time as this ViewColumn.
     * "At the same point in time" means: If the interval of this ViewColumn falls into the
     * interval pointed to by the other ViewColumn with respect to the compareType.
     * Example: In day mode, any of the ViewColumn representing a day in the week
     * returns true when compared to a ViewColumn of type WEEK (with type == compareType)
     * whose column points to that week.
     */
    public boolean isSame(ViewColumn otherColumn, ViewColumnHeader.Type compareType) {
        // Compares the raw calendar fields of both column times, not their start or end times.
        boolean sameYear = time.get(java.util.Calendar.YEAR) == otherColumn.time.get(java.util.Calendar.YEAR);
        boolean sameMonth = time.get(java.util.Calendar.MONTH) == otherColumn.time.get(java.util.Calendar.MONTH);
        boolean sameWeek = time.get(java.util.Calendar.WEEK_OF_YEAR) == otherColumn.time.get(java.util.Calendar.WEEK_OF_YEAR);
        boolean sameDay = time.get(java.util.Calendar.DAY_OF_MONTH) == otherColumn.time.get(java.util.Calendar.DAY_OF_MONTH);
        boolean sameHour = time.get(java.util.Calendar.HOUR_OF_DAY) == otherColumn.time.get(java.util.Calendar.HOUR_OF_DAY);

        switch (compareType) {
            case MONTH:
                return sameYear && sameMonth;
            case WEEK:
                // WEEK compares week number alone, so week 2 of two different years counts as the
                // same.
                return sameWeek;
            case DAY:
                return sameYear && sameMonth && sameDay;
            case HOUR:
                return sameYear && sameMonth && sameDay && sameHour;
            default:
                throw new AssertionError("Unexpected ViewColumn type: " + compareType);
        }
    }

    /** Computes the minimum width of this ViewColumn */
    public int computeMinimumWidth(FontRenderContext frc) {

        String text;
        if (view.isDayMode()) {
            // Maximum typical text
            text = "00\u00B0\u00B0";
        } else {
            // Maximum typical text
            text = "Ww";
        }

        return (int)Math.round(view.getHeaderFont().getStringBounds(text, frc).getWidth() + 4);
    }

    /** Layout me (set position and size) */
    public void layout(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Returns my X coordinate within the view */
    public int getX() {
        return x;
    }

    /** Returns my Y coordinate within the view */
    public int getY() {
        return y;
    }

    /** Returns my width */
    public int getWidth() {
        return width;
    }

    /** Returns my height */
    public int getHeight() {
        return height;
    }

    /** Paints my background */
    public void paintBackground(Graphics g) {
        // Skips columns entirely outside the clip area to save the color and holiday lookups.
        if (!g.hitClip(x, y, width, height)) {
            return; // Nothing to do
        }

        Color highlightColor = null;
        // Only the first match colors the column: now wins over holiday, and holiday over weekend.
        if (isNowColumn(time, type)) {
            highlightColor = view.getNowColor();
        } else if (isHolidayColumn(time, type, view.getAppSession(), view)) {
            highlightColor = view.getHolidayColor();
        } else if (isWeekendColumn(time, type)) {
            highlightColor = view.getWeekendColor();
        }

        if (highlightColor != null) {
            g.setColor(highlightColor);
            PrintUtil.fillRect(g, x, y, width, height);
        }
    }

    /** Paints my foreground */
    public void paintForeground(Graphics g) {
        if (!g.hitClip(x, y, width, height)) {
            return; // Nothing to do
        }

        g.setColor(view.getLineColor());
        PrintUtil.drawRect(g, x, y, width, height);
    }

    /** Returns true if the given column time represents "now" according to the given type */
    public static boolean isNowColumn(java.util.Calendar columnTime, ViewColumnHeader.Type type) {
        // MONTH and WEEK columns are never highlighted as now.
        return (ViewColumnHeader.Type.DAY.equals(type) && isToday(columnTime))
            || (ViewColumnHeader.Type.HOUR.equals(type) && isCurrentHour(columnTime));
    }

    /** Returns true if the given time represents the current (system) day */
    public static boolean isToday(java.util.Calendar time) {
        return CalendarUtil.isSameDay(new GregorianCalendar(), time);
    }

    /** Returns true if the given time represents the current (system) hour */
    public static boolean isCurrentHour(java.util.Calendar time) {
        return CalendarUtil.isSameHour(new GregorianCalendar(), time);
    }

    /** Returns true if the given column time represents a weekend day according to the given type */
    public static boolean isWeekendColumn(java.util.Calendar columnTime, ViewColumnHeader.Type type) {
        // Only DAY and HOUR columns can be highlighted as weekend; for HOUR the weekday of the
        // hour counts.
        return (ViewColumnHeader.Type.DAY.equals(type) || ViewColumnHeader.Type.HOUR.equals(type)) && isWeekend(columnTime);
    }

    /** Returns true if the given column time represents a holiday according to the given type */
    public static boolean isHolidayColumn(java.util.Calendar columnTime, ViewColumnHeader.Type type, ApplicationSession appSession, CalendarView view) {
        return (ViewColumnHeader.Type.DAY.equals(type) || ViewColumnHeader.Type.HOUR.equals(type)) && isHoliday(columnTime, appSession, view);
    }

    /** Returns true if the given time is a holiday in the holiday calendar of the view's asset domain */
    public static boolean isHoliday(java.util.Calendar calendar, com.evtator.client.support.application.ApplicationSession appSession, CalendarView asset) {
        com.evtator.model.corpus.impl.DomainAccess dattr = asset.getAssetDomainAccess();
        // Builds a table filter for the view's asset domain access on every call, which is done
        // again per painted column.
        FilteredCachedTables fct = com.evtator.client.support.application.ApplicationSession.getSession().getFilteredCachedTableGenerator(
                new DomainAccess[] {asset.getAssetDomainAccess()}, true, false);

        HolidayCalendar calendarItemHoliday
            = appSession.getCachedTables().getHolidayCalendarUtil(fct).getByDate(calendar.getTime());

        // Any calendar entry found for that date marks it as a holiday.
        return calendarItemHoliday != null;

    }

    /** Returns true if the given time represents weekend (Saturday or Sunday) */
    public static boolean isWeekend(java.util.Calendar calendar) {
        // DAY_OF_WEEK is fixed to the Calendar constants, so this does not depend on locale.
        return (calendar.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY)
               || (calendar.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY);

    }
}
