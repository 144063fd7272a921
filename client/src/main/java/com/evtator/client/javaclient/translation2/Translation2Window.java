/*
 * Registers the Translation2 editor as a framed application window under a fixed key, with a
 * status panel and no extra setup or action handling. AbstractWindow calls the overridden hooks to
 * create a FrameImpl as the window component and to ask whether a status panel is shown.
 */
package com.evtator.client.javaclient.translation2;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * Translation2Window.
 * 
 */
public final class Translation2Window extends AbstractWindow {

    // ---- Constants ---------------------------------------------------------

    public static final String WINDOW_KEY = "translation2-window";

    // ---- Constructor(s) ----------------------------------------------------

    /**
     * Konstruktor.
     */
    public Translation2Window() {
        // The key passed to AbstractWindow is what identifies this window.
        super(WINDOW_KEY);
        
    }

    // ---- Methods (public) --------------------------------------------------

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> windowAttributes) {
        // nothing to do
    }

    public void actionPerformed(ActionEvent aEvent) {
        // nothing to do
    }

    @Override
    protected boolean hasStatusPanel() {
        // Tells the AbstractWindow base class that this window has a status panel.
        return true;
    }

}
