/*
 * Holds the notes currently being dragged as a mutable list: add appends them in call order, clear
 * empties it, and getDraggedNotes hands out that same list rather than a copy.
 */
package com.evtator.client.javaclient.notes.model;

import com.evtator.client.javaclient.notes.view.layout.LocalNote;

import java.util.ArrayList;
import java.util.List;

public class DragModel {

    private List<LocalNote> draggedNotes;

    public DragModel() {
        this.draggedNotes = new ArrayList<LocalNote>();
    }

    public List<LocalNote> getDraggedNotes() {
        return draggedNotes;
    }
    
    public void clear(){
        draggedNotes.clear();
    }
    
    public void add(LocalNote localNote){
        draggedNotes.add(localNote);
    }

}
