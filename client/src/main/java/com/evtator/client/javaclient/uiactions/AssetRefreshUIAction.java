/*
 * Refreshes the window's content, for example a search result, when the user triggers the action;
 * it is enabled only while the window is enabled and can be refreshed.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Action to refresh the window, i.e. refresh the search result if window/editor contains a search
 * result, for example.
 *
 */
public class AssetRefreshUIAction extends UIAction {

    public AssetRefreshUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Computed at construction, so the action starts with the correct state.
        updateEnabledState();
    }

    @Override
    public boolean calculateEnabledState() {
        // A missing window disables the action, matching the null guard in uiActionPerformed.
        return (window != null && window.isWindowEnabled() && window.isRefreshable());
    }

    @Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer("uiActionPerformed");
        if (window != null) {
            window.refresh(true);
        }
    }

}
