package com.evtator.client.uisupport.treetable;

import static org.junit.Assert.assertEquals;

import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * A press on a row selects it while the table's selection is still adjusting (until the release);
 * a drag started then carries the tree's selection (AssetTable.getDragItems), so the tree must
 * have the pressed row already.
 */
public class W2samplesDragSelectionTest {

    @Test
    public void treeFollowsTheTableSelectionWhileItIsAdjusting() {
        JTreeTable table = new JTreeTable(new JTreeTableTest.Model());
        table.getTree().setRootVisible(false);
        table.setRowSelectionInterval(0, 0);
        ListSelectionModel selection = table.getSelectionModel();
        selection.setValueIsAdjusting(true);
        table.changeSelection(1, 0, false, false);
        assertEquals("b", ((TreePath) table.getTree().getSelectionPath()).getLastPathComponent());
    }
}
