package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;

public interface IncopyEditorOwner extends AppService {

    /**
     * Notifies about opening the given incopy article asset.
     * @param owner the "owner" window
     * @param assetRef the incopy article to edit
     */
    void incopyEditorOpened(AppWindow owner, AssetRef assetRef);

    /**
     * Counterpart of incopyEditorOpened; windowClosed tells whether the owner window itself is
     * closing.
     */
    void incopyEditorClosed(AppWindow owner, AssetRef assetRef, boolean windowClosed);

}
