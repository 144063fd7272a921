/*
 * Each anchor factor is the fraction of the node's width or height that SGNode shifts the content
 * back by, so CENTER (0.5) on a 100-wide node shifts it 50.
 */
package com.evtator.support.scenegraph;

/** Which point of a node its location gives. */
public final class SGGeometry {

    private SGGeometry() {
    }

    public enum HAnchor {
        LEFT(0), CENTER(0.5);

        final double factor;

        HAnchor(double factor) {
            this.factor = factor;
        }
    }

    public enum VAnchor {
        TOP(0), CENTER(0.5);

        final double factor;

        VAnchor(double factor) {
            this.factor = factor;
        }
    }
}
