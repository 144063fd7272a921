package com.evtator.support.io.image;

/**
 * The size of a page or image in millimetres (0 if unknown).
 */
public class Sizes {

    /**
     * A new Sizes has both fields 0, i.e. both sizes unknown.
     */
    public double widthmm;
    public double heightmm;

    public double getWidthmm() {
        return widthmm;
    }

    public double getHeightmm() {
        return heightmm;
    }
}
