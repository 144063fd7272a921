/*
 * Drives note dragging on the layout: dragged notes are held in the shared DragModel, moveNotes
 * moves their on-screen positions, and modifyDraggedNotes writes the final positions into the note
 * model as page-relative coordinates. Both cancelDraggedNotes and modifyDraggedNotes empty the
 * drag list, so each drag ends with a clean model.
 */
package com.evtator.client.javaclient.notes.view.layout;

import com.evtator.client.javaclient.notes.model.DragModel;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.support.applet.util.Pair;

import java.awt.Point;
import java.util.List;

/**
 * Handles drag and drop operations on layout panel
 */
public final class NoteDrag
{
    private NotePainter notePainter;
    private NoteModel noteModel;
    private DragModel dragModel;

    public NoteDrag( NoteModel noteModel, NotePainter notePainter, DragModel dragModel )
    {
        this.dragModel = dragModel;
        this.notePainter = notePainter;
        this.noteModel = noteModel;
    }

    /**
     * Subtracts the point at which the note was grabbed, so that point stays under the cursor. For
     * example, cursor (120, 80) with offset (20, 10) puts the note at (100, 70). Every dragged
     * note must carry a drag offset.
     */
    private Point offsetOnMove( Point pos, LocalNote aLocalNote )
    {
        Point correctedPos = new Point();
        int x1 = pos.x  - aLocalNote.getDragOffset().first;
        correctedPos.x = x1;

        int y1 = pos.y  - aLocalNote.getDragOffset().second;
        correctedPos.y = y1;

        return correctedPos;
    }

    /**
     * @return list of local notes that are being dragged
     */
    public List<LocalNote> getDraggedNotes()
    {
        return dragModel.getDraggedNotes();
    }


    public void cancelDraggedNotes()
    {
        dragModel.clear();
        notePainter.repaint();
    }

    /**
     * Sets the notes in the draglist persistant.
     * (Recalculates the page coordinates)
     *
     * @return the number of successfully modified notes
     */
    public int modifyDraggedNotes()
    {

        int numberOfModifiedNotes = 0;

        for( LocalNote localNote : dragModel.getDraggedNotes() )
        {
            // Finds the page under the note's top-left pixel position; -1 means the position lies
            // outside every page.
            int pageIndex = notePainter.getPageIndexAtPixelPos( localNote.getRelativeCoordinates().x, localNote.getRelativeCoordinates().y );

            if( pageIndex > -1 )
            {

                // Converts the pixel position into coordinates relative to that page, using the
                // page's bounds, its DPI and the painter's current scale.
                Pair<Double, Double> positionOnPage = ViewHelper.transformToPageBasedCoordinates( notePainter.getPageBounds( pageIndex ),
                                                                                                  localNote.getRelativeCoordinates(),
                                                                                                  notePainter.getDpiOfPage( pageIndex ),
                                                                                                  notePainter.getActualScaleFactor() );
                noteModel.updateNote( localNote.getNote(), pageIndex, positionOnPage.first, positionOnPage.second );
                ++numberOfModifiedNotes;
            }
            else
            {
                // A note dropped outside every page is not written to the model and is only
                // repainted.
                notePainter.repaint();
            }

        }
        // The drag list is cleared after the loop, whether or not any note was written.
        dragModel.clear();
        return numberOfModifiedNotes;
    }


    /**
     * moves all notes in drag list.
     * @param mousePosition current cursor position
     */
    public void moveNotes( Point mousePosition )
    {
        for( LocalNote aLocalNote : dragModel.getDraggedNotes() )
        {

            aLocalNote.setRelativeCoordinates( offsetOnMove( mousePosition, aLocalNote ) );

        }
        // All notes are moved first and then redrawn with a single repaint.
        notePainter.repaint();
    }

}
