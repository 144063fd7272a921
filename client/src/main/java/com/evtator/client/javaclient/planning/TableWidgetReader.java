package com.evtator.client.javaclient.planning;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AssetTableHeaderIcons;
import com.evtator.client.support.assetquery.CellData;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.uisupport.util.SortedTableHeaderRendererFactory;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ErrorHandler;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

/**
 * Reads a planning table widget definition from the dialog definition.
 *
 *
 */
public class TableWidgetReader
{
    private static final Logger logger = Logger.getLogger( TableWidgetReader.class.getName() );

    // xml for client window preferences
    private AXml preferenceXml;

    // table definition
    private TableDef tableDef;


    /**
     * Constructs a new table widget reader
     * @param appSession The application session.
     * @param preferenceXml The gui preferences xml for that widget.
     * @param key The key of the widget from the dialog definition.
     */
    public TableWidgetReader( ApplicationSession appSession, AXml preferenceXml, String key )
    {
        logger.finer( "TableWidgetDefinitionReader key=" + key );

        this.preferenceXml = preferenceXml;

        AXml dialogXml = appSession.getDialogDefinitionXml();
        // Without a dialog definition tableDef stays null. createPlanningTable, setupPlanningTable
        // and getColumns would then fail with a NullPointerException.
        if ( dialogXml == null ) {
            return;
        }

        tableDef = new TableDef( dialogXml, key, new ErrorHandler()
        {
            @Override
            public void error( String message, Object info )
            {
                logger.severe( "Error reading planning table def: " + message );
            }
        } );
    }


    /**
     * Create a PlanningTreeTable.
     *
     * @param model The model
     * @param component The component
     * @param assetListPlanningComponent The AssetListPlanningComponent instance.
     *
     * @return The planning tree table.
     */
    public PlanningTreeTable createPlanningTable( PlanningTreeModel model, PlanningComponent component, AssetListPlanningComponent assetListPlanningComponent)
    {
        // The user's stored column order is applied before the model sees the columns, so model
        // index and column model index match.
        List<ColumnDef> columns = DialogDefUtil.sortColumns( tableDef.getColumns(), preferenceXml );
        model.setColumns( columns, false );

        PlanningTreeTable planningTable = new PlanningTreeTable( model, component, assetListPlanningComponent);
        planningTable.setRowHeight(  tableDef.rowHeight.getPx( planningTable.getFont(), 20 ) );

        // The table columns are rebuilt from the model before setupColumns, because setupColumns
        // addresses them by the same index i.
        planningTable.createDefaultColumnsFromModel();
        setupColumns( planningTable, columns, true );

        return planningTable;
    }


    /**
     * Setup PlanningTreeTable with columns and renderers.
     *
     * @param planningTable The PlanningTreeTable.
     * @param component The planning component.
     */
    public void setupPlanningTable( PlanningTreeTable planningTable, PlanningComponent component )
    {
        List<ColumnDef> columns = DialogDefUtil.sortColumns( tableDef.getColumns(), preferenceXml );
        PlanningTreeModel model = planningTable.getPlanningTableModel();

        model.setColumns( columns, false );
        planningTable.setRowHeight( tableDef.rowHeight.getPx( planningTable.getFont(), 20 ) );
        setupColumns( planningTable, columns, false );
    }


    /**
     * Return the planning table columns.
     *
     * @return The planning table columns.
     */
    public List<ColumnDef> getColumns()
    {
        return tableDef.getColumns();
    }


    /**
     * Setup columns and renderers.
     *
     * @param planningTable The PlanningTreeTable.
     * @param columns The columns definitions from dialogdef.
     * @param initSorting When true the initial sorting based on tableDef (once).
     */
    private void setupColumns( PlanningTreeTable planningTable, List<ColumnDef> columns, boolean initSorting )
    {
        // The list position i must equal the column model position. This is why the columns are
        // sorted before both the model and the table columns are built.
        for ( int i = 0; i < columns.size(); i++ )
        {
            // DialogDef column
            ColumnDef column = columns.get( i );

            // JTable column
            TableColumn jtable_col = planningTable.getColumnModel().getColumn( i );
            jtable_col.setIdentifier( column );

            jtable_col.setResizable( !column.isFixedWidth.getValue() );
            if ( !column.isTree.getValue() )
            {
                Color fgColor = null;
                int swingAlignment = DialogDefUtil.swingAlignment( column.align.getValue() );
                String sourceValue = column.source.getValue();

                // The workflow step column gets a renderer that adds the cell icon. The icon
                // variant is chosen by the brightness of the current background, so it stays
                // readable on selected rows.
                if ( (sourceValue != null) && sourceValue.equals( "@wf_step" ) ) {
                    jtable_col.setCellRenderer( new PlanningTreeTableCellRenderer( swingAlignment, fgColor ) {
                        @Override
                        public Component getTableCellRendererComponent( JTable table, Object value,
                                boolean isSelected, boolean hasFocus, int row, int column )
                        {
                            super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

                            if ( value instanceof CellData ) {
                                CellData cellData = (CellData) value;
                                setIcon( cellData.getIcon( !Colors.isBrightColor( getBackground() ) ) );
                                setText( cellData.getText() );
                            }

                            return this;
                        }
                    } );
                } else {
                    // Only the column keyed "cancellation" is drawn in red. All other plain
                    // columns use the default foreground.
                    if ( "cancellation".equals( column.key.getValue( null ) ) )
                        fgColor = Color.RED;

                    jtable_col.setCellRenderer( new PlanningTreeTableCellRenderer( swingAlignment, fgColor ) );
                }
            }

            jtable_col.setPreferredWidth(  column.width.getPx( planningTable.getFont(), 20 ) );

            // modify column width with stored user values
            if ( preferenceXml != null )
            {
                // Stored widths apply only to resizable columns that have a key, so fixed width
                // columns always keep their dialog definition width.
                if ( jtable_col.getResizable() && column.key.getValue( null ) != null )
                {
                    // find column defs stored in user preferences
                    AXml windowColXml = preferenceXml.find( "columns.column@key", column.key.getValue( null ) );
                    if ( windowColXml != null )
                    {
                        // get stored width
                        int changedWidth = windowColXml.getInt( "@width", 0 );
                        int min_width = column.minWidth.getPx( planningTable.getFont(), 10 );
                        // A stored width is used only if it is positive and larger than the
                        // minimum width. For example, with a 10 px minimum a stored 8 is ignored
                        // and a stored 120 is applied.
                        if ( changedWidth > 0 && changedWidth > min_width )
                        {
                            jtable_col.setPreferredWidth( changedWidth );
                        }
                    }
                }
            }

            // set icon
            logger.fine( "readWidgetDefinition: set column header value" );
            Object headerValue = AssetTableHeaderIcons.getIcon( column.key.getValue() );
            // A header icon takes priority. The text label is used only when no icon exists for
            // the column key.
            if ( headerValue == null ) {
                headerValue = column.label.getValue();
            }
            jtable_col.setHeaderValue( headerValue );

            PlanningTreeModel model = planningTable.getPlanningTableModel();

            // reset once after constructing the PlanningTreeTable
            if ( initSorting )
            {
                // setup sort column for model based on dialogdef
                if ( tableDef.getSorting().size() > 0 )
                {
                    SortOrder sorting = tableDef.getSorting().get( 0 );
                    // Only the first sort entry of the table definition is applied. The model's
                    // listeners are not notified here, since the last argument is false.
                    if ( column.key.getValue( null ) != null &&
                            column.key.getValue( null ).equals( sorting.key ) ) {
                        model.setSorting( columns.get( i ).key.getValue(), sorting.isAscending, false );
                    }
                }
            }

            int swingAlignment = DialogDefUtil.swingAlignment( column.align.getValue() );
            jtable_col.setHeaderRenderer(
                SortedTableHeaderRendererFactory.createTableHeaderRenderer( planningTable, model, SwingConstants.TOP, swingAlignment ) );
        }
    }
}
