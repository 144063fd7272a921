package com.evtator.client.support.schedule;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.print.PrintUtil;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Column header for a view, e.g. V for February.
 */
public class ViewColumnHeader {
    /** The type */
    public enum Type {
        MONTH,
        WEEK,
        DAY,
        HOUR,
    }
    /** The view it belongs to */
    private CalendarView view;
    /** The type. */
    private Type type;
    /** True if this is a leaf in the calendar tree (no more sub columns) */
    private boolean isLeaf;
    /** Columns belonging to this column */
    private ViewColumn[] subColumns;
    /** Time, time for all subColumns is boud to this type */
    private java.util.Calendar time;
    /** X coordinate relative to the top (window) component */
    private int x;
    /** Y coordinate relative to the top (window) component */
    private int y;
    /** Width of this leafed column */
    private int width;
    /** Height of this leafed column */
    private int height;
    /** Description */
    private String description;

    /** DayModes */
    public enum DayMode {
        ALL,
        DAY_OF_MONTH,
        WEEK_DAY
    };

    /** dayMode mode. */
    private DayMode dayMode = DayMode.DAY_OF_MONTH;

    /** Creates a new ViewColumnHeader */
    public ViewColumnHeader(CalendarView view, Type type, boolean isLeaf, ViewColumn[] subColumns) {
        this.view = view;
        this.type = type;
        this.isLeaf = isLeaf;
        // Rejects null and empty arrays because the header takes its time and its start and end
        // from the first and last sub column.
        if (subColumns == null) {
            throw new IllegalArgumentException("subColumns must not be null");
        }
        if (subColumns.length == 0) {
            throw new IllegalArgumentException("subColumns must not be empty");
        }
        // All text and highlighting of the header is based on the first sub column's time.
        this.time = subColumns[0].getTime();
        this.subColumns = subColumns;
    }

    /**
     * Sets day mode.
     *
     * @param dayMode the day mode
     */
    public void setDayMode(DayMode dayMode) {
        this.dayMode = dayMode;
    }

    /** Returns the type of this ViewColumnHeader */
    public Type getType() {
        return type;
    }

    /** Returns the column covered by this VIewColumnHeader */
    public ViewColumn[] getColumns() {
        return subColumns;
    }

    /** Returns the start time covered by this ViewColumnHeader */
    public java.util.Calendar getStartTime() {
        // Assumes the sub columns are in time order, so the first gives the start and the last
        // gives the end.
        return subColumns[0].getStartTime();
    }

    /** Returns the end time covered by this ViewColumnHeader */
    public java.util.Calendar getEndTime() {
        return subColumns[subColumns.length - 1].getEndTime();
    }

    /** Returns my description */
    public String getDescription() {
        // Computed once and cached; changing the day mode afterwards does not change an already
        // built description.
        if (description == null) {
            ApplicationSession appSession = view.getAppSession();
            switch (type) {
                case MONTH: {
                    String year = "" + time.get(java.util.Calendar.YEAR);
                    // Calendar.MONTH is zero-based, matching the index into getMonths.
                    String month = new java.text.DateFormatSymbols(appSession.getLocale()).getMonths()[(time.get(java.util.Calendar.MONTH))];
                    description = appSession.getLocalizedString("calendar-month", year, month);
                    break;
                }
                case WEEK:
                    description = appSession.getLocalizedString("calendar-week", time.get(java.util.Calendar.WEEK_OF_YEAR));
                    break;
                case DAY: {
                    int dayOfMonth = time.get(java.util.Calendar.DAY_OF_MONTH);
                    String dayOfMonthStr = "" + dayOfMonth;
                    String weekDayStr = new java.text.DateFormatSymbols(appSession.getLocale()).
                         getShortWeekdays()[(time.get(java.util.Calendar.DAY_OF_WEEK))];
                    weekDayStr = weekDayStr.substring(0, Math.min(2, weekDayStr.length()));

                    switch (dayMode) {
                        case ALL:
                            description = appSession.getLocalizedString("calendar-day", dayOfMonthStr, weekDayStr);
                            break;
                        case WEEK_DAY:
                            description = weekDayStr;
                            break;
                        default: // case DAY_OF_MONTH
                            description = dayOfMonthStr;
                            break;
                    }

                    break;
                }
                case HOUR: {
                    int hourOfDay = time.get(java.util.Calendar.HOUR_OF_DAY);
                    // Same hour label format whose width computeMinimumWidth allows for.
                    String hourOfDayStr = hourOfDay + "\u00B0\u00B0";
                    description = hourOfDayStr;
                    break;
                }
                default:
                    throw new IllegalStateException("Unreachable");
            }
        }
        return description;
    }

    /** Layout */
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

    /** Paints me
     *
     * @param bgColor The caller's background color
     */
    public void paint(Graphics g, Color bgColor) {
        if (!g.hitClip(x, y, width, height)) {
            return;
        }

        // Paint fully opaque background:
        g.setColor(bgColor);
        // The fourth argument is height, as in the other calls here.
        PrintUtil.fillRectInner(g, x, y, width, height);

        // Highlight me, if necessary:
        Color highlightColor = null;
        // The now color is used for leaf headers only; holiday and weekend apply to any DAY or
        // HOUR header.
        if (isLeaf && ViewColumn.isNowColumn(time, type)) {
            highlightColor = view.getNowColor();
        } else if (ViewColumn.isHolidayColumn(time, type, view.getAppSession(), view)) {
            highlightColor = view.getHolidayColor();
        } else if (ViewColumn.isWeekendColumn(time, type)) {
            highlightColor = view.getWeekendColor();
        }

        if (highlightColor != null) {
            g.setColor(highlightColor);
            PrintUtil.fillRect(g, x, y, width, height);
        }

        // Static part: Lines
        g.setColor(view.getLineColor());
        PrintUtil.drawRect(g, x, y, width, height);

        // Overlay: Text
        g.setColor(view.getTextColor());
        g.setFont(view.getHeaderFont());
        int ascent = g.getFontMetrics().getAscent();
        // Text is inset by the text gap on the left and top, and the width available to it is
        // reduced by the gap on both sides.
        PrintUtil.drawStringFit(g, getDescription(),
                x + view.getTextGap(), y + ascent + view.getTextGap(), width - 2 * view.getTextGap());
    }

}
