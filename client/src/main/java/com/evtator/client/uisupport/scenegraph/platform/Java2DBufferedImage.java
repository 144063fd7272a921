package com.evtator.client.uisupport.scenegraph.platform;

import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGGraphics;

import java.awt.image.BufferedImage;

/**
 * A SGBufferedImage holding a java.awt BufferedImage.
 */
public class Java2DBufferedImage implements SGBufferedImage {
    public final BufferedImage img;

    public Java2DBufferedImage(BufferedImage img) {
        this.img = img;
    }

    public int getWidth() {
        return img.getWidth();
    }

    public int getHeight() {
        return img.getHeight();
    }

    /** A graphics drawing into the image; the caller disposes it. */
    public SGGraphics createGraphics() {
        return new Java2DGraphics(img.createGraphics());
    }
}
