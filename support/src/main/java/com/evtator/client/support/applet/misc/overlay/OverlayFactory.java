package com.evtator.client.support.applet.misc.overlay;

import javax.swing.Icon;

/**
 * Factory to allow creating (independend) {@link Overlay}
 * instances to be used e.g. by the {@link OverlayManager}. 
 *
 */
public abstract class OverlayFactory {
    
    /** Creates an overlay. */
    public abstract Overlay createOverlay();
    
    /** Creates an overlay, which does nothing. */
    public static OverlayFactory createNullOverlayFactory() {
        return new OverlayFactory() {
            
            @Override
            public Overlay createOverlay() {
                // Always returns the shared NULL instance, which sizes as 0 by 0 and paints
                // nothing. Only the padded background is then visible.
                return Overlay.NULL;
            }
        };
    }

    /** Creates an {@link Overlay.IconOverlay Icon-based overlay}. */
    public static OverlayFactory createIconOverlayFactory(final Icon icon) {
        return new OverlayFactory() {
            
            @Override
            public Overlay createOverlay() {
                // Each call creates a new overlay, so disposing one painter's overlay does not
                // affect another.
                return new Overlay.IconOverlay(icon);
            }
        };
    }
    
    /** Creates an {@link Overlay.AnimatedIconOverlay animated Icon-based overlay}. */
    public static OverlayFactory createAnimatedIconOverlayFactory(final Icon[] icons, final int width, final int height, final int delayMs) {
        return new OverlayFactory() {
            
            @Override
            public Overlay createOverlay() {
                // Every overlay shares the same icons array. Disposing one AnimatedIconOverlay
                // clears the entries for all later overlays from this factory.
                return new Overlay.AnimatedIconOverlay(icons, width, height, delayMs);
            }
        };
    }
}
