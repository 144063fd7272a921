/*
 * Passes drag-source events on to the static DnDContext state: it records the gesture modifiers,
 * sets the cursor from the drop action, and when the drag ends it turns off the glass panes of the
 * DnD windows and tells the current DragSourceInfo whether the drop succeeded.
 */
package com.evtator.client.uisupport.dnd;

import com.evtator.client.support.applet.AppEnvironment;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

public class DefaultDragSourceListener implements DragSourceListener
{

    @Override
    public void dragEnter( DragSourceDragEvent dsde )
    {
        // On Macintosh the modifiers are not recorded here; only dropActionChanged records them.
        if (!AppEnvironment.isMacintosh())
        {
            // The old-style and extended modifier masks are ORed into one int, so
            // DnDContext.getModifiers carries bits from both.
            DnDContext.setModifiers( dsde.getGestureModifiers() | dsde.getGestureModifiersEx() );
        }

        // Set cursor shape for drop actions
        DragSourceContext context = dsde.getDragSourceContext();
        int dropAction = dsde.getDropAction();
        // Copy is tested first, so ACTION_COPY_OR_MOVE gets the copy cursor.
        if ( (dropAction & DnDConstants.ACTION_COPY) != 0 )
        {
            context.setCursor( DragSource.DefaultCopyDrop );
        }
        else if ( (dropAction & DnDConstants.ACTION_MOVE) != 0 )
        {
            context.setCursor(DragSource.DefaultMoveDrop);
        }
        else
        {
            context.setCursor(DragSource.DefaultCopyNoDrop);
        }
    }

    @Override
    public void dragOver( DragSourceDragEvent dsde )
    {
        if (!AppEnvironment.isMacintosh())
        {
            DnDContext.setModifiers( dsde.getGestureModifiers() | dsde.getGestureModifiersEx() );
        }
    }

    @Override
    public void dropActionChanged( DragSourceDragEvent dsde )
    {
        DnDContext.setModifiers( dsde.getGestureModifiers() | dsde.getGestureModifiersEx() );
    }

    @Override
    public void dragDropEnd( DragSourceDropEvent dsde )
    {
        DnDContext.setDnDWindowsActive( false );

        // When the drag source info is null, the windows are still turned off.
        DragSourceInfo dsi = DnDContext.getDragSourceInfo();
        if (dsi != null)
        {
            dsi.dndOperationFinished( dsde.getDropSuccess() );    // inform source, that the DnD operation has finished
        }
    }

    @Override
    public void dragExit( DragSourceEvent dse )
    {
    }
}
