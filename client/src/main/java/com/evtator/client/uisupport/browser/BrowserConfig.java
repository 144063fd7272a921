package com.evtator.client.uisupport.browser;

import java.awt.Color;

/**
 * Configuration for a Browser. This implements the callbacks to provide
 * the views for the columns.
 *
 */
public interface BrowserConfig<T extends ColumnView> {

    /**
     * Return the default column width (in pixels)
     */
    int initialColumnWidth();

    /**
     * The background color of columns which don't yet have a view assigned.
     */
    Color emptyColumnBackground();

    /**
     * A handler which is informed when a column is resized.
     */
    ColumnResizeHandler columnResizeHandler();

    /**
     * Create the view for the next column, or null if no further columns can be created.
     *
     * @param prevView The previous column view, or null if the previous column is empty.
     * @param prevViewItemIndex The item index for which a following column should be created.
     *     -1 if the previous column is empty.
     * @param selectionChangeHandler A callback which is used by the returned ColumnView to inform the Browser about selection changes.
     */
    T createColumnView(T prevView, int prevViewItemIndex, ColumnSelectionChangeHandler selectionChangeHandler);

}
