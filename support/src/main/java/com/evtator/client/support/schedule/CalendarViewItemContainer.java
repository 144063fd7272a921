package com.evtator.client.support.schedule;

import java.awt.Graphics;

/**
 * This holds the rows of a CalendarView in display order, indexed from zero to getItemCount() - 1.
 * Selection is tracked per index.
 */
public interface CalendarViewItemContainer {

    /**
     * set root view.
     *
     * @param view
     */
    void setView(CalendarView view);

    /**
     * get number of view items.
     */
    int getItemCount();

    /**
     * get a view item.
     *
     * @param index
     */
    CalendarViewItem get(int index);

    /**
     * Has item a selection marker?
     *
     * @param index
     * @return true = selected
     */
    boolean isSelected(int index);

    /**
     * Set selection marker.
     *
     * @param index
     * @param selected boolean
     */
    void setSelected(int index, boolean selected);

    /**
     * Paints the dependencies between view items.
     *
     * @param g
     */
    void paintViewItemDependencies(Graphics g);

    /**
     * Returns auxiliary info text for the given viewItem.
     * @param viewItem
     * @return info text
     */
    String getAuxInfoText(CalendarViewItem viewItem);
}
