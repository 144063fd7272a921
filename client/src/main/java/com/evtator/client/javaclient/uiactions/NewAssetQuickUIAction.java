package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.actions.CheckinNewActionStateListener;
import com.evtator.client.javaclient.assetquery2.AssetQueryEvents;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

/**
 * UI action to quickly create a new asset of the default asset type for the local folder.
 */
public class NewAssetQuickUIAction extends UIAction {

    /**
     * Interface for object which is the handler of a "new asset".
     */
    public interface NewAssetHandler {
        /**
         * New asset of given assetType
         *
         * @param assetType the asset type to create
         */
        void newAsset(String assetType);
    }

    private NewAssetHandler newAssetHandler;
    private String assetType;
    /**
     * Static, so it is shared by every instance. It holds the type of the last completed quick
     * check-in and is the default when no type is given.
     */
    private static AssetTypedef lastNewAssetType;


    /**
     * Constructor.
     *
     * @param appSession the client session
     * @param win the window
     * @param actionXml XML definition of the action
     */
    public NewAssetQuickUIAction(ApplicationSession appSession, AppWindow win, AXml actionXml) {
        super(appSession, win, actionXml);

        // Use the window as new asset handler if it implements NewAssetHandler.
        if (win instanceof NewAssetHandler) {
            newAssetHandler = (NewAssetHandler) win;
        }
        // The initial state is computed at construction, before any action event arrives.
        setEnabled(calculateEnabledState());
    }

    /**
     * Constructor as part of a larger menu or such.
     * 
     * @param uiActionController the UI action controller / parent
     * @param actionXml XML definition of the action
     * @param moreXml XML part for menu part, e.g. containing a asset type
     */
    public NewAssetQuickUIAction(UIActionController uiActionController, AXml actionXml, AXml moreXml) {
        super(uiActionController, actionXml, moreXml);
        // Menu entries carry the asset type in the "@key" attribute. Null means the remembered
        // type is used, or else the first cached type.
        assetType = moreXml != null ? moreXml.get("@key") : null;
        // Use the window as new asset handler if it implements NewAssetHandler.
        if (window instanceof NewAssetHandler) {
            newAssetHandler = (NewAssetHandler) window;
        }
        setEnabled(calculateEnabledState());
    }


    /**
     * @see UIAction#calculateEnabledState()
     */
    public boolean calculateEnabledState() {
        return appSession.isOnline() && AssetPermissionManager.getPermissionCheckinNew();
    }

    /**
     * Create a new asset of the default type for the local folder.
     */
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // A window handler takes over completely, even when assetType is null. No asset is created
        // here in that case.
        if (newAssetHandler != null) {
            newAssetHandler.newAsset(assetType);
            return;
        }

        // No handler: create the asset directly
        newAsset();
    }

    /**
     * Create a new asset of the default type for the local folder.
     */
    private void newAsset() {
        // Without a local folder, the method returns and nothing is created or shown.
        if (!AbstractUIApplication.getInstance().getAssetManager().existsLocalFolder()) {
            return; // no local folder
        }

        // figure out asset type to create
        AssetTypedef newAssetType = null;
        if (assetType != null) {
            newAssetType =
                appSession.getCachedTables().getTable(AssetTypedef.class)
                    .getEntry(AssetTypedef.newPk(assetType));
            if (newAssetType == null) {
                // Only logged. The null check below then ends the method.
                logger.severe("Asset type '" + assetType + "' does not exist");
            }
        }
        else {
            newAssetType = lastNewAssetType;
            if (newAssetType == null) {
                // Takes the first record of the table. iterator().next() throws
                // NoSuchElementException if the table is empty.
                newAssetType =
                    appSession.getCachedTables().getTable(AssetTypedef.class).getRecords().iterator()
                        .next();
            }
        }

        if (newAssetType == null) {
            return;
        }

        String assetApplication = newAssetType.getDefApplication();
        logger.fine("NewAssetAction: application is " + assetApplication);

        // Held in an array so the anonymous listener can read the created asset after completion.
        AssetRef[] tempAssetRef =
            { AssetFactory.createTempAsset(assetApplication, appSession.getDatabaseName(), newAssetType.getAssetType(),
                null, appSession.getUserID()) };

        CheckinNewAction action = CheckinNewAction.createInstance(appSession, null, tempAssetRef, null, false, true);
        action.setOwner(window);
        action.setActionController(defaultActionController);

        ActionStateListener alsnr = null;
        // Without a component or window, no listener is made. The new asset is then not shown, and
        // lastNewAssetType is not updated.
        final Object source = (getComponent() != null ? getComponent() : getAbstractWindow());
        if (source != null) {
            // create callback for showing new asset
            alsnr = new AbstractActionStateListener(true, false) {
                public void stateChanged(Action a, Action.ActionState state) {
                    if (Action.ActionState.COMPLETED.equals(state)) {
                        // The type is read from the checked-in asset, so the remembered type
                        // follows what was actually created.
                        String assetTypeID = tempAssetRef[0].getAsset().getType();
                        lastNewAssetType =
                            appSession.getCachedTables().getEntry(AssetTypedef.newPk(assetTypeID));
                        CheckinNewAction checkinAction = (CheckinNewAction) a;
                        List<AssetRef> assets = Arrays.asList(checkinAction.getResultAssets());
                        NotificationCenter.defaultInstance()
                            .publish(new AssetQueryEvents.ShowNewAssetsEvent(source, assets, null));
                    }
                }
            };
        }
        // alsnr may be null here, when no source was found.
        ActionStateListener asLsnr = new CheckinNewActionStateListener(alsnr, window, logger);
        ActionManager.execute(action, null, asLsnr);
    }

    /**
     * Dispose of this object. Clean up listeners etc.
     * 
     * @see com.evtator.client.uisupport.application.UIAction#dispose()
     */
    public void dispose() {
        // Only delegates; the base class handles cleanup.
        super.dispose();
    }

}
