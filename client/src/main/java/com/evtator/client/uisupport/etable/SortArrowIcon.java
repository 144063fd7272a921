/*
 * Paints a filled 9 by 5 pixel triangle as a sort indicator. The color is derived from the host
 * component's background, and the caller's graphics color is restored afterwards.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.applet.misc.Colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Small triangle showing the sort order in a table header: pointing up for ascending, down for
 * descending order.
 */
public class SortArrowIcon implements Icon {
    private static final int WIDTH = 9;
    private static final int HEIGHT = 5;

    private final boolean ascending;

    public SortArrowIcon(boolean ascending) {
        this.ascending = ascending;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color orgColor = g.getColor();
        // Without a component there is no background to derive from, so dark gray is used.
        g.setColor(c != null ? Colors.getForegroundColor(c.getBackground()) : Color.DARK_GRAY);
        // The base corners are at x and x+9, and the apex is at x+4 because 9/2 rounds down.
        int[] xs = {x, x + WIDTH, x + WIDTH / 2};
        // Ascending puts the apex at y and the base at y+5. Descending does the reverse.
        int[] ys = ascending ? new int[] {y + HEIGHT, y + HEIGHT, y} : new int[] {y, y, y + HEIGHT};
        g.fillPolygon(xs, ys, 3);
        g.setColor(orgColor);
    }

    public int getIconWidth() {
        return WIDTH;
    }

    public int getIconHeight() {
        return HEIGHT;
    }
}
