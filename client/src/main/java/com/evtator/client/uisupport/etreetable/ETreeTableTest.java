/*
 * Shows a Swing window with an ETreeTable of two text columns described by a TableDef, plus a
 * button that replaces the root's children with a freshly built sample tree. main schedules all
 * setup on the event dispatch thread, which wires together the model, a data provider that formats
 * each node, and a context-menu handler reporting the clicked cell. Each button press builds a new
 * tree with the next version number and passes its children to setChildren. NodeInfo matches
 * elements by text alone, so nodes from successive rebuilds count as the same element even though
 * their version differs.
 */
package com.evtator.client.uisupport.etreetable;

import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.MutableTreeNode;
import com.evtator.client.uisupport.etable.ETableContextMenuHandler;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.LengthAttribute;
import com.evtator.support.util.dialogdef.TableDef;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A test class for ETreeTable.
 */
public class ETreeTableTest {

    public static void main(String[] args) {
        Runnable test = new Runnable() {

            public void run() {
                JFrame f = new JFrame("ETreeTable Test");
                TableDef tableDef = new TableDef();
                ColumnDef c1 = new ColumnDef();
                c1.label.set("Column 1");
                // Only the first column is flagged as the tree column, so the hierarchy appears
                // there; the second column is plain text.
                c1.isTree.set(true);
                c1.width.set(200, LengthAttribute.Unit.PX);
                // The source value "1" is what getValue checks to return the fixed text; the
                // second column's "2" falls through to the NodeInfo branch.
                c1.source.set("1");
                c1.type.set(ColumnType.TEXT);
                ColumnDef c2 = new ColumnDef();
                c2.label.set("Column 2");
                c2.width.set(200, LengthAttribute.Unit.PX);
                c2.source.set("2");
                c2.type.set(ColumnType.TEXT);
                tableDef.columns = Arrays.asList(new ColumnDef[] { c1, c2 });
                tableDef.cellRowCount.set(1);
                tableDef.headerRowCount.set(1);
                tableDef.rowHeight.set(20, LengthAttribute.Unit.PX);
                // The default model constructor creates a root node with null data, so the root
                // has no NodeInfo.
                final ETreeTableModel<NodeInfo> model = new ETreeTableModel<NodeInfo>(tableDef);
                ColumnDataProvider dataProvider = new ColumnDataProvider() {

                    // Column "1" always shows "node"; any other column shows the node's NodeInfo
                    // text.
                    public Object getValue(Object data, ColumnDef column) {
                        if ("1".equals(column.source.getValue())) {
                            return "node";
                        } else {
                            // String.valueOf calls NodeInfo.toString, so text "11" at version 3
                            // gives "node info: 11 [3]"; data with no NodeInfo, such as the
                            // root's, gives "node info: null".
                            String info = String.valueOf(data);
                            return "node info: " + info;
                        }
                    }

                    public void setValue(Object data, Object value, ColumnDef column) {
                        // not needed
                    }
                };
                final ETreeTable<NodeInfo> treeTable = new ETreeTable<NodeInfo>(model, dataProvider, null);
                treeTable.setContextMenuHandler(new ETableContextMenuHandler() {

                    public void handleContextMenuWillOpen(JPopupMenu popupMenu, MouseEvent event) {
                        // Clearing first keeps items from earlier openings from piling up in the
                        // reused menu.
                        popupMenu.removeAll();
                        int row = treeTable.rowAtPoint(event.getPoint());
                        int column = treeTable.columnAtPoint(event.getPoint());
                        // rowAtPoint and columnAtPoint give view positions; converting the column
                        // to its model index keeps the reported column fixed when columns are
                        // reordered by dragging.
                        column = treeTable.convertColumnIndexToModel(column);
                        popupMenu.add(new JMenuItem("Item at row " + row + ", column " + column));
                    }
                });

                JButton newTreeButton = new JButton("Update tree");
                newTreeButton.addActionListener(new ActionListener() {

                    // Counts button presses so each rebuilt tree carries a new version number.
                    int i = 1;

                    public void actionPerformed(ActionEvent e) {
                        // The post-increment passes the current count and then advances it, so the
                        // first press builds version 1 and the second builds version 2.
                        DefaultTreeNode<NodeInfo> tree = createTestTree(i++);
                        // The cast relies on the model root being a MutableTreeNode, which
                        // setChildren needs as its parent argument.
                        MutableTreeNode<NodeInfo> rootNode = (MutableTreeNode<NodeInfo>) treeTable.getETreeTableModel().getRoot();
                        // Only the children of the new tree are taken; its own top node is dropped
                        // and the model's root is kept.
                        treeTable.setChildren(rootNode, tree.getChildren(), true);
                    }
                });
                f.getContentPane().setLayout(new BorderLayout());
                f.getContentPane().add(new JScrollPane(treeTable));
                f.getContentPane().add(newTreeButton, BorderLayout.SOUTH);
                f.setSize(600, 400);
                f.setVisible(true);
                // The frame is already visible here, but the close operation only matters once the
                // user closes the window, when it ends the JVM.
                f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // Expands the first row so the first level of the sample tree is shown.
                treeTable.getTree().expandRow(0);

            }
        };
        // Swing components are built on the event dispatch thread.
        SwingUtilities.invokeLater(test);
    }

    /**
     * Builds a root "<>" with children "1" and "2", where "1" holds "11" and "12". Every node
     * carries the same version i, so all rows from one rebuild show one number.
     */
    private static DefaultTreeNode<NodeInfo> createTestTree(int i) {
        DefaultTreeNode<NodeInfo> n = new DefaultTreeNode<NodeInfo>(new NodeInfo(i, "<>"));
        DefaultTreeNode<NodeInfo> n1 = new DefaultTreeNode<NodeInfo>(new NodeInfo(i, "1"));
        DefaultTreeNode<NodeInfo> n2 = new DefaultTreeNode<NodeInfo>(new NodeInfo(i, "2"));
        DefaultTreeNode<NodeInfo> n11 = new DefaultTreeNode<NodeInfo>(new NodeInfo(i, "11"));
        DefaultTreeNode<NodeInfo> n12 = new DefaultTreeNode<NodeInfo>(new NodeInfo(i, "12"));
        n.addChild(n1);
        n.addChild(n2);
        n1.addChild(n11);
        n1.addChild(n12);
        return n;
    }

    private static class NodeInfo implements IdentifiableElement {

        /**
         * Holds the constructor's id argument and appears only in toString, never in
         * isSameElement.
         */
        int version;
        String text;

        public NodeInfo(int id, String text) {
            this.version = id;
            this.text = text;
        }

        /**
         * Produces the text the second column shows, e.g. "12 [2]" for text "12" built on the
         * second press.
         */
        public String toString() {
            return text + " [" + version + "]";
        }

        /**
         * Sameness compares only the text, so nodes from different rebuilds with the same text
         * count as the same element despite differing versions.
         */
        public boolean isSameElement(Object obj) {
            // obj is cast straight to NodeInfo, so this expects only NodeInfo arguments.
            return this.text.equals(((NodeInfo)obj).text);
        }
    }
}
