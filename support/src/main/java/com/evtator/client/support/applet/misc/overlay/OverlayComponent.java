package com.evtator.client.support.applet.misc.overlay;

import com.evtator.client.support.applet.misc.Painter;

import javax.swing.JComponent;

/**
 * Component which allows to set an overlay painter
 * to paint on top of the already existing content of the
 * component with some visual information itself.
 * <br>Compared to a glass pane this does not cover
 * the whole underlying component but only actually contains overlays
 * paint elements inside of them own area.
 * <p>
 * To facilitate the implementation use the {@link DefaultOverlayComponent}.  
 *
 */
public interface OverlayComponent {

    /** Return the component. */
    JComponent getComponent();
    
    /**
     * Sets the painter of the component to paint ontop
     * of always once {@link JComponent#paint(java.awt.Graphics)}.
     *
     * @param painter the painter, which might be <code>null</code>
     * to not paint anything ontop.
     */
    void setOverlayPainter(Painter painter);
    
    /**
     * Called to internally trigger repainting
     * the overlay, e.g. in the case of using {@link Overlay#paint(JComponent, java.awt.Graphics, int, int)}
     * which uses an animation (i.e. {@link Overlay.AnimatedIconOverlay}).
     */
    void repaintOverlay();
}
