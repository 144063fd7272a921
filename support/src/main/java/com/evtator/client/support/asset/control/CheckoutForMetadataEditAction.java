package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;

/**
 * Special variant of {@link CheckoutAction} for metadata edit, which also
 * accesses archived assets when checking the checkout permission.
 */
public class CheckoutForMetadataEditAction extends CheckoutAction {

    public CheckoutForMetadataEditAction(ApplicationSession appSession, ActionData data) {
        super(appSession, data);
    }

    public static CheckoutForMetadataEditAction createInstance(ApplicationSession appSession, AssetRef[] assetRefs,
            boolean showDialog, AssetApplication forcedAssetApplication) {
        CheckoutForMetadataEditAction action = new CheckoutForMetadataEditAction(appSession,
                createInitalActionData(assetRefs, showDialog, forcedAssetApplication));
        return action;
    }

    /**
     * {@inheritDoc}
     * 
     * @return true, since archived assets are accessed
     */
    @Override
    protected boolean isAccessingArchivedAssets() {
        return true;
    }
}
