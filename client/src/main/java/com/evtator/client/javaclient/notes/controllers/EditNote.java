/*
 * Opens a note in an edit dialog and uses the user's permissions to decide whether to try a
 * check-out first. executeAction returns without a dialog for a null note or for a user with
 * neither EDIT_NOTE nor READ_NOTE permission. Edit permission leads to a check-out, whose outcome
 * selects the dialog's flag. Read permission alone opens the dialog directly, with no check-out.
 * Every dialog is built and shown through UIUtilities.invokeAndWait.
 */
package com.evtator.client.javaclient.notes.controllers;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.core.ActionCallback;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.javaclient.notes.view.NoteEditDialog;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.Frame;
import java.util.logging.Logger;

/**
 * Action for opening a note in an edit dialog, read-only if the user may not edit it.
 */
public class EditNote {

	private NoteContext context;
	private Note note;
	private Frame owningWindow;
	private NoteModel noteModel;

	private static Logger logger = Logger.getLogger(NoteEdit.class
			.getName());

	private EditNote(NoteContext context, Note note, NoteModel noteModel, Frame owningWindow) {
		this.context = context;
		this.note = note;
		this.noteModel = noteModel;
		this.owningWindow = owningWindow;
	}

	public static void executeAction(final NoteContext context, Frame owningWindow, final Note note, NoteModel model) {
		if (note == null) {
			logger.warning("Parameter note is null");
			return;
		}

		boolean showReadableDialog;

		// EDIT_NOTE is tested before READ_NOTE, so a user who holds both takes the check-out path.
		// Both checks pass null as the note list and use the context session's user ID.
		if (NotesHelper.hasPermisson(context, UserAction.EDIT_NOTE, null, context.getAppSession().getUserID())) {
			showReadableDialog = false;
		} else {
			if (NotesHelper.hasPermisson(context, UserAction.READ_NOTE, null, context.getAppSession().getUserID())) {
				showReadableDialog = true;
			} else {
				logger.info("No Permissons for opening a edit-dialog. User: " + context.getAppSession().getUserID());
				return;
			}
		}

		EditNote action = new EditNote(context, note, model, owningWindow);
		action.execute(showReadableDialog);
	}

	private void execute(final boolean showReadableDialog) {
		if (!showReadableDialog) {
			// Only this path, after a successful check-out, passes false as the dialog's fourth
			// argument. A failed check-out falls back to the same dialog with true, exactly like
			// the read-only branch below.
			noteModel.checkOutAsset(new ActionCallback() {
				@Override
				public void done() {
					// invoke in EDT
					UIUtilities.invokeAndWait(new Runnable() {
						public void run() {
							NoteEditDialog noteEditWindow = new NoteEditDialog(context, note, noteModel, false, owningWindow);
							noteEditWindow.initWindow();
							noteEditWindow.showWindow();
						}
					});
				}

				@Override
				public void failed() {
					// invoke in EDT
					UIUtilities.invokeAndWait(new Runnable() {
						public void run() {
							NoteEditDialog noteEditWindow = new NoteEditDialog(context, note, noteModel, true, owningWindow);
							noteEditWindow.initWindow();
							noteEditWindow.showWindow();
						}
					});
				}

			});
		} else {// showReadableDialog == true => !check-out
			// invoke in EDT
			UIUtilities.invokeAndWait(new Runnable() {
				public void run() {
					NoteEditDialog noteEditWindow = new NoteEditDialog(context, note, noteModel, true, owningWindow);
					noteEditWindow.initWindow();
					noteEditWindow.showWindow();
				}
			});
		}
	}

}
