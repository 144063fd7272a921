/*
 * Exposes the shared window-state action under the same simple name in this package, only
 * forwarding the constructor arguments to it.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

public class WindowStateUIAction extends com.evtator.client.uisupport.actions.WindowStateUIAction {
    
    public WindowStateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
}
