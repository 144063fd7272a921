package com.evtator.client.javaclient.translation2;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.uiactions.Translate2UIAction;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.translation2.Translation2AssetAction;
import com.evtator.client.support.translation2.Translation2Controller;
import com.evtator.client.support.translation2.Translation2Model;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Asset application for translation2.
 */

public class Translation2AssetApplication extends DefaultAssetApplication {

    /**
     * The first entry is this application's own ID; the other entries are the further applications
     * listed as supported.
     */
    public static final String[] SUPPORTED_APPS = { "translation2", "incopy", "xpress-text" };

    /**
     * Get the translation2 asset application instance.
     */
    public static Translation2AssetApplication getInstance() {
        // Looks the instance up by ID in the manager, which must have registered it under
        // "translation2" for the cast to succeed.
        return (Translation2AssetApplication)AssetApplicationManager.getInstance().getAssetApplication(SUPPORTED_APPS[0]);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.asset.control.AssetApplication#getID()
     */
    public String getID() {
        return SUPPORTED_APPS[0];
    }

    /* (non-Javadoc)
     * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication#isOfflineCheckoutPossible(com.evtator.model.corpus.impl.Asset)
     */
    public boolean isOfflineCheckoutPossible(Asset asset) {
        // Translation assets are always edited inside the translation window, so offline checkout
        // is never offered.
        return false;
    }

    /* (non-Javadoc)
     * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication#hasPermission(com.evtator.client.support.asset.data.AssetRef)
     */
    public boolean hasPermission(AssetRef assetRef) {
        return AssetPermissionManager.hasAssetPermission("app_translation_all", assetRef);
    }


    /* (non-Javadoc)
     * @see com.evtator.client.support.asset.control.AssetApplication#createAssetAction(com.evtator.client.support.application.ApplicationSession, com.evtator.client.support.asset.data.AssetRef, int, com.evtator.model.corpus.api.HistoryLogFunction)
     */
    public AssetAction createAssetAction(ApplicationSession appSession, final AssetRef assetRef, final int actionID, HistoryLogFunction function) {
        // Holds the controller found on the EDT so it can be read on the calling thread after
        // invokeAndWait returns.
        final Ref<Translation2Controller> translationControllerRef = Ref.create();
        // Runs synchronously on the EDT because the window registry and components are Swing
        // objects; the exception below reaches the caller through this call.
        UIUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Translation2Window translation2Window = getTranslationWindow(assetRef);
                // check-in needs an open translation window
                if (translation2Window == null && actionID == 0) {
                    throw new MessageException("translation2-window-required-for-check-in");
                }
                if (translation2Window != null) {
                    translationControllerRef.set((Translation2Controller)translation2Window.getDockableComponentsController().getComponentByClass(Translation2Component.class));
                }
                // With action 2 and no window open, a window is opened; its controller is not in
                // the ref, so the action receives a null controller.
                if (translation2Window == null && actionID == 2) {
                    getOrCreateTranslation2Window(assetRef);
                }
            }
        });


        AssetAction delegate = new DefaultAssetAction(appSession, this, assetRef, actionID, function);
        return new Translation2AssetAction(appSession, translationControllerRef.get(), assetRef, actionID, function, delegate);
    }

    /**
     * Open (new) translation window for the given layout or text asset.
     */
    private void getOrCreateTranslation2Window(AssetRef assetRef) {
        // An asset without a parent variant relation opens in training mode.
        boolean isTrainingMode = !assetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).exists();
        CSSwingUtilities.invokeOnEDT(new Runnable() {

            public void run() {
                Translate2UIAction.openWindow(new AssetRef[] { assetRef }, isTrainingMode, appSession, null);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.asset.control.AssetApplication#needStorageAtCheckout()
     */
    public boolean needStorageAtCheckout() {
        return false;
    }


    /**
     * Get the window for a given asset (may be text or layout asset).
     */
    public Translation2Window getTranslationWindow(AssetRef assetRef) {
        @SuppressWarnings("unchecked")
        List<Translation2Window> translation2Windows = WindowRegistry
            .getWindows(Translation2Window.class);
        for (int i = 0; i < translation2Windows.size(); i++) {
            Translation2Window translation2Window = translation2Windows.get(i);
            Translation2Component translation2Component = translation2Window.getDockableComponentsController().getComponentByClass(Translation2Component.class);
            if (translation2Component != null) {
                // A layout asset matches a window by layout ID; a text asset matches any window
                // whose model contains it. The first match in registry order wins.
                if (LayoutSupport.isLayoutAsset(assetRef)) {
                    AssetRef layoutAssetRef = translation2Component.getModel().getLayoutAssetRef();
                    if (layoutAssetRef != null && layoutAssetRef.isEqualID(assetRef)) {
                        return translation2Window;
                    }
                }
                else if (LayoutSupport.isTextAsset(assetRef)) {
                    if (translation2Component.getModel().contains(assetRef)) {
                        return translation2Window;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the window for the given text asset that is already checked out (if there is one for the given asset).
     */
    public Translation2Window getCheckedoutTextTranslationWindow(AssetRef textAssetRef) {
        @SuppressWarnings("unchecked")
        List<Translation2Window> translation2Windows = WindowRegistry
            .getWindows(Translation2Window.class);
        for (int i = 0; i < translation2Windows.size(); i++) {
            Translation2Window translation2Window = translation2Windows.get(i);
            Translation2Component translation2Component = translation2Window.getDockableComponentsController().getComponentByClass(Translation2Component.class);
            if (translation2Component != null) {
                AssetRef checkedOutTextAssetRef = translation2Component.getModel().getCheckedOutTextAssetRef();
                // Only a window that has exactly this text asset checked out matches; uses equals,
                // unlike the ID comparison above.
                if (checkedOutTextAssetRef != null && checkedOutTextAssetRef.equals(textAssetRef)) {
                    return translation2Window;
                }
            }
        }
        return null;
    }

    /**
     * Open the given asset in a new window, or bring an existing window for it to the front.
     * @param assetRef the layout or text asset to open
     * @param progressWindow not used
     * @param isTrainingMode
     * @param trainingTargetAssetLanguage
     * @param trainingTargetLocale
     */
    public void openWindow(AssetRef assetRef, AppWindow progressWindow, boolean isTrainingMode, String trainingTargetAssetLanguage, String trainingTargetLocale) {
        Translation2Window window = getTranslationWindow(assetRef);
        if (window == null) {
            openWindow(assetRef, false, isTrainingMode, trainingTargetAssetLanguage, trainingTargetLocale);
        }
        else {
            window.showWindow();
            Translation2Component translation2Component = window.getDockableComponentsController().getComponentByClass(Translation2Component.class);
            if (translation2Component != null) {
                // An existing window is reused even if its mode differs; the user is only told
                // that it stays in its current mode.
                if (translation2Component.isTrainingMode() && !isTrainingMode) { // a new window in nontrainings mode shall be opened, but training mode window already exists
                    String title = appSession.getLocalizedString("info");
                    DialogFactory.showInfoDialog(title, appSession.getLocalizedString("translation2-info-already-opened-in-training-mode"), window.getWindowComponent()); // window should be in foreground now
                } else if (!translation2Component.isTrainingMode() && isTrainingMode) {
                    String title = appSession.getLocalizedString("info");
                    DialogFactory.showInfoDialog(title, appSession.getLocalizedString("translation2-info-already-opened-in-nontraining-mode"), window.getWindowComponent());
                }
            }
        }
    }

    /**
     * Check out the given text asset.
     */
    public void checkoutTextAsset(final AssetRef assetRef) {
        // if there is already a window for this asset, use it:
        Translation2Window window = getCheckedoutTextTranslationWindow(assetRef);
        if (window != null) { // window for the text asset that shall be checked out is already opened
            // Already checked out in this window, so only the window is raised and no new checkout
            // is done.
            window.showWindow(); // bring window to foreground and do nothing: assumption: if its already checked out -> then checkout but no screen is already done.
            return;
        } else { // window for the text asset that shall be checked out is not yet opened
            window = this.getTranslationWindow(assetRef); // a suitable window could be a training mode window and/or an other text asset is checked out
                                                          // we use this window and set the new asset to the model.
            Translation2Component translation2Component = window != null ? window.getDockableComponentsController().getComponentByClass(Translation2Component.class) : null;
            if (translation2Component != null) {
                // Reuses a window that shows the asset but has another or no text checked out; the
                // model is updated before the component handles the checkout.
                translation2Component.getModel().setCheckedOutTextAssetRef(assetRef);
                translation2Component.handleCheckOut(assetRef);
                window.showWindow();

            } else { // no window for this asset exists: open a new one
                openWindow(assetRef, true, false, null, null);
            }
        }
    }

    /**
     * Opens a new translation2 window for the given layout or text asset, depending on the passed asset ref.
     */
    private void openWindow(final AssetRef assetRef, boolean checkout, final boolean isTrainingMode, final String trainingTargetAssetLanguage, final String trainingTargetLocale) {
        final AssetRef layoutAssetRef;
        final AssetRef textAssetRef;
        final boolean isPlainText;
        if (LayoutSupport.isLayoutAsset(assetRef)) {
            layoutAssetRef = assetRef;
            textAssetRef = null;
            isPlainText = false;
        }
        else if (LayoutSupport.isTextAsset(assetRef)) {
            layoutAssetRef = null;
            textAssetRef = assetRef;
            StorageItem masterStorage = assetRef.getAsset().struct().getStorageItem("master");
            // Plain text means the master storage is "text/xml"; a missing master storage counts
            // as not plain.
            isPlainText = masterStorage != null && "text/xml".equals(masterStorage.getMimetype());
        }
        else {
            // Only layout and text assets can be opened; any other type fails here before a window
            // is built.
            throw new IllegalStateException("Unsupported asset type '" + assetRef.getAsset().getType() + "'");
        }

        Runnable r = new Runnable() {
            public void run() {
                // The model is built inside the runnable so that model and window are created on
                // the EDT.
                Translation2Model model = new Translation2Model(appSession, layoutAssetRef, textAssetRef, isPlainText);
                model.setIsTrainingMode(isTrainingMode);
                model.setTrainingTargetLocale(trainingTargetAssetLanguage, trainingTargetLocale);
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("model", model);
                properties.put("trainingsmode", isTrainingMode);
                Translation2Window translation2Window = new Translation2Window();
                translation2Window.initWindow(properties);
                translation2Window.showWindow();
            }
        };
        // Runs directly when already on the EDT; otherwise it is queued, so the window may appear
        // after this method returns.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        }
        else {
            SwingUtilities.invokeLater(r);
        }
    }
}
