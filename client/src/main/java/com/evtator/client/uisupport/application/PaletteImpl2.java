/*
 * Always-on-top frame used as a floating palette. init() disables the default close action, adds
 * the frame's window listener and, on Macintosh, ties visibility to application activation through
 * a native listener and sets a smaller root pane font. Opening the window activates the
 * application, and dispose() removes the native listener before disposing the frame.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.mac.CocoaUtil;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.logging.Level;

/**
 * A {@link FloatingPaletteHandler.Palette} implementation using java only capabilities.
 * <p>
 * It provides no special behavior for non activating windows, mostly it's a plain JFrame that stays on top.
 * On Mac it is shown and hidden together with the activation of the application.
 * 
 */
public class PaletteImpl2 extends FrameImpl implements FloatingPaletteHandler.Palette {
    
    /**
     * Kept so that dispose() can remove the same instance init() registered; stays null off
     * Macintosh.
     */
    private CocoaUtil.ApplicationActivationListener applicationActivationListener;
    
    public PaletteImpl2(AbstractWindow window) {
        super(window);
    }

    @Override
    public AppWindowBase.WindowType getWindowType() {
        return AppWindowBase.WindowType.PALETTE;
    }
    
    @Override
    public void init() {
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(windowListener);
        setAlwaysOnTop(true);
        if (AppEnvironment.isMacintosh()) {
            applicationActivationListener = new CocoaUtil.ApplicationActivationListener() {
                @Override
                public void applicationActivated() {
                    setVisible(true);
                }
                
                @Override
                public void applicationDeactivated() {
                    setVisible(false);
                }
            };
            // Registration failures, including native linkage errors caught as Throwable, are
            // logged, and the palette then no longer follows activation.
            try {
                CocoaUtil.addApplicationActivationListener(applicationActivationListener);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Failed to add native applicationlistener, palette will not work properly", t);
            }
            getRootPane().setFont(new Font("Lucida Grande", Font.PLAIN, 11)); 
        }
    }

    @Override
    protected WindowListener createWindowListener() {
        // Activates the application after the inherited open handling has run.
        return new WindowAdapterImpl() {
            @Override
            public void windowOpened(WindowEvent e) {
                super.windowOpened(e);
                MacUIUtilities.activateApplication();
            }
        };
    }
    
    @Override
    public void dialogOpened(Window dialog) {
        // intentionally empty
    }
    
    @Override
    public void dispose() {
        // Removal happens before super.dispose(); a failure is logged and does not stop the
        // disposal.
        if (AppEnvironment.isMacintosh()) {
            try {
                CocoaUtil.removeApplicationActivationListener(applicationActivationListener);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Failed to add native applicationlistener, palette will not work properly", t);
            }
        }
        super.dispose();
    }
}
