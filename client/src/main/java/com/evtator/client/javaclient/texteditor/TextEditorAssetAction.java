/*
 * Handles checkout and checkin commands for the text editor application by opening, reusing,
 * focusing, committing or closing editor windows for the asset. Each handler reacts only to
 * specific command states, mainly state 6, and ignores all others. The static commit method
 * locates the asset's open editor window, ensures a storage item exists, and writes the editor
 * text to the asset's local file as UTF-8; checkin at state 3 calls it directly, while state 6
 * commits through the editor component and then closes the window unless the asset is marked to
 * stay open.
 */
package com.evtator.client.javaclient.texteditor;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.assetcontrol.SimpleAssetAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class TextEditorAssetAction extends SimpleAssetAction {
    /**
     * Kept with its concrete type so the handlers can look up and close this application's editor
     * windows.
     */
    private final TextEditorAssetApplication assetApplication;

    public TextEditorAssetAction(ApplicationSession appSession, TextEditorAssetApplication textEditorAssetApplication,
            AssetRef assetRef, int actionID, HistoryLogFunction function) {
        super(appSession, textEditorAssetApplication, assetRef, actionID, function);
        this.assetApplication = textEditorAssetApplication;
    }

    @Override
    public void handleCheckoutUI(int cmdState) {
        // Only state 6 opens a window; here a new editable window is created every time without
        // looking for an existing one.
        switch (cmdState) {
            case 6: {
                TextEditorWindow textEditorWindow = new TextEditorWindow(false);
                Map<String, Object> properties = new HashMap<>();
                // register the asset reference with the window and wait for the registration to finish
                properties.put("assetRef", assetRef.ensureRegistered(textEditorWindow, true));
                properties.put("readOnly", Boolean.valueOf(false));
                textEditorWindow.initWindow(properties);
                textEditorWindow.showWindow();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void handleCheckoutLocalUI(int cmdState) throws UserCancelledException {
        switch (cmdState) {
            case 6: {
                // Reuses an existing editable window for the asset; only when none exists is a new
                // one created and initialized.
                TextEditorWindow textEditorWindow = assetApplication.getApplicationWindow(assetRef, false);
                if (textEditorWindow == null) {
                    textEditorWindow = new TextEditorWindow(false);
                    Map<String, Object> properties = new HashMap<>();
                    // register the asset reference with the window and wait for the registration to finish
                    properties.put("assetRef", assetRef.ensureRegistered(textEditorWindow, true));
                    properties.put("readOnly", Boolean.valueOf(false));
                    textEditorWindow.initWindow(properties);
                }
                // Shown in both cases, so an existing window is raised rather than duplicated.
                textEditorWindow.showWindow();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void handleCheckoutReadOnlyUI(int cmdState) {
        switch (cmdState) {
            case 6: {
                // An open read-only window for this asset is brought to the front, and the method
                // stops before creating another.
                TextEditorWindow w = assetApplication.getApplicationWindow(assetRef, true);
                if (w != null) {
                    w.getWindowComponent().toFront();
                    break;
                }
                TextEditorWindow textEditorWindow = new TextEditorWindow(true);
                Map<String, Object> properties = new HashMap<>();
                // Unlike the editable cases, the asset reference is passed without registering it
                // with the window.
                properties.put("assetRef", assetRef);
                properties.put("readOnly", Boolean.valueOf(true));
                textEditorWindow.initWindow(properties);
                textEditorWindow.showWindow();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void handleCheckoutAbortUI(int cmdState) {
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
            case 6: {
                // The window stays open when the asset is marked keep-open or its current version
                // equals -2; otherwise the editable window for the asset is closed.
                boolean keepOpen = asset.isKeepOpen() || asset.getCurrversion() == -2;
                if (!keepOpen) {
                    assetApplication.closeApplicationWindow(assetRef, false);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void handleCheckinUI(int cmdState) {
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
            // State 3 writes the editor text to the local file without closing the window.
            case 3: {
                commitContent(assetRef);
                break;
            }
            case 6: {
                AbstractWindow window = assetApplication.getApplicationWindow(assetRef, false);
                if (window == null) {
                    // Without an open editable window or editor component there is nothing to
                    // commit, so the handler returns quietly.
                    return;
                }
                TextEditorComponent component = window.getDockableComponentsController().getComponentByClass(TextEditorComponent.class);
                if (component == null) {
                    return;
                }
                component.handleCommit();
                // Same keep-open rule as for an aborted checkout: closes only when neither
                // condition holds.
                boolean keepOpen = asset.isKeepOpen() || asset.getCurrversion() == -2;
                if (!keepOpen) {
                    assetApplication.closeApplicationWindow(assetRef, false);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Static so it can run without an action instance; it finds the application through the
     * application manager and does nothing when no editable window or editor component exists for
     * the asset.
     */
    public static void commitContent(AssetRef assetRef) {
        try {
            TextEditorAssetApplication assetApplication = TextEditorAssetApplication.getInstance();
            AbstractWindow window = assetApplication.getApplicationWindow(assetRef, false);
            if (window == null) {
                return;
            }
            TextEditorComponent component = window.getDockableComponentsController().getComponentByClass(TextEditorComponent.class);
            if (component == null) {
                return;
            }
            // Looks for the storage item named master; when it is absent, creates or fetches the
            // root element of the actual relation type and a plain-text storage item under it.
            StorageItem storage = assetRef.getAsset().struct().getStorageItem(
                    "master");
            if (storage == null) {
                AssetElement assetElement =
                        assetRef.getAsset().struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
                storage =
                        assetRef.getAsset().struct().createOrGetStorageItem(assetElement, "master",
                                "text/plain");
            }
            FileBase localFile =
                    JavaClientApplication.getInstance().getAssetManager().createLocalFile(assetRef.getAsset(), storage);
            // The output stream is opened without append, so any earlier file content is replaced
            // by the editor text.
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localFile), "UTF-8"));
            out.write(component.getText());
            out.close();
        } catch (Exception e) {
            // Any failure, including missing storage or an I/O error, is rethrown unchecked to the
            // caller.
            throw new RuntimeException(e);
        }
    }
}
