/*
 * Applies one deletion state (none, proposed, marked or physical) to a list of assets as a single
 * action. createInstance packs the asset refs, the confirm flag and the state's database value
 * into an ActionData, and the constructor reads them back. execute keeps only assets whose current
 * state differs from the target. For physical deletion it gathers relation facts for the
 * confirmation text, and it may pause for user confirmation. It then builds one ACTION_DELETE
 * asset action per kept asset inside a shared AssetTransaction and passes that transaction on with
 * executeNextEx.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * perform a delete, propose for deletion or undo proposed for deletion asset
 * action for a list of assets 
 */
public class AssetDeleteAction extends Action {
	/**
	 * Property keys written by createInstance and read by the constructor; both sides must use the
	 * same key.
	 */
	public static final String prop_showDialog	  = "showDialog";
	public static final String prop_deletionMode = "deletion-mode";
	
	private AssetRef[] assetRefs;	
	
	private boolean showDialog;
	private AssetBase.AssetDeletionState deletionMode; 
	
	/**
	 * constructor of this action
	 * @param appSession application session attached to this action 
	 * @param inputData input data for this action
	 */
	public AssetDeleteAction(ApplicationSession appSession, ActionData inputData) {
		super(appSession, inputData);
		setFetchServerEventsAtEndOfAction(true);
		
		assetRefs = inputData.getAssetRefs();
		showDialog = inputData.getPropertyBoolean(prop_showDialog, false);
		
		// The state travels as its database value (getDBValue in createInstance, dbValueOf here),
		// with -1 used when the property is absent. createInstance therefore needs a non-null
		// deletionMode.
		deletionMode = AssetBase.AssetDeletionState.dbValueOf(inputData.getPropertyInt(prop_deletionMode, -1));
	}
	
	/**
	 * create an action instance for this action class
	 * @param appSession application session attached to this action
	 * @param assetRefs array of asset refs of assets to delete
	 * @param showDialog true if a dialog to confirm deletion appears, false otherwise
	 * @param deletionMode physical, mark or proposed of deletion
	 * @return an action instance for this action class
	 */
	public static AssetDeleteAction createInstance(ApplicationSession appSession, AssetRef[] assetRefs, boolean showDialog, AssetBase.AssetDeletionState deletionMode) {
		ActionData data = new ActionData();
		data.setAssetRefs(assetRefs);
		data.setProperty(prop_showDialog, showDialog);
		data.setProperty(prop_deletionMode, deletionMode.getDBValue());
		return new AssetDeleteAction(appSession, data);
	}
	
	/**
	 * return description of this action
	 * @return description of this action
	 */
	@Override
	public String getDescription() {
		return appSession.getLocalizedString("action-assetdelete-description");
	}

	/**
	 * execute the action: confirm if requested, then apply the deletion mode to the assets
	 */
	@Override
	protected void execute() throws UserCancelledException, Throwable {
		boolean isActual = false;
		boolean hasChildRel = false;
		
		Set<Long> placedInParents = new HashSet<>();
		int countPlacementAsAssetRef = 0;
		
		// Only assets that canDelete accepts are turned into temp refs. The later setDeletion
		// calls go to these temp refs, not to the entries of assetRefs.
		List<AssetRef> tempAssetRefList = new ArrayList<>();
		for (int i = 0; i < assetRefs.length; i++) {
			if(canDelete(assetRefs[i])) {
				AssetRef tempAssetRef = assetRefs[i].createTempAssetRef();
				tempAssetRefList.add(tempAssetRef);
			}
		}
		// Returns early when every asset already has the target state, so no dialog is shown and
		// no transaction is built.
		if(tempAssetRefList.size() == 0) {
			// all assets have the same deletionMode, nothing to do
			return;
		}
		
		if (deletionMode == AssetBase.AssetDeletionState.PHYSICAL) {

			// first gather the information required for generating the user dialog
			
			for (int i = 0; i < assetRefs.length; i++) {
				// Scans all of assetRefs, including filtered ones. The first asset whose
				// getCurrversion is 0 or -2 sets isActual. If none does, the dialog uses the
				// versions-only wording and no relations are gathered.
				if ((assetRefs[i].getAsset().getCurrversion() == 0) || assetRefs[i].getAsset().getCurrversion()==-2) {
					isActual = true;
					break;
				}
			}

			if (isActual) {
				for (int i = 0; i < assetRefs.length; i++) {
					// A set is used so a parent shared by several assets counts once. Two assets
					// both placed in parent 42 give size 1 and the singular parentrel text.
					for (ParentAssetRel parentRel : assetRefs[i].getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
						placedInParents.add(parentRel.getParentAssetO());
					}
				}

				for (int i = 0; i < assetRefs.length; i++) {
					// One asset with an ACTUAL child relation is enough to add the
					// placed-in-assets text.
					if (assetRefs[i].getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL).exists()) {
						hasChildRel = true;
						break;
					}
				}
			}

		}			
		
		// create a dialog
		if (showDialog) {
			// dialogInfo starts empty because the physical branch appends fragments to it.
			// dialogHeader is assigned in every branch.
			String dialogHeader, dialogInfo ="";
			
			if (deletionMode == AssetBase.AssetDeletionState.NONE) {
				dialogHeader = appSession.getLocalizedString("action-removedeletion");
				
				// The single or plural wording depends on the length of assetRefs, not on how many
				// assets survived the filter.
				if (assetRefs.length == 1) {
					dialogInfo = appSession.getLocalizedString("action-removedeletion-question-single", assetRefs[0].getDisplayName());
				} else {
					dialogInfo = appSession.getLocalizedString("action-removedeletion-question");
				}
			} else 	if (deletionMode == AssetBase.AssetDeletionState.PROPOSED) {
				dialogHeader = appSession.getLocalizedString("action-proposedeletion");
				
				if (assetRefs.length == 1) {
					dialogInfo = appSession.getLocalizedString("action-proposedeletion-question-single", assetRefs[0].getDisplayName());
				} else {
					dialogInfo = appSession.getLocalizedString("action-proposedeletion-question");
				}
			} else if (deletionMode == AssetBase.AssetDeletionState.MARKED) {
				dialogHeader = appSession.getLocalizedString("action-markdeletion");
				
				if (assetRefs.length == 1) {
					dialogInfo = appSession.getLocalizedString("action-markdeletion-question-single", assetRefs[0].getDisplayName());
				} else {
					dialogInfo = appSession.getLocalizedString("action-markdeletion-question");
				}
			} else {
				dialogHeader = appSession.getLocalizedString("action-physdeletion");
				
				if (!isActual) {
					if (assetRefs.length == 1) {
						dialogInfo = appSession.getLocalizedString("action-physdeletion-versions-question-single", assetRefs[0].getDisplayName()) ;
					} else {
						dialogInfo = appSession.getLocalizedString("action-physdeletion-versions-question");
					}
				} else {
					if (hasChildRel){
						dialogInfo += (assetRefs.length == 1) ? appSession.getLocalizedString("action-physdeletion-placed-in-assets-single") : appSession.getLocalizedString("action-physdeletion-placed-in-assets-multi");
					}
					
					if (!placedInParents.isEmpty()) {
						// The singular parent text takes no count. The plural variants receive
						// placedInParents.size() as an argument.
						if (placedInParents.size() == 1) {
							dialogInfo += (assetRefs.length == 1) ? appSession.getLocalizedString("action-physdeletion-parentrel-single") : appSession.getLocalizedString("action-physdeletion-parentrel-multi");

						} else {
							dialogInfo += (assetRefs.length == 1) ? appSession.getLocalizedString("action-physdeletion-parentrels-single", placedInParents.size()) : appSession.getLocalizedString("action-physdeletion-parentrels-multi", placedInParents.size());
						}						
					}						
					
					if (countPlacementAsAssetRef > 0) {
						if (countPlacementAsAssetRef == 1) {
							dialogInfo += (assetRefs.length == 1) ? appSession.getLocalizedString("action-physdeletion-asset-with-assetref-sigle") : appSession.getLocalizedString("action-physdeletion-asset-with-assetref-multi");
						} else {
							dialogInfo += (assetRefs.length == 1) ? appSession.getLocalizedString("action-physdeletion-assets-with-assetref-sigle", countPlacementAsAssetRef) : appSession.getLocalizedString("action-physdeletion-assets-with-assetref-multi", countPlacementAsAssetRef);
						}						
					}
					// Runs only if some relation fragment was added. A trailing ";" becomes ".",
					// two newlines follow, and the selected-asset(s) heading is put in front. The
					// all-versions question is appended in either case.
					if (!dialogInfo.equals("")) {
						if (dialogInfo.endsWith(";")) {
							dialogInfo = dialogInfo.substring(0, dialogInfo.length() - 1) + ".";
						}
						dialogInfo += "\n\n";
						dialogInfo = ((assetRefs.length == 1) ? appSession.getLocalizedString("action-physdeletion-selected-asset", assetRefs[0].getDisplayName()) : appSession.getLocalizedString("action-physdeletion-selected-assets")) + dialogInfo;
					}
					dialogInfo+= ((assetRefs.length == 1) ? appSession.getLocalizedString("action-physdeletion-all-versions-question-single", assetRefs[0].getDisplayName()) : appSession.getLocalizedString("action-physdeletion-all-versions-question"));
				}
			}
			
			ActionData data = new ActionData();
			data.setConfirmDialog(dialogHeader, dialogInfo);
			// pauseAction returns the user's answer. Cancelling throws before any state is set or
			// any transaction is created, so nothing changes.
			data = pauseAction(data);
			if (data.isCanceled()) {
				throw new UserCancelledException();
			}
		}
		
		// now apply the new deletion mode
		AssetTransaction assetTransaction  = new AssetTransaction(appSession);
		
		for (int i = 0; i < tempAssetRefList.size(); i++) {
			AssetRef tempAssetRef = tempAssetRefList.get(i);
			
			tempAssetRef.getAsset().setDeletion(deletionMode);
			
			// Each asset gets the action from its own asset application. The manager falls back to
			// the default application when the asset's application id is not registered.
			AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef);
			// Every asset in this loop gets the same history function, because deletionMode is
			// fixed for the whole action.
			HistoryLogFunction function = getHistoryFunction(deletionMode); 
			AssetAction assetAction = assetApplication.createAssetAction(appSession, tempAssetRef,	AssetAction.ACTION_DELETE, function);
			assetTransaction.add(assetAction);
		}
		// The transaction is handed on as the next step of this action instead of being run here.
		executeNextEx(assetTransaction);
	}

	/**
	 * Maps each deletion state to its history log function. Any other value yields null, which is
	 * then passed to createAssetAction.
	 */
	private HistoryLogFunction getHistoryFunction(AssetBase.AssetDeletionState deletionMode) {
		switch(deletionMode) {
		case NONE: return Asset.HistoryFunction.DELETION_NONE;
		case MARKED: return Asset.HistoryFunction.DELETION_MARK;
		case PROPOSED: return Asset.HistoryFunction.DELETION_PROPOSE;
		case PHYSICAL: return Asset.HistoryFunction.DELETION_PHYSICAL;
		default:
			return null;
		}
	}

	/**
	 * @param assetRef
	 * @return true if the current deletion mode of the asset differs from the new mode, false otherwise 
	 */
	private boolean canDelete(AssetRef assetRef) {
		// Returns true when the asset's current state differs from the target. A target outside
		// the four known states, such as null, reaches the final false, so every asset is filtered
		// out and execute returns early.
		if(deletionMode == AssetBase.AssetDeletionState.MARKED) {
			// current: NONE, PROPOSED, PHYSICAL -> MARK
			return assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.MARKED;
		} else if(deletionMode == AssetBase.AssetDeletionState.PHYSICAL) {
			// current: NONE, PROPOSED, MARK -> PHYSICAL
			return assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.PHYSICAL;
		} else if (deletionMode == AssetBase.AssetDeletionState.NONE) {
			// remove deletion
			return assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.NONE;

		} else if (deletionMode == AssetBase.AssetDeletionState.PROPOSED) {
			// current: NONE, MARK, PHYSICAL -> PROPOSED
			return assetRef.getAsset().getDeletion() != AssetBase.AssetDeletionState.PROPOSED;
		}
		
		return false;
	}
}
