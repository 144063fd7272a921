/*
 * Checks out a set of assets read-only as one action. The constructor reads the refs, the dialog
 * flag and an optional forced asset application from ActionData. execute loads the assets by cache
 * key, optionally pauses for a checkout dialog, and runs one asset action per ref inside a single
 * AssetTransaction. It then publishes result data that carries each asset's application ID and a
 * readonly flag. Options set through setAssetActionOption only take effect if they are set before
 * execute runs.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;

import java.util.HashMap;
import java.util.Map;

public class CheckoutReadonlyAction extends Action {

	private final DefaultAssetManager assetManager;
	private AssetRef[] assetRefs;
	private boolean showDialog;

	private Map<Integer, Object> actionOptions;

	private AssetApplication forcedAssetApplication;

	public CheckoutReadonlyAction(ApplicationSession appSession, ActionData data) {
		super(appSession, data);
		assetManager = appSession.getApplication().getAssetManager();
		setFetchServerEventsAtEndOfAction(true);
		assetRefs = data.getAssetRefs();
		showDialog = data.getPropertyBoolean("showDialog", false);
		// The property holds an application ID; when it is absent, getAssetApplication maps an
		// application for each asset instead.
		String forcedAssetApplicationID =  (String) data.getProperty("forcedAssetApp");
		if (forcedAssetApplicationID != null) {
			forcedAssetApplication = AssetApplicationManager.getInstance().getAssetApplication(forcedAssetApplicationID);
		}
	}

	/**
	 * Packs the arguments into ActionData so that the constructor stays the one place that reads
	 * them.
	 */
	public static CheckoutReadonlyAction createInstance(ApplicationSession appSession, AssetRef[] assetRefs, final boolean showDialog, AssetApplication forcedAssetApplication) {
		ActionData data = new ActionData();
		data.setAssetRefs(assetRefs);
		data.setProperty("showDialog", showDialog);
		if (forcedAssetApplication != null) {
			data.setProperty("forcedAssetApp", forcedAssetApplication.getID());
		}		
		return new CheckoutReadonlyAction(appSession, data);
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("action-checkout-readonly-description");
	}

	/**
	 * The same map instance is handed to every asset action built in execute, so one option
	 * applies to all assets.
	 */
	public void setAssetActionOption(int key, Object option) {
		if (actionOptions == null) {
			actionOptions = new HashMap<>();
		}
		actionOptions.put(key, option);
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		// With local file access supported but no local folder present, the action ends as if the
		// user had cancelled.
		if (assetManager.supportsLocalFileAccess() && !assetManager.existsLocalFolder()) {
			throw new UserCancelledException();
		}
		setIndeterminateProgress(true);
		progressLog("action-checkout-progress1");
		AssetCacheKey[] keys = AssetUtil.getCacheKeys(assetRefs);
		// The loaded refs replace the requested ones; a slot left null makes the loop below fail,
		// naming keys[i] for that slot.
		assetRefs = LoadAssetsAction.loadAssets(this, keys);
		assetManager.resolveAutoServerVariantAssetRefs(this, assetRefs);
		if (showDialog) {
			// The dialog's returned data is ignored; only a cancel, which throws, changes the
			// flow.
			showCheckoutDialog(assetRefs);
		}
		AssetTransaction assetTransaction = new AssetTransaction(appSession);
		for (int i = 0; i < assetRefs.length; i++) {
			if (assetRefs[i] == null) {
				throw new Exception("asset with key " + keys[i] + " does not exist");
			}
			AssetApplication assetApplication = getAssetApplication(assetRefs[i]);
			AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRefs[i], 5, Asset.HistoryFunction.CHECKOUT_READONLY);
			if (actionOptions != null) {
				assetAction.setOptions(actionOptions);
			}
			assetTransaction.add(assetAction);
		}

		// Runs the whole transaction as the next step, before any result data is built.
		executeNextEx(assetTransaction);
		
		ActionData data = new ActionData();
		data.setAssetRefs(assetRefs);

		String assetApp2use = null;

		if (assetRefs.length > 0) {
			for (int i = 0; i < assetRefs.length; i++) {
				assetApp2use = getAssetApplication(assetRefs[i]).getID();
				// Properties are keyed per asset id, e.g. id 42 gives "42:assetApp2use" and
				// "42:dialogReadonly".
				data.setProperty(assetRefs[i].getId() + ":assetApp2use", assetApp2use);
				data.setProperty(assetRefs[i].getId() + ":dialogReadonly", true);
			}
		}
		setResultData(data);
	}


	/**
	 * The dialog gets temporary copies from createTempAssetRef rather than the loaded refs
	 * themselves.
	 */
	private ActionData showCheckoutDialog(AssetRef[] tempAssetRefs) throws UserCancelledException {
		AssetRef[] clonedAssetRefs = new AssetRef[tempAssetRefs.length];
		for (int i = 0; i < tempAssetRefs.length; i++) {
			clonedAssetRefs[i] = tempAssetRefs[i].createTempAssetRef();
		}
		ActionData data = new ActionData();
		data.setAssetRefs(clonedAssetRefs);
		data.setXmlEditorDialog("dialog-asset-check-out");
		data = pauseAction(data);
		if (data.isCanceled()) {
			throw new UserCancelledException();
		}
		return data;
	}

	/**
	 * A forced application overrides per-asset mapping for every ref, both in the transaction and
	 * in the result data.
	 */
	private AssetApplication getAssetApplication(AssetRef assetRef) {
		if (forcedAssetApplication != null) {
			return forcedAssetApplication;
		}
		return AssetApplicationManager.getInstance().mapAssetApplication(appSession, assetRef);    	
	}
}
