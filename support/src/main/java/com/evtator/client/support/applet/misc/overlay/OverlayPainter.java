/*
 * Paints one overlay, created once from the descriptor's factory, on the component's visible area
 * inside a rounded background box. The box position comes from the descriptor's alignment and
 * padding. The alpha set through setAlpha, which the managers lower while fading out, is applied
 * as a composite to the box and its content. The managers compare getOverlayDescr by identity, and
 * dispose releases the overlay, for example an animation timer.
 */
package com.evtator.client.support.applet.misc.overlay;

import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/** Custom painter for notifications. */
class OverlayPainter implements Painter, Fadable {

    private final JComponent component;
    private final OverlayDescr nd;
    private final Overlay overlay;

    /** Alpha value, see {@link #setAlpha(float)}. */
    private float alpha = 1f;
    
    
    public OverlayPainter(JComponent component, OverlayDescr nd) {
        this.component = component;
        this.nd = nd;
        // Each painter builds its own overlay, so animation state is never shared; Overlay.NULL
        // gives a zero-size box.
        this.overlay = nd.overlayFactory.createOverlay();
    }
    
    public void dispose() {
        overlay.dispose();
    }
    
    public OverlayDescr getOverlayDescr() {
        return nd;
    }
    
    @Override
    public void paint(Graphics g, JComponent componentOpt) {
        // Draws on a copy so the composite and hints stay out of the component's later painting.
        Graphics2D g2 = (Graphics2D) g.create();
        AppletUtil.setDesktopRenderingHints(g2);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        Rectangle r = component.getVisibleRect();
        
        // horizontal alignment
        final int x;
        switch (nd.hAlign) {
        case SwingConstants.LEFT:
            x = r.x + 10;
            break;
        case SwingConstants.RIGHT:
            // The box is overlay width plus 2*padX, so its right edge meets the visible edge:
            // width 300, overlay 100, padX 10 gives x = 180.
            x = r.x + r.width - overlay.getWidth() - nd.padX * 2;
            break;
        case SwingConstants.CENTER:
        default:
            // Same numbers give x = 150 - 50 - 10 = 90, a box spanning 90 to 210.
            x = r.x + r.width / 2 - overlay.getWidth() / 2 - nd.padX;
            break;
        }
        
        // vertical alignment
        final int y;
        switch (nd.vAlign) {
        case SwingConstants.TOP:
            y = r.y + 10;
            break;
        case SwingConstants.BOTTOM:
            y = r.y + r.height - overlay.getHeight() - nd.padY * 2;
            break;
        case SwingConstants.CENTER:
        default:
            y = r.y + r.height / 2 - overlay.getHeight() / 2 - nd.padY;
            break;
        }
        
        // alpha transparent filled backgrounf 
        if (nd.bgColor != null) {
            g2.setColor(nd.bgColor);
            g2.fillRoundRect(x, y, overlay.getWidth() + nd.padX * 2, overlay.getHeight() + nd.padY * 2, nd.padX * 2, nd.padY * 2);
        }
        // The content starts one padding inside the box's corner.
        overlay.paint(component, g2, x + nd.padX, y + nd.padY);
        g2.dispose();
    }
    
    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
