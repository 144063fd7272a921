/*
 * Opens the XSLT test window. When the window registry holds no window of that class, a new one is
 * created, initialized and shown; otherwise the window the registry returns is shown again instead
 * of creating another.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.testwindows.XSLTTestWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class XSLTTestUIAction extends AssetUIAction {
    
    public XSLTTestUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    
    public void uiActionPerformed(ActionEvent event) throws Exception {
        if (WindowRegistry.getWindow(XSLTTestWindow.class) == null) {
            XSLTTestWindow xsltTestWindow = new XSLTTestWindow();
            xsltTestWindow.initWindow();
            xsltTestWindow.showWindow();
        } else {
            // The registry is queried a second time here rather than reusing the first result.
            WindowRegistry.getWindow(XSLTTestWindow.class).showWindow();
        }
    }
}
