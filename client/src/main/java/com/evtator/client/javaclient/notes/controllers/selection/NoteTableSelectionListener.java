/*
 * Copies a table's row selection into the shared note selection model. On each list-selection
 * event it adds the note of every selected row, then removes each model note that matches no
 * selected row. Both steps pass false to the model, and one change notice is fired at the end.
 * doLock(true) makes events return at once, so table changes made while disabled never reach the
 * model.
 */
package com.evtator.client.javaclient.notes.controllers.selection;

import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableModel;

import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NoteTableSelectionListener implements ListSelectionListener
{
    private NoteSelectionModel noteSelectionModel;
    
    private ETable eTable;
    
    private boolean disabled = false;

    
    public NoteTableSelectionListener(NoteSelectionModel globalSelectionModel, ETable eTable)
    {
        this.noteSelectionModel = globalSelectionModel;
        this.eTable = eTable;
    }
    
    public void valueChanged(ListSelectionEvent e)
    {
        if (disabled)
        {
            return;
        }

        ETableModel eTableModel = eTable.getETableModel();
        int[] selectedRows = eTable.getSelectedRows();

        // Example: the model holds A and B and the table rows show B and C; C is added, A is
        // removed, and B is kept.
        List<Note> selectedNotes = noteSelectionModel.getSelectedNotes();
        
        // Add new Notes
        //
        for (int i = 0; i < selectedRows.length; i++)
        {
            Note note = (Note) eTableModel.getElement(selectedRows[i]);
            
            noteSelectionModel.addNote(note, false);
        }
        
        // Remove Notes deselected in the table
        //
        for (int j = 0; j < selectedNotes.size(); j++)
        {
            Note aNoteInGlobalSelectionModel = selectedNotes.get(j);
            boolean found = false;
            
            for (int k = 0; k < selectedRows.length; k++)
            {
                Note selectedNoteInTable = (Note) eTableModel.getElement(selectedRows[k]);
                if (aNoteInGlobalSelectionModel.equals(selectedNoteInTable))
                {
                    found = true;
                    break;
                }
            }
            
            if (!found)
            {
                noteSelectionModel.removeNote(aNoteInGlobalSelectionModel, false);    
            }
        }
        
        // Fired once, after both loops finish, so listeners see the selection only after it
        // matches the table.
        noteSelectionModel.fireSelectionModelChanged();
    }

    public boolean isLocked()
    {
        return disabled;
    }

    public void doLock(boolean disabled)
    {
        this.disabled = disabled;
    }
}
