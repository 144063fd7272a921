/*
 * Runs the same per-state asset command steps as SimpleAssetAction, but with no UI step in front.
 * Each cmd method first does its state's file, folder and command work, then calls a matching
 * handle hook that does nothing by default, so an override sees the result of that state. For
 * checkin, checkin-new, checkout and checkout-abort, the hook is skipped for attributes-only
 * assets. Subclasses that need Swing UI call executeUI themselves, and setCanceled with the
 * volatile isCanceled flag turns a cancel there into a UserCancelledException. Setting doCheckOut
 * to false makes checkout send none and skip the local copy.
 */
package com.evtator.client.javaclient.assetcontrol;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.FileUtil;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * Base for handling an asset action. Subclasses can override
 * the handle methods, which are called after each command step.
 */
public class SimpleAssetAction2 extends DefaultAssetAction {

    /**
     * Empty abstract Runnable. Subclasses supply run(), and as a Runnable it can be passed to
     * executeUI(Runnable).
     */
    public abstract static class UIActionItem implements Runnable
    {
        
    }
    
    private final static Logger logger = Logger.getLogger(SimpleAssetAction.class.getName());

    /** Should master storage be used for file  */
    protected boolean useMasterStorageFile = true;
    /**
     * If false, checkout sends the asset manager command "none" and
     * creates no local asset folder.
     */
    protected boolean doCheckOut = true;
    
    /**
     * Written by setCanceled, possibly on another thread, and read by executeUI(Runnable) after
     * the synchronous call returns; volatile for that hand-off.
     */
    private volatile boolean isCanceled;

    protected void setCanceled() {
        this.isCanceled = true;
    }
    
    public SimpleAssetAction2(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef, 
            int actionID, HistoryLogFunction histLogFunc) {
        super(appSession, assetApplication, assetRef, actionID, histLogFunc);
        
        // defaults: 
        options.put(2,Boolean.TRUE);
        options.put(5,Boolean.FALSE);
        options.put(12,Boolean.FALSE);
        options.put(6,Boolean.FALSE);

        // Defaults are put first, then options from the asset reference overwrite matching keys. A
        // null map keeps the defaults.
        Map<Integer, Object> transactionOptions = assetRef.getTransactionOptions();
        if (transactionOptions != null) {
            // add transaction options passed in assetrefs (takes precedence)
            options.putAll(transactionOptions);
        }
    }
    
    /**
     * Runs r through CSSwingUtilities.invokeOnEDTSync, then throws UserCancelledException if the
     * flag is set, for example by r calling setCanceled. The cancel therefore surfaces only after
     * r has finished.
     */
    protected void executeUI(Runnable r) throws Exception
    {
        CSSwingUtilities.invokeOnEDTSync(r);
        if (isCanceled) {
            throw new UserCancelledException();
        }
    }
    
    /**
     * Returns the callable's result without checking isCanceled, so a cancel here has to show
     * through the result or an exception.
     */
    protected <T> T executeUI(Callable<T> callable) throws Exception
    {
        return CSSwingUtilities.invokeAndWait( callable);
    }

    /**
     * handleCheckIn runs last, and only for assets that are not attributes-only. An exception from
     * it propagates after this state's work is already done.
     */
    @Override
	public void cmdCheckin(final int cmdState) throws Exception {
        logger.fine("cmdCheckin " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
       
        switch (cmdState)
        {
            case 0:
                if (asset.isKeepOpen() && !asset.isOnlyAttributes()) {
                    assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                }
                break;

            case 3:
                if (!asset.isOnlyAttributes() && useMasterStorageFile) {
                    copyFilesToServer();
                    removeUnusedAssetStoragesOnCheckin();
                }
                asset.setAssetManagerCmd("checkin");
                break;

            case 6:
                // Example: isKeepOpen false with current version -2 keeps and rewrites the local
                // info; any other version with isKeepOpen false deletes the local folder.
                boolean keepOpen = asset.isKeepOpen() || asset.getCurrversion() == -2;
                if (keepOpen) {
                    assetManager.writeLocalInfoFile(assetRef);
                }
                else {
                    assetManager.removeLocalAssetFolder(asset);
                }
                break;

            case 7:
                break;
        }
        if (!asset.isOnlyAttributes()) {
            handleCheckIn(cmdState);
        }
    }
    
    @Override
    public void cmdCheckinNew(final int cmdState) throws Exception {
        logger.fine("cmdCheckinNew " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        switch (cmdState)
        {
            case 0:
                if (asset.isKeepOpen()) {
                    assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                }
                break;
            case 3:
                // Keep-open assets are copied to the local folder before the upload. Option 11
                // also syncs target elements from actual ones before copyFilesToServer runs.
                if (assetRef.getAsset().isKeepOpen())
                {
                    copyFilesToLocalFolder(assetRef, FileUtil.getMaxFilenameLength());
                }
                if (getOptionBoolean(11)) {
                    AssetUtil.syncTargetFromActualElements(assetRef.getAsset());
                }
                copyFilesToServer();
                asset.setAssetManagerCmd("checkin-new");
                break;
                
            case 6:
                {
                    boolean keepOpenLocal = asset.isKeepOpen() || asset.getCurrversion() == -2;
                    if (keepOpenLocal) {
                        assetManager.writeLocalInfoFile(assetRef);
                    }
                    else {
                        assetManager.removeLocalAssetFolder(asset);
                    }
                }
                break;
                
            // Removes the local folder whatever the keep-open setting.
            case 7:
                assetManager.removeLocalAssetFolder(asset);
                break;
        }
        if (!asset.isOnlyAttributes()) {
            handleCheckInNew(cmdState);
        }
    }

    @Override
	public void cmdCheckout(final int cmdState) throws Exception {
        logger.fine("cmdCheckout " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        switch (cmdState)
        {
            case 3:
                // With doCheckOut false the asset manager gets none, and state 5 creates no
                // folder, copies nothing and leaves isLocalFolderUsed as it was.
                asset.setAssetManagerCmd(doCheckOut?"checkout":"none");
                break;

            case 5:
                if (doCheckOut) {
                    assetManager.createNewLocalAssetFolder(asset);
                    // Set right after creation, so a failure later in state 5 still lets state 7
                    // remove the folder.
                    isLocalFolderUsed = true;
                    assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                    if (!asset.isOnlyAttributes()) {
                        // Files are copied only when a master storage item exists. The application
                        // ID is recorded either way.
                        if (asset.struct().getStorageItem("master") != null)
                        {
                            copyFilesFromServer();
                        }
                        asset.setCheckedOutApplication(assetApplication.getID());
                    }
                }
                break;

            case 6:
                assetManager.writeLocalInfoFile(assetRef);	// update local info
                break;
            case 7:
                if (isLocalFolderUsed) {
                    assetManager.removeLocalAssetFolder(asset);
                }
                break;
        }
        if (!asset.isOnlyAttributes()) {
            handleCheckOut(cmdState);
        }
    }

    @Override
	public void cmdCheckoutAbort(final int cmdState) throws Exception {
        logger.fine("cmdCheckoutAbort " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
        
            case 3:
                asset.setAssetManagerCmd("checkout-abort");
                break;

            case 6:
                assetManager.removeLocalAssetFolder(asset);
                break;
        }
        if (!asset.isOnlyAttributes()) {
            handleCheckOutAbort(cmdState);
        }
    }
    
    /**
     * Online sessions skip reading the local info file; offline, an unreadable one throws before
     * checkLocalFiles runs. The hook runs for every state and for every asset, attributes-only
     * included.
     */
    @Override
	public void cmdCheckoutLocal(final int cmdState) throws Exception {
        logger.fine("cmdCheckoutLocal " + assetRef + ", cmdState=" + getStateAsString(cmdState));

        switch (cmdState) {

            case 3:
                if (!appSession.isOnline() && !assetManager.readLocalInfoFile(assetRef)) {
                    throw new DetailedException("Can't read local info file of asset " + assetRef);
                }
                checkLocalFiles();

                break;
        }
        handleCheckOutLocal(cmdState);
    }

    /**
     * State 3 sends command none, and state 5 copies files with no master-item check. The hook
     * runs for every asset, attributes-only included.
     */
    @Override
	public void cmdCheckoutReadonly(final int cmdState) throws Exception {
        logger.fine("cmdCheckoutReadonly " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        switch (cmdState)
        {
            case 3:
                asset.setAssetManagerCmd("none");
                break;

            case 5:
                assetManager.createNewLocalAssetFolder(asset);
                isLocalFolderUsed = true;
                assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                if (!asset.isOnlyAttributes())
                {
                    copyFilesFromServer();
                    asset.setCheckedOutApplication(assetApplication.getID());		// set the application id of the checked out master representation here
                }
                break;

            case 6:
                assetManager.writeLocalInfoFile(assetRef);	// update local info
                break;

            case 7:
                if (isLocalFolderUsed) {
                    assetManager.removeLocalAssetFolder(asset);
                }
                break;
        }
        handleCheckOutReadOnly(cmdState);
    }
    
    /** override if necessary */
    protected void handleCheckIn(final int cmdState) throws Exception
    {
        
    }
    
    /** override if necessary */
    protected void handleCheckInNew(final int cmdState) throws Exception
    {
        
    }
    
    /** override if necessary */
    protected void handleCheckOut(final int cmdState) throws Exception
    {
        
    }

    /** override if necessary */
    protected void handleCheckOutAbort(final int cmdState) throws Exception
    {
        
    }
    
    /** override if necessary */
    protected void handleCheckOutReadOnly(final int cmdState) throws Exception
    {
        
    }
    
    /** override if necessary */
    protected void handleCheckOutLocal(final int cmdState) throws Exception
    {
        
    }

    
    /**
     * When useMasterStorageFile is false, checkout and read-only checkout create the local folder
     * but copy nothing into it.
     */
    @Override
    public void copyFilesFromServer() throws Exception {
        if (!useMasterStorageFile) {
            return;
        }
        super.copyFilesFromServer();
    }
    
   
}
