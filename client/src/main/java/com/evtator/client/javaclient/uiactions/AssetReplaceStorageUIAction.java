/*
 * Replaces the stored files of one asset with a given file. setParameter supplies the asset and
 * file and recomputes the enabled state, and it must be called before actionPerformed, which
 * throws otherwise. The action runs a ReplaceStorageAction with a progress dialog, and it is
 * enabled only when the session is online, the asset is not locked, checked out or a server auto
 * variant, its type holds files and the user has permission.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.util.ActionControllerUI;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.ReplaceStorageAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.generated.AssetTypedefBase;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Asset editor UI action that does a replace storages. The asset params has to be set.
 */
public class AssetReplaceStorageUIAction extends AssetUIAction {

    /**
     * Both fields stay null until setParameter is called, so the action starts disabled.
     */
    private AssetRef assetRef = null;
    private FileBase file = null;

    public AssetReplaceStorageUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        setEnabled(false);
    }

    /**
     * The enabled state is recomputed here because it depends entirely on the asset that is passed
     * in.
     */
    public void setParameter(AssetRef assetRef, FileBase file) {
        this.assetRef = assetRef;
        this.file = file;
        setEnabled(calculateEnabledState());
    }

    public void actionPerformed() {
        // Running without an asset is a call-order error.
        if (assetRef == null) {
            throw new IllegalArgumentException("Now assetRef is defined. setParameter method not called.");
        }

        ReplaceStorageAction action = new ReplaceStorageAction(appSession, assetRef, file);
        // No confirmation is asked for here; the checkin dialog below is the only prompt.
        action.setShowConfirmDialog(false);
        // The checkin dialog appears only when force is off and the user preference
        // application@show-replace-storage-dialog, which defaults to true, is not false.
        action.setShowCheckinDialog(!isForce() && appSession.getUserPreferences().getXml()
                .getBoolean("application@show-replace-storage-dialog", true));
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window,
                action.getDescription(), action, false);
        action.setOwner(window);
        action.setActionController(new ActionControllerUI());
        ActionManager.execute(action, progressDialog, defaultActionStateListener);
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // A disabled action ignores the event, so no file is replaced.
        if (!isEnabled()) {
            return;
        }
        logger.finer("uiActionPerformed");
        actionPerformed();
    }

    @Override
    public boolean calculateEnabledState() {
        // These checks run from cheapest to most involved; a null asset returns before any asset
        // data is read.
        if (assetRef == null || !appSession.isOnline() || lockedObjects.isLocked(assetRef)
                || assetRef.getAsset().isCheckedout() || AssetUtil.isServerAutoVariant(assetRef.getAsset())) {
            return false;
        }
        CachedTables cachedTables = appSession.getCachedTables();
        // Without cached tables the asset type cannot be looked up, so the action stays disabled.
        if (cachedTables == null) {
            return false;
        }
        AssetTypedef typeDef = cachedTables.getEntry(AssetTypedef.newPk(assetRef.getAsset().getType()));
        // An unknown type or a type defined as having no files cannot have its storage replaced.
        if (typeDef == null || typeDef.getHasfiles() == AssetTypedefBase.AssetTypeDefHasFiles.NOFILE) {
            return false;
        }
        return AssetPermissionManager.getPermissionReplaceStorages(new AssetRef[] {assetRef});
    }

}
