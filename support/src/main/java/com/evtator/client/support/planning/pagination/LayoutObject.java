/*
 * Contract for objects that frames can place on a page: their size, column span, section, client
 * properties and how they paint themselves at a given position.
 */
package com.evtator.client.support.planning.pagination;

import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;

import java.awt.Graphics2D;

public interface LayoutObject {

    /**
     * Property key under which a layout object stores its display name.
     */
    public static final Key<String> KEY_NAME = Key.create("name");
    
    public abstract double width();
    
    public abstract double height();
    
    /**
     * How many columns long is the ad/header?
     */
    public abstract int columnSpan(FrameRequ frameRequ);
    
    /**
     * E.g.: KEY_NAME: section name / headline
     */
    public PropertySet clientProperties();
    
    public abstract void paint(Graphics2D g, double x, double y);

    public abstract Section section();
}
