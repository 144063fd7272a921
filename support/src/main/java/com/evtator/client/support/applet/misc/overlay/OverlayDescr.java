package com.evtator.client.support.applet.misc.overlay;

import com.evtator.client.support.applet.misc.Colors;

import java.awt.Color;

import javax.swing.SwingConstants;

/**
 * Descriptor for showing a {@link OverlayManager#showOverlay(OverlayDescr) overlay overlay} in an {@link OverlayComponent overlay component}.
 *
 * <br>The actual overlay is created via {@link #overlayFactory}.
 *
 */
public class OverlayDescr {
    
    /** The overlay factory, which creates the actual {@link Overlay} to be painted. */
    public OverlayFactory overlayFactory = OverlayFactory.createNullOverlayFactory();
    
    /** Horizontal align ({@link SwingConstants#LEFT}, {@link SwingConstants#RIGHT}, otherwise centered). Default {@link SwingConstants#CENTER}. */
    public int hAlign = SwingConstants.CENTER;
    /** Vertical align ({@link SwingConstants#TOP}, {@link SwingConstants#BOTTOM}, otherwise centered). Default {@link SwingConstants#CENTER}. */
    public int vAlign = SwingConstants.CENTER;
    
    /** Horizontal padding. Default 10 (pixels). */
    public int padX = 10;
    /** Vertical padding. Default 10 (pixels). */
    public int padY = 10;

    /**
     * Background color, or <code>null</code> to paint no background. <br>
     * Default is theme-dependent with an alpha transparency value of 192. */
    public Color bgColor;
    
    /** Creates a default overlay description. */
    public OverlayDescr() {
        // 192 out of 255 gives a background about 75 percent opaque.
        this(192);
    }
    
    /**
     * Creates a default overlay description with given alpha transparency value
     * for the background color.
     */
    public OverlayDescr(int alphaValue) {
        // In dark themes the theme background is used; otherwise a light grey of 224, 224, 224.
        Color c = (Colors.isDarkLookAndFeel() ? Colors.getBackground() : new Color(224, 224, 224));
        // Keeps the RGB values of the chosen colour and replaces its alpha with the given value.
        this.bgColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), alphaValue);
    }
}
