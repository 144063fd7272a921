/*
 * Reverts the model's document to its state without local changes, optionally after the user
 * confirms. Under the model lock, executeInternal records the UIDs of components with state 2,
 * swaps in the document returned by discardLocalChanges and clears the uncommitted-changes flag.
 * It then matches the recorded UIDs against placeholder boxes of the new document and refreshes
 * placement alternatives for their groups.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;

import java.util.HashSet;
import java.util.Set;

/**
 * Description: Document model action which discards the local changes of the document.
 */
public class DiscardChangesAction extends LayoutEditorAction
{
	/**
	 * When false, the discard runs without asking the user.
	 */
	private final boolean showDialog;

	public DiscardChangesAction(ApplicationSession appSession, LayoutEditorModel model, boolean showDialog)
	{
		super(appSession, model);
		assert (this.documentAssetRef.getCurrversion() == -2) : "documentAssetRef must be the checkedout version";
		this.showDialog = showDialog;
	}

	@Override
	public String getDescription()
	{
		return this.appSession.getLocalizedString("layout-editor-action-discard-changes");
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
	private void executeInternal() throws Throwable
	{
		if (this.showDialog)
		{
			showConfirmDialog();
		}

		logger.info("discarding local changes for document " + this.documentAssetRef.getDisplayName());

		/*
		 * Collect the UIDs of all changed components. Placeholders among them need their placement alternatives refreshed.
		 */
		Set<String> refreshUids = new HashSet<>();
		// UIDs are read from the document before the discard, then looked up by UID in the
		// returned document, because the component objects differ between the two.
		for (DocumentComponent component : this.model.getDocument().getComponents())
		{
			if (component.hasState(2))
			{
				refreshUids.add(component.getUid());
			}
		}

		Document document = this.model.getDocument().discardLocalChanges();
		this.model.setDocument(document);
		// After reverting there is nothing left to commit, while dirty still marks the model as
		// changed in memory.
		this.model.setHasUncommittedChanges(false);
		this.model.setDirty(true);

		// A set removes duplicates, so two changed boxes in group 5 give {5} and that group is
		// refreshed once.
		Set<Integer> refreshGroupIds = new HashSet<>();
		for (DocumentComponent component : document.getComponents())
		{
			if (refreshUids.contains(component.getUid()) && component.isPlaceholderBox())
			{
				int groupId = ((Box) component).getGroupId();
				// Boxes whose group id is -1 are skipped, so they trigger no refresh.
				if (groupId != -1)
				{
					refreshGroupIds.add(groupId);
				}
			}
		}
		if (!refreshGroupIds.isEmpty())
		{
			// Web sessions refresh synchronously within this action using the new document; other
			// sessions start an asynchronous refresh with only the session and group ids.
			if (this.appSession.isWebSession())
			{
				this.model.refreshPlacementAlternativesOfGroups(this, document, refreshGroupIds);
			}
			else
			{
				this.model.refreshPlacementAlternativesOfGroupsAsync(this.appSession, refreshGroupIds);
			}

		}
	}

	private void showConfirmDialog() throws UserCancelledException
	{
		String title = this.appSession.getLocalizedString("layout-editor-discard-changes-confirm-title");
		String message = this.appSession.getLocalizedString("layout-editor-discard-changes-confirm-message");
		ActionData data = new ActionData();
		data.setConfirmDialog(title, message);

		data = pauseAction(data);
		// Cancelling throws before anything is discarded, and the finally in execute still
		// releases the lock.
		if (data.isCanceled()) throw new UserCancelledException();
	}
}
