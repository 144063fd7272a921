/*
 * Base of the frame tree: each frame keeps the request it was built for, and the subclasses add
 * painting, placement collection and a wasted-space score.
 */
package com.evtator.client.support.planning.pagination;

import java.awt.Graphics2D;
import java.util.List;

public abstract class Frame {

    public final FrameRequ requ;
    public Frame(FrameRequ requ) {
        this.requ = requ;
    }
    
    /**
     * Delegates to the request, so the width comes from the target page's column geometry.
     */
    public double width() { return requ.width(); }
    
    @Override
    public abstract String toString();
    
    /**
     * For all non debug frames this value must be 0
     */
    public abstract double wastedSpace();
    
    public abstract void collectPlacements(List<Placement> placements);

    public abstract void paint(Graphics2D g, double pageX, double pageY);
    
    
}
