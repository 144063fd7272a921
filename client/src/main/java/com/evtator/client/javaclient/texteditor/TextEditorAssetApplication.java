/*
 * Registers the text editor as an asset application under a fixed id, grants access when the asset
 * has either the full or the read-only text editor permission, and creates the action objects that
 * handle checkout and checkin for its windows.
 */
package com.evtator.client.javaclient.texteditor;

import com.evtator.client.javaclient.assetcontrol.SimpleAssetApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;

public class TextEditorAssetApplication extends SimpleAssetApplication<TextEditorWindow> {
    /**
     * Used both when registering with the superclass and when looking the instance up from the
     * manager.
     */
    public static final String APPLICATION_ID = "texteditor";

    public TextEditorAssetApplication() {
        super(TextEditorWindow.class, APPLICATION_ID);
    }

    public static TextEditorAssetApplication getInstance() {
        // Fetches the registered instance by id and casts it to this type.
        return (TextEditorAssetApplication) AssetApplicationManager.getInstance().getAssetApplication(APPLICATION_ID);
    }

    @Override
    public boolean hasPermission(AssetRef assetRef) {
        // Either permission alone is enough, so read-only users also pass this check.
        return
            AssetPermissionManager.hasAssetPermission("app_texteditor_all", assetRef) ||
            AssetPermissionManager.hasAssetPermission("app_texteditor_readonly", assetRef)
        ;
    }

    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction function) {
        // Each call yields a new action bound to this application and to the given asset and
        // action id.
        return new TextEditorAssetAction(appSession, this, assetRef, actionID, function);
    }
}
