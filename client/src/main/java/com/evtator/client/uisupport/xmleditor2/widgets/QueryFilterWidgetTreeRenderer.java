/*
 * Shows a query filter widget's options as a Swing tree, either as a flat list or as a hierarchy
 * built from dot-separated option values, and passes the user's selection and expansion back to
 * the widget. setItems rebuilds every node from an option list, keeps the expansion state, trims
 * the list to the max-items limit and reselects the chosen option. The listener methods then
 * report selection, collapse and lazy expansion to the widget. The shared treeUpdateActive flag
 * makes those listeners ignore events caused by the tree's own rebuilds. A custom selection model,
 * cell renderer and tree UI stretch rows to full width, block selection of the root or more-items
 * node, and draw each label with an optional count badge.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.misc.HasKey;
import com.evtator.client.support.misc.Option;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.util.TreeUtils;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

final class QueryFilterWidgetTreeRenderer implements QueryFilterWidget.QueryFilterWidgetRenderer,
        TreeSelectionListener, TreeExpansionListener {
    /**
     * Placeholder reported by getExpandedItems when root options are hidden and the list supplied
     * none, so the widget still sees a root-level entry as expanded.
     */
    private static final Option ROOT_OPTION = new Option("root.", "root.", null);

    private final QueryFilterWidget widget;
    private final XMLEditor xmlEditor;
    /**
     * Read from the max-items attribute, defaulting to Integer.MAX_VALUE; it is clamped to at
     * least 1 so the flat loop and the top-level trimming always keep one node.
     */
    private final int maxItems;

    private final MyTree tree;
    private final MyNode rootNode;
    private final DefaultTreeModel treeModel;
    private final CellRenderer renderer;
    private final boolean isPartialTree;
    /**
     * Options whose key is a single top-level segment (for example "a.") when hideRootPopup is on;
     * they get no node and are always reported as expanded.
     */
    private List<Option> rootOptions = new ArrayList<Option>();

    /**
     * Set while this class changes the tree itself, so that the selection and expansion listeners
     * skip the events those changes fire.
     */
    private boolean treeUpdateActive;

    /**
     * Tree that always uses {@link MyTreeUI}.
     */
    private final class MyTree extends JTree {
        MyTree(DefaultTreeModel treeModel) {
            super(treeModel);
        }

        /**
         * Swing calls updateUI on construction and on look-and-feel changes, so MyTreeUI is
         * reinstalled each time instead of the look-and-feel's own tree UI.
         */
        @Override
        public void updateUI() {
            setUI(new MyTreeUI());
            invalidate();
        }
    }

    private final class MyNode extends DefaultMutableTreeNode implements HasKey {
        MyNode() {
            super();
        }

        MyNode(Option option) {
            super(option);
        }

        Option getOption() {
            return (Option)getUserObject();
        }

        /**
         * Same key rule as the outer getKey, except that a null value gives "" instead of null; ""
         * is also the key the root is registered under in setItems.
         */
        @Override
        public String getKey() {
            Option option = getOption();
            if (option != null && option.value != null) {
                return option.value.toString();
            }
            return ""; // root node has empty key
        }

        /**
         * Decides whether the tree draws an expand handle; the root is never a leaf because it is
         * hidden and its children must show.
         */
        @Override
        public boolean isLeaf() {
            if (this == rootNode) {
                return false;
            }
            // In flat mode every child of the root is a leaf, so no handles appear.
            if (!widget.isHierarchical) {
                return true;
            }

            Option option = getOption();
            if (option == null
                    || option == widget.MORE_ITEMS_OPTION
                    || option.getValue() == null) {
                return true;
            }
            // in a partially loaded tree the children may not be loaded yet, so show the node as expandable
            if (isPartialTree) {
                return false;
            }
            // In a fully loaded tree, a node with no children has nothing to expand.
            return getChildCount() == 0;
        }
    }

    QueryFilterWidgetTreeRenderer(QueryFilterWidget widget) {
        this.widget = widget;
        this.xmlEditor = widget.getXmlEditor();
        isPartialTree = widget.partialLoadTree;
        // Values below 1 become 1; for example, max-items="0" gives maxItems 1.
        maxItems = Math.max(1, widget.getWidgetXml().getAttrInt("max-items", Integer.MAX_VALUE));

        rootNode = new MyNode();

        treeModel = new DefaultTreeModel(rootNode);
        tree = new MyTree(treeModel);
        tree.setRootVisible(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);
        tree.addTreeExpansionListener(this);
        // JTree forwards events from whatever selection model it currently holds, so the listener
        // added above still receives selection events after the swap.
        tree.setSelectionModel(new MySelectionModel());

        // The plain text colour comes from a JList's default foreground; selected text is white on
        // a dark look-and-feel and black otherwise.
        renderer = new CellRenderer(new JList().getForeground(),
                Colors.isDarkLookAndFeel() ? Color.WHITE : Color.BLACK);
        renderer.setFont(widget.getStyle().font);
        tree.setCellRenderer(renderer);
    }

    @Override
    public JComponent createComponent() {
        return tree;
    }

    /**
     * Replaces all nodes with optionList and selects the node whose option is identical (==) to
     * selectedItem, or clears the selection if there is none. Runs with treeUpdateActive set, so
     * the listeners ignore the removals, restore and reselect done here.
     */
    @Override
    public void setItems(List<Option> optionList, Option selectedItem) {
        treeUpdateActive = true;
        try {
            // The tree state must be captured before the children are removed; its selection part
            // is dropped because the selection is set explicitly at the end.
            TreeUtils.TreeState treeState = TreeUtils.getTreeState(tree);
            treeState.clearSelectedState();

            rootNode.removeAllChildren();
            rootOptions.clear();
            MyNode selectedNode = null;
            if (!widget.isHierarchical) {
                // simple flat tree
                for (int i = 0, max = Math.min(optionList.size(), maxItems); i < max; i++) {
                    Option option = optionList.get(i);
                    // Keeps the last slot free for a selection not found yet. With maxItems 3, ten
                    // options and option 7 selected, options 0 and 1 are added, the loop breaks at
                    // i == 2, and option 7 fills the third slot.
                    if (i + 1 == maxItems && selectedItem != null && selectedNode == null) {
                        // we have max nodes already, to add the selectedNode we have to remove one more
                        break;
                    }

                    MyNode node = new MyNode(option);
                    rootNode.add(node);
                    if (option == selectedItem) {
                        selectedNode = node;
                    }
                }
                if (selectedItem != null && selectedNode == null) {
                    // selected option was not in list, add it anyway
                    MyNode node = new MyNode(selectedItem);
                    rootNode.add(node);
                    selectedNode = node;
                }
                // A more-items node follows whenever options were cut. In the example above, 3 <
                // 10 adds it, giving four rows.
                if (maxItems < optionList.size()) {
                    // add a fake "more" item
                    MyNode node = new MyNode(widget.MORE_ITEMS_OPTION);
                    rootNode.add(node);
                }
            } else {
                // hierarchical tree
                Map<String,MyNode> nodeMap = new HashMap<String, MyNode>();
                // Options whose parent key is "" are looked up here and attach directly to the
                // root.
                nodeMap.put("", rootNode);
                // The first pass creates a node for every key before any parent links are made, so
                // a child may appear before its parent in the list. If a key repeats, the map
                // keeps the last option's node.
                for (Option option : optionList) {
                    MyNode node = new MyNode(option);
                    String key = getKey(option);
                    if (widget.hideRootPopup && isRootKey(key)) {
                        rootOptions.add(option);
                    } else {
                        nodeMap.put(key, node);
                    }
                }
                // A child of a hidden root option finds no parent in the map and falls back to the
                // root. For example, "a.b." with "a." hidden becomes a top-level node.
                for (Option option : optionList) {
                    MyNode node = nodeMap.get(getKey(option));
                    if (node != null) {
                        String parentKey = getParentKey(option);
                        MyNode parent = nodeMap.get(parentKey);
                        if (parent == null) {
                            // add to root by default
                            parent = rootNode;
                        }
                        parent.add(node);
                        if (option == selectedItem) {
                            selectedNode = node;
                        }
                    }
                }

                // The trim is applied only to top-level nodes; their subtrees are removed along
                // with them.
                if (maxItems < rootNode.getChildCount()) {
                    // limit top level nodes
                    MyNode rootOfSelectedNode = null;
                    if (selectedNode != null) {
                        // Path element 0 is the root, so element 1 is the top-level ancestor of
                        // the selection, which must survive the trim.
                        rootOfSelectedNode = (MyNode)selectedNode.getPath()[1];
                    }
                    // Removes from the end and skips the selected branch once. With maxItems 3 and
                    // top-level children 0..4, where 4 holds the selection: first 3 is removed,
                    // then 2, leaving 0, 1 and 4.
                    while (maxItems < rootNode.getChildCount()) {
                        // Remove nodes from the end, except the root of
                        // the selected node!
                        MyNode child = (MyNode)rootNode.getLastChild();
                        if (child == rootOfSelectedNode) {
                            child = (MyNode)child.getPreviousSibling();
                        }
                        child.removeFromParent();
                    }
                }
            }

            // The whole structure changed, so one structure event replaces per-node events; the
            // saved state can only be restored after the tree has seen it.
            treeModel.nodeStructureChanged(rootNode);

            TreeUtils.restoreState(tree, rootNode, treeState);

            if (selectedNode == null) {
                tree.clearSelection();
            } else {
                tree.setSelectionPath(new TreePath(selectedNode.getPath()));
            }
        } finally {
            treeUpdateActive = false;
        }
    }

    /**
     * Returns null for an option without a value; setItems uses these keys for the node map and
     * parent lookup.
     */
    private String getKey(Option option) {
        if (option.value == null) {
            return null;
        }
        return option.value.toString();
    }

    /**
     * Takes the key up to and including its second-to-last dot. For example, "a.b.c." gives
     * lastIndexOf('.', 4) = 3 and returns "a.b.". A single-segment key "a." gives -1 and returns
     * "". Keys without a trailing dot, and null keys, also give "".
     */
    private String getParentKey(Option option) {
        String key = getKey(option);
        if (key != null && key.endsWith(".")) {
            int ii = key.lastIndexOf('.', key.length() - 2);
            if (ii == -1) {
                return "";
            }
            return key.substring(0, ii + 1);
        }
        return "";
    }
    /**
     * True when the first dot is the final character, as in "a."; "a.b." is false because its
     * first dot is at index 1, not 3.
     */
    private boolean isRootKey(String key) {
        return key != null && key.indexOf('.') == key.length() - 1;
    }

    /**
     * Looks only at direct children of the root, compared by identity, and sends the removal event
     * with the index the child had before it was removed.
     */
    @Override
    public void removeItem(Option option) {
        for (int i = 0, n = rootNode.getChildCount(); i < n; i++) {
            MyNode child = (MyNode)rootNode.getChildAt(i);
            if (child.getOption() == option) {
                child.removeFromParent();
                treeModel.nodesWereRemoved(rootNode, new int[] { i }, new Object[]{child});
                break;
            }
        }
    }

    /**
     * Flat trees report nothing. In a hierarchical tree the list holds the hidden root options (or
     * ROOT_OPTION) plus every option whose row is currently expanded. Only visible rows are
     * scanned, so an expanded node inside a collapsed subtree is not reported.
     */
    @Override
    public Collection<Option> getExpandedItems() {
        if (!widget.isHierarchical) {
            return Collections.emptySet();
        }

        List<Option> result = new ArrayList<Option>();
        if (widget.hideRootPopup) {
            result.addAll(rootOptions);
            if (rootOptions.isEmpty()) {
                // no nodes, not even a more-items optioin? add our fake root
                result.add(ROOT_OPTION);
            }
        }

        for (int row = 0, n = tree.getRowCount(); row < n; row++) {
            if (tree.isExpanded(row)) {
                MyNode node = (MyNode)tree.getPathForRow(row).getLastPathComponent();
                if (node != rootNode) {
                    result.add(node.getOption());
                }
            }
        }
        return result;
    }

    /**
     * Implements {@link javax.swing.event.TreeSelectionListener}.
     * @param e the event that characterizes the change.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // Skips events fired by this class, by a headless editor, before editing starts, during
        // the widget's own content update, and after destroy.
        if (treeUpdateActive || xmlEditor.isHeadless() || !widget.isEditingStarted()
                || widget.isContentUpdateActive() || widget.isDestroyed()) {
            // ignore if being in destroy or automated update active
            return;
        }

        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
        // Deselection events, and events for the root, only refresh the widget content; a real
        // added path is turned into a selection.
        if (selectedNode == null || selectedNode == rootNode || !e.isAddedPath()) {
            // in case of deselection: just update the content
            widget.doUpdateContent();
        } else {
            // a new valid option was selected
            treeUpdateActive = true;
            try {
                TreePath selectedPath = e.getPath();
                Option selectedOption = getOptionForPath(selectedPath);
                // MySelectionModel already rejects the more-items node, so reaching this branch is
                // only logged.
                if (selectedOption == widget.MORE_ITEMS_OPTION || selectedOption == null) {
                    XMLWidget.logger.warning("illegal state: node is not selectable: "
                            + selectedPath.getLastPathComponent());
                } else {
                    widget.selectionChanged(selectedOption);
                }
            } finally {
                treeUpdateActive = false;
            }
        }
    }

    /**
     * Implements {@link javax.swing.event.TreeExpansionListener}.
     * @param e the event that characterizes the change.
     */
    @Override
    public void treeCollapsed(TreeExpansionEvent e) {
        if (treeUpdateActive || xmlEditor.isHeadless() || !widget.isEditingStarted()
                || widget.isContentUpdateActive() || widget.isDestroyed()) {
            // ignore if automated update active or being in destroy
            return;
        }

        // The widget takes the new expansion state, presumably through getExpandedItems.
        widget.updateExpandedNodes();
    }

    /**
     * Implements {@link javax.swing.event.TreeExpansionListener}.
     * @param e the event that characterizes the change.
     */
    @Override
    public void treeExpanded(TreeExpansionEvent e) {
        if (treeUpdateActive || xmlEditor.isHeadless() || !widget.isEditingStarted()
                || widget.isContentUpdateActive() || widget.isDestroyed()) {
            // ignore if automated update active or being in destroy
            return;
        }

        // The expanded node is passed on as the last path component.
        MyNode selectedNode = (MyNode)e.getPath().getLastPathComponent();
        // A node in a partially loaded tree shows a handle without having children. A more-items
        // child is inserted so the expanded row has content, and then the widget is asked to
        // refresh.
        if (selectedNode.getChildCount() == 0) {
            // fetch children of node to execute lazy filter
            MyNode dummyNode = new MyNode(widget.MORE_ITEMS_OPTION);
            selectedNode.add(dummyNode);
            treeModel.nodesWereInserted(selectedNode, new int[] {0});
            widget.refresh();
        }
    }

    /**
     * Returns null for a null path and for the root, so callers treat both as no selection.
     */
    private Option getOptionForPath(TreePath selectedPath) {
        if (selectedPath == null) {
            return null;
        }
        MyNode node = (MyNode)selectedPath.getLastPathComponent();
        if (node == null || node == rootNode) {
            return null;
        }
        return node.getOption();
    }

    /**
     * Swing uses one renderer instance for every row: getTreeCellRendererComponent stores that
     * row's node and selection state, and paint draws from them.
     */
    private final class CellRenderer extends JComponent implements TreeCellRenderer {
        private static final int COUNT_BORDER = 4;
        private static final int COUNT_GAP = 5;

        private final Color textColor;
        private final Color selectedTextColor;

        /**
         * Used only to measure row height for the current font; the text "Xg" has both an ascender
         * and a descender.
         */
        private JLabel dummyLabel = new JLabel("Xg");
        private boolean selected;
        private Color selectionBackground;
        private MyNode node;
        private Font boldFont;

        protected CellRenderer(Color textColor, Color selectedTextColor) {
            this.textColor = textColor;
            this.selectedTextColor = selectedTextColor;
        }

        /**
         * Keeps the measuring label and the bold variant used for selected rows in step with the
         * widget's font.
         */
        @Override
        public void setFont(Font font) {
            dummyLabel.setFont(font);
            super.setFont(font);
            boldFont = font.deriveFont(Font.BOLD);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            node = (MyNode) value;
            this.selected = selected;

            if (selected) {
                // Created once, on the first selected row, from a JList's selection background.
                if (selectionBackground == null) {
                    selectionBackground = new Color(new JList().getSelectionBackground().getRGB());
                }
                setBackground(selectionBackground);
                setForeground(Color.RED);
            } else {
                setBackground(tree.getBackground());
                setForeground(tree.getForeground());
            }

            return this;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            // The real width comes from the NodeDimensions in MyTreeUI, which stretch each row to
            // the container.
            dim.width = 20; // minimum width, the cell is stretched to the tree width
            if (dummyLabel == null) {
                return dim;
            }
            dim.height = dummyLabel.getPreferredSize().height;
            return dim;
        }

        /**
         * Draws the label on the left, cut to fit the space left by the count badge on the right.
         * With width 200 and a count 12 pixels wide, the text gets 200 - 12 - 5 - 8 = 175 pixels.
         * The badge covers x 180..200, and the digits start at x 184.
         */
        @Override
        public void paint(Graphics g) {
            DesktopRenderingHints.setHints(g);

            int width = getWidth();

            Option option = node != null ? node.getOption() : null;
            String count = null;
            // A negative count means no badge is drawn, and the label then gets the full width.
            if (option != null && option.getCount() >= 0) {
                count = String.valueOf(option.getCount());
            }
            String text = option != null ? option.getLabel() : "";
            Font normalFont = g.getFont();
            if (selected) {
                g.setFont(boldFont);
            }
            g.setColor(selected ? selectedTextColor : textColor);
            FontMetrics fm = g.getFontMetrics();
            int baseline = fm.getAscent() + 1;
            int countStringLength = count != null ? (int)Math.round(fm.getStringBounds(count, g).getWidth()) : 0;
            int avail = count == null ? width : width - countStringLength - COUNT_GAP - 2 * COUNT_BORDER;

            GraphicsUtil.drawStringFit(g, text, 0, baseline, avail);
            // The normal font is restored before the badge, so counts are never bold.
            g.setFont(normalFont);

            if (count != null) {
                Color countBg = Colors.getBackground(10);
                g.setColor(countBg);
                // The badge height is the font's ascent plus descent, and using the same value for
                // the arc gives it fully rounded ends.
                int h = g.getFontMetrics().getAscent() + g.getFontMetrics().getDescent();
                g.fillRoundRect(width - countStringLength - 2 * COUNT_BORDER, 1,
                        countStringLength + 2 * COUNT_BORDER, h, h, h);
                g.setColor(Colors.getForegroundColor(countBg));
                g.drawString(count, width - countStringLength - COUNT_BORDER, baseline);
            }

            // Called last, so anything JComponent paints goes on top of the label and badge.
            super.paint(g);
        }
    }

    /**
     * Silently refuses selection of the hidden root and the more-items node, so valueChanged only
     * sees real options.
     */
    private class MySelectionModel extends DefaultTreeSelectionModel {
        public MySelectionModel() {
            super();
            setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }

        private boolean canSelect(TreePath path) {
            MyNode node = (MyNode)path.getLastPathComponent();
            if (node == rootNode) {
                return false;
            }
            if (node.getOption() == widget.MORE_ITEMS_OPTION) {
                return false;
            }
            return true;
        }

        @Override
        public void setSelectionPath(TreePath path) {
            if (canSelect(path)) {
                super.setSelectionPath(path);
            }
        }

        /**
         * Only the first path is checked; this is enough in single-selection mode.
         */
        @Override
        public void setSelectionPaths(TreePath[] paths) {
            if (canSelect(paths[0])) {
                super.setSelectionPaths(paths);
            }
        }
    }

    /**
     * Stretches rows to full width, paints a light panel background, removes the connecting lines,
     * and separates clicks on the expand handle from clicks that select.
     */
    private static final class MyTreeUI extends BasicTreeUI {
        private final Color brightBgColor = Colors.getPanelBackground();

        /**
         * The tree is made non-opaque because the background is painted in paint below.
         * setLargeModel works with the fixed row height of 16.
         */
        @Override
        protected void completeUIInstall() {
            super.completeUIInstall();
            tree.setOpaque(false);
            tree.setRootVisible(false);
            tree.setLargeModel(true);
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            tree.setRowHeight(16);
        }

        @Override
        protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
            return new NodeDimensionsHandler() {
                @Override
                public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded,
                        Rectangle size) {
                    Rectangle dimensions = super.getNodeDimensions(value, row, depth, expanded, size);
                    int containerWidth = tree.getParent() instanceof JViewport
                            ? tree.getParent().getWidth() : tree.getWidth();
                    dimensions.width = containerWidth - getRowX(row, depth);
                    return dimensions;
                }
            };
        }

        @Override
        public Rectangle getPathBounds(JTree tree, TreePath path) {
            // Bounds start at 0 and span the whole tree width, so repaints and scrolling cover the
            // indent as well.
            Rectangle bounds = super.getPathBounds(tree, path);
            if (bounds != null) {
                bounds.x = 0; // don't have the leading indent
                bounds.width = tree.getWidth();
            }
            return bounds;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            if (!Colors.isDarkLookAndFeel()) {
                Graphics2D backgroundGraphics = (Graphics2D)g.create();
                backgroundGraphics.setColor(brightBgColor);
                backgroundGraphics.fillRect(0, 0, c.getWidth(), c.getHeight());
                backgroundGraphics.dispose();
            }
            super.paint(g, c);
        }

        /** Get rid of horizontal connecing line */
        @Override
        protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
        }

        /** Get rid of the "|-" shape as in windows */
        @Override
        protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
        }

        /**
         * Select path only right of expand control (don't select node when hitting the expand/collapse control).
         */
        @Override
        protected void selectPathForEvent(TreePath path, MouseEvent event) {
            if (isLocationRightOfExpandControl(path, event.getX(), event.getY())) {
                super.selectPathForEvent(path, event);
            }
        }

        // we want this selection to be only on the right side of the expanded/collapse handle
        private boolean isLocationRightOfExpandControl(TreePath path, int mouseX, int mouseY) {
            if (path == null) {
                return false;
            }
            Insets i = tree.getInsets();
            int boxWidth;
            if (getExpandedIcon() != null) {
                boxWidth = getExpandedIcon().getIconWidth();
            } else {
                // Falls back to a box width of 8 when the UI has no expanded icon.
                boxWidth = 8;
            }
            int boxLeftX = getRowX(tree.getRowForPath(path), path.getPathCount() - 1) + i.left -
                    getRightChildIndent() + 1;
            boxLeftX -= (int)Math.ceil(boxWidth / 2.0);
            return mouseX > boxLeftX + boxWidth;
        }

        @Override
        protected boolean isLocationInExpandControl(TreePath path, int mouseX, int mouseY) {
            if (super.isLocationInExpandControl(path, mouseX, mouseY)) {
                return true;
            }
            if (mouseX < 0) {
                // never allow the control to be before the x location.
                return false;
            }
            // hand cursor displays only for 1-2 pixels left of xpand control. so look right for few pixels as well.
            for (int i = 1; i < 5; i++) {
                if (super.isLocationInExpandControl(path, mouseX + i, mouseY)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Dimension getPreferredSize(JComponent c, boolean checkConsistancy) {
            Dimension dim = super.getPreferredSize(c, checkConsistancy);
            dim.width = 20; // minimum width
            return dim;
        }
    }

}
