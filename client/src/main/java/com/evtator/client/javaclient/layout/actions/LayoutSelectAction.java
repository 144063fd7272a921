/*
 * Selects the frame that shows a given asset inside a page-based layout document, optionally among
 * a given set of boxes, while the layout application is locked to this action. Failures other than
 * cancellation are logged rather than propagated, so the action still finishes normally.
 * lockObjects and unlockObjects mark the single target asset as locked while the action runs and
 * notify observers of the change.
 */
package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;

import java.util.logging.Level;

/**
 * Selects the frame of the given asset ref in a layout document.
 */
@SuppressWarnings("serial")
public class LayoutSelectAction extends Action {

    private PageBasedDocument document;
    private AssetRef assetRef;
    /**
     * Boxes handed to selectFrame along with the asset; this class passes the array on unchanged.
     */
    private LayoutElementBox[] selectedBoxes;

    /**
     * Creates the action.
     * @param appSession
     * @param document
     * @param assetRef
     * @param selectedBoxes
     */
    public LayoutSelectAction(ApplicationSession appSession, PageBasedDocument document, AssetRef assetRef, LayoutElementBox[] selectedBoxes) {
        super(appSession);
        this.document = document;
        this.assetRef = assetRef;
        this.selectedBoxes = selectedBoxes;
        setFetchServerEventsAtEndOfAction(true);
    }

    /**
     * The application lock is taken inside the try, so the finally block calls unlockApplication
     * on every path out, including a cancellation raised by progressLog.
     */
    protected void execute() throws UserCancelledException, Throwable {
        LayoutApplication layoutApplication = document.getLayoutApplication();
        try {
            setIndeterminateProgress(true);
            progressLog("action-layout-select-frame", new Object[]{assetRef.getDisplayName()});
            layoutApplication.lockApplication(this);
            layoutApplication.selectFrame(document, assetRef, selectedBoxes);
        } catch (UserCancelledException e) {
            throw e;
        } catch (Throwable e) {
            // Any other failure is only logged, which means a frame that cannot be selected does
            // not fail the action.
            logger.log(Level.SEVERE,
                    "Can't select frame for asset " + assetRef + " in document " + document.toDialog(), e);
        } finally {
            layoutApplication.unlockApplication(this);
        }
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("action-layout-select-description", new Object[0]);
    }
    
    /**
     * Locks only the one asset ref and does nothing when no lock manager is available.
     */
    public void lockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.lockObject(this, this.assetRef);
            lockManager.notifyObservers();
        }
    }

    public void unlockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.unlockObject(this, this.assetRef);
            lockManager.notifyObservers();
        }
    }
}
