/*
 * Builds the note-editing frame for one asset. The frame is a vertical split with a painted page
 * layout on top and a note table below, and both are fed by the same note model, selection model
 * and selection listener. createInstance constructs, initializes and shows the window. init
 * assembles the panes, registers the delete and edit controllers and their enable checks as
 * services, and adds the window as a selection view so its action states refresh when the
 * selection changes. updateLayout swaps in a freshly built layout pane after detaching the old one
 * from the shared models.
 */
package com.evtator.client.javaclient.notes.view;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.controllers.NoteDeleteController;
import com.evtator.client.javaclient.notes.controllers.NoteDeleteEnable;
import com.evtator.client.javaclient.notes.controllers.NoteEditController;
import com.evtator.client.javaclient.notes.controllers.NoteEditEnable;
import com.evtator.client.javaclient.notes.controllers.layout.NoteLayoutMouseAdapter;
import com.evtator.client.javaclient.notes.controllers.selection.NoteSelectionModelListenerImp;
import com.evtator.client.javaclient.notes.core.NotesCore;
import com.evtator.client.javaclient.notes.model.DragModel;
import com.evtator.client.javaclient.notes.model.Item;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.javaclient.notes.view.layout.NoteLayoutPane;
import com.evtator.client.javaclient.notes.view.layout.NotePainter;
import com.evtator.client.javaclient.notes.view.layout.NoteToolTipFormatter;
import com.evtator.client.javaclient.notes.view.table.NoteTablePane;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Shows the "edit notes" window.
 */
public final class NotesViewMainWindow extends AbstractWindow implements NoteSelectionView
{
    /**
     * Key passed to the base window; it is also the name this window's preferences are stored
     * under.
     */
    public static final String EDIT_NOTES_WINDOW_KEY = "edit-notes";
    private SplitPane layoutAndTable;
    private NoteLayoutPane layoutPane;
    private NoteTablePane tablePane;
    private AssetSelectionImpl assetSelection;
    private NoteModel noteModel;
    private NoteSelectionModel noteSelectionModel;
    private NoteSelectionModelListenerImp selectionModelListener;
    private NoteContext context;
    private NotePainter notePainter;
    private NotesCore notesCore;

    private NotesViewMainWindow( NoteModel noteModel, NoteSelectionModel noteSelectionModel, final NoteContext context, final NotesCore aCore )
    {
        super( EDIT_NOTES_WINDOW_KEY );
        this.context = context;
        this.noteModel = noteModel;
        this.noteSelectionModel = noteSelectionModel;
        // One listener instance is shared by the window, the layout pane, the table pane and the
        // controllers, so views added to it all receive the same selection events.
        selectionModelListener = new NoteSelectionModelListenerImp( noteSelectionModel );
        notesCore = aCore;
    }

    public static NotesViewMainWindow createInstance( NoteModel noteModel, NoteSelectionModel selectionModel, NoteContext context, NotesCore aCore )
    {
        // Being off the event dispatch thread is only logged at severe level; construction,
        // initialization and showing still go ahead.
        if( !SwingUtilities.isEventDispatchThread() )
        {
            Logger.getLogger( NotesViewMainWindow.class.getName() ).severe( "Not on EDT" );

        }

        final NotesViewMainWindow instance = new NotesViewMainWindow( noteModel, selectionModel, context, aCore );
        instance.initWindow();
        instance.showWindow();
        return instance;
    }

    @Override
    protected WindowImpl createWindowComponent()
    {
        return new FrameImpl( this );
    }

    @Override
    public boolean isRefreshable()
    {
        return true;
    }

    @Override
    protected void init( Map<String, Object> properties )
    {
        final JComponent mainPane = getMainPane();
        // The title is a localized template filled with the name of the asset behind the context.
        setTitle( appSession.getLocalizedString( "edit-notes-title", new Object[] { context.getAssetRef().getAsset().getName() } ) );
        assetSelection = new AssetSelectionImpl();
        getSelections().put( assetSelection );
        // 0 = vertical split: layout on top, table below
        layoutAndTable = new SplitPane( 0, null, null );
        registerSplitable( layoutAndTable );
        // The divider starts at the instance preference attribute "horizontal-divider", or 400
        // pixels when it is absent; savePreferences writes the same attribute back.
        layoutAndTable.setSavedDividerPosition( getInstancePreferenceElement( true ).getAttrInt( "horizontal-divider", 400 ) );
        AppletUtil.removeVisualMargin( layoutAndTable );
        layoutAndTable.setContinuousLayout( true );
        // The layout pane is built before the table pane, and building it also registers the
        // image-scaling service and the mouse adapter.
        layoutAndTable.setTopComponent( createLayoutPane() );
        layoutAndTable.setBottomComponent( createTablePane() );
        mainPane.add( layoutAndTable, BorderLayout.CENTER );
        registerService( NoteDeleteController.class,
                        new NoteDeleteController( noteModel, selectionModelListener, noteSelectionModel, this ) );
        registerService( NoteEditController.class, new NoteEditController( context, (Frame) getWindowComponent(), noteModel, this ) );
        registerService( NoteDeleteEnable.class, new NoteDeleteEnable( context, noteSelectionModel ) );
        registerService( NoteEditEnable.class, new NoteEditEnable( context, noteSelectionModel ) );
        // Adding the window as a view routes selection changes to selectionChanged, which
        // refreshes the enabled state of the registered actions.
        selectionModelListener.addView( this );
        uiActionController.updateUIActions();
    }


    @Override
    protected void savePreferences( AXml windowPrefXml, AXml instancePrefXml )
    {
        // Stores the current divider location under the same attribute that init reads, so the
        // split reopens where it was left.
        instancePrefXml.setAttr( "horizontal-divider", layoutAndTable.getDividerLocation() );
    }


    /**
     * Initializes the layout pane.
     */
    private NoteLayoutPane createLayoutPane()
    {
        logger.info( "creating layout-pane" );
        // The drag model is shared by the painter, which draws the dragged notes, and by the mouse
        // adapter, which fills and clears it.
        final DragModel dragModel = new DragModel();
        EScrollPane sp = new EScrollPane();

        notePainter = new NotePainter( sp, context.getAssetRef(), context.getAppSession().getUserPreferences().getXml(), noteModel,
                                       noteSelectionModel, dragModel, new NoteToolTipFormatter( NotesHelper.getDateFormatter() ) );
        notePainter.setLayout( new BorderLayout() );
        sp.setViewportView( notePainter );
        layoutPane = new NoteLayoutPane( noteModel, noteSelectionModel, context, (Frame) getWindowComponent(), selectionModelListener, notePainter );
        layoutPane.setLayout( new BorderLayout() );
        layoutPane.add( sp, BorderLayout.CENTER );
        // The mouse adapter receives both mouse and motion events from the painter, so clicks,
        // drags and hovering over the drawn pages all go through it.
        NoteLayoutMouseAdapter noteLayoutMouseAdapter = new NoteLayoutMouseAdapter( notePainter, noteModel, noteSelectionModel, selectionModelListener,
                                                                                    context, this, dragModel, layoutPane );
        // Registered with the core as blockable, so the core can hold back layout mouse handling
        // while it needs to.
        notesCore.registerBlockableController( noteLayoutMouseAdapter );
        notePainter.addMouseListener( noteLayoutMouseAdapter );
        notePainter.addMouseMotionListener( noteLayoutMouseAdapter );
        // The painter must be registered with the shared tooltip manager before it shows tooltips;
        // tooltips are then switched on for the whole application.
        ToolTipManager.sharedInstance().registerComponent( notePainter );
        ToolTipManager.sharedInstance().setEnabled( true );


        // Each call registers a new scaling service bound to the painter just created, so after
        // updateLayout the zoom action controls the new painter.
        registerService( ImageScalingUIAction.ImageViewerWindow.class, new ImageViewerWindowImpl( notePainter ) );



        return layoutPane;
    }

    /**
     * Adapter that lets the generic image-scaling action read and set the painter's zoom.
     */
    class ImageViewerWindowImpl implements ImageScalingUIAction.ImageViewerWindow
    {
        private NotePainter notePainter;

        public ImageViewerWindowImpl( NotePainter notePainter )
        {
            this.notePainter = notePainter;
        }

        @Override
        public boolean canScaleImageToFit()
        {
            return true;
        }

        @Override
        public double getImageScaleFactor()
        {
            try
            {
                // The painter's scale option value is widened to double through a float cast.
                return (float) notePainter.getScaleOption().getValue();
            }
            catch( Exception ex )
            {
                logger.warning( "NPE in getImageSaleFactor" );
                // If reading the scale throws anything, a factor of 1.0 (no scaling) is reported
                // instead of failing the action.
                return 1.0;
            }
        }

        @Override
        public boolean isImageScalingEnabled()
        {
            return true;
        }

        @Override
        public void setImageScaleFactor( double scale )
        {
            // After changing the zoom the view scrolls back to the note and repaints, so the note
            // stays visible at the new scale.
            notePainter.getScaleOption().setValue( (float) scale );
            notePainter.scrollToShowNote();
            notePainter.repaint();
        }
    }


    /**
     * Initializes the table pane.
     */
    private NoteTablePane createTablePane()
    {
        // The table pane is created once; later calls return the same instance, so it keeps its
        // selection and its model registrations.
        if( tablePane == null )
        {
            AXml dialogXml = ApplicationSession.getSession().getDialogDefinitionXml();
            UserPreferences prefs = ApplicationSession.getSession().getUserPreferences();
            ColumnDataProvider dataProvider = new NoteViewColumnDataProvider();
            // Columns come from the "table-notes-view" entry of the session's dialog definition
            // XML and are filled by NoteViewColumnDataProvider.
            tablePane = new NoteTablePane( context, dialogXml, "table-notes-view", dataProvider, prefs, this, noteModel, noteSelectionModel,
                                           selectionModelListener );
        }
        return tablePane;
    }

    /**
     * Rebuilds the layout pane with a new painter and mouse adapter, keeping the current divider
     * location so the split does not jump. The old pane's registrations with the shared models
     * are removed first.
     */
    public void updateLayout()
    {
        logger.info( "updating layout" );
        // The divider location is captured before the top component is replaced and set again
        // afterwards, so the split keeps its size.
        final int dividerLocation = layoutAndTable.getDividerLocation();
        // The old pane is detached from the note model, the selection model and the selection
        // listener; the new pane's constructor registers the same listener with the selection
        // model again.
        noteModel.removeListener( layoutPane );
        noteSelectionModel.removeListeners().remove( selectionModelListener );
        selectionModelListener.removeView( layoutPane );
        layoutAndTable.setTopComponent( createLayoutPane() );
        layoutAndTable.setDividerLocation( dividerLocation );
    }

    /**
     * Asks the user to confirm a delete and returns the answer. For example, 3 selects the plural
     * question, 1 the singular one, and 0 or a negative count returns false without showing a
     * dialog.
     */
    public boolean showConfirmDeleteBox( int forHowMany )
    {
        String questionString;
        if( forHowMany > 1 )
        {
            questionString = appSession.getLocalizedString( "quickview-note-delete-note-questions", new Object[0] );
        }
        else if( forHowMany == 1 )
        {
            questionString = appSession.getLocalizedString( "quickview-note-delete-note-question", new Object[0] );
        }
        else
        {
            return false;
        }
        return DialogFactory.showConfirmDialog( appSession.getLocalizedString( "confirm", new Object[0] ), questionString, getAppWindow().getWindowComponent() );
    }

    public boolean hasThisAsset( AssetRef aAsset )
    {
        // Assets are compared by ID through the context's asset reference.
        return context.getAssetRef().isEqualID( aAsset );
    }

    @Override
    protected void dispose()
    {
        // The painter is disposed before the base window tears down the frame.
        notePainter.dispose();
        super.dispose();
    }

    /**
     * Supplies read-only cell values for the note table, choosing a value by the column's source
     * string.
     */
    class NoteViewColumnDataProvider extends ColumnDataProvider
    {
        @Override
        public Object getValue( Object element, ColumnDef column )
        {
            Note note = (Note) element;
            String source = column.source.getValue();
            if( source == null )
            {
                return null;
            }
            // Change-related columns use the newest item, which is the last one in the list; a
            // note with an empty item list gets null in every column, index and page included.
            Item lastItem = searchLastItem( note.getItemList() );
            if( lastItem == null )
            {
                return null;
            }
            if( "@index_col".equals( source ) )
            {
                return note.getIndex();
            }
            if( "@modified_by_col".equals( source ) )
            {
                return NotesHelper.userIdToDisplayName( appSession, lastItem.getPartyId() );
            }
            if( "@modified_at_col".equals( source ) )
            {
                return lastItem.getCreationDate();
            }
            if( "@content_col".equals( source ) )
            {
                return lastItem.getContent();
            }
            if( "@version_col".equals( source ) )
            {
                return lastItem.getVersionText();
            }
            if( "@page_col".equals( source ) )
            {
                // Stored pages start at 0 and are shown starting at 1; for example, page 0 is
                // shown as 1.
                return note.getPage() + 1;
            }
            if( "@pageing_col".equals( source ) )
            {
                int result = note.getPageing();
                // A value of 0 or less shows the localized "not available" text instead of the
                // number.
                if( result <= 0 )
                {
                    return ApplicationSession.getSession().getLocalizedString( "quickview-note-not-available", new Object[0] );
                }
                return result;
            }
            // Any unrecognized source yields an empty cell.
            return null;
        }

        @Override
        public void setValue( Object value, Object element, ColumnDef column )
        {
            // NOP (view is not editable)
        }

        private Item searchLastItem( List<Item> itemList )
        {
            int size = itemList.size();
            if( size == 0 )
            {
                return null;
            }
            return itemList.get( size - 1 );
        }

    }

    /**
     * The event is ignored; a note is returned only when exactly one note is selected, and no
     * selection, several selected notes or a null selection list all give null.
     */
    @Override
    public Note getSelectedNoteFromActionEvent( ActionEvent e )
    {
        if( noteSelectionModel != null )
        {
            List<Note> selectedNotes = noteSelectionModel.getSelectedNotes();
            if( selectedNotes != null )
            {
                if( selectedNotes.size() == 1 )
                {
                    return selectedNotes.get( 0 );
                }
            }
        }
        logger.warning( "nothing selected or more than one note - that cannot be?" );
        return null;
    }

    /**
     * Called through the shared selection listener; it refreshes the enabled state of the window's
     * actions.
     */
    @Override
    public void selectionChanged()
    {

        // FIXME NPE
        try
        {
            uiActionController.updateUIActions();
        }
        catch( NullPointerException npe )
        {
            // A NullPointerException from the refresh is caught and logged at info level, so
            // selection handling goes on.
            logger.info( "uiActionController: " + uiActionController + " " + npe.toString() );
        }

    }

}
