/*
 * Reacts to the numbered states of the notes asset commands inherited from DefaultAssetAction. At
 * certain states it records the command name on the asset, and it creates, writes or removes the
 * local asset folder. Only cmdCheckout keeps state between calls, through isLocalFolderUsed.
 * States not named in a switch do nothing.
 */
package com.evtator.client.javaclient.notes.core.asset;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

/**
 * The NoteAssetAction extends the DefaultAssetAction.
 *
 */
public class NoteAssetAction extends DefaultAssetAction {

	/**
	 * constructor
	 */
	public NoteAssetAction(ApplicationSession appSession, NoteAssetApplication assetApplication, AssetRef assetRef, int numAction, HistoryLogFunction logFunction) {
		super(appSession, assetApplication, assetRef, numAction);
	}


	/**
	 * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetAction#cmdCheckin(int)
	 */
	@Override
	public void cmdCheckin(int state) throws Exception {
		logger.fine("cmdCheckin " + assetRef + ", cmdState=" + getStateAsString(state));

		Asset asset = assetRef.getAsset();

		// State 3 records the command name on the asset and state 6 removes the local folder;
		// every other state is a no-op.
		switch (state) {
			case 3:
				asset.setAssetManagerCmd("checkin");
				break;

			case 6:
				assetManager.removeLocalAssetFolder(asset);
				break;

			default:
				break;
		}
	}

	/**
	 *
	 * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetAction#cmdCheckout(int)
	 */
	@Override
	public void cmdCheckout(int state) throws Exception {
		logger.fine("cmdCheckout " + assetRef + ", cmdState=" + getStateAsString(state));
		
		Asset asset = assetRef.getAsset();

		// isLocalFolderUsed is reset at state 0 and set at state 5, so the removal at state 7 only
		// happens when this action itself created the folder.
		switch (state) {
			case 0:
				isLocalFolderUsed = false;
				break;

			case 3:
	            asset.setAssetManagerCmd("checkout");
				break;

			// The flag is set before the write-access check. If that check throws, the folder just
			// created is still marked as used, so a later state 7 removes it.
			case 5:
				assetManager.createNewLocalAssetFolder(asset);
				isLocalFolderUsed = true;
				
				// test write access to info-file
				assetManager.checkWriteAccessToLocalInfoFile(assetRef);
				
				break;

			case 6:
				assetManager.writeLocalInfoFile(assetRef);
				break;

			// Skips the removal when state 5 never ran, so a folder this action did not create is
			// left alone.
			case 7:
				if (isLocalFolderUsed) {
					assetManager.removeLocalAssetFolder(asset);
				}
				break;

			default:
				break;
		}
    }

	/**
	 * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetAction#cmdCheckoutAbort(int)
	 */
	@Override
	public void cmdCheckoutAbort(int state) throws Exception {
		logger.fine("cmdCheckoutAbort " + assetRef + ", cmdState=" + getStateAsString(state));

		Asset asset = assetRef.getAsset();

		// Mirrors cmdCheckin: state 3 stores the command name and state 6 deletes the local
		// folder.
		switch (state) {
			case 3:
	            asset.setAssetManagerCmd("checkout-abort");
	            break;

			case 6:
				// delete localCheckoutFolder
				assetManager.removeLocalAssetFolder(asset);
				break;

			default:
				break;
		}
	}

    /**
     * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetAction#cmdUpdate(int)
     */
    @Override
    public void cmdUpdate(int state) throws Exception {
        logger.fine("cmdUpdate " + assetRef + ", cmdState=" + getStateAsString(state));
        Asset asset = assetRef.getAsset();
        
        // Uses the same states and calls as cmdCheckoutAbort, including the same command name at
        // state 3.
        switch (state) {
            case 3:
                asset.setAssetManagerCmd("checkout-abort");
                break;
            case 6:
                // delete localCheckoutFolder
                assetManager.removeLocalAssetFolder(asset);
                break;
            default:
                break;
        }
    }

}
