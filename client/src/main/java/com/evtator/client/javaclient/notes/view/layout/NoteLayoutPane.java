/*
 * A panel that holds the painter's scroll pane and repaints it when notes change, when the
 * selection frame changes or when the selection changes. On a selection change it also scrolls the
 * painter to the note. For popup-menu actions it resolves the target note from the menu that fired
 * the event.
 */
package com.evtator.client.javaclient.notes.view.layout;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.controllers.layout.NoteLayoutPopupMenu;
import com.evtator.client.javaclient.notes.controllers.selection.NoteSelectionModelListenerImp;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.javaclient.notes.view.NoteModelListener;
import com.evtator.client.javaclient.notes.view.NoteSelectionFrameListener;
import com.evtator.client.javaclient.notes.view.NoteSelectionView;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Each instance registers itself with the note model, the selection model listener and its own
 * selection frame; NotesViewMainWindow.updateLayout removes the old pane's registrations before a
 * rebuild adds a new set.
 */
public final class NoteLayoutPane extends JPanel implements NoteSelectionFrameListener, NoteModelListener, NoteSelectionView
{
    private NoteSelectionFrame selectionFrame;
    private NoteSelectionModel selectionModel;
    private NoteSelectionModelListenerImp noteSelectionModelListener;
    private NotePainter notePainter;

    public NoteLayoutPane( NoteModel noteModel, NoteSelectionModel noteSelectionModel, NoteContext context, Frame mainWindow,
                    NoteSelectionModelListenerImp noteSelectionModelListener, NotePainter notePainter )
    {
        this.selectionFrame = new NoteSelectionFrame();
        this.noteSelectionModelListener = noteSelectionModelListener;
        this.notePainter = notePainter;
        selectionModel = noteSelectionModel;
        // The pane is added to the note model here, and updateLayout removes it again when the
        // pane is rebuilt.
        noteModel.addListener( this );
        selectionModel.addListener( noteSelectionModelListener );
        selectionFrame.addListener( this );
        // Adding the pane as a view routes selection changes to selectionChanged.
        this.noteSelectionModelListener.addView( this );
        notePainter.repaint();

    }


    @Override
    public void selectionFrameChanged()
    {
        notePainter.repaint();
    }


    @Override
    public void noteModelChanged()
    {
        notePainter.repaint();

    }

    @Override
    public Note getSelectedNoteFromActionEvent( ActionEvent e )
    {
        // The event source must be a menu item whose parent is a NoteLayoutPopupMenu; any other
        // source causes a ClassCastException here.
        JMenuItem source = (JMenuItem) e.getSource();
        NoteLayoutPopupMenu menu = (NoteLayoutPopupMenu) source.getParent();
        return menu.getNote();
    }

    @Override
    public void selectionChanged()
    {
        // The scroll happens before the repaint, so the newly selected note is drawn in its
        // visible position.
        notePainter.scrollToShowNote();
        notePainter.repaint();
    }

}
