package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.incopyeditor.IncopyEditorAssetAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.xml.AXml;

/**
 * Service that offers the method to trigger asynchronous save of content and update of the asset.
 * We need to ensure that only one save is running at a time (otherwise there would be no chance
 * to ensure that the latest version of the content is saved).
 */
public class SaveContentAndUpdateAssetService implements AppService {

    /**
     * Counter used only to tag log messages; incremented under the object lock.
     */
    private int nextRequestId;
    private ActionImpl currentAction;

    /**
     * Looks up both services from the window; the SaveContentService is used only when contentXml
     * is null.
     */
    public static void saveContentAndUpdateAsset(AppWindow window, Action parentAction, AXml contentXml, AssetRef assetRef) throws Exception {
        SaveContentAndUpdateAssetService service = window.getService(SaveContentAndUpdateAssetService.class);
        service.saveContentAndUpdateAsset(parentAction, contentXml, assetRef,
                window.getService(SaveContentService.class), window);
    }

    private synchronized int nextRequestId() {
        return nextRequestId++;
    }

    /**
     * Save content and update asset asynchronously.<p>
     * At any time we allow only one task to run; if a task is already running, we wait until it's finished and then run ours.
     *
     * @param contentXml the content as XML to be saved; if null, use saveContentService
     * @param saveContentService the service to save the content if contentXml == null
     */
    private void saveContentAndUpdateAsset(
            Action parentAction, AXml contentXml, AssetRef assetRef, SaveContentService saveContentService, AppWindow window)
            throws Exception {
        int id = nextRequestId();
        log("Request " + id);
        // Only one save may be in flight. A second caller blocks until the running save finishes
        // and then saves its own, newer content.
        synchronized (this) {
            while (currentAction != null) {
                // Released by notifyAll in finished; the loop waits again after a spurious wakeup
                // or when another waiting caller started its save first.
                wait();
                log("Waited " + id);
            }
            // No save is started for a closing window.
            if (window.isClosing()) {
                return;
            }
            // has to be done before new action is created
            if (assetRef.isRegistered()) {
                // The asset is reloaded before the action is created, because ActionImpl locks
                // exactly this reference in its constructor.
                assetRef = LoadAssetsAction.forceLoadAsset(parentAction, new AssetCacheKey(assetRef.getId(), assetRef.getVersion(), assetRef.getCurrversion()));
            } else {
                LoadAssetsAction.forceLoadAsset(parentAction, assetRef);
            }
            currentAction = new ActionImpl(assetRef, contentXml, saveContentService);
        }
        // Runs outside the monitor so waiting callers do not block the save itself.
        parentAction.executeNextEx(currentAction);
        log("Finished " + id + " (executing)");
    }

    /**
     * Called from ActionImpl.execute's finally block, so the lock clears even when the save
     * throws.
     */
    private synchronized void finished() {
        currentAction = null;
        notifyAll();
    }

    private void log(String message) {
    }


    /**
     * Save action that locks the asset from construction until actionFinished.
     */
    private class ActionImpl extends Action {

        private final AssetRef assetRef;
        private final AXml contentXml;
        private final SaveContentService saveContentService;

        public ActionImpl(AssetRef assetRef, AXml contentXml, SaveContentService saveContentService) {
            super(ApplicationSession.getSession());
            this.assetRef = assetRef;
            this.contentXml = contentXml;
            this.saveContentService = saveContentService;

            // lock the asset
            LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();
            lockManager.lockObject(this, this.assetRef);
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            try
            {
                IncopyEditorAssetAction.incUpdateActionsCounter();
                // only checked out assets (currversion -2) are saved
                if (assetRef.getCurrversion() == -2) {
                    AssetRef textAssetRef;
                    if (assetRef.isRegistered()) {
                        // Registered assets are saved through a temporary copy; unregistered ones
                        // are updated in place.
                        textAssetRef = assetRef.createTempAssetRef();
                    } else {
                        textAssetRef = assetRef;
                    }
                    // The updated asset is wrapped in a DefaultAssetAction; the base defines the
                    // meaning of code 11.
                    AssetAction updateAssetAction = new DefaultAssetAction(appSession, DefaultAssetApplication.getInstance(), textAssetRef, 11);
                    if (contentXml != null) {
                        IncopyEditorAssetAction.storeContentAndUpdateAsset(textAssetRef, contentXml, updateAssetAction, logger);
                    } else if (saveContentService != null) {
                        saveContentService.saveContent(textAssetRef);
                        AssetTransaction assetTransaction = new AssetTransaction(appSession);
                        assetTransaction.add(updateAssetAction);
                        assetTransaction.startExecution();
                    } else {
                        logger.severe("Cannot save content: no content given and no service to save content available");
                    }
                }
            } finally {
                SaveContentAndUpdateAssetService.this.finished();
            }
        }

        /**
         * Unlocks after the whole action, not in execute, so other observers see the asset locked
         * until completion.
         */
        @Override
        protected void actionFinished() {
            // unlock the asset when the save action has been executed
            LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();
            lockManager.unlockObject(this, assetRef);
            // notify the latest object to unlock.
            lockManager.notifyObservers();
            IncopyEditorAssetAction.decUpdateActionsCounter();
        }

    }

}
