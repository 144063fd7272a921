/*
 * Duplicates the selected assets on the server, then hands the copies to a check-in-new action.
 * uiActionPerformed or duplicateAssets stores the relation flag and transaction callback in fields
 * and schedules doAsync with an asset array. doAsync sends ids and versions through the duplicate
 * command, rebuilds each asset from the returned XML, has each asset's application create a
 * duplicate, and chains a CheckinNewAction that may show the check-in dialog.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.actions.CheckinNewActionStateListener;
import com.evtator.client.javaclient.assetquery2.AssetQueryEvents;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUpdate;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/** Action which calls asset.asset-duplicate and opens new asset dialog.
 *
 */
public class AssetCreateDuplicateUIAction extends AssetUIAction {

	public static final String CLEANUP_CMD = "asset.asset-duplicate";

	public AssetCreateDuplicateUIAction(ApplicationSession appSession, final AppWindow window, final AXml actionXml) {
		super(appSession, window, actionXml);
	}

	/**
	 * doAsync reads these fields instead of values passed with the scheduled action, so it sees
	 * whatever the latest uiActionPerformed or duplicateAssets call stored.
	 */
	private volatile AssetTransaction.TransactionCallback transactionCallback;
	private volatile boolean allowUserRelation;

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		// Rechecks the conditions that enable the control, so nothing is scheduled when they fail;
		// the UI path then clears any callback left by an earlier duplicateAssets call and always
		// allows the user relation.
		if (!calculateEnabledState()) return;
		transactionCallback = null;
		allowUserRelation = true;
		scheduleAsync("duplicate-asset", getAssetSelection().getAssets());
	}

	/**
	 * Unlike uiActionPerformed, this skips calculateEnabledState and lets the caller choose the
	 * relation flag and receive transaction callbacks.
	 */
	public void duplicateAssets(AssetRef[] assets, boolean allowUserRelation, AssetTransaction.TransactionCallback transactionCallback) throws Exception {
		this.transactionCallback = transactionCallback;
		this.allowUserRelation = allowUserRelation;
		scheduleAsync("duplicate-asset", assets);
	}

	@Override
	public void doAsync(Action action) throws Throwable {
		AssetRef[] assets = (AssetRef[]) action.getUserParam();
		AssetRef[] newAssets = new AssetRef[assets.length];
		AXml assetsXml = AXml.createElement("assets");
		// call asset.asset-duplicate
		for (AssetRef assetRef : assets) {
			AXml assetXml = AXml.createElement("asset");
			assetXml.setAttr("id", assetRef.getAsset().getId());
			assetXml.setAttr("currversion", assetRef.getCurrversion());
			assetsXml.appendChild(assetXml);
		}

		RMIClientCommand rmiCommand = action.createRmiCommand(CLEANUP_CMD);
		try {
			rmiCommand.setDataSlotXml("data", assetsXml);
			rmiCommand.executeSync();

			AXml resultXml = rmiCommand.getDataSlotXml("data");
			int pos = 0;
			// Returned asset elements are matched to the request by position, and each one
			// replaces the entry in the passed array with a new Asset in the same database filled
			// from that XML, so the caller's array is overwritten in place.
			for (AXml assetXml : resultXml.findAll("asset")) {
				assetXml.remove();
				assets[pos] = new AssetRef(new Asset().setDBName(assets[pos].getDBName()));
				AssetUpdate.fromXml(assets[pos].getAsset(), assetXml);
				pos++;
			}

			// Each asset's own application builds the duplicate, so newAssets lines up index for
			// index with assets.
			for (int i = 0; i < assets.length; i++) {
				AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(assets[i]);
				newAssets[i] = assetApplication.createDuplicate(assets[i], allowUserRelation);
			}

			// The dialog follows the user preference, which defaults to true, and is suppressed
			// whenever the action is forced.
			boolean showDialog = appSession.getUserPreferences().getXml().getBoolean("application@show-check-in-dialog", true);
			showDialog = showDialog && !isForce();
			boolean connectToParent = allowUserRelation && assetManager.getIsCreateUserRelAtDuplicate();
			// A parent link is set only for a single asset: with three assets selected and the
			// relation allowed, connectToParent is true but the reference stays null.
			AssetRef connectToParentAssetRef = connectToParent && assets.length == 1 ? assets[0] : null;

			ActionStateListener listener = null;
			Object source = getComponent() != null ? getComponent() : getAbstractWindow();
			// When no parent connection is made, a listener publishes the checked-in result assets
			// as a ShowNewAssetsEvent from this component or window once the check-in completes;
			// with no source, no listener is added.
			if (!connectToParent) {
				if (source != null) {
					listener = new AbstractActionStateListener(true, false) {
						@Override
						public void stateChanged(Action a, Action.ActionState newState) {
							if (newState == Action.ActionState.COMPLETED) {
								CheckinNewAction checkinAction = (CheckinNewAction)a;
								List<AssetRef> assets = Arrays.asList(checkinAction.getResultAssets());
								NotificationCenter.defaultInstance().publish(new AssetQueryEvents.ShowNewAssetsEvent(source, assets, null));
							}
						}
					};
				}
			}

			// With no local folder the method returns here, after the server duplication, and no
			// check-in action is chained.
			if (!AbstractUIApplication.getInstance().getAssetManager().existsLocalFolder()) return;

			//	asset dialog action
			final CheckinNewAction checkinNewAction = CheckinNewAction.createInstance(appSession, null, newAssets, null, false, showDialog);
			checkinNewAction.setOption(21, Boolean.FALSE);
			checkinNewAction.setTransactionCallback(transactionCallback);
			checkinNewAction.setOwner(window);
			checkinNewAction.setActionController(defaultActionController);
			if (connectToParentAssetRef != null) {
				checkinNewAction.setConnectToParentAsset(connectToParentAssetRef);
			}
			ActionStateListener asLsnr = new CheckinNewActionStateListener(window, Logger.getLogger(AssetCreateDuplicateUIAction.class.getName()));
			checkinNewAction.addStateListener(asLsnr);
			if (listener != null) {
				checkinNewAction.addStateListener(listener);
			}
			// The check-in runs as the next step of this action, and the finally block releases
			// the RMI command whether or not any step throws.
			action.executeNextEx(checkinNewAction);
		} finally {
			rmiCommand.release();
		}
	}

	@Override
	public boolean calculateEnabledState() {
		boolean retState = (getAssetSelection() != null &&
		    getAssetSelection().isEnabled() &&
				getAssetSelection().isOnline() &&
				!isLocked() &&
				!getAssetSelection().isEmpty());
		if (!retState) return false;

		//	all assets must belong to the session's database
		AssetRef assetRefs[] = getAssetSelection().getAssets();
		String sessionDBName = appSession.getDatabaseName();
		for (int ii=0; ii < assetRefs.length; ii++) {
			Asset asset = assetRefs[ii].getAsset();
			if (!(asset.getDBName().equals(sessionDBName))) {
				return false;
			}
		}

		// Requires the check-in-new permission, either read-only or normal checkout permission,
		// and hasNonOwnerAccess for the whole selection.
		return (AssetPermissionManager.getPermissionCheckinNew() &&
						(AssetPermissionManager.getPermissionCheckoutReadonly(assetRefs) ||
				     AssetPermissionManager.getPermissionCheckout(assetRefs)) &&
				    AssetPermissionManager.hasNonOwnerAccess(assetRefs));
	}
}
