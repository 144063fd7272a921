package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.model.corpus.impl.AssetTyping;

import java.util.Collection;

/**
 * Create user asset relations between the document asset and the provided child assets. This action will commit the new
 * relations to the server.
 */
public class CreateUserRelationsAction extends LayoutEditorAction
{
	private Collection<AssetRef> childAssetRefs;

	public CreateUserRelationsAction(ApplicationSession appSession, LayoutEditorModel model, Collection<AssetRef> childAssetRefs)
	{
		super(appSession, model);
		// With assertions off, this check does not run.
		assert (this.documentAssetRef.getCurrversion() == -2) : "documentAssetRef must be the checkedout version";
		this.childAssetRefs = childAssetRefs;
	}

	@Override
	public String getDescription()
	{
		return this.appSession.getLocalizedString("placeholder-planning-action-create-user-rels");
	}

	/** {@inheritDoc} */
	@Override
	protected void execute() throws UserCancelledException, Throwable
	{
		if (this.model.isReadonly())
		{
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}

		this.model.lockModel(this, 60000);
		try
		{
			executeInternal();
		}
		finally
		{
			this.model.unlockModel(this, true);
		}
	}

	/**
	 * Execute operations which modify the model.
	 *
	 * @throws UserCancelledException
	 *             if the task was canceled by the user
	 * @throws Throwable
	 *             if the task was aborted by an unhandled exception
	 */
	private void executeInternal() throws UserCancelledException, Throwable
	{
		logger.info("create user relations between document asset " + this.documentAssetRef.getDisplayName() + " and child assets: " + this.childAssetRefs);

		// Relations are added on a temporary copy; the model's reference is updated only through
		// the server save.
		AssetRef tempDocumentAssetRef = this.documentAssetRef.createTempAssetRef();

		for (AssetRef childAssetRef : this.childAssetRefs)
		{
			// createOrGetChildAssetRel reuses an existing relation, so repeated or already related
			// children add none.
			tempDocumentAssetRef.getAsset().struct().createOrGetChildAssetRel(childAssetRef.getAsset(), AssetTyping.AssetRelType.USER);
		}

		// The server round trip is skipped when every relation already existed.
		if (tempDocumentAssetRef.getAsset().isNewDeletedOrModifiedRecursive())
		{
			// save
			updateDocumentAssetOnServer(tempDocumentAssetRef);

			this.model.setDirty(true);
		}
	}

}
