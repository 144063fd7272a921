/*
 * Lets a JTreeTable's tree column be drawn by an ordinary table cell renderer. The renderer must
 * itself be a Component, and it becomes the only child of a panel laid out by
 * SingleComponentLayoutManager. For each tree row, getTreeCellRendererComponent sets the tree's
 * row height to the table's and asks the table for the cell width. It then configures the renderer
 * with table coordinates, sizes the panel and lays the child out to fill it inside the insets.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.uisupport.treetable.JTreeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Wraps a TableCellRenderer and renders in a JTree.
 */
class ETreeCellRenderer extends JPanel implements TreeCellRenderer {

    /**
     * The layout reports this as the preferred width; layoutContainer skips layout while the panel
     * is exactly this wide.
     */
    private static int DUMMY_PREFERRED_WIDTH = 1000000;

    private JTreeTable table;
    private int column;
    private TableCellRenderer tableCellRenderer;
    private Component tableCellRendererComponent;
    private int width;

    public ETreeCellRenderer(JTreeTable table, int column, TableCellRenderer tableCellRenderer) {
        super(new SingleComponentLayoutManager());
        this.table = table;
        this.column = column;
        this.tableCellRenderer = tableCellRenderer;
        // Only a renderer that is its own Component can be added as the child, so any other
        // renderer is rejected.
        if (tableCellRenderer instanceof Component) {
            tableCellRendererComponent = ((Component) tableCellRenderer);
            add(tableCellRendererComponent, BorderLayout.CENTER);
            setOpaque(true);
        } else {
            throw new IllegalArgumentException("tableCellRenderer must be subclass of Component");
        }
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // After this, the panel height set below equals the table's row height.
        tree.setRowHeight(this.table.getRowHeight());
        width = table.getTreeCellWidth(this, column, row, DUMMY_PREFERRED_WIDTH);
        setOpaque(false);
        setBackground(null);
        if (selected) {
            setForeground(table.getSelectionForeground());
        } else {
            setForeground(Colors.getForegroundColor(table.getBackground()));
        }
        // The return value is not used: what is shown is the renderer object added as child in the
        // constructor, configured here with the table, not the tree, as its source.
        tableCellRenderer.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
        setSize(width, tree.getRowHeight());

        if (tableCellRendererComponent instanceof JComponent) {
            this.setToolTipText(((JComponent) tableCellRendererComponent).getToolTipText());
        }

        // The size is set outside normal validation, so doLayout is called directly to stretch the
        // child over the new size.
        doLayout();
        return this;
    }

    private static final class SingleComponentLayoutManager implements LayoutManager {

        private Component component;

        @Override
        public void addLayoutComponent(String name, Component comp) {
            // A second add fails here: the constructor adds with a String constraint, which Swing
            // routes to this method.
            if (component != null) {
                throw new IllegalArgumentException("This LayoutManager supports only one child component");
            }
            component = comp;
        }

        @Override
        public void removeLayoutComponent(Component comp) {
            component = null;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(DUMMY_PREFERRED_WIDTH, parent.getHeight());
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            Insets parentInsets = parent.getInsets();
            return new Dimension(parentInsets.left + parentInsets.right,
                    parentInsets.top + parentInsets.bottom);
        }

        @Override
        public void layoutContainer(Container parent) {
            if (parent.getComponentCount() == 0) {
                return;
            }
            // Fails if the child was replaced without going through this layout manager.
            if (component != parent.getComponent(0)) {
                throw new IllegalStateException("Unexpected component: " + parent.getComponent(0) + ", expected " + component);
            }
            if (parent.getWidth() == DUMMY_PREFERRED_WIDTH) {
                // no layout while sized to the dummy preferred width
                return;
            }
            Insets parentInsets = parent.getInsets();
            int x = parentInsets.left;
            int y = parentInsets.top;
            int width = parent.getWidth() - parentInsets.left - parentInsets.right;
            int height = parent.getHeight() - parentInsets.top - parentInsets.bottom;
            component.setBounds(x, y, width, height);
        }
    }
}
