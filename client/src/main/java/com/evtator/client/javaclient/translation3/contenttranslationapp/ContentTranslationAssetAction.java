/*
 * Drives checkout and checkin of a content translation asset. On checkout (state 5) it builds a
 * Translation3Model from the asset and then opens a ContentTranslationWindow for it, in writable
 * or read-only mode. On checkin it asks the user about uncommitted panel changes (state 1), writes
 * the translated target content and the version relation back (state 2), feeds source segments
 * into translation memory (state 5), and closes the window (states 5 and 6) unless the asset is
 * kept open. Each checkin step reads the model from the open window, so the window has to stay
 * open until those steps are done.
 */
package com.evtator.client.javaclient.translation3.contenttranslationapp;

import com.evtator.client.javaclient.assetcontrol.SimpleAssetAction2;
import com.evtator.client.javaclient.translation3.TranslationDockableComponent;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelController;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.translation3.ContentTranslationUtil;
import com.evtator.client.support.translation3.Translation3Model;
import com.evtator.client.support.translation3.TranslationContentExporter;
import com.evtator.client.support.translation3.TranslationMemory;
import com.evtator.client.support.translation3.TranslationStory;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Asset Action for Content Translation.
 */
public class ContentTranslationAssetAction extends SimpleAssetAction2 {

    /**
     * Owning application, used to find and close the window registered for this asset.
     */
    private final ContentTranslationAssetApplication app;
    /**
     * Passed on to model creation, where it decides whether the model is built with translation
     * memory.
     */
    private final boolean useTranslationMemory;

    
    public ContentTranslationAssetAction(ApplicationSession appSession, ContentTranslationAssetApplication assetApplication,
                AssetRef assetRef, int actionID, boolean useTranslationMemory, HistoryLogFunction function) {
        super(appSession, assetApplication, assetRef, actionID, function);
        this.app = assetApplication;
        this.useTranslationMemory = useTranslationMemory;
    }

    
    @Override
    protected void handleCheckOut(int cmdState) throws Exception {
        // Only state 5 is handled; every other checkout state does nothing here.
        switch (cmdState) {
        case 5: // open asset
            boolean readOnly = false;
            openTranslation(readOnly);
            break;
        }
    }

    
    @Override
    protected void handleCheckOutReadOnly(int cmdState) throws Exception {
        switch (cmdState) {
        case 5: // open asset read-only
            boolean readOnly = true;
            openTranslation(readOnly);
            break;
        }
    }
    
    
    /**
     * The model is built first, outside the executeUI block, and only the window work is handed to
     * executeUI. A Ref carries the model into the anonymous Runnable, and if createModel yields
     * null no window is opened.
     */
    private void openTranslation(boolean readOnly) throws Exception {
        // create model
        final Ref<Translation3Model> modelRef = Ref.create();
        modelRef.set(ContentTranslationUtil.createModel(assetRef, readOnly, useTranslationMemory, getAssetTransaction()));
        // UI actions
        executeUI(new Runnable() {
            public void run() {
                Translation3Model model = modelRef.get();
                if (model != null) {
                    // create window
                    ContentTranslationWindow w = new ContentTranslationWindow(model);
                    Map<String,Object> properties = MiscUtil.newHashMap();
                    properties.put("assetRef", assetRef);
                    // The window property matches the mode the model was created in.
                    properties.put("readOnly", readOnly);
                    w.initWindow(properties);
                    w.showWindow();
                }
            }
        });
    }

    
    @Override
    protected void handleCheckOutAbort(int cmdState) throws Exception {
        switch (cmdState) {
        case 6: // undo checkout
            closeWindow(false);
            break;
        }
    }

    
    @Override
    protected void handleCheckIn(int cmdState) throws Exception {
        switch (cmdState) {
        case 1: { // checkin initiated
            // check with user to discard some changes
            executeUI(new Runnable() {
                public void run() {
                    // Looks up the writable window; without one there is nothing to confirm and
                    // the checkin goes on.
                    ContentTranslationWindow win = app.getApplicationWindow(assetRef, false);
                    if (win != null) {
                        TranslationDockableComponent c = win.getDockableComponentsController().
                                getComponentByClass(TranslationDockableComponent.class);
                        // Returns DISCARD when the component or its active panel is missing, so
                        // only an explicit CANCEL stops the checkin.
                        TranslationPanelController.ConformDiscardChangesOption option = ContentTranslationAssetApplication.confirmDiscardCommittedChanges(c);
                        if (option == TranslationPanelController.ConformDiscardChangesOption.CANCEL) {
                            setCanceled();
                        }
                    }
                }
            });
            break;
        } 
        case 2: { // prepare checkin
            // The model comes from the open writable window; if that window is gone, neither the
            // content nor the relation is written.
            Translation3Model model = getModel(false);
            if (model != null) {
                // write XML back into corpus database
                ContentTranslationUtil.exportTargetContent(model, assetRef, new TranslationContentExporterImpl());
                // set content version relations
                AssetRef sourceAssetRef = model.sourceAssetRef;
                // Finds the VARIANT relation from the source asset to this translation and stamps
                // both current versions on it. For example, translation version 4 and source
                // version 7 give child content version 4 and parent_content_version 7.
                ParentAssetRel relation = assetRef.getAsset().struct().getParentAssetRel(sourceAssetRef.getAsset(), AssetTyping.AssetRelType.VARIANT);
                if (relation != null) {
                    relation.setChildContentVersion(assetRef.getVersion());
                    int version = sourceAssetRef.getVersion();
                    relation.xml().setAttr("parent_content_version", version);
                    relation.setModified(true);
                }
            }
            break;
        }
        case 5: { // translation memory update
            // When the asset is kept open, the memory is not updated here at all.
            if (!assetRef.getAsset().isKeepOpen()) {
	            Translation3Model model = getModel(false);
	            if (model != null) {
	            	// A fresh TranslationMemory is made for each story, and the false flag and the
	            	// story's optional character style map are passed through to updateTM.
	            	for (TranslationStory story : model.translationStories) {
	            		TranslationMemory tm = new TranslationMemory(model.env);
	            		tm.updateTM(story.sourceSegmentTree, false, story.sourceCharacterStyleMapOpt);
	            	}
	            }
            }
            break;
        }
        case 6: // window close 
            break;
        } 
        // This second switch runs after the first, so in state 5 the memory update has already
        // read the model from the window before it is closed. States 5 and 6 share the same close,
        // and a kept-open asset keeps its window.
        switch (cmdState) {
        case 6:
        case 5:
            if (!assetRef.getAsset().isKeepOpen()) {
                // close window
                closeWindow(false);
            }
        }
    }

    
    /**
     * Looks up the window through executeUI and returns its model, or null if no window matches
     * the asset and mode.
     */
    private Translation3Model getModel(boolean readOnly) throws Exception {
        return executeUI(new Callable<Translation3Model>() {
            public Translation3Model call() throws Exception {
                ContentTranslationWindow window = app.getApplicationWindow(assetRef, readOnly);
                return window != null ? window.getModel() : null;
            }});
    }

    
    /**
     * Closes the window registered for this asset in the given mode, going through the
     * application.
     */
    private void closeWindow(boolean readOnly) throws Exception {
        executeUI(new Runnable() {
            public void run() {
                app.closeApplicationWindow(assetRef, readOnly);
            }});
    } 

    
    /**
     * Writes exported content bytes into the local file of the asset's master storage item at the
     * given element index.
     */
    private static class TranslationContentExporterImpl implements TranslationContentExporter {
        
        @Override
        public void export(byte[] content, AssetRef assetRef, int elementIdx) throws Exception {
            StorageItem storageItem = assetRef.struct().getStorageItemEx("master", elementIdx);
            FileBase localFile = storageItem.getLocalFileEx();
            FileOutputStream os = null;
            try {
                // stream new content to the local file of the master storage item
                os = new FileOutputStream(localFile);
                os.write(content);
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        }
    }
}
