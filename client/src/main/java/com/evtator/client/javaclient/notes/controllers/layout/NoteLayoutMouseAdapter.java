/*
 * Turns mouse presses, drags, releases and clicks on the note layout into note selection, note
 * dragging, popup menus and double-click editing. Each event is forwarded to a current state
 * object. The adapter starts in a waiting state. A press switches to a state chosen by the button
 * and by whether a note lies under the pointer, and that state's work runs at once. Later events
 * go to that state until it hands control back to waiting. Selection changes are wrapped in
 * doLock(true) and doLock(false) on the selection listener, and block/unblock set a flag that
 * makes the waiting state ignore input.
 */
package com.evtator.client.javaclient.notes.controllers.layout;

import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.controllers.Blockable;
import com.evtator.client.javaclient.notes.controllers.EditNote;
import com.evtator.client.javaclient.notes.controllers.MenuItemFactory;
import com.evtator.client.javaclient.notes.controllers.NoteCreateController;
import com.evtator.client.javaclient.notes.controllers.NoteDeleteController;
import com.evtator.client.javaclient.notes.controllers.NoteEditController;
import com.evtator.client.javaclient.notes.controllers.UserAction;
import com.evtator.client.javaclient.notes.controllers.selection.NoteSelectionModelListenerImp;
import com.evtator.client.javaclient.notes.model.DragModel;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.javaclient.notes.view.NoteSelectionView;
import com.evtator.client.javaclient.notes.view.NotesViewMainWindow;
import com.evtator.client.javaclient.notes.view.layout.LocalNote;
import com.evtator.client.javaclient.notes.view.layout.NoteDrag;
import com.evtator.client.javaclient.notes.view.layout.NotePainter;
import com.evtator.client.javaclient.notes.view.layout.ViewHelper;
import com.evtator.client.support.applet.util.Pair;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.generated.AssetBase;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Implements Blockable only through block and unblock, which toggle disdainUserActions.
 */
final public class NoteLayoutMouseAdapter extends MouseAdapter implements Blockable {

    private NoteSelectionModel selectionModel;
    private NoteModel noteModel;
    private NoteSelectionModelListenerImp noteSelectionModelListener;
    private NotePainter notePainter;
    /**
     * Receives every forwarded mouse event; the constructor sets it to a WaitForAction, so it is
     * never null while events arrive.
     */
    private AbstractMouseActionAdapter currentMouseAction;
    private NoteContext context;
    private NotesViewMainWindow mainWindow;
    private NoteSelectionView selectionView;
    /**
     * Read only by WaitForAction, so blocking stops new presses and clicks but lets a press or
     * drag already in progress run to its release.
     */
    private boolean disdainUserActions = false;
    private DragModel dragModel;
    private NoteDrag noteDrag;
    public static final int DRAG_WAiT_TIME = 500;

    private void setCurrentMouseAction(AbstractMouseActionAdapter currentMouseAction) {
        this.currentMouseAction = currentMouseAction;
    }

    public NoteLayoutMouseAdapter(NotePainter notePainter, NoteModel noteModel, NoteSelectionModel selectionModel,
            NoteSelectionModelListenerImp noteSelectionModelListener, NoteContext context, NotesViewMainWindow owningWindow,
            DragModel dragModel, NoteSelectionView selectionView) {
        this.selectionModel = selectionModel;
        this.noteModel = noteModel;
        this.noteSelectionModelListener = noteSelectionModelListener;
        this.notePainter = notePainter;
        this.context = context;
        this.mainWindow = owningWindow;
        this.selectionView = selectionView;
        this.dragModel = dragModel;

        // Shares dragModel and notePainter with the drag state, so notes added to dragModel by
        // MouseDraggedAction are the ones noteDrag moves, commits or cancels.
        this.noteDrag = new NoteDrag(noteModel, notePainter, dragModel);

        setCurrentMouseAction(new WaitForAction());
    }

    /**
     * Each handler passes the event to the current state; a state that does not override a handler
     * inherits MouseAdapter's empty one and ignores the event.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        currentMouseAction.mouseClicked(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        currentMouseAction.mouseDragged(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        currentMouseAction.mousePressed(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        currentMouseAction.mouseReleased(e);
    }

    /**
     * Builds a new menu and a new create controller on every right click on empty page space; the
     * window component is cast to Frame, so it must be one.
     */
    private NoteLayoutPopupMenu createCreateMenu() {
        NoteLayoutPopupMenu createMenu = new NoteLayoutPopupMenu();
        JMenuItem createItem = MenuItemFactory.createCreateItem(context, new NoteCreateController(context,
                (Frame) this.mainWindow.getWindowComponent(), this.noteModel, notePainter));
        createMenu.add(createItem);
        return createMenu;
    }

    /**
     * Builds the edit and delete menu for a right click on a note; both items get selectionModel
     * and act on the notes selected there.
     */
    private NoteLayoutPopupMenu createWorkOnNoteMenu() {
        NoteLayoutPopupMenu workOnNoteMenu = new NoteLayoutPopupMenu();
        JMenuItem editItem = MenuItemFactory.createEditItem(context,
                new NoteEditController(context, (Frame) this.mainWindow.getWindowComponent(), this.noteModel, selectionView),
                this.selectionModel);
        workOnNoteMenu.add(editItem);
        JMenuItem deleteItem = MenuItemFactory.createDeleteItem(
                context,
                this.selectionModel,
                new NoteDeleteController(this.noteModel, this.noteSelectionModelListener, this.selectionModel, mainWindow));
        workOnNoteMenu.add(deleteItem);
        return workOnNoteMenu;
    }

    /**
     * The work step runs right after WaitForAction installs a new state on a press, and again when
     * a note press turns into a drag.
     */
    private interface MouseAction {
        public void work();
    }

    private abstract class AbstractMouseActionAdapter extends MouseAdapter implements MouseAction {
    }

    /**
     * State after a left press on a note: it selects the note at once, then either starts a drag
     * once the pointer moves far enough or settles the selection on release.
     */
    private final class MousePressedActionOnNote extends AbstractMouseActionAdapter {
        /**
         * Set once from the press point and never updated, so the drag threshold and the drag
         * offset are both measured from where the button went down.
         */
        private Point lastMouseDragPosition;
        private static final int MINIMAL_DRAG = 3;
        private Note note;
        /**
         * Holds whether the note was selected before this press added it, so the release can
         * toggle the selection from its prior state.
         */
        private boolean noteWasSelected = false;
        private boolean noteIsDragged = false;

        public MousePressedActionOnNote(MouseEvent e) {
            this.lastMouseDragPosition = e.getPoint();
            // WaitForAction installs this state only when isOnNote returned a note for the same
            // event.
            this.note = notePainter.isOnNote(e);
        }

        @Override
        public void work() {
            try {
                // Must be read before addNote below, otherwise it would always be true.
                noteWasSelected = selectionModel.isSelected(note);
                noteSelectionModelListener.doLock(true);
                selectionModel.addNote(note, true);
            } finally {
                noteSelectionModelListener.doLock(false);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {

            // Without the drag permission, or while the asset is checked out, the drag is ignored
            // and this state stays current, so the release still applies the selection rules
            // below.
            if (!NotesHelper.hasPermisson(context, UserAction.DRAG_NOTE, null, context.getAppSession().getUserID()))
                return;
            if (context.getAssetRef().getAsset().getState() == AssetBase.AssetState.CHECKED_OUT)
                return;
            // Returns while the pointer has moved less than MINIMAL_DRAG on both axes, e.g. from
            // (100,100) to (101,99); a movement of at least MINIMAL_DRAG on either axis starts a
            // drag.
            if (Math.abs(lastMouseDragPosition.x - e.getX()) < MINIMAL_DRAG && Math.abs(lastMouseDragPosition.y - e.getY()) < MINIMAL_DRAG)
                return;

            // The new state selects only this note and takes over all later drag and release
            // events.
            MouseDraggedAction newAction = new MouseDraggedAction(this.lastMouseDragPosition, note);
            newAction.work();
            setCurrentMouseAction(newAction);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            noteSelectionModelListener.doLock(true);
            try {
                if (e.isShiftDown()) { //meaning: add to selection
                    selectionModel.addNote(note, false);
                } else { //meaning: set selection (replace prior selection)
                    selectionModel.clear();
                    // Without shift the prior selection is cleared first, so a note that was
                    // already selected ends up deselected and an unselected note becomes the only
                    // selection, e.g. clicking a selected note leaves nothing selected.
                    if (noteWasSelected && noteIsDragged) {
                        selectionModel.addNote(note, false);
                    } else if (!noteWasSelected && noteIsDragged) {
                        selectionModel.removeNote(note, false);
                    } else if (noteWasSelected && !noteIsDragged) {
                        selectionModel.removeNote(note, false);
                    } else if (!noteWasSelected && !noteIsDragged) {
                        selectionModel.addNote(note, false);
                    }
                }
            } finally {
                // The finally block unlocks the listener and returns to waiting even if the
                // selection model throws.
                noteSelectionModelListener.doLock(false);
                setCurrentMouseAction(new WaitForAction());
            }
        }
    }

    /**
     * State after a left press on empty space: dragging does nothing and the release clears the
     * whole selection.
     */
    private final class MousePressedWithoutNote extends AbstractMouseActionAdapter {
        public MousePressedWithoutNote(MouseEvent e) {

        }

        @Override
        public void work() {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            //nothing to do...
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            noteSelectionModelListener.doLock(true);
            selectionModel.clear();
            noteSelectionModelListener.doLock(false);
            setCurrentMouseAction(new WaitForAction());
        }

    }

    /**
     * State while a note is dragged; it also listens to the painter's keys so Escape can cancel
     * the drag.
     */
    private final class MouseDraggedAction extends AbstractMouseActionAdapter implements KeyListener {
        /**
         * Same value as KeyEvent.VK_ESCAPE.
         */
        private static final int ESC_KEY = 27;
        private Note note;
        private boolean canceled = false;

        public MouseDraggedAction(Point lastMouseDragPosition, Note note) {
            this.note = note;
            // WaitForAction requested focus for the painter on the press, so key events reach this
            // listener during the drag.
            notePainter.addKeyListener(this);

            // Keeps the grab point fixed relative to the note, so the note does not jump so that
            // its corner sits under the pointer.
            Pair<Integer, Integer> offset = calculateOffset(lastMouseDragPosition, note);

            dragModel.add(new LocalNote(lastMouseDragPosition, note, offset));
            noteDrag.moveNotes(lastMouseDragPosition); //this is neccessary for displaying while the dragging person is waiting
        }

        @Override
        public void work() {
            noteSelectionModelListener.doLock(true);
            // Replaces any prior selection with the dragged note.
            selectionModel.addNoteClearSelectionBefore(note, true);
            noteSelectionModelListener.doLock(false);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Assumes the event source is a JComponent; scrolling a 1x1 rectangle at the pointer
            // keeps the view following the drag past the visible edge.
            JComponent comp = (JComponent) e.getComponent();
            comp.scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));

            noteDrag.moveNotes(e.getPoint());

        }

        @Override
        public void mouseReleased(MouseEvent e) {

            // When Escape was pressed during the drag, the notes are put back and nothing is
            // persisted or repainted here.
            if (!this.canceled) {
                if (noteDrag.modifyDraggedNotes() > 0) {
                    // Only when a note was modified (i.e. moved)
                    // we should repaint and persist
                    notePainter.repaint();
                    noteModel.persistRetainVersion();
                }
            } else {
                noteDrag.cancelDraggedNotes();
                this.canceled = false;//reset
            }

            // The state returns to waiting whether the drag was committed or canceled.
            setCurrentMouseAction(new WaitForAction());
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Only sets the flag; the cancel takes effect on mouse release.
            if (e.getKeyCode() == ESC_KEY)
                this.canceled = true;
        }

        @Override
        public void keyTyped(KeyEvent e) {
            //Do nothing
        }

        @Override
        public void keyReleased(KeyEvent e) {
            //nothing to do yet
        }

        /**
         * Converts the note's stored offsets to pixel coordinates with the page origin, scale
         * factor and page dpi, then subtracts them from the pointer, e.g. a note drawn at
         * (200,150) grabbed at (230,170) gives offset (30,20).
         */
        private Pair<Integer, Integer> calculateOffset(Point mousePosition, Note note) {
            Rectangle pageBounds = notePainter.getPageBounds(note.getPage());
            double scale = notePainter.getActualScaleFactor();
            
            float dpi = notePainter.getDpiOfPage(note.getPage());

            Point coordinates = ViewHelper.transformToRelativeCoordinates(note.getxOffset(), note.getyOffset(), scale,
                    pageBounds.x, pageBounds.y, dpi);

            Pair<Integer, Integer> offset = new Pair<Integer, Integer>(mousePosition.x - coordinates.x, mousePosition.y
                    - coordinates.y);
            return offset;
        }
    }

    /**
     * State for a popup trigger; all its work happens at once in work, so it never waits for a
     * release.
     */
    private final class MouseRightClickAction extends AbstractMouseActionAdapter {
        private MouseEvent mouseEvent;

        public MouseRightClickAction(MouseEvent e) {
            mouseEvent = e;
        }

        @Override
        public void work() {
            // A result of -1 means the pointer is not on any page; no menu is shown then, but the
            // state still returns to waiting.
            int pageIndex = notePainter.getPageIndexAtPixelPos(mouseEvent.getPoint().x, mouseEvent.getPoint().y);

            if (pageIndex > -1) {
                // Only notes of the page under the pointer are tested.
                Note note = ViewHelper.isOnNote(mouseEvent.getPoint(), pageIndex,
                        noteModel.getNotesForPage(pageIndex), notePainter);
                if (note != null) {
                    selectionModel.addNote(note, true); //when work on note is chosen, the note will be selected
                    NoteLayoutPopupMenu workOnNoteMenu = createWorkOnNoteMenu();
                    // The menu is told which note and which point it was opened for.
                    workOnNoteMenu.setNote(note);
                    workOnNoteMenu.setPosition(mouseEvent.getPoint());
                    UIUtilities.showPopupMenu(workOnNoteMenu, mouseEvent.getComponent(), mouseEvent.getX(),
                            mouseEvent.getY());
                } else {
                    NoteLayoutPopupMenu createMenu = createCreateMenu();
                    createMenu.setPosition(mouseEvent.getPoint());
                    // Clearing the selection before the create menu opens keeps the edit and
                    // delete logic from acting on notes selected earlier.
                    selectionModel.clear();//when create is chosen, no note will be selected
                    UIUtilities.showPopupMenu(createMenu, mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
                }
            }

            setCurrentMouseAction(new WaitForAction());
        }
    }

    /**
     * Idle state: decides from each press which state handles the rest of the gesture, and handles
     * double clicks itself.
     */
    private final class WaitForAction extends AbstractMouseActionAdapter {

        @Override
        public void work() {
            //nothing to do
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (disdainUserActions)
                return;

            // The popup check comes first, so a press the platform treats as a popup trigger opens
            // a menu whatever its button.
            if (UIUtilities.isPopupEvent(e)) {
                setCurrentMouseAction(new MouseRightClickAction(e));
            } else if (e.getButton() == MouseEvent.BUTTON1) {
                notePainter.requestFocusInWindow(); //needed for ESC-canceling drag
                Note note = notePainter.isOnNote(e);
                if (note != null) {
                    setCurrentMouseAction(new MousePressedActionOnNote(e));
                } else {
                    setCurrentMouseAction(new MousePressedWithoutNote(e));
                }
            }
            // Runs the new state's work; for a press that is neither a popup trigger nor button 1
            // the state is unchanged, and this empty work runs.
            currentMouseAction.work();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (disdainUserActions)
                return;

            // Clicks arrive here because every state puts WaitForAction back on release, before
            // the click event follows.
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (e.getClickCount() == 2) { //double-click
                    Note note = notePainter.isOnNote(e);
                    if (note != null) {
                        // Opens the editor for the note under the pointer; a double click on empty
                        // space does nothing.
                        EditNote.executeAction(context, (Frame) mainWindow.getWindowComponent(), note, noteModel);
                    }
                }
            }
        }
    }

    /**
     * Sets the flag that makes the waiting state drop presses and clicks until unblock is called.
     */
    @Override
    public void block() {
        this.disdainUserActions = true;
    }

    @Override
    public void unblock() {
        this.disdainUserActions = false;
    }
}
