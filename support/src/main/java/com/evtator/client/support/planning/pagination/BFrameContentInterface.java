/*
 * Contract for a frame's layout: headers and ads are added one at a time, either may throw Fail,
 * and the result can be scored, copied, placed and painted.
 */
package com.evtator.client.support.planning.pagination;

import com.evtator.client.support.misc.formatter.Fail;

import java.awt.Graphics2D;
import java.util.List;

public interface BFrameContentInterface {
    
    void addHeader(Header header, int nextAdIdx) throws Fail;
    
    void addAd(LayoutObject ad, int adIdx) throws Fail;
    
    double wastedSpace();
    
    BFrameContentInterface copy();
    
    void collectPlacements(List<Placement> placements);

    void distributeSpace();
    
    void paint(Graphics2D g, double pageX, double pageY);
}
