package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.GroupIdent;
import com.evtator.client.support.layouteditor.PlacementMode;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;

import java.util.List;
import java.util.Set;

/**
 * Description: Document model action which automatically places a child asset into a document, if this document
 * contains exactly one group
 */
public class LayoutEditorAutoPlaceAction extends LayoutEditorAction
{
	/** the child asset which should be placed */
	private AssetRef childAssetRef;

	private Document document;

	public LayoutEditorAutoPlaceAction(ApplicationSession appSession, LayoutEditorModel model, AssetRef childAssetRef)
	{
		super(appSession, model);
		// The child must be the current version, marked by currversion 0.
		assert (childAssetRef.getCurrversion() == 0) : "childAssetRef must be the current version";
		this.childAssetRef = childAssetRef;
	}

	@Override
	public String getDescription()
	{
		return this.appSession.getLocalizedString("placeholder-planning-action-place");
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
		this.document = this.model.getDocument();
		Set<GroupIdent> groups = this.document.getAllGroups();
		// Auto placement applies only to a document with exactly one group; otherwise it logs and
		// returns without changes.
		if (groups.size() != 1)
		{
			logger.info("cannot auto place asset " + this.childAssetRef + " into document " + this.documentAssetRef + ": #groups=" + groups.size());
			return;
		}
		GroupIdent targetGroup = groups.iterator().next();

		List<Box> targetBoxes = this.document.getBoxesByGroupId(targetGroup.getId());
		assert !targetBoxes.isEmpty();
		// The first box of the group is the target; the place action decides how the asset is
		// actually placed.
		Box targetBox = targetBoxes.get(0);

		logger.info("auto place asset " + this.childAssetRef.getDisplayName() + " into group " + targetGroup + " of document " + this.documentAssetRef.getDisplayName());

		LayoutEditorPlaceAction placeAction = new LayoutEditorPlaceAction(this.appSession, this.model, this.childAssetRef, targetBox);
		placeAction.setMode(PlacementMode.AUTOMATIC);
		// The placement runs as a nested step, so a cancel or failure skips the commit below.
		executeNextEx(placeAction);

		CommitChangesAction commitAction = new CommitChangesAction(this.appSession, this.model);
		// The commit is started as a separate execution, not as a nested step, so this action does
		// not wait for it or see its errors.
		commitAction.startExecution();
	}
}
