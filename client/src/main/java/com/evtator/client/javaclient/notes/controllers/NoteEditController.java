/*
 * Edits the note that the selection view links to the triggering event, delegating to EditNote
 * with the stored context, parent frame and model.
 */
package com.evtator.client.javaclient.notes.controllers;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.view.NoteSelectionView;
import com.evtator.client.support.application.AppService;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Controller reacting on <i>SelectionView</i> with a <i>editNote</i> action.
 *
 */
public class NoteEditController implements ActionListener, AppService {

	private NoteContext context;
	private Frame theParent;
	private NoteModel noteModel;
	private NoteSelectionView owner;

	public NoteEditController(NoteContext context, Frame mainWindow, NoteModel model, NoteSelectionView owner) {
		this.context = context;
		this.theParent = mainWindow;
		this.noteModel = model;
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		// The view resolves the note from the event. If it returns null, EditNote logs a warning
		// and opens nothing, so no null check is needed here.
		Note note = owner.getSelectedNoteFromActionEvent(e);
		EditNote.executeAction(context, this.theParent, note, noteModel);
	}

}
