package com.evtator.support.scenegraph;

/** An outline of lines and cubic curves. */
public interface SGPath {

    /** Receives the segments of a path. */
    interface Processor {
        void moveTo(double x, double y);

        void lineTo(double x, double y);

        /**
         * A cubic curve: two control points, then the end point (x3, y3).
         */
        void curveTo(double x1, double y1, double x2, double y2, double x3, double y3);

        void close();
    }

    void processWith(Processor p);
}
