/*
 * Opens the layout interface test window from an admin-only action, with enablement tied solely to
 * the application's admin mode.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutInterfaceTestWindow;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public class LayoutInterfaceTestUIAction extends UIAction {

    public LayoutInterfaceTestUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super (appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent e) {
        logger.fine("uiActionPerformed");
        try {
            // The getInstance call is the only step taken; any exception from it is logged as
            // severe and not rethrown.
            LayoutInterfaceTestWindow.getInstance(appSession);
        } catch (Exception ex) {
            logger.log (Level.SEVERE, "Can't open LayoutInterfaceTestWindow", ex);
        }
    }

    @Override
    public boolean calculateEnabledState() {
        return AppEnvironment.isAdminMode();
    }

    @Override
    public boolean isForAdminModeOnly() {
        return true;
    }
}
