/*
 * Opens planning windows for the selected assets. calculateEnabledState admits a selection only
 * when it is enabled, online, unlocked, non-empty, confined to the session's database and covered
 * by planning permission. uiActionPerformed repeats that check, then opens one window per asset,
 * choosing read-only mode for each through hasPermissionReadonlyOnly.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.planning.PlanningAssetApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class AssetPlanningUIAction extends AssetUIAction {

    public AssetPlanningUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    
    @Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e);
        // Re-checking here keeps the action from running when the state has changed since the
        // enabled flag was last computed.
        if (!calculateEnabledState()) {
            return;
        }

        AssetRef[] assets = getAssetSelection().getAssets();
        for (int ii = 0; ii < assets.length; ii++) {
            // Read-only mode is decided for each asset separately, so one selection can open a mix
            // of editable and read-only windows.
            boolean readonly = hasPermissionReadonlyOnly(assets[ii]);
            
            PlanningAssetApplication.createPlanningWindow(appSession, assets[ii], readonly);
        }
    }


    @Override
    public boolean calculateEnabledState () {
        if (getAssetSelection() == null || !getAssetSelection().isEnabled() || !getAssetSelection().isOnline() || isLocked()) {
            return false;
        }
        if (getAssetSelection().isEmpty()) {
            return false;
        }
        // reject cross database planning
        AssetRef[] assets = getAssetSelection().getAssets();
        String session_db_name = appSession.getDatabaseName();
        // A single asset whose database name differs from appSession.getDatabaseName() disables
        // the action for the whole selection.
        for (int i = 0; i < assets.length; i++) {
            if (!assets[i].getAsset().getDBName().equals(session_db_name)) {
                return false;
            }
        }
        
        return AssetPermissionManager.getPermissionAssetPlanning(getAssetSelection().getAssets());
    }


    private static boolean hasPermissionReadonlyOnly(AssetRef assetRef) {
        // Read-only applies when the asset grants none of the six editing planning permissions but
        // does grant the read-only one. Otherwise it applies when non-owner access is absent while
        // non-owner read-only access is present.
        if ( 
            !AssetPermissionManager.getPermissionAssetPlanningAll(assetRef) &&
            !AssetPermissionManager.getPermissionAssetPlanningElement(assetRef) &&
            !AssetPermissionManager.getPermissionAssetPlanningAds(assetRef) &&
            !AssetPermissionManager.getPermissionAssetPlanningNotAds(assetRef) &&
            !AssetPermissionManager.getPermissionAssetPlanningSheets(assetRef) &&
            !AssetPermissionManager.getPermissionAssetPlanningDescription(assetRef) &&
            AssetPermissionManager.getPermissionAssetPlanningReadOnly(assetRef)) {
            return true;
        }
        else {
            if (!AssetPermissionManager.hasNonOwnerAccess(assetRef.getAsset()) && AssetPermissionManager.hasNonOwnerAccessReadOnly(assetRef.getAsset())) {
                return true;
            }
        }
        return false;
    }


}
