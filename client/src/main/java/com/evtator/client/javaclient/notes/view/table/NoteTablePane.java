package com.evtator.client.javaclient.notes.view.table;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.controllers.Blockable;
import com.evtator.client.javaclient.notes.controllers.EditNote;
import com.evtator.client.javaclient.notes.controllers.MenuItemFactory;
import com.evtator.client.javaclient.notes.controllers.NoteDeleteController;
import com.evtator.client.javaclient.notes.controllers.NoteEditController;
import com.evtator.client.javaclient.notes.controllers.selection.NoteSelectionModelListenerImp;
import com.evtator.client.javaclient.notes.controllers.selection.NoteTableSelectionListener;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.javaclient.notes.view.NoteModelListener;
import com.evtator.client.javaclient.notes.view.NoteSelectionView;
import com.evtator.client.javaclient.notes.view.NotesViewMainWindow;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableModel;
import com.evtator.client.uisupport.etable.ItemActionHandler;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The NoteTablePane shows notes in a table.
 */
public final class NoteTablePane
    extends JPanel
    implements NoteSelectionView, NoteModelListener
{
    private ETable eTable;
    private Logger logger;
    private NoteModel noteModel;

    private MouseAdapter tableMouseAdapter;
    private NotesViewMainWindow mainWindow;

    private NoteSelectionModel noteSelectionModel;
    private NoteContext context;
    private NoteSelectionModelListenerImp selectionModelListener;
    private NoteTableSelectionListener noteTableSelectionListener;

    private JScrollPane eTablesScrollPane;




    /**
     * Creates the table pane and fills it with the notes of the model.
     */
    public NoteTablePane(NoteContext context, AXml dialogXml,
                                    java.lang.String label,
                                    ColumnDataProvider dataProvider,
                                    UserPreferences pref,
                                    NotesViewMainWindow theParent,
                                    NoteModel noteModel,
                                    NoteSelectionModel noteSelectionModel,
                                    NoteSelectionModelListenerImp noteSelectionModelListener)
    {
        // Children are added with BorderLayout constraints, so the panel needs this layout before
        // the scroll pane is added.
        super(new java.awt.BorderLayout());

        this.logger = Logger.getLogger(NoteTablePane.class.getName());
        this.context = context;
        this.mainWindow = theParent;
        this.noteModel = noteModel;
        this.noteSelectionModel = noteSelectionModel;
        this.selectionModelListener = noteSelectionModelListener;

        // TODO: check if it is necessary to implement columnHeaderListener for sorting et
        eTable = new ETable(dialogXml, "table-notes-view", dataProvider, pref.getXml());
        // Stretches the table to the full viewport height, so an empty or short list still fills
        // the scroll pane and can take clicks.
        eTable.setTrackViewportHeight(ScrollableComponent.TrackViewportSize.FILL_VIEWPORT);

        eTablesScrollPane = new JScrollPane(eTable);

        this.add(eTablesScrollPane, BorderLayout.CENTER);

        eTable.addMouseListener(getTableMouseAdapter());
        eTable.setItemActionHandler(new MyItemActionHandler());

        ETableModel tableModel = eTable.getETableModel();
        // The table is cleared before filling, so every row comes from the note model and none
        // remain from the dialog setup.
        tableModel.clear();

        List<Note> noteList = noteModel.getNoteList();
        int size = noteList.size();
        for (int i = 0; i < size; i++) {
            // Index -1 appends each note at the end; the final order comes from the sort that
            // follows, not from the model list.
            tableModel.insert(-1, noteList.get(i));
        }

        // The table-to-model selection listener is attached only after the rows are inserted, so
        // the initial fill does not push row selections into the shared selection model.
        this.noteTableSelectionListener = new NoteTableSelectionListener(noteSelectionModel, eTable);
        eTable.getSelectionModel().addListSelectionListener(noteTableSelectionListener);


        eTable.doSort();

        // Registration comes last, so model and selection callbacks can only reach a pane whose
        // table, listener and rows already exist.
        noteModel.addListener(this);
        noteSelectionModelListener.addView(this);
    }




    /**
     * Construct a pop-up menu for a selected note.
     */
    private JPopupMenu createWorkOnNoteMenu()
    {
        JPopupMenu workOnNoteMenu = new JPopupMenu();

        JMenuItem editItem = MenuItemFactory.createEditItem(context,
                                                            new NoteEditController(context,
                                                                                   (Frame) mainWindow.getWindowComponent(),
                                                                                   noteModel,
                                                                                   this),
                                                            noteSelectionModel);
        workOnNoteMenu.add(editItem);

        JMenuItem deleteItem = MenuItemFactory.createDeleteItem(context,
                                                                noteSelectionModel,
                                                                new NoteDeleteController(noteModel,
                                                                                          selectionModelListener,
                                                                                          noteSelectionModel,
                                                                                          mainWindow));
        workOnNoteMenu.add(deleteItem);

        return workOnNoteMenu;
    }

    /**
     * Get the note that is selected in this view.
     * Returns null, if no note is selected
     */
    public Note getSelectedNoteFromActionEvent(ActionEvent e)
    {
        // Selected rows are read straight from the table; the action event itself is not used.
        int[] rows = eTable.getSelectedRows();
        ETableModel eTableModel = eTable.getETableModel();

        List<Note> noteList = new ArrayList<Note>();
        for (int i = 0; i < rows.length; i++) {
            int j = rows[i];
            noteList.add((Note)eTableModel.getElement(j));
        }

        // With several rows selected, only the note of the first selected row is returned; an
        // empty selection gives null.
        if (noteList.size() == 0) {
            return null;
        } else {
            // in this particular implementation returning noteList.get(0) is the most appropriate behaviour
            return noteList.get(0);
        }
    }

    /**
     * Create the mouse adapter for the table on first use and register it as blockable controller.
     * Returns the adapter.
     */
    private MouseAdapter getTableMouseAdapter()
    {
        logger.finer("");
        // The adapter is created once and registered once, so later calls return the same instance
        // and do not register it again.
        if (tableMouseAdapter == null) {
            tableMouseAdapter = new TableMouseAdapter();
            noteModel.getNotesCore().registerBlockableController((Blockable)tableMouseAdapter);
        }
        return tableMouseAdapter;
    }

    /**
     * Refill the table with all model.notes.
     */
    private void refillTable()
    {
        // Notes are matched with isEqualNote rather than by object identity, so a changed note
        // instance replaces its row instead of adding a duplicate.
        List<Note> noteList = noteModel.getNoteList();

        // first delete all entries in the table, which are no longer in the model note list:
        List<Note> toDelete = new ArrayList<Note>();
        ETableModel tableModel = eTable.getETableModel();

        // mark all elements in the table, which are not in the notelist, for deletion
        for (int i = 0; i < tableModel.getSize(); i++) {

            Note noteInTable = (Note)tableModel.getElement(i);
            boolean found = false;
            for (int j = 0; j < noteList.size(); j++) {
                if (noteInTable.isEqualNote(noteList.get(j))) {
                    found = true;
                    break;
                }
            }
            if (! found) {
                toDelete.add(noteInTable);
            }
        }
        // Deletion waits until the scan is done, because removing rows inside the scan would shift
        // indices and skip the next row. Each index is looked up again for the same reason.
        for (int k = 0; k < toDelete.size(); k++) {
            tableModel.delete(tableModel.getIndexOf(toDelete.get(k)));
        }

        // now we are sure, that every note in the table is also in the note list
        // so we can iterate over the notelist to add or update the notes in the table
        for (Note aNote : noteList) {
            // A table row that matches a note is overwritten with the model's instance, so rows
            // always show the current note objects; unmatched notes are appended.
            int index = getIndexOfNote(tableModel, aNote);
            if (index >= 0) {
                tableModel.setElement(index, aNote);
            } else {
                tableModel.insert(-1, aNote);
            }
        }
        // Inserted rows are appended unsorted, so the table is sorted again after every refill.
        eTable.doSort();
    }

    /**
     * Find the index of a note in the table.
     * @param tableModel
     * @param aNote
     * @return the index of the note. -1 if it is not in table.
     */
    private int getIndexOfNote(ETableModel tableModel, Note aNote)
    {
        logger.finer("");
        // This is a linear scan with isEqualNote, so refilling n notes costs about n times the
        // table size comparisons.
        for (int index = 0; index < tableModel.getSize(); index++) {
            Note elementNote = (Note)tableModel.getElement(index);
            if (elementNote.isEqualNote(aNote)) {
                return index;
            }
        }
        return -1;
    }

    public void noteModelChanged()
    {
        logger.finer("");
        refillTable();
    }

    public void selectionChanged()
    {
        logger.finer("");
        try {
            // The lock keeps the table's selection listener from writing these programmatic
            // changes back into the shared selection model, which would call this method again.
            // The finally block always releases it, even if something throws.
            noteTableSelectionListener.doLock(true);
            List<Note> selectedNotesInGlobalModel = noteSelectionModel.getSelectedNotes();
            ETableModel eTableModel = eTable.getETableModel();
            ListSelectionModel eTableSelectionModel = eTable.getSelectionModel();
            // first: add all items to the table selection model, that are selected in the model but not in the table
            for (int i = 0; i < selectedNotesInGlobalModel.size(); i++) {
                Note aNote = selectedNotesInGlobalModel.get(i);
                // Every matching row is selected, so duplicates of the same note in the table are
                // all marked.
                for (int j = 0; j < eTableModel.getSize(); j++) {
                    Note note = (Note)eTableModel.getElement(j);
                    if (aNote.isEqualNote(note)) {
                        if (! eTableSelectionModel.isSelectedIndex(j)) {
                            eTableSelectionModel.addSelectionInterval(j, j);
                        }
                    }
                }
            }
            // secondly, remove all selections in the table, that are not in the model
            for (int k = 0; k < eTableModel.getSize(); k++) {
                Note noteIneTable = (Note)eTableModel.getElement(k);
                if (eTableSelectionModel.isSelectedIndex(k)) {
                    // this element in the table must be in the globalModel
                    boolean found = false;
                    for (int l = 0; l < selectedNotesInGlobalModel.size(); l++) {
                        if (selectedNotesInGlobalModel.get(l).isEqualNote(noteIneTable)) {
                            found = true;
                            break;
                        }
                    }
                    if (! found) {
                        // remove selection in the ETableSelectionModel
                        eTableSelectionModel.removeSelectionInterval(k, k);
                    }
                }
            }
            scrollSelectedRowsToVisible();
        } finally {
            noteTableSelectionListener.doLock(false);
        }
    }

    private void scrollSelectedRowsToVisible()
    {
        int[] selectedRows = eTable.getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0)
            return;

        Rectangle r = null;
        // For selected rows 2 and 5, the union of their column-0 cell rectangles runs from the top
        // of row 2 to the bottom of row 5.
        for (final int row : selectedRows) {
            Rectangle cellRect = eTable.getCellRect(row, 0, true);
            if (r == null) {
                r = cellRect;
            } else {
                r = r.union(cellRect);
            }
        }

        // we don't want to scroll columns, so we reset the left border and width to the visible area
        Rectangle vr = eTable.getVisibleRect();
        assert r != null;
        // The horizontal extent is replaced with the visible one so scrolling only moves
        // vertically.
        r.x = vr.x;
        r.width = vr.width;

        // The rectangle is in table coordinates, so the table itself is asked to scroll it into
        // view within the enclosing viewport.
        eTable.scrollRectToVisible(r);
    }

    // embedded class
    private final class TableMouseAdapter
        extends MouseAdapter
        implements Blockable
    {
        private boolean isBlocked = false;

        public void block()
        {
            logger.finer("TableMouseAdapter block");
            isBlocked = true;
        }

        public void unblock()
        {
            logger.finer("TableMouseAdapter unblock");
            isBlocked = false;
        }

        public void mouseClicked(MouseEvent e)
        {
            // While the notes core has this controller blocked, clicks do nothing: no selection
            // change and no menu.
            if (isBlocked) {
                logger.finer("isBlocked == true -> return.");
                return;
            }
            if (UIUtilities.isPopupEvent(e)) {
                int clickedRow = eTable.rowAtPoint(e.getPoint());
                if (clickedRow > -1) {
                    Note clickedNote = (Note)eTable.getETableModel().getElement(clickedRow);
                    // The right-clicked note is added to the selection first, so the menu's edit
                    // and delete items act on it. A click outside any row gives -1 and is ignored.
                    noteSelectionModel.addNote(clickedNote, true);
                    // A new menu and new controllers are built for each popup, so they always use
                    // the current model and selection.
                    UIUtilities.showPopupMenu(createWorkOnNoteMenu(), e.getComponent(), e.getX(), e.getY());
                }
            }
        }
    }

    // embedded class
    final class MyItemActionHandler
        implements ItemActionHandler<Note>, Blockable
    {
        private boolean isBlocked = false;

        public MyItemActionHandler()
        {
            // Registration happens in the constructor, so every instance can be blocked by the
            // notes core from the moment it is created.
            noteModel.getNotesCore().registerBlockableController(this);
        }

        public void block()
        {
            logger.finer("MyItemActionHandler blocked");
            isBlocked = true;
        }

        public void unblock()
        {
            logger.finer("MyItemActionHandler unblocked");
            isBlocked = false;
        }

        public void handleSelectionChanged(List<Note> selectedElements)
        {
            // not used here
        }

        public void handleDoubleClick(Note note, int index)
        {
            logger.finer("doubleclick on: " + note);
            // Double-click editing is suppressed while the handler is blocked, just as the mouse
            // adapter suppresses popups.
            if (isBlocked) {
                logger.finer("isBlocked == true -> return.");
                return;
            }
            EditNote.executeAction(context, (Frame)mainWindow.getWindowComponent(), note, noteModel);
        }

    }
}
