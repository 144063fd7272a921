package com.evtator.client.javaclient.assettable;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Lays the cells of a CellTablePane out again when its width changes, as the number of cells
 * per row follows the width.
 */
class CellTablePaneResizeListener extends ComponentAdapter {
    private int lastWidth = -1;

    @Override
    public void componentResized(ComponentEvent e) {
        CellTablePane pane = (CellTablePane) e.getComponent();
        // The parent's width is used while there is one, since that width decides how many cells
        // fit in a row.
        int width = pane.getParent() != null ? pane.getParent().getWidth() : pane.getWidth();
        // A resize that keeps the same width, or comes before the pane has a parent, leaves the
        // layout alone.
        if (width != lastWidth && pane.getParent() != null) {
            lastWidth = width;
            pane.calcLayout();
            pane.revalidate();
            pane.repaint();
        }
    }
}
