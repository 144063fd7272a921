/*
 * A Swing panel that shows items described by XML as a tree with a tri-state checkbox on every
 * row, and reports which path IDs end up selected or partly selected. The constructor only stores
 * the options; init() must run before any getter, because it builds the XMLTreeModel and JTree,
 * expands rows according to the expand mode, and installs the renderer and the click listener.
 * Each click toggles the clicked node's state in the model. The getters walk the model depth-first
 * and collect the path IDs of nodes in the requested state. Path IDs are dot-separated strings
 * that are split into elements to locate nodes.
 */
package com.evtator.client.uisupport.treeselector;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.uisupport.util.MultiStateCheckBox;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree for selection of items. Items are expressed in XML structure.
 * Items whose pathIDs are passed as selected are pre-checked.
 */
public class TreeSelector extends TransparentPanel
{
    private AXml xml;
    /**
     * The source loop and value key are passed to the model only; the label key is read by the
     * renderer for each row.
     */
    private String optionSourceLoop;
    private String optionValueKey;
    private String optionLabelKey;

    private JScrollPane scrollPane;
    private JTree tree;
    private XMLTreeModel xmlTreeModel;
    /**
     * The initial states fed into each new model; they also decide which paths are expanded and
     * whether "root." is reported.
     */
    private String[] orgSelected;
    private String[] orgPartlySelected;
    private boolean addJokers;
    private TreeSelectorDialog.ExpandMode expandMode = TreeSelectorDialog.ExpandMode.SELECTED;

    /**
     * @param orgSelected path of selected items as pathID-array
     */
    public TreeSelector(AXml xml, String optionSourceLoop, String optionValueKey, String optionLabelKey,
        String[] orgSelected, String[] orgPartlySelected, boolean addJokers)
    {
        if (xml == null)
        {
            throw new NullPointerException("tree XML is null");
        }
        this.xml = xml;
        this.optionSourceLoop = optionSourceLoop;
        this.optionValueKey = optionValueKey;
        this.optionLabelKey = optionLabelKey;
        // Null arrays become empty ones, so the expansion loops and the contains checks never need
        // null tests.
        this.orgSelected = orgSelected != null ? orgSelected : new String [0];
        this.orgPartlySelected = orgPartlySelected != null ? orgPartlySelected : new String [0];
        this.addJokers = addJokers;
        setLayout(new BorderLayout());
    }

    public void setExpandMode(TreeSelectorDialog.ExpandMode expandMode)
    {
        // A null mode falls back to the default, which expands the preselected paths.
        if (expandMode == null)
        {
            expandMode = TreeSelectorDialog.ExpandMode.SELECTED;
        }

        this.expandMode = expandMode;
    }

    /**
     * init() can be called again: the old scroll pane is removed and a new model is built from the
     * original arrays, so any checks the user made are discarded.
     */
    public void init()
    {
        if (scrollPane != null)
        {
            remove(scrollPane);
        }

        xmlTreeModel = new XMLTreeModel(xml, optionSourceLoop, optionValueKey, orgSelected, orgPartlySelected,
            addJokers);
        tree = new JTree(xmlTreeModel);
        tree.setRootVisible(false);
        tree.setCellRenderer(new TreeSelectorCellRenderer());
        // With no selection model rows cannot be highlighted, so the checkbox state is the only
        // visible selection.
        tree.setSelectionModel(null);
        tree.setShowsRootHandles(true);
        // disable java l&f lines, looks ugly
        tree.putClientProperty("JTree.lineStyle", "None");
        // clicking a node does not toggle its expansion
        tree.setToggleClickCount(0);

        switch (expandMode)
        {
            case NONE :
                // nothing to do
                break;
            case ALL :
                expandAll(xmlTreeModel.getRoot());
                break;
            // Covers SELECTED and any other mode: only the paths to initially selected or partly
            // selected nodes are opened.
            default :
                // expand selected path by path
                for (String psel : orgSelected)
                {
                    expand(psel);
                }
                for (String psel : orgPartlySelected)
                {
                    expand(psel);
                }
        }

        tree.addMouseListener(new TreeSelectorMouseListener());

        scrollPane = new EScrollPane(tree);
        AppletUtil.removeVisualMargin(scrollPane);

        add(scrollPane, BorderLayout.CENTER);
    }

    /** expand path and its predecessors */
    private void expand(String path)
    {
        // The path is split on dots, for example "a.b.c" gives ["a", "b", "c"]. Only the parent of
        // the found node is expanded, so the node becomes visible while its own children stay
        // collapsed; an unknown path changes nothing.
        String[] pathElems = getPathElems(path);
        XMLTreeModel.XMLTreeNode node = xmlTreeModel.findNode(pathElems);

        // expand the parent so that the found node becomes visible
        if (node != null)
        {
            node = node.getParent();
        }

        if (node != null)
        {
            tree.expandPath(new TreePath(xmlTreeModel.getPathToRoot(node)));
        }
    }

    private void expandAll(TreeNode node)
    {
        // expand node and all its children
        tree.expandPath(new TreePath(xmlTreeModel.getPathToRoot(node)));
        // Recurses once per node, so the recursion depth equals the tree's depth.
        for (int i = 0; i < node.getChildCount(); i++)
        {
            expandAll(node.getChildAt(i));
        }
    }

    public String[] getSelectedPathIDs()
    {
        List<String> pathIDList = new ArrayList<String>();

        // special case: default item pathID = root.
        if (Arrays.asList(orgSelected).contains("root."))
        {
            pathIDList.add("root.");
        }

        List<XMLTreeModel.XMLTreeNode> rootNodes = xmlTreeModel.getRootNodes();
        // Only nodes whose state is exactly SELECTED are collected; partly selected nodes appear
        // only in the other getter.
        collectSelectedPathIDs(rootNodes, MultiStateCheckBox.TriState.SELECTED, pathIDList);

        String[] result = new String[pathIDList.size()];
        return pathIDList.toArray(result);
    }

    public String[] getPartlySelectedPathIDs()
    {
        List<String> pathIDList = new ArrayList<String>();
        // special case: default item pathID = root.
        if (Arrays.asList(orgPartlySelected).contains("root."))
        {
            pathIDList.add("root.");
        }

        List<XMLTreeModel.XMLTreeNode> rootNodes = xmlTreeModel.getRootNodes();
        collectSelectedPathIDs(rootNodes, MultiStateCheckBox.TriState.PARTLY_SELECTED, pathIDList);

        String[] result = new String[pathIDList.size()];
        return pathIDList.toArray(result);
    }

    /**
     * Pre-order walk: a node's ID is added before its descendants' IDs, and children are searched
     * whatever state their parent has.
     */
    private void collectSelectedPathIDs(List<XMLTreeModel.XMLTreeNode> nodes, MultiStateCheckBox.TriState selectedState, List<String> pathIDList)
    {
        for (XMLTreeModel.XMLTreeNode node : nodes)
        {
            if (node.getSelected() == selectedState)
            {
                pathIDList.add(node.getPathID());
            }
            collectSelectedPathIDs(node.getChildren(), selectedState, pathIDList);
        }
    }

    /**
     * One renderer component is reused for every row, so each call must reset the checkbox state
     * and the label text.
     */
    private class TreeSelectorCellRenderer extends TransparentPanel implements TreeCellRenderer
    {
        MultiStateCheckBox checkBox;
        JLabel label;

        public TreeSelectorCellRenderer()
        {
            setLayout(new BorderLayout());
            Color background = Colors.getListBackground();

            checkBox = new MultiStateCheckBox();
            checkBox.setBackground(background);
            checkBox.setOpaque(true);

            label = new JLabel();
            label.setBackground(background);
            label.setOpaque(true);

            setBackground(background);
            add(checkBox, BorderLayout.WEST);
            add(label, BorderLayout.CENTER);
        }

        /**
         * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
         *      java.lang.Object, boolean, boolean, boolean, int, boolean)
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus)
        {
            // Values that are not model nodes are drawn as a disabled, unchecked row with no text.
            if (!(value instanceof XMLTreeModel.XMLTreeNode))
            {
                checkBox.setEnabled(false);
                checkBox.setSelected(false);
                label.setText(null);
                return this;
            }
            XMLTreeModel.XMLTreeNode node = (XMLTreeModel.XMLTreeNode) value;
            checkBox.setEnabled(true);
            checkBox.setState(node.getSelected());
            // Joker nodes show "*" instead of the label attribute.
            if (node.isJoker())
            {
                label.setText("*");
            }
            else
            {
                label.setText(node.getXml().get(optionLabelKey));
            }

            return this;
        }
    }

    public class TreeSelectorMouseListener extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            // Clicks outside any row are ignored; a click anywhere on a row, on the checkbox or on
            // the label, toggles that node.
            if (path == null || path.getPathCount() == 0)
            {
                return;
            }
            Object node = path.getLastPathComponent();
            if (!(node instanceof XMLTreeModel.XMLTreeNode))
            {
                return;
            }
            XMLTreeModel.XMLTreeNode xmlNode = (XMLTreeModel.XMLTreeNode) node;
            xmlNode.toggleSelected();
        }
    }

    public static String[] getPathElems(String pathID)
    {
        // split takes a regular expression, hence the escaped dot; trailing empty elements are
        // dropped, so "root." yields ["root"].
        return pathID.split("\\.");
    }

    // ---------------------------------------
    // Test
    public static void main(String[] args)
    {
        // Builds three top-level items, two of them with two children, labelled by "@name", with
        // no value key and nothing preselected, and shows the selector in a frame on the Swing
        // event thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                AXml xml = AXml.createElement("xml");
                AXml i1 = AXml.createElement("item");
                i1.put("@name", "i1");
                xml.appendChild(i1);
                AXml i2 = AXml.createElement("item");
                i2.put("@name", "i2");
                xml.appendChild(i2);
                AXml i3 = AXml.createElement("item");
                i3.put("@name", "i3");
                xml.appendChild(i3);

                AXml i11 = AXml.createElement("item");
                i11.put("@name", "i11");
                i1.appendChild(i11);
                AXml i12 = AXml.createElement("item");
                i12.put("@name", "i12");
                i1.appendChild(i12);

                AXml i21 = AXml.createElement("item");
                i21.put("@name", "i21");
                i2.appendChild(i21);
                AXml i22 = AXml.createElement("item");
                i22.put("@name", "i22");
                i2.appendChild(i22);

                JFrame f = new JFrame("Test tree selector");
                TreeSelector selector = new TreeSelector(xml, "item", null, "@name", new String[0], new String
                    [0], false);
                selector.init();
                f.getContentPane().setLayout(new BorderLayout());
                f.getContentPane().add(selector, BorderLayout.CENTER);
                f.setSize(600, 400);
                f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                f.setVisible(true);

            }
        });
    }

}
