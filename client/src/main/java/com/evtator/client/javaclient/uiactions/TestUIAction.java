/*
 * Admin-mode-only action that runs a TestAction on the window's current asset selection and shows
 * its progress in a dialog. Results and errors go to the inherited default action-state listener.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.actions.TestAction;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class TestUIAction extends UIAction
{
    public TestUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    public void uiActionPerformed(ActionEvent e) throws Exception
    {
        AssetSelection selection = window.getAssetSelection();
        // A window without a selection passes null to TestAction rather than an empty array.
        AssetRef[] assets = selection != null ? selection.getAssets() : null;
        TestAction action = new TestAction(appSession, assets);
        // The owner is set before the progress dialog is created and the action is handed to
        // ActionManager.
        action.setOwner(window);

        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(
                window, action.getDescription(), action, false);

        ActionManager.execute(action, progressDialog, defaultActionStateListener);
    }

    public boolean calculateEnabledState()
    {
        // Enabled only while the application runs in admin mode, matching isForAdminModeOnly.
        return AppEnvironment.isAdminMode();
    }

    public boolean isForAdminModeOnly()
    {
        return true;
    }
}
