/*
 * Marks the selected assets as proposed for archiving, or for re-archiving when the action key is
 * anything other than "mark-for-archive". A click checks the enabled state again and, if it holds,
 * passes the selection to scheduleAsync. doAsync reads that selection back as the action's user
 * parameter. It asks for confirmation unless forced, sets the new storage state on temporary
 * copies of the assets, and commits them as one AssetTransaction with one asset action per asset.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;

/**
 * Mark asset for archive or dearchive.
 *
 */
public final class AssetArchiveUIAction extends AssetUIAction {

	/**
	 * True for the "mark-for-archive" key; any other key selects the dearchive variant, which sets
	 * the re-archiving state.
	 */
	private boolean markForArchive;

	public AssetArchiveUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		markForArchive = "mark-for-archive".equals(getActionKey());
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		AssetRef[] arefs = getAssetSelection().getAssets();
		// The selection may have changed since the enabled state was last computed, so it is
		// checked again before scheduling.
		if (calculateEnabledState()) {
			scheduleAsync("AssetArchive", arefs);
		}
	}

	@Override
	public final boolean calculateEnabledState() {
		// Requires a non-empty, enabled and online selection, an unlocked action and an online
		// database before the permission manager is asked.
		if (getAssetSelection() == null || !getAssetSelection().isEnabled() || !getAssetSelection().isOnline() ||
				getAssetSelection().isEmpty() || isLocked() || !isOnlineDatabase()) {
			return false;
		} else if (this.markForArchive) {
			return AssetPermissionManager.getPermissionArchive(getAssetSelection().getAssets());
		} else {
			return AssetPermissionManager.getPermissionRearchive(getAssetSelection().getAssets());
		}
	}

	@Override
	public void doAsync(Action action) throws Throwable {
		if (!isForce()) {
			String title = this.markForArchive ?
					this.appSession.getLocalizedString("mark-for-archive-confirm-title") :
					this.appSession.getLocalizedString("mark-for-dearchive-confirm-title");
			String message = this.markForArchive ?
					this.appSession.getLocalizedString("mark-for-archive-confirm-message") :
					this.appSession.getLocalizedString("mark-for-dearchive-confirm-message");
			// The progress display is hidden while the confirmation is open and shown again only
			// if the user agrees; declining throws UserCancelledException before any asset is
			// touched.
			action.hide();
			if (!DialogFactory.showConfirmDialog(title, message, this.window.getWindowComponent())) {
				throw new UserCancelledException();
			}
			action.show();
		}
		AssetRef[] orgAssetRefs = (AssetRef[]) action.getUserParam();
		this.logger.info("mark assets " + Arrays.toString(orgAssetRefs) + " for " +
				(this.markForArchive ? "archive" : "dearchive") + " - started");
		// work on temporary copies of the selected assets
		AssetRef[] assetRefs = new AssetRef[orgAssetRefs.length];
		for (int i = 0; i < orgAssetRefs.length; i++) {
			assetRefs[i] = orgAssetRefs[i].createTempAssetRef();
		}
		AssetTransaction assetTransaction = new AssetTransaction(this.appSession);
		// Every asset gets the same proposed storage state and a matching history function;
		// archiving pairs PROPOSED_ARCHIVING with HistoryFunction.ARCHIVE.
		AssetBase.AssetStorageState storageState = this.markForArchive ?
				AssetBase.AssetStorageState.PROPOSED_ARCHIVING : AssetBase.AssetStorageState.PROPOSED_REARCHIVING;
		HistoryLogFunction function = this.markForArchive ?
				Asset.HistoryFunction.ARCHIVE : Asset.HistoryFunction.REARCHIVE;

		for (AssetRef assetRef : assetRefs) {
			assetRef.getAsset().setStorageState(storageState);
			AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(assetRef);
			// Each asset's own AssetApplication builds the action that records the change, and all
			// of these go into the one transaction.
			AssetAction assetAction = assetApplication.createAssetAction(this.appSession, assetRef,
					11, function);
			assetTransaction.add(assetAction);
		}

		// The transaction runs as the next step of this action; the "finished" log line is reached
		// only if that step does not throw.
		action.executeNextEx(assetTransaction);

		this.logger.info("mark assets " + Arrays.toString(orgAssetRefs) + " for " +
				(this.markForArchive ? "archive" : "dearchive") + " - finished");
	}
}
