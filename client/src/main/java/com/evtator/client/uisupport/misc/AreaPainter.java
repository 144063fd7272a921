package com.evtator.client.uisupport.misc;

import java.awt.Graphics2D;

/**
 * Paint the background/foreground content of an area.
 */
public interface AreaPainter {

    /**
     * Fills or draws into the rectangle starting at x, y with the given width and height, in the
     * coordinates of g.
     */
    void paint(Graphics2D g, int x, int y, int width, int height);
}
