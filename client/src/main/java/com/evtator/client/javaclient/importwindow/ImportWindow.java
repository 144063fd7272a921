package com.evtator.client.javaclient.importwindow;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Map;

/**
 * The import window.
 */
public final class ImportWindow extends AbstractWindow {
    
    /**
     * Key passed to AbstractWindow for this window type.
     */
    private static final String WINDOW_KEY = "import-window";
    
    // - Construction --------------------------------------------------------------------------------------------------
    
    public ImportWindow() {
        super(WINDOW_KEY);
    }
    
    /**
     * Creates the window implementation component.
     *
     * @return window implementation component
     */
    @Override
    protected WindowImpl createWindowComponent() {
        // The import window is shown as a top-level frame.
        return new FrameImpl(this);
    }

    /**
     * Initializes the window.
     *
     * @param properties the window properties
     */
    @Override
    protected void init(Map<String, Object> properties) {
        // currently nothing to initialize
    }
}
