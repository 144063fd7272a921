package com.evtator.support.scenegraph;

/** An image of the platform. */
public interface SGBufferedImage {

    /**
     * Size in pixels; SGImageNode draws nothing when either is 0 or less.
     */
    int getWidth();

    int getHeight();

    /** A graphics drawing into the image; the caller disposes it. */
    SGGraphics createGraphics();
}
