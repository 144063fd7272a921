/*
 * Tracks which notes are selected and notifies registered listeners when the selection changes.
 * Membership is tested with isEqualNote, so a different Note object with the same first-item
 * ItemId counts as already selected, while removal goes through List.remove. Several mutators take
 * a flag that suppresses notification, which lets batch calls such as addNoteList notify only
 * once.
 */
package com.evtator.client.javaclient.notes.model;

import com.evtator.client.javaclient.notes.controllers.selection.NoteSelectionModelListener;
import com.evtator.client.javaclient.notes.controllers.selection.NoteSelectionModelListenerImp;
import com.evtator.client.javaclient.notes.view.NoteSelectionFrameListener;
import com.evtator.client.javaclient.notes.view.layout.NoteSelectionFrame;

import java.util.ArrayList;
import java.util.List;

public class NoteSelectionModel implements NoteSelectionFrameListener {

    private List<Note> selectedNotesList = new ArrayList<Note>();

    private List<NoteSelectionModelListener> selectionModelListeners;

    private NoteSelectionFrame noteSelectionFrame;

    public NoteSelectionModel(NoteSelectionFrame nsFrame) {
        this.selectionModelListeners = new ArrayList<NoteSelectionModelListener>();
        this.noteSelectionFrame = nsFrame;
    }

    public int size() {
        return selectedNotesList.size();
    }

    /**
     * Notifies listeners whenever the note is added; a duplicate leaves both the list and the
     * listeners untouched.
     */
    public boolean addNote(Note note) {
        if (!isSelected(note)) {
            selectedNotesList.add(note);
            notifyListeners();
            return true;
        }
        return false;
    }

    public boolean addNote(Note note, boolean doNotifyListeners) {
        if (!isSelected(note)) {
            selectedNotesList.add(note);
            if (doNotifyListeners) {
                notifyListeners();
            }
            return true;
        }
        return false;
    }

    /**
     * Clears all selected notes and adds the given note
     * @param note the note to select
     * @param doNotifyListeners whether listeners are notified about the added note
     * @return true if the note was added
     */
    public boolean addNoteClearSelectionBefore(Note note, boolean doNotifyListeners) {
        // clear notifies unconditionally, so with the flag set listeners hear twice: once for the
        // empty selection and once for the new note.
        clear();
        return addNote(note, doNotifyListeners);
    }

    /**
     * Duplicates are skipped silently, and a single notification follows even when nothing was
     * added.
     */
    public void addNoteList(List<Note> selectedNotes) {

        for (Note note : selectedNotes) {
            addNote(note, false);
        }
        notifyListeners();
    }

    public boolean removeNote(Note note, boolean doNotifyListeners) {
        // Note does not override equals, so this removes by object identity.
        boolean b = selectedNotesList.remove(note);
        if (b && doNotifyListeners) {
            notifyListeners();
        }
        return b;
    }

    /**
     * Toggles the note: adds it if it is not selected, otherwise removes it, notifying in either
     * case when the list changes. A null note is ignored.
     */
    public void addRemoveNote(Note selectedNote) {
        if (selectedNote == null) { return; }
        if (!addNote(selectedNote, true)) {
            removeNote(selectedNote, true);
        }
    }

    public void clear() {
        selectedNotesList.clear();
        notifyListeners();
    }

    public void addListener(NoteSelectionModelListener nsmListener) {
        selectionModelListeners.add(nsmListener);
    }

    private void notifyListeners() {
        for (NoteSelectionModelListener listener : selectionModelListeners) {
            listener.noteSelectionModelChanged();
        }
    }

    /**
     * Returns the live list; changing it directly sends no notification.
     */
    public List<Note> getSelectedNotes() {
        return selectedNotesList;
    }

    @Override
    public void selectionFrameChanged() {
    }

    /**
     * A selected note with a null or empty item list, or an empty wanted note, logs SEVERE and
     * does not match.
     */
    public boolean isSelected(Note wantedNote) {
        for (Note note : selectedNotesList) {
            if (note.isEqualNote(wantedNote)) { return true; }
        }
        return false;
    }

    public void fireSelectionModelChanged() {
        notifyListeners();
    }

    public List<NoteSelectionModelListener> removeListeners() {
        return this.selectionModelListeners;

    }

    public void addListeners(List<NoteSelectionModelListenerImp> listeners) {
        selectionModelListeners.addAll(listeners);
    }

}
