/*
 * Check-in action that differs from CheckinUIAction only in setting the inherited keepOpen flag to
 * true after construction.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

public class SaveVersionUIAction extends CheckinUIAction {

    public SaveVersionUIAction(ApplicationSession appSession, AppWindow window, AXml action) {
        super(appSession, window, action);
        keepOpen = true;
    }
}
