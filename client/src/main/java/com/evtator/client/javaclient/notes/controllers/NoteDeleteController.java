/*
 * Menu action that deletes the selected notes after the user confirms. The main window's
 * confirmation box is shown with the number of currently selected notes, and only a true answer
 * starts DeleteNotes. DeleteNotes checks out the asset and reads the selection again inside its
 * own callback.
 */
package com.evtator.client.javaclient.notes.controllers;

import com.evtator.client.javaclient.notes.controllers.selection.NoteSelectionModelListener;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.javaclient.notes.view.NotesViewMainWindow;
import com.evtator.client.support.application.AppService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Controller for deleting notes.
 */
public class NoteDeleteController implements ActionListener, AppService {

	private NoteModel noteModel;
	private NoteSelectionModelListener selectionModelListener;
	private NoteSelectionModel noteSelectionModel;
    private NotesViewMainWindow mainWindow;

    public NoteDeleteController(NoteModel noteModel,
			NoteSelectionModelListener selectionModelListener, NoteSelectionModel noteSelectionModel, NotesViewMainWindow mainWindow) {
		this.noteModel = noteModel;
		this.selectionModelListener = selectionModelListener;
		this.noteSelectionModel = noteSelectionModel;
        this.mainWindow = mainWindow;
    }

	
	public void actionPerformed(ActionEvent e) {
        // The count is taken at click time, so three selected notes ask to confirm deleting three.
        // A declined box leaves both the model and the selection untouched.
        if (mainWindow.showConfirmDeleteBox(noteSelectionModel.getSelectedNotes().size())) {
            DeleteNotes.executeAction(noteModel, selectionModelListener, noteSelectionModel);
        }
    }

}
