/*
 * Edits the selected note when exactly one is selected, handing it to EditNote, which applies the
 * permission checks and opens the dialog.
 */
package com.evtator.client.javaclient.notes.controllers;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.support.application.AppService;

import java.awt.Frame;
import java.util.List;
import java.util.logging.Logger;

/**
 * Service for editing the single selected note.
 */
public class NoteEdit implements AppService {

	private NoteContext context;
	private Frame owningWindow;
	private NoteModel noteModel;
	private NoteSelectionModel noteSelectionModel;

	public NoteEdit(NoteContext context, Frame owningWindow, NoteModel noteModel, NoteSelectionModel noteSelectionModel) {
		this.context = context;
		this.owningWindow = owningWindow;
		this.noteModel = noteModel;
		this.noteSelectionModel = noteSelectionModel;
	}

	public void edit() {
		List<Note> notes = noteSelectionModel.getSelectedNotes();
		// Any count other than one, including an empty selection, logs a warning and returns
		// without opening a dialog. For example, two selected notes produce no dialog.
		if (notes.size() != 1) {
			Logger.getLogger(NoteEdit.class.getName()).warning("More than one note selected.");
			return;
		}
		EditNote.executeAction(context, owningWindow , notes.get(0), noteModel);
	}

}
