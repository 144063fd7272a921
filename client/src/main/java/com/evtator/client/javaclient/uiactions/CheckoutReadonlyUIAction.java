/*
 * Performs a read-only check out of the selected assets. uiActionPerformed stops silently on an
 * empty selection, missing read-only permission, a lock or a missing local folder. It then builds
 * a CheckoutReadonlyAction with forcedAssetApplication as it stands and runs it through
 * ActionManager with a progress dialog. calculateEnabledState adds version, database and
 * planning-view checks to the lock and permission tests.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutReadonlyAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Implements the read-only check out asset user action
 */
public class CheckoutReadonlyUIAction extends AssetUIAction {

    /** Asset application to force for the check out, or null */
    protected AssetApplication forcedAssetApplication = null;

    public CheckoutReadonlyUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent ae) {
        logger.finer("uiActionPerformed");

        AssetRef[] assets = getAssetSelection().getAssets();
        // An empty array has nothing to check out, so it returns before the permission lookup.
        if (assets.length == 0) {
            return;
        }
        // Permission and lock are tested together, and either one failing ends the action without
        // a message.
        if (!AssetPermissionManager.getPermissionCheckoutReadonly(assets) || isLocked()) {
            return;
        }

        if (!((AssetManager) assetManager).existsLocalFolder()) {
            return;
        }

        UserPreferences userPrefs = appSession.getUserPreferences();
        // The dialog appears only when the run is not forced and the preference is set. When the
        // preference is absent, it defaults to false.
        boolean showDialog = !isForce() && userPrefs.getXml().getBoolean("application@show-check-out-dialog", false);
        CheckoutReadonlyAction action = CheckoutReadonlyAction.createInstance(appSession, assets, showDialog, forcedAssetApplication);
        action.setOwner(window);
        action.setActionController(defaultActionController);

        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
        ActionManager.execute(action, progressDialog, defaultActionStateListener);
    }

    @Override
    public boolean calculateEnabledState() {
        if (getAssetSelection() != null && getAssetSelection().isEnabled() && !isLocked()) {
            if (getAssetSelection().isEmpty()) {
                return false;
            }
            AssetRef[] assets = getAssetSelection().getAssets();
            String session_db_name = appSession.getDatabaseName();
            for (int i = 0; i < assets.length; i++) {
                final Asset asset = assets[i].getAsset();
                // An asset whose current version is -2 disables the action. While online, so does
                // an asset from a database other than the session's. Offline, the database test is
                // skipped.
                if ((asset.getCurrversion() == -2) || (appSession.isOnline() && !asset.getDBName().equals(session_db_name))) {
                    return false;
                }
            }
            // Inside a planning view, the action also needs a non-empty tile selection and must
            // not be in main-selection mode.
            PlanningModel planningModel = getService(PlanningModel.class);
            if (planningModel != null) {
                if (planningModel.getPlanningCanvas().isPrefMainSelectionMode()) {
                    return false;
                }
                if (planningModel.getTileSelection() == null || planningModel.getTileSelection().isEmpty()) {
                    return false;
                }
            }
            // Permission is checked last, after the per-asset and planning tests.
            return AssetPermissionManager.getPermissionCheckoutReadonly(getAssetSelection().getAssets());
        }
        return false;
    }
}
