package com.evtator.client.javaclient.notes.view.layout;

import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.support.applet.util.Pair;

import java.awt.Point;

/**
 * Wrapper for a note. It stores the relative coordinates of a note on the screen.
 *
 */
public final class LocalNote
{

    /**
     * These are screen pixel coordinates in the painter; page coordinates are computed only when a
     * drag is committed.
     */
    private Point relativeCoordinates;
    private Note note;
    private Pair<Integer, Integer> dragOffset;

    /**
     * @param relativeCoordinates position of the note on the screen
     * @param note note object
     */
    public LocalNote( Point relativeCoordinates, Note note )
    {
        this.relativeCoordinates = relativeCoordinates;
        this.note = note;
    }


    /**
     * The drag offset is the distance from the cursor to the note origin at grab time, so the note
     * keeps its grip point while moving.
     */
    public LocalNote( Point relativeCoordinates, Note note, Pair<Integer, Integer> dragOffset )
    {
        this( relativeCoordinates, note );
        this.dragOffset = dragOffset;
    }


    /**
     * @param coordinates new position on the screen
     */
    public void setRelativeCoordinates( Point coordinates )
    {
        relativeCoordinates = coordinates;
    }


    public Point getRelativeCoordinates()
    {
        return relativeCoordinates;
    }


    public Note getNote()
    {
        return note;
    }


    public Pair<Integer, Integer> getDragOffset()
    {
        // The offset is null unless the three-argument constructor was used.
        return dragOffset;
    }


}
