/*
 * Always-enabled action that runs the web browser test helper when triggered; any exception the
 * test throws passes out of uiActionPerformed to its caller.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.WebBrowserTest;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class WebBrowserTestUIAction extends UIAction {
    
    public WebBrowserTestUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    /**
     * Enabled regardless of session state, selection or permissions.
     */
    public boolean calculateEnabledState() {
        return true;
    }
    
    public void uiActionPerformed(ActionEvent event) throws Exception {
        WebBrowserTest.test();
    }
}
