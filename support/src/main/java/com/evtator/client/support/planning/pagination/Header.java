/*
 * A layout object of fixed size for a section, which paints itself as an orange bar with the
 * section name in black. Its column span is worked out from its width and the frame request.
 */
package com.evtator.client.support.planning.pagination;

import com.evtator.client.support.applet.util.PropertySet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class Header implements LayoutObject {

    private final double width;
    private final double height;
    private final Section section;
    private final PropertySet clientProperties;
    
    public Header(double width, double height, Section section, PropertySet clientProperties) {
        this.width = width;
        this.height = height;
        this.section = section;
        this.clientProperties = clientProperties;
    }
    
    public Header(double width, double height, Section section) {
        // Without explicit properties, the name property is set to the section's string form.
        this(width, height, section, createPropertySet(section));
    }
    
    private static PropertySet createPropertySet(Section section) {
        PropertySet ps = new PropertySet();
        ps.put(KEY_NAME, "" + section);
        return ps;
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
    public int columnSpan(FrameRequ frameRequ) {
        return PaginationUtil.columnSpan(frameRequ, width);
    }

    @Override
    public Section section() {
        return section;
    }
    
    @Override
    public PropertySet clientProperties() {
        return clientProperties;
    }
    
    @Override
    public void paint(Graphics2D g, double x, double y) {
        Color orgColor = g.getColor();
        Font orgFont = g.getFont();
        g.setColor(new Color(255, 128, 0));
        Rectangle2D.Double r = new Rectangle2D.Double(x, y, width, height);
        g.fill(r);
        g.setColor(Color.BLACK);
        // The font size follows the bar height, e.g. height 12 gives (12 - 2) * 0.8 = 8.
        g.setFont(orgFont.deriveFont(((float)height - 2f) * 0.8f));
        // The baseline sits one unit below the top plus the font ascent, so the text starts inside
        // the bar.
        g.drawString(section.toString(), (float)x + 1f, (float)y + 1f + g.getFontMetrics().getAscent());
        // The original color and font are put back so later painting is unaffected.
        g.setColor(orgColor);
        g.setFont(orgFont);
    }
    
    @Override
    public String toString() {
        return "Header[" + section + "]";
    }
}
