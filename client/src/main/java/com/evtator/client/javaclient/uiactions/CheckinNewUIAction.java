/*
 * Checks in newly created assets, those with negative ids, as one AssetTransaction. Each selected
 * asset gets an AssetAction with history function CHECKIN_NEW. That action comes from the window's
 * asset application, or, if there is none, from the application registered for the asset. At
 * command state 2 a callback hides the transaction, shows an EditAssetDialog and waits; without a
 * confirmed result it throws UserCancelledException. It then checks file-system access for the
 * assets. The transaction runs through ActionManager with a progress dialog.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.dialogs.EditAssetDialog;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class CheckinNewUIAction extends AssetUIAction {

	public CheckinNewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
	}

	public void uiActionPerformed(ActionEvent ae) throws Exception {
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + ae);
        // An offline or empty selection does nothing.
        if (!getAssetSelection().isOnline() || getAssetSelection().getAssets().length == 0) {
        	return;
        }
        if (!((AssetManager) assetManager).existsLocalFolder()) {
            return;			
        }

		AssetRef[] assets = getAssetSelection().getAssets();
		
		//	start transaction
		AssetTransaction assetTransaction = new AssetTransaction(appSession);
		//	create AssetActions
		for (int i = 0; i < assets.length; i++) {
			AssetRef assetRef = assets[i];
            // The fallback is resolved per asset, so assets of different types can use different
            // asset applications.
            AssetApplication assetApplication = windowAssetApplication;
            if (assetApplication == null) assetApplication = AssetApplicationManager.getInstance().getAssetApplication(assetRef);

            // The value 1 is passed as given alongside the CHECKIN_NEW history function.
            AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRef, 1, Asset.HistoryFunction.CHECKIN_NEW);
			assetTransaction.add(assetAction);
		}
		//	add transaction callback and execute transaction
		assetTransaction.setTransactionCallback(new AssetTransaction.TransactionCallback() {
			public void beforeActions(AssetTransaction transaction, int cmdState) throws Exception {
				// Only command state 2 triggers editing and the access check; other states pass
				// through unchanged.
				if (cmdState == 2) {
					// A forced run skips the edit dialog but still performs the file-system access
					// check.
					if (!isForce()) {
						// let the user edit all new assets
						assetTransaction.hide();
						
						XMLDialogDescription dialogDesc = new XMLDialogDescription();
						dialogDesc.type = "dialog-asset-check-in-new";  // identifier of vault description
						// Modality comes from user preferences and defaults to non-modal, which is
						// why waitForResult below is needed.
						boolean modal = ApplicationSession.getSession().getUserPreferencesXml().getBoolean("application@check-in-new-dialog-modal", false);
						dialogDesc.isModal = modal;
						dialogDesc.permissionKey = "asset_checkin_new";
						dialogDesc.owner = window.getWindowComponent();
						dialogDesc.validating = true;
						// invokeAndWait creates and shows the dialog on the Swing event thread and
						// returns it; this thread then blocks in waitForResult until the user
						// finishes.
						EditAssetDialog dialog = UIUtilities.invokeAndWait(new Task<EditAssetDialog>() {
							public EditAssetDialog run() throws Exception {
								EditAssetDialog dialog = new EditAssetDialog(assets, dialogDesc);
								dialog.initWindow();
								dialog.showWindow();
								return dialog;
							}
						});
						// A null or non-boolean result is treated as false and so cancels the
						// transaction.
						boolean ok = TypeConversion.toBoolean(dialog.waitForResult(), false);
						if (!ok) {
							throw new UserCancelledException();
						}
						
						assetTransaction.show();
					}
					
					assetManager.checkFileSystemAccessEx(assets, true);
				}
			}
			public void afterActions(AssetTransaction transaction, int cmdState) throws Exception {
			}
		});
		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, assetTransaction.getDescription(), assetTransaction, false);
        ActionManager.execute(assetTransaction, progressDialog, defaultActionStateListener);
	}

	@Override
	/**
	 * enabled if all assets selected are new 
	 */
	public boolean calculateEnabledState() {
		// Disabled when there is no selection, the selection is disabled or offline, the action is
		// locked, or the selection is empty.
		if (getAssetSelection() == null || !getAssetSelection().isEnabled() || !getAssetSelection().isOnline() || isLocked() || getAssetSelection().isEmpty()) return false;
		AssetRef[] assets = getAssetSelection().getAssets();
		for (int i = 0; i < assets.length; i++) {
			// One non-negative id disables the action, so ids {-1, -3} go on to the permission
			// check while {-1, 42} are rejected.
			if (assets[i].getAsset().getId() >= 0) {
				return false;
			}
		}
		return AssetPermissionManager.getPermissionCheckinNew(assets);
	}
	
}
