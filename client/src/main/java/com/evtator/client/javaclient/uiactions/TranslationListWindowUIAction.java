/*
 * Enables and runs the action that opens the translation terminology list window. Enablement rests
 * only on the session's online state and permission checks, and running it hands the session to
 * the list window's getInstance method.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.translationlist.TranslationTerminologyListWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class TranslationListWindowUIAction extends AssetUIAction {
    
    public TranslationListWindowUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    
    /**
     * Returns true iff user has permission
     */
    public boolean calculateEnabledState() {
        // By operator precedence the online check binds only to the full-access permission, so the
        // read-only permission enables the action even while the session is offline.
        return (appSession.isOnline() && PermissionManager.getPermission("translation_memory_all"))
               || PermissionManager.getPermission("translation_memory_readonly");
    }
    
    
    public void uiActionPerformed(ActionEvent event) throws Exception {
        TranslationTerminologyListWindow.getInstance(appSession, true);
    }
    
}
