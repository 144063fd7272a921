package com.evtator.client.javaclient.notes.view;

import com.evtator.client.javaclient.notes.model.Note;

import java.awt.event.ActionEvent;

/**
 * Interface of a note selection view.
 *
 */
public interface NoteSelectionView {
	/**
	 * Update the view by the current selection of the corresponding <code>Model</code>.
	 */
	void selectionChanged ();


	/**
	 * Retrieve the selected note from <code>ActionEvent</code>.
	 */
	Note getSelectedNoteFromActionEvent (ActionEvent ae);

}
