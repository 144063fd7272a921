package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetDeleteFileAction;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/** 
 * This uiaction deletes asset files of an asset, but leaves the asset meta-information.
 *  
 * <div>The following manipulations are performed:</div>
 * <ul>
 * <li> 
 *    File deletion. A confirmation dialog is shown unless the action is forced.
 * </ul>
 *
 * Implementation: delegates most parts to parent class AssetDeletionUIAction, only overrides where
 * the file deletion is handled differently and passes the deletion state NONE.
 *   
 */
public class AssetFileDeletionUIAction extends AssetDeletionUIAction {

	public AssetFileDeletionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		// Deletion state NONE keeps the asset itself; only its storage files are removed.
		super(AssetBase.AssetDeletionState.NONE, appSession, window, actionXml);
	}
	
	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		logger.finer("uiActionPerformed");
		// Forced invocations skip the confirmation dialog.
		boolean showDialog = !isForce();
		AssetRef[] assets = getAssetSelection().getAssets();
		AssetDeleteFileAction action = AssetDeleteFileAction.createInstance(appSession, assets, showDialog);
		action.setOwner(window);
		action.setActionController(defaultActionController);
		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
		ActionManager.execute(action, progressDialog, defaultActionStateListener);
	}

	@Override
	boolean getPermission() {
		// Needs permission to delete storages for the whole selection rather than permission to
		// delete assets.
		return AssetPermissionManager.getPermissionDeletionStorages(getAssetSelection().getAssets());
	}
	
	@Override
	boolean canDelete(AssetRef assetRef) {
		Asset asset = assetRef.getAsset();
		boolean hasStorageItem = asset.getAll(StorageItem.class).exists();

		enabledStateLogger.info("getCountStorages > 0 for " + assetRef + ": " + hasStorageItem);
		enabledStateLogger.info("!isServerAutoVariant for " + assetRef + ": " + !AssetUtil.isServerAutoVariant(asset));

		// An asset counts as deletable only if it has at least one storage item and is not a
		// server auto variant.
		return hasStorageItem && !AssetUtil.isServerAutoVariant(asset);
	}
}
