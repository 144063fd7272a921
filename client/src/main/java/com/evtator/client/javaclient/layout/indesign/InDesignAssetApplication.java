/*
 * Supplies the InDesign-specific side of a layout asset application. The constructor passes the
 * key "indesign" and the InDesignApplication to the base class. The class answers fixed capability
 * questions and gates access on a single permission. It also acts as a factory that turns numeric
 * action IDs into AssetAction objects, each built with the session, this object and the asset
 * reference, so an action can call back into it.
 */
package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.layout.LayoutAssetApplication;
import com.evtator.client.javaclient.layout.assetactions.CheckinAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckinNewAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckoutAbortAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckoutAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckoutLocalAsset;
import com.evtator.client.javaclient.layout.assetactions.Detach;
import com.evtator.client.javaclient.layout.assetactions.ExchangeOpi;
import com.evtator.client.javaclient.layout.assetactions.ReplaceStorage;
import com.evtator.client.javaclient.layout.assetactions.UpdateContent;
import com.evtator.client.javaclient.layout.assetactions.UpdateGeometry;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;

/**
 * InDesign Asset Application for InDesign application specific actions.
 */
public class InDesignAssetApplication extends LayoutAssetApplication {
    /**
     * Create "InDesign" Asset Application
     */
    public InDesignAssetApplication(InDesignApplication layoutApplication) {
        super("indesign", layoutApplication);
    }

    /**
     * Returns true for every asset, because no asset-specific condition is checked.
     */
    @Override
    public boolean canHandleGeometryUpdate() {
        return true;
    }

    /**
     * Not an override; it reports false for any reference, so no asset is treated as a book here.
     */
    public boolean isBookAsset(AssetRef childAssetRef) {
        return false;
    }

    /**
     * Placed-text checkout is allowed exactly when the inherited inside-checkout check allows it
     * for the same parent and child pair.
     */
    @Override
    public boolean isCheckoutPlacedTextAllowed(AssetRef parentAssetRef, AssetRef childAssetRef) {
        return isCheckoutInsidePossible(parentAssetRef, childAssetRef);
    }

    /**
     * Access depends on the single permission key "app_indesign_all", checked against the given
     * asset; no other permission is consulted.
     */
    @Override
    public boolean hasPermission(AssetRef assetRef) {
        return (AssetPermissionManager.hasAssetPermission("app_indesign_all", assetRef)
        );
    }

    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction function) {
        // map each action ID to its InDesign specific implementation
        switch (actionID) {
case 0:
return new CheckinAsset(appSession, getLayoutApplication(), this, assetRef, actionID, function);
case 1:
return new CheckinNewAsset(appSession, getLayoutApplication(), this, assetRef, actionID, function);
case 2:
// IDs 2 and 5 both build a CheckoutAsset and differ only in the trailing boolean, which is false
// here and true for 5.
return new CheckoutAsset(appSession, getLayoutApplication(), this, assetRef, actionID, function, false);
case 3:
return new CheckoutAbortAsset(appSession, getLayoutApplication(), this, assetRef, actionID, function);
case 4:
// Unlike every other case, this action is built without the history log function.
return new CheckoutLocalAsset(appSession, getLayoutApplication(), this, assetRef, actionID);
case 5:
return new CheckoutAsset(appSession, getLayoutApplication(), this, assetRef, actionID, function, true);
case 6:
// IDs 6, 8, 9 and 11 have no InDesign-specific class and fall back to DefaultAssetAction, which is
// given this object but not the layout application.
return new DefaultAssetAction(appSession, this, assetRef, actionID, function);
case 7:
return new Detach(appSession, getLayoutApplication(), this, assetRef, actionID, function);
case 8:
return new DefaultAssetAction(appSession, this, assetRef, actionID, function);
case 9:
return new DefaultAssetAction(appSession, this, assetRef, actionID, function);
case 10:
return new ReplaceStorage(appSession, getLayoutApplication(), this, assetRef, actionID, function);
case 11:
return new DefaultAssetAction(appSession, this, assetRef, actionID, function);
case 12:
return new UpdateContent(appSession, getLayoutApplication(), this, assetRef, actionID, function);
case 13:
return new UpdateGeometry(appSession, getLayoutApplication(), this, assetRef, actionID, function);
case 14:
return new ExchangeOpi(appSession, getLayoutApplication(), this, assetRef, actionID, function);
default:
// Any ID outside 0 to 14, including negatives, is rejected rather than defaulted, so a new action
// ID needs its own case here.
throw new IllegalArgumentException("unknown actionID " + actionID);
        }
    }
}
