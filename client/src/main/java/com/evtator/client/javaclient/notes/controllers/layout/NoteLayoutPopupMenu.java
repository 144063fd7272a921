package com.evtator.client.javaclient.notes.controllers.layout;

import com.evtator.client.javaclient.notes.model.Note;

import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * Context menu of the note layer; it keeps the note it was opened on and the position of the
 * click, which the actions of its items read.
 */
public class NoteLayoutPopupMenu extends JPopupMenu {
    private Note note;
    /**
     * Kept as the given object, not a copy, so a caller that later moves this Point also moves the
     * position the item actions read.
     */
    private Point position;

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }
}
