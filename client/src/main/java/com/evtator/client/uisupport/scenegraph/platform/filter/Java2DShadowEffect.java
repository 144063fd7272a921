package com.evtator.client.uisupport.scenegraph.platform.filter;

import com.evtator.client.uisupport.scenegraph.platform.Java2DBufferedImage;
import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGEffect;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

/**
 * Draws the image over a blurred drop shadow of its shape. The result is larger than the image
 * by the shadow size on each side (plus the downward offset of the shadow); xOffset and yOffset
 * give where it goes relative to the image.
 */
public class Java2DShadowEffect implements SGEffect {
    private static final float SHADOW_OPACITY = 0.5f;

    private final int shadowSize;
    private final int shadowOffsetY;

    public Java2DShadowEffect(int shadowSize, int shadowOffsetY) {
        this.shadowSize = Math.max(0, shadowSize);
        this.shadowOffsetY = Math.max(0, shadowOffsetY);
    }

    public double xOffset() {
        return -shadowSize;
    }

    public double yOffset() {
        return -shadowSize;
    }

    public SGBufferedImage filter(SGBufferedImage sgSrc) {
        BufferedImage src = ((Java2DBufferedImage) sgSrc).img;
        int width = src.getWidth() + 2 * shadowSize;
        int height = src.getHeight() + 2 * shadowSize + shadowOffsetY;

        // the shape of the image in black, moved down by the offset, with room for the blur
        // (a convolution leaves a border of its radius empty)
        int s = shadowSize;
        BufferedImage shadow = new BufferedImage(width + 2 * s, height + 2 * s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = shadow.createGraphics();
        g.drawImage(src, 2 * s, 2 * s + shadowOffsetY, null);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, SHADOW_OPACITY));
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, shadow.getWidth(), shadow.getHeight());
        g.dispose();

        if (s > 0) {
            int size = 2 * s + 1;
            float[] data = new float[size];
            Arrays.fill(data, 1f / size);
            shadow = new ConvolveOp(new Kernel(size, 1, data)).filter(shadow, null);
            shadow = new ConvolveOp(new Kernel(1, size, data)).filter(shadow, null);
        }

        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = result.createGraphics();
        g.drawImage(shadow, -s, -s, null);
        g.drawImage(src, shadowSize, shadowSize, null);
        g.dispose();
        return new Java2DBufferedImage(result);
    }
}
