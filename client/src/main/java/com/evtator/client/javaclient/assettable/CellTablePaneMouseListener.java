/*
 * Turns mouse presses and clicks on a CellTablePane into selection changes and calls on the
 * optional AssetViewerEventHandler. A popup-trigger press over a cell first makes that cell the
 * only selection if it was not already selected, then opens the context menu for every selected
 * node. A click with AltGr sends the selected nodes to the debug handler. A double click with
 * button 1 sends them to check-out instead. Plain clicks never change the selection here. When the
 * handler is null, the selection update still happens but no menu, debug or check-out call is
 * made.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.AssetTreeState;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class CellTablePaneMouseListener extends MouseAdapter
{
    private final CellTablePane pane;
    private final AssetViewerEventHandler assetViewerEventHandlerOpt;
    
    public CellTablePaneMouseListener( CellTablePane pane, AssetViewerEventHandler assetViewerEventHandlerOpt )
    {
        this.pane = pane;
        this.assetViewerEventHandlerOpt = assetViewerEventHandlerOpt;        
    }
    
    public void mousePressed( MouseEvent e )
    {
        // Focus is requested on every press, popup or not, so the pane receives keys after any
        // click on it.
        pane.requestFocus();
        
        if( UIUtilities.isPopupEvent( e ) )
        {
            AssetTableModel model = pane.getModel();
            Cell cell = pane.getCellAt( e.getPoint().x, e.getPoint().y );
            if( cell != null )
            {
                AssetTreeState treeState = model.getAssetTreeState();
                AssetTreeNode node = cell.getAssetTreeNode();
                // Right-clicking a cell that is already selected keeps the whole selection, so the
                // menu acts on all selected nodes. Only a cell outside the selection replaces it
                // with that single node.
                if( !treeState.isSelected( (TreeNode)node ) )
                {
                    treeState.clearSelection();
                    treeState.setSelectedState( (TreeNode)node, true );
                    pane.repaint();
                    // The tree state is changed first and then pushed to the model, so the asset
                    // selection seen by the menu matches the new highlight.
                    model.updateAssetSelection();
                }
                
                if( assetViewerEventHandlerOpt != null )
                {
                    // The coordinates come from the event and the component comes from
                    // e.getComponent(), so both are in the same coordinate space.
                    assetViewerEventHandlerOpt.showContextMenu( e.getComponent(), model.getAssetTreeState().getSelectedNodes(), e.getX(), e.getY() );
                }
            }
        }
    }
    
    public void mouseClicked( MouseEvent e )
    {
        AssetTableModel model = pane.getModel();
        int modifiers = e.getModifiers();
        // AltGr is tested before the double-click case, so an AltGr double click goes to debug and
        // never checks anything out.
        if( (modifiers & InputEvent.ALT_GRAPH_MASK) == InputEvent.ALT_GRAPH_MASK )
        {
            if( assetViewerEventHandlerOpt != null )
            {
                assetViewerEventHandlerOpt.debugSelectedAssets( model.getAssetTreeState().getSelectedNodes(), modifiers );
            }
        }
        else
        {
            boolean button1 = (modifiers & InputEvent.BUTTON1_MASK) != 0;
            int clickCount = e.getClickCount();
            // The count must be exactly 2: a third rapid click reports 3 and does nothing, and it
            // acts on the current selection rather than on the cell under the pointer.
            if( (clickCount == 2) && button1 )
            {
                if( assetViewerEventHandlerOpt != null )
                {
                    assetViewerEventHandlerOpt.checkOutSelectedAssets( model.getAssetTreeState().getSelectedNodes(), modifiers );
                }
            }
        }
    }
}
