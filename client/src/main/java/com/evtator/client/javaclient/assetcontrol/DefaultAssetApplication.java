package com.evtator.client.javaclient.assetcontrol;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

/**
 * Default handling of assets in the client. It is implemented as AssetApplication named "default".
 * <p>
 * It uses the static {@link AssetApplicationManager} to find an instance for the
 * default AssetApplication. <br>
 * An AssetApplication provides AssetActions for a specific AssetRef.
 *
 * @see ApplicationSession
 * @see AssetApplicationManager
 * @see AssetApplication
 * 
 */
public class DefaultAssetApplication extends AbstractAssetApplication {

    protected ApplicationSession appSession;

    /**
     * Constructor.
     */
    public DefaultAssetApplication() {
        this.appSession = AbstractApplication.getInstance().getSession();
    }

    public static AssetApplication getInstance() {
        return AssetApplicationManager.getInstance().getDefaultAssetApplication();
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.asset.control.AssetApplication#getID()
     */
    public String getID() {
        return "default";
    }

    public ApplicationSession getSession() {
        return appSession;
    }

    public boolean isOfflineCheckoutPossible(Asset asset) {
        // Delegates to the static variant using the session captured when this instance was
        // constructed.
        return isOfflineCheckoutPossible(this.appSession, asset);
    }

    public static boolean isOfflineCheckoutPossible(ApplicationSession appSession, Asset asset) {
        // Online sessions always allow the checkout; offline it depends on the asset already
        // carrying a "master" storage item.
        if (appSession.isOnline()) {
            return true;
        }
        // only true if asset has master storage
        return asset.struct().getStorageItem("master") != null;
    }

    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction logFunction) {
        return new DefaultAssetAction(appSession, this, assetRef, actionID, logFunction);
    }

}
