/*
 * Softens an image by convolving it with a 3x3 weighted-average kernel, with zero offset so the
 * result stays where the source was. The source must be a Java2DBufferedImage, because filter
 * casts it to read the wrapped image.
 */
package com.evtator.client.uisupport.scenegraph.platform.filter;

import com.evtator.client.uisupport.scenegraph.platform.Java2DBufferedImage;
import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGEffect;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class Java2DBlurEffect implements SGEffect {

    public double xOffset() {
        return 0D;
    }

    public double yOffset() {
        return 0D;
    }

    public SGBufferedImage filter(SGBufferedImage sgSrc) {
        BufferedImage src = ((Java2DBufferedImage)sgSrc).img;
        // The weights 1-2-1, 2-4-2, 1-2-1 sum to 16/16, so a flat area keeps its value.
        float data[] = { 1/16f, 2/16f, 1/16f, 2/16f, 4/16f, 2/16f, 1/16f, 2/16f, 1/16f };
        Kernel kernel = new Kernel(3, 3, data);
        ConvolveOp convolve = new ConvolveOp(kernel);
        return new Java2DBufferedImage(convolve.filter(src, null));
    }
}
