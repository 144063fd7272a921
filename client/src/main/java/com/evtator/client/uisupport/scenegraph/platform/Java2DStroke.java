/*
 * Wraps a java.awt.Stroke; createOuterBounds reports how far a stroked rectangle reaches, so a
 * BasicStroke of width 2 around 0, 0, 10, 10 covers -1, -1, 12, 12.
 */
package com.evtator.client.uisupport.scenegraph.platform;

import com.evtator.support.scenegraph.SGRect;
import com.evtator.support.scenegraph.SGStroke;

import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * A stroke implementation that wraps java.awt.Stroke
 * 
 */
public class Java2DStroke implements SGStroke {
    public final Stroke s;

    public Java2DStroke(Stroke s) {
        this.s = s;
    }

    @Override
    public SGRect createOuterBounds(double x, double y, double width, double height) {
        Rectangle2D ob = s.createStrokedShape(new Rectangle2D.Double(x, y, width, height)).getBounds2D();
        return new SGRect(ob.getX(), ob.getY(), ob.getWidth(), ob.getHeight());
    }
}
