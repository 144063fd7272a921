/*
 * Computes the icon size once in the constructor, from the image's current size and the requested
 * box. It then paints the image stretched to that size with bilinear interpolation, on a copy of
 * the graphics that is disposed afterwards.
 */
package com.evtator.client.support.misc;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Paints an image scaled to fit into a box of the given size, keeping its aspect ratio.
 * An image whose size is not known yet fills the box.
 */
public class ScaledImageIcon implements Icon {
    private final Image image;
    private final int width;
    private final int height;

    public ScaledImageIcon(Image image, int width, int height) {
        this.image = image;
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        // A non-positive size, such as -1 while the image is still loading, keeps the box size.
        // Otherwise the smaller ratio wins: 200x100 into 50x50 gives min(0.25, 0.5) = 0.25, so
        // 50x25.
        if (imageWidth > 0 && imageHeight > 0) {
            double scale = Math.min((double) width / imageWidth, (double) height / imageHeight);
            width = Math.max(1, (int) Math.round(imageWidth * scale));
            height = Math.max(1, (int) Math.round(imageHeight * scale));
        }
        this.width = width;
        this.height = height;
    }

    public Image getImage() {
        return image;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The component serves as image observer for images that are not fully loaded yet.
            g2.drawImage(image, x, y, width, height, c);
        } finally {
            g2.dispose();
        }
    }
}
