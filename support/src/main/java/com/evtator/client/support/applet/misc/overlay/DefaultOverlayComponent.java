package com.evtator.client.support.applet.misc.overlay;

import com.evtator.client.support.applet.misc.Painter;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The default {@link OverlayComponent} implementation,
 * which contains the actual child component(s) and paints
 * the overlay on top of them.
 *
 */
public class DefaultOverlayComponent extends JComponent implements OverlayComponent {

    /** The painter to paint the overlay. */
    private Painter overlayPainter;
    
    /** Whether using optimized drawing. */
    private boolean optimizedDrawing = false;
    
    /**
     * Creates a new instance. <br>
     * The layout manager is set to {@link BorderLayout}, but no child component
     * is added (see {@link #add(java.awt.Component, Object)} or {@link #setChildComponent(JComponent)}).
     */
    public DefaultOverlayComponent() {
        super();
        setLayout(new BorderLayout());
    }
    
    /**
     * Creates a new instance for the given child component to overlay.<br>
     * The layout manager is set to {@link BorderLayout}, the component
     * added into it.
     *
     * @param component the child component to overlay.
     */
    public DefaultOverlayComponent(JComponent component) {
        this();
        setChildComponent(component);
    }
    
    
    /**
     * Set the child component (via {@link BorderLayout}).
     *
     * @see #DefaultOverlayComponent(JComponent)
     */
    public void setChildComponent(JComponent component) {
        this.add(component, BorderLayout.CENTER);
    }

    
    @Override
    public void paint(Graphics g) {
        // Children are painted first, so the overlay painter draws on top of them.
        super.paint(g);
        // A null painter means no overlay is drawn; the children still paint normally.
        if (overlayPainter != null) {
            overlayPainter.paint(g, this);
        }
    }

    
    /**
     * Whether using optimized drawing, see {@link #setOptimizedDrawingEnabled(boolean)}.
     */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        // Returns false by default, which tells Swing that children may overlap. A repaint of a
        // child then goes through this component, so the overlay stays on top.
        return optimizedDrawing;
    }
    
    /**
     * Set whether using optimized drawing, see {@link #isOptimizedDrawingEnabled()}.
     * By default {@link #isOptimizedDrawingEnabled()} returns <code>false</code>.
     * This setter is not part of the {@link JComponent} API.
     *
     * @param optimizedDrawing see {@link #isOptimizedDrawingEnabled()}.
     */
    public void setOptimizedDrawingEnabled(boolean optimizedDrawing) {
        this.optimizedDrawing = optimizedDrawing;
    }
    
    @Override
    public JComponent getComponent() {
        // This component is its own Swing component, so callers repaint and measure it directly.
        return this;
    }
    
    @Override
    public void setOverlayPainter(Painter painter) {
        this.overlayPainter = painter;
        // Repaints at once, so setting a new painter or null shows or removes the overlay without
        // waiting for another paint.
        repaint();
    }
    
    @Override
    public void repaintOverlay() {
        repaint();
    }
}
