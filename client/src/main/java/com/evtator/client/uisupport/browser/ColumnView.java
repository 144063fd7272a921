package com.evtator.client.uisupport.browser;

import com.evtator.client.support.applet.misc.ScrollableComponent;

import javax.swing.JComponent;

/**
 * Simple interface to implement a view for a single Browser column.
 */
public interface ColumnView {

    /**
     * The component placed in the browser column; it also receives the arrow-key bindings.
     */
    JComponent getComponent();

    /** Get information if this column's contents need to take the available height (if possible). */
    ScrollableComponent.TrackViewportSize getTrackViewportHeight();

    /**
     * Give the component the keyboard focus.
     */
    void focusColumn();

    /** Get the number of items in this column. */
    int itemCount();

    /**
     * Get the selected indices.
     */
    int[] selectedIndices();

    /**
     * Check if an item is a leaf, i.e. no further column can be built from it.
     */
    boolean isLeaf(int index);

    /**
     * Select the item at the given index.
     */
    void select(int index);

    /**
     * A callback which allows this implementation to destroy or clear its state
     * before its content component is removed.
     */
    void handleColumnRemoved();

}
