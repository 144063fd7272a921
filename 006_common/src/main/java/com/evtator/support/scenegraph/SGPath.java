package com.evtator.support.scenegraph;

import java.util.ArrayList;
import java.util.List;

/** An outline of lines and cubic curves. */
public final class SGPath {

    /** Receives the segments of a path. */
    public interface Processor {
        void moveTo(double x, double y);

        void lineTo(double x, double y);

        void curveTo(double x1, double y1, double x2, double y2, double x3, double y3);

        void close();
    }

    private final List<double[]> segments = new ArrayList<double[]>();

    public SGPath moveTo(double x, double y) {
        segments.add(new double[] { x, y });
        return this;
    }

    public SGPath lineTo(double x, double y) {
        segments.add(new double[] { 0, x, y });
        return this;
    }

    public SGPath curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
        segments.add(new double[] { x1, y1, x2, y2, x3, y3 });
        return this;
    }

    public SGPath close() {
        segments.add(new double[0]);
        return this;
    }

    public void processWith(Processor p) {
        for (double[] s : segments) {
            switch (s.length) {
            case 2:
                p.moveTo(s[0], s[1]);
                break;
            case 3:
                p.lineTo(s[1], s[2]);
                break;
            case 6:
                p.curveTo(s[0], s[1], s[2], s[3], s[4], s[5]);
                break;
            default:
                p.close();
            }
        }
    }
}
