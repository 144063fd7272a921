package com.evtator.client.support.applet.misc.overlay;

import com.evtator.client.support.applet.util.CSSwingUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Manager class for overlays, painted on an {@link OverlayComponent overlay component}.
 * <br>The actual overlay painting is untilized by {@link OverlayPainter}.
 *
 */
public class OverlayManager {

    private final OverlayComponent overlayComponent;

    private OverlayPainter currentOverlayPainter;
    
    /** Timer to fade out, or <code>null</code> if not doing fading out. */
    private Timer fadeTimer;

    /**
     * Creates a new overlay manager for the given overlay component.
     * @param overlayComponent the overlay component to overlay (i.e. a {@link DefaultOverlayComponent}).
     */
    public OverlayManager(OverlayComponent overlayComponent) {
        this.overlayComponent = overlayComponent;
    }


    /** Clear current overlay (reset painter, stop timers etc.). */
    public void clear() {
        // Must run on the event dispatch thread. This method touches Swing timers and the painter
        // without synchronisation.
        CSSwingUtilities.checkOnEDTEx();
        if (currentOverlayPainter != null) {
            // Disposes the old overlay first, which stops an animation timer that would otherwise
            // keep repainting.
            currentOverlayPainter.dispose();
        }
        overlayComponent.setOverlayPainter(null);
        if (fadeTimer != null) {
            fadeTimer.stop();
        }
        fadeTimer = null;
        currentOverlayPainter = null;
    }
    
    
    /**
     * Show a notification as descriped.<br>
     * Stops possible current overlays, but only if the given overlay descriptor does not
     * described the same as the shown one, see {@link OverlayPainter#getOverlayDescr()}.
     * So primarily reduces constantly re-creating the shown overlay by using {@link #showOverlay(OverlayDescr)}.
     *
     * @param descr the descriptor describing the overlay to show (e.q. icon and text).
     */
    public void showOverlay(OverlayDescr descr) {
        CSSwingUtilities.checkOnEDTEx();
        // Compares descriptors by identity. Passing the same descriptor object again keeps the
        // current painter and its animation unless it is fading out, while an equal copy recreates them.
        if (currentOverlayPainter == null || fadeTimer != null || descr != currentOverlayPainter.getOverlayDescr()) {
            clear();
            currentOverlayPainter = new OverlayPainter(overlayComponent.getComponent(), descr);
            overlayComponent.setOverlayPainter(currentOverlayPainter);
        }
    }

    
    /**
     * Fade out the current notification running over to clear the 
     * given notification afterwards.<br>
     * Uses a default of 150 milliseconds, see {@link #fadeOut(int)}.
     */
    public void fadeOut() {
        fadeOut(150);
    }

    /**
     * Fade out the current notification running over to clear the 
     * given notification afterwards.
     *
     * @param fadeOutDurationMS the duration time to running over until cleared in milliseconds. A value of '0'
     * will immediately fade over, i.e. no transition is visible. 
     */
    public void fadeOut(int fadeOutDurationMS) {
        CSSwingUtilities.checkOnEDTEx();
        // With nothing shown, fading out does nothing.
        if (currentOverlayPainter == null) return;
        if (fadeTimer != null) {
            fadeTimer.stop();
        }
        // bind the current overlay painter for the fade-out action
        final OverlayPainter painter = currentOverlayPainter;
        // Runs in five alpha steps. For the default of 150 ms that is 30 ms per step; a duration
        // of 0 steps with no delay.
        fadeTimer = new Timer(fadeOutDurationMS / 5, new ActionListener() {
            
            /** Current alpha, decreased on each timer tick. */
            float alpha = 1.0f;
            
            @Override
            public void actionPerformed(ActionEvent e) {
                alpha -= 0.2f;
                if (alpha > 0.0f) {
                    painter.setAlpha(alpha);
                    overlayComponent.getComponent().repaint();
                } else {
                    // At the end of the fade the overlay is disposed and the painter removed. The
                    // manager's state is also reset, even if a newer overlay has replaced it by
                    // then.
                    painter.dispose();
                    overlayComponent.setOverlayPainter(null);
                    fadeTimer.stop();
                    fadeTimer = null;
                    currentOverlayPainter = null;
                }
            }
        });
        fadeTimer.setRepeats(true);
        fadeTimer.start();
    }
}
