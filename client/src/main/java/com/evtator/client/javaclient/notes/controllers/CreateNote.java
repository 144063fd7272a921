/*
 * Creates a note at a page position after checking out the asset, then opens an edit dialog on it.
 * executeAction builds a one-shot instance that holds the position and the collaborators, and
 * execute asks the model for a check-out. Only the done callback creates the note and shows the
 * dialog, so a failed check-out adds nothing to the model and opens nothing.
 */
package com.evtator.client.javaclient.notes.controllers;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.core.ActionCallback;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.view.NoteEditDialog;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.Frame;

/**
 * Action for creating a new note.
 */
public class CreateNote {

	private NoteModel noteModel;
    private int pageIndex;
    private int pageElementIdx;
    /**
     * Page-based coordinates of the new note, passed in by the caller together with the page and
     * page-element indexes.
     */
    private double x;
    private double y;
    private NoteContext context;
	private Note note;
	private Frame owningWindow;

	private CreateNote(NoteContext context, int pageIndex, int pageElementIdx, double x, double y,
			Frame owningWindow, NoteModel noteModel) {
		this.noteModel = noteModel;
		this.pageIndex = pageIndex;
		this.pageElementIdx = pageElementIdx;
		this.x = x;
		this.y = y;
		this.context = context;
		this.owningWindow = owningWindow;
	}

	public static void executeAction(NoteContext context, int pageIndex, int pageElementIdx, double x, double y,
			Frame owningWindow, NoteModel noteModel) {
		CreateNote action = new CreateNote(context, pageIndex, pageElementIdx, x, y, owningWindow, noteModel);
		action.execute();
	}

	private void execute() {
		noteModel.checkOutAsset(new ActionCallback() {

			@Override
			public void done() {
				// The note is kept in a field so the Runnable below can read it, and it is set
				// only after a successful check-out.
				note = noteModel.createNewNote(pageIndex, pageElementIdx, x, y);
				// invoke in EDT
				UIUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						NoteEditDialog noteEditWindow = new NoteEditDialog(context, note, noteModel, true, owningWindow);
						noteEditWindow.initWindow();
						noteEditWindow.showWindow();
					}
				});
			}

			@Override
			public void failed() {
			}

		});

	}

}
