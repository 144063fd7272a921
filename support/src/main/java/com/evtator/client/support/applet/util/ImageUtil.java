package com.evtator.client.support.applet.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * Utility functions (helpers) for working with images.
 */
public class ImageUtil {
    private static final Color COLOR_FULLY_OPAQUE = new Color(0, 0, 0, 255);

    private static final Color COLOR_FULLY_TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Clips a given image to a given height, and fades the rest out at the bottom.
     * 
     * @param image the original image
     * @param maxHeight the maximum height to clip to
     * @param fadeHeight the height over which to fade to transparent
     * @param bottomMargin how much to leave below the visible area
     * @return the clipped image, or the original image, if maxHeight isn't met
     */
    public static BufferedImage clipToMaximumHeight(final BufferedImage image, final int maxHeight, final int fadeHeight,
            final int bottomMargin) {
        // Images no taller than maxHeight are returned as they are, not copied and with no fade
        // applied.
        if (image.getHeight() <= maxHeight) {
            return image;
        }

        // ARGB is required so the faded part can hold transparency.
        final BufferedImage result = new BufferedImage(image.getWidth(), maxHeight, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = result.createGraphics();
        g.drawImage(image, 0, 0, null);
        fadeOutAtBottom(g, image.getWidth(), maxHeight, fadeHeight, bottomMargin);
        g.dispose();
        return result;
    }

    /** Fades out the background image at its bottom. */
    public static void fadeOutAtBottom(final Graphics2D g, final int width, final int height, final int fadeHeight, final int bottomMargin) {
        // gradient over alpha channel, fade out bottom N pixels
        final float[] fractions = new float[] { 0f, 1f };
        final Color[] colors = new Color[] { COLOR_FULLY_OPAQUE, COLOR_FULLY_TRANSPARENT };

        // The gradient runs from opaque at height minus fadeHeight minus bottomMargin to
        // transparent at height minus bottomMargin. With height 100, fade 20 and margin 5, rows 75
        // to 95 fade out and rows 95 and below become fully transparent.
        g.setPaint(new LinearGradientPaint(new Point2D.Float(0, height - fadeHeight - bottomMargin), new Point2D.Float(0, height - bottomMargin), fractions,
                colors));
        // DST_IN keeps the drawn pixels and only multiplies their alpha by the paint's alpha, so
        // the colours stay as they are and only fade.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
        g.fillRect(0, 0, width, height);
    }
}
