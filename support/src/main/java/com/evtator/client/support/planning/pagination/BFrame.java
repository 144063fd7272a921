/*
 * A Frame whose wasted-space score, placement collection and painting all come from its content
 * object. The frame itself adds only the request it was built from, which toString reports.
 */
package com.evtator.client.support.planning.pagination;

import java.awt.Graphics2D;
import java.util.List;

public class BFrame extends Frame {
    
    public final BFrameContentInterface content;
    
    public BFrame(FrameRequ requ, BFrameContentInterface content) {
        super(requ);
        this.content = content;
    }

    @Override
    public double wastedSpace() {
        return content.wastedSpace();
    }
    
    @Override
    public void collectPlacements(List<Placement> placements) {
        content.collectPlacements(placements);
    }
    
    @Override
    public void paint(Graphics2D g, double pageX, double pageY) {
        content.paint(g, pageX, pageY);
    }
    
    @Override
    public String toString() {
        return "BFrame " + requ;
    }

}
