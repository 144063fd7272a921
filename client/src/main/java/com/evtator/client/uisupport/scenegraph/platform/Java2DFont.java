/*
 * Adapts a java.awt.Font to SGFont, measuring with one shared render context that has an identity
 * transform and antialiasing and fractional metrics on. Ascent and descent are read once from the
 * line metrics of "Mg" and cached, while width measures each string's bounds on demand.
 */
package com.evtator.client.uisupport.scenegraph.platform;

import com.evtator.support.scenegraph.SGFont;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * A Font implementation based on java.awt.Font.
 * 
 */
public class Java2DFont implements SGFont {
    private static final FontRenderContext frc = new FontRenderContext(null, true, true);
    public final Font font;
    public final double ascent;
    public final double descent;
    
    public Java2DFont(Font font) {
        this.font = font;
        LineMetrics lm = font.getLineMetrics("Mg", frc);
        this.ascent = lm.getAscent();
        this.descent = lm.getDescent();
    }
    
    @Override
    public double width(String s) {
        Rectangle2D b = font.getStringBounds(s, frc);
        return b.getWidth();
    }
    
    @Override
    public double ascent() {
        return ascent;
    }
    
    @Override
    public double descent() {
        return descent;
    }
}
