/*
 * Combines two Swing icons into one whose size is the larger width and height of the pair; the
 * base is painted first and the overlay on top, each centered in that area, and a null overlay
 * leaves just the base.
 */
package com.evtator.client.support.applet.misc;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Paints an overlay icon over a base icon; both are centered in the larger of their sizes.
 */
public class CombinedIcon implements Icon {
    private final Icon icon;
    private final Icon overlayIcon;

    public CombinedIcon(Icon icon, Icon overlayIcon) {
        this.icon = icon;
        this.overlayIcon = overlayIcon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        paintCentered(icon, c, g, x, y);
        if (overlayIcon != null)
            paintCentered(overlayIcon, c, g, x, y);
    }

    private void paintCentered(Icon i, Component c, Graphics g, int x, int y) {
        // For example, a 16x16 base with an 8x8 overlay gives a 16x16 area, and the overlay is
        // drawn at x+4, y+4; an odd difference rounds down.
        i.paintIcon(c, g, x + (getIconWidth() - i.getIconWidth()) / 2, y + (getIconHeight() - i.getIconHeight()) / 2);
    }

    @Override
    public int getIconWidth() {
        return overlayIcon == null ? icon.getIconWidth() : Math.max(icon.getIconWidth(), overlayIcon.getIconWidth());
    }

    @Override
    public int getIconHeight() {
        return overlayIcon == null ? icon.getIconHeight() : Math.max(icon.getIconHeight(), overlayIcon.getIconHeight());
    }
}
