/*
 * Removes the given pageareas from the layout document by editing a clone rather than the live
 * document. execute rejects a readonly model, returns at once for an empty collection, and
 * otherwise runs executeInternal while holding the model lock, releasing it in finally.
 * executeInternal clones the document, maps the pageareas onto the clone, asks the user to
 * confirm, lets the manager detach them and installs the clone as the model's document with dirty,
 * modified and uncommitted flags set.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Pagearea;

import java.util.Collection;

/**
 * Detaches the given pageareas from the document after the user has confirmed it.
 */
public class DetachPageareaAction extends LayoutEditorAction
{
	private Document document;

	private Collection<Pagearea> pageareas;

	public DetachPageareaAction(ApplicationSession appSession, LayoutEditorModel model, Collection<Pagearea> pageareas)
	{
		super(appSession, model);
		this.pageareas = pageareas;
	}

	@Override
	public String getDescription()
	{
		return this.appSession.getLocalizedString("layout-editor-action-detach-pagearea");
	}

	/** {@inheritDoc} */
	@Override
	protected void execute() throws Exception
	{
		if (this.model.isReadonly())
		{
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}
		if (this.pageareas.isEmpty())
		{
			return;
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
	 * @throws Exception
	 *             if an error occurs
	 */
	private void executeInternal() throws Exception
	{
		// The clone is taken from the document of the first pagearea, so all given pageareas are
		// expected to share that document; findComponents then replaces them by their counterparts
		// in the clone so the detach edits the copy.
		this.document = this.model.cloneDocument(this.pageareas.iterator().next().getDocument());
		this.pageareas = this.document.findComponents(this.pageareas);

		// Do nothing, if there are no pagesareas
		// The document is already locked and will be unlocked automatically
		if (this.pageareas.isEmpty())
		{
			return;
		}

		// Cancelling the dialog throws UserCancelledException here, so neither the detach nor
		// setDocument runs and the model keeps its old document.
		showConfirmDialog(this.pageareas.size());

		this.manager.detachPageareas(this.pageareas);
		this.model.setDocument(this.document);

		this.model.setDirty(true);
		this.model.setModified(true);
		this.model.setHasUncommittedChanges(true);
	}

	private void showConfirmDialog(int nPageareas) throws UserCancelledException
	{
		String title = this.appSession.getLocalizedString("layout-editor-detach-pagearea-confirm-title");
		// The message key follows the count, e.g. 3 pageareas pick the plural message and 1 picks
		// the singular one.
		String message = this.appSession.getLocalizedString((nPageareas > 1) ? "layout-editor-detach-pageareas-confirm-message" : "layout-editor-detach-pagearea-confirm-message");
		ActionData data = new ActionData();
		data.setConfirmDialog(title, message);

		// pauseAction hands the dialog data out and returns the user's answer, which is checked
		// for cancellation.
		data = pauseAction(data);
		if (data.isCanceled()) throw new UserCancelledException();
	}
}
