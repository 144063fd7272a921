/*
 * Deletes every selected note once the asset has been checked out. Inside the check-out's done
 * callback, the selection listener is locked and the selected notes are copied. Then the selection
 * is cleared, each copied note is removed from the model, and the model is persisted. A failed
 * check-out only logs, and nothing is deleted.
 */
package com.evtator.client.javaclient.notes.controllers;

import com.evtator.client.javaclient.notes.controllers.selection.NoteSelectionModelListener;
import com.evtator.client.javaclient.notes.core.ActionCallback;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Asynchronous operation for deleting the selected notes of the passed selection-model.
 */
public class DeleteNotes {

	private NoteModel noteModel;
	private NoteSelectionModelListener noteSelectionModelListener;
    private NoteSelectionModel selectionModel;

    public DeleteNotes(NoteModel noteModel, NoteSelectionModelListener noteSelectionModelListener, NoteSelectionModel selectionModel) {
    	this.noteModel = noteModel;
    	this.noteSelectionModelListener = noteSelectionModelListener;
    	this.selectionModel = selectionModel;
    }

	public static void executeAction(NoteModel noteModel, NoteSelectionModelListener noteSelectionModelListener, NoteSelectionModel selectionModel) {
		DeleteNotes action = new DeleteNotes(noteModel, noteSelectionModelListener, selectionModel);
		action.execute();
	}

	protected void execute() {
		noteModel.checkOutAsset(new ActionCallback() {

			@Override
			public void done() {
				try {
					noteSelectionModelListener.doLock(true);
					List<Note> selectedNotes = selectionModel.getSelectedNotes();
					// The copy is a local list, so clearing the selection below cannot change
					// which notes get removed, whatever getSelectedNotes returns. With an empty
					// selection both loops do nothing, but persist still runs.
					ArrayList<Note> notesToDelete = new ArrayList<Note>();
					int size = selectedNotes.size();
					for (int j = 0; j < size; j++) {
						notesToDelete.add(selectedNotes.get(j));
					}
					selectionModel.clear();
					for (int i = 0; i < size; i++) {
						noteModel.removeNote(notesToDelete.get(i));
					}
					noteModel.persist();
				} finally {
					noteSelectionModelListener.doLock(false);
				}
			}

			@Override
			public void failed() {
				Logger.getLogger(this.getClass().getName()).info("can't delete notes from asset");
			}

		});
	}
}
