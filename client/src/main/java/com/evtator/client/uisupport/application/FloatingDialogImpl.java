/*
 * Uses a non-modal JFrame as a dialog-type window: it reports DIALOG, installs close-by-ESC in
 * init (which FrameImpl does not), and activates the application when it opens.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppWindowBase;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Implements JFrame as top-level window
 */
public class FloatingDialogImpl extends FrameImpl {

    public FloatingDialogImpl(AbstractWindow window) {
        super(window);
    }

    @Override
    public void init() {
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(windowListener);
        window.installCloseByESC();
    }

    @Override
    public AppWindowBase.WindowType getWindowType() {
        return AppWindowBase.WindowType.DIALOG;
    }

    @Override
    protected WindowListener createWindowListener() {
        // This is called from the FrameImpl constructor after the window field is set, so the
        // anonymous listener can read it. It keeps the parent's open handling and then brings the
        // application forward.
        return new WindowAdapterImpl() {
            @Override
            public void windowOpened(WindowEvent e) {
                if (window.isClosing || window.isDisposed()) {
                    return;
                }
                super.windowOpened(e);

                MacUIUtilities.activateApplication();
            }
        };
    }
}
