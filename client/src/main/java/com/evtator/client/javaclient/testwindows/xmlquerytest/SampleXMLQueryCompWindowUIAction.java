/*
 * Opens the XML query test window each time the action fires, by building, initializing and then
 * showing a fresh window.
 */
package com.evtator.client.javaclient.testwindows.xmlquerytest;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Action to open the display XML query test window.
 */
public class SampleXMLQueryCompWindowUIAction extends UIAction {
    public SampleXMLQueryCompWindowUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // A new window on every invocation; an already open test window is not looked up or
        // reused.
        XMLQueryTestWindow xqw = new XMLQueryTestWindow();
        xqw.initWindow();
        xqw.showWindow();
    }
}
