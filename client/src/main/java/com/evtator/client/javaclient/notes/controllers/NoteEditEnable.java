/*
 * Reports whether the edit action is enabled. Exactly one note must be selected and the user must
 * hold EDIT_NOTE or READ_NOTE permission, so read-only users can still open a note. The asset's
 * check-out state is not consulted.
 */
package com.evtator.client.javaclient.notes.controllers;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;

import java.util.List;

/**
 * Controller for enabling the Edit-Actions on the ApplicationFrame.
 */
public class NoteEditEnable implements AppService {

	private NoteSelectionModel noteSelectionModel;
	private NoteContext context;

	public NoteEditEnable(NoteContext context, NoteSelectionModel noteSelectionModel) {
		this.noteSelectionModel = noteSelectionModel;
		this.context = context;
	}

	
	public boolean isEnabled() {
		List<Note> notes = noteSelectionModel.getSelectedNotes();
		// Zero or several selected notes disable editing. The permission checks pass null instead
		// of the selected note and use the global session's user ID.
		if (notes.size() != 1) {
			return false;
		} else {
			// just one note was selected
			ApplicationSession session = ApplicationSession.getSession();
			if (NotesHelper.hasPermisson(context, UserAction.EDIT_NOTE, null, session.getUserID()) || NotesHelper.hasPermisson(context, UserAction.READ_NOTE, null, session.getUserID())) {
				return true;
			} else {
				return false;
			}
		}
	}

}
