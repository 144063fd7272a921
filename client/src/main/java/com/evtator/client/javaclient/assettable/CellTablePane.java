package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.util.RestoreManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Lays out fixed-size cells in a grid (or one horizontal row when useSingleRow is set) and paints
 * only the rows and cells that meet the clip; it is also the drag source and drop target for those
 * cells.
 */
public class CellTablePane extends JComponent implements DragItemContainer
{
    private Color cellSelectionBackground;
    private Color cellSelectionForeground;
    private Color cellBackground;
    private Color cellForeground;

    private final AssetTableModel model;
    private final AssetViewer assetViewer;
    private final DockableComponent dockableComponent;
    private final AssetViewerDropHandler dropHandler;

    private int cellWidth;
    private int cellHeight;
    private int gap;
    private final boolean useSingleRow;

    private int cellsPerRow;
    private Cell[] cells;
    private Dimension size;
    private Rectangle cueRectangle;
    private RestoreManager restoreManager;

    private final Color cueRectangleColor = Colors.getForeground();
    
    public CellTablePane( AssetTableModel model,
                          AssetViewerEventHandler assetViewerEventHandlerOpt,
                          AssetViewer assetViewer,
                          DockableComponent d,
                          AssetViewerDropHandler dh,
                          boolean useSingleRow )
    {
        this.model = model;
        this.assetViewer = assetViewer;
        this.dockableComponent = d;
        this.dropHandler = dh;
        this.useSingleRow = useSingleRow;
        
        setupColors();
        
        addMouseListener( new CellTablePaneMouseListener( this, assetViewerEventHandlerOpt ) );
        addComponentListener( new CellTablePaneResizeListener() );
        restoreManager = new RestoreManager( this );
        ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
        toolTipManager.registerComponent( this );
        
        DnDUtil.createDragGestureRecognizer( this );
        setFocusable( true );
        setBackground( Colors.getInfoPanelBackground() );
    }
    
    public AssetTableModel getModel()
    {
        return model;
    }
    
    public Color getCellSelectionBackground()
    {
        return cellSelectionBackground;
    }

    public Color getCellSelectionForeground()
    {
        return cellSelectionForeground;
    }

    public Color getCellBackground()
    {
        return cellBackground;
    }

    public Color getCellForeground()
    {
        return cellForeground;
    }

    public int getCellWidth()
    {
        return cellWidth;
    }

    public int getCellHeight()
    {
        return cellHeight;
    }

    public int getGap()
    {
        return gap;
    }
    
    /**
     * Takes effect only at the next calcLayout, for example through setCells.
     */
    public void setup( int cellWidth, int cellHeight, int gap )
    {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.gap = gap;
    }
    
    /**
     * Layout is recomputed before revalidate so getPreferredSize already reports the new content
     * size.
     */
    public void setCells( Cell[] cells )
    {
        this.cells = cells;
        
        calcLayout();
        
        revalidate();
        repaint();
    }
    
    /**
     * Calcs the size corresponding to the current content.
     */
    public void calcLayout()
    {
        // With no cells the preferred size is 0x0 and cellsPerRow keeps its previous value.
        if( cells == null )
        {
            size = new Dimension( 0, 0 );
            return;
        }

        // Grid mode needs a parent here; calcLayout throws if the pane has not been added to a
        // container yet.
        int width = ( !useSingleRow ) ? getParent().getWidth() : 0;
        // In grid mode, columns are the parent width divided by cell pitch, with at least 1; e.g.
        // width 500, cellWidth 100, gap 10 gives 500/110 = 4 columns. In single-row mode every
        // cell shares one row, and the max with 1 keeps later divisions by cellsPerRow safe when
        // the array is empty.
        cellsPerRow = ( useSingleRow ) ? Math.max( cells.length, 1 ) : Math.max( 1, width / ( cellWidth + gap ) );

        int rowCount = 0;
        int i = 0;
        // Each pass through the outer loop places one row, so rowCount ends as ceil(cells.length /
        // cellsPerRow), and is 0 for an empty array.
        for( int y = gap; i < cells.length; y += ( cellHeight + gap ) )
        {
            rowCount++;
            int x = gap;
            for( int j = 0; j < cellsPerRow && i < cells.length; j++ )
            {
                cells[i++].setBounds( x, y, cellWidth, cellHeight );
                x += cellWidth + gap;
            }
            // In single-row mode width starts at 0 and takes the right edge of the row plus a
            // trailing gap.
            if( useSingleRow )
                width += x + gap;
        }
        
        // Leading gap plus one cell height and gap per row; e.g. 3 rows of 80 with gap 10 give 10
        // + 3*90 = 280.
        int height = gap + rowCount * ( cellHeight + gap );
        size = new Dimension( width, height );
    }
    
    public void paint( Graphics g )
    {
        Rectangle clipBounds = g.getClipBounds();
        if( clipBounds == null )
        {
            clipBounds = getBounds();
        }
        
        // The background is not filled when printing, so the page stays unpainted behind the
        // cells.
        if( !PrintUtil.isPrinting( g ) )
        {
            g.setColor( getBackground() );
            g.fillRect( 0, 0, getWidth(), getHeight() );
        }
        
        if( cells == null )
            return;

        // Ceiling division, using the same cellsPerRow that calcLayout used to place the cells.
        int rowCount = ( cells.length + cellsPerRow - 1 ) / cellsPerRow;
        int rowY = gap;
        for( int i = 0; i < rowCount; i++ )
        {
            // A row is painted if its vertical span touches the clip; the edges are inclusive, so
            // a row that only touches the clip border is still painted.
            if( ( clipBounds == null ) || ( rowY + cellHeight >= clipBounds.y ) && ( rowY <= clipBounds.y + clipBounds.height ) )
            {
                paintRow( g, i, clipBounds );
            }
            rowY += ( cellHeight + gap );
        }

        if( cueRectangle != null )
        {
            g.setColor( cueRectangleColor );
            // Two nested 1-pixel outlines give a 2-pixel drop cue drawn inside the cue rectangle's
            // bounds.
            g.drawRect( cueRectangle.x, cueRectangle.y, cueRectangle.width - 1, cueRectangle.height - 1 );
            g.drawRect( cueRectangle.x + 1, cueRectangle.y + 1, cueRectangle.width - 3, cueRectangle.height - 3 );
        }
    }
    
    /**
     * Paints the cells of one row, skipping cells that lie horizontally outside the clip; the last
     * row may hold fewer than cellsPerRow cells.
     */
    public void paintRow( Graphics g, int row, Rectangle clipBounds )
    {
        int cellIndex = row * cellsPerRow;
        for( int i = 0; (i < cellsPerRow) && (cellIndex + i < cells.length); i++ )
        {
            Rectangle b = cells[cellIndex + i].getBounds();
            int cellX = b.x;
            int cellW = b.width;
            if( (clipBounds == null) || (cellX + cellW >= clipBounds.x) && (cellX <= clipBounds.x + clipBounds.width) )
            {
                cells[cellIndex + i].paint( g );
            }
        }
    }
    
    public boolean hasCells()
    {
        return cells != null;
    }

    /**
     * Throws if setCells has not been given an array; call hasCells first.
     */
    public int getCellCount()
    {
        return cells.length;
    }
    
    public int getCellsPerRow()
    {
        return cellsPerRow;
    }

    /**
     * Finds row and column by integer division on the cell pitch, then checks the cell bounds, so
     * a point in a gap returns -1. Expects cells to be non-null.
     */
    public int getCellIndexAt( int x, int y )
    {
        // A point in the leading gap still divides into row or column 0; the bounds check below
        // rejects it.
        int row = y / ( cellHeight + gap );
        int col = x / ( cellWidth + gap );
        int index = row * cellsPerRow + col;
        if( (index < 0) || (index >= cells.length) )
            return -1;
        Rectangle b = cells[index].getBounds();
        if( x < b.x || x > b.x + b.width || y < b.y || y > b.y + b.height )
            return -1;
        return index;
    }

    public Cell getCellAt( int x, int y )
    {
        int index = getCellIndexAt( x, y );
        if( index < 0 )
            return null;
        else
            return cells[index];
    }
    
    public Cell getCell( int index )
    {
        if( (cells == null) || (index < 0) || (index >= cells.length) )
        {
            return null;
        }
        else
        {
            return cells[index];
        }
    }
    
    /**
     * Compares by identity, not equals; null and unknown cells give -1.
     */
    public int indexOf( Cell cell )
    {
        if( cell == null )
            return -1;
        for( int i = 0; i < cells.length; i++ )
        {
            if( cells[i] == cell )
                return i;
        }
        return -1;
    }
    
    public Cell getCell( AssetTreeNode node )
    {
        if( cells == null )
            return null;
        
        for( int i = 0; i < cells.length; i++ )
        {
            if( cells[i].getAssetTreeNode() == node )
                return cells[i];
        }
        return null;
    }

    /**
     * Minimum, preferred and maximum are all the same, so a layout manager cannot stretch or
     * shrink the pane.
     */
    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }
    
    /**
     * The size is computed lazily on first request and otherwise cached until calcLayout runs
     * again.
     */
    public Dimension getPreferredSize()
    {
        if( size == null )
            calcLayout();
        return size;
    }
    
    /**
     * A size different from the computed one is not applied; doLayout runs instead. Only a size
     * equal to the computed one reaches super.setSize.
     */
    public void setSize( Dimension d )
    {
        if( !d.equals( size ) )
        {
            doLayout();
        }
        else
        {
            super.setSize( d );
        }
        
        revalidate();
        repaint();
    }

    public String getToolTipText( MouseEvent event )
    {
        Cell cell = getCellAt( event.getX(), event.getY() );
        // The tooltip shows the asset name only for cells drawn too small to show it themselves.
        if( cell != null && cell.getAssetTreeNode().getAssetRef() != null && cell.isTooSmall )
        {
            return cell.getAssetTreeNode().getAssetRef().getAsset().getName();
        }
        return null;
    }
    
    // DragItemContainer implementation
    
    /**
     * The component that handles drop location.
     *
     * @return the component
     */
    public JComponent getComponent()
    {
        return this;
    }

    /**
     * Returns the "transfer item" (gesture recognition) at the given location.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the item
     * @see #getItemBounds(Object)
     */
    public Cell getItemAt( int x, int y )
    {
        return getCellAt( x, y );
    }

    /**
     * Returns the bounds of a "transfer item".
     *
     * @param item the item
     * @return the bounds
     * @see #getItemAt(int,int)
     */
    public Rectangle getItemBounds( Object item )
    {
        if( !(item instanceof Cell) )
        {
            return null;
        }
        
        Cell cell = (Cell)item;
        return new Rectangle( cell.getBounds() );
    }

    /**
     * Some hints stay at the location of an item ({@code false}), others may be used for the
     * whole container with some additional insets ({@code true}).
     *
     * @return {@code true} if the drop hint can be drawn on the whole container when dragging
     * starts inside the container
     * @see #getItemBounds(Object)
     */
    public boolean useVisibleRectangleForDragImage()
    {
        return true;
    }

    /**
     * Handle "drop over".
     *
     * @param x the x coordinate of the drop position relative to the semi-transparent drop image
     * window usually at the shown drag cursor location
     * @param y the y coordinate of the drop position relative to the drop image
     * @see DragItemContainer#handleDrop(Transferable, int, int, int, int)
     */
    public void handleDrag( int x, int y )
    {
        // Negative x and y together mean the drag has left the pane, so the cue is cleared.
        if( x < 0 && y < 0 )
        {
            cueRectangle = null;
        }
        else
        {
            int index = getNodeIndexAt( x, y );
            // Over a cell, the cue frames that cell and the parent's hint is cleared with (-1,
            // -1). Elsewhere the parent handles the drag position.
            if( index >= 0 )
            {
                cueRectangle = getNodeBounds( index );
                DnDUtil.handleDragAtParent( this, -1, -1 );
            }
            else
            {
                cueRectangle = null;
                DnDUtil.handleDragAtParent( this, x, y );
            }
        }
        // Repaints the previous and new cue areas through the restore manager.
        restoreManager.restore( cueRectangle );
    }
    
    /**
     * Handle "drop".
     *
     * @param transferable the transfer data
     * @param x the x coordinate
     * @param y the y coordinate
     * @param action the drag/drop action from DnDConstants
     * @param modifiers the current modifiers
     * @see java.awt.dnd.DnDConstants
     */
    public boolean handleDrop( Transferable transferable, int x, int y, int action, int modifiers )
    {
        int nodeIndex = getNodeIndexAt( x, y );
        AssetTreeNode node = getNode( nodeIndex );
        // A drop that misses every cell, or lands on a cell without a node, goes to the parent,
        // after the parent's drag hint is cleared.
        if( node == null )
        {
            // No cell hit: let the parent handle the drop
            DnDUtil.handleDragAtParent( this, -1, -1 );
            return DnDUtil.handleDropAtParent( this, transferable, x, y, action, modifiers );
        }
        else
        {
            handleDrop( transferable, node, modifiers );
            return true;
        }
    }

    /**
     * Returns the items to be dragged at the given drag gesture on the item given by
     * {@link #getItemAt(int, int)}: We do not need to provide all or the right items according
     * to the gesture since all selected objects should be dragged independent of the item
     * clicked.
     *
     * @param dragOrigin the drag origin in this diagram
     * @return the items or {@code null} if nothing can be dragged
     */
    public Object[] getDragItems( Point dragOrigin )
    {
        AssetTreeNode[] selectedAssetRefNodes = model.getAssetTreeState().getSelectedDataNodes();

        // On the Mac, a promised-files handler is registered before the drag so that files can be
        // dropped into the native file manager. Any failure is logged and the drag still goes
        // ahead.
        if ((AppEnvironment.isMacintosh() && selectedAssetRefNodes != null) && (selectedAssetRefNodes.length > 0)) {
            try {
                CocoaUtil.PromisedFilesDropHandler dropHandler = AbstractApplication.getInstance().getPromisedFilesDropHandler(assetViewer.getAssetSelection());
                if (dropHandler != null) {
                    CocoaUtil.setPromisedFilesDropHandler(dropHandler);
                }
            } catch (Throwable t) {
                CellTableViewer.logger.log(Level.SEVERE, "Could not set promised files drop handler", t);
            }
        }

        // All selected cells are dragged, whichever cell started the gesture.
        List<Cell> selectedCells = new ArrayList<>();
        for( int i = 0; i < cells.length; i++ )
        {
            if( model.getAssetTreeState().isSelected( (TreeNode)cells[i].getAssetTreeNode() ) )
            {
                selectedCells.add( cells[i] );
            }
        }
        Object[] items = new Object[selectedCells.size()];
        for( int i = 0; i < items.length; i++ )
        {
            items[i] = selectedCells.get( i );
        }
        return items;
    }

    /**
     * The transferable for the given items and custom gesture.
     *
     * @param items the items for which the transferable is created
     * @return the transferable, may be {@code null} if nothing can be dragged
     */
    public Transferable createTransferable( Object[] items )
    {
    	// The transferable holds the viewer's current asset selection; the items argument is not
    	// used.
    	return new AssetTransferable( dockableComponent, assetViewer.getAssetSelection() );
    }

    /**
     * Some hints stay at the location of an item ({@code false}), others may be used for the
     * whole container with some additional insets ({@code true}).
     *
     * @return {@code true} if the drop hint can be drawn on the whole container when dropping
     * @see #getActualDropLocation(Transferable, Rectangle, Point)
     */
    public boolean useActualDropLocationInDestination()
    {
        return false;
    }

    /**
     * Returns the actual drop location when an item is dropped on this container.
     *
     * @param transferable transferable shared to determine actual drop location.
     * @param sourceVisibleRectangleForAutoscrollAnimation the visible rectangle for autoscroll
     * animation related to the source component.
     * @param dragSourceAdjustedMousePoint the mouse point where autoscroll animation should be
     * applied on the source component.
     * @return the actual drop location when an item is dropped on this container
     * @see #useActualDropLocationInDestination()
     */
    public Point getActualDropLocation( Transferable transferable, Rectangle sourceVisibleRectangleForAutoscrollAnimation, Point dragSourceAdjustedMousePoint )
    {
        return null;
    }
    
    /**
     * Returns the custom drag gesture.
     *
     * @param dragOrigin the drag origin in this container
     * @return the custom drag source info
     */
    public DragSourceInfo getCustomDragSourceInfo( Point dragOrigin )
    {
        // use default
        return null;
    }
    
    public int getNodeIndexAt( int x, int y )
    {
        // Converts the point from this component to itself, so the coordinates come back
        // unchanged.
        Point p = SwingUtilities.convertPoint( this, x, y, this );
        Cell cell = getCellAt( p.x, p.y );
        return indexOf( cell );
    }

    public Rectangle getNodeBounds( int index )
    {
        if( index >= 0 && index < cells.length )
        {
            Cell cell = cells[index];
            return new Rectangle( cell.getBounds() );
        }
        else
            return null;
    }
    
    public AssetTreeNode getNode( int index )
    {
        if( index >= 0 && index < cells.length )
            return cells[index].getAssetTreeNode();
        else
            return null;
    }

    /**
     * Handle "drop".
     *
     * @param transferable the transfer data
     * @param node the target
     * @param modifiers the current modifiers
     */
    public void handleDrop( Transferable transferable, AssetTreeNode node, int modifiers )
    {
        // Nodes without an asset reference cannot take drops.
        if( node.getAssetRef() == null )
            return;
        
        try
        {
            if( dropHandler != null )
                dropHandler.handleDrop( transferable, node.getAssetRef(), null, modifiers, false, null );
        }
        catch( UserCancelledException ignored )
        {
        }
    }
    
    public void updateUI()
    {
        super.updateUI();
        // Colors are fetched again after a look-and-feel change, so the cell colors follow the new
        // theme.
        setupColors();
    }
    
    private void setupColors()
    {
        cellSelectionBackground = Colors.getListSelectionBackground();
        cellSelectionForeground = Colors.getListSelectionForeground();
        cellBackground = Colors.getBackground( 1 );
        cellForeground = Colors.getForegroundColor( cellBackground );
    }
    
    /**
     * The selection colors switch to the inactive variants while the pane lacks focus. The pane is
     * not repainted here.
     */
    public void setFocused( boolean isFocused )
    {
        cellSelectionBackground = isFocused ? Colors.getListSelectionBackground() : Colors.getListSelectionBackgroundInactive();
        cellSelectionForeground = isFocused ? Colors.getListSelectionForeground() : Colors.getListSelectionForegroundInactive();
    }
}
