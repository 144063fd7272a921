/*
 * Runs the client-side steps of each asset command (checkin, checkin-new, checkout,
 * checkout-abort, local and read-only checkout) for one asset reference, called once per command
 * state. Each cmd method first runs the matching handle...UI hook and waits for it. In the desktop
 * client the hook runs on the Swing event dispatch thread; in a web context it runs directly. Four
 * of the commands skip this step for attributes-only assets. A UserCancelledException from a hook
 * sets the shared volatile isCanceled flag, which the calling thread turns back into a
 * UserCancelledException before any further work. Only after the hook returns does the method
 * switch on the state to copy files, set the asset manager command or manage the local asset
 * folder. The hooks do nothing by default, so subclasses override only the UI they need.
 */
package com.evtator.client.javaclient.assetcontrol;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.FileUtil;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Base for handling an asset action. The UI parts of each command are delegated
 * to the {@link SimpleAssetActionHandler} methods.
 */
public abstract class SimpleAssetAction extends DefaultAssetAction implements SimpleAssetActionHandler {

    private final static Logger logger = Logger.getLogger(SimpleAssetAction.class.getName());

    /**
     * When false, checkin skips both the server upload and the storage cleanup, and
     * copyFilesFromServer returns without copying. cmdCheckinNew uploads in either case.
     */
    protected boolean useMasterStorageFile = true;
    
    /**
     * Set inside a UI hook, which may run on the event dispatch thread, and read on the command
     * thread after invokeAndWait returns; volatile for that hand-off. Nothing in this class clears
     * it, so once set, each later check in a cmd method throws again.
     */
    private volatile boolean isCanceled;

    /**
     * Called by the Runnable wrappers when a hook throws UserCancelledException. A subclass can
     * also call it from a hook, and the cmd method then throws once the UI step returns.
     */
    protected void setCanceled() {
        this.isCanceled = true;
    }
    
    public SimpleAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef, 
            int actionID, HistoryLogFunction histLogFunc) {
        super(appSession, assetApplication, assetRef, actionID, histLogFunc);
        
        // defaults: 
        options.put(2,Boolean.TRUE);
        options.put(5,Boolean.FALSE);
        options.put(12,Boolean.FALSE);
        options.put(6,Boolean.FALSE);

        // Defaults are put first so that putAll can overwrite them. If the asset reference carries
        // {5: TRUE}, option 5 ends TRUE while 2, 6 and 12 keep their defaults. A null map leaves
        // the defaults unchanged.
        Map<Integer, Object> transactionOptions = assetRef.getTransactionOptions();
        if (transactionOptions != null) {
            // add transaction options passed in assetrefs (takes precedence)
            options.putAll(transactionOptions);
        }
    }

    /**
     * For attributes-only assets the UI hook and the file steps are skipped. State 3 still sets
     * the checkin command, and state 6 still updates or removes the local folder.
     */
    @Override
	public void cmdCheckin(final int cmdState) throws Exception {
        logger.fine("cmdCheckin " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        if (!asset.isOnlyAttributes()) {
            // UI part of checkin, run and awaited on the event dispatch thread
            invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        handleCheckinUI(cmdState);
                    } catch (UserCancelledException e) {
                        setCanceled();
                    }
                }
            });
            // Checked after the UI step returns, so a cancel stops this state before any file or
            // command work.
            if (isCanceled) {
                throw new UserCancelledException();
            }
        }
        
        switch (cmdState) {

            case 0:
                // Write access to the local info file is checked early, in state 0, only for
                // keep-open assets, because state 6 writes that file for them.
                if (asset.isKeepOpen() && !asset.isOnlyAttributes()) {
                    assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                }
                break;

            case 3:
                // The upload runs before the storage cleanup and before the command is set. If
                // either call throws, setAssetManagerCmd is never reached.
                if (!asset.isOnlyAttributes() && useMasterStorageFile) {
                    copyFilesToServer();
                    removeUnusedAssetStoragesOnCheckin();
                }
                asset.setAssetManagerCmd("checkin");
                break;

            case 6:
                // Example: isKeepOpen false with current version -2 keeps the folder and rewrites
                // its info file; isKeepOpen false with any other version deletes the local folder.
                boolean keepOpen = asset.isKeepOpen() || asset.getCurrversion() == -2;
                if (keepOpen) {
                    assetManager.writeLocalInfoFile(assetRef);
                }
                else {
                    assetManager.removeLocalAssetFolder(asset);
                }
                break;

            // State 7 does nothing here beyond the UI hook, whereas cmdCheckinNew removes the
            // local folder in that state.
            case 7:
                break;
        }
    }
    
    /**
     * In state 3 this method uploads without checking useMasterStorageFile or attributes-only.
     * State 7 deletes the local folder.
     */
    @Override
    public void cmdCheckinNew(final int cmdState) throws Exception {
        logger.fine("cmdCheckinNew " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        if (!asset.isOnlyAttributes()) {
            // UI part of checkin-new, run and awaited on the event dispatch thread
            invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        handleCheckinNewUI(cmdState);
                    } catch (UserCancelledException e) {
                        setCanceled();
                    }
                }
            });
            if (isCanceled) {
                throw new UserCancelledException();
            }
        }
        switch (cmdState)
        {
            case 0:
                if (asset.isKeepOpen()) {
                    assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                }
                break;
            case 3:
                // For keep-open assets, files go into the local folder first, with names limited
                // to FileUtil.getMaxFilenameLength(). When option 11 is set, target elements are
                // synced from actual elements. Both steps come before the upload and the command.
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
                    // Same keep-open rule as checkin state 6: keep open or version -2 writes the
                    // info file, anything else removes the folder.
                    boolean keepOpenLocal = asset.isKeepOpen() || asset.getCurrversion() == -2;
                    if (keepOpenLocal) {
                        assetManager.writeLocalInfoFile(assetRef);
                    }
                    else {
                        assetManager.removeLocalAssetFolder(asset);
                    }
                }
                break;
                
            // Removes the local folder unconditionally.
            case 7:
                assetManager.removeLocalAssetFolder(asset);
                break;
        }
    }

    /**
     * State 5 builds the local working copy. State 7 removes that copy only if this action created
     * it, which isLocalFolderUsed records.
     */
    @Override
	public void cmdCheckout(final int cmdState) throws Exception {
        logger.fine("cmdCheckout " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        if (!asset.isOnlyAttributes()) {
            // UI part of checkout, run and awaited on the event dispatch thread
            invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        handleCheckoutUI(cmdState);
                    } catch (UserCancelledException e) {
                        setCanceled();
                    }
                }
            });
            if (isCanceled) {
                throw new UserCancelledException();
            }
        }
        switch (cmdState)
        {
            case 3:
                asset.setAssetManagerCmd("checkout");
                break;

            case 5:
                // The folder must exist before the info-file write check and the file copy. The
                // flag is set right after creation, so a failure later in this state still lets
                // state 7 remove the folder.
                assetManager.createNewLocalAssetFolder(asset);
                isLocalFolderUsed = true;
                assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                if (!asset.isOnlyAttributes()) {
                    // Files are fetched only when the asset structure has a master storage item.
                    // The checked-out application ID is recorded either way.
                    if (asset.struct().getStorageItem("master") != null)
                    {
                        copyFilesFromServer();
                    }
                    asset.setCheckedOutApplication(assetApplication.getID());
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
    }

    /**
     * Only two states do work: state 3 sets the checkout-abort command and state 6 deletes the
     * local folder.
     */
    @Override
	public void cmdCheckoutAbort(final int cmdState) throws Exception {
        logger.fine("cmdCheckoutAbort " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        Asset asset = assetRef.getAsset();
        if (!asset.isOnlyAttributes()) {
            // UI part of checkout-abort, run and awaited on the event dispatch thread
            invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        handleCheckoutAbortUI(cmdState);
                    } catch (UserCancelledException e) {
                        setCanceled();
                    }
                }
            });
            if (isCanceled) {
                throw new UserCancelledException();
            }
        }

        switch (cmdState) {
        
            case 3:
                asset.setAssetManagerCmd("checkout-abort");
                break;

            case 6:
                assetManager.removeLocalAssetFolder(asset);
                break;
        }
    }
    
    /**
     * The UI hook runs here even for attributes-only assets.
     */
    @Override
	public void cmdCheckoutLocal(final int cmdState) throws Exception {
        logger.fine("cmdCheckoutLocal " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        invokeAndWait(new Runnable() {
            public void run() {
                try {
                    handleCheckoutLocalUI(cmdState);
                } catch (UserCancelledException e) {
                    setCanceled();
                }
            }
        });
        if (isCanceled) {
            throw new UserCancelledException();
        }

        switch (cmdState) {

            case 3:
                // Online sessions skip reading the local info file because && short-circuits.
                // Offline, a failed read throws before checkLocalFiles runs.
                if (!appSession.isOnline() && !assetManager.readLocalInfoFile(assetRef)) {
                    throw new DetailedException("Can't read local info file of asset " + assetRef);
                }
                checkLocalFiles();
                break;
        }
    }

    /**
     * Sends command none in state 3. State 5 copies from the server without checking for a master
     * storage item, and copyFilesFromServer still returns early when useMasterStorageFile is
     * false.
     */
    @Override
	public void cmdCheckoutReadonly(final int cmdState) throws Exception {
        logger.fine("cmdCheckoutReadonly " + assetRef + ", cmdState=" + getStateAsString(cmdState));
        invokeAndWait(new Runnable() {
            public void run() {
                try {
                    handleCheckoutReadOnlyUI(cmdState);
                } catch (UserCancelledException e) {
                    setCanceled();
                }
            }
        });
        if (isCanceled) {
            throw new UserCancelledException();
        }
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
    }
    
    /**
     * Builds a separate AssetTransaction holding the reference from createTempAssetRef with action
     * value 3. It hands that transaction to ActionManager.execute, so the abort runs as its own
     * transaction rather than inside this action's steps.
     */
    protected void performCheckoutAbortLater()
    { 
    	AssetRef tempAssetRef = assetRef.createTempAssetRef();
        AssetTransaction t = new AssetTransaction(appSession);       
        t.add(tempAssetRef, 3);
        ActionManager.execute(t);
    }

    /**
     * Checkout and read-only checkout both copy through this method. Clearing useMasterStorageFile
     * therefore leaves them creating the local folder without fetching any files.
     */
    @Override
    public void copyFilesFromServer() throws Exception {
        if (!useMasterStorageFile) {
            return;
        }
        super.copyFilesFromServer();
    }
    
    /**
     * Executes {@code runable} on the swing event dispatcher thread and waits
     * until the runnable is finished. If we are in a web context the command is
     * executed in the current thread.
     */
    private void invokeAndWait( final Runnable runable) throws Exception
    {
        // In a web context the hook runs on the calling thread, so any isCanceled change is
        // visible at once.
        if (AppEnvironment.isWeb()){
            runable.run();
        }
        else
        {
            try
            {
                // Must not be called from the event dispatch thread itself, since
                // SwingUtilities.invokeAndWait rejects that with an Error.
                SwingUtilities.invokeAndWait(runable);
            }
            catch (InvocationTargetException ite)
            {
                // The runnable's exceptions arrive wrapped. A UserErrorException is unwrapped so
                // callers see the original, while any other cause stays inside the
                // InvocationTargetException. UserCancelledException never reaches here because
                // each wrapper catches it.
                if (ite.getTargetException() instanceof UserErrorException)
                {
                    throw (UserErrorException)ite.getTargetException();
                }
                throw ite;
            }
            catch (Exception e)
            {
                // Other failures, such as an InterruptedException while waiting, pass up
                // unchanged.
                throw e;
            }
        }
    }

	/**
     * UI part of checkin.
     * Default implementation does nothing, override as necessary.
     */
    @Override
	public void handleCheckinUI(int cmdState) throws UserCancelledException {
    }

    /**
     * Like handleCheckinUI, the remaining hooks do nothing by default. Each one runs before its
     * command's state switch and receives the same cmdState.
     */
    @Override
	public void handleCheckinNewUI(int cmdState) throws UserCancelledException {
    }

    @Override
	public void handleCheckoutUI(int cmdState) throws UserCancelledException {
    }

    @Override
	public void handleCheckoutAbortUI(int cmdState) throws UserCancelledException {
    }

    @Override
	public void handleCheckoutLocalUI(int cmdState) throws UserCancelledException {
    }

    @Override
	public void handleCheckoutReadOnlyUI(int cmdState) throws UserCancelledException {
    }
}
