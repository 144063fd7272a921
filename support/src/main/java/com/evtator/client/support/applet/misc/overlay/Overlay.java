package com.evtator.client.support.applet.misc.overlay;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

public abstract class Overlay {

    public abstract int getWidth();
    public abstract int getHeight();

    /**
     * Paint the overlay into the given graphics.
     *
     * @param component the component.
     * @param g the graphics to paint in.
     * @param x the position to paint at.
     * @param y the position to paint at.
     */
    public abstract void paint(JComponent component, Graphics g, int x, int y);
    
    /** Disposes any resources. */
    public void dispose() { /* nothing */ }
    
    /** Empty overlay, which does nothing. */
    public static final Overlay NULL = new Overlay() {

        @Override
        public int getWidth() {
            return 0;
        }

        @Override
        public int getHeight() {
            return 0;
        }

        @Override
        public void paint(JComponent component, Graphics g, int x, int y) { /* nothing */ }
    };

    
    // ----------------------------------------------------------------------------------------------
    
    /** Simple Icon-based overlay. */
    public static class IconOverlay extends Overlay {
        
        protected final Icon icon;
        
        public IconOverlay(Icon icon) {
            this.icon = icon;
        }
        
        @Override
        public int getWidth() {
            return icon != null ? icon.getIconWidth() : 0;
        }
        
        @Override
        public int getHeight() {
            return icon != null ? icon.getIconHeight() : 0;
        }
        
        @Override
        public void paint(JComponent component, Graphics g, int x, int y) {
            if (icon != null) {
                icon.paintIcon(component, g, x, y);
            }
        }
    }
    
    
    /**
     * Animated icon overlay, which succesively iterates through the given icons.
     *
     */
    public static class AnimatedIconOverlay extends Overlay {
        
        protected final Icon[] icons;
        protected final int width, height;
        protected final int delayMs;
        
        protected int index;
        protected Timer animationTimer;
        protected boolean disposed;
        
        /**
         * Creates a new instance.
         *
         * @param icons list of icons to animate. Since their current {@link Icon#getIconWidth()} and {@link Icon#getIconHeight()}
         * might vary they need to be fully contained by the given overall size (width and height).
         * @param width the width of the maximum icon.
         * @param height the height of the maximum icon.
         * @param delayMs the overall animation frame delay in milliseconds.
         */
        public AnimatedIconOverlay(Collection<Icon> icons, int width, int height, int delayMs) {
            if (icons == null) {
                icons = Collections.emptySet();
            }
            // Copies the icons into an array. A null collection gives an empty array, which
            // paint() skips.
            this.icons = icons.toArray(new Icon[icons.size()]);
            this.width = width;
            this.height = height;
            this.delayMs = delayMs;
        }
        
        /**
         * Creates a new instance.
         *
         * @param icons list of icons to animate. Since their current {@link Icon#getIconWidth()} and {@link Icon#getIconHeight()}
         * might vary they need to be fully contained by the given overall size (width and height).
         * @param width the width of the maximum icon.
         * @param height the height of the maximum icon.
         * @param delayMs the overall animation frame delay in milliseconds.
         */
        public AnimatedIconOverlay(Icon[] icons, int width, int height, int delayMs) {
            if (icons == null) {
                icons = new Icon[0];
            }
            // The given array is used as is, without copying. dispose() sets its entries to null,
            // which also changes the caller's array.
            this.icons = icons;
            this.width = width;
            this.height = height;
            this.delayMs = delayMs;
        }
        

        /**
         * Stops the timer if dispose() was never called. A running Swing Timer otherwise keeps
         * calling the listener and repainting.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                dispose();
            } finally {
                super.finalize();
            }
        }
        
        @Override
        public void dispose() {
            // Guarded so that repeated calls, including the one from finalize(), do the work only
            // once.
            if (!disposed) {
                disposed = true;
                if (animationTimer != null) {
                    animationTimer.stop();
                    animationTimer = null;
                }
                // Releases the icon references. paint() checks each entry for null afterwards.
                for (int i = 0; i < icons.length; ++i) {
                    icons[i] = null;
                }
                super.dispose();
            }
        }
        
        @Override
        public int getWidth() {
            return width;
        }
        
        @Override
        public int getHeight() {
            return height;
        }
        
        @Override
        public void paint(final JComponent component, Graphics g, int x, int y) {
            // After dispose() nothing is painted and no new timer is started.
            if (disposed) return;
            if (icons.length == 0) return;
            // The timer is created lazily on the first paint, because only paint() knows the
            // component to repaint. With a null component it is never started, so the frame never
            // advances.
            if (animationTimer == null && component != null) {
                // create animation timer to draw next icon
                animationTimer = new Timer(delayMs, new ActionListener() {
                    
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (disposed) return;
                        if (icons.length > 0) {
                            // Steps through the frames cyclically, so with 3 icons the index goes
                            // 0, 1, 2, 0.
                            index = (index + 1) % icons.length;
                            // OverlayComponent implementations may repaint in their own way, so
                            // they are asked to repaint the overlay instead.
                            if (component instanceof OverlayComponent) {
                                ((OverlayComponent) component).repaintOverlay();
                            } else {
                                component.repaint();
                            }
                        }
                    }
                });
                animationTimer.start();
            }
            // Only the current frame is painted. The timer moves to the next frame and triggers
            // the following paint.
            if (icons[index] != null) {
                icons[index].paintIcon(component, g, x, y);
            }
        }
    }
}
