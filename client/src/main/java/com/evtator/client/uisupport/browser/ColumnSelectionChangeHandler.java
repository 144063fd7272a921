package com.evtator.client.uisupport.browser;

/**
 * A simple callback interface which is used by ColumnView implementations to
 * inform the Browser about selection changes.
 *
 */
public interface ColumnSelectionChangeHandler {

    /**
     * Notify the browser that the selection in the given column view has changed.
     */
    void columnSelectionChanged(ColumnView columnView);

}
