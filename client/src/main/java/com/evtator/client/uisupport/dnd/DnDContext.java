package com.evtator.client.uisupport.dnd;

import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Static holder for the state of one drag and drop session, shared across all windows. There is no
 * synchronization, so it is used only from the event thread.
 */
public class DnDContext
{
    private static Logger logger = Logger.getLogger( DnDContext.class.getName() );

    private static DragSourceInfo dragSourceInfo;
    private static int modifiers = 0;
    private static Transferable receivedTransferable;
    /**
     * Windows are held weakly so that registration does not keep closed windows alive; cleared
     * entries are removed lazily by cleanDnDWindowList.
     */
    private static List<Reference<Window>> dndWindows = new ArrayList<Reference<Window>>();
    private static Integer currentDragAction;


    /**
     * Clears the context of a completed drag and drop session
     */
    public static void clear()
    {
        // The modifiers and the current drag action are not reset here; finishDnDOperation resets
        // the modifiers.
        dragSourceInfo = null;
        receivedTransferable = null;
        AppletUtil.currentTransferable = null;
    }

    /**
     * Adds a top level frame to the list of drag and drop windows
     * @param window
     */
    static void addDnDWindow( Window window )
    {
        // Stale entries are removed first, so a window with the same identity is found only while
        // it is still alive. Duplicates are ignored.
        cleanDnDWindowList();
        for ( Reference<Window> dndWindow : dndWindows )
        {
            if ( dndWindow.get() == window )    // already added
            {
                return;
            }
        }
        dndWindows.add( new WeakReference<Window>( window ) );
    }

    /**
     * Removes a top level frame from the list of drag and drop windows
     * @param frame
     */
    static void removeDnDWindow( Window frame )
    {
        // A drag started from this window is dropped before the window is unregistered, so the
        // context does not keep a source whose window is gone.
        checkRemoveCurrentDragSourceInfo( frame );
        cleanDnDWindowList();
        for ( int i=0; i<dndWindows.size(); i++ )
        {
            if ( dndWindows.get( i ).get() == frame )
            {
                dndWindows.remove( i );
                return;
            }
        }
    }

    /**
     * Checks if the passed in Window is a registered drag and drop window
     * @param window the Window to check
     * @return true for a DnD Window
     */
    static boolean isDnDWindow( Window window )
    {
        cleanDnDWindowList();
        for ( Reference<Window> dndWindow : dndWindows )
        {
            if ( dndWindow.get() == window )    // found
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the current dragged items are initiated from the passed in Window;
     * in that case the current drag source info is removed.
     * @param removedFrame
     */
    private static void checkRemoveCurrentDragSourceInfo( Window removedFrame )
    {
        if ( dragSourceInfo != null )
        {
            if ( dragSourceInfo.getDragOrigin() != null )
            {
                JComponent c = dragSourceInfo.getDragOrigin().getComponent();
                if ( c != null )
                {
                    if ( SwingUtilities.getWindowAncestor( c ) == removedFrame )
                    {
                        dragSourceInfo = null;
                    }
                }
            }
        }
    }

    /**
     * Makes a cleanup removing stale references to windows.
     */
    private static void cleanDnDWindowList()
    {
        // Iterates backwards so that a removal does not shift indices that have not been visited
        // yet.
        for ( int i=dndWindows.size()-1; i>=0; i-- )
        {
            if ( dndWindows.get( i ).get() == null )   // this Window has been garbage collected
            {
                dndWindows.remove( i );
            }
        }
    }

   /**
    * Sets all drag and drop windows active or inactive by activating or deactivating
    * their DnDGlassPane.
    * @param isActive true for active DnD Windows
    */
    static void setDnDWindowsActive( boolean isActive )
    {
        logger.fine( "setDnDWindowsActive: " + isActive );

        cleanDnDWindowList();

        for ( int i=0; i<dndWindows.size(); i++ )
        {
            Window window = dndWindows.get( i ).get();
            if ( window == null )
            {
                continue;
            }
            Component glassPane = null;
            if ( window instanceof JFrame )
            {
                glassPane = ((JFrame)window).getGlassPane();
            }
            else if ( window instanceof JDialog )
            {
                glassPane = ((JDialog)window).getGlassPane();
            }
            if ( glassPane instanceof DnDGlassPane )
            {
                ((DnDGlassPane)glassPane).setActive( isActive );
            }
        }
    }

    public static void setDragSourceInfo( DragSourceInfo _dragSourceInfo )
    {
        dragSourceInfo = _dragSourceInfo;
    }

    public static DragSourceInfo getDragSourceInfo()
    {
        return dragSourceInfo;
    }

    public static Image getDragImage()
    {
        if ( dragSourceInfo == null )
        {
            return null;
        }
        else
        {
            return dragSourceInfo.getDragImage();
        }
    }

    public static Point getDragImageOffset()
    {
        if ( dragSourceInfo == null )
        {
            return null;
        }
        else if ( dragSourceInfo.getDragImageOffset() == null )
        {
            // A missing offset is reported as (0,0) when a drag is in progress; null means there
            // is no drag.
            return new Point( 0, 0 );
        }
        else
        {
            return dragSourceInfo.getDragImageOffset();
        }
    }

    public static Transferable getTransferable()
    {
        if ( dragSourceInfo == null )
        {
            return null;
        }
        else
        {
            return dragSourceInfo.getTransferable();
        }
    }

    public static Object[] getDraggedItems()
    {
        if ( dragSourceInfo == null )
        {
            return null;
        }
        else
        {
            return dragSourceInfo.getDraggedItems();
        }
    }

    public static DragItemContainer getDragOrigin()
    {
        if ( dragSourceInfo == null )
        {
            return null;
        }
        else
        {
            return dragSourceInfo.getDragOrigin();
        }
    }

    public static boolean isActive()
    {
        return ( dragSourceInfo != null && dragSourceInfo.isActive() );
    }

    static void setModifiers( int _modifiers )
    {
        modifiers = _modifiers;
    }

    static void finishDnDOperation( boolean success )
    {
        if ( dragSourceInfo != null )
        {
            dragSourceInfo.dndOperationFinished( success );
        }
        // Modifiers are reset even when there is no drag source info.
        setModifiers( 0 );
    }

    public static int getModifiers()
    {
        return modifiers;
    }

   /**
    * Sets the current drag and drop location on the glass panes of all current drag and drop windows,
    * converted into the coordinate system of each glass pane.
    * @param location the new drag and drop location, or null to clear it
    * @param currentDnDGlassPane the glass pane in whose coordinate system the location is given
    */
    public static void setDragLocation( Point location, DnDGlassPane currentDnDGlassPane )
    {
        // The location is converted to screen coordinates and then back into each glass pane's
        // coordinates. Example: with the point at screen (500,300) and a pane origin at screen
        // (400,200), that pane gets (100,100).
        Point globalLocation = null;
        if ( location != null )
        {
            globalLocation = new Point( location );
            SwingUtilities.convertPointToScreen( globalLocation, currentDnDGlassPane );
        }
        // The list is not cleaned here, so a cleared reference yields a null window; it matches
        // neither instanceof test and is skipped.
        for ( Reference<Window> windowRef : dndWindows )
        {
            Window window = windowRef.get();

            Component glassPane = null;
            if ( window instanceof JFrame )
            {
                glassPane = ((JFrame)window).getGlassPane();
            }
            else if ( window instanceof JDialog )
            {
                glassPane = ((JDialog)window).getGlassPane();
            }
            if ( glassPane instanceof DnDGlassPane )
            {
                DnDGlassPane dndGlassPane = (DnDGlassPane)glassPane;
                if ( globalLocation != null )
                {
                    Point p = new Point( 0, 0 );
                    SwingUtilities.convertPointToScreen( p, dndGlassPane );
                    Point p2 = new Point( globalLocation.x - p.x, globalLocation.y - p.y );
                    dndGlassPane.setDragLocation( p2 );
                }
                else
                {
                    dndGlassPane.setDragLocation( null );
                }
            }
        }
    }

    public static Transferable getReceivedTransferable()
    {
        return receivedTransferable;
    }

    public static void setReceivedTransferable( Transferable receivedTransferable )
    {
        DnDContext.receivedTransferable = receivedTransferable;
        // Also set in AppletUtil so that both stay in step; clear() resets both as well.
        AppletUtil.currentTransferable = receivedTransferable;
    }

    public static void setCurrentDragAction( Integer action )
    {
        currentDragAction = action;
    }

    public static Integer getCurrentDragAction()
    {
        return currentDragAction;
    }

}
