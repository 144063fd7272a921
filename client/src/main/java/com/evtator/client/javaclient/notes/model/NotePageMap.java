package com.evtator.client.javaclient.notes.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Files notes in lists keyed by page number and keeps a running count; getPage must not change
 * while a note is filed, or it can no longer be found.
 */
final class NotePageMap {
    private int size = 0;
    private Map<Integer, List<Note>> notePageMap = new Hashtable<Integer, List<Note>>();

    public NotePageMap(List<Note> noteList) {
        for (Note note : noteList) {
            addNote(note);
        }
    }

    /**
     * Removes given note  
     * @param note the given note
     * @return may return true if the note could be removed
     */
    public boolean removeNote(Note note) {
        Integer pageIndex = note.getPage();
        List<Note> notes = this.notePageMap.get(pageIndex);
        // A missing page gets an empty list stored, so removing from an unknown page leaves an
        // empty entry behind.
        if (notes == null) {
            notes = new ArrayList<>();
            this.notePageMap.put(pageIndex, notes);
        }
        boolean removed = false;
        if (notes.remove(note)) {
            removed = true;
            this.size--;
        }
        return removed;
    }

    /**
     * Adds given note  
     * @param note the given note
     * @return may return true if the note could be add
     */
    public boolean addNote(Note note) {
        Integer pageIndex = note.getPage();
        List<Note> notes = this.notePageMap.get(pageIndex);
        if (notes == null) {
            notes = new ArrayList<Note>();
            this.notePageMap.put(pageIndex, notes);
        }
        // ArrayList.add always returns true, so the same note may be filed twice and counted
        // twice.
        if (notes.add(note)) {
            this.size++;
            return true;
        }
        return false;
    }

    /**
     * Moves a note to another page
     * @param note the given note
     * @param toPageIndex the pagenumber of the target note
     * @return might return true if the note was moved to a new page
     */
    public boolean moveNote(Note note, int toPageIndex) {
        if (note.getPage() == toPageIndex) { return true; }
        // A note not found on its current page is left unchanged and false is returned.
        if (!removeNote(note)) { return false; }
        int fromPageIndex = note.getPage();
        note.setPage( toPageIndex );
        // If adding fails, the note is put back on its original page.
        if (!addNote(note)) {
            note.setPage( fromPageIndex );
            addNote(note);
            return false;
        }
        return true;
    }

    /**
     * Get the size of this map
     * @return the size
     */
    public int size() {
        return this.size;
    }

    /**
     * Get the notes in this notemap
     * @return the list of notes
     */
    public List<Note> getNoteList() {
        List<Note> allNotes = new ArrayList<Note>();
        Collection<List<Note>> allNoteLists = this.notePageMap.values();
        for (List<Note> list : allNoteLists) {
            allNotes.addAll(list);
        }
        return allNotes;
    }

    /**
     * Gets the sorted note list
     * @return sorted list of notes
     */
    public List<Note> getNoteListSorted() {
        List<Note> allNotes = new ArrayList<Note>();
        Collection<List<Note>> allNoteLists = this.notePageMap.values();
        for (List<Note> list : allNoteLists) {
            allNotes.addAll(list);
        }
        Collections.sort(allNotes, new IndexComperator());
        return allNotes;
    }

    /**
     * Gets the subset of notes which belong to given pagenumber
     * @param pageIndex the given pagenumber
     * @return the subset of notes which belong to given pagenumber
     */
    public List<Note> getNotesForPage(Integer pageIndex) {
        // An unknown page yields a new empty list that is not stored; a known page returns the
        // live list, so changes to it alter the map.
        List<Note> notesOnPage = this.notePageMap.get(pageIndex);
        if (notesOnPage == null) {
            notesOnPage = new ArrayList<Note>();
        }
        return notesOnPage;
    }

    private class IndexComperator implements Comparator<Note> {

        @Override
        public int compare(Note o1, Note o2) {
            int n1 = o1.getIndex();
            int n2 = o2.getIndex();
            if (n1 > n2) { return 1; }
            if (n1 < n2) { return -1; }
            return 0;
        }
    }
}
