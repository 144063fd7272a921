/*
 * Drives checkout and checkin of metadata translation, with the inherited useMasterStorageFile
 * flag switched off. Checkout first settles the source and target languages (state 3), from stored
 * preferences or a settings dialog. Then, in state 8, it either brings an existing window forward
 * or builds the model off the event thread and opens a new window once that finishes. Checkin asks
 * about uncommitted panel changes and writes the first story's target segments back into the asset
 * (state 1), updates translation memory asynchronously (state 5), and closes the window (state 6)
 * unless the asset is kept open.
 */
package com.evtator.client.javaclient.translation3.metadatatranslationapp;

import com.evtator.client.javaclient.assetcontrol.SimpleAssetAction;
import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.javaclient.translation3.TranslationDockableComponent;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanel;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelController;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.translation3.MetadataTranslationUtilHierarchical;
import com.evtator.client.support.translation3.Translation3Model;
import com.evtator.client.support.translation3.Translation3Util;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationLanguage;
import com.evtator.client.support.translation3.TranslationMemory;
import com.evtator.client.support.translation3.TranslationStory;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.DomainAccess;

import java.awt.Window;

/**
 * Asset Action for metadata translation
 */
public class MetadataTranslationAssetAction extends SimpleAssetAction {
    
    /**
     * Owning application; it finds, creates and closes windows and shows the settings dialog.
     */
    private final MetadataTranslationAssetApplication app;

    /**
     * Written in state 3 and read in state 8; volatile so a value set by one call is visible to a
     * later call even on another thread. Both stay null when no languages were chosen, and in that
     * case the action has already been canceled.
     */
    private volatile TranslationLanguage sourceLanguage;
    private volatile TranslationLanguage targetLanguage;
    
    
    public MetadataTranslationAssetAction(ApplicationSession appSession, MetadataTranslationAssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction function) {
        super(appSession, assetApplication, assetRef, actionID, function);
        this.app = assetApplication;
		this.useMasterStorageFile = false;
    }
    

    @Override
    public void handleCheckoutUI(int cmdState) {
        // Local and remote checkout handle the same two states in the same way; state 3 must run
        // before state 8 for the language fields to be set.
        switch (cmdState) {
        case 3: // ask for translation languages
            getTranslationLanguages(getAssetTransaction().getOwnerWindowComponent());
            break;
        case 8: // open window
            showWindow(assetRef, false, sourceLanguage, targetLanguage, getAssetTransaction());
            break;
        }
    }


    @Override
    public void handleCheckoutLocalUI(int cmdState) {
        switch (cmdState) {
        case 3: // ask for translation languages
            getTranslationLanguages(getAssetTransaction().getOwnerWindowComponent());
            break;
        case 8: // open window
            showWindow(assetRef, false, sourceLanguage, targetLanguage, getAssetTransaction());
            break;
        }
    }
    

    @Override
    public void handleCheckinUI(int cmdState) throws UserCancelledException {
        switch (cmdState) {
        case 1: { // checkin initiated
            // check with user to discard some changes
            {
                // Only a writable window is checked; with none, or with no active panel, the
                // checkin goes on without asking.
                Translation3Window win = app.findWindow(assetRef, false);
                if (win != null) {
                    TranslationDockableComponent c = win.getDockableComponentsController().
                        getComponentByClass(TranslationDockableComponent.class);
                    if (c != null) {
                        TranslationPanel activeTranslationPanel = c.getActiveTranslationPanel();
                        if (activeTranslationPanel != null) {
                            TranslationPanelController.ConformDiscardChangesOption option = activeTranslationPanel.getController().confirmDiscardChanges();
                            if (option == TranslationPanelController.ConformDiscardChangesOption.CANCEL) {
                                // A CANCEL answer aborts the checkin by exception before anything
                                // is written back.
                                throw new UserCancelledException();
                            }
                        }
                    }
                }
            }
            // get model
            Translation3Model model = findModel(assetRef, false);
            // Only the target tree of the first story is written, so the model must hold at least
            // one story; get(0) throws on an empty list.
            if (model != null) {
                // write XML back into corpus database
            	MetadataTranslationUtilHierarchical.updateAsset(assetRef, model.translationStories.get(0).targetSegmentTree, model.env);
            }
            break;
        }
        case 5: { // translation memory update
        	// Without a window there is no model to feed the memory from, so the update is
        	// skipped.
        	Translation3Window win = app.findWindow(assetRef, false);
            if (win == null) {
                break;
            }
            // The memory update runs in an AsyncUIAction tied to the window, and this method
            // returns right after starting it; each story gets its own TranslationMemory built
            // from the model's environment.
            new AsyncUIAction(win, getAssetTransaction().getDescription()) {
            	
                @Override
                protected void execute() throws UserCancelledException, Throwable {
                	for (TranslationStory story : win.getModel().translationStories) {
                		TranslationMemory tm = new TranslationMemory(win.getModel().env);
                		tm.updateTM(story.sourceSegmentTree);	
                	}
                }
            }.start();
            break;
        }
        case 6: // window close 
            // Unlike undo checkout, a normal close keeps the window when the asset is marked
            // keep-open.
            if (!assetRef.getAsset().isKeepOpen()) {
                // close window, but only if the asset is not kept open
                closeWindow(assetRef, false);
            }
        } 
    }


    @Override
    public void handleCheckoutAbortUI(int cmdState) {
        switch (cmdState) {
        // Undoing a checkout always closes the writable window, kept open or not.
        case 6: // undo checkout
            closeWindow(assetRef, false);
            break;
        }
    }
    
    
    /**
     * Check the cache for existing window. Otherwise create a new window and model.
     */
    private void showWindow(final AssetRef assetRef, final boolean readOnly, final TranslationLanguage sourceLanguage, final TranslationLanguage targetLanguage, Action parentAction) {
        // Check the cache for existing window.
        if (app.showWindow(assetRef, readOnly, sourceLanguage, targetLanguage)) {
            // An existing window for the same asset and mode is reused, so no new model is built.
            return;
        }
        // Otherwise, create new model and window.
        AppWindow appWindow = WindowRegistry.resolveAppWindow(getAssetTransaction().getOwnerWindowComponent());
        // The model is built in execute, away from the event thread as createModel requires, and
        // is held in a volatile field for the event-thread callback.
        final AsyncUIAction asyncAction = new AsyncUIAction(appWindow, getAssetTransaction().getDescription()) {
            private volatile Translation3Model model;
            @Override
            protected void execute() throws UserCancelledException, Throwable {
                model = createModel(assetRef, readOnly, sourceLanguage, targetLanguage);
            }
            @Override
            protected void doInEventDispatchThread(Action.ActionState state) {
            	// Intermediate states are ignored. On a complete state, only COMPLETED with a
            	// non-null model opens the window; a failed or cancelled run, or a null model,
            	// triggers performCheckoutAbortLater so the half-done checkout is cleaned up.
            	if (state.isCompleteState()) {
	                if (state == Action.ActionState.COMPLETED && model != null) {
	                    app.createWindow(model);
	                } else {
	                    performCheckoutAbortLater(); // clean up/close incomplete checkout
	                }
            	}
            }
        };
        asyncAction.start();
    }
    
    
    /**
     * Retrieve existing model from existing window (if there is one).
     */
    private Translation3Model findModel(AssetRef assetRef, boolean readOnly) {
        // get model from window
        Translation3Window w = app.findWindow(assetRef, readOnly);
        if (w != null) {
            return w.getModel();
        }
        return null;
    }
    
    
    /**
     * Close the window (if existing).
     */
    private void closeWindow(AssetRef assetRef, boolean readOnly) {
        Translation3Window w = app.findWindow(assetRef, readOnly);
        if (w != null) {
            AppWindowBase.CloseParameters params = new AppWindowBase.CloseParameters();
            params.force = true;
            w.close(params);
        }
    }

    /**
     * Get user preferences which translation languages he wants to use.
     */
    private void getTranslationLanguages(Window ownerWin) {
        Ref<TranslationLanguage> sourceLanguageRef = Ref.create();
        Ref<TranslationLanguage> targetLanguageRef = Ref.create();
        // Reads the languages from stored preferences first; if either is missing, the settings
        // dialog is shown and they are read again. Example: source set but target null opens the
        // dialog; if the user cancels it, the preferences stay unchanged, the target is still null
        // and the action is canceled.
        MetadataTranslationUtilHierarchical.getTranslationLanguages(sourceLanguageRef, targetLanguageRef);
        if (sourceLanguageRef.get() == null || targetLanguageRef.get() == null) {
            app.showSettingsDialog(ownerWin);
            MetadataTranslationUtilHierarchical.getTranslationLanguages(sourceLanguageRef, targetLanguageRef);
        }
        sourceLanguage = sourceLanguageRef.get();
        targetLanguage = targetLanguageRef.get();
        if (sourceLanguage == null || targetLanguage == null) {
            setCanceled();
        }
    }
    
    
    /**
     * Create the model.
     */
    private Translation3Model createModel(AssetRef assetRef, boolean readOnly, TranslationLanguage sourceLanguage, TranslationLanguage targetLanguage) throws Exception {
        // Fails at once if called on the event dispatch thread; showWindow calls this from
        // AsyncUIAction.execute.
        CSSwingUtilities.checkNotOnEDTEx();

        // The environment is assembled from the domain access and the auto-translated content
        // handler, and the stories are built from the asset and that environment; the first
        // constructor argument is null here.
        DomainAccess domainAccess = Translation3Util.getTranslationDomainAccess(assetRef);
        AutoTranslatedContentHandler autoTranslatedContentHandler = Translation3Util.createAutoTranslatedContentHandler();
        TranslationEnvironment env = MetadataTranslationUtilHierarchical.createTranslationEnvironment(assetRef, sourceLanguage, targetLanguage, domainAccess, autoTranslatedContentHandler);
        Translation3Model model = new Translation3Model(null, assetRef, readOnly, env,
        		MetadataTranslationUtilHierarchical.createTranslationStories(assetRef, env));
        return model;
    }
    
}
