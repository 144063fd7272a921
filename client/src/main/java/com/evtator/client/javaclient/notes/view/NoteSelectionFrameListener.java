package com.evtator.client.javaclient.notes.view;

/**
 * NoteSelectionFrame listener interface.
 * <p>Hook the editor frame to a event if the selection of the embedded <code>NoteSelectionView</code> changes.<p.
 *
 */
public interface NoteSelectionFrameListener {

    /**
     * The selection of the <code>NoteSelectionView</code> has changed.
     */
    void selectionFrameChanged();
}
