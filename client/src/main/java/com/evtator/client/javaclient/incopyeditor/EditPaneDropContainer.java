/*
 * Adapts a StructureEditPane to DropContainer. While a drag moves over the pane, handleDrag places
 * the caret at the model position under the pointer where the pane's transfer handler accepts the
 * data. It remembers the selection that existed before the first move. handleDrop imports the data
 * at the pointer when accepted and otherwise puts that earlier selection back.
 */
package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.StructuredTextTransferHandler;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DropContainer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;

import javax.swing.JComponent;

public class EditPaneDropContainer implements DropContainer
{
    private final StructureEditPane editPane;
    private final StructuredTextTransferHandler transferHandler;
    /**
     * -1 in both saved fields means no selection is currently saved.
     */
    private int savedSelectionStart = -1;
    private int savedSelectionEnd = -1;
    private boolean dragActive;
    
    public EditPaneDropContainer(StructureEditPane editPane)
    {
        this.editPane = editPane;
        // The pane's transfer handler must be a StructuredTextTransferHandler; otherwise this cast
        // throws.
        this.transferHandler = (StructuredTextTransferHandler)(Object)editPane.getTransferHandler();
    }
    
    @Override
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers)
    {
        int loc = editPane.viewToModel(new Point(x, y));
        if (transferHandler.canImport(editPane, transferable, loc, loc))
        {
            // After a successful import, the saved selection is discarded rather than restored,
            // and the document structure is validated afterwards.
            transferHandler.importData(editPane, transferable);
            this.savedSelectionEnd = -1;
            this.savedSelectionStart = -1;
            editPane.validateDocStructure();     
            return true;
        }
        else
        {
            // A rejected drop puts back the selection saved during the drag.
            restoreSelection();
        }
        return false;
    }

    @Override
    public JComponent getComponent()
    {
        return editPane;
    }

    @Override
    public Point getActualDropLocation(Transferable transferable,
            Rectangle dragBounds, Point dragLocation)
    {
        return null; 
    }

    @Override
    public void handleDrag(int x, int y)
    {
        // Negative coordinates are treated as the pointer leaving. The drag flag is reset, the
        // caret is shown again and DragExit is fired, but the saved selection is not restored
        // here.
        if (x >= 0 && y >= 0)
        {
            // dragActive makes DragEnter fire only once per entry, not on every move.
            if (!dragActive)
            {
                dragActive = true;
                editPane.observable.fireEvent(new StructureEditPane.DragEnter());
            }
            int loc = editPane.viewToModel(new Point(x, y));
            if (loc >= 0 && transferHandler.canImport(editPane, DnDContext.getReceivedTransferable(), loc, loc))
            {
                // The selection is saved only on the first accepted move. For example, with 5–12
                // selected, dragging over positions 30 and then 40 leaves 5 and 12 saved while the
                // caret moves to 40.
                if (savedSelectionStart < 0 && savedSelectionEnd < 0)
                {
                    savedSelectionStart = editPane.getSelectionStart();
                    savedSelectionEnd = editPane.getSelectionEnd();
                }
                editPane.select(loc, loc);
                editPane.getCaret().setVisible(true);
                editPane.requestFocus();
                // ACTION_COPY is reported where the data can be imported, and -1 elsewhere.
                DnDContext.setCurrentDragAction(DnDConstants.ACTION_COPY);
            }
            else
            {
                DnDContext.setCurrentDragAction(-1);
                editPane.getCaret().setVisible(false);
            }
        }
        else
        {
            dragActive = false;
            editPane.getCaret().setVisible(true);
            editPane.observable.fireEvent(new StructureEditPane.DragExit());
        }
    }

    public void restoreSelection()
    {
        // Restores only when a selection was saved, then resets both fields, so a second call does
        // nothing.
        if (savedSelectionStart >= 0 && savedSelectionEnd >= 0)
        {
           editPane.select(savedSelectionStart, savedSelectionEnd);
           savedSelectionEnd = -1;
           savedSelectionStart = -1;
        }
    }
}
