/*
 * Reports whether deleting is allowed right now. At least one note must be selected, the user must
 * hold DELETE_NOTE permission for those notes, and the asset must not be checked out.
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
 * This controller enables/disables some actions on the applicationFrame.
 *
 */
public class NoteDeleteEnable implements AppService {

	private NoteSelectionModel noteSelectionModel;
	private NoteContext context;

	public NoteDeleteEnable(NoteContext context, NoteSelectionModel noteSelectionModel) {
		this.noteSelectionModel = noteSelectionModel;
		this.context = context;
	}

	
	public boolean isEnabled() {
		List<Note> notes = noteSelectionModel.getSelectedNotes();
		if (notes.size() == 0) {
			return false;
		}
		// The user ID comes from the global ApplicationSession rather than the context's session,
		// while the asset state comes from the context.
		if (NotesHelper.hasPermisson(context, UserAction.DELETE_NOTE, notes, ApplicationSession.getSession().getUserID()) && !context.getAssetRef().getAsset().isCheckedout()) {
			return true;
		} else {
			return false;
		}
	}

}
