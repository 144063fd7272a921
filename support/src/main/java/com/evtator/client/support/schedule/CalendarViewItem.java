package com.evtator.client.support.schedule;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.util.Date;

/**
 * Each item is one row of the calendar body. The view sets its y position through layout, and it
 * must report its height afterwards.
 */
public interface CalendarViewItem {

    public enum DateType {
        TARGET,
        DEADLINE,
        ACTUAL;
    }

    /**
     * set root view.
     *
     * @param view
     */
    void setView(CalendarView view);

    /**
     * calculates the height of the item.
     *
     * @param frc
     * @param indent
     * @return height
     */
    int calcHeight(FontRenderContext frc, int indent);

    /**
     * lays out the item at the given top coordinate.
     *
     * @param y
     * @param frc
     * @param width
     */
    void layout(int y, FontRenderContext frc, int width);

    /**
     * get top coordinate.
     *
     * @return top coordinate
     */
    int getY();

    /**
     * current item height.
     *
     * @return height
     */
    int getHeight();

    /**
     * Either date may be null. Null dates are skipped when the view computes its date bounds.
     */
    Date getStartDate();

    Date getEndDate();

    String getName();

    void paintBackground(Graphics g, Color bgColor);

    void paint(Graphics g);

    /**
     * @param x
     * @param y
     * @return ScheduleStepItem at x, y
     */
    ScheduleStepItem getScheduleStepItemAt(int x, int y);
}
