/*
 * Top-level frame window registered under the "export-window" key, which hosts the export
 * components used by ExportUIAction.
 */
package com.evtator.client.javaclient.export;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Map;

public final class ExportWindow extends AbstractWindow {

    private static final String WINDOW_KEY = "export-window"; //$NON-NLS-1$

    public ExportWindow() {
        super(WINDOW_KEY);
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    /**
     * Ignores the initialization properties and adds no setup of its own.
     */
    @Override
    protected void init(Map<String, Object> initProperties) {
    }

}
