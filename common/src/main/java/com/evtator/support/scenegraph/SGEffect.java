package com.evtator.support.scenegraph;

/** An image filter; the result is drawn moved by the offsets. */
public interface SGEffect {

    /**
     * SGNode.drawFiltered rounds both offsets to whole pixels before drawing.
     */
    double xOffset();

    double yOffset();

    SGBufferedImage filter(SGBufferedImage src);
}
