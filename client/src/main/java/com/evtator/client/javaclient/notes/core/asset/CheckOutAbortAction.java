package com.evtator.client.javaclient.notes.core.asset;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.core.ActionCallback;
import com.evtator.client.javaclient.notes.core.NoteAssetActionStateListener;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractUIApplication;

/**
 * The CheckOutAbortAction.
 */

public class CheckOutAbortAction extends Action {

	final NoteContext context;
	final NoteModel noteModel;

	/**
	 * constructor
	 * @param context
	 * @param noteModel
	 */
	public CheckOutAbortAction(NoteContext context, NoteModel noteModel) {
		// The action runs in the session of the note context.
		super(context.getAppSession());
		
		this.context = context;
		this.noteModel = noteModel;
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		// The model stays locked while the abort runs. It is unlocked again even if abortCheckout
		// throws.
		noteModel.lock();
		try {
			// Uses the context's current asset reference at run time, not one captured in the
			// constructor.
			AssetMacros.abortCheckout(context.getAssetRef(), context.getAppSession());
		} finally {
			noteModel.unlock();
		}
	}

	/**
	 * execute the abort checkout action for a noteModel
	 * @param context
	 * @param noteModel
	 * @param window
	 * @param callbacks
	 */
	public static void executeAction(NoteContext context, NoteModel noteModel, AppWindowBase window, ActionCallback[] callbacks) {
		// Runs the action with a progress dialog; the listener passes state changes to the
		// callbacks for the window.
		Action action = new CheckOutAbortAction(context, noteModel);
		Progress dialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, null, action, false);
		ActionManager.execute(action, dialog, new NoteAssetActionStateListener(callbacks, window));
	}
}
