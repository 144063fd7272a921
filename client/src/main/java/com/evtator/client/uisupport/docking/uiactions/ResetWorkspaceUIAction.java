/*
 * Asks the user to confirm and then has the window's dockable components controller reset the
 * window. The action is enabled only while a window with such a controller exists, and performing
 * it does nothing when either is missing.
 */
package com.evtator.client.uisupport.docking.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UI action to reset a workspace (dynamically open components of a window).
 */
public class ResetWorkspaceUIAction extends UIAction {

    /**
     * Creates resetWorkspace action.
     *
     * @param appSession the session
     * @param window     the window
     * @param actionXml  action definition xml
     */
    public ResetWorkspaceUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {

        super(appSession, window, actionXml);
    }


    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {

        // Both guards return quietly, so a click with no window or controller has no effect.
        if (window == null) {
            return;
        }
        DockableComponentsController controller = window.getDockableComponentsController();
        if (controller == null) {
            return;
        }

        String title = appSession.getLocalizedString("reset-workspace-confirm-title");
        String message = appSession.getLocalizedString("reset-workspace-confirm-message");
        // The reset runs only when the confirmation dialog returns true; cancelling leaves the
        // workspace as it is.
        if (DialogFactory.showConfirmDialog(title, message, window.getWindowComponent())) {
            controller.resetWindow();
        }
    }


    @Override
    public boolean calculateEnabledState() {

        if (window == null) {
            return false;
        }
        return  window.getDockableComponentsController() != null;
    }


}
