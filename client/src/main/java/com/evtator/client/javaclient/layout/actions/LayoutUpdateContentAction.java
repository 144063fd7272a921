/*
 * Re-reads a document, a parent asset and its child assets, then runs one update-content asset
 * action on the parent through an asset transaction. The setters switch on optional behaviours
 * (force, config dialogs, confirm dialogs, alternate mode), so they must be called before execute.
 * Work is done on temporary copies of the document and parent refs. The layout application stays
 * locked to this action for the whole run, and lockObjects and unlockObjects lock exactly the
 * child assets.
 */
package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * Updates the content of specific assets in a layout document.
 * If force argument is true - the update is done forced.
 */
@SuppressWarnings("serial")
public class LayoutUpdateContentAction extends Action {

    private LayoutApplication layoutApplication;
    /**
     * May be null, in which case the parent's application drives the update and no document option
     * is set.
     */
    private AssetRef documentAssetRef;
    private AssetRef parentAssetRef;
    private AssetRef[] childAssetRefs;
    private boolean force;
    private boolean showConfigDialogs;
    private boolean showConfirmDialogs;
    private boolean updateContentAltMode;

    /**
     * Creates the action.
     * @param appSession
     * @param layoutApplication
     * @param documentAssetRef
     * @param parentAssetRef
     * @param childAssetRefs
     */
    public LayoutUpdateContentAction(ApplicationSession appSession, LayoutApplication layoutApplication, AssetRef documentAssetRef,
            AssetRef parentAssetRef, AssetRef[] childAssetRefs) {
        super(appSession);
        this.layoutApplication = layoutApplication;
        this.documentAssetRef = documentAssetRef;
        this.parentAssetRef = parentAssetRef;
        this.childAssetRefs = childAssetRefs;
        setFetchServerEventsAtEndOfAction(true);
    }

    public final void setForce(boolean force) {
        this.force = force;
    }
    
    public final void setShowConfigDialogs(boolean showConfigDialogs) {
        this.showConfigDialogs = showConfigDialogs;
    }

    public final void setShowConfirmDialogs(boolean showConfirmDialogs) {
        this.showConfirmDialogs = showConfirmDialogs;
    }
    
    public final void setUpdateContentAltMode(boolean updateContentAltMode) {
        this.updateContentAltMode = updateContentAltMode;
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        try {
            setIndeterminateProgress(true);
            // Arrays.asList requires childAssetRefs to be non-null; parentAssetRef must also be
            // non-null because createTempAssetRef is called on it below.
            this.logger.info("contentUpdate [documentAsset=" + documentAssetRef + ", parentAsset=" + parentAssetRef + ", assets=" + Arrays.asList(childAssetRefs) + ", force=" + force + "]");
            progressLog(this.force ? "action-asset-place-again" : "action-asset-update-content", new Object[0]);
            layoutApplication.lockApplication(this);

            AssetRef tempDocumentAssetRef = null;
            if (this.documentAssetRef != null) {
                tempDocumentAssetRef = this.documentAssetRef.createTempAssetRef();
            }
            AssetRef tempParentAssetRef = this.parentAssetRef.createTempAssetRef();
            AssetRef[] readAssetRefs;
            int offset;
            // The refs are loaded in one batch laid out as document (if any), then parent, then
            // children. For example, with a document and three children the array has length 5, is
            // [doc, parent, c0, c1, c2] and offset is 2; without a document it has length 4 and
            // offset 1.
            if (tempDocumentAssetRef != null) {
                readAssetRefs = new AssetRef[this.childAssetRefs.length + 2];
                readAssetRefs[0] = tempDocumentAssetRef;
                readAssetRefs[1] = tempParentAssetRef;
                offset = 2;
            } else {
                readAssetRefs = new AssetRef[this.childAssetRefs.length + 1];
                readAssetRefs[0] = tempParentAssetRef;
                offset = 1;
            }
            System.arraycopy(this.childAssetRefs, 0, readAssetRefs, offset, this.childAssetRefs.length);

            // Loading happens before the application is looked up, because getAsset on the
            // temporary ref needs the loaded asset.
            LoadAssetsAction.loadAssets(this, readAssetRefs);

            AssetTransaction assetTransaction = new AssetTransaction(appSession);
            // use the application of the document asset, or of the parent asset if there is no document
            AssetApplication app = AssetApplicationManager.getInstance().getAssetApplication(
                    (tempDocumentAssetRef != null ? tempDocumentAssetRef : tempParentAssetRef).getAsset().getActualApplication());
            // The action is bound to the temporary parent ref, while the children are passed below
            // as the original refs rather than temporary copies.
            AssetAction assetAction = app.createAssetAction(appSession, tempParentAssetRef, 12,
                    Asset.HistoryFunction.UPDATE_CONTENT);
            if (tempDocumentAssetRef != null) {
                assetAction.setOptionAssetRef(3, tempDocumentAssetRef);
            }
            assetAction.setOptionAssetRefs(1, this.childAssetRefs);
            // Each boolean option is set only when its flag is true, so a false flag leaves the
            // asset action's own default in place.
            if (this.force) {
                assetAction.setOptionBoolean(17, force);
            }
            if (this.showConfirmDialogs) {
                assetAction.setOptionBoolean(24, showConfirmDialogs);
            }
            if (this.showConfigDialogs) {
                assetAction.setOptionBoolean(18, showConfigDialogs);
            }
            if (this.updateContentAltMode) {
                assetAction.setOptionBoolean(25, true);
            }
            assetTransaction.add(assetAction);
            // Runs the single-action transaction as the next step of this action and waits for it
            // to finish.
            executeNextEx(assetTransaction);
        } catch (UserCancelledException e) {
            throw e;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Can't update content", e);
            throw e;
        } finally {
            // Releases the application lock on every exit path, including the case where
            // lockApplication itself was not reached.
            layoutApplication.unlockApplication(this);
        }
    }

    @Override
    public String getDescription() {
        // The description text depends only on the force flag.
        return appSession.getLocalizedString(this.force ? "action-asset-update-content-force-description"
                : "action-asset-update-content-description", new Object[0]);
    }
    
    /**
     * Locks every child asset ref; the document and parent refs are not locked, and nothing
     * happens when no lock manager is available.
     */
    public void lockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.lockObjects(this, this.childAssetRefs);
            lockManager.notifyObservers();
        }
    }

    public void unlockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.unlockObjects(this, this.childAssetRefs);
            lockManager.notifyObservers();
        }
    }
}
