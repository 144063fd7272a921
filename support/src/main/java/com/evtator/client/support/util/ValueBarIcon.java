/*
 * A Swing icon that paints an image stretched to a fixed width while keeping the image's own
 * height.
 */
package com.evtator.client.support.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;

/**
 * Icon that paints an image stretched to a given width.
 */
public class ValueBarIcon implements Icon
{
    private final Image img;
    private final int width;

    public ValueBarIcon(Image img, int width) {
        this.img = img;
        this.width = width;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        // Image.getHeight returns -1 while the height is not yet known, so an image that is still
        // loading reports -1.
        return img.getHeight(null);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.drawImage(img, x, y, width, getIconHeight(), null);
    }
}
