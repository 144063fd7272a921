/*
 * Shares the table's column model so header clicks and tooltips refer to the same columns the
 * table shows. A right-click or platform popup trigger opens a menu whose only item asks the
 * owning asset list component to reset the planning table columns. A left click on a sortable
 * column updates the planning model's sorting. This relies on each column identifier being the
 * ColumnDef that TableWidgetReader.setupColumns assigns.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/**
 * The Planning TreeTable Header.
 *
 *
 */
public class PlanningTreeTableHeader extends JTableHeader
{
    private PlanningTreeTable planningTreeTable;
    private JPopupMenu headerPopupMenu;


    /**
     * Constructs a new Planning TreeTable header.
     *
     * @param planningTreeTable The Planning TreeTable instance.
     */
    public PlanningTreeTableHeader( final PlanningTreeTable planningTreeTable )
    {
        this.planningTreeTable = planningTreeTable;
        // Using the table's own column model keeps columnAtPoint results aligned with the table's
        // view column order.
        setColumnModel( planningTreeTable.getColumnModel() );

        headerPopupMenu = new JPopupMenu();
        // reset columns
        JMenuItem headerResetMenuItem =
            new JMenuItem( AbstractUIApplication.getInstance().getApplicationSession().getLocalizedString(
                "planning-treetable-reset-columns" ) );
        headerResetMenuItem.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                planningTreeTable.getAssetListPlanningComponent().resetPlanningTreeTableColumns();
            }
        } );
        headerPopupMenu.add( headerResetMenuItem );

        addMouseListener( new MyMouseListener() );
    }


    @Override
    public String getToolTipText( MouseEvent e )
    {
        PlanningTreeModel planningTreeModel = planningTreeTable.getPlanningTableModel();

        int col = columnAtPoint( e.getPoint() );
        // Columns can be reordered in the view, so the view index is converted before asking the
        // model for its column definition.
        int modelCol = getTable().convertColumnIndexToModel( col );
        String retStr = "";

        // If the lookup fails for any reason, including a column with no tooltip, the empty string
        // is returned instead of throwing.
        try
        {
            retStr = planningTreeModel.getColumn( modelCol ).tooltip.getValue();
        }
        catch ( Exception e1 )
        {
            // no tooltip available for this column
        }

        return retStr;
    }



    private class MyMouseListener extends MouseAdapter
    {

        @Override
        public void mouseClicked( MouseEvent e )
        {
            // The popup check comes first and returns, so a right-click never changes the sort
            // order.
            if ( SwingUtilities.isRightMouseButton( e ) || MacUIUtilities.isPopupEvent( e ) )
            {
                UIUtilities.showPopupMenu( headerPopupMenu, PlanningTreeTableHeader.this, e.getX(), e.getY() );
                return;
            }

            PlanningTreeModel model = planningTreeTable.getPlanningTableModel();

            int column = columnAtPoint( e.getPoint() );
            // The identifier is read with the view index before that index is converted for the
            // model lookup below.
            ColumnDef columnDef = (ColumnDef)getColumnModel().getColumn( column ).getIdentifier();
            column = planningTreeTable.convertColumnIndexToModel( column );

            if ( !model.getColumn( column ).isSortable.getValue() ) {
                return;
            }

            String currentSortCol = model.getSortColumnKey();


            if ( columnDef != null ) {
                boolean currentIsAscending = model.isSortOrderAscending();

                // Clicking the current sort column flips its direction, for example ascending to
                // descending. Clicking another column sorts by that column's key and keeps the
                // current direction.
                if ( columnDef.key.getValue().equals( currentSortCol ) )
                    model.setSorting( currentSortCol, !currentIsAscending, true );
                else
                    model.setSorting( columnDef.key.getValue(), currentIsAscending, true );
            }
        }
    }
}
