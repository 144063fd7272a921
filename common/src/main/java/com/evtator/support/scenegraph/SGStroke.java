package com.evtator.support.scenegraph;

/** A line style of the platform. */
public interface SGStroke {

    /** The bounds of the outline of the rectangle drawn with this stroke. */
    SGRect createOuterBounds(double x, double y, double width, double height);
}
