/*
 * Lays out and paints a schedule grid in which each item of a CalendarViewItemContainer is one
 * horizontal band and time is split into leaf columns of hours or days, with grouped header rows
 * above them. Setting the container or the mode runs setup, which computes the items' date bounds,
 * aligns the shared firstCellDate to the page start for the mode and rebuilds columns and headers.
 * setSize then picks a column width and layout positions headers, items and columns, after which
 * paintHeader and paintBody draw them. dateToX, getHeaderAt and getScheduleStepItemAt map between
 * dates, pixels and items. Sizing, painting and hit tests read viewColumns and header, so
 * setViewItemContainer must run before them.
 */
package com.evtator.client.support.schedule;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.model.corpus.impl.DomainAccess;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Schedule view supports day, week, month and all mode.
 */
public class CalendarView {

    private static Logger logger = Logger.getLogger(CalendarView.class.getName());

    public static final int GAP = 8; // vertical white space between drawn items
    public static final int TEXT_GAP = 2;  // distance of texts from rules, border etc.

    /**
     * Each constant carries a string key so a mode can be stored as text and found again through
     * getValueFromKey.
     */
    public enum Mode {

        CALENDAR_VIEW_DAY("day"),
        CALENDAR_VIEW_WEEK("week"),
        CALENDAR_VIEW_MONTH("month"),
        CALENDAR_VIEW_ALL("all");

        public final String key;

        Mode(String key) {
            this.key = key;
        }

        /**
         * Linear search over the constants comparing keys. A null key throws
         * IllegalArgumentException and an unknown key returns null, so "week" gives
         * CALENDAR_VIEW_WEEK while "year" gives null.
         */
        public static Mode getValueFromKey(String key) {
            if(key == null) {
                throw new IllegalArgumentException("Can't convert key: " + key);
            }
            Mode[] consts = Mode.class.getEnumConstants();
            for(int ii = 0; ii < consts.length; ii++) {
                if(consts[ii].key.equals(key)) {
                    return consts[ii];
                }
            }
            return null;
        }
    }

    /**
     * Used when no font was set through setHeaderFont. getHeaderRowHeight always measures this
     * constant, even when another header font is set.
     */
    private static final Font HEADER_FONT = new Font("Dialog", Font.BOLD, 11);
    private static final Font BODY_FONT = new Font("Dialog", Font.PLAIN, 11);

    private ApplicationSession appSession;

    private CalendarViewItemContainer viewItemContainer; // root node

    /**
     * firstCellDate is the start of the first leaf column. It is at midnight for day, week and
     * month pages, but in all mode it carries the time of day of the earliest item.
     */
    private Mode mode;
    private boolean isDayModePref;
    private java.util.Calendar firstCellDate;
    /**
     * Earliest start and latest end of the items, refreshed by every setup; all-mode column count
     * and isDayMode depend on them.
     */
    private Date minDate;
    private Date maxDate;

    /**
     * Leaf columns in left-to-right order: 24 hour columns in day mode, otherwise one column per
     * day. The index passed to getColumnWidth refers to this array.
     */
    private ViewColumn[] viewColumns;
    /**
     * Header rows from top to bottom; each row holds headers that cover consecutive runs of the
     * leaf columns.
     */
    private ViewColumnHeader[] header[];

    /**
     * The three flags are changed only through setters that rebuild the columns and drop the
     * cached size; items read them through the getters.
     */
    private boolean showTargetDate = true;
    private boolean showDeadlineDate = true;
    private boolean showActualDate = true;

    private Dimension minimumSize;  // inclusive bodyHeight
    private int columnWidth;        // currently all the same
    /**
     * Full body width, always columnWidth times getColumnCount after setSize.
     */
    private int width;
    /**
     * Sum of all item heights, recomputed by every layout call.
     */
    private int bodyHeight;
    /**
     * Minimum leaf width times column count plus one, stored as a side effect of
     * computeColumnWidth.
     */
    private int minimumWidth;

    // Colors
    private Color bgColor = Colors.getBackground();
    /**
     * Defaults follow the look and feel; the constructor that takes a background recomputes all of
     * these except the two selection colors.
     */
    private Color lineColor = Colors.getForeground(10);
    private Color holidayColor = Colors.getLookAndFeelColor(new Color(141, 255, 141));
    private Color weekendColor = Colors.getLookAndFeelColor(new Color(191, 191, 191));
    private Color nowColor = Colors.getLookAndFeelColor(new Color(255, 0, 0));
    private Color selectionBgColor = Colors.getListSelectionBackground();
    private Color selectionFgColor = Colors.getListSelectionForeground();
    private Color textColor = Colors.getForeground(3);

    // Fonts
    private Font bodyFont;
    private Font headerFont;

    /**
     * Only read when a fresh calendar is created for firstCellDate, so it must be set before
     * setViewItemContainer or setMode to affect the page. dateToX and isDayMode build calendars in
     * the default zone.
     */
    private TimeZone timezone;

    /**
     * Only stored and handed out here, for use by items or columns.
     */
    private DomainAccess assetDomainAccess;

    /**
     * Builds no columns; nothing can be laid out or painted until setViewItemContainer has run.
     */
    public CalendarView(ApplicationSession appSession, Mode mode, boolean isDayModePref) {
        this.appSession = appSession;
        this.mode = mode;
        this.isDayModePref = isDayModePref;
    }

    /**
     * Line, holiday, weekend, now and text colors are derived against the given background; the
     * selection colors keep their look-and-feel defaults.
     */
    public CalendarView(ApplicationSession appSession, Mode mode, Color bgColor, boolean isDayModePref) {
        this(appSession, mode, isDayModePref);
        this.bgColor = bgColor;
        lineColor = Colors.getForeground(bgColor, 10);
        holidayColor = Colors.getLookAndFeelColor(bgColor, new Color(200, 255, 200));
        weekendColor = Colors.getLookAndFeelColor(bgColor, new Color(191, 191, 191));
        nowColor = Colors.getLookAndFeelColor(bgColor, new Color(255, 0, 0));
        textColor = Colors.getForeground(bgColor, 3);
    }

    /**
     * Each call resets the page to today at midnight in the configured zone, or the default zone,
     * before setup aligns it to the mode.
     */
    public void setViewItemContainer(CalendarViewItemContainer viewItemContainer) {
        this.viewItemContainer = viewItemContainer;

        if(timezone != null) {
            firstCellDate = new GregorianCalendar(timezone);
        } else {
            firstCellDate = new GregorianCalendar();
        }

        CalendarUtil.resetTimeOfDay(firstCellDate);
        setup();
        logger.info("CalendarView: " + viewItemContainer.getItemCount() + " items.");
    }

    public CalendarViewItemContainer getViewItemContainer() {
        return viewItemContainer;
    }

    /**
     * setup aligns firstCellDate in place for week and month mode, creates a new calendar for all
     * mode and leaves it unchanged for day mode. It then rebuilds viewColumns and header from that
     * start.
     */
    private void setup() {
        if(viewItemContainer == null) { // allow that viewItemContainer is not set yet
            return;
        }

        Date[] dateBounds = getDateBounds();

        minDate = dateBounds[0];
        maxDate = dateBounds[1];

        switch(mode) {
            case CALENDAR_VIEW_WEEK:
                // Moves to the first day of the same week, for example a Thursday becomes the
                // Monday before it when Monday is the first day of the week. Because this mutates
                // the calendar, a Calendar passed to setMode or obtained from getStartDate is
                // changed too.
                firstCellDate.set(Calendar.DAY_OF_WEEK, firstCellDate.getFirstDayOfWeek());
                break;
            case CALENDAR_VIEW_MONTH:
                firstCellDate.set(Calendar.DAY_OF_MONTH, 1);
                break;
            // A new calendar is created so the current one is not changed, and it starts at the
            // exact time of minDate.
            case CALENDAR_VIEW_ALL: {
                if(timezone != null) {
                    firstCellDate = new GregorianCalendar(timezone);
                } else {
                    firstCellDate = new GregorianCalendar();
                }
                firstCellDate.setTime(minDate);
                // start one day before the earliest item
                if(!isDayMode()) {
                    // Moves the start one day earlier so a blank day column precedes the earliest
                    // item; getColumnCount adds days to match.
                    firstCellDate.add(Calendar.DAY_OF_YEAR, -1 + 0);
                }
                break;
            }
            default:
                break;
        }
        this.createViewColumns();
    }

    public ApplicationSession getAppSession() {
        return appSession;
    }

    /**
     * getDateBounds always fills both dates, with the current time when there are no items, so
     * this is false only before the first setup.
     */
    public boolean isAllModePossible() {
        return minDate != null && maxDate != null;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Returns the live calendar rather than a copy; changing it moves the view only after the next
     * setup.
     */
    public Calendar getStartDate() {
        return firstCellDate;
    }

    /**
     * Reuses the current start calendar, which setup then realigns for the new mode.
     */
    public void setMode(Mode mode) {
        setMode(mode, firstCellDate);
    }

    /**
     * ALL is refused, with a warning and no state change, while no bounds exist. A given start
     * calendar is used directly and later mutated by setup; a null start means today at midnight.
     */
    public void setMode(Mode mode, Calendar startDate) {
        if(!isAllModePossible() && Mode.CALENDAR_VIEW_ALL.equals(mode)) {
            logger.warning("Switch to view mode 'all' not possible");
            return;
        }

        this.mode = mode;
        if(startDate != null) {
            firstCellDate = startDate;
        } else {
            if(timezone != null) {
                firstCellDate = new GregorianCalendar(timezone);
            } else {
                firstCellDate = new GregorianCalendar();
            }
            CalendarUtil.resetTimeOfDay(firstCellDate);
        }
        setup();
    }

    /**
     * Moves the page by count days, weeks or months, so changePage(-1) in week mode goes back
     * seven days. In all mode nothing changes and no rebuild happens.
     */
    public void changePage(int count) {
        switch(mode) {
            case CALENDAR_VIEW_DAY:
                firstCellDate.add(Calendar.DAY_OF_YEAR, count);
                break;
            case CALENDAR_VIEW_WEEK:
                firstCellDate.add(Calendar.WEEK_OF_YEAR, count);
                break;
            case CALENDAR_VIEW_MONTH:
                firstCellDate.add(Calendar.MONTH, count);
                break;
            default:
                return;
        }
        setup();
    }

    /**
     * Rebuilds the columns and drops the cached size so the next getMinimumSize call reflects the
     * changed flag.
     */
    public void setShowTargetDate(boolean flag) {
        showTargetDate = flag;
        this.setup();
        this.invalidate();
    }

    public void setShowDeadlineDate(boolean flag) {
        showDeadlineDate = flag;
        this.setup();
        this.invalidate();
    }

    public void setShowActualDate(boolean flag) {
        showActualDate = flag;
        this.setup();
        this.invalidate();
    }

    /**
     * Returns all constants in declaration order: day, week, month, all.
     */
    public static Mode[] getModes() {
        return Mode.class.getEnumConstants();
    }


    /**
     * Get the latest and the earliest date (start or enddate) of viewItems.
     *
     * @return array of earliest and latest date
     */
    private Date[] getDateBounds() {

        // Items with a null start or end are skipped for that bound. A missing bound falls back to
        // the current time. If the earliest start lies after the latest end, the two are swapped;
        // for example, items with only future start dates and no end dates give min = now and max
        // = the earliest future start.
        Date minDate = null;
        Date maxDate = null;
        final Date[] result = new Date[2];

        for(int i = 0; i < viewItemContainer.getItemCount(); i++) {
            Date startDate = viewItemContainer.get(i).getStartDate();
            Date endDate = viewItemContainer.get(i).getEndDate();

            if(startDate != null && (minDate == null || startDate.before(minDate))) {
                minDate = startDate;
            }
            if(endDate != null && (maxDate == null || endDate.after(maxDate))) {
                maxDate = endDate;
            }
        }
        if(minDate == null) { // no items
            minDate = new Date();
        }
        if(maxDate == null) { // no items
            maxDate = new Date();
        }
        if(minDate.after(maxDate)) { // no proper end date for items
            Date tmp = minDate;
            minDate = maxDate;
            maxDate = tmp;
        }

        result[0] = minDate;
        result[1] = maxDate;
        return result;
    }

    /**
     * Get number of leaf columns.
     *
     * @return number of leaf columns
     */
    public int getColumnCount() {
        // Month mode always has 31 columns starting on day 1, so a 28-day February runs from
        // February 1 through March 3.
        switch(mode) {
            case CALENDAR_VIEW_DAY:
                return 24; 
            case CALENDAR_VIEW_WEEK:
                return 7; 
            case CALENDAR_VIEW_MONTH:
                return 31; 
            case CALENDAR_VIEW_ALL:
                if(this.isDayMode()) {
                    return 24;
                } else {
                    // Counts whole days since the epoch by integer division of the millisecond
                    // values. Adding 3 covers both ends inclusively plus a day before and after.
                    // For example, days 10 and 12 give 12 - 10 + 3 = 5 columns. The result is kept
                    // between 1 and 5000.
                    final int daySeconds = 24 * 60 * 60;
                    long minDateDay = minDate.getTime() / 1000 / daySeconds;
                    long maxDateDay = maxDate.getTime() / 1000 / daySeconds;
                    long dayCount = maxDateDay - minDateDay + 3;
                    if(dayCount < 1) {
                        dayCount = 1;
                    }
                    if(dayCount > 5000) {
                        logger.severe("Column count exceeds maximum of 5000. Schedule will be cut off");
                        dayCount = 5000;
                    }
                    return (int) dayCount;
                }
            default:
                throw new AssertionError("Unreachable");
        }
    }

    /**
     * All mode counts as day mode when the earliest and latest dates fall on the same calendar day
     * in the default zone. In that case a single-day range shows 24 hour columns instead of day
     * columns. In all mode it reads minDate, so it needs a prior setup.
     */
    public boolean isDayMode() {
        if(mode.equals(Mode.CALENDAR_VIEW_DAY)) { // day mode
            return true;
        } else if(!mode.equals(Mode.CALENDAR_VIEW_ALL)) {
            return false;
        } else {
            Calendar firstDate = new GregorianCalendar();
            firstDate.setTime(minDate);

            Calendar lastDate = new GregorianCalendar();
            lastDate.setTime(maxDate);

            return CalendarUtil.isSameDay(firstDate, lastDate);
        }
    }


    /** @return true, if actual dates are shown in view. */
    public boolean getShowActualDate() {
        return showActualDate;
    }

    /** @return true, if target date is shown in view. */
    public boolean getShowTargetDate() {
        return showTargetDate;
    }

    /** @return true, if deadline date is shown in view. */
    public boolean getShowDeadlineDate() {
        return showDeadlineDate;
    }

    /**
     * The width comes from the ViewColumn's last layout, not from columnWidth directly.
     */
    public int getColumnWidth(int col) {
        return viewColumns[col].getWidth();
    }

    public Color getLineColor() {
        return lineColor;
    }

    public Color getHolidayColor() {
        return holidayColor;
    }

    public Color getWeekendColor() {
        return weekendColor;
    }

    public Color getNowColor() {
        return nowColor;
    }

    public Color getSelectionBgColor() {
        return selectionBgColor;
    }

    public Color getSelectionFgColor() {
        return selectionFgColor;
    }

    public Color getTextColor() {
        return textColor;
    }


    public void setSelectionBgColor(Color color) {
        selectionBgColor = color;
    }

    public void setSelectionFgColor(Color color) {
        selectionFgColor = color;
    }

    /**
     * Measures "Ag" to get the full line height, then adds 4 pixels of padding and rounds; a line
     * height of 13.0 gives 17.
     */
    public int getHeaderRowHeight(FontRenderContext frc) {
        LineMetrics lm = HEADER_FONT.getLineMetrics("Ag", frc);
        return Math.round(lm.getHeight() + 4);
    }

    /**
     * Splits the requested width evenly by integer division but never goes below the first
     * column's minimum width. With 24 columns and a minimum of 20, a request of 700 gives 29,
     * while 300 gives 20 and a total width of 480, which is wider than requested. It also stores
     * minimumWidth.
     */
    private int computeColumnWidth(int requestedWidth, FontRenderContext frc) {
        int minLeafWidth = viewColumns[0].computeMinimumWidth(frc);
        minimumWidth = minLeafWidth * getColumnCount() + 1; // leaf sum
        return Math.max(minLeafWidth, requestedWidth / getColumnCount());
    }

    /**
     * Constant 14 pixels whatever the font context.
     */
    public int getViewItemRowHeight(FontRenderContext frc) {
        return 14; // fixed row height
    }


    /**
     * Creates the date columns and their headers.
     */
    private void createViewColumns() {
        // Day mode gets 24 hour leaves below day, week and month rows; otherwise one leaf per day
        // below two day rows, week and month.
        if(this.isDayMode()) {

            ViewColumn[] hourColumns = new ViewColumn[24]; // leaves
            // A copy is advanced so that firstCellDate stays at the page start, and each column
            // gets its own clone so no two columns share a calendar.
            Calendar tmpCalendar = (GregorianCalendar) firstCellDate.clone();

            for(int i = 0; i < 24; i++) { // SUPPRESS CHECKSTYLE MagicNumber
                hourColumns[i] = new ViewColumn(this, ViewColumnHeader.Type.HOUR, (Calendar) tmpCalendar.clone());
                tmpCalendar.add(Calendar.HOUR_OF_DAY, 1);
            }

            viewColumns = hourColumns;

            ViewColumnHeader[] hourHeaders = this.createHeaders(hourColumns, ViewColumnHeader.Type.HOUR, true);
            ViewColumnHeader[] dayHeaders = this.createHeaders(hourColumns, ViewColumnHeader.Type.DAY, false);

            // In day mode a single day spans all hour columns, so its header uses the ALL format.
            for(int i = 0; i < dayHeaders.length; i++) {
                dayHeaders[i].setDayMode(ViewColumnHeader.DayMode.ALL);
            }

            ViewColumnHeader[] weekHeaders = this.createHeaders(hourColumns, ViewColumnHeader.Type.WEEK, false);
            ViewColumnHeader[] monthHeaders = this.createHeaders(hourColumns, ViewColumnHeader.Type.MONTH, false);

            // Row order sets vertical position in layout and the search order in getHeaderAt:
            // month at the top and hours at the bottom.
            header = new ViewColumnHeader[][] {monthHeaders, weekHeaders, dayHeaders, hourHeaders};
        } else {
            // The count follows getColumnCount, so month mode steps 31 days even across a month
            // end.
            ViewColumn[] dayColumns = new ViewColumn[getColumnCount()]; // leaves
            Calendar tmpCalendar = (GregorianCalendar) firstCellDate.clone();

            for(int i = 0; i < dayColumns.length; i++) {
                dayColumns[i] = new ViewColumn(this, ViewColumnHeader.Type.DAY, (Calendar) tmpCalendar.clone());
                tmpCalendar.add(Calendar.DATE, 1);
            }

            viewColumns = dayColumns;

            // Two separate leaf rows over the same day columns, one labelled by weekday and one by
            // day of month; each needs its own objects because each header keeps its own layout.
            ViewColumnHeader[] dayHeaders = this.createHeaders(dayColumns, ViewColumnHeader.Type.DAY, true);

            for(int i = 0; i < dayHeaders.length; i++) {
                dayHeaders[i].setDayMode(ViewColumnHeader.DayMode.WEEK_DAY);
            }

            ViewColumnHeader[] dayHeaders2 = this.createHeaders(dayColumns, ViewColumnHeader.Type.DAY, true);

            for(int i = 0; i < dayHeaders2.length; i++) {
                dayHeaders2[i].setDayMode(ViewColumnHeader.DayMode.DAY_OF_MONTH);
            }

            ViewColumnHeader[] weekHeaders = this.createHeaders(dayColumns, ViewColumnHeader.Type.WEEK, false);
            ViewColumnHeader[] monthHeaders = this.createHeaders(dayColumns, ViewColumnHeader.Type.MONTH, false);

            // header rows ordered from top level (month) down to the leaf rows
            header = new ViewColumnHeader[][] {monthHeaders, weekHeaders, dayHeaders2, dayHeaders};
        }
    }


    /**
     * Create aggregated array of headers for one level.
     *
     * @param subColumns leaf columns to group
     * @param type header type used for grouping
     * @param isLeaf true for a leaf header row
     * @return headers of this level
     */
    private ViewColumnHeader[] createHeaders(ViewColumn[] subColumns, ViewColumnHeader.Type type, boolean isLeaf) {
        // Groups consecutive columns into runs in which every column isSame as the run's first for
        // the given type, and makes one header per run. For example, 31 day columns from February
        // 1 grouped by MONTH give a February header with 28 children and a March header with 3. An
        // empty input gives an empty array.
        int startI = 0;

        List<ViewColumnHeader> headerList = new ArrayList<>();
        for(; startI < subColumns.length;) {
            int endI = startI + 1;

            // The empty loop body only advances endI to the end of the current run.
            for(; endI < subColumns.length && subColumns[startI].isSame(subColumns[endI], type); endI++);

            int childCount = endI - startI;
            ViewColumn[] children = new ViewColumn[childCount];

            for(int i = 0; i < childCount; i++) {
                children[i] = subColumns[startI + i];
            }
            ViewColumnHeader header = new ViewColumnHeader(this, type, isLeaf, children);
            headerList.add(header);

            startI = endI;
        }

        return headerList.toArray(new ViewColumnHeader[headerList.size()]);
    }


    /** call invalidate() whenever any event changes the required minimum size. */
    public void invalidate() {
        // Clearing the cache makes the next getMinimumSize recompute from the current columns and
        // items; layout also calls this at its end.
        minimumSize = null;
    }

    /**
     * Minimum width computed by the last sizing.
     */
    public int getMinimumWidth() {
        return minimumWidth;
    }

    /**
     * Width uses the same minimum-leaf formula as computeColumnWidth. Height sums each item's
     * calcHeight at indent 0 and leaves out the header rows. The result is cached until
     * invalidate.
     */
    public Dimension getMinimumSize(FontRenderContext frc) {
        if(minimumSize == null) {
            int mWidth = viewColumns[0].computeMinimumWidth(frc) * getColumnCount() + 1; // sum of leaves
            int height = 0;

            for(int i = 0; i < viewItemContainer.getItemCount(); i++) {
                height += viewItemContainer.get(i).calcHeight(frc, 0);
            }
            minimumSize = new Dimension(mWidth, height);
        }
        return minimumSize;
    }

    public Dimension getPreferredSize(FontRenderContext frc) {
        return getMinimumSize(frc);
    }

    public Dimension getMaximumSize(FontRenderContext frc) {
        // Unbounded in both directions, so a container may stretch the view freely.
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Both column layouts build four header rows, so this is four row heights.
     */
    public int getHeaderHeight(FontRenderContext frc) {
        return header.length * getHeaderRowHeight(frc);
    }


    public void setSize(int requestedWidth, int h, FontRenderContext frc) {
        // a non-positive height is ignored
        columnWidth = this.computeColumnWidth(requestedWidth, frc);
        width = columnWidth * this.getColumnCount();
        // The height stored here is replaced by the sum of item heights that layout computes.
        if(h > 0) {
            bodyHeight = h;
        }

        layout(frc, width);

    }


    /**
     * Header rows are stacked from y = 0 in header coordinates, while items and columns start
     * again at y = 0 in body coordinates. The width argument goes only to the items.
     */
    public void layout(FontRenderContext frc, int width) {

        int y = 0;

        for(int row = 0; row < header.length; row++) {
            ViewColumnHeader[] rowHeaders = header[row];
            int x = 0;

            for(int i = 0; i < rowHeaders.length; i++) {
                // Deriving width from the child count keeps header edges on leaf edges; three
                // children at 29 pixels give 87.
                int headerWidth = rowHeaders[i].getColumns().length * columnWidth;

                rowHeaders[i].layout(x, y, headerWidth, getHeaderRowHeight(frc));
                x += headerWidth;
            }
            y += getHeaderRowHeight(frc);
        }

        // Cumulate the heights.
        layoutViewItems(0, frc, width);
        // Items must be laid out first because their heights are read here; the column height
        // below is this sum.
        bodyHeight = 0;

        for(int row = 0; row < viewItemContainer.getItemCount(); row++) {
            bodyHeight += viewItemContainer.get(row).getHeight();
        }

        int columnY = 0;
        int columnHeight = bodyHeight - columnY;
        int x = 0;

        for(int i = 0; i < viewColumns.length; i++) {
            viewColumns[i].layout(x, columnY, columnWidth, columnHeight);

            x += columnWidth;
        }
        // The cached minimum size is cleared because new item heights may change it.
        this.invalidate();
    }

    /**
     * Places items top-down; each item is laid out before its height is read, so heights 14, 28
     * and 14 give tops 0, 14 and 42.
     */
    private void layoutViewItems(int y, FontRenderContext frc, int width) {

        int count = viewItemContainer.getItemCount();
        int yy = y;

        for(int i = 0; i < count; i++) {
            CalendarViewItem item = viewItemContainer.get(i);

            item.layout(yy, frc, width);
            yy += item.getHeight();
        }
    }

    public int getGap() {
        return GAP;
    }

    public int getTextGap() {
        return TEXT_GAP;
    }

    public int getWidth() {
        return width;
    }

    public int getBodyHeight() {
        return bodyHeight;
    }

    /**
     * Paint order decides what covers what: fill, column backgrounds, full-width selection bands,
     * column foregrounds, item backgrounds, item rules, dependencies, then the items themselves on
     * top. The clip keeps drawing within the view's width.
     */
    public void paintBody(Graphics g) {

        PrintUtil.clipRect(g, 0, 0, width, 32766); // SUPPRESS CHECKSTYLE MagicNumber
        g.setColor(bgColor);
        g.fillRect(0, 0, width, 32767);  // SUPPRESS CHECKSTYLE MagicNumber

        for(int i = 0; i < viewColumns.length; i++) {
            viewColumns[i].paintBackground(g);
        }

        int viewItemCount = viewItemContainer.getItemCount();

        for(int i = 0; i < viewItemCount; i++) {
            CalendarViewItem viewItem = viewItemContainer.get(i);
            int itemY = viewItem.getY();
            int itemHeight = viewItem.getHeight();

            if(viewItemContainer.isSelected(i)) {
                g.setColor(selectionBgColor);
                g.fillRect(0, itemY, width, itemHeight);
            }
        }

        for(int i = 0; i < viewColumns.length; i++) {
            viewColumns[i].paintForeground(g);
        }

        for(int i = 0; i < viewItemCount; i++) {
            CalendarViewItem viewItem = viewItemContainer.get(i);

            viewItem.paintBackground(g, bgColor);
        }

        paintViewItemRules(g);
        viewItemContainer.paintViewItemDependencies(g);
        paintViewItems(g);
    }

    /**
     * Every header in every row is painted, from the top row down.
     */
    public void paintHeader(Graphics g) {

        // white background when printing
        Color bg = PrintUtil.isPrinting() ? Color.WHITE : bgColor;

        for(int i = 0; i < header.length; i++) {
            ViewColumnHeader[] headers = header[i];

            for(int j = 0; j < headers.length; j++) {
                headers[j].paint(g, bg);
            }
        }
    }

    /**
     * Each rule is drawn along the bottom edge of its item band, at y plus height.
     */
    private void paintViewItemRules(Graphics g) {
        int viewItemCount = viewItemContainer.getItemCount();

        for(int i = 0; i < viewItemCount; i++) {
            CalendarViewItem viewItem = viewItemContainer.get(i);
            int itemY = viewItem.getY();
            int itemHeight = viewItem.getHeight();

            g.setColor(lineColor);
            PrintUtil.drawLine(g, 0, itemY + itemHeight, width, itemY + itemHeight);
        }
    }

    private void paintViewItems(Graphics g) {
        int viewItemCount = viewItemContainer.getItemCount();

        for(int i = 0; i < viewItemCount; i++) {
            CalendarViewItem viewItem = viewItemContainer.get(i);

            // Each item starts painting with white as the current color.
            g.setColor(Color.WHITE);
            viewItem.paint(g);
        }
    }


    /**
     * Maps a date linearly between the first column's start and the last column's end. If that
     * range is 24 hours and width is 480, 06:00 maps to 6/24 * 480 = 120. Dates outside the range
     * return -100 or width + 100, so shapes reaching them extend past the visible edges.
     */
    public int dateToX(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);

        if(cal.before(getStartTime())) {
            return -100; // less than zero // SUPPRESS CHECKSTYLE MagicNumber
        }
        if(cal.after(getEndTime())) {
            return width + 100; // over width
        }

        long deltaMs = cal.getTimeInMillis() - getStartTime().getTimeInMillis();
        long totalMs = getEndTime().getTimeInMillis() - getStartTime().getTimeInMillis();
        int deltaWidth = Math.round((float) deltaMs * width / totalMs);

        return deltaWidth;
    }

    /**
     * Both bounds come from the leaf columns, so they follow the current page.
     */
    public Calendar getStartTime() {
        return viewColumns[0].getStartTime();
    }

    public Calendar getEndTime() {
        return viewColumns[viewColumns.length - 1].getEndTime();
    }

    /**
     * Returns the index of the item whose laid-out band contains body coordinate y, or -1 when no
     * band contains it.
     */
    public int getViewItemIndexAt(int y) {

        for(int i = 0; i < viewItemContainer.getItemCount(); i++) {
            CalendarViewItem item = viewItemContainer.get(i);

            if(item.getY() <= y && y < item.getY() + item.getHeight()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Body items begin directly below all header rows, the same value as getHeaderHeight.
     */
    public int getViewItemsY(FontRenderContext frc) {
        return header.length * getHeaderRowHeight(frc);
    }

    /**
     * return ViewColumnHeader object of header the at coordinates x, y
     *
     * @param x
     * @param y
     * @return ViewColumnHeader
     */
    public ViewColumnHeader getHeaderAt(int x, int y) {
        // Finds the row whose band contains y, using that row's first header for the vertical
        // extent. Once such a row is found, the search ends there: if no header in it contains x,
        // null is returned without looking at other rows. Empty rows are skipped.
        loop_i: for(int i = 0; i < header.length; i++) {
            ViewColumnHeader[] headers = header[i];

            if(headers.length == 0) {
                continue;
            }
            if(y < headers[0].getY() || y >= headers[0].getY() + headers[0].getHeight()) {
                continue;
            }

            for(int j = 0; j < headers.length; j++) {
                if(headers[j].getX() <= x && x < headers[j].getX() + headers[j].getWidth()) {
                    return headers[j];
                }
            }
            break loop_i;
        }
        return null;
    }

    /**
     * return tool tip text
     *
     * @param x
     * @param y
     * @return description of the ScheduleStepItem at x, y
     */
    public String getTooltipText(int x, int y, Graphics g) {
        // The font context comes from the graphics passed in; when no step item lies at x, y the
        // tooltip is null.
        FontRenderContext frc = ((Graphics2D) g).getFontRenderContext();
         ScheduleStepItem ssi = getScheduleStepItemAt(x, y, frc);

         if(ssi == null) {
             return null;
         }
         return ssi.description;
    }

    /**
     * return ScheduleStepItem object of item at coordinates x, y
     *
     * @param x
     * @param y
     * @return ScheduleStepItem
     */
    public ScheduleStepItem getScheduleStepItemAt(int x, int y, FontRenderContext frc) {
        // find the item containing y, then ask it for the ScheduleStepItem at x, y
        if(y < 0) {
            // Item tops are rebuilt by summing heights from 0, matching layoutViewItems. The
            // original y is passed to the item, and anything below the last item gives null.
            return null;
        }

        int yy = 0;
        int viewItemCount = viewItemContainer.getItemCount();

        for(int i = 0; i < viewItemCount; i++) {
            CalendarViewItem viewItem = viewItemContainer.get(i);
            int itemHeight = viewItem.getHeight();

            if(yy <= y && y < yy + itemHeight) {
                return viewItem.getScheduleStepItemAt(x, y);
            }
            yy += itemHeight;
        }
        return null;
    }

    /**
     * @return true, if day mode is preferred
     */
    public boolean isDayModePref() {
        // Stored and returned here; isDayMode does not consult it.
        return isDayModePref;
    }

    /**
     * @return the bodyFont
     */
    public Font getBodyFont() {
        // Falls back to BODY_FONT until setBodyFont is given a non-null font.
        if(bodyFont != null) {
            return bodyFont;
        } else {
            return BODY_FONT;
        }
    }

    /**
     * @return the headerFont
     */
    public Font getHeaderFont() {
        // Falls back to HEADER_FONT until setHeaderFont is given a non-null font.
        if(headerFont != null) {
            return headerFont;
        } else {
            return HEADER_FONT;
        }
    }

    /**
     * Set body font
     * @param bodyFont the bodyFont to set
     */
    public void setBodyFont(Font bodyFont) {
        this.bodyFont = bodyFont;
    }

    /**
     * @param headerFont the headerFont to set
     */
    public void setHeaderFont(Font headerFont) {
        this.headerFont = headerFont;
    }
    
    public void setTimeZone(TimeZone timezone) {
        // Nothing is rebuilt here; the zone takes effect the next time a calendar is created for
        // firstCellDate.
        this.timezone = timezone;
    }

    public void setAssetDomainAccess(DomainAccess da) {
        assetDomainAccess = da;
    }

    public DomainAccess getAssetDomainAccess() {
        return assetDomainAccess;
    }
}
