/*
 * An immutable RGBA value whose components are stored as given, with no range check.
 */
package com.evtator.support.scenegraph;

/** A color, components 0 to 255. */
public final class SGColor {

    public final int r;
    public final int g;
    public final int b;
    public final int a;

    public SGColor(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
