/*
 * Dims an image for a deactivated look by scaling its samples with a single-cell convolution, with
 * zero offset. Like the blur effect, it casts the source to Java2DBufferedImage.
 */
package com.evtator.client.uisupport.scenegraph.platform.filter;

import com.evtator.client.uisupport.scenegraph.platform.Java2DBufferedImage;
import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGEffect;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class Java2DDeactivatedEffect implements SGEffect {
    public double xOffset() {
        return 0D;
    }

    public double yOffset() {
        return 0D;
    }

    public SGBufferedImage filter(SGBufferedImage sgSrc) {
        BufferedImage src = ((Java2DBufferedImage)sgSrc).img;
        // A 1x1 kernel of 0.5 halves each sample the op processes, so 200 becomes 100.
        Kernel kernel = new Kernel(1, 1, new float[] { 0.5F });
        ConvolveOp convolve = new ConvolveOp(kernel);
        return new Java2DBufferedImage(convolve.filter(src, null));
    }
}
