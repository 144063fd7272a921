/*
 * Cancels the check out of the selected assets. When triggered, it checks abort permission and
 * that the local folder exists, builds a CheckoutAbortAction and runs it through ActionManager
 * with a progress dialog. The force flag and a user preference decide whether a confirmation
 * dialog appears. calculateEnabledState gates the action with the same permission plus selection,
 * lock, window and database conditions.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAbortAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Action for cancel a check out (checkout-abort)
 */
public class CheckoutAbortUIAction extends AssetUIAction {

    public CheckoutAbortUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent ae) throws Exception {
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + ae);
        AssetRef[] assets = getAssetSelection().getAssets();
        // When the selection lacks abort permission, the action returns silently, with no message.
        if (AssetPermissionManager.getPermissionCheckoutAbort(assets) == false) {
            return;
        }
        // Aborting needs an existing local folder. When it is missing, nothing is done.
        if (!((AssetManager) assetManager).existsLocalFolder()) {
            return;
        }

        UserPreferences userPrefs = appSession.getUserPreferences();
        // A forced run never shows the dialog. Otherwise the preference decides, and it defaults
        // to true when absent, while the plain check out preference defaults to false.
        boolean showDialog = !isForce() && userPrefs.getXml().getBoolean(
                "application@show-check-out-abort-dialog", true);
        CheckoutAbortAction action = CheckoutAbortAction.createInstance(appSession, assets,
                showDialog, windowAssetApplication);
        // Owner and controller are set on the action before ActionManager.execute runs it.
        action.setOwner(window);
        action.setActionController(defaultActionController);

        Progress progressDialog = AbstractUIApplication.getUIInstance()
                .getProgressDialog(window, action.getDescription(), action, false);
        ActionManager.execute(action, progressDialog, defaultActionStateListener);
    }

    @Override
    public boolean calculateEnabledState() {
        // Every condition must hold: a non-null, enabled, online, non-empty selection, no lock, a
        // writable window, an online database, and abort permission for the selected assets.
        if (getAssetSelection() != null && getAssetSelection().isEnabled()
                && getAssetSelection().isOnline() && !getAssetSelection().isEmpty()
                && !isLocked() && !window.isReadOnly() && isOnlineDatabase()
                && AssetPermissionManager.getPermissionCheckoutAbort(getAssetSelection().getAssets())) {
            return true;
        }
        return false;
    }
}
