package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.LayoutEditorManager;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;

import java.util.Collection;

/**
 * Layout editor base class.
 */
public abstract class LayoutEditorAction extends Action
{
	protected final LayoutEditorModel model;

	protected final LayoutEditorManager manager;

	/** the adapter asset with the checked out version */
	protected AssetRef documentAssetRef;

	protected LayoutEditorAction(ApplicationSession appSession, LayoutEditorModel model)
	{
		super(appSession);
		this.model = model;
		this.manager = new LayoutEditorManager(this, model);
		this.documentAssetRef = model.getDocumentAssetRef();
		// Subclasses may rely on this: the model's asset reference must be the checked out
		// version, marked by currversion -2.
		assert (this.documentAssetRef.getCurrversion() == -2) : "documentAssetRef must be the checkedout version";
	}

	/**
	 * Return the AssetRef of model.
	 *
	 * @return The AssetRef.
	 */
	public final AssetRef getDocumentAssetRef()
	{
		return this.documentAssetRef;
	}

	/**
	 * Update the adapter asset with the content of the local temporary copy of the document. This is done by starting specialized {@link AssetTransaction}
	 * .
	 *
	 * @param tempDocumentAssetRef
	 *            the adapter asset with the checked out version
	 * @throws UserCancelledException
	 * @throws Throwable
	 */
	protected void updateDocumentAssetOnServer(AssetRef tempDocumentAssetRef) throws UserCancelledException, Throwable
	{
		AssetTransaction transaction = new AssetTransaction(this.appSession);
		AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication("layout-editor");
		// Every update goes through the layout-editor asset application with action code 11.
		AssetAction assetAction = assetApplication.createAssetAction(this.appSession, tempDocumentAssetRef, 11);
		transaction.add(assetAction);

		// The transaction runs as a nested step of this action, so its failure or cancellation
		// propagates to the caller.
		executeNextEx(transaction);
	}

	/**
	 * Update changed assets on the server. This is done by starting specialized {@link AssetTransaction}.
	 *
	 * @param tempAssetRefs
	 *            the changed assets with the checked out version
	 * @throws UserCancelledException
	 * @throws Exception
	 */
	protected void updateAssetsOnServer(Collection<AssetRef> tempAssetRefs) throws UserCancelledException, Exception
	{
		AssetTransaction transaction = new AssetTransaction(this.appSession);
		AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication("layout-editor");

		// All assets go into one transaction.
		for (AssetRef assetRef : tempAssetRefs)
		{
			AssetAction assetAction = assetApplication.createAssetAction(this.appSession, assetRef, 11);
			transaction.add(assetAction);
		}

		executeNextEx(transaction);
	}
}
