/*
 * Removes the stored content of a set of assets as one transaction. The constructor reads the
 * asset refs and a showDialog flag from ActionData, which createInstance fills. execute collects
 * temp refs only for assets whose StorageItem exists and returns if there are none. It then
 * rejects the batch if any asset has an ACTUAL parent relation and optionally pauses for a confirm
 * dialog. Finally it builds one REMOVE_STORAGE asset action per collected ref and passes the
 * transaction to executeNextEx.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This action is used to delete the physical files (also called "data streams" or informally "the content")
 * of asset(s), identified by the id/version specified by this ActionData.
 * No check for access rights is done. The calling method has to do this.
 */
public class AssetDeleteFileAction extends Action
{
	private AssetRef[] assetRefs;
	
	/**
	 * Key under which createInstance stores the flag and the constructor reads it back.
	 */
	public static final String prop_showDialog = "showDialog";

	/**
	 * If true, the user is asked to confirm the deletion.
	 */
	private boolean showDialog;

	//--------------------------------------------------------------------------------
	public AssetDeleteFileAction(ApplicationSession appSession, ActionData inputData)
	{
		super(appSession, inputData);
		setFetchServerEventsAtEndOfAction(true);
		
		assetRefs = inputData.getAssetRefs();
		// A missing property defaults to false, so no confirmation is asked unless requested.
		showDialog = inputData.getPropertyBoolean(prop_showDialog, false);
	}

	//--------------------------------------------------------------------------------
	public static AssetDeleteFileAction createInstance(ApplicationSession appSession,
			AssetRef[] assetRefs, boolean showDialog)
	{
		ActionData data = new ActionData();
		data.setAssetRefs(assetRefs);
		data.setProperty(prop_showDialog, showDialog);

		return new AssetDeleteFileAction(appSession, data);
	}


	//--------------------------------------------------------------------------------
	public String getDescription()
	{
		return appSession.getLocalizedString("action-assetdelete-description");
	}

	//--------------------------------------------------------------------------------
	protected void execute() throws UserCancelledException, Throwable
	{
		List<AssetRef> tempAssetRefList = new ArrayList<AssetRef>();

		//create temp asset refs and check if storageitem exists
		for (int i = 0; i < assetRefs.length; i++)
		{
			if (assetRefs[i].getAsset().getAll(StorageItem.class).exists())
			{
				AssetRef tempAssetRef = assetRefs[i].createTempAssetRef();
				tempAssetRefList.add(tempAssetRef);
			}
		}

		if (tempAssetRefList.size() == 0)
		{
			// No asset has content, so nothing is asked or deleted and the action ends quietly.
			return;
		}

		// Every passed ref is checked here, including those without storage, so one placed asset
		// without content still blocks the whole batch.
		for (int i = 0; i < assetRefs.length; i++)
		{
			if (assetRefs[i].getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.ACTUAL).exists())
			{
				appSession.throwDetailedException("action-filedeletion-error-placed");
			}
		}

		if (showDialog)
		{
			ActionData data = new ActionData();
			String title = appSession.getLocalizedString("action-filedeletion");
			String message;

			// The choice uses the count of refs passed in, not of refs with content, so the
			// single-name question may name an asset that has no storage.
			if (assetRefs.length == 1)
			{
				message = appSession.getLocalizedString("action-filedeletion-question-single", assetRefs[0].getDisplayName());
			}
			else
			{
				message = appSession.getLocalizedString("action-filedeletion-question");
			}

			data.setConfirmDialog(title, message);
			data = pauseAction(data);

			// Cancelling throws before the transaction is built, so nothing is removed.
			if (data.isCanceled())
			{
				throw new UserCancelledException();
			}
		}

		AssetTransaction assetTransaction = new AssetTransaction(appSession);

		for (int i = 0; i < tempAssetRefList.size(); i++)
		{
			AssetRef tempAssetRef = tempAssetRefList.get(i);
			// The asset application is looked up per ref, so refs handled by different
			// applications can share one transaction.
			AssetApplication assetApplication = 
				AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef);
			
			AssetAction assetAction = assetApplication.createAssetAction(appSession, 
					tempAssetRef, 9, Asset.HistoryFunction.REMOVE_STORAGE);
			assetTransaction.add(assetAction);
		}

		executeNextEx(assetTransaction);
	}
}
