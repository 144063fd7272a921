/*
 * Opens the translation terminology list window. The action is enabled when the user holds the
 * read-only terminology permission, or holds the full terminology permission while the session is
 * online.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.translationlist.TranslationTerminologyListWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Implements action to show Terminology Manager Window.
 */
public class TerminologyListWindowUIAction extends AssetUIAction
{
    /**
     * Ctor
     * 
     * @param appSession
     *            Application session
     * @param window
     *            Application window
     * @param actionXml
     *            Action XML defintion
     */
    public TerminologyListWindowUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState()
    {
        // Because && binds tighter than ||, the read-only permission alone enables the action,
        // even offline. The full permission enables it only while online.
        return (appSession.isOnline() && PermissionManager.getPermission("terminology_all")
                || PermissionManager.getPermission("terminology_readonly"));
    }
 
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // The window returned by getInstance is not kept here.
        TranslationTerminologyListWindow.getInstance(appSession, false);
    }
}
