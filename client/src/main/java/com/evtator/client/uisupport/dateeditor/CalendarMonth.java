/*
 * Shows a grid of the days of one month, tied to a shared DateModel, with arrow buttons above it
 * to step through months. The navigator panel and the day canvas both register as model listeners,
 * and on each dateChanged they re-read the model: the canvas jumps to the model's month and the
 * label is rewritten. Clicking a day writes that date into the model. The arrows change only the
 * month the canvas shows, not the model. A double click passes DATE_SELECTED to every registered
 * handler.
 */
package com.evtator.client.uisupport.dateeditor;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.misc.EventHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A calendar with all days of a month. Used in DateEditorDialog.
 *
 */
public class CalendarMonth extends JPanel {

    /**
     * The only command passed to handlers by fireDateSelectedEvent.
     */
    public enum Event {
        DATE_SELECTED
    }

    /**
     * Uses the default locale and supplies both the short month names for the label and the
     * weekday names for the header row.
     */
    private final DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();

    private CalendarMonthCanvas calendarMonthCanvas;

    private MonthNavigator monthNavigator;

    /**
     * Handlers are called in the order they were added; one added twice is called twice per event.
     */
    private List<EventHandler> eventHandlers = new ArrayList<EventHandler>();

    public CalendarMonth(DateModel model) {
        super(new FlowLayout(FlowLayout.LEFT));

        Font font = new Font("Dialog", Font.PLAIN, 10);

        JPanel content = new JPanel(new BorderLayout());
        // The canvas must exist before the navigator is built, because the navigator's constructor
        // calls monthChanged, which reads the canvas's year and month.
        calendarMonthCanvas = new CalendarMonthCanvas(model, model.getYear(), model.getMonth(), font, 4, 3);
        content.add(calendarMonthCanvas, BorderLayout.CENTER);
        
        monthNavigator = new MonthNavigator(model, font);
        content.add(monthNavigator, BorderLayout.NORTH);
        
        content.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));

        add(content);
    }

    private class MonthNavigator extends JPanel implements DateModelListener {

        private JLabel monthTextLabel;

        public MonthNavigator(DateModel model, Font font) {
            super(new BorderLayout());

            Icon leftIcon = new LeftRightArrowIcon(LeftRightArrowIcon.DIRECTION_LEFT);
            Action leftAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Steps only the shown month; the selected date in the model stays as it was,
                    // so the label is refreshed here by hand.
                    calendarMonthCanvas.addToMonth(-1);
                    monthChanged();
                }
            };
            MiniButton leftButton = new MiniButton(16, 16, leftIcon, leftAction);
            leftButton.setBackground(background);
            add(leftButton, BorderLayout.WEST);

            Icon rightIcon = new LeftRightArrowIcon(LeftRightArrowIcon.DIRECTION_RIGHT);
            Action rightAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    calendarMonthCanvas.addToMonth(+1);
                    monthChanged();
                }
            };
            MiniButton rightButton = new MiniButton(16, 16, rightIcon, rightAction);
            rightButton.setBackground(background);
            rightButton.setBorderPainted(false);
            rightButton.setContentAreaFilled(false);
            add(rightButton, BorderLayout.EAST);

            // The placeholder text is replaced at once by the monthChanged call at the end of this
            // constructor.
            monthTextLabel = new JLabel("Month 2005", SwingConstants.CENTER);
            monthTextLabel.setFont(font);
            monthTextLabel.setOpaque(true);
            monthTextLabel.setBackground(background);
            add(monthTextLabel, BorderLayout.CENTER);

            monthChanged();
            model.addDateModelListener(this);
        }

        private void monthChanged() {
            // getShortMonths is indexed by Calendar month numbers, 0 for January to 11 for
            // December, which is the range addToMonth keeps month in.
            String monthName = dateFormatSymbols.getShortMonths()[calendarMonthCanvas.month];
            monthTextLabel.setText(monthName + " " + calendarMonthCanvas.year);
        }

        @Override
        public void dateChanged(DateModel model) {
            monthChanged();
        }
    }
    
    /**
     * These fields are initialized before any constructor body runs, so the child panels can
     * already read them while they are being built.
     */
    private Color weekendBackground = Colors.getBackground(2);
    private Color headerBackground = Colors.getBackground(4);
    private Color headerForeground = Colors.getForegroundColor(headerBackground);
    private Color selectionBackground = Colors.getListSelectionBackground();
    private Color selectionForeground = Colors.getListSelectionForeground();
    private Color foreground = Colors.getForeground();
    private Color otherMonthForeground = Colors.getForeground(2);
    private Color background = Colors.getBackground();
    
    private class CalendarMonthCanvas extends JComponent implements DateModelListener {

        private static final int columnCount = 7;
        /**
         * One header row plus six week rows; six weeks of seven days give 42 cells, enough for any
         * month whatever weekday it starts on.
         */
        private static final int rowCount = 7;

        private DateModel model;

        private int year;
        private int month;

        private Font font;
        private int hPadding;
        private int vPadding;
        private boolean layoutDone = false;
        private int cellWidth;
        private int cellHeight;

        private Calendar calendar = new GregorianCalendar();
        /**
         * Date in the top-left day cell, the start of the week that holds the 1st of the shown
         * month; every cell's date is counted forward from it.
         */
        private Calendar firstShownDay;
        
        public CalendarMonthCanvas(DateModel model, int year, int month, Font font, int hPadding, int vPadding) {
            this.model = model;
            this.font = font;
            this.year = year;
            this.month = month;
            this.hPadding = hPadding;
            this.vPadding = vPadding;
            init();

            addMouseListener(new CalendarMonthMouseListener());
            model.addDateModelListener(this);
        }

        /**
         * Wraps month into the calendar's month range and carries into year; e.g. December (11) +
         * 1 = 12, 12 - 11 - 1 = 0 and year + 1; January (0) - 1 = -1, -1 + 11 + 1 = 11 and year -
         * 1.
         */
        public void addToMonth(int increment) {
            month += increment;
            while (month > calendar.getActualMaximum(Calendar.MONTH)) {
                month = month - calendar.getActualMaximum(Calendar.MONTH) - 1;
                year++;
            }
            while (month < calendar.getActualMinimum(Calendar.MONTH)) {
                month = month + calendar.getActualMaximum(Calendar.MONTH) + 1;
                year--;
            }
            init();
            repaint();
        }

        private void calculateLayout() {
            Graphics g = getGraphics();
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();

            // A cell is as wide as "MM" plus hPadding and as tall as a text line plus vPadding, so
            // two-digit day numbers and two-letter weekday names fit.
            cellWidth = fm.stringWidth("MM") + hPadding;
            cellHeight = fm.getHeight() + vPadding;
        }

        private void init() {
            // Moves back from the 1st by its column; e.g. if the 1st is a Wednesday and weeks
            // start on Monday, the column is 2 and the grid starts two days earlier, on Monday.
            firstShownDay = new GregorianCalendar(year, month, 1);
            int column = getColumn(firstShownDay);
            firstShownDay.add(Calendar.DAY_OF_MONTH, -column);
        }

        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        public Dimension getPreferredSize() {
            if (!layoutDone) {
                calculateLayout();
            }
            return new Dimension(cellWidth * columnCount, cellHeight * rowCount);
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (!layoutDone) {
                calculateLayout();
            }
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            // The y of the text baseline within one cell, used for both header and day text.
            int baseline = cellHeight - fm.getDescent();

            // draw header
            g.setColor(headerBackground);
            g.fillRect(0, 0, cellWidth*7, cellHeight);

            // draw background
            g.setColor(background);
            g.fillRect(0, cellHeight, cellWidth*7, cellHeight*7);
            
            // draw weekend columns
            g.setColor(weekendBackground);
            // Shades the Saturday column and the column after it; with weeks starting on Sunday,
            // Saturday is column 6 and the second column wraps to 0.
            int weekendColumn = getSaturdayColumn(year, month);
            g.fillRect(cellWidth*weekendColumn, cellHeight, cellWidth, cellHeight*6);
            if (++weekendColumn >= 7) {
                weekendColumn -= 7;
            }
            g.fillRect(cellWidth*weekendColumn, cellHeight, cellWidth, cellHeight*6);
            
            // draw day of week names
            calendar.clear();
            calendar.set(firstShownDay.get(Calendar.YEAR), firstShownDay.get(Calendar.MONTH), firstShownDay.get(Calendar.DAY_OF_MONTH));

            int dayOfWeek = calendar.getFirstDayOfWeek();
            // getWeekdays is indexed 1 (Sunday) to 7 (Saturday), so dayOfWeek wraps from 8 back to
            // 1; each name is cut to its first two characters and right-aligned in its cell.
            for (int i = 1; i <= 7; i++) {
                String text = dateFormatSymbols.getWeekdays()[dayOfWeek].substring(0, 2);
                int textWidth = fm.stringWidth(text);
                g.setColor(headerForeground);
                g.drawString(text, i * cellWidth - textWidth - hPadding / 2, baseline - vPadding / 2);
                if (++dayOfWeek > 7) {
                    dayOfWeek -= 7;
                }
            }

            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    int x = col * cellWidth;
                    int y = (row + 1) * cellHeight;

                    // calendar advances one day per cell, so each cell shows the date
                    // firstShownDay plus row * 7 + col.
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    // The model's selected day gets the selection colours even when it falls in
                    // the leading or trailing days of a neighbouring month.
                    boolean isSelected = calendar.get(Calendar.YEAR) == model.getYear()
                            && calendar.get(Calendar.MONTH) == model.getMonth() && day == model.getDay();
                    if (isSelected) {
                        g.setColor(selectionBackground);
                        g.fillRect(x, y, cellWidth, cellHeight);
                        g.setColor(selectionForeground);
                    }
                    else {
                        if (calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month) {
                            g.setColor(foreground);
                        } 
                        else { // date not in this month
                            g.setColor(otherMonthForeground);
                        }
                    }

                    // draw day-of-month text, right-aligned
                    String text = ""+day;
                    int textWidth = fm.stringWidth(text);
                    g.drawString(text, x + cellWidth - textWidth - hPadding / 2, y + baseline - vPadding / 2);

                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }

        /**
         * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting the first day of the week
         * and wrapping gives 0 to 6, e.g. Sunday with a Monday start gives 1 - 2 = -1, then 6.
         */
        private int getColumn(Calendar calendar) {
            int column = calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek();
            if (column < 0) {
                column += 7;
            }
            return column;
        }
        
        /**
         * The column depends only on the calendar's first day of the week.
         */
        private int getSaturdayColumn(int year, int month) {
            Calendar calendar = new GregorianCalendar(year, month, 1);
            calendar.clear();
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            return getColumn(calendar);
        }

        private class CalendarMonthMouseListener extends MouseAdapter {

            private Calendar tmpCalendar = new GregorianCalendar();
            
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                    // Pixel coordinates become cell indices by integer division; row 0 is the
                    // weekday header.
                    int col = e.getX() / cellWidth;
                    int row = e.getY() / cellHeight;

                    if (row >= 1) { // >=1 is to skip header row
                        tmpCalendar.clear();
                        tmpCalendar.set(firstShownDay.get(Calendar.YEAR), firstShownDay.get(Calendar.MONTH),
                                firstShownDay.get(Calendar.DAY_OF_MONTH));
                        // Seven cells per row, so row 3, col 4 gives (3 - 1) * 7 + 4 = 18 days
                        // after firstShownDay; add carries across month and year ends.
                        tmpCalendar.add(Calendar.DAY_OF_MONTH, (row - 1) * rowCount + col);
                        model.set(tmpCalendar.get(Calendar.YEAR), tmpCalendar.get(Calendar.MONTH),
                                tmpCalendar.get(Calendar.DAY_OF_MONTH));
                    }
                }
                else if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    fireDateSelectedEvent();
                }
            }
        }

        @Override
        public void dateChanged(DateModel model) {
            // Following the model moves the grid back to the selected date's month, dropping any
            // month chosen with the arrows.
            year = model.getYear();
            month = model.getMonth();

            init(); // because day may have changed
            repaint();
        }
    }

    /**
     * Icon painted at runtime.
     */
    private static class LeftRightArrowIcon implements Icon {

        public static final int DIRECTION_LEFT = 0;
        public static final int DIRECTION_RIGHT = 1;

        public static final int ICON_WIDTH = 8;
        public static final int ICON_HEIGHT = 8;

        private int[] xPoints;
        private int[] yPoints;

        public LeftRightArrowIcon(int direction) {
            if (direction != DIRECTION_LEFT && direction != DIRECTION_RIGHT) {
                throw new IllegalArgumentException("Illegal direction: " + direction);
            }

            xPoints = new int[3];
            yPoints = new int[3];
            // Left arrow: the vertical edge is at x = 8 and the tip at (2, 4); the right arrow
            // mirrors this with the edge at x = 0 and the tip at (6, 4).
            if (direction == DIRECTION_LEFT) {
                xPoints[0] = ICON_WIDTH - 0;
                yPoints[0] = 0;
                xPoints[1] = ICON_WIDTH - 0;
                yPoints[1] = ICON_HEIGHT;
                xPoints[2] = ICON_WIDTH - 6;
                yPoints[2] = ICON_HEIGHT / 2;
            }
            else {
                xPoints[0] = 0;
                yPoints[0] = 0;
                xPoints[1] = 0;
                yPoints[1] = ICON_HEIGHT;
                xPoints[2] = ICON_WIDTH - 2;
                yPoints[2] = ICON_HEIGHT / 2;
            }
        }

        public int getIconHeight() {
            return ICON_HEIGHT;
        }

        public int getIconWidth() {
            return ICON_WIDTH;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            AppletUtil.setDesktopRenderingHints(g);
            g.setColor(Colors.getForeground());
            // The polygon points are relative to the icon's corner; translating back restores the
            // origin for the rest of the caller's painting.
            g.translate(x, y);
            g.fillPolygon(xPoints, yPoints, 3);
            g.translate(-x, -y);
        }
    }

    private static class MiniButton extends JButton {

        private Icon icon;
        private Dimension dimension;
        private Dimension maxDimension = new Dimension(1000, 1000);

        public MiniButton(int width, int height, Icon icon, Action action) {
            super(action);
            this.icon = icon;
            dimension = new Dimension(width, height);
        }

        /**
         * Replaces the whole button painting with a flat background and the icon, so no text,
         * border or pressed look is drawn; e.g. a 16x16 button with an 8x8 icon draws it at (4,
         * 4).
         */
        public void paint(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            int x = getWidth() / 2 - icon.getIconWidth() / 2;
            int y = getHeight() / 2 - icon.getIconHeight() / 2;
            icon.paintIcon(this, g, x, y);
        }

        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        public Dimension getMinimumSize() {
            return maxDimension;
        }

        public Dimension getPreferredSize() {
            return dimension;
        }
    }

    public void addEventHandler(EventHandler handler) {
        eventHandlers.add(handler);
    }

    public void removeEventHandler(EventHandler handler) {
        eventHandlers.remove(handler);
    }

    /**
     * The sender is this CalendarMonth and the argument is always null.
     */
    private void fireDateSelectedEvent() {
        for (EventHandler handler : eventHandlers) {
            handler.handleEvent(this, Event.DATE_SELECTED, null);
        }
    }
}
