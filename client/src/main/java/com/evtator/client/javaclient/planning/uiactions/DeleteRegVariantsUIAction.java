/*
 * Physically deletes the selected assets through AssetDeleteAction. The action is offered only
 * when every selected asset is unlocked, belongs to the session's database and has a print region
 * variant, and the deletion-mark permission holds. calculateEnabledState runs these checks in
 * sequence and returns false at the first one that fails. planningUIActionPerformed checks the
 * permission again, then builds the delete action, makes the window its owner, attaches the
 * default action controller and starts it.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.control.AssetDeleteAction;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class DeleteRegVariantsUIAction extends PlanningUIAction {
    
    public DeleteRegVariantsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    @Override
    public void planningUIActionPerformed(ActionEvent event, ActionStateListener stateListener) throws Exception {
        
        // Get asset selection
        AssetSelection assetSelection = getSelection(AssetSelection.class);

        // Check permissions
        if (!getPermission(assetSelection)) {
            return;
        }

        // Create the delete action
        AssetRef[] assets = assetSelection.getAssets();
        // The third argument is the negation of isForce(), so a forced run passes false; the
        // deletion state requested is PHYSICAL.
        AssetDeleteAction action = AssetDeleteAction.createInstance(appSession, assets, !isForce(), AssetBase.AssetDeletionState.PHYSICAL);
        action.setOwner(window);
        action.setActionController(defaultActionController);
        action.startExecution();
    }

    @Override
    public boolean calculateEnabledState() {

        // Preconditions
        AssetSelection selection = getSelection(AssetSelection.class);
        // A missing, disabled, offline or empty selection disables the action before any per-asset
        // work is done.
        if (selection == null
            || !selection.isEnabled()
            || !selection.isOnline()
            || selection.isEmpty()) {
            return false;    
        }

        // Asset is locked
        if (isLocked(selection)) {
            return false;
        }

        // Asset is not in the current database
        AssetRef[] assetRefs = selection.getAssets();
        String sessionDBName = appSession.getDatabaseName();
        // Each asset must report exactly the session's database name; one asset from another
        // database disables the action for the whole selection.
        for (int i = 0; i < assetRefs.length; i++) {
            Asset asset = assetRefs[i].getAsset();
            if (!asset.getDBName().equals(sessionDBName)) {
                return false;
            }
        }
        
        // Asset has no print region variant
        for (int i = 0; i < assetRefs.length; i++) {
            Asset asset = assetRefs[i].getAsset();
            
            if (!PlanningUtil.isPrintRegionVariantExist(asset)) {
                return false;
            }
        }

        // Permission
        if (!getPermission(selection)) {
            return false;
        }
        return true;
    }

    private boolean getPermission(AssetSelection selection) {
        // A null selection means no permission; otherwise the decision is delegated for all
        // selected assets in one call.
        if (selection == null) {
            return false;
        }

        return AssetPermissionManager.getPermissionDeletionMark(selection.getAssets());
    }
    
    private boolean isLocked(AssetSelection assetSelection) {
        // Stops and logs at the first locked asset; the "No asset locked" message is logged only
        // after a non-null selection has been scanned completely, and a null selection counts as
        // not locked.
        LockedObjects lockedObjects = getApplication().getLockedObjects();
        if (assetSelection != null) {
            AssetRef[] assets = assetSelection.getAssets();
            for (int i = 0; i < assets.length; i++) {
                if (lockedObjects.isLocked(assets[i])) {
                    enabledStateLogger.info("Asset "+assets[i]+" locked");
                    return true;
                }
            }
            enabledStateLogger.info("No asset locked");
        }
        return false;
    }
    
}
