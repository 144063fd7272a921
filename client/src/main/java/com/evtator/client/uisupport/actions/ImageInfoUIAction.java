/*
 * Opens the image info window for the current session. The action is flagged as admin-only and is
 * enabled only while AppEnvironment reports admin mode.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.imageinfo.ImageInfoWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class ImageInfoUIAction extends UIAction {

    public ImageInfoUIAction(ApplicationSession appSession, AppWindow window,
            AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /**
     * Each click calls createInstance, which leaves it to ImageInfoWindow whether a new window or
     * an existing one is shown.
     */
    public void uiActionPerformed(ActionEvent e) {
        logger.fine("uiActionPerformed");
        ImageInfoWindow.createInstance(appSession);
    }

    public boolean isForAdminModeOnly() {
        return true;
    }
    
    public boolean calculateEnabledState() {
        return AppEnvironment.isAdminMode();
    }
    
}
