/*
 * Turns the asset manager's command steps for schedule assets (check-in of new or existing assets,
 * check-out, abort, local and read-only check-out) into calls on ScheduleAssetApplication and on
 * the asset manager's local folder handling. Each cmd method gets a state number, logs it, and
 * acts only for the states its switch lists; any other state does nothing. The methods share the
 * inherited assetRef, assetManager, templateAssetRef and isLocalFolderUsed. Typical steps tag the
 * asset with a command string, prepare or open or close the schedule window, and create, update or
 * delete the local asset folder.
 */
package com.evtator.client.javaclient.schedule;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

public class ScheduleAssetAction extends DefaultAssetAction {

	/**
	 * Constructor of class <code>ScheduleAssetAction</code>.
	 * 
	 * @param appSession	 				Application session object.
	 * @param scheduleAssetApplication		Schedule application object
	 * @param assetRef		   				Asset
	 * @param actionTypeId	   				action type id
	 */
	public ScheduleAssetAction(ApplicationSession appSession, ScheduleAssetApplication scheduleAssetApplication, AssetRef assetRef, int actionTypeId) {
		this(appSession, scheduleAssetApplication, assetRef, actionTypeId, null);
	}

	/**
	 * Constructor of class <code>ScheduleAssetAction</code>.
	 * 
	 * @param appSession	 				Application session object.
	 * @param scheduleAssetApplication		Schedule application object.
	 * @param assetRef		   				Asset
	 * @param actionTypeId	   				action type id
	 * @param logFunction					History log action
	 */
	public ScheduleAssetAction(ApplicationSession appSession, ScheduleAssetApplication scheduleAssetApplication, AssetRef assetRef, int actionTypeId, HistoryLogFunction logFunction) {
		super(appSession, scheduleAssetApplication, assetRef, actionTypeId, logFunction);
	}

	/**
	 * @return asset application
	 */
	public ScheduleAssetApplication getScheduleAssetApplication() {
		return (ScheduleAssetApplication)assetApplication;
	}

	@Override
	public void cmdCheckinNew(int cmdState) throws Exception {
		logger.fine("cmdCheckinNew " + assetRef + ", cmdState=" + getStateAsString(cmdState));
		Asset asset = assetRef.getAsset();
		switch (cmdState) {

		// State 3 prepares the new asset on the Swing thread first, so an inconsistent schedule
		// throws before the asset is tagged with "checkin-new".
		case 3 :
			getScheduleAssetApplication().checkinPrepareNew(assetRef);
			asset.setAssetManagerCmd("checkin-new");
			break;
		// The application closes the window unless the asset is keep-open; the same flag decides
		// here whether the local folder stays, with a fresh info file, or is deleted.
		case 6 :
			getScheduleAssetApplication().checkinFinished(assetRef);
			
			if (asset.isKeepOpen()) {
				assetManager.writeLocalInfoFile(assetRef);
			} else {
				assetManager.removeLocalAssetFolder(asset);
			}
			break;
		case 7 :
			// State 7 deletes the local folder whatever the keep-open flag says.
			assetManager.removeLocalAssetFolder(asset);
			break;
		}
	}

	@Override
	public void cmdCheckin(int cmdState) throws Exception {
		logger.fine("cmdCheckin " + assetRef + ", cmdState=" + getStateAsString(cmdState));
		Asset asset = assetRef.getAsset();
		switch (cmdState) {

		case 3 :
			// An attribute-only check-in skips content preparation and keeps the content version,
			// but the "checkin" tag is still set.
			if (!asset.isOnlyAttributes()) {
				getScheduleAssetApplication().checkinPrepare(assetRef);
				asset.setContentVersion(asset.getVersion(1));
			}
			asset.setAssetManagerCmd("checkin");
			break;
		case 6 :
			getScheduleAssetApplication().checkinFinished(assetRef);
				
			if (asset.isKeepOpen()) { // Check-In and continue editing if this application is KeepOpen
				assetManager.writeLocalInfoFile(assetRef);
			}
			else {
				assetManager.removeLocalAssetFolder(asset);
			}
			break;
		
		}
	}

	@Override
	public void cmdCheckout(int cmdState) throws Exception {
		logger.fine("cmdCheckout " + assetRef + ", cmdState=" + getStateAsString(cmdState));
		Asset asset = assetRef.getAsset();
		switch (cmdState) {
		
		case 0:
				// Cleared here and set in state 5 only after the folder exists, so state 7 deletes
				// a folder only if this checkout created it.
				isLocalFolderUsed = false;
				break;

		case 3:
			asset.setAssetManagerCmd("checkout");
			break;

		case 5 : 
				// The folder is created even for attribute-only checkouts; only opening the
				// editable window depends on content.
				assetManager.createNewLocalAssetFolder(asset);
				isLocalFolderUsed = true;
				if (!asset.isOnlyAttributes()) {
					getScheduleAssetApplication().checkout(assetRef, templateAssetRef, false);
				}
				break;

		case 6:
			assetManager.writeLocalInfoFile(assetRef);
			break;

		case 7:
			if (isLocalFolderUsed) {
				assetManager.removeLocalAssetFolder(asset);
			}
			break;
		}
	}

	@Override
	public void cmdCheckoutAbort(int cmdState) throws Exception {
		logger.fine("cmdCheckoutAbort " + assetRef + ", cmdState=" + getStateAsString(cmdState));
		Asset asset = assetRef.getAsset();
		switch (cmdState) {
		case 3 :
			asset.setAssetManagerCmd("checkout-abort");
			break;
		case 6 : 
			// The folder goes first; the window is closed only when content was checked out.
			assetManager.removeLocalAssetFolder(asset);
			if (!asset.isOnlyAttributes()) {
				getScheduleAssetApplication().checkoutAbort(assetRef);
			}
			break;
		}
	}

	@Override
	public void cmdCheckoutLocal(int cmdState) throws Exception {
		logger.fine("cmdCheckoutLocal " + assetRef + ", cmdState=" + getStateAsString(cmdState));
		switch (cmdState) {
		case 6 :
			if (!assetRef.getAsset().isOnlyAttributes()) {
				getScheduleAssetApplication().checkoutLocal(assetRef);
			}
			break;
		}
	}

	@Override
	public void cmdCheckoutReadonly(int cmdState) throws Exception {
		logger.fine("cmdCheckoutReadonly " + assetRef + ", cmdState=" + getStateAsString(cmdState));
		Asset asset = assetRef.getAsset();
		switch (cmdState) {
		case 3:
			// Read-only checkout opens a read-only window at state 3 and tags "none"; it never
			// creates a local folder.
			getScheduleAssetApplication().checkout(assetRef, templateAssetRef, true);
			asset.setAssetManagerCmd("none");
			break;
		}
	}

}
