package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.useradmin.UserAdministrationWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * An action to edit user groups - opens the matching dialog
 *
 */
public class EditUserGroupsUIAction extends UIAction {

    /**
     * An action to edit user groups - opens the matching dialog
     * @param  appSession the application session
     * @param  window the current window 
     * @param  actionXml the xml describing the action
     */
	public EditUserGroupsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
		// Reuses an already registered window so that at most one user administration window is
		// open.
		UserAdministrationWindow userAdministrationWindow = WindowRegistry.getWindow(UserAdministrationWindow.class);
		if (userAdministrationWindow == null) {
			userAdministrationWindow = new UserAdministrationWindow();
			// Only a newly created window is initialized; an existing one is just shown again.
			userAdministrationWindow.initWindow();
		}
		userAdministrationWindow.showWindow();
	}

    @Override
    public boolean calculateEnabledState() {
        // Any one of the three party permissions enables the action, including read-only access.
        if (!PermissionManager.getPermission(appSession, "party_all")
            && !PermissionManager.getPermission(appSession, "party_own_groups")
            && !PermissionManager.getPermission(appSession, "party_readonly")) {
            return false;
        }
        return true;
    }
}
