/*
 * Finds the asset that the selected text was derived from. execute follows the text's first
 * VARIANT parent relation and loads that parent's current version, keeping it for
 * getMasterAssetRef. If no text is selected or there is no variant parent, execute only logs a
 * warning and leaves the stored reference unchanged, so the getter returns null unless an earlier
 * run succeeded.
 */
package com.evtator.client.support.translation2;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.model.DataObjectIterable;

/**
 * Helper class which loads the master version of current text.
 *
 **/
public class LoadMasterVersionAction extends Action {

	private Translation2Model model;
	/**
	 * Volatile because execute writes it and callers may read it through the getter from another
	 * thread once the action has run.
	 */
	private volatile AssetRef masterAssetRef;


	public LoadMasterVersionAction(ApplicationSession appSession, Translation2Model model) {
		super(appSession);
		this.model = model;
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		AssetRef selectedTextAssetRef = model.getSelectedTextAssetRef();
		if (selectedTextAssetRef == null) {
			logger.warning("LoadMasterVersionAction: no text asset selected"); //$NON-NLS-1$
			return;
		}

		DataObjectIterable<ParentAssetRel> parentRels = selectedTextAssetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT);
		// Only the first variant parent is used; any further variant parents are ignored here.
		ParentAssetRel parentRel = parentRels.first();
		if (parentRel == null) {
			logger.warning("LoadMasterVersionAction: asset has no parent variant rel: "+selectedTextAssetRef);
			return;
		}

		long masterAssetID = parentRel.getParentAsset();
		masterAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, masterAssetID, 0);
    }

	public AssetRef getMasterAssetRef() {
	    return masterAssetRef;
    }

}
