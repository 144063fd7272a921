package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Aborts the checkout of assets.
 * <p> 
 * Parent assets are sorted before their child assets in the transaction.
 */
public class CheckoutAbortAction extends Action {

	public static final String prop_showDialog = "showDialog";
	public static final String prop_forcedAssetApp = "forcedAssetApp";
	public static final String prop_pageId  = "pageId";
	
	private final DefaultAssetManager assetManager;
	
	/**
	 * The asset refs whose checkout is aborted.
	 */
	private AssetRef[] assetRefs;
	private boolean showDialog;	
	private String pageId;	

	/** Optional. Used if it should not be determined by the type of the assets */ 
	private AssetApplication forcedAssetApplication = null;
	
	
	/**
	 * Use createInstance() instead.
	 */
	public CheckoutAbortAction(ApplicationSession appSession, ActionData data) {
		super(appSession, data);

		assetRefs = data.getAssetRefs();
		showDialog = data.getPropertyBoolean(prop_showDialog, false);
		pageId = data.getPropertyString(prop_pageId);
        final String forcedAssetAppID = data.getPropertyString(prop_forcedAssetApp, "");
        if (!"".equals(forcedAssetAppID))
        	forcedAssetApplication = AssetApplicationManager.getInstance().getAssetApplication(forcedAssetAppID);
        
		assetManager = appSession.getApplication().getAssetManager();
		setFetchServerEventsAtEndOfAction(true);
	}

	/**
	 * @param showDialog if a confirm dialog should be displayed
	 * @param forcedAssetApplication is used if not null for all assets
	 */
	public static CheckoutAbortAction createInstance(ApplicationSession appSession, AssetRef[] assetRefs, boolean showDialog, AssetApplication forcedAssetApplication) {
		ActionData data = new ActionData();
		data.setAssetRefs(assetRefs);
		data.setProperty(prop_showDialog, showDialog);
		if (forcedAssetApplication != null)
			data.setProperty(prop_forcedAssetApp, forcedAssetApplication.getID());
		return new CheckoutAbortAction(appSession, data);
	}


	@Override
	protected void execute() throws UserCancelledException, Throwable {
		// Without a local checkout folder there is nothing to abort locally, so the action ends
		// quietly as a user cancel instead of reporting an error.
		if (assetManager.supportsLocalFileAccess() && !assetManager.existsLocalFolder())
			throw new UserCancelledException();
		
		setIndeterminateProgress(true);
		this.progressLog("action-checkoutabort-progress1");
		
		//reload assets to be uptodate
		AssetCacheKey[] keys = new AssetCacheKey[assetRefs.length];
		for (int i=0; i < keys.length; i++) {
			keys[i] = new AssetCacheKey(assetRefs[i].getId(), 0, -2);
		}
		// The loaded refs replace the incoming ones by position; a null entry below is matched to
		// keys[i], so loadAssets must keep the order of the keys.
		assetRefs = LoadAssetsAction.loadAssets(this, keys);
		

		// check if the assets are checked out by the current user
		List<AssetRef> checkedoutOtherList = new LinkedList<AssetRef>();
		List<AssetRef> notCheckedoutList = new LinkedList<AssetRef>();
		List<AssetRef> noLocalFolderList = new LinkedList<AssetRef>();
		for (int i=0; i < assetRefs.length; i++) {
			if (assetRefs[i] == null)
				throw new Exception("asset with key " + keys[i] + " does not exist");
			final Asset asset = assetRefs[i].getAsset(); 
			
			if (asset.getState() == AssetBase.AssetState.CHECKED_OUT || asset.getState() == AssetBase.AssetState.CHECKED_OUT_VERSION) {
				// Checked out by another user is not an error: the asset stays in the list and the
				// user is only warned in the confirm dialog, if one is shown.
				if (asset.getCheckedOutBy() != this.appSession.getUserID()) {
					//checked out by other user 
					checkedoutOtherList.add(assetRefs[i]);
				} else if (assetManager.supportsLocalFileAccess()) {
					//no local info => actually may not be a local file to abort
					final AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(asset);
					// Only asset applications that need a local folder are checked; a missing
					// local info file is reported for confirmation but does not stop the abort.
					if (assetApp.needLocalFolder() && !assetManager.existsLocalInfoFile(asset)) {
						noLocalFolderList.add(assetRefs[i]);
					}
				}
			} else {
				//not checked out => nothing to abort => error
				notCheckedoutList.add(assetRefs[i]);
			}
		}
		
		//error
		if (!notCheckedoutList.isEmpty()) {
			showNotCheckedoutDialog(notCheckedoutList);
			return;
		}
		
		//confirm
		if (showDialog) {
			showConfirmDialog(checkedoutOtherList, noLocalFolderList);
		}
		
		this.progressLog("action-checkoutabort-progress2");
		ArrayList<AssetRef> assetRefList = new ArrayList<AssetRef>(Arrays.asList(assetRefs));	// copy into an ArrayList to be able to change the list	
		
		//abort dependend child assets
		CheckinAction.checkCheckedoutInsideAssets(this, assetRefList); //check first if abortable
		checkoutAbortChildAssets(assetRefList);
		
		
		//complete assets
		assetRefs = assetRefList.toArray(new AssetRef[assetRefList.size()]);
		LoadAssetsAction.completeAssets(this, assetRefs);
		
		// parent assets before their child assets
		CheckinAction.sortParentAssetsBeforeChildren(assetRefs);
		
		final AssetTransaction assetTransaction = new AssetTransaction(appSession);
		for (AssetRef assetRef : assetRefs) {
			//an asset checked out inside a parent asset uses the parent's asset application
			AssetRef parentAssetRef =  this.assetManager.getCheckedoutParentAssetRef(this, assetRef, false);
			AssetApplication assetApplication = getAssetApplication(parentAssetRef, assetRef);
			// A child checked out inside a parent is logged with its own history function and
			// linked to the parent below.
			HistoryLogFunction function = (parentAssetRef == null) ? Asset.HistoryFunction.CHECKOUT_ABORT : Asset.HistoryFunction.CHECKOUT_ABORT_INSIDE;
			AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRef, 3, function);
			if (parentAssetRef != null) {
				assetAction.setParentAssetRef(parentAssetRef);
			}
			
			// option 15: page id
			if (pageId != null)
				assetAction.setOption(15, pageId);
			
			assetTransaction.add(assetAction);
		}
		
		this.progressLog("action-checkoutabort-progress3");
		executeNextEx(assetTransaction);
	}

	
	/** 
	 * Gets the asset application for the given assetRef
	 * @param parentAssetRef 
	 * @param assetRef 
	 * @return assetApplication
	 */
	private AssetApplication getAssetApplication(AssetRef parentAssetRef, AssetRef assetRef) {
        // test for forced asset application
        if (forcedAssetApplication != null) {
        	return forcedAssetApplication;
        }

        assetRef = (parentAssetRef == null) ? assetRef : parentAssetRef;
		return AssetApplicationManager.getInstance().getAssetApplication(assetRef.getAsset());
	}

	
	/**
	 * Shows the error if the asset is not checked out.
	 * @param assetList the assets that are not checked out.
	 * @throws UserCancelledException if abort
	 */
	private void showNotCheckedoutDialog(List<AssetRef> assetList ) throws UserCancelledException {
		final char nl = '\n';
		String title = this.getDescription();
		StringBuffer message = new StringBuffer();
		message.append(appSession.getLocalizedString("action-checkoutabort-not-checkedout"));
		message.append(nl);

		Iterator<AssetRef> iter = assetList.iterator();
		while (iter.hasNext()) 
		{
			message.append(iter.next().getDisplayName());
			message.append(nl);
		}
		
		// show the error dialog
		ActionData data = new ActionData();
		data.setErrorDialog(title, message.toString());
		pauseAction(data);
		if (data.isCanceled())
			throw new UserCancelledException();
	}
	
	
	private void showConfirmDialog(List<AssetRef> checkedoutOtherList, List<AssetRef> noLocalFolderList) throws UserCancelledException {
		final char nl = '\n';
		String title = this.getDescription();
		StringBuffer message = new StringBuffer();
		if (!checkedoutOtherList.isEmpty()) {
			// Up to five other-user assets are listed by name; from six on only a general message
			// is shown.
			if (checkedoutOtherList.size() <= 5) {
				message.append(appSession.getLocalizedString("action-checkoutabort-question-other"));
				message.append(nl);

				Iterator<AssetRef> iter = checkedoutOtherList.iterator();
				while (iter.hasNext()) 
				{
					message.append(iter.next().getDisplayName());
					message.append(nl);
				}
			} else {
				message.append(appSession.getLocalizedString("action-checkoutabort-question-other-multiple"));
			}
		}
		
		if (!noLocalFolderList.isEmpty()) {
			if (message.length() > 0)
				message.append(nl);
			
			message.append(appSession.getLocalizedString("action-checkoutabort-question-no-localfile"));
			message.append(nl);

			int count = 0;
			Iterator<AssetRef> iter = noLocalFolderList.iterator();
			while (iter.hasNext()) 
			{
				// At most ten names are listed; the rest are summed up, e.g. 14 assets give 10
				// names and "4 additional-Files".
				if (count >= 10) {
					message.append(noLocalFolderList.size() - count);
					message.append(' ');
					message.append(appSession.getLocalizedString("additional-Files"));
					message.append(nl);
					break;
				}

				message.append(iter.next().getDisplayName());
				message.append(nl);
				count++;
			}
		}

		// Keeps an empty line between the lists and the final question; with no lists the question
		// stands alone.
		if (message.length() > 0)
			message.append(nl);
		
		message.append(appSession.getLocalizedString("action-checkoutabort-question"));
		
		// pause with a confirm dialog and retrieve the result
		ActionData data = new ActionData();
		data.setConfirmDialog(title, message.toString());
		data = pauseAction(data);
		// Cancel stops the whole action; confirming just returns and the abort continues.
		if (data.isCanceled())
			throw new UserCancelledException();
	}


	/**
	 * Aborts the checkout of the child assets that are checked out inside.
	 * <p>
	 * If the child assets are handled in the same transaction as the parent asset, 
	 * they are added to the asset list to change all in one transaction.
	 * Otherwise the checkout of the child assets is aborted in an extra 'sub' action.
	 */
	private void checkoutAbortChildAssets(ArrayList<AssetRef> assetRefList) throws Throwable {
		// Iterates over a snapshot because the loop adds and removes entries of assetRefList;
		// children added here are not scanned again for their own children.
		AssetRef[] assetRefs = assetRefList.toArray(new AssetRef[assetRefList.size()]);
		
		for (AssetRef assetRef : assetRefs) {
			AssetRef[] childAssetRefs = assetManager.getCheckedoutInsideAssetRefs(this, assetRef);
			if (childAssetRefs.length == 0)
				continue;
			
			if (CheckinAction.isSameTransactionForCheckedoutInsideAssets(assetRef)) {
				//abort the child assets in the same transaction
				for (AssetRef childAssetRef : childAssetRefs)	{
					// Adds only if not already present, so a child that is also selected directly
					// is aborted only once.
					AssetUtil.addToUniqueCollection(childAssetRef, assetRefList);
				}
			} else {
				//'sub' checkout abort in an extra action; the child assets are removed from this action and unlocked
				removeAssetRefs(assetRefList, childAssetRefs);
				logger.info("checkout abort of child assets: " + Arrays.asList(childAssetRefs));
				CheckoutAbortAction subAction = CheckoutAbortAction.createInstance(appSession, childAssetRefs, false, null);
				// The sub action runs with no dialog and no forced asset application, so each
				// child uses the application of its own type.
				executeNextEx(subAction);
				//mark the parent asset as changed after the sub action
				assetRef.getAsset().setDirty(true);
			}
		}
		// A cancel during the sub actions stops the action before the transaction is built.
		checkCanceled();
	}
	
	
	/**
	 * Removes the asset refs from a collection and unlocks them.
	 */
	private void removeAssetRefs(Collection<AssetRef> assetRefs, AssetRef[] removeRefs) {
		Iterator<AssetRef> iter = assetRefs.iterator();
		while (iter.hasNext()) {
			AssetRef assetRef = iter.next();
			for (AssetRef removeRef : removeRefs) {
				// Compares ids, not refs, since the children come from the asset manager and may
				// be other instances than those in the list.
				if (assetRef.getId() == removeRef.getAsset().getId()) {
					iter.remove();
					unlockAsset(assetRef);
					break;
				}
			}
		}
	}
	
	
    /**
     * 
     * @return a description
     */
	@Override
	public String getDescription() {
        return appSession.getLocalizedString("action-checkoutabort-description");
    }

    /**
     * locks all assetRef's
     */
    @Override
	public void lockObjects() {
        final LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            // A missing lock manager means no locking at all; the action still runs.
            lockManager.lockObjects(this, assetRefs);
            lockManager.notifyObservers();
        }
    }

    /**
     * unlocks all assetRef's
     */
    @Override
	public void unlockObjects() {
        final LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.unlockObjects(this, assetRefs);
            lockManager.notifyObservers();
        }
    }

	private void unlockAsset(AssetRef assetRef) {
        final LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.unlockObject(this, assetRef);
        }
	}
}
