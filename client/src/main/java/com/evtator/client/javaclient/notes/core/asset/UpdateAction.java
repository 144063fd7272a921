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
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.support.xml.AXml;

/**
 * The UpdateAction.
 */
public class UpdateAction extends Action {

	/**
	 * Reference and note XML are captured when the action is built, so later model edits are not
	 * part of this update.
	 */
	final AssetRef assetRef;
	final AXml noteXml;
	final NoteContext context;
	final NoteModel noteModel;
	
	/**
	 * constructor
	 * @param context
	 * @param noteModel
	 */
	public UpdateAction(NoteContext context, NoteModel noteModel) {
		super(context.getAppSession());
		
		this.assetRef = context.getAssetRef();
		// Turns the model into XML now, when the action is built, not when it runs.
		this.noteXml = NotesHelper.noteModelToXml(noteModel);
		this.context = context;
		this.noteModel = noteModel;
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		noteModel.lock();
		try {
		
		// check, if asset is already checked out
		AssetRef currAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, assetRef.getId(), -2);
		if (currAssetRef == null) {
			// not checked out, so we check out first and load the version again
			logger.info("checkingout asset " + assetRef.getId());

			// Registered references are copied before checkout; others are passed as they are.
			AssetRef assetRefToCheckOut = assetRef.isRegistered() ? assetRef.createTempAssetRef() : assetRef;
			AssetMacros.checkout(assetRefToCheckOut, context.getAppSession());
		
			// Reloads after checkout; if this is still null, createTempAssetRef below throws and
			// the model is unlocked again.
			currAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, assetRef.getId(), -2);
		}
		
		// create copy and set NoteXml
		AssetRef tempAssetRef = currAssetRef.createTempAssetRef();
		// The notes are written on a copy of the current version, so the loaded reference stays
		// unchanged.
		tempAssetRef.getAsset().setActualNotes(noteXml);		
		
		// commit
		AssetMacros.checkin(tempAssetRef, context.getAppSession());
		
		} finally {
			// unlock
			noteModel.unlock();
		}
	}
	
	/**
	 * execute the update action for a noteModel 
	 * @param context
	 * @param noteModel
	 * @param window
	 * @param callbacks
	 */
	public static void executeAction(NoteContext context, NoteModel noteModel, AppWindowBase window, ActionCallback[] callbacks) {		
		Action action = new UpdateAction(context, noteModel);
		
		// get progress dialog
		Progress dialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, null, action, false);
		
		// execute action
		ActionManager.execute(action, dialog, new NoteAssetActionStateListener(callbacks, window));
	}

}
