/*
 * Adjusts the default asset check-in and check-out commands for text assets edited in an open
 * translation window. Each command method receives a cmdState and acts only in certain states. The
 * translation component for the asset is looked up on the event thread, and when none is open most
 * commands fall back to the default behavior. Check-in commits the editor and stores the model's
 * content, can generate a preview and ask about overset text, then copies the checked-out asset
 * XML back into the asset ref. Once check-in or check-out completes, the model's checked-out ref
 * is set or cleared and the window is closed or reloaded.
 */
package com.evtator.client.javaclient.translation;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.translation.GenerateTextPreviewAction;
import com.evtator.client.support.translation2.Translation2Util;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import javax.swing.SwingUtilities;

/**
 * Translation app asset action.
 */
public class TranslationAssetAction extends DefaultAssetAction {

    /**
     * When true, cmdCheckout returns at once without running any checkout steps.
     */
    private final boolean isOpenWithAction;

    public TranslationAssetAction(ApplicationSession appSession, TranslationAssetApplication assetApplication,
                                  AssetRef assetRef, int actionID, boolean isOpenWithAction) {
        this(appSession, assetApplication, assetRef, actionID, null, isOpenWithAction);
    }

    public TranslationAssetAction(ApplicationSession appSession, TranslationAssetApplication assetApplication,
                                  AssetRef assetRef, int actionID, HistoryLogFunction function,
                                  boolean isOpenWithAction) {
        super(appSession, assetApplication, assetRef, actionID, function);
        this.isOpenWithAction = isOpenWithAction;
    }

    /**
     * Checks in text asset from current text box.
     */
    @Override
    public void cmdCheckin(int cmdState) throws Exception {
        logger.fine("TranslationAssetAction.cmdCheckin cmdState=" + getStateAsString(cmdState));
        TranslationComponent translationComponent = getTranslationComponent();
        if (translationComponent == null) { // check in: open with
            super.cmdCheckin(cmdState); // default action
            return;
        }
        // In state 1 the edits are committed and the asset ref is rebuilt from the checked-out
        // copy; states 3 and 6 are handled below.
        if (cmdState == 1) {
            // save xml editor content
            CSSwingUtilities.invokeOnEDTSync(new Runnable() {
                public void run() {
                    // Runs synchronously on the event thread, so pending edits reach the model
                    // before storeContent below.
                    translationComponent.getXMLEditor().stopEditing();
                }
            });
            // update check in asset ref from edited checked out asset ref
            TranslationModel model = translationComponent.getModel();
            // Keep-open and the corpus:function attribute are read here because updateFromXml
            // overwrites the asset from the checked-out XML; both are set back afterwards.
            boolean keepOpen = assetRef.getAsset().isKeepOpen();
            String function = assetRef.getAsset().xml().getAttr("corpus:function");
            model.storeContent();
            // A preview is generated when either flag is set, but only if the model has a layout
            // asset ref.
            if (model.forcePreviewOnCheckin() || model.checkNoOversetOnCheckin()) {
                if (model.getLayoutAssetRef() != null) {
                    try {
                        GenerateTextPreviewAction action = new GenerateTextPreviewAction(model,
                                model.getCheckedOutTextAssetRef());
                        action.startExecution();
                        // When overset text is found, the transaction pauses with a confirm
                        // dialog, and cancelling it aborts the check-in with
                        // UserCancelledException.
                        if (model.checkNoOversetOnCheckin() && Translation2Util.hasOverset(model)) {
                            ActionData data = new ActionData();
                            String title = appSession.getLocalizedString("confirm");
                            String message = appSession.getLocalizedString("translation-warning-overset");
                            data.setConfirmDialog(title, message);
                            data = assetTransaction.pauseAction(data);
                            if (data.isCanceled()) {
                                throw new UserCancelledException();
                            }
                        }
                    } catch (UserCancelledException e) {
                        // Rethrown unchanged so a user cancel is not wrapped like the other
                        // failures below.
                        throw e;
                    } catch (Throwable e) {
                        throw new Exception("Error in generateTextPreview for asset: "
                                + model.getCheckedOutTextAssetRef(), e);
                    }
                }
            }
            // A deep mutable clone, so the asset ref does not share nodes with the model's
            // checked-out asset.
            AXml newXml = model.getCheckedOutTextAssetRef().getAsset().xml().cloneMutableDeep();
            assetRef.updateFromXml(newXml);
            Asset asset = assetRef.getAsset();
            asset.setKeepOpen(keepOpen);
            asset.xml().setAttr("corpus:function", function);
            // reset content version to the current version
            Asset currentAsset = assetRef.getAsset();
            // The content version is set to the value getVersion(1) returns on the updated asset.
            currentAsset.setContentVersion(currentAsset.getVersion(1));
            // Variant relations are updated only when the model has at least one master version.
            if (model.getMasterVersions() != null && model.getMasterVersions().length > 0) {
                // update the variant_rel to the master versions
                model.updateVariantRel(assetRef);
            }
            // command for asset manager
            asset.setAssetManagerCmd("checkin"); // checkin text asset
        } else if (cmdState == 3) {
            // delete all storage items except the master
            for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class)) {
                // Every storage item whose key is not "master" is deleted, including one with a
                // null key.
                if (!"master".equals(storage.getKey())) {
                    storage.delete();
                }
            }
        } else if (cmdState == 6) {
            // Read before the default cleanup runs, for use in the listener below.
            boolean keepOpen = assetRef.getAsset().isKeepOpen();
            // normal cleanup
            super.cmdCheckin(cmdState);
            // The listener acts once the transaction reaches a complete state, after the default
            // cleanup.
            getAssetTransaction().addStateListener(new AbstractActionStateListener(true, false) {
                public void stateChanged(Action action, Action.ActionState newState) {
                    if (newState.isCompleteState()) {
                        TranslationModel model = translationComponent.getModel();
                        // Compared before the checked-out ref is cleared, because after clearing
                        // it the refs could no longer match.
                        boolean selectedCheckedOut = model.getSelectedTextAssetRef()
                                .equals(model.getCheckedOutTextAssetRef());
                        // cleanup
                        if (!keepOpen) {
                            model.setCheckedOutTextAssetRef(null);
                        }
                        // The window closes only when the checked-in asset was the selected one
                        // and is not kept open; otherwise the model reloads the asset by id.
                        if (selectedCheckedOut && !keepOpen) {
                            translationComponent.getController().getAppWindow().close();
                        } else {
                            model.reload(assetRef.getAsset().getId());
                        }
                    }
                }
            });
        }
    }

    /**
     * Check-in as a new asset is refused in every state.
     */
    @Override
    public void cmdCheckinNew(int cmdState) throws Exception {
        logger.fine("TranslationAssetAction.cmdCheckinNew cmdState=" + getStateAsString(cmdState));
        throw new UnsupportedOperationException("CheckinNew not supported");
    }

    /**
     * Checks out text asset into current text box.
     */
    @Override
    public void cmdCheckout(int cmdState) throws Exception {
        logger.fine("TranslationAssetAction.cmdCheckout cmdState=" + getStateAsString(cmdState));
        if (isOpenWithAction) {
            // this handles the scenario "open a second text editor with action"
            return;
        }
        TranslationComponent translationComponent = getTranslationComponent();
        if (translationComponent == null) { // "open with" action
            // Without an open translation window, checkout is refused instead of falling back to
            // the default.
            throw new IllegalStateException("Translation app can only checkout from open translation window");
        }
        // In state 5, before the default steps, the asset records this application's ID as its
        // checked-out application.
        if (cmdState == 5) {
            assetRef.getAsset().setCheckedOutApplication(getAssetApplication().getID());
        }
        super.cmdCheckout(cmdState);
        // After the default steps in state 6, the model's checked-out ref is set later on the
        // event thread.
        if (cmdState == 6) {
            final TranslationModel model = translationComponent.getModel();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    model.setCheckedOutTextAssetRef(assetRef);
                }
            });
        }
    }

    /**
     * Aborts the checkout of the text asset.
     */
    @Override
    public void cmdCheckoutAbort(int cmdState) throws Exception {
        logger.fine("TranslationAssetAction.cmdCheckoutAbort cmdState=" + getStateAsString(cmdState));
        // The default abort runs first in every state, even when no translation window is open.
        super.cmdCheckoutAbort(cmdState);
        TranslationComponent translationComponent = getTranslationComponent();
        if (translationComponent == null) {
            return; // checkout abort: open with
        }
        if (cmdState == 5) {
            TranslationModel model = translationComponent.getModel();
            model.clearTextBoxPreviewMap(); // clear preview cache
        }
        // In state 6 the event thread compares the checked-out and selected refs before clearing:
        // a match closes the window, otherwise the model reloads the asset by id.
        if (cmdState == 6) {
            final TranslationModel model = translationComponent.getModel();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (model.getCheckedOutTextAssetRef().equals(model.getSelectedTextAssetRef())) {
                        // cleanup
                        model.setCheckedOutTextAssetRef(null);
                        translationComponent.getController().getAppWindow().close();
                    } else {
                        model.setCheckedOutTextAssetRef(null);
                        model.reload(assetRef.getAsset().getId());
                    }
                }
            });
        }
    }

    @Override
    public void cmdCheckoutLocal(int cmdState) throws Exception {
        logger.fine("TranslationAssetAction.cmdCheckoutLocal cmdState=" + getStateAsString(cmdState));
        // Runs the inherited cmdCheckout steps with the same state; in state 6 the asset ref is
        // then passed to the application's checkoutTextAsset on the event thread.
        super.cmdCheckout(cmdState);
        if (cmdState == 6) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    TranslationAssetApplication.getInstance().checkoutTextAsset(assetRef);
                }
            });
        }
    }

    @Override
    public void cmdCheckoutReadonly(int cmdState) throws Exception {
        logger.fine("TranslationAssetAction.cmdCheckoutReadonly cmdState=" + getStateAsString(cmdState));
        // Read-only checkout is refused in every state.
        throw new UnsupportedOperationException("Check out read only not supported!");
    }

    /**
     * The empty override keeps the inherited launching of master storages from running for this
     * action.
     */
    @Override
    public void launchMasterStorages() {
    }

    /**
     * Looks up the window for assetRef synchronously on the event thread and carries the component
     * out through a Ref, which stays unset when no window is registered; callers test the result
     * for null.
     */
    private TranslationComponent getTranslationComponent() {
        final Ref<TranslationComponent> ref = Ref.create();
        CSSwingUtilities.invokeOnEDTSync(new Runnable() {
            public void run() {
                TranslationAppWindow translationAppWindow = TranslationAssetApplication.getInstance().
                        getTranslationAppWindow(assetRef);
                if (translationAppWindow != null) {
                    ref.set(translationAppWindow.getDockableComponentsController().
                            getComponentByClass(TranslationComponent.class));
                }
            }
        });
        return ref.get();
    }
}
