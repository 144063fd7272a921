package com.evtator.client.uisupport.etable;

import java.util.List;

/**
 * Handles actions related to item selections and double-clicks.
 *
 * @param <T> type of the items to handle (may be Object)
 */
public interface ItemActionHandler<T> {
    /**
     * Handles a double click on an item.
     * @param item The double-clicked item.
     * @param column The column index of the event.
     */
    void handleDoubleClick(T item, int column);

    /**
     * Handles a change in the selected items in the table.
     * @param selectedItems The selectedItems.
     */
    void handleSelectionChanged(List<T> selectedItems);
}
