package com.evtator.client.uisupport.browser;

import javax.swing.JComponent;

/**
 * A handler for resizing columns in a Browser.
 */
public interface ColumnResizeHandler {

    /**
     * Tell the column component the new desired column width in pixels.
     * The given component is only valid, i.e. not null, if a ColumnView is set for this column.
     */
    void handleColumnWillBeResized(JComponent columnComponent, int newWidth);

    /**
     * Tells the column component that resizing has ended.
     * The given component is only valid, i.e. not null, if a ColumnView is set for this column.
     */
    void handleColumnResizeEnded(JComponent columnComponent);

}
