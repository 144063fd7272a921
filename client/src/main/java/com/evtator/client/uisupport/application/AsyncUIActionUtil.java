/*
 * Attaches Swing overlays, by default an animated throbber, to an action so they appear while it
 * executes and fade out once it reaches a complete state.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.overlay.OverlayDescr;
import com.evtator.client.support.applet.misc.overlay.OverlayFactory;
import com.evtator.client.support.applet.misc.overlay.OverlayManager;

import javax.swing.Icon;

public class AsyncUIActionUtil {

    public static void attachThrobberOverlay(final Action targetAction, final OverlayManager overlayManager) {
        AsyncUIActionUtil.attachComponentOverlay(targetAction, overlayManager, AsyncUIActionUtil.createThrobberOverlayDescr());
    }

    public static void attachAndShowThrobberOverlay(final Action targetAction, final OverlayManager overlayManager) {
        OverlayDescr od = AsyncUIActionUtil.createThrobberOverlayDescr();
        AsyncUIActionUtil.attachComponentOverlay(targetAction, overlayManager, od);
        // The action may already be running when the listener is attached and would then miss its
        // EXECUTING notification, so the overlay is shown at once unless the action has already
        // completed.
        if (!targetAction.getState().isCompleteState()) {
            overlayManager.showOverlay(od);
        }
    }

    public static void attachComponentOverlay(final Action targetAction, final OverlayManager overlayManager, final OverlayDescr od) {
        // Any complete state, errors included, triggers the fade-out.
        targetAction.addStateListener(new AbstractActionStateListener(true, false) { // invokeOnEDT, invokeAndWait
            @Override
            public void stateChanged(Action action, Action.ActionState newState) {
                if (newState == Action.ActionState.EXECUTING) {
                    overlayManager.showOverlay(od);
                }
                if (newState.isCompleteState()) {
                    overlayManager.fadeOut();
                }
            }
        });
    }

    public static OverlayDescr createThrobberOverlayDescr() {
        OverlayDescr od = new OverlayDescr(128);
        // Each call builds a fresh descriptor from the animated throbber icons supplied by
        // Resources.
        Icon[] icons = Resources.getAnimatedThrobberIcons();
        od.overlayFactory = OverlayFactory.createAnimatedIconOverlayFactory(icons, 32, 32, 80);  // icon size, delay
        return od;
    }
}
