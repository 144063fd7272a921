package com.evtator.support.scenegraph;

/** A font of the platform. */
public interface SGFont {

    double width(String s);

    /**
     * Ascent and descent are the extent of the text above and below its baseline.
     */
    double ascent();

    double descent();
}
