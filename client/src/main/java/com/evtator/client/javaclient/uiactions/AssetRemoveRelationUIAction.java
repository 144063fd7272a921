/*
 * Removes relations of one subtype between a parent asset and several child assets.
 * canEditRelation allows this only when every child has an unlocked, non-ACTUAL relation of that
 * subtype to the parent and the user has permission. executeAction asks for confirmation unless
 * force is set, then changes temporary copies. If the parent asset may be changed, it removes the
 * children from the parent's copy; otherwise it removes the parent from a copy of each child. All
 * changed copies are then saved as one AssetTransaction with a progress dialog.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.generated.AssetRelBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Removes relations between assets/asset elements.
 *
 */
public class AssetRemoveRelationUIAction extends AssetEditRelationUIAction {
    
    public AssetRemoveRelationUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        updateEnabledState();
    }

    @Override
    protected boolean canEditRelation(AssetRef parentAsset, AssetRef[] childAssetRefs,
            AssetTyping.AssetRelSubType relSubType) {
        // Relations of main type ACTUAL can never be removed by this action.
        if(relSubType.getMainType() == AssetTyping.AssetRelType.ACTUAL) {
            return false;
        }
        for (int i = 0; i < childAssetRefs.length; i++) {
            Asset asset = childAssetRefs[i].getAsset();
            // Only the first parent relation that matches the subtype is checked for each child.
            ParentAssetRel parentRel = (ParentAssetRel) asset.struct().getParentAssetRelIter(parentAsset.getAsset())
                    .addFilter(new AssetRelSubTypeFilter(relSubType)).first();
            if (parentRel == null) {
                // the relation does not exists
                return false;
            }
            // A single locked relation disables the action for the whole selection.
            if (parentRel.getDeletion() == AssetRelBase.AssetRelDeletionState.LOCKED) {
                // the relation is locked
                return false;
            }
            if (!AssetPermissionManager.getPermissionAssetRel(parentAsset, relSubType.getMainType())) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void executeAction(AssetRef parentAssetRef, AssetRef[] childAssetRefs,
            AssetTyping.AssetRelSubType relSubType, String title, boolean force) throws Exception {
        // With force set, the confirmation dialog is skipped; cancelling the dialog leaves every
        // relation as it is.
        if (!force) {
            String dialogTitle = appSession.getLocalizedString("action-asset-removerelation", new Object[0]);
            String message = appSession.getLocalizedString("action-asset-removerelation-question", new Object[] {title,
                    parentAssetRef.getAsset().getDisplayName()});

            if (!DialogFactory.showConfirmDialog(dialogTitle, message, window.getWindowComponent())) {
                return;
            }
        }

        // The subtype decides which side is edited: one copy of the parent for all children, or
        // one copy of each child.
        boolean canChangeParentAsset = assetManager.isAssetRelParentAssetChangeable(relSubType);
        List<AssetRef> tempAssetRefs = new ArrayList<>();
        AssetRef tempParentAssetRef = null;
        Asset tempParentAsset = null;
        if (canChangeParentAsset) {
            // The parent copy is added before the loop, so it is saved even if no child relation
            // is removed.
            tempParentAssetRef = parentAssetRef.createTempAssetRef();
            tempParentAsset = tempParentAssetRef.getAsset();
            tempAssetRefs.add(tempParentAssetRef);
        }

        for (int i = 0; i < childAssetRefs.length; i++) {
            // check if asset relation exists
            ChildAssetRel assetRel = (ChildAssetRel) parentAssetRef.getAsset().struct()
                    .getChildAssetRelIter(childAssetRefs[i].getAsset()).addFilter(new AssetRelSubTypeFilter(relSubType))
                    .first();
            // A relation that has already disappeared is skipped rather than treated as an error,
            // and no child copy is made for it.
            if (assetRel == null) {
                // nothing to do here: asset relation does not exist anymore
                continue;
            }

            if (tempParentAsset != null) {
                // we can change the parent asset so just remove the child from it 
                ChildAssetRel childRel = (ChildAssetRel) tempParentAsset.struct()
                        .getChildAssetRelIter(childAssetRefs[i].getAsset())
                        .addFilter(new AssetRelSubTypeFilter(relSubType)).first();
                if (childRel == null) {
                    throw new IllegalStateException("internal error: childRel not found");
                }
                // The relation is removed together with its element relations on the parent copy
                // only; the loaded asset is not changed until the transaction runs.
                childRel.removeWithElementRels();
            } else {
                // we can not change the parent asset so just remove the parent from the child
                AssetRef tempChildAssetRef = childAssetRefs[i].createTempAssetRef();

                ParentAssetRel parentRel = (ParentAssetRel) tempChildAssetRef.getAsset().struct()
                        .getParentAssetRelIter(parentAssetRef.getAsset()).addFilter(new AssetRelSubTypeFilter(relSubType))
                        .first();
                if (parentRel == null) {
                    throw new IllegalStateException("internal error: childRel not found");
                }
                parentRel.removeWithElementRels();
                // Only the children whose relation was removed are collected for saving.
                tempAssetRefs.add(tempChildAssetRef);
            }
        }

        // now execute the temp changes
        AssetTransaction assetTransaction = new AssetTransaction(appSession);
        // Each changed copy becomes one action created by its own asset application, and all of
        // them go into one transaction.
        Iterator<AssetRef> iter = tempAssetRefs.iterator();
        while (iter.hasNext()) {
            AssetRef tempAssetRef = iter.next();
            AssetApplication assetApplication = AssetApplicationManager.getInstance()
                    .getAssetApplication(tempAssetRef);
            AssetAction assetAction = assetApplication.createAssetAction(appSession, tempAssetRef, 11);
            assetTransaction.add(assetAction);
        }

        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window,
                assetTransaction.getDescription(), assetTransaction, false);
        // The transaction runs through ActionManager with a progress dialog that is bound to this
        // window.
        ActionManager.execute(assetTransaction, progressDialog, defaultActionStateListener);
    }
    
}
