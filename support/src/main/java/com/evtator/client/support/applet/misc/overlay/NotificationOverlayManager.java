package com.evtator.client.support.applet.misc.overlay;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Manager class for notifications, overlaid on an {@link OverlayComponent overlay component}.
 * <br>The actual notification painting is untilized by {@link OverlayPainter}.
 *
 */
public class NotificationOverlayManager {

    private final OverlayComponent overlayComponent;

    /** Timer for controlling the delay before fading out, or <code>null</code>. */
    private Timer showTimer = null;

    /** Timer is fading out, or <code>null</code>. */
    private Timer fadeTimer = null;

    /**
     * Creates a new overlay manager for the given overlay component.
     * @param overlayComponent the overlay component to overlay (i.e. a {@link DefaultOverlayComponent}).
     */
    public NotificationOverlayManager(OverlayComponent overlayComponent) {
        this.overlayComponent = overlayComponent;
    }


    /** Clear current notification (reset painter, stop timers etc.). */
    public void clear() {
        overlayComponent.setOverlayPainter(null);
        if (fadeTimer != null) {
            fadeTimer.stop();
        }
        if (showTimer != null) {
            showTimer.stop();
        }
        showTimer = null;
        fadeTimer = null;
    }
    
    
    /**
     * Show a notification as descriped.
     * Stops possible current notifications.
     *
     * @param nd the descriptor describing the notification to show (e.q. icon and text).
     */
    public void showNotification(final NotificationDescr nd) {
        // Stops any running show or fade timers first, so an earlier notification cannot fade out
        // or remove this one.
        clear();
        
        final OverlayPainter painter = new OverlayPainter(overlayComponent.getComponent(), nd);
        overlayComponent.setOverlayPainter(painter);
        
        showTimer = new Timer(nd.showDurationMS, new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // The fade runs in 5 steps of a fifth of the duration each. For 150 ms that is a
                // tick every 30 ms. A duration below 5 gives a delay of 0, so the ticks run as
                // fast as possible.
                fadeTimer = new Timer(nd.fadeOutDurationMS / 5, new ActionListener() {
                    
                    float alpha = 1.0f;
                    
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Alpha goes 0.8, 0.6, 0.4, 0.2. Float rounding leaves a tiny value above
                        // 0 on the fifth tick, so the overlay is often removed on the sixth tick.
                        alpha -= 0.2f;
                        if (alpha > 0) {
                            painter.setAlpha(alpha);
                            overlayComponent.getComponent().repaint();
                        } else {
                            // Removing the painter ends the notification. Both timers are reset to
                            // null so that a later clear() has nothing left to stop.
                            overlayComponent.setOverlayPainter(null);
                            fadeTimer.stop();
                            showTimer = null;
                            fadeTimer = null;
                        }
                    }
                });
                fadeTimer.setRepeats(true);
                fadeTimer.start();
            }
        });
        // The show timer fires once, and its single tick starts the fade.
        showTimer.setRepeats(false);
        showTimer.start();
    }
}
