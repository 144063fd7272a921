/*
 * Runs the note checkout, checkin, abort-checkout and update steps. Each method logs the asset id,
 * takes a reference from createTempAssetRef, has the asset application build one AssetAction for
 * it, adds that action to a new AssetTransaction for the given session, and starts the
 * transaction. The action classes in this package call these methods while holding their note
 * model's lock.
 */
package com.evtator.client.javaclient.notes.core.asset;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used by note application checkout/checkin/update/cancelcheckout.
 */

class AssetMacros {

	/**
	 * Runs unconditionally, even if the asset is already checked out; callers such as UpdateAction
	 * check this themselves before calling.
	 */
	static void checkout(AssetRef assetRef, ApplicationSession appSession) throws Throwable {
		Logger logger = Logger.getLogger(AssetMacros.class.getName());
		logger.info("checkout" + assetRef.getId());
		// The parameter is replaced, so the action and the attributes-only flag below apply to the
		// reference returned by createTempAssetRef, not to the one the caller passed in.
		assetRef = assetRef.createTempAssetRef();

		// checkout note with native assetmanager
	    AssetTransaction assetTransaction = new AssetTransaction(appSession);
	    // Get application to be used for action
	    AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication("note1234");
	    // "note1234" equals NoteAssetApplication.APPLICATION_ID, so the manager is asked for the
	    // notes application by its ID; action number 2 is passed with no history function.
	    AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRef, 2);
	    assetRef.getAsset().setIsOnlyAttributes(true);
	    assetTransaction.add(assetAction);
	    assetTransaction.startExecution();
	}

	/**
	 * Builds action number 0 with the NOTES_CHANGED_CHECKIN history function, but only when the
	 * asset reports that it is checked out.
	 */
	static void checkin(AssetRef refAsset, ApplicationSession appSession) throws Throwable {
		Logger logger = Logger.getLogger(AssetMacros.class.getName());
		logger.info("checkin" + refAsset.getId());
		if (refAsset.getAsset().isCheckedout()) {
			refAsset = refAsset.createTempAssetRef();

			// check in note with native assetmanager
	        AssetTransaction assetTransaction = new AssetTransaction(appSession);
	        // Get application to be used for action
	        AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication("note1234");
	        AssetAction assetAction = assetApplication.createAssetAction(appSession, refAsset, 0, Asset.HistoryFunction.NOTES_CHANGED_CHECKIN);
	        refAsset.getAsset().setIsOnlyAttributes(true);
	        assetTransaction.add(assetAction);
	        assetTransaction.startExecution();
		} else {
			// A checkin of an asset that is not checked out only logs at INFO and returns
			// normally, so callers see no error.
			Logger.getLogger(AssetMacros.class.getName()).log(Level.INFO, "Asset is not checked out, call of checkin is needless.");
		}
	}

	/**
	 * The same checked-out guard as checkin applies, here for action number 3; the flag is set on
	 * the temp reference before the action is created.
	 */
	static void abortCheckout(AssetRef refAsset, ApplicationSession appSession) throws Throwable {
		Logger logger = Logger.getLogger(AssetMacros.class.getName());
		logger.info("abortCheckout" + refAsset.getId());
		if (refAsset.getAsset().isCheckedout()) {
			AssetRef refTempAsset = refAsset.createTempAssetRef();
			refTempAsset.getAsset().setIsOnlyAttributes(true);
	        AssetTransaction assetTransaction = new AssetTransaction(appSession);
	        AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication("note1234");
			assetTransaction.add(assetApplication.createAssetAction(appSession, refTempAsset, 3));
			assetTransaction.startExecution();
		} else {
			Logger.getLogger(AssetMacros.class.getName()).log(Level.INFO, "Asset is not checked out, call of abortCheckout is needless.");
		}
	}

	/**
	 * Static synchronized, so it locks on the AssetMacros class and only one update runs at a time
	 * across all callers. The action parameter is not used in this method.
	 */
	synchronized static void update(AssetRef refAsset, ApplicationSession session, Action action) throws Throwable {
		Logger logger = Logger.getLogger(AssetMacros.class.getName());
		logger.info("update" + refAsset.getId());
		
		refAsset = refAsset.createTempAssetRef();

        AssetTransaction assetTransaction = new AssetTransaction(session);
        // Unlike the other methods, the application is looked up from the asset reference itself,
        // not from the fixed notes ID.
        AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(refAsset);
        AssetAction assetAction = assetApplication.createAssetAction(session, refAsset, 11, Asset.HistoryFunction.NOTES_CHANGED);
        assetTransaction.add(assetAction);
        assetTransaction.startExecution();
	}
}
