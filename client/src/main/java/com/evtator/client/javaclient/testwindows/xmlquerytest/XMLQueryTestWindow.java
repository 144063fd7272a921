/*
 * Defines the XML query test window, backed by a frame, under the window id passed to its
 * superclass, with no setup of its own from the parameter map.
 */
package com.evtator.client.javaclient.testwindows.xmlquerytest;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Map;

/**
 * show the xmltest window
 */
public class XMLQueryTestWindow extends AbstractWindow {
    protected XMLQueryTestWindow() {
        super("xml-query-comp-window");
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> params) {
        // dummy
    }
}
