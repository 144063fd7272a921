/*
 * Receives notices that the selection model changed, plus a lock switch.
 */
package com.evtator.client.javaclient.notes.controllers.selection;

public interface NoteSelectionModelListener
{
    void noteSelectionModelChanged();
    
    void doLock(boolean lock);
}
