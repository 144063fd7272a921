/*
 * A fixed-size ad rectangle tied to a section. It reports its size and derives its column span for
 * a frame request from its width through PaginationUtil. It paints itself as a light-blue box,
 * labelled with its KEY_NAME client property when that is present.
 */
package com.evtator.client.support.planning.pagination;

import com.evtator.client.support.applet.util.PropertySet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class Ad implements LayoutObject {
    private final double width;
    private final double height;
    private final Section section;
    public final PropertySet clientProperties;

    public Ad(double width, double height, Section section, PropertySet clientProperties) {
        this.width = width;
        this.height = height;
        this.section = section;
        this.clientProperties = clientProperties;
    }
    
    @Override
    public double width() {
        return width;
    }
    
    @Override
    public double height() {
        return height;
    }

    @Override
    public Section section() {
        return section;
    }
    
    @Override
    public int columnSpan(FrameRequ frameRequ) {
        return PaginationUtil.columnSpan(frameRequ, width);
    }

    @Override
    public PropertySet clientProperties() {
        return clientProperties;
    }
    
    @Override
    public void paint(Graphics2D g, double x, double y) {
        Color orgColor = g.getColor();
        Font orgFont = g.getFont();
        g.setColor(new Color(222, 222, 255));
        Rectangle2D.Double r = new Rectangle2D.Double(x, y, width, height);
        g.fill(r);
        String name = clientProperties.get(KEY_NAME);
        if (name != null) {
            g.setColor(Color.BLACK);
            // The label's font size is 0.8 times the ad height, with the height capped at 5; e.g.
            // a 3-high ad gets 2.4 and any ad 5 or taller gets 4.
            g.setFont(orgFont.deriveFont((float)Math.min(height, 5) * 0.8f));
            g.drawString(name, (float)x + 1, (float)y + 1 + g.getFontMetrics().getAscent());
        }
        
        // The original color and font are restored, so later drawing on the same Graphics2D is
        // unaffected.
        g.setColor(orgColor);
        g.setFont(orgFont);
    }
    
    @Override
    public String toString() {
        String name = clientProperties.get(KEY_NAME);
        String descr = name != null ? "Ad " + name : "Ad";
        descr += " w: " + width + ", h: " + height;
        return descr;
    }
}
