package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;

import java.util.Map;

/**
 * This action performs a "check in new" on multiple assets in one transaction and update the parent asset.
 */
public class CheckinNewWithParentUpdateAction extends CheckinNewAction {

    /**
     * May be null; then no parent update is added to the transaction.
     */
    AssetRef tempParentAssetRef;

    /**
     * Constructor.
     * @param appSession ApplicationSession hosting the action
     * @param data action parameters
     * @param tmpParentAssetRef temp parent asset ref to be updated
     */
    public CheckinNewWithParentUpdateAction(final ApplicationSession appSession, final ActionData data, AssetRef tmpParentAssetRef) {
        super(appSession, data);

        tempParentAssetRef = tmpParentAssetRef;
    }

    public static CheckinNewWithParentUpdateAction createInstance(ApplicationSession appSession, AssetRef[] assetRefs, Map<Integer, ?> options, boolean canKeepOpen,
                                                                  ShowDialogFor showDialogFor, AssetRef tmpParentAssetRef) {
        ActionData data = new ActionData();
        data.setAssetRefs(assetRefs);
        // No inside-of parent, so the base class adds no struct action of its own; the parent
        // update comes only from the hook below.
        data.setProperty(prop_insideOfParentAsset, null);
        data.setProperty(prop_options, options);
        data.setProperty(prop_canKeepOpen, canKeepOpen);
        data.setProperty(prop_showDialogFor, showDialogFor);

        CheckinNewWithParentUpdateAction oAction = new CheckinNewWithParentUpdateAction(appSession, data, tmpParentAssetRef);
        return oAction;
    }

    /**
     * Configures the passed assetTransaction to also update the parent asset
     * tempParentAssetRef has typically already a temp child asset relation and now this update
     * should store this in DB or resolve even temp parent-id -> correct child-id.
     */
    @Override
    protected void configAssetTransactionForParentUpdate(AssetTransaction assetTransaction) {
        if (tempParentAssetRef == null)
            return;

        final AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(tempParentAssetRef);

        // Action id 11, the same one the base class uses for the inside-of parent; it is added
        // after all check-in actions so the parent's relations to the new children can be stored
        // in the same transaction.
        AssetAction updateChildRelAction = assetApp.createAssetAction(appSession, tempParentAssetRef, 11);
        assetTransaction.add(updateChildRelAction);
    }

}
