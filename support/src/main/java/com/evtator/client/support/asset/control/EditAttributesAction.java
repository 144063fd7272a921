/*
 * Lets the user edit asset attributes in an XML editor dialog and then saves the edits to the
 * server. The constructor reads the asset refs and the createNewVersion flag from ActionData and
 * requires each ref to be unregistered. execute either hands a single asset to
 * CheckoutForMetadataEditAction, or fetches the assets (by checkout when a new version is wanted,
 * otherwise by reading from the server), pauses for the dialog, copies the dialog result back into
 * the same refs, and then checks them in or updates them. If anything fails after a successful
 * checkout, the checkout is aborted before the error is rethrown. Each ref is locked in the lock
 * manager while the action runs.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * Action to edit attributes of assets.
 */
public class EditAttributesAction extends Action {

    /**
     * Passed to the ActionData as the name of the XML editor dialog to open.
     */
    public static final String DIALOG_KEY = "dialog-asset-edit-meta-data";
    
    /**
     * The same array is changed in place by the dialog update and returned as the result data on
     * each path.
     */
    private final AssetRef[] assetRefs;
    private final boolean createNewVersion;
    
    public EditAttributesAction(ApplicationSession appSession, ActionData data) {
        super(appSession, data);
        setFetchServerEventsAtEndOfAction(true);

        assetRefs = data.getAssetRefs();
        // Defaults to true when the property is missing.
        createNewVersion = data.getPropertyBoolean("createNewVersion", true);
        
        // Every ref must be unregistered, otherwise construction fails; an empty array passes.
        for (AssetRef assetRef : assetRefs) {
            Check.isTrue(!assetRef.isRegistered(), "not a tempAssetRef: " + assetRef);
        }
    }

    /**
     * Builds the two ActionData entries that the constructor reads back.
     */
    public static EditAttributesAction createInstance(ApplicationSession appSession, AssetRef[] assetRefs, boolean createNewVersion) {
        ActionData data = new ActionData();
        data.setAssetRefs(assetRefs);
        data.setProperty("createNewVersion", createNewVersion);
        
        return new EditAttributesAction(appSession, data);
    }
    
    @Override
    public String getDescription() {
        return appSession.getLocalizedString("action-editattributes-description");
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        // The web branch is empty on purpose, so on the web even a single asset goes through the
        // dialog path below.
        if (AppEnvironment.isWeb()) {
            // the web client always edits in the dialog below
        } else if (createNewVersion && assetRefs.length == 1) {
            // use check out for meta data edit instead 
            AssetApplication forcedAssetApplication = AssetApplicationManager.getInstance().getAssetApplication("metadata");
            // Fails if no asset application named "metadata" is available.
            Check.notNull(forcedAssetApplication, "Asset application \"metadata\" not found");
            CheckoutForMetadataEditAction action = CheckoutForMetadataEditAction.createInstance(appSession, assetRefs, false, forcedAssetApplication);
            // Returning here skips the dialog path completely, so there is nothing to abort in the
            // catch block.
            executeNextEx(action);
            return;
        }
   
        // Set only after checkout returns, so a failure inside checkout itself does not start an
        // abort.
        boolean isCheckedout = false;
        try {
            // With no refs the action does nothing and sets no result data.
            if (assetRefs.length > 0) {
                ActionData data;
                if (createNewVersion) {
                    data = checkout(getInputData());
                    isCheckedout = true;
                } else {
                    data = readAssetsFromServer(getInputData());
                }

                data.setXmlEditorDialog(DIALOG_KEY);
                data.setXmlEditorValidating(true);
                
                // Non-modal unless the user preference says otherwise.
                boolean modal = appSession.getUserPreferencesXml().getBoolean("application@edit-meta-data-dialog-modal", false);
                data.setModalDialog(modal);
                
                String permissionKey = createNewVersion ? "asset_edit_attributes" : "asset_edit_attributes_no_version";
                data.setPermissionKey(permissionKey);
                data.setProperty("isInternetExplorer", false);
                
                // Waits for the dialog and carries on with the data it returns.
                data = pauseAction(data);
            
                if (data.isCanceled()) {
                    // Goes to the catch block, which aborts the checkout when one was made.
                    throw new UserCancelledException();
                
                } else {
                    progressLog("action-editattributes-progress2");
                    
                    updateAssetRefsFromDialog(data);
                    
                    if (createNewVersion) {
                        setResultData(checkin());
                    } else {
                        setResultData(updateAssets());
                    }
                }
            }
        } catch (Throwable e) {
            // If the abort fails while handling a user cancel, the abort error is thrown in its
            // place so the failure is seen; any other original error is kept, and the abort error
            // is only logged.
            Throwable ex = e;
            if (isCheckedout) {
                try {
                    progressLog("action-editattributes-abort");
                    checkinOrAbort(3);
                } catch (Throwable e1) {
                    logger.log(Level.SEVERE,  "error during abort", e1);
                    if (ex instanceof UserCancelledException) {
                        ex = e1;
                    }
                }
            }
            throw ex;
        }
    }
    
    private ActionData checkout(ActionData data) throws Throwable {
        AbstractApplication.getInstance().getAssetManager().getLocalFolder(true);

        progressLog("action-editattributes-progress1");

        AssetApplication assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
        AssetTransaction assetTransaction = new AssetTransaction(appSession);
        // Action type 2 with the EDIT_ATTRIBUTES history function is used for each ref, and each
        // asset is marked attributes-only; all of them run together in one transaction.
        for (int i = 0; i < assetRefs.length; i++) {
            AssetAction assetAction =
                    assetApplication.createAssetAction(appSession, assetRefs[i], 2,
                            Asset.HistoryFunction.EDIT_ATTRIBUTES);
            assetRefs[i].getAsset().setIsOnlyAttributes(true);
            assetTransaction.add(assetAction);
        }
        executeNextEx(assetTransaction);
        
        // do not change assetRefs, they are just checked out
        ActionData resultData = new ActionData();
        resultData.setAssetRefs(assetRefs);
        return resultData;
    }

    private ActionData readAssetsFromServer(ActionData data) throws Throwable {
        // Reloads the refs from the server even if they are already loaded, so the dialog starts
        // from current data.
        LoadAssetsAction.forceLoadAssetsByAssetRefs(this, Arrays.asList(assetRefs));
        
        // do not change assetRefs, they are on server
        ActionData resultData = new ActionData();
        resultData.setAssetRefs(assetRefs);
        return resultData;
    }

    /** Copies the result of the dialog (same number of asset refs) into the assetRefs. */
    private void updateAssetRefsFromDialog(ActionData data) throws Throwable {
        AssetRef[] dialogAssetRefs = data.getAssetRefs();
        if (dialogAssetRefs != null) {
            // A null array from the dialog leaves the refs untouched; a different length fails.
            Check.isTrue(assetRefs.length == dialogAssetRefs.length, "no of assetRefs differ");
            for (int i = 0; i < dialogAssetRefs.length; i++) {
                AXml newAssetXml = dialogAssetRefs[i].getAsset().xml();
                // When the dialog returned a different ref object, its XML is deep-cloned so the
                // stored ref does not share mutable XML with it.
                if (assetRefs[i] != dialogAssetRefs[i]) {
                    newAssetXml = newAssetXml.cloneMutableDeep();
                }
                assetRefs[i].updateFromXml(newAssetXml);
            }                
        }
    }

    private ActionData checkin() throws Throwable {
        // The success path passes type 0, while the abort in execute passes type 3.
        checkinOrAbort(0);
        
        ActionData resultData = new ActionData();
        resultData.setAssetRefs(assetRefs);

        return resultData;
    }

    /** Updates the assets without checkout and checkin. */
    private ActionData updateAssets() throws Throwable {
        AssetApplication assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
        AssetTransaction assetTransaction = new AssetTransaction(appSession);
        for (int i = 0; i < assetRefs.length; i++) {
            AssetRef tmpAssetRef = assetRefs[i];
            AssetRef registeredAssetRef = tmpAssetRef.getRegisteredAssetRef();
            // Copies tcn from the registered counterpart onto the unregistered ref without a
            // transaction before updating; refs with no registered counterpart keep their own
            // value.
            if (registeredAssetRef != null) {
                tmpAssetRef.getAsset().setAttributeNonTransactional("tcn", registeredAssetRef.getAsset().getTcn());
            }

            // Uses action type 11, with no checkout before it and no checkin after.
            assetTransaction.add(assetApplication.createAssetAction(appSession, assetRefs[i], 
                    11));
        }
        executeNextEx(assetTransaction);
        
        ActionData resultData = new ActionData();
        resultData.setAssetRefs(assetRefs);

        return resultData;
    }

    /**
     * Shared by checkin and abort, and marks each asset attributes-only in the same way checkout
     * does.
     */
    private void checkinOrAbort(int assetActionType) throws Throwable {
        AssetApplication assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
        AssetTransaction assetTransaction = new AssetTransaction(appSession);
        for (int i = 0; i < assetRefs.length; i++) {
            AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRefs[i], assetActionType);
            assetRefs[i].getAsset().setIsOnlyAttributes(true);
            assetTransaction.add(assetAction);
        }
        executeNextEx(assetTransaction);
    }

    // locked handling
    @Override
    public void lockObjects() {
        LockedObjects lockManager = getLockManager();
        // When there is no lock manager, nothing is locked, and unlockObjects also does nothing.
        if (lockManager != null) {
            for (AssetRef assetRef : assetRefs) {
                lockManager.lockObject(this, assetRef);
            }
        }
    }

    @Override
    public void unlockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            // Unlocks the same refs that lockObjects locked, with this action as the owner.
            for (AssetRef assetRef : assetRefs) {
                lockManager.unlockObject(this, assetRef);
            }
        }
    }

}
