package com.evtator.client.javaclient.assetcontrol;

import com.evtator.client.javaclient.dialogs.EditAssetDialog;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckinAction;
import com.evtator.client.support.asset.control.CheckoutAbortAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;

import javax.swing.SwingUtilities;

/**
 * Special handling of metadata of assets in the client. It is implemented as AssetApplication named "metadata".
 * @see ApplicationSession
 * @see AssetApplicationManager
 */
public class MetadataAssetApplication extends AbstractAssetApplication {

    /**
     * Must match the ID this application is registered under, because getInstance looks it up and
     * casts by this key.
     */
    public static final String APPLICATION_ID = "metadata";

    /**
     * Special asset checkout dependent dialog handling for the "metadata" application.
     */
    public static class MetadataAssetAction extends DefaultAssetAction {
        /**
         * Constructor.
         * @param appSession active ApplicationSession
         * @param assetApplication owning AssetApplication
         * @param assetRef AssetRef of the Asset with the metadata
         * @param commandId command ID
         * @param logFunction history log function
         */
        public MetadataAssetAction(ApplicationSession appSession, MetadataAssetApplication assetApplication,
                              AssetRef assetRef, int commandId, HistoryLogFunction logFunction) {
            super(appSession, assetApplication, assetRef, commandId, logFunction);
        }

        /**
         * Handles checkout command.
         * @param phase phase to execute
         * @exception Exception upon some error which then will cause the broadcast of a rollback
         */
        public void cmdCheckout(int phase) throws Exception {
            // Checkout runs in numbered phases; phase 3 sets the server command, 5 reassigns the
            // application, 8 opens the dialog.
            Asset asset = assetRef.getAsset();
            switch (phase) {
                case 3:
                    // start the server checkout
                    asset.setAssetManagerCmd("checkout");
                    getAssetTransaction().getActiveAction().progressLog(
                        "action-editattributes-progress1", new Object[0]);
                    break;

                case 5:
                    // if asset is checked out not by MetadataAssetApplication
                    String myApplicationId = getAssetApplication().getID();
                    // Reassigning makes later actions on this checked-out asset route to this
                    // application.
                    if (!asset.getApplication().equals(myApplicationId)) {
                        // change checked out application
                        assetRef.getAsset().setCheckedOutApplication(myApplicationId);
                    }
                    break;
                case 8:
                    // open the edit metadata dialog
                    openDialog(getAssetTransaction().getActiveAction(), assetRef);
                    break;
            }
        }

        /**
         * Handles local checkout command.
         * @param phase phase to execute
         * @exception Exception upon some error which then will cause the broadcast of a rollback
         */
        public void cmdCheckoutLocal(int phase) throws Exception {
            switch (phase) {
                case 8:
                    final Action action = this.getAssetTransaction().getActiveAction();
                    // show the dialog again or reopen it
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            EditAssetDialog dialog = findDialog(action, assetRef);
                            if (dialog != null) {
                                dialog.showWindow();
                            } else {
                                // open the edit metadata dialog if not open
                                openDialog(action, assetRef);
                            }
                        }
                    });
                    break;
            }
        }


        /**
         * Handles checkin command.
         * @param phase phase to execute
         * @exception Exception upon some error which then will cause the broadcast of a rollback
         */
        public void cmdCheckin(int phase) throws Exception {
            Asset asset = assetRef.getAsset();
            switch (phase) {
                case 2:
                    // check for open dialog
                    EditAssetDialog dialog = findDialog(getAssetTransaction().getActiveAction(), assetRef);
                    // Checkin depends on the open dialog as the source of edited data; without one
                    // the action fails with a message.
                    if (dialog == null) {
                        throw new MessageException("edit-metadata-no-dialog-open", new Object[] {
                            assetRef.getDisplayName() });
                    }

                    // make the dialog sensitive again when the action is complete
                    final EditAssetDialog fDialog = dialog;
                    Action action = getAssetTransaction().getTopLevelAction();
                    // The dialog is disabled below and is re-enabled only when the whole top-level
                    // action completes, unless it is already closing.
                    action.addStateListener(new AbstractActionStateListener(true, false) {
                        public void stateChanged(Action action, Action.ActionState state) {
                            if (state.isCompleteState()) {
                                if (!fDialog.isClosing() || fDialog.isDisposed()) {
                                    fDialog.setWindowEnabled(fDialog, true);
                                }
                            }
                        }
                    });
                    // Ends any cell edit in progress on the event thread, queued before the
                    // synchronous validation that follows.
                    SwingUtilities.invokeLater(new Runnable() {
                        // invoked in dispatch thread
                        public void run() {
                            fDialog.stopEditing();
                        }
                    });

                    // validate
                    final EditAssetDialog dialog2 = dialog;
                    boolean isValid = UIUtilities.<Boolean>invokeAndWait(new Task<Boolean>() {

                        @Override
                        public Boolean run() throws Exception {
                            return Boolean.valueOf(dialog2.validateSync(true));
                        }
                    });
                    // Invalid input aborts the action as a user cancel, which triggers the
                    // rollback.
                    if (!isValid) {
                        // stop action
                        throw new UserCancelledException();
                    }

                    AssetRef localAssetRef = dialog.getAssets()[0];
                    // remove deleted and apply changes
                    DataObjectUtil.createDataObjectsRec((DataObject) localAssetRef.getAsset(), true);
                    // merge changes into real asset
                    DataObjectUtil.mergeChangesRec((DataObject) localAssetRef.getAsset(), (DataObject) assetRef.getAsset());

                    // make unmodifiable
                    disableWindow(dialog);
                    break;
                case 3:
                    // start the server checkin
                    asset.setAssetManagerCmd("checkin");
                    break;
                case 6:
                    // eventually close the dialog of checkin
                    if (!asset.isKeepOpen()) { // closed by default
                        closeDialog(getAssetTransaction().getActiveAction(), assetRef);
                    } else {
                        // update dialog asset
                        updateDialog(getAssetTransaction().getActiveAction(), assetRef);
                    }
                    break;
            }
        }

        /**
         * Handles checkoutAbort command.
         * @param phase phase to execute
         * @exception Exception upon some error which then will cause the broadcast of a rollback
         */
        public void cmdCheckoutAbort(int phase) throws Exception {
            Asset asset = assetRef.getAsset();
            switch (phase) {
                case 0:
                    // The dialog is optional here: an abort proceeds even if no edit dialog is
                    // open.
                    EditAssetDialog dialog = findDialog(getAssetTransaction().getActiveAction(), assetRef);
                    if (dialog != null) {
                        // make the dialog sensitive again when the action is complete
                        final EditAssetDialog fDialog = dialog;
                        Action action = getAssetTransaction().getTopLevelAction();
                        action.addStateListener(new AbstractActionStateListener(true, false) {
                            public void stateChanged(Action action, Action.ActionState state) {
                                if (state.isCompleteState()) {
                                    if (!fDialog.isClosing() || fDialog.isDisposed()) {
                                        fDialog.setWindowEnabled(fDialog, true);
                                    }
                                }
                            }
                        });
                        disableWindow(dialog);
                    }
                    break;
                case 3:
                    // start the server checkout-abort
                    asset.setAssetManagerCmd("checkout-abort");
                    break;

                case 6:
                    // close the dialog
                    closeDialog(getAssetTransaction().getActiveAction(), assetRef);
                    break;
            }
        }

        // open asset edit dialog with content from assetRef
        private void openDialog(Action action, AssetRef assetRef) {
            final XMLDialogDescription dialogDesc = new XMLDialogDescription();
            dialogDesc.type = "dialog-asset-edit-meta-data";
            dialogDesc.isModal = false;
            dialogDesc.permissionKey = "asset_edit_attributes";
            dialogDesc.owner = action.getOwnerWindowComponent();
            dialogDesc.validating = true;

            final AbstractWindow.DialogCloseHandler closeHandler = new AbstractWindow.DialogCloseHandler() {

                public void onOk(AbstractWindow dialog) {
                    EditAssetDialog editDialog = (EditAssetDialog) dialog;

                    // ignore this if dialog is already disabled
                    if (!dialog.isWindowEnabled()) {
                        return;
                    }
                    dialog.setWindowEnabled(dialog, false); // disable immediately

                    AssetRef assetRef = editDialog.getAssets()[0];
                    MetadataAssetApplication assetApp = MetadataAssetApplication.getInstance();
                    assetApp.startCheckinAction(assetRef, editDialog);
                }

                public void onCancel(AbstractWindow dialog) {
                    EditAssetDialog editDialog = (EditAssetDialog) dialog;
                    // ignore this if dialog is already disabled
                    if (!dialog.isWindowEnabled()) {
                        return;
                    }
                    dialog.setWindowEnabled(dialog, false); // disable immediately

                    AssetRef assetRef = editDialog.getAssets()[0];
                    MetadataAssetApplication assetApp = MetadataAssetApplication.getInstance();
                    assetApp.startCheckoutAbortAction(assetRef, editDialog);
                }


            }; // end closeHandler

            UIUtilities.invokeNoWait(new Runnable() {

                public void run() {
                    // Registered in the window list so findDialog can locate it through
                    // WindowRegistry.
                    EditAssetDialog dialog = new EditAssetDialog(new AssetRef[] { assetRef }, dialogDesc, closeHandler) {
                        @Override
                        protected boolean isInWindowList() {
                            // edit metadata windows must be registered in list of windows
                            return true;
                        }

                    };
                    dialog.initWindow();
                    dialog.showWindow();
                }
            });
        }

        private EditAssetDialog findDialog(Action action, AssetRef assetRef) {
            for (EditAssetDialog window : WindowRegistry.getWindows(EditAssetDialog.class)) {
                AssetRef[] assetRefs = window.getAssets();
                // check for editing dialog with temporary asset
                if (assetRefs.length == 1 && ((assetRefs[0].getId() == assetRef.getId()) &&
                    (assetRefs[0].getCurrversion() == -2))) {
                    return window;
                }
            }
            return null;
        }

        private void closeDialog(Action action, final AssetRef assetRef) {
            final EditAssetDialog dialog = findDialog(action, assetRef);
            if (dialog != null) {
                // invoke and wait
                UIUtilities.invokeAndWait(new Task<Void>(){

                    public Void run() throws Exception {
                        if (!dialog.isClosing() && !dialog.isDisposed()) {
                            AppWindowBase.CloseParameters p = new AppWindowBase.CloseParameters();
                            // Forced close so the closing is not halted by the dialog's own checks
                            // after a completed checkin or abort.
                            p.force = true;
                            dialog.close(p);
                        }
                        return null;
                    }
                });
            }
        }

        private void updateDialog(Action action, AssetRef assetRef) {
            final EditAssetDialog dialog = findDialog(action, assetRef);
            if (dialog != null) {
                // The new temporary copy is made off the event thread; only the swap and rebuild
                // run on it.
                final AssetRef newAssetRef = assetRef.createTempAssetRef();
                // invoke and wait
                UIUtilities.invokeAndWait(new Task<Void>(){

                    public Void run() throws Exception {
                        if (!dialog.isClosing() && !dialog.isDisposed()) {
                            dialog.getAssets()[0].setAsset(newAssetRef.detachAsset());
                            // rebuild with the updated asset
                            dialog.rebuild();
                        }
                        return null;
                    }
                });
            }
        }

        private void disableWindow(final EditAssetDialog dialog) {
            // invoke and wait
            UIUtilities.invokeAndWait(new Task<Void>() {
                public Void run() throws Exception {
                    if (dialog.isWindowEnabled()) {
                        dialog.setWindowEnabled(dialog, false);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Constructor.
     */
    public MetadataAssetApplication() {
    }

    public static MetadataAssetApplication getInstance() {
        return (MetadataAssetApplication) AssetApplicationManager.getInstance()
            .getAssetApplication(APPLICATION_ID);
    }

    public boolean hasPermissionCheckout(AssetRef assetRef, boolean isCheckoutAsIs) {
        // Currversion zero or below covers the master and the -2 temporary asset; positive values
        // are specific versions.
        if (assetRef.getCurrversion() <= 0) { // for master or attribute editings
            // has checkout or at least edit permission?
            String primaryPermissionKey = isCheckoutAsIs ? "asset_checkout_readonly"
                : "asset_checkout";
            if (!AssetPermissionManager.hasAssetPermission(primaryPermissionKey, assetRef)
                && !AssetPermissionManager.hasAssetPermission("asset_edit_attributes", assetRef)) {
                return false;
            }

        } else { // for positive currversions
            // first all versions or has version checkout or at least edit permission?
            if (!AssetPermissionManager.hasAssetPermission("asset_version_all", assetRef)) {
                String primaryPermissionKey = isCheckoutAsIs ? "asset_version_checkout_readonly"
                    : "asset_version_checkout";
                if (!AssetPermissionManager.hasAssetPermission(primaryPermissionKey, assetRef)
                    && !AssetPermissionManager.hasAssetPermission("asset_edit_attributes", assetRef)) {
                    return false;
                }
            }
        }

        // Every path that passes the specific checks still ends at the general application
        // permission.
        return hasPermission(assetRef);
    }

    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction logFunction) {
        return new MetadataAssetAction(appSession, this, assetRef, actionID, logFunction);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.asset.control.AssetApplication#getID()
     */
    public String getID() {
        return APPLICATION_ID;
    }

    public boolean needStorageAtCheckout() {
        return false;
    }

    public boolean needLocalFolder() {
        return false;
    }

    public boolean needDialogOnCheckIn() {
        return false;
    }

    public boolean isOfflineCheckoutPossible(Asset asset) {
        // Always false, regardless of session state or master storage.
        return false;   // cannot be used offline
    }

    public void startCheckinAction(AssetRef assetRef, AbstractWindow owner) {
        ApplicationSession appSession = ApplicationSession.getSession();
        MetadataAssetApplication assetApp = getInstance();

        // create action and list of intended assets
        CheckinAction action = CheckinAction.createInstance(appSession, new AssetRef[] { assetRef }, false, false, false, assetApp);
        action.setOwner(owner);
        action.setActionController(AbstractApplication.getInstance().getActionController());
        // The progress dialog flag is true for checkin and false for abort.
        action.setProgressListener(AbstractUIApplication.getUIInstance().getProgressDialog(owner, action.getDescription(), action,
            true));

        // register normal state listener
        action.addStateListener(owner.getDefaultActionStateListener());

        // we can execute it directly
        ActionManager.execute(action);
    }


    public void startCheckoutAbortAction(AssetRef assetRef, EditAssetDialog window) {
        ApplicationSession appSession = ApplicationSession.getSession();
        MetadataAssetApplication assetApp = getInstance();

        // create action and list of intended assets
        CheckoutAbortAction action = CheckoutAbortAction.createInstance(appSession, new AssetRef[] { assetRef }, false, assetApp);
        action.setOwner(window);
        action.setActionController(AbstractApplication.getInstance().getActionController());
        action.setProgressListener(AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action,
            false));

        // register normal state listener
        action.addStateListener(window.getDefaultActionStateListener());

        // we can execute it directly
        ActionManager.execute(action);
    }

}
