/*
 * Keeps the stored child-asset relations of an existing asset in line with the child assets
 * currently referenced in its content editor window. Callers invoke updateLater, which hands
 * UpdateRunnable to a DelayedUpdater with a 750 ms delay. The runnable reads the child asset infos
 * from the window's editing component, drops them if they match the last set it handled, and
 * otherwise starts an asynchronous UpdateAction. That action writes the relations into a temporary
 * asset ref and, when something changed, saves it and every updated child asset in one
 * transaction.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.contenteditor.ContentEditorAssetApplication;
import com.evtator.client.javaclient.contenteditor.ContentEditorComponent;
import com.evtator.client.javaclient.contenteditor.ContentEditorWindow;
import com.evtator.client.javaclient.contenteditor.EditingComponent;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler.ChildAssetInfo;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Update relation to child assets
 * 
 */
public class ChildAssetRelUpdater {
	private static final Logger logger = MiscUtil.getLogger();

	private static final int UPDATE_DELAY_MS = 750;

	private final ContentEditorWindow window;
	private final AssetRef assetRef;
	/**
	 * New assets are never updated here; both updateLater and the runnable check this.
	 */
	private final boolean isNew;
	private final DelayedUpdater delayedUpdater;
	/**
	 * Child asset infos last passed to an UpdateAction; only read and written in UpdateRunnable,
	 * and used to skip a run whose data has not changed.
	 */
	private List<ChildAssetInfo> lastData;

	public ChildAssetRelUpdater(ContentEditorWindow window, AssetRef assetRef, boolean isNew) {
		this.window = window;
		this.assetRef = assetRef;
		this.isNew = isNew;
		this.delayedUpdater = new DelayedUpdater(UPDATE_DELAY_MS, new UpdateRunnable());
	}

	public AssetRef getAssetRef() {
		return assetRef;
	}

	public void updateLater() {
		if (isNew) {
			return; // no update for new assets
		}
		delayedUpdater.updateLater();
	}

	private class UpdateRunnable implements Runnable {
		@Override
		public void run() {
			// Skipped while the window is disposed, closed or closing, so no update is started for
			// a window on its way out.
			if (isNew || window.isDisposed() || window.isClosed() || window.isClosing()) {
				return; // no update for new assets or windows being closed
			}

			ContentEditorComponent contentEditorComponent = window.getDockableComponentsController().getComponentByClass(
					ContentEditorComponent.class);
			if (contentEditorComponent == null) {
				logger.warning("No ContentEditorComponent in window. Cannot update child asset relations");
				return;
			}

			final EditingComponent editingComponent = contentEditorComponent.getEditingComponent();

			List<ChildAssetInfo> childAssetInfos = editingComponent.getChildAssetInfos();

			// Data equal to the previous run means nothing to send; lastData is recorded before
			// the action is started.
			if (MiscUtil.isEqual(lastData, childAssetInfos)) {
				return;
			}
			lastData = childAssetInfos;

			UpdateAction updateAction = new UpdateAction(window, assetRef, childAssetInfos);
			updateAction.start();
		}
	}

	private static String createDescription() {
		return ApplicationSession.getSession().getLocalizedString("content-editor-update-child-asset-relations");
	}

	/**
	 * Execute the action to the collected data
	 */
	private class UpdateAction extends AsyncUIAction {
		private final AssetRef assetRef;
		private final List<ChildAssetInfo> childAssetInfos;

		public UpdateAction(AppWindowBase window, AssetRef assetRef, List<ChildAssetInfo> childAssetInfos) {
			super(window, createDescription());
			this.assetRef = assetRef;
			this.childAssetInfos = childAssetInfos;
		}

		@Override
		protected void execute() throws UserCancelledException, Throwable {
			// A null list from the editing component leads to no update at all.
			if (childAssetInfos == null) {
				return;
			}

			// Work is done on a temporary asset ref, and it is this temp ref that the transaction
			// below writes.
			AssetRef tmpAssetRef = assetRef.createTempAssetRef();

			// only the child asset relations are changed here
			Collection<AssetRef> updatedChildAssetRefs = ContentEditorAssetApplication.updateChildAssetRels(tmpAssetRef, childAssetInfos,
					this);

			// Both conditions must hold to skip: the parent asset has no recursive modification
			// and no child asset ref was returned as updated.
			if (!DataObjectUtil.isModifiedRec((DataObject) tmpAssetRef.getAsset()) && updatedChildAssetRefs.isEmpty()) {
				return; // nothing changed, nothing to do
			}

			// The parent first, then each updated child, all added to this single transaction.
			AssetTransaction assetTransaction = new AssetTransaction(appSession);
			AssetAction updateAssetAction = new DefaultAssetAction(appSession, DefaultAssetApplication.getInstance(), tmpAssetRef,
					11);
			assetTransaction.add(updateAssetAction);

			// AND ALL UPDATED CHILD ASSETS
			for (AssetRef tmpChildAssetRef : updatedChildAssetRefs) {
				updateAssetAction = new DefaultAssetAction(appSession, DefaultAssetApplication.getInstance(), tmpChildAssetRef,
						11);
				assetTransaction.add(updateAssetAction);
			}

			// conflict if asset data has changed in the meantime
			// repeat procedure: get asset - write asset - release asset data
			assetTransaction.setRetryOnOutDatedAssetData(true);

			assetTransaction.startExecution();
		}
	}
}
