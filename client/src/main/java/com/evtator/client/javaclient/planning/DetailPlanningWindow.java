/*
 * A top-level frame window, identified by WINDOW_KEY, that shows a status panel and adds no
 * initialization or action handling of its own.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * Planning detail window.
 */

public final class DetailPlanningWindow extends AbstractWindow {

    /** window key */
    public static final String WINDOW_KEY = "planning-detail-window";

    /**
     * Constructor
     */
    public DetailPlanningWindow() {
        super(WINDOW_KEY);
    }

    @Override
    protected WindowImpl createWindowComponent() {
        // The window's component is a frame created for this window.
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
    }

    public void actionPerformed(ActionEvent e) {
    }

    @Override
    protected boolean hasStatusPanel() {
        return true;
    }
}
