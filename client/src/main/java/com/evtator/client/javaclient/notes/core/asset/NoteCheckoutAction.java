package com.evtator.client.javaclient.notes.core.asset;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.core.ActionCallback;
import com.evtator.client.javaclient.notes.core.NoteAssetActionStateListener;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;

import java.util.logging.Logger;

/**
 * The NoteCheckoutAction.
 */
public class NoteCheckoutAction extends Action {

	/**
	 * Uses its own logger for the start and end trace messages.
	 */
	private Logger logger = Logger.getLogger(NoteCheckoutAction.class.getName());
	
	private final AssetRef assetRef;
	private final NoteContext context;
	private final NoteModel noteModel;

	/**
	 * constructor
	 * @param context
	 * @param noteModel
	 */
	private NoteCheckoutAction(NoteContext context, NoteModel noteModel) {
		super(context.getAppSession());

		// The asset reference is captured when the action is created, not when it runs.
		this.assetRef = context.getAssetRef();
		this.context = context;
		this.noteModel = noteModel;
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		logger.finer("start");
		// Locks the model and unlocks it here only if the checkout fails, so it stays locked after
		// a checkout until a later checkin or abort unlocks it.
		noteModel.lock();
		try {
			AssetMacros.checkout(assetRef, context.getAppSession());
		} catch (Throwable e) {
			noteModel.unlock();
			throw e;
		}
		logger.finer("end");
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
		Action action = new NoteCheckoutAction(context, noteModel);
		
		// get progress dialog
		Progress dialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, null, action, false);
		
		// execute action
		ActionManager.execute(action, dialog, new NoteAssetActionStateListener(callbacks, window));
	}
	
}
