/*
 * Builds a left-to-right column browser. The constructor asks the config for the first column.
 * Whenever exactly one non-leaf item is selected in a column, that column's selection handler asks
 * the config for the next column, after removing every column to its right. The same columns are
 * kept in two places: columnViewList, which matches what BrowserView shows, and a chain of
 * LinkedColumnView nodes that the arrow-key actions walk. Left and right arrows move focus between
 * neighbouring columns; the right arrow steps the selection down instead when no column follows.
 */
package com.evtator.client.uisupport.browser;

import com.evtator.client.uisupport.browser.impl.BrowserView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A Browser implements a typical column browser,
 * like Apple's main Finder window or a classic Amiga filerequester.
 * <p>
 * A Browser uses a {@link BrowserConfig} to supply the actual contents for a column.
 */
public class Browser<T extends ColumnView> {

    public final BrowserConfig<T> config;

    private final BrowserView browserView;
    /**
     * Column i of the display is element i here, and setColumn keeps this list exactly as long as
     * the columns shown by browserView.
     */
    private final List<T> columnViewList = new ArrayList<>();

    public Browser(BrowserConfig<T> config) {
        this.config = config;
        this.browserView = new BrowserView(config.emptyColumnBackground(), config.initialColumnWidth(), config.columnResizeHandler());
        // Column 0 has no predecessor, so the config receives null and -1; if it returns null the
        // browser starts with no columns at all.
        LinkedColumnView firstColumnView = createLinkedColumnView(0, null, -1);
        if (firstColumnView.columnView != null) {
            setColumn(0, firstColumnView.columnView);
        }
    }

    public JComponent getComponent() {
        return browserView;
    }

    public List<T> getColumnViewList() {
        // The returned view is live: it reflects later column changes but rejects modification.
        return Collections.unmodifiableList(columnViewList);
    }

    public T getColumnView(int index) {
        return columnViewList.get(index);
    }

    public int getColumnViewCount() {
        return columnViewList.size();
    }

    public void dispose() {
        // Truncating from index 0 calls handleColumnRemoved on every column, rightmost first, and
        // clears all columns from the view.
        setColumn(0, null);
    }

    /**
     * The node is linked after prevView even when the config returns null, which is why
     * FocusNextColumnAction also checks the node's columnView. Arrow actions are only installed
     * when a view exists.
     */
    private LinkedColumnView createLinkedColumnView(int column, LinkedColumnView prevView, int prevViewItemIndex) {
        T prevColumnView = prevView != null ? prevView.columnView : null;
        LinkedColumnView linkedColumnView = new LinkedColumnView(column, prevView);
        // The handler must exist before the view, because the config hands it to the view it
        // creates.
        ColumnSelectionChangeHandler selectionChangeListener = new ColumnSelectionChangeHandlerImpl(column, linkedColumnView);
        T columnView = config.createColumnView(prevColumnView, prevViewItemIndex, selectionChangeListener);
        linkedColumnView.columnView = columnView;
        if (prevView != null) {
            prevView.nextColumnView = linkedColumnView;
        }
        if (columnView != null) {
            installKeyboardAction(columnView, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), new FocusNextColumnAction(linkedColumnView));
            installKeyboardAction(columnView, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), new FocusPreviousColumnAction(linkedColumnView));
        }
        return linkedColumnView;
    }

    private void focusColumn(ColumnView columnView) {
        columnView.focusColumn();
    }

    /**
     * Replaces column index and everything right of it: views from the end down to index get
     * handleColumnRemoved, then the new view is appended, so index must not exceed the current
     * count. Example: with 4 columns, setColumn(1, v) removes 3, 2 and 1 and leaves [c0, v]; with
     * null it leaves [c0].
     */
    private void setColumn(int index, T columnViewOpt) {
        for (int i = columnViewList.size() - 1; i >= index; i--) {
            columnViewList.remove(i).handleColumnRemoved();
        }
        if (columnViewOpt != null) {
            browserView.setColumn(index, columnViewOpt.getComponent(), columnViewOpt.getTrackViewportHeight());
            columnViewList.add(columnViewOpt);
        } else {
            browserView.removeColumns(index);
        }
    }

    private void installKeyboardAction(T columnView, KeyStroke ks, Action action) {
        JComponent component = columnView.getComponent();
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys fire while focus is on any child of
        // the column component, such as a list inside a panel.
        InputMap inputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = component.getActionMap();
        // The action name comes from the key stroke's string form, so installing the same key
        // again on a component replaces the earlier action.
        String name = "browser-" + ks;
        inputMap.put(ks, name);
        actionMap.put(name, action);
    }

    private final class ColumnSelectionChangeHandlerImpl implements ColumnSelectionChangeHandler {

        private final int column;
        private final LinkedColumnView linkedColumnView;

        private ColumnSelectionChangeHandlerImpl(int column, LinkedColumnView linkedColumnView) {
            this.column = column;
            this.linkedColumnView = linkedColumnView;
        }

        @Override
        public void columnSelectionChanged(ColumnView columnView) {
            int[] selectedIndices = columnView.selectedIndices();
            final boolean makeFollowingColumnVisible;
            // Only a single selected non-leaf item opens a following column; an empty selection, a
            // multi-selection or a leaf closes every column to the right.
            if (selectedIndices.length == 1 && !columnView.isLeaf(selectedIndices[0])) {
                LinkedColumnView nextColumnView = createLinkedColumnView(column + 1, linkedColumnView, selectedIndices[0]);
                setColumn(column + 1, nextColumnView.columnView);
                // Focus is put back on this column so keyboard navigation stays here after the new
                // column appears.
                focusColumn(columnView);
                makeFollowingColumnVisible = true;
            } else {
                setColumn(column + 1, null);
                // Clearing the link makes the right arrow fall back to selectNextItem in this
                // column.
                linkedColumnView.nextColumnView = null;
                focusColumn(columnView);
                makeFollowingColumnVisible = false;
            }
            // Scrolling is queued with invokeLater, so it runs after the current event and the
            // column change above have finished.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    browserView.scrollColumnToVisible(column, makeFollowingColumnVisible);
                }
            });
        }

    }

    /**
     * Node of the column chain: prevViewOpt is fixed when the node is made, while columnView and
     * nextColumnView are set and replaced as columns open and close.
     */
    private class LinkedColumnView {

        public final int column;
        public final LinkedColumnView prevViewOpt;
        public T columnView;
        public LinkedColumnView nextColumnView;

        public LinkedColumnView(int column, LinkedColumnView prevListViewOpt) {
            this.column = column;
            this.prevViewOpt = prevListViewOpt;
        }

    }

    private class FocusPreviousColumnAction extends AbstractAction {

        private final LinkedColumnView columnView;

        public FocusPreviousColumnAction(LinkedColumnView columnView) {
            this.columnView = columnView;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The first column has no predecessor, so the left arrow does nothing there.
            if (columnView.prevViewOpt != null) {
                focusColumn(columnView.prevViewOpt.columnView);
                browserView.scrollColumnToVisible(columnView.column - 1, false);
            }
        }

    }

    private class FocusNextColumnAction extends AbstractAction {

        private final LinkedColumnView columnView;

        public FocusNextColumnAction(LinkedColumnView columnView) {
            this.columnView = columnView;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A next node can exist with a null columnView if the config returned null; it is then
            // treated as absent. The node is cleared when the right-hand columns are removed.
            if (columnView.nextColumnView != null && columnView.nextColumnView.columnView != null) {
                LinkedColumnView nextColumnView = columnView.nextColumnView;
                int[] selectedItemIndices = columnView.columnView.selectedIndices();
                // With one item selected here and a non-empty next column, the first item of the
                // next column is selected before focus moves; otherwise focus moves without
                // changing that column's selection.
                if (selectedItemIndices.length == 1 && nextColumnView.columnView.itemCount() > 0) {
                    nextColumnView.columnView.select(0);
                    focusColumn(nextColumnView.columnView);
                    browserView.scrollColumnToVisible(nextColumnView.column, false);
                } else {
                    focusColumn(nextColumnView.columnView);
                    browserView.scrollColumnToVisible(nextColumnView.column, false);
                }
            } else {
                selectNextItem();
            }
        }

        /**
         * Moves the selection to the item after the last selected one, stopping at the end, or
         * selects item 0 when nothing is selected. Example: with 5 items and 1 and 3 selected it
         * selects 4; with 4 selected nothing changes.
         */
        private void selectNextItem() {
            int[] selectedIndices = columnView.columnView.selectedIndices();
            if (selectedIndices.length > 0) {
                int lastSelectedIndex = selectedIndices[selectedIndices.length-1];
                if (lastSelectedIndex < columnView.columnView.itemCount()-1) {
                    columnView.columnView.select(lastSelectedIndex+1);
                }
            } else {
                if (columnView.columnView.itemCount() > 0) {
                    columnView.columnView.select(0);
                }
            }
        }

    }

    public int[] getColumnWidthList() {
         return browserView == null ? null : browserView.getColumnWidthList();
    }
    public void setColumnWidthList(int[] columnWidthList) {
        if (browserView != null) {
            browserView.setColumnWidthList(columnWidthList);
        }
    }

}
