package com.evtator.client.javaclient.purpleanimator;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

import java.util.logging.Logger;

public class PurpleAssetApplication extends DefaultAssetApplication
{
    @SuppressWarnings("hiding")
    private static final Logger logger = Logger.getLogger(PurpleAssetApplication.class.getName());

    /**
     * This id is written as the checked-out application in PurpleAssetAction and compared with the
     * asset's application there.
     */
    public static final String APPLICATION_ID = "purple";

    /**
     * Creates the Purple asset application.
     */
    public PurpleAssetApplication()
    {
        super();

        logger.info("PurpleAssetApplication (purple) created");
    }

    /**
     * Extended method.
     *
     * @return the id of this application
     * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication#getID()
     */
    @Override
    public String getID()
    {
        return APPLICATION_ID;
    }

    /**
     * Return true if offline checkout is possible.
     *
     * @param asset                     the {@link Asset} which should be checked
     *
     * @return true if offline checkout is possible with this application
     */
    @Override
    public boolean isOfflineCheckoutPossible(Asset asset)
    {
        // Offline checkout is never offered, because every Purple command path needs the running
        // Purple application.
        return false;
    }

    /**
     * Extended method.
     *
     * @return an instance of an {@link PurpleAssetAction}
     * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication#createAssetAction(ApplicationSession, AssetRef, int, HistoryLogFunction)
     */
    @Override
    public PurpleAssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID,
                                               HistoryLogFunction function)
    {
        // Each call creates a new action, so per-action state such as documentFile is not shared
        // between commands.
        return new PurpleAssetAction(appSession, this, assetRef, actionID);
    }
}
