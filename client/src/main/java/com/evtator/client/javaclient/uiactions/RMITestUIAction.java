/*
 * Opens the RMI test window by calling RMITestWindow.getInstance with the application session. Any
 * exception from that call is logged at SEVERE level instead of being passed on. The action is
 * marked admin-only and is enabled only while the application runs in admin mode.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.rmi.RMITestWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * Opens the RMI test window.
 */
public class RMITestUIAction extends UIAction {

    //
    // Constructors
    //

    public RMITestUIAction(ApplicationSession appSession, AppWindow window, AXml action) {
        super(appSession, window, action);
    }

    //
    // Public Methods
    //

    @Override
    public void uiActionPerformed(ActionEvent e) {
        logger.fine("uiActionPerformed");

        try {
            // Only the side effect of the call is used; the returned instance is not kept.
            RMITestWindow.getInstance(appSession);
        } catch (Exception ex) {
            // Failures are swallowed after logging, so the user sees no error dialog from this
            // action.
            logger.log(Level.SEVERE, "Can't open RMITestWindow", ex);
        }
    }

    @Override
    public boolean calculateEnabledState() {
        // Enabled state follows the global admin mode flag, not the current window or selection.
        return AppEnvironment.isAdminMode();
    }

    @Override
    public boolean isForAdminModeOnly() {
        return true;
    }

}
