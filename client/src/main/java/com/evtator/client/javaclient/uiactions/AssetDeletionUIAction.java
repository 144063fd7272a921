/*
 * Deletes the selected assets in the mode fixed at construction, with subclasses supplying
 * canDelete and getPermission. uiActionPerformed builds an AssetDeleteAction, attaches a
 * non-cancelable progress dialog and runs it. For physical deletion from an AssetQueryComponent,
 * it first records the view selection and resets that selection through a DelayedUpdater once the
 * action completes. calculateEnabledState combines selection, lock, database and per-asset checks
 * with the subclass permission.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.AssetQueryComponent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetDeleteAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Abstract base class telling whether a AssetUIAction for deleting a set of assets is enabled or not.
 */
abstract class AssetDeletionUIAction extends AssetUIAction {
	/**
	 * Passed to AssetDeleteAction; it also decides whether the view selection is tracked.
	 */
	private final AssetBase.AssetDeletionState deletionMode;

	AssetDeletionUIAction(AssetBase.AssetDeletionState deletionMode, ApplicationSession appSession, final AppWindow window, final AXml actionXml) {
		super(appSession, window, actionXml);
		this.deletionMode = deletionMode;
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		logger.finer("uiActionPerformed");

		// Only the subclass permission is rechecked here, not the selection checks of
		// calculateEnabledState, and the confirmation dialog is shown unless the action is forced.
		if (!getPermission()) return;
		boolean showDialog = !isForce();
		AssetRef[] assets = getAssetSelection().getAssets();

		final int[] indexes;
		// Indexes are captured before deletion only for physical deletion in a query component;
		// otherwise they stay null and no selection listener is added.
		if (component != null && component instanceof AssetQueryComponent && deletionMode == AssetBase.AssetDeletionState.PHYSICAL) {
			AssetQueryComponent assetQueryComponent = (AssetQueryComponent) component;
			indexes = assetQueryComponent.getViewSelection();
		} else {
			indexes = null;
		}


		AssetDeleteAction action = AssetDeleteAction.createInstance(appSession, assets, showDialog, this.deletionMode);
		action.setOwner(window);
		action.setActionController(defaultActionController);

		// The progress dialog is not cancelable.
		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
        if (indexes != null) {
			// On completion the selection reset is handed to a DelayedUpdater with a delay of 100;
			// invokeOnEDT and invokeAndWait both return false for this listener.
			action.addStateListener(new ActionStateListener() {
				@Override
				public void stateChanged(Action action, Action.ActionState newState) {
					if (newState == Action.ActionState.COMPLETED) {
						// Update the selection delayed after the deletion has completed
						DelayedUpdater delayedUpdater = new DelayedUpdater(100, new Runnable() {
							@Override
							public void run() {
								// The component type and mode are checked again at the moment the
								// delayed update runs.
								if (component instanceof AssetQueryComponent && deletionMode == AssetBase.AssetDeletionState.PHYSICAL) {
									AssetQueryComponent assetQueryComponent = (AssetQueryComponent) component;
									assetQueryComponent.setViewSelection(new int[] { getNextIndex(indexes) });
								}
							}
						});
						delayedUpdater.updateLater();
					}
				}

				@Override
				public boolean invokeOnEDT() {
					return false;
				}

				@Override
				public boolean invokeAndWait() {
					return false;
				}
			});
		}
        ActionManager.execute(action, progressDialog, defaultActionStateListener);
    }

	/**
	 * Returns the first previously selected view index, or 0 when none was selected: with {4, 7}
	 * selected, the view selection becomes {4}.
	 */
	private int getNextIndex(int[] indexes) {
		if (indexes.length > 0) {
			return indexes[0];
		}
		return 0;
	}

	@Override
	public boolean calculateEnabledState() {
		return checkCommonPermissions() && getPermission();
	}

	private boolean checkCommonPermissions() {
		//	every selected asset must be deletable and none may be checked out
		return (getAssetSelection() != null &&
				getAssetSelection().isEnabled() &&
				getAssetSelection().isOnline() &&
				!getAssetSelection().isEmpty() &&
				!isLocked() &&
				isOnlineDatabase() &&
				allDeletable_noneCheckedout(getAssetSelection().getAssets()));
	}

	/**
	 * Stops at the first asset that canDelete rejects or that is checked out; an empty array
	 * yields true, but checkCommonPermissions has already rejected an empty selection.
	 */
	private boolean allDeletable_noneCheckedout(AssetRef assetRefs[]) {
		for (int ii=0; ii < assetRefs.length; ii++) {
			if (!canDelete(assetRefs[ii]) || assetRefs[ii].getAsset().isCheckedout()) {
				return false;
			}
		}
		return true;
	}

	abstract boolean canDelete(AssetRef assetRef);

	/** Returns the permission. True if permission is granted, false otherwise.
	 *	The permission is defined depending on the child class.
	 */
	abstract boolean getPermission();
}
