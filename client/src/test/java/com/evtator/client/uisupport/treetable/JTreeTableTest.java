/*
 * Tests JTreeTable over a small model with a fixed tree. Column 0 holds the node itself and column
 * 1 holds the length of the node's name. The tests cover rows that appear and vanish as nodes
 * expand and collapse, a selection that stays on its node when rows are inserted above it, the
 * expand action over several selected rows, clicks on the handle area, the tree selection while
 * the table selection is adjusting, and the order in which structure changes reach listeners.
 * Tables are never shown on screen; createTable gives them a size so cells have real rectangles.
 */
package com.evtator.client.uisupport.treetable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.Test;

public class JTreeTableTest {

    /** root - a (a1, a2) - b (b1); column 0 is the tree, column 1 the name length. */
    static final class Model extends AbstractTreeTableModel {
        Model() {
            super("root");
        }

        /**
         * Children are worked out from the node's string each time. Any name without a case, such
         * as "a1", gets an empty array, so it is a leaf.
         */
        public Object getChild(Object parent, int index) {
            return children(parent)[index];
        }

        public int getChildCount(Object parent) {
            return children(parent).length;
        }

        private static String[] children(Object node) {
            return "root".equals(node) ? new String[] {"a", "b"} : "a".equals(node) ? new String[] {"a1", "a2"}
                : "b".equals(node) ? new String[] {"b1"} : new String[0];
        }

        public int getItemDefCount() {
            return 2;
        }

        public String getColumnName(int col) {
            return col == 0 ? "name" : "length";
        }

        @Override
        public Class<?> getColumnClass(int col) {
            return col == 0 ? TreeTableModel.class : Integer.class;
        }

        public Object getValueAt(Object node, int col) {
            // For example, "a2" gives 2 in column 1.
            return col == 0 ? node : ((String) node).length();
        }

        /**
         * Fires a structure change at the root with null child indices and children, so the whole
         * tree below the root counts as changed.
         */
        void changed() {
            fireTreeStructureChanged(this, new Object[] {root}, null, null);
        }
    }

    /**
     * With the root hidden and root handles shown, the first visible rows are "a" and "b". The
     * size gives column 0 a real width for the tests that use cell rectangles.
     */
    private static JTreeTable createTable(Model model) {
        JTreeTable table = new JTreeTable(model);
        table.getTree().setRootVisible(false);
        table.getTree().setShowsRootHandles(true);
        table.setSize(300, 200);
        return table;
    }

    @Test
    public void expandingANodeAddsItsChildrenAsRows() {
        JTreeTable table = createTable(new Model());
        // Only "a" and "b" show at first. Expanding row 0 gives a, a1, a2, b, so row 2 is "a2"
        // with length 2; collapsing "a" again puts "b" back at row 1.
        assertEquals(2, table.getRowCount());
        table.getTree().expandRow(0);
        assertEquals(4, table.getRowCount());
        assertEquals("a2", table.getValueAt(2, 0));
        assertEquals(2, table.getValueAt(2, 1));
        table.getTree().collapseRow(0);
        assertEquals("b", table.getValueAt(1, 0));
    }

    @Test
    public void selectionFollowsTheNodeWhenRowsAreInsertedAbove() {
        JTreeTable table = createTable(new Model());
        table.setRowSelectionInterval(1, 1);
        assertEquals("b", table.getTree().getSelectionPath().getLastPathComponent());
        table.getTree().expandRow(0);
        // Expanding "a" inserts "a1" and "a2" above "b", which moves the selection from row 1 to
        // row 3 and keeps the same node.
        assertEquals(3, table.getSelectedRow());
        assertArrayEquals(new Object[] {"b"}, table.getSelectedNodes());
    }

    @Test
    public void rightArrowExpandsEverySelectedNode() {
        JTreeTable table = createTable(new Model());
        // Selects both "a" and "b". The action expands each of them, giving a, a1, a2, b, b1: five
        // rows, with "b1" last at row 4.
        table.setRowSelectionInterval(0, 1);
        table.getActionMap().get("treetable-expand").actionPerformed(new ActionEvent(table, 0, null));
        assertEquals(5, table.getRowCount());
        assertEquals("b1", table.getValueAt(4, 0));
    }

    /**
     * A press on a row selects it while the table's selection is still adjusting (until the
     * release); a drag started then carries the tree's selection (AssetTable.getDragItems), so the
     * tree must have the pressed row already.
     */
    @Test
    public void treeFollowsTheTableSelectionWhileItIsAdjusting() {
        // Built without createTable, so this table has no size and no root handles.
        JTreeTable table = new JTreeTable(new Model());
        table.getTree().setRootVisible(false);
        table.setRowSelectionInterval(0, 0);
        // Marks the selection as adjusting, as it is during a mouse press, before the change to
        // row 1 ("b").
        table.getSelectionModel().setValueIsAdjusting(true);
        table.changeSelection(1, 0, false, false);
        assertEquals("b", table.getTree().getSelectionPath().getLastPathComponent());
    }

    @Test
    public void clickOnHandleTogglesAndCellWidthLeavesIndent() {
        JTreeTable table = createTable(new Model());
        int indent = table.tree.getIndent(table.getTree().getPathForRow(0));
        // Two pixels left of where row 0's indent ends, which is inside the handle area. The click
        // there expands "a" (4 rows); a point 50 pixels further right is in the cell and toggles
        // nothing.
        int x = table.getCellRect(0, 0, false).x + indent - 2;
        assertTrue(table.toggleOnHandle(x, 2, 0));
        assertEquals(4, table.getRowCount());
        assertTrue(!table.toggleOnHandle(x + 50, 2, 0));
        int width = table.getColumnModel().getColumn(0).getWidth();
        // After the expansion, row 1 is "a1", which is one level deeper than "a". The tree cell is
        // expected to be the column width minus that row's indent.
        assertEquals(width - table.tree.getIndent(table.getTree().getPathForRow(1)),
            table.getTreeCellWidth(null, table.getColumnModel().getColumn(0), 1, -1));
    }

    @Test
    public void modelNotifiesLastAddedListenerFirstAndTableFollowsLater() throws Exception {
        Model model = new Model();
        final List<String> calls = new ArrayList<String>();
        // Both listeners are added before the table, which registers its own listener afterwards.
        model.addTreeModelListener(listener("first", calls));
        model.addTreeModelListener(listener("second", calls));
        JTreeTable table = createTable(model);
        model.changed();
        // The listener added last is called first.
        assertEquals("second", calls.get(0));
        // Running an empty task through the event thread returns only after the tasks queued
        // before it, so the table's update has happened before the row count is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(2, table.getRowCount());
    }

    /**
     * Records its name on structure changes only; other events are ignored.
     */
    private static TreeModelListener listener(final String name, final List<String> calls) {
        return new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
            }

            public void treeNodesInserted(TreeModelEvent e) {
            }

            public void treeNodesRemoved(TreeModelEvent e) {
            }

            public void treeStructureChanged(TreeModelEvent e) {
                calls.add(name);
            }
        };
    }
}
