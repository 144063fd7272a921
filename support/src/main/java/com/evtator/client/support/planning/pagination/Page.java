/*
 * Pairs a page's root frame with a flag for the last page, and passes placement collection and
 * painting to the root frame.
 */
package com.evtator.client.support.planning.pagination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class Page {

    public final Frame rootFrame;
    public final boolean isLastPage;
    
    public Page(Frame rootFrame, boolean isLastPage) {
        this.rootFrame = rootFrame;
        this.isLastPage = isLastPage;
    }
    
    public void collectPlacements(List<Placement> placements) {
        rootFrame.collectPlacements(placements);
    }
    
    public void paint(Graphics2D g, double x, double y) {
        rootFrame.paint(g, x, y);
        // On the last page a small 4 by 4 blue square is drawn at the page origin, over the
        // frames, and the previous color is restored.
        if (isLastPage) {
            Color orgColor = g.getColor();
            g.setColor(Color.BLUE);
            Rectangle2D.Double r = new Rectangle2D.Double(x, y, 4, 4);
            g.fill(r);
            g.setColor(orgColor);
        }
    }
}
