package com.evtator.client.javaclient.notes.view;

/**
 * Listener to update the view of the major application view, our case its the body.
 */
public interface NoteModelListener {
	// called, if the ui model has changed
	void noteModelChanged();
}
