/*
 * A frame for ranges that are ignored: it paints nothing, places nothing and reports zero wasted
 * space.
 */
package com.evtator.client.support.planning.pagination;

import java.awt.Graphics2D;
import java.util.List;

/**
 * NullFrame for handling ranges that should be ignored
 */
public class NullFrame extends Frame {

    public NullFrame(FrameRequ requ) {
        super(requ);
    }

    @Override
    public void paint(Graphics2D g, double pageX, double pageY) {}

    @Override
    public String toString() {
        return "NullFrame";
    }

    @Override
    public double wastedSpace() {
        return 0;
    }

    @Override
    public void collectPlacements(List<Placement> placements) {}
}
