/*
 * Builds a panel with an optional row of command buttons above a scrolling table, and hands
 * editing and deleting of the selected rows to the element editor the caller supplies. The table
 * holds the rows through its model. The edit, delete, up and down actions read the table selection
 * and act on that model, and up and down also move the selection along with the element. Each
 * selection change, and each table change reported to tableChanged, calls updateState, which
 * enables or disables the four actions from the selected row and the model size. The actions are
 * created even when their buttons are hidden, so callers can fetch them through the getters and
 * place them elsewhere.
 */
package com.evtator.client.uisupport.listeditor;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableModel;
import com.evtator.client.uisupport.etable.ItemActionHandler;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A ListEditor shows a table {@link ETable} and optional "edit", "del", "up" and "down"
 * buttons.
 * <p/>
 * Editing and deleting of the selected elements is delegated to an {@link ElementEditor}.
 * <p/>
 * A list editor can be equipped with up and down buttons, but in this case sorting is not
 * allowed to be used.
 */
public class ListEditor extends JPanel implements ListSelectionListener, TableModelListener
{
	/**
	 * Receives the selected elements for editing and deleting; its boolean result decides whether
	 * the model is updated afterwards.
	 */
	private final ElementEditor elementEditor;
	/**
	 * Fixed at construction; doSort checks it to refuse sorting when the move buttons were
	 * requested.
	 */
	private final boolean showMoveButtons;

	/**
	 * Created in the constructor from the session's dialog definition XML and the user preference
	 * XML; every action reads its selection and model from here.
	 */
	private ETable table;
	private Action editAction;
	private Action delAction;
	private Action upAction;
	private Action downAction;
  

    /**
     * Constructs a list editor. The resulting panel contains a button panel
     * and a table viewer.
     */
    public ListEditor( ApplicationSession appSession,
                       String tableKey,
                       ColumnDataProvider columnDataProvider,
                       ElementEditor elementEditor,
                       boolean showMoveButtons )
    {
    	// Delegates with the edit and delete buttons shown, so only the move buttons are optional
    	// in this form.
    	this( appSession, tableKey, columnDataProvider, elementEditor, true, showMoveButtons );
    }
    
    public ListEditor( ApplicationSession appSession,
            					 String tableKey,
            					 ColumnDataProvider columnDataProvider,
            					 ElementEditor elementEditor,
            					 boolean showEditDelButtons,
            					 boolean showMoveButtons )
    {
	    super( new BorderLayout() );	    
	    
	    this.elementEditor = elementEditor;
	    this.showMoveButtons = showMoveButtons;
	    
	    editAction = new EditAction( appSession );
	    JButton edit_button = new JButton( editAction );
	    delAction = new DelAction( appSession );
	    JButton del_button = new JButton( delAction );
	    upAction = new UpAction( appSession );
	    JButton up_button = new JButton( upAction );
	    downAction = new DownAction( appSession );
	    JButton down_button = new JButton( downAction );

	    JPanel cmd_panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
	    // Only the button placement depends on the flags; all four actions and buttons are created
	    // regardless.
	    if ( showEditDelButtons )
	    {
		    cmd_panel.add( edit_button );
		    cmd_panel.add( del_button );
	    }
	    if ( showMoveButtons )
	    {
		    cmd_panel.add( up_button );
		    cmd_panel.add( down_button );
	    }
	    // The command panel is added only when it holds at least one button, so no blank strip
	    // appears above the table.
	    if ( cmd_panel.getComponentCount() > 0 )
	    	this.add( cmd_panel, BorderLayout.NORTH );

	    AXml dialogXml = appSession.getDialogDefinitionXml();
	    UserPreferences prefs = appSession.getUserPreferences();
	    table = new ETable( dialogXml, tableKey, columnDataProvider, prefs.getXml() );
		JScrollPane scrollPane = new JScrollPane( table );
		AppletUtil.removeVisualMargin( scrollPane );	// remove decorated border of scroll pane
		this.add( scrollPane, BorderLayout.CENTER );
		// Clear selection if click in empty area (vertical above/beneath rows)
		scrollPane.getViewport().addMouseListener( new MouseAdapter()  
		{
			@Override
			public void mousePressed( MouseEvent e )  
			{
				// Presses on rows are delivered to the table itself, so this listener only sees
				// presses on the viewport background not covered by rows.
				table.clearSelection();
			}
		} );

	    // Each selection change arrives at valueChanged, which recomputes the action state.
	    table.getSelectionModel().addListSelectionListener( this );
	    table.setItemActionHandler( new ItemActionHandler<Object>() {
			public void handleDoubleClick( Object element, int index )
			{
		    	// A double click edits the whole current selection, not just the clicked element;
		    	// the element and index arguments are not used.
		    	Object[] elements = table.getSelectedElements();
		    	if ( elements != null && elements.length > 0 )
		    		elementEditor.edit( elements, ListEditor.this );
			}
			
			// handleSelectionChanged handled by ListSelectionListener above
			public void handleSelectionChanged( List<Object> selectedElements )
			{
			}
	    } );
	    
	    updateState();		// setting state for no selection
    }



	/**
	 *  Requests sorting by the current column.
	 * 
	 * @throws UnsupportedOperationException	if move up/down buttons are shown
	 */
	public void doSort()
	{
		// Because the flag is fixed at construction, an editor built with move buttons can never
		// be sorted through this method.
		if ( showMoveButtons )
			throw new UnsupportedOperationException( "Sorting is not available in list editor with move up/down actions" );
		table.doSort();
	}
	
    
	/** Returns the table model this list editor works on. */
	public ETableModel getModel()
    {
        return table.getETableModel();
    }
    
    public boolean isSelectedRow()
    {
		int selindex = table.getSelectedRow();
        // True only when the selected row is a valid index into the model; no selection gives -1
        // and so false.
        return selindex >= 0 && selindex < table.getETableModel().getSize();
    }
    
    
    /**
     * Enables or disables the buttons according to the selection.
     */
    public void updateState()
    {
        ETableModel model = table.getETableModel();
		// Worked example with 3 rows: row 0 selected enables edit, delete and down but not up; row
		// 2 enables up but not down; no selection (-1) disables all four. Up and down look only at
		// the row returned by getSelectedRow, even when several rows are selected.
		int selindex = table.getSelectedRow();
        if ( selindex >= 0 && selindex < model.getSize() )
        {
		    editAction.setEnabled( true );
            delAction.setEnabled( true );
        }
        else
        {
		    editAction.setEnabled( false );
            delAction.setEnabled( false );
        }
		if ( selindex > 0 )
		    upAction.setEnabled( true );
		else
		    upAction.setEnabled( false );
		// model.getSize() - 1 is the last index, so down stays disabled on the last row, and on an
		// empty model the condition fails for every index.
		if ( selindex >= 0 && selindex < model.getSize() - 1 )
		    downAction.setEnabled( true );
		else
		    downAction.setEnabled( false );
    }

    
    private class UpAction extends AbstractAction
    {
        public UpAction( ApplicationSession appSession )
        {
            super( appSession.getLocalizedString( "listeditor-up" ) );
        }
        
        public void actionPerformed( ActionEvent e )
        {
            ETableModel model = table.getETableModel();
			int index = table.getSelectedRow();
			// Returns without change for row 0 or no selection, the same cases in which
			// updateState disables this action.
			if ( index <= 0 )
			    return;	// should not be called
            // the selection moves along with the element
			Object element = model.getElement( index );
			// Deleting and reinserting at index - 1 swaps the element with the row above: with
			// index 2, the element ends at 1 and the old row 1 shifts to 2.
			model.delete( index );
			model.insert( index - 1, element );
			// Selecting the new index keeps the selection on the moved element and, through
			// valueChanged, refreshes the action state.
			table.getSelectionModel().setSelectionInterval( index - 1, index - 1 );
        }
    }
    
    private class DownAction extends AbstractAction
    {
        public DownAction( ApplicationSession appSession )
        {
            super( appSession.getLocalizedString( "listeditor-down" ) );
        }
        
        public void actionPerformed( ActionEvent e )
        {
            ETableModel model = table.getETableModel();
			int index = table.getSelectedRow();
			// Same cases in which updateState disables down: no selection, or the last row.
			if ( index < 0 || index >= model.getSize() - 1 )
			    return;	// should not be called
            // the selection moves along with the element
			Object element = model.getElement( index );
			model.delete( index );
			// With index 1 in a model of 4 rows, the element ends at 2 and the old row 2 shifts up
			// to 1.
			model.insert( index + 1, element );
			table.getSelectionModel().setSelectionInterval( index + 1, index + 1 );
        }
    }
    
    
    private class EditAction extends AbstractAction
    {
        public EditAction( ApplicationSession appSession )
        {
            super( appSession.getLocalizedString( "listeditor-edit" ) );
        }
        
        public void actionPerformed( ActionEvent e )
        {
            // Indices are captured before the dialog runs, so the rows reported as changed are the
            // ones whose elements were handed to the editor.
            int[] indices = table.getSelectedRows();
            Object[] elements = table.getSelectedElements();
            if ( indices == null || elements == null || elements.length == 0 )
                return;		// nothing selected to edit
    		ListEditor le = ListEditor.this;
            // The editor changes the elements in place; a false result leaves the model untouched.
            boolean result = elementEditor.edit( elements, le );
            if ( result )
            {
                ETableModel model = table.getETableModel();
                // After an accepted edit, each edited row index is passed to elementChanged.
                for ( int i = 0; i < indices.length; i++ )
					model.elementChanged( indices[i] );
            }
        }
    }
    

    private class DelAction extends AbstractAction
    {
        public DelAction( ApplicationSession appSession )
        {
            super( appSession.getLocalizedString( "listeditor-delete" ) );
        }
        
        public void actionPerformed( ActionEvent e )
        {
            ETableModel model = table.getETableModel();
            int[] indices = table.getSelectedRows();
            if ( indices != null )
            {
                // All elements are collected before the callback, so the editor receives them
                // while they are still in the model.
                Object[] elements = new Object[indices.length];
                for ( int i = indices.length - 1; i >= 0; i-- )
                    elements[i] = model.getElement( indices[i] );
                boolean result = elementEditor.delete( elements, ListEditor.this );
                // Deletion runs from the last index down so the earlier indices stay valid: with
                // ascending indices {1, 3}, removing 3 first leaves index 1 on the same element,
                // while removing 1 first would shift the old row 3 to index 2.
                if ( result )
                    for ( int i = indices.length - 1; i >= 0; i-- )
                        model.delete( indices[i] );
            }
        }
    }
    
    
    //-------------------------------------------------------------------------------------
    
    
    public Action getEditAction()
    {
        return editAction;
    }
    
    
    public Action getDelAction()
    {
        return delAction;
    }
    
    
    public Action getUpAction()
    {
        return upAction;
    }
    
    
    public Action getDownAction()
    {
        return downAction;
    }
    
    
	/**
	 * Runs for each selection change of the table and recomputes which actions are enabled.
	 */
	public void valueChanged( ListSelectionEvent e )
    {
		updateState();
    }
    
    
    /**
     * Recomputes the action state whenever a model change is reported to this listener.
     */
    public void tableChanged( TableModelEvent e )
    {
		updateState();
    }
    
}
