/*
 * Detaches child assets, or single asset element relations, from a parent asset in the layout
 * application and records the change as one asset transaction. The constructor stores the request.
 * execute() then locks the application, loads temporary copies of the document, the parent and the
 * children, and asks the user to confirm if required. It aborts checkouts of affected children
 * before building and running an asset action through the asset application that matches the
 * document, or the parent when there is no document. getDescription() and the confirm dialog both
 * pick their localized text from the same mode and keepContent flags.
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
import com.evtator.client.support.asset.control.CheckoutAbortAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ChildAssetElementRel;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class LayoutDetachAssetAction extends Action {

    /**
     * Taken from the UI application singleton when the action is built, so it reflects that
     * instance's checkout state.
     */
    private final AssetManager assetManager;
    private LayoutApplication layoutApplication;
    private AssetRef documentAssetRef;
    private AssetRef parentAssetRef;
    private AssetRef[] assetRefs;
    /**
     * A null or empty array selects whole-asset mode, which detaches assetRefs. Any other value
     * selects element mode, which detaches these relations instead.
     */
    private ChildAssetElementRel[] childAssetElementRels;
    private boolean keepContent;
    private boolean proposeForDeletion;
    /**
     * Even when true, the dialog appears only if the "confirm-detaching-placements" preference is
     * also true (its default).
     */
    private boolean showDialog;

    public LayoutDetachAssetAction(ApplicationSession appSession,
            LayoutApplication layoutApplication,
            AssetRef documentAssetRef,
            AssetRef parentAssetRef,
            AssetRef[] assetRefs,
            ChildAssetElementRel[] childAssetElementRels,
            boolean keepContent,
            boolean proposeForDeletion,
            boolean showDialog) {
        super(appSession);
        this.layoutApplication = layoutApplication;
        this.documentAssetRef = documentAssetRef;
        this.parentAssetRef = parentAssetRef;
        this.assetRefs = assetRefs;
        this.childAssetElementRels = childAssetElementRels;
        this.keepContent = keepContent;
        this.proposeForDeletion = proposeForDeletion;
        this.showDialog = showDialog;
        assetManager = AbstractUIApplication.getInstance().getAssetManager();
        // Asks the action framework to fetch server events once this action has finished, so the
        // client sees the detach result.
        setFetchServerEventsAtEndOfAction(true);
    }

    protected void execute() throws UserCancelledException, Throwable {
        try {
            setIndeterminateProgress(true);
            // Paired with the unlock in the finally block, so every exit releases the lock:
            // success, a declined dialog, cancellation or an error.
            layoutApplication.lockApplication(this);
            boolean isDetachAssets = childAssetElementRels == null
                    || childAssetElementRels.length == 0;
            if (isDetachAssets) {
                logger.info("detachAssets [documentAsset=" + documentAssetRef + ", parentAsset="
                        + parentAssetRef + ", assets=" + Arrays.asList(assetRefs) + "]");
            } else {
                logger.info("detachAssetElements [documentAsset=" + documentAssetRef
                        + ", parentAsset=" + parentAssetRef + "]");
            }

            AssetRef tempDocumentAssetRef = null;
            if (documentAssetRef != null) {
                // The document is optional, but the parent below is dereferenced without a check,
                // so parentAssetRef and assetRefs must be non-null.
                tempDocumentAssetRef = documentAssetRef.createTempAssetRef();
            }
            AssetRef tempParentAssetRef = parentAssetRef.createTempAssetRef();
            AssetRef[] readAssetRefs;
            // load document, parent and detach candidates
            int offset;
            // Builds a load list of the document (if present), then the parent, then the children.
            // For example, a document, a parent and three children give length 5 and offset 2,
            // with children at indexes 2 to 4. Without a document, the length is 4 and the offset
            // is 1.
            if (tempDocumentAssetRef != null) {
                readAssetRefs = new AssetRef[assetRefs.length + 2];
                readAssetRefs[0] = tempDocumentAssetRef;
                readAssetRefs[1] = tempParentAssetRef;
                offset = 2;
            } else {
                readAssetRefs = new AssetRef[assetRefs.length + 1];
                readAssetRefs[0] = tempParentAssetRef;
                offset = 1;
            }
            for (int i = 0; i < assetRefs.length; i++) {
                readAssetRefs[i + offset] = assetRefs[i].createTempAssetRef();
            }
            // All temporary copies are loaded in one call. Later steps read getAsset() on the
            // temporary document and parent refs, so this has to run first.
            LoadAssetsAction.loadAssets(this, readAssetRefs);

            List<AssetRef> checkedoutInsideAssetRefs = null;
            // Checkout state is checked only in whole-asset mode. In element mode the list stays
            // null, so no abort is done and the dialog names no assets.
            if (isDetachAssets) {
                checkedoutInsideAssetRefs = getCheckedoutInsideAssetRefs(parentAssetRef, assetRefs);
            }

            if (showDialog && layoutApplication.getPreferencesXml().getAttrBoolean(
                    "confirm-detaching-placements", true)) {
                if (!showConfirmDialog(isDetachAssets, proposeForDeletion,
                        checkedoutInsideAssetRefs)) {
                    // A declined confirmation ends the action without changes. The finally block
                    // still unlocks the application.
                    return;
                }
            }

            // do the detaching
            if (checkedoutInsideAssetRefs != null && !checkedoutInsideAssetRefs.isEmpty()) {
                // Checkouts held inside the parent are aborted before the transaction is built, so
                // the detach acts on children that are no longer checked out.
                checkoutAbortChildAssets(parentAssetRef, checkedoutInsideAssetRefs);
            }

            // execute asset detaching
            AssetTransaction assetTransaction = new AssetTransaction(appSession);
            // The document's actual application takes priority. The parent's application is used
            // only when no document was given.
            AssetApplication application = AssetApplicationManager.getInstance().getAssetApplication(
                    (documentAssetRef != null ? tempDocumentAssetRef : tempParentAssetRef).getAsset().getActualApplication());
            AssetAction assetAction = application.createAssetAction(
                    appSession,
                    tempParentAssetRef,
                    7,
                    Asset.HistoryFunction.DETACH_ACTUAL);
            if (tempDocumentAssetRef != null) {
                assetAction.setOptionAssetRef(3, tempDocumentAssetRef);
            }
            if (isDetachAssets) {
                assetAction.setOptionAssetRefs(1, assetRefs);
            } else {
                // Each relation is rebuilt against the loaded temporary parent asset, copying all
                // its indexes, child, version and type. The action then refers to the loaded copy
                // and not the caller's originals.
                ChildAssetElementRel[] newChildAssetElementRels = new ChildAssetElementRel[childAssetElementRels.length];
                for (int i = 0; i < childAssetElementRels.length; i++) {
                    ChildAssetElementRel assetElementRel = childAssetElementRels[i];
                    newChildAssetElementRels[i] = AssetUtil.getChildAssetElementRel(
                            tempParentAssetRef.getAsset(),
                            assetElementRel.getParentIdx(),
                            assetElementRel.getChildAsset(),
                            assetElementRel.getChildCurrversion(),
                            assetElementRel.getChildIdx(),
                            assetElementRel.getType(),
                            assetElementRel.getRelIdx());
                }
                assetAction.setOptionAssetElementRels(0, newChildAssetElementRels);
            }
            // Both flags go into the action unchanged. They also decide the description and
            // confirm text, so the action and what the user saw stay consistent.
            assetAction.setOptionBoolean(5, keepContent);
            assetAction.setOptionBoolean(12, proposeForDeletion);
            assetTransaction.add(assetAction);
            executeNextEx(assetTransaction);
        } catch (UserCancelledException e) {
            // Cancellation is passed on without the severe log entry, so a user cancel is not
            // reported as a failure.
            throw e;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Can't update content", e);
            throw e;
        } finally {
            layoutApplication.unlockApplication(this);
        }

    }

    /**
     * Keeps the order of childAssetRefs and returns an empty list, never null, when no child is
     * checked out inside the parent.
     */
    private List<AssetRef> getCheckedoutInsideAssetRefs(AssetRef parentAssetRef, AssetRef[] childAssetRefs) {
        List<AssetRef> checkedoutInsideAssetRefs = new ArrayList<AssetRef>(childAssetRefs.length);
        for (AssetRef childAssetRef : childAssetRefs) {
            if (assetManager.isCheckedoutInside(parentAssetRef, childAssetRef)) {
                checkedoutInsideAssetRefs.add(childAssetRef);
            }
        }
        return checkedoutInsideAssetRefs;
    }

    private void checkoutAbortChildAssets(AssetRef parentAssetRef,
            List<AssetRef> checkedoutInsideAssetRefs) throws Throwable {
        logger.info("checkout abort of child assets: " + checkedoutInsideAssetRefs);
        AssetRef[] assetRefs = checkedoutInsideAssetRefs.toArray(
                new AssetRef[checkedoutInsideAssetRefs.size()]);

        CheckoutAbortAction subAction = CheckoutAbortAction.createInstance(
                appSession,
                assetRefs,
                false,
                null);

        // Runs the abort as a nested action first. The parent is then marked dirty so it gets
        // reloaded or saved with the changed children. checkCanceled() then stops the detach if
        // the user cancelled during the abort.
        executeNextEx(subAction);
        parentAssetRef.getAsset().setDirty(true);
        checkCanceled();
    }

    @Override
    public String getDescription() {
        boolean isDetachAssets = childAssetElementRels == null
                || childAssetElementRels.length == 0;
        if (isDetachAssets && !keepContent) {
            return appSession.getLocalizedString("action-asset-disconnect-assets", new Object[0]);
        } else if (isDetachAssets && keepContent) {
            return appSession.getLocalizedString("action-asset-release-assets", new Object[0]);
        } else if (!keepContent) {
            return appSession.getLocalizedString("action-asset-disconnect-elements", new Object[0]);
        } else {
            return appSession.getLocalizedString("action-asset-release-elements", new Object[0]);
        }
    }

    /**
     * Locks only the child refs, not the document or parent, and notifies observers so views can
     * show the locked state. Without a lock manager this does nothing.
     */
    public void lockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.lockObjects(this, assetRefs);
            lockManager.notifyObservers();
        }
    }

    /**
     * Mirror of lockObjects(): unlocks the same assetRefs array and notifies observers. It has no
     * effect when no lock manager exists.
     */
    public void unlockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.unlockObjects(this, assetRefs);
            lockManager.notifyObservers();
        }
    }

    private boolean showConfirmDialog(boolean isDetachAssets, boolean proposeForDeletion,
            List<AssetRef> checkedoutInsideAssetRefs) {

        String title = getDescription();
        String message;

        // Names are formatted only when at least one child will have its checkout aborted. Only
        // the two message keys that mention checkout abort receive them as an argument.
        boolean isCheckoutAbort = checkedoutInsideAssetRefs != null && checkedoutInsideAssetRefs.size() > 0;
        String checkoutAbortNamesString = null;
        if (isCheckoutAbort) {
            checkoutAbortNamesString = AssetUtil.toDialog(checkedoutInsideAssetRefs);
        }

        // Without keepContent, the message key combines proposeForDeletion and the checkout-abort
        // case, giving four variants. With keepContent, only proposeForDeletion chooses between
        // the two release messages.
        if (isDetachAssets) {
            if (!keepContent && !proposeForDeletion && !isCheckoutAbort) {
                message = appSession.getLocalizedString("action-disconnect-assets-question-user", new Object[0]);
            } else if (!keepContent && !proposeForDeletion && isCheckoutAbort) {
                message = appSession.getLocalizedString("action-disconnect-assets-checkout-abort-question-user", new Object[]{checkoutAbortNamesString});
            } else if (!keepContent && proposeForDeletion && !isCheckoutAbort) {
                message = appSession.getLocalizedString("action-disconnect-assets-deletion-propose-question-user", new Object[0]);
            } else if (!keepContent && proposeForDeletion && isCheckoutAbort) {
                message = appSession.getLocalizedString("action-disconnect-assets-deletion-propose-checkout-abort-question-user", new Object[]{checkoutAbortNamesString});
            } else if (keepContent && !proposeForDeletion) {
                message = appSession.getLocalizedString("action-release-assets-question-user", new Object[0]);
            } else {
                message = appSession.getLocalizedString("action-release-assets-deletion-propose-question-user", new Object[0]);
            }
        } else {
            // detach element
            if (!keepContent) {
                message = appSession.getLocalizedString("action-disconnect-asset-elements-question-user", new Object[0]);
            } else {
                message = appSession.getLocalizedString("action-release-asset-elements-question-user", new Object[0]);
            }
        }

        // The progress view is hidden while the modal dialog is open. It is shown again only when
        // the user confirms and the action goes on.
        hide();
        Window ownerWindow = getOwnerWindowComponent();
        if (!DialogFactory.showConfirmDialog(title, message, ownerWindow)) {
            return false;
        }
        show();

        return true;
    }
}
