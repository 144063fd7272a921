package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Utility class to handle selection events of lists. This class provides:
 * <ul>
 *  <li>Selection mouse listener
 *  <li>Drag mouse listener
 *  <li>Selection keyboard actions (left, right, up, down)
 * </ul>
 * <p>
 * A {@code SelectionItemContainer} is typically a list component (table or list) but not limited
 * to any kind of component. It should implement at least the required methods.
 * It can for instance be used for a {@link JPanel}). The intention of this {@link SelectionItemContainer}
 * class is to have a client API which is not dependent on JList and
 * JTable to simplify implementation.<br>
 * To install a mouse listener for mouse events on a selection item container the following code can be used:
 * <pre>
 *  ListSelectionManager selectionManager = new ListSelectionManager(table.getSelectionModel(),
 *       new JTableSelectionManager.JTableItemContainer(table));
 * selectionManager.installMouseListener(table);
 * selectionManager.installDragMouseListener(table);
 * selectionManager.installKeyboardActions(table, false);
 * </pre>
 */
public class ListSelectionManager {
    /**
     * Shared by every instance; the per-index selection actions log at FINE level only.
     */
    private static Logger logger = Logger.getLogger(ListSelectionManager.class.getName());

    private final ListSelectionModel selectionModel;
    private final SelectionItemContainer selectionItemContainer;
    private final ExtMode extMode;
    private final ItemActionHandler itemActionHandlerOpt;
    /**
     * Item index of the last click or arrow-key move; -1 until the first one. Keyboard navigation
     * starts from here unless the mode is RANGE_EXTEND.
     */
    private int cursorIndex;
    /**
     * Fixed end of a RANGE_ANCHOR extension, set by plain and toggle actions. -1 means no anchor,
     * so the next extend action takes the clicked item as anchor.
     */
    private int anchorIndex;

    public static enum ExtMode {
        /** Extend event adds the item to the selection.
         * This will extend the selection each time a new 'ext select' is done. */
        CURSOR,
        /** Extend event extends the current selection range up to the new position. */
        RANGE_EXTEND,
        /** Range extension in keyboard event is handled relative to anchor.
         *  Range is from anchor index to new click position. */
        RANGE_ANCHOR
    }

    public ListSelectionManager(ListSelectionModel selectionModel, SelectionItemContainer selectionItemContainer) {
        this(selectionModel, selectionItemContainer, defaultExtMode(), null);
    }

    public ListSelectionManager(ListSelectionModel selectionModel, SelectionItemContainer selectionItemContainer, ExtMode extMode) {
        this(selectionModel, selectionItemContainer, extMode, null);
    }

    public ListSelectionManager(ListSelectionModel selectionModel, SelectionItemContainer selectionItemContainer, ExtMode extMode,
            ItemActionHandler itemActionHandlerOpt) {
        this.selectionModel = selectionModel;
        this.selectionItemContainer= selectionItemContainer;
        this.extMode = extMode;
        this.itemActionHandlerOpt = itemActionHandlerOpt;
        init();
    }

    private void init() {
        cursorIndex = -1;
        anchorIndex = -1;
    }

    public SelectionItemContainer getSelectionItemContainer() {
        return selectionItemContainer;
    }

    public ListSelectionModel getListSelectionModel() {
        return selectionModel;
    }

    /**
     * RANGE_EXTEND on Macintosh and RANGE_ANCHOR elsewhere, so shift-click follows the platform's
     * usual behaviour.
     */
    public static ExtMode defaultExtMode() {
        if (AppEnvironment.isMacintosh()) {
            return ExtMode.RANGE_EXTEND;
        } else {
            return ExtMode.RANGE_ANCHOR;
        }
    }

    /**
     * Any index outside 0..itemCount-1, including -1 from itemIndexAt, clears the selection.
     * Toggle takes precedence over ext, so a toggle modifier held together with shift toggles and
     * does not extend.
     */
    private void handleButton1ReleasedEvent(int itemIndex, MouseEvent e) {
        if (itemIndex < 0 || itemIndex >= selectionItemContainer.itemCount()) {
            // click outside all cells; deselect all cells
            selectionModel.clearSelection();
            selectionItemContainer.handleSelectionChange();
        } else {
            // Set before dispatch so a later arrow key moves on from the clicked item.
            cursorIndex = itemIndex;
            if (isToggleEvent(e.getModifiers())) {
                logger.fine("'toggle' selection action: index=" + itemIndex); //NON-NLS
                handleToggleAction(itemIndex);
            } else if (isExtEvent(e.getModifiers())) {
                logger.fine("'ext' selection action: index=" + itemIndex); //NON-NLS
                handleExtAction(itemIndex);
            } else {
                logger.fine("'plain' selection action: index=" + itemIndex); //NON-NLS
                handlePlainAction(itemIndex);
            }
        }
    }

    private boolean isToggleEvent(int modifiers) {
        // The toggle modifier is Meta (Command) on Macintosh and Ctrl on other platforms.
        if (AppEnvironment.isMacintosh()) {
            return (modifiers & InputEvent.META_MASK) != 0;
        } else {
            return (modifiers & InputEvent.CTRL_MASK) != 0;
        }
    }

    private boolean isExtEvent(int modifiers) {
        return (modifiers & InputEvent.SHIFT_MASK) != 0;
    }

    public void installMouseListener(JComponent component) {
        component.addMouseListener(new SelectionMouseListener(component));
    }

    public void installDragMouseListener(JComponent component) {
        component.addMouseMotionListener(new DragMotionMouseListener(component));
    }

    public void installKeyboardActions(JComponent component, boolean onlyUpDown) {
        int[] keyCodes = null;
        if (onlyUpDown) {
            keyCodes = new int[] {KeyEvent.VK_UP, KeyEvent.VK_DOWN};
        } else {
            keyCodes = new int[] {KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN};
        }
        int[] modifierMasks = {0, InputEvent.SHIFT_MASK};
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the arrow keys work while focus is on a child of
        // the component. Entries with the same keystroke or name replace earlier ones in these
        // maps.
        InputMap inputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = component.getActionMap();
        for (int keyCode : keyCodes) {
            for (int modifiers : modifierMasks) {
                KeyStroke ks = KeyStroke.getKeyStroke(keyCode, modifiers);
                KeyboardSelectAction action = new KeyboardSelectAction(ks);
                // Each action is registered under a name such as "UP__" for plain or "UP_S" for
                // shift, so the plain and shift variants of one key do not overwrite each other.
                String name = action.getName();
                inputMap.put(ks, name);
                actionMap.put(name, action);
            }
        }
    }

    private static enum Direction {
        LEFT, RIGHT, UP, DOWN;
    }

    /**
     * The keyboard action for the selection of a key.
     * Cursor is available after the action is performed.
     */
    private class KeyboardSelectAction extends AbstractAction {
        private Direction direction;
        private boolean isExtAction;

        /**
         * Only the four arrow key codes are accepted; any other key code throws. Shift in the
         * keystroke makes this an extend action.
         */
        public KeyboardSelectAction(KeyStroke keyStroke) {
            Direction direction = null;
            switch (keyStroke.getKeyCode()) {
            case KeyEvent.VK_LEFT:
                direction = Direction.LEFT;
                break;
            case KeyEvent.VK_RIGHT:
                direction = Direction.RIGHT;
                break;
            case KeyEvent.VK_UP:
                direction = Direction.UP;
                break;
            case KeyEvent.VK_DOWN:
                direction = Direction.DOWN;
                break;
            default:
                throw new IllegalArgumentException("Illegal keystroke" + keyStroke);
            }
            this.direction = direction;
            this.isExtAction = isExtEvent(keyStroke.getModifiers());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // With no items there is nothing to move to, and the container's navigation methods
            // would be called with an index that means nothing.
            if (selectionItemContainer.itemCount() == 0) {
                // cannot work without items
                return;
            }
            int newCursorIndex = -1;
            switch (direction) {
            case LEFT:
                // In RANGE_EXTEND the move starts from the selection edge in the direction of
                // travel: the minimum for left and up, the maximum for right and down. The
                // selection then grows outward, independent of the last click.
                if (extMode == ExtMode.RANGE_EXTEND) {
                    cursorIndex = selectionModel.getMinSelectionIndex();
                }
                newCursorIndex = selectionItemContainer.left(cursorIndex);
                break;
            case RIGHT:
                if (extMode == ExtMode.RANGE_EXTEND) {
                    cursorIndex = selectionModel.getMaxSelectionIndex();
                }
                newCursorIndex = selectionItemContainer.right(cursorIndex);
                break;
            case UP:
                if (extMode == ExtMode.RANGE_EXTEND) {
                    cursorIndex = selectionModel.getMinSelectionIndex();
                }
                newCursorIndex = selectionItemContainer.up(cursorIndex);
                break;
            case DOWN:
                if (extMode == ExtMode.RANGE_EXTEND) {
                    cursorIndex = selectionModel.getMaxSelectionIndex();
                }
                newCursorIndex = selectionItemContainer.down(cursorIndex);
                break;
            default:
                throw new IllegalStateException();
            }
            // A negative result from the container means "stay"; the selection is not touched
            // either.
            if (newCursorIndex < 0) {
                // don't change cursor
                return;
            } else {
                cursorIndex = newCursorIndex;
            }
            // Guards against a container that returns an index past the end; showItem is skipped,
            // but the selection action still runs.
            if (cursorIndex < selectionItemContainer.itemCount()) {
                selectionItemContainer.showItem(cursorIndex);
            }
            if (isExtAction) {
                handleExtAction(cursorIndex);
            } else {
                handlePlainAction(cursorIndex);
            }
        }

        public String getName() {
            String shiftStr = (isExtAction) ? "S" : "_"; //NON-NLS
            return this.direction + "_" + shiftStr;
        }
    }

    private class SelectionMouseListener extends MouseAdapter {
        JComponent component;
        public SelectionMouseListener(JComponent component) {
            this.component = component;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Selection happens on release, not on press, and only for a single click. The second
            // click of a double-click is left to mousePressed.
            if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 1)) {
                component.requestFocusInWindow();
                int itemIndex = selectionItemContainer.itemIndexAt(e.getPoint().x, e.getPoint().y);
                handleButton1ReleasedEvent(itemIndex, e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // The popup gesture is tested on press; UIUtilities.isPopupEvent decides what counts
            // as one. Right-clicking a selected item targets the whole selection. Right-clicking
            // an unselected item targets that item alone and leaves the selection unchanged.
            // Clicking empty space passes an empty array.
            if (itemActionHandlerOpt != null && UIUtilities.isPopupEvent(e)) {
                component.requestFocusInWindow();
                int itemIndex = selectionItemContainer.itemIndexAt(e.getPoint().x, e.getPoint().y);
                if (itemIndex >= 0) {
                    if (selectionModel.isSelectedIndex(itemIndex)) {
                        itemActionHandlerOpt.showContextMenuForItems(selectedIndices(), e, null);
                    } else {
                        itemActionHandlerOpt.showContextMenuForItems(new int[] {itemIndex}, e, null);
                    }
                } else {
                    itemActionHandlerOpt.showContextMenuForItems(new int[0], e, null);
                }
            } else if (itemActionHandlerOpt != null && (e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2)) {
                component.requestFocusInWindow();
                int itemIndex = selectionItemContainer.itemIndexAt(e.getX(), e.getY());
                itemActionHandlerOpt.handleDoubleClickOnItem(itemIndex, e);
            }
        }
    }

    private class DragMotionMouseListener extends MouseMotionAdapter {
        JComponent component;
        public DragMotionMouseListener(JComponent component) {
            this.component = component;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            boolean isDrag;
            // On Macintosh the test uses getButton and the click count; elsewhere it uses the
            // modifier mask. A drag with any other button or key held is therefore not treated as
            // a selection drag.
            if (AppEnvironment.isMacintosh()) {
                isDrag = ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 1));
            } else {
                isDrag = ((e.getModifiers() == (MouseEvent.BUTTON1_MASK)) && (e.getClickCount() <=1));
            }
            if (isDrag) {
                component.requestFocusInWindow();
                int itemIndex = selectionItemContainer.itemIndexAt(e.getPoint().x, e.getPoint().y);
                if (itemIndex >= 0) {
                    // if over item, select (like mouse release event)
                    if (!selectionModel.isSelectedIndex(itemIndex)) {
                        handleButton1ReleasedEvent(itemIndex, e);
                    }
                }
            }
        }
    }

    /**
     * Navigation methods receive the current cursor index, which may be -1 before any click or
     * from an empty selection in RANGE_EXTEND. Implementations must cope with that value.
     */
    public static interface SelectionItemContainer {
        int itemCount();

        /** Gets cell index at point. Return -1 for no cell. */
        int itemIndexAt(int x1, int y1);

        /** Gets item index above the given item index. Return -1 to not change cursor. */
        int up(int itemIndex);

        /** Gets item index below the given item index. Return -1 to not change cursor. */
        int down(int itemIndex);

        /** Gets item index to the left of given item index. Return -1 to not change cursor. */
        int left(int itemIndex);

        /** Gets item index to the right of given item index. Return -1 to not change cursor. */
        int right(int itemIndex);

        /** Show item (e.g. scroll to item). */
        void showItem(int itemIndex);

        /** Signals that select has changed (e.g. fired by selection model). */
        void handleSelectionChange();
    }

    public static interface ItemActionHandler {
        /** Handles double click on item (incl. -1 if no item). */
        void handleDoubleClickOnItem(int itemIndex, MouseEvent e);

        /** Shows context menu for list of selected items. Original mouse event is given, an optional
         *  callback for the closing of the context menu is also given. */
        void showContextMenuForItems(int[] itemIndices, MouseEvent e, CallBack<Void> milestone);
    }

    /**
     * Helper class to implement a popup menu closing handler to call a
     * callback when the popup menu is closed.
     */
    public static class PopupMenuClosingHandler implements PopupMenuListener {
        /**
         * Null callbacks are allowed only when no popup menu is given; the listener methods call
         * the callback directly.
         */
        private final CallBack<Void> callBack;
        private final JPopupMenu popupMenu;

        /**
         * Creates handler based on given callback and attaches it to the given popup menu.
         * If no popup menu is given, the callback is called immediately.
         */
        public PopupMenuClosingHandler(CallBack<Void> callBack, JPopupMenu popupMenu) {
            this.callBack = callBack;
            this.popupMenu = popupMenu;
            if (popupMenu != null) {
                popupMenu.addPopupMenuListener(this);
            } else {
                CallBackUtil.call(callBack, null);
            }
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            callBack.call(null);
            popupMenu.removePopupMenuListener(this);
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            callBack.call(null);
            popupMenu.removePopupMenuListener(this);
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        }
    }

    public void setCursorIndex(int index) {
        this.cursorIndex = index;
    }

    public void setAnchorIndex(int index) {
        this.anchorIndex = index;
    }

    public int getCursorIndex() {
        return cursorIndex;
    }

    public int getAnchorIndex() {
        return anchorIndex;
    }

    /**
     * Only indices below itemCount are considered, so model selections past the end are dropped.
     * Example: with 5 items and 1, 3 selected, this returns {1, 3}.
     */
    public int[] selectedIndices() {
        int itemCount = selectionItemContainer.itemCount();
        int[] indices = new int[itemCount];
        int n = 0;
        for (int i = 0; i < itemCount; i++) {
            if (selectionModel.isSelectedIndex(i)) {
                indices[n++] = i;
            }
        }
        int[] indices2 = new int[n];
        System.arraycopy(indices, 0, indices2, 0, n);
        return indices2;
    }

    /**
     * Each plain action replaces the selection, so only the last index stays selected.
     * Out-of-range indices are clamped to itemCount-1; with no items that gives -1.
     */
    public void setSelectionByIndices(int[] indices) {
        for (int index : indices) {
            // make sure the index is inside the indices count
            handlePlainAction(Math.min(index, selectionItemContainer.itemCount() - 1));
        }
    }

    /**
     * No change is reported when the item is already the only selected one. Clicking one item of a
     * multi-selection collapses the selection to that item and reports a change. Example: with
     * 2..5 selected, clicking 3 leaves only 3 selected.
     */
    private void handlePlainAction(int itemIndex) {
        anchorIndex = itemIndex;

        boolean isChange = false;
        if (selectionModel.isSelectedIndex(itemIndex)) {
            isChange = false;
        } else {
            isChange = true;
        }
        int max = selectionModel.getMaxSelectionIndex();
        int min = selectionModel.getMinSelectionIndex();
        int selectedRowRange = max - min;

        // if clicked on a selected index and if there are more than
        // 1 items selected, change selection to only selected index
        if (selectionModel.isSelectedIndex(itemIndex) && selectedRowRange > 0) {
            isChange = true;
            selectionModel.clearSelection();
        }
        selectionModel.setSelectionInterval(itemIndex, itemIndex);
        if (isChange) {
            selectionItemContainer.handleSelectionChange();
        }
    }

    /**
     * A change is always reported, because toggling always flips the item's state.
     */
    private void handleToggleAction(int itemIndex) {
        anchorIndex = itemIndex;

        if (selectionModel.isSelectedIndex(itemIndex)) {
            selectionModel.removeSelectionInterval(itemIndex, itemIndex);
        } else {
            selectionModel.addSelectionInterval(itemIndex, itemIndex);
        }
        // event not based on model
        selectionItemContainer.handleSelectionChange();
    }

    private void handleExtAction(int itemIndex) {
        boolean isChange = false;
        switch (extMode) {
        case CURSOR:
            // CURSOR adds only the item itself, never the items in between, and reports a change
            // only when the item was not already selected.
            isChange = !selectionModel.isSelectedIndex(itemIndex);
            selectionModel.addSelectionInterval(itemIndex, itemIndex);
            if (isChange) {
                selectionItemContainer.handleSelectionChange();
            }
            break;
        case RANGE_EXTEND:
            // extend the current selection up to the given cursor position
            if (selectionModel.isSelectionEmpty()) {
                isChange = true;
                selectionModel.addSelectionInterval(itemIndex, itemIndex);
            } else {
                // Example: with 4..6 selected, 2 adds 2..4 and 9 adds 6..9. A gap left by earlier
                // toggles inside the selection is not filled.
                int minSelectionIndex = selectionModel.getMinSelectionIndex();
                int maxSelectionIndex = selectionModel.getMaxSelectionIndex();
                if (itemIndex < minSelectionIndex) {
                    selectionModel.addSelectionInterval(itemIndex, minSelectionIndex);
                } else {
                    selectionModel.addSelectionInterval(maxSelectionIndex, itemIndex);
                }
                isChange = true;
            }
            if (isChange) {
                selectionItemContainer.handleSelectionChange();
            }
            break;
        default:
            // range will always be relative to the anchor index
            selectionModel.clearSelection();
            if (anchorIndex < 0) {
                anchorIndex = itemIndex;
                selectionModel.addSelectionInterval(itemIndex, itemIndex);
            } else {
                selectionModel.addSelectionInterval(anchorIndex, itemIndex);
            }
            // event not based on model
            selectionItemContainer.handleSelectionChange();
            break;
        }
    }

}
