/*
 * Writes a note model into the asset through a single update, with no checkout or checkin. The
 * constructor converts the model to XML once. When ActionManager runs execute (started from
 * executeAction behind a progress dialog), execute locks the model, puts that XML on the context's
 * asset reference and calls AssetMacros.update. Edits made to the model after the action is
 * constructed are therefore not included.
 */
package com.evtator.client.javaclient.notes.core.asset;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.core.ActionCallback;
import com.evtator.client.javaclient.notes.core.NoteAssetActionStateListener;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.support.xml.AXml;

/**
 * The UpdateAssetRetainVersionAction.
 */
public class UpdateAssetRetainVersionAction extends Action {

	final AssetRef assetRef;
	final AXml noteXml;
	final NoteContext context;
	/**
	 * Kept so execute can lock and unlock the same model whose XML was captured.
	 */
	private NoteModel noteModel = null;
	
	/**
	 * constructor
	 * @param context
	 * @param noteModel
	 */
	public UpdateAssetRetainVersionAction(NoteContext context, NoteModel noteModel) {
		super(context.getAppSession());
		
		this.assetRef = context.getAssetRef();
		// Converted here rather than in execute, so the saved notes reflect the model as it was
		// when the action was created.
		this.noteXml = NotesHelper.noteModelToXml(noteModel);
		this.context = context;
		this.noteModel = noteModel;
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		// The lock is taken before the asset is touched, and the finally block releases it.
		noteModel.lock();
		try {
			// The notes are set on the context's own asset reference, not on a copy.
			assetRef.getAsset().setActualNotes(noteXml);
			// update is static synchronized, so this call waits while any other update is running.
			AssetMacros.update(assetRef, context.getAppSession(), this);
		} finally {
			// Runs even if update throws, so the model is always released.
			noteModel.unlock();
		}
	}
	
	/**
	 * execute the action
	 * @param context
	 * @param noteModel
	 * @param window
	 * @param callbacks
	 */
	public static void executeAction(NoteContext context, NoteModel noteModel, AppWindowBase window, ActionCallback[] callbacks) {
		// create action
		Action action = new UpdateAssetRetainVersionAction(context, noteModel);
		
		// get progress dialog
		Progress dialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, null, action, false);
		
		// execute action
		ActionManager.execute(action, dialog, new NoteAssetActionStateListener(callbacks, window));
	}
	
}
