/*
 * Implements SGGraphics on a Graphics2D by keeping a stack of State entries, each with its own
 * Graphics2D copy and cumulative alpha. save pushes a copy made with create, so transform, paint,
 * stroke, font and composite changes touch only the top entry, and restore disposes that copy and
 * returns to the parent unchanged. Every drawing call goes to the top entry, and methods taking SG
 * types cast them to their Java2D wrapper classes, so any other implementation makes the cast
 * throw ClassCastException.
 */
package com.evtator.client.uisupport.scenegraph.platform;

import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGDirtyRects;
import com.evtator.support.scenegraph.SGFont;
import com.evtator.support.scenegraph.SGGraphics;
import com.evtator.support.scenegraph.SGPaint;
import com.evtator.support.scenegraph.SGPath;
import com.evtator.support.scenegraph.SGRect;
import com.evtator.support.scenegraph.SGStroke;
import com.evtator.support.scenegraph.SGTransform;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A graphics implementation that wraps java.awt.Graphics2D
 * 
 */
public class Java2DGraphics implements SGGraphics {
    /**
     * Shared composite used whenever the accumulated alpha is exactly 1.
     */
    private static Composite OPAQUE_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);

    /**
     * Top of the save stack; the root entry wraps the Graphics2D given to the constructor and is
     * the only one without a parent.
     */
    private State state;
    
    public Java2DGraphics(Graphics2D g) {
        this.state = new State(null, g, 1);
    }
    
    @Override
    public void save() {
        state = new State(state, (Graphics2D)state.graphics.create(), state.alpha);
    }
    
    @Override
    public void restore() {
        // More restores than saves fail here instead of disposing the caller's own Graphics2D.
        if (state.parent == null)
            throw new IllegalStateException("restore without save");
        state.graphics.dispose();
        state = state.parent;
    }
    
    @Override
    public void translate(double x, double y) {
        state.graphics.translate(x, y);
    }

    @Override
    public void transform(SGTransform t) {
        state.graphics.transform(((Java2DTransform)t).t);
    }
    
    @Override
    public void scale(double scale) {
        state.graphics.scale(scale, scale);        
    }
    
    @Override
    public void rotate(double angle) {
        state.graphics.rotate(angle);        
    }
    
    @Override
    public void setPaint(SGPaint p) {
        state.graphics.setPaint(((Java2DPaint)p).p);
    }
    
    @Override
    public void setStroke(SGStroke s) {
        state.graphics.setStroke(((Java2DStroke)s).s);
    }
    
    @Override
    public double getAlpha() {
        return state.alpha;
    }
    
    @Override
    public void setAlpha(double a) {
        // Alpha multiplies into the current level instead of replacing it: setAlpha(0.5) twice
        // leaves 0.25, and after restore the parent's own alpha and composite apply again.
        state.alpha = state.alpha * a;
        state.graphics.setComposite(state.alpha == 1 ? OPAQUE_COMPOSITE : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)state.alpha));
    }
    
    @Override
    public void drawImage(SGBufferedImage image, int x, int y) {
        if (image == null)
            return;
        state.graphics.drawImage(((Java2DBufferedImage)image).img, x, y, null);
    }
    
    @Override
    public void drawImage(SGBufferedImage image, int x, int y, int targetWidth, int targetHeight) {
        if (image == null)
            return;
        state.graphics.drawImage(((Java2DBufferedImage)image).img, x, y, targetWidth, targetHeight, null);
    }
    
    @Override
    public void fill(SGRect r) {
        state.graphics.fill(new Rectangle2D.Double(r.x, r.y, r.width, r.height));
    }
    
    @Override
    public void draw(SGRect r) {
        state.graphics.draw(new Rectangle2D.Double(r.x, r.y, r.width, r.height));
    }
    
    @Override
    public void fill(SGPath p) {
        state.graphics.fill(createPath(p));
    }
    
    @Override
    public void draw(SGPath p) {
        state.graphics.draw(createPath(p));
    }
    
    @Override
    public void drawLine(double x1, double y1, double x2, double y2) {
        state.graphics.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    @Override
    public void setFont(SGFont font) {
        state.graphics.setFont(((Java2DFont)font).font);
    }

    @Override
    public void drawString(String text, double x, double y) {
        state.graphics.drawString(text, (float)x, (float)y);
    }
    
    @Override
    public SGDirtyRects.DirtyRect createDirtyRect(double x, double y, double w, double h) {
        // The rectangle is mapped through the current transform and its axis-aligned bounds taken,
        // so rotation or scaling widens the area to cover every drawn pixel.
        Rectangle2D bounds = state.graphics.getTransform().createTransformedShape(new Rectangle2D.Double(x, y, w, h)).getBounds2D();
        // Flooring left and top and ceiling right and bottom rounds outward: bounds at x 1.2, y
        // 3.7, width 2.5, height 1 give 1, 3, 4, 5, passed as corner coordinates rather than width
        // and height.
        int x1 = (int)Math.floor(bounds.getX());
        int y1 = (int)Math.floor(bounds.getY());
        int x2 = (int)Math.ceil(bounds.getX()+bounds.getWidth());
        int y2 = (int)Math.ceil(bounds.getY()+bounds.getHeight());
        return new SGDirtyRects.DirtyRect(x1, y1, x2, y2);
    }
    
    @Override
    public void dispose() {
        // Disposes only the top entry's Graphics2D; entries saved beneath it are left as they are.
        state.graphics.dispose();
    }
    
    /**
     * Replays the path's moveTo, lineTo, curveTo and close callbacks into a new GeneralPath, so
     * every fill or draw of a path builds a fresh one.
     */
    private GeneralPath createPath(SGPath path) {
        GeneralPath result = new GeneralPath();
        
        path.processWith(new SGPath.Processor() {
            @Override
            public void moveTo(double x, double y) {
                result.moveTo(x, y);
            }
            @Override
            public void lineTo(double x, double y) {
                result.lineTo(x, y);
            }
            @Override
            public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
                result.curveTo(x1, y1, x2, y2, x3, y3);
            }
            @Override
            public void close() {
                result.closePath();
            }
        });
        
        return result;
    }
    
    private static class State {
        public final State parent;
        public final Graphics2D graphics;
        public double alpha;
        
        public State(State parent, Graphics2D graphics, double alpha) {
            this.parent = parent;
            this.graphics = graphics;
            this.alpha = alpha;
        }
    }
}
