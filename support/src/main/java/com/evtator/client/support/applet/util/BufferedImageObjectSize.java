/*
 * Estimates image memory as width times height times four bytes, e.g. 100x50 gives 20000; a null
 * image counts as zero.
 */
package com.evtator.client.support.applet.util;

import java.awt.image.BufferedImage;

public class BufferedImageObjectSize implements ObjectSize<BufferedImage> {
    public static BufferedImageObjectSize instance = new BufferedImageObjectSize();

    private BufferedImageObjectSize() {
    }

    @Override
    public long size(BufferedImage img) {
        if (img == null) return 0;
        return img.getWidth() * img.getHeight() * 4;
    }
}
