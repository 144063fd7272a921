package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.incopyeditor.IncopyEditorAssetAction;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.support.xml.AXml;

import java.util.Date;

/**
 * Store the editor content in the temporary text asset.
 * While doing this, the asset gets locked (w.r.t. other actions using the lock objects).
 */
public class StoreContentAction extends AsyncUIAction {
    //~ Static/instance variables ..................................................................................

    private final IncopyEditorWindow window;
    private final AssetRef tempTextAssetRef;
    private final AXml contentXml;

    //~ Constructors ...............................................................................................

    public StoreContentAction(IncopyEditorWindow window, AssetRef tempTextAssetRef, AXml contentXml) {
        super(window.getAppWindow(), "Store content");
        this.window = window;
        this.tempTextAssetRef = tempTextAssetRef;
        this.contentXml = contentXml;

        // Lock the object regarding the global locked objects
        LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();
        // The lock is taken in the constructor, not in execute, so the asset counts as locked from
        // the moment the action is created. Every instance must reach actionFinished, or the lock
        // stays in place.
        lockManager.lockObject(this, this.tempTextAssetRef);
        // Observers are notified so other actions watching the locked objects can update their
        // enabled state.
        lockManager.notifyObservers();
    }

    //~ Methods ....................................................................................................

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        if (window.isNewAsset()) {
            // Autosave not possible for new assets
            logger.warning("Autosave not possible for new asset");
            // actionFinished still decrements, so the counter is incremented here as well to keep
            // it balanced.
            IncopyEditorAssetAction.incUpdateActionsCounter();
            return;
        }

        // Update content and start asset action
        AssetAction updateAssetAction = new DefaultAssetAction(appSession, DefaultAssetApplication.getInstance(), tempTextAssetRef, 11);
        // The increment happens before the store call, so the counter already covers this update
        // while it runs; actionFinished undoes it.
        IncopyEditorAssetAction.incUpdateActionsCounter();
        IncopyEditorAssetAction.storeContentAndUpdateAsset(tempTextAssetRef, contentXml, updateAssetAction, IncopyEditorAssetApplication.getContentFile(tempTextAssetRef, true), logger);
    }

    @Override
    protected void doInEventDispatchThread() {
        // Show time when saved into status bar
        String msg = appSession.getLocalizedString("incopy-editor-saved-msg", new Date());
        // The status text shows for 5000 ms, that is 5 seconds.
        window.setStatusText(msg, 5000);
    }

    protected void actionFinished() {
        // Unlock the object after finish
        LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();
        // The unlock passes the same owner and ref as the lock in the constructor, so the pair
        // matches.
        lockManager.unlockObject(this, tempTextAssetRef);
        lockManager.notifyObservers();

        IncopyEditorAssetAction.decUpdateActionsCounter();
    }

}
