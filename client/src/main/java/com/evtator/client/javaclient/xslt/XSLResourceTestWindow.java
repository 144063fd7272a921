/*
 * Defines the floating dialog window used for testing XSL resources, registered under WINDOW_KEY.
 * createWindow builds it and calls initWindow, and init then gives the main pane a 6-pixel matte
 * border in the opaque dockable background colour.
 */
package com.evtator.client.javaclient.xslt;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FloatingDialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Map;

import javax.swing.BorderFactory;

public class XSLResourceTestWindow extends AbstractWindow {

    public static final String WINDOW_KEY = "test-xsl-resource";

    public XSLResourceTestWindow(String key) {
        super(key);
    }

    /** {@inheritDoc} */
    @Override
    protected WindowImpl createWindowComponent() {
        // Makes this window a floating dialog rather than another window type.
        return new FloatingDialogImpl(this);
    }
    /** {@inheritDoc} */
    @Override
    protected void init(Map<String, Object> properties) {
        getMainPane().setBorder(BorderFactory.createMatteBorder(6, 6, 6, 6, Colors.getDockableBackgroundOpaque()));
    }

    /**
     * @return new instance of test window
     */
    public static XSLResourceTestWindow createWindow() {
        XSLResourceTestWindow win = new XSLResourceTestWindow(WINDOW_KEY);
        // The window is initialised here, so callers get it ready to show.
        win.initWindow();
        return win;
    }


}
