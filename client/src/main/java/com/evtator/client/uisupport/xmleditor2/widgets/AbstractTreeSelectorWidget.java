/*
 * Renders a tree-style selection held in the XML model as a read-only text field or text area of
 * labels, and opens a TreeSelectorDialog when the user clicks it. Subclasses supply the selected
 * path ids through getCurrentSelection and write the dialog's result back through
 * flushChangesIntoModel. Labels and dialog rows both come from getFilteredLookupTableXml, which
 * reads rows from a generator or a source slot. Its filter set is built on the first read and
 * reused. For the dialog, the flat rows are sorted and then nested by their dotted path ids in
 * makeTreeHierachical and mergeIntoTree.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.treeselector.TreeSelectorDialog;
import com.evtator.client.uisupport.xmleditor2.FilterSet;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XMLSorter;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

abstract class AbstractTreeSelectorWidget extends XMLWidget implements FocusListener {
    /**
     * Taken from a fresh JTextField so the widget reports the platform's standard text-field font,
     * whether it renders as a field or an area.
     */
    protected static final Font DEFAULT_FONT = new JTextField().getFont();

    /**
     * Caps how many labels updateContent writes before it appends " ...".
     */
    protected static final int MAX_DISPLAY_ITEMS = 100;

    protected JTextComponent textComponent;

    protected TextComponentMouseListener mouseListener;

    protected EScrollPane scrollPane;

    protected ApplicationSession appSession = AbstractUIApplication.getInstance().getApplicationSession();

    protected String valuesource;

    protected int rows;

    protected String optionLabelKey;

    protected String optionValueKey;

    protected AXml treeOptions;

    protected String expandModeStr;

    protected FilterSet rowFilters;

    protected FilterSet lookupFilterSet;
    protected boolean lookupTableInitialized;

    /**
     * Receives the modified and valid flags that the subclass reports while updateContent runs.
     */
    protected Value stateValue = new Value();

    protected boolean addJokers;

    /**
     * Built from the widget XML in createComponents and run only through applyUpdateCommand.
     */
    protected XMLEditor.ModelUpdateCommand updateCommand;

    //////////////////////////////////////////////////////////////////////////////

    protected AbstractTreeSelectorWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart,
            WidgetModel model) {
        super("treeselector", widgetXml, xmlEditor, dialogPart, model, false);
        // If the tree options element is absent, the constructor returns early and the remaining
        // fields keep their Java defaults. For example, rows stays 0, which createComponents
        // treats as multi-line.
        this.valuesource = widgetXml.get("@valuesource");
        this.treeOptions = widgetXml.find("xe:treeoptions");
        if (this.treeOptions == null) {
            logger.warning("warning: treeselectoroptions not found for TreeSelectorWidget: " + getId());
            return;
        }
        this.addJokers = XMLEditor.getBooleanAttr(this.treeOptions, "add-joker", false);
        this.optionLabelKey = this.treeOptions.getEx("@label-key");
        this.optionValueKey = this.treeOptions.getEx("@value-key");
        this.expandModeStr = widgetXml.get("@expand", "selected");
        this.rows = widgetXml.getInt("@rows", 5);
        this.rowFilters = WidgetModel.getFilterSet(xmlEditor, widgetXml, "xe:row-filters", "xe:filter", true);
    }

    
    @Override
    public java.awt.Font getDefaultFont() {
        return DEFAULT_FONT;
    }

    
    @Override
    public void destroy(boolean removeFromTree) {
        if (this.textComponent != null) {
            this.textComponent.removeMouseListener(this.mouseListener);
        }
        super.destroy(removeFromTree);
    }

    
    @Override
    protected void createComponents() {
        // In headless mode no Swing components are created, so textComponent stays null;
        // updateContent also returns early in that case.
        if (this.xmlEditor.isHeadless()) {
            return;
        }
        
        // Any row count other than 1, including 0 or negative values, gives a word-wrapping text
        // area inside a scroll pane; exactly 1 gives a single-line text field.
        if (this.rows != 1) {
            this.textComponent = new JTextArea(this.rows, 20);
            ((JTextArea)this.textComponent).setLineWrap(true);
            ((JTextArea)this.textComponent).setWrapStyleWord(true);
        } else {
            this.textComponent = new JTextField();
        }
        
        if (this.rows != 1) {
            this.scrollPane = new EScrollPane(this.textComponent);
            this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            this.scrollPane.setAlignmentX(0.0f);
            this.scrollPane.setAlignmentY(0.5f);
            this.component = MacUIUtilities.createWrappedFormComponent(this.scrollPane);
            // For the multi-line case, the outer component is the wrapped scroll pane, while
            // widgetComponent keeps a reference to the text area itself.
            this.widgetComponent = this.textComponent;
        } else {
            this.component = this.textComponent;
        }
        
        applyStyles(this.component);
        this.backgroundColor = this.textComponent.getBackground();
        this.foregroundColor = this.textComponent.getForeground();
        // The text is never typed into directly; the only way to edit the selection is the mouse
        // listener, which is attached only when the widget is not read-only.
        this.textComponent.setEditable(false);
        if (!this.widgetXml.getAttrBoolean("readonly", this.model.isReadonly())) {
            this.mouseListener = new TextComponentMouseListener();
            this.textComponent.addMouseListener(this.mouseListener);
        }
        
        this.updateCommand = collectChangeItems(this.widgetXml);
    }

    
    @Override
    protected void updateContent(boolean force) {
        // Headless mode has no textComponent to write to, so there is nothing to render.
        if (this.xmlEditor.isHeadless()) {
            return;
        }
        
        {
            Value newStateValue = new Value();
            StringBuilder sb = new StringBuilder();
            // The subclass fills newStateValue, and only its modified and valid flags are copied
            // into stateValue. Both arrays in the returned selection must be non-null, because
            // their lengths are read directly.
            CurrentSelection selection = getCurrentSelection(newStateValue);
            this.stateValue.setModified(newStateValue.isModified());
            this.stateValue.setValid(newStateValue.hasValidContent());
            if ((selection.commonSelectedPathIds.length > 0) || (selection.partlySelectedPathIds.length > 0)) {
                // count is shared by both loops so the limit applies to the total. For example,
                // 150 fully selected ids give 100 labels followed by " ..." because 150 > 100.
                // Partly selected labels are wrapped in parentheses, and the first of them is
                // appended before the limit is checked.
                int count = 0;
                if (selection.commonSelectedPathIds.length > 0) {
                    String[] labels = lookupLabels(selection.commonSelectedPathIds);
                    sb.append(labels[0]);
                    count++;
                    for (int i = 1; i < labels.length && count < MAX_DISPLAY_ITEMS; i++, count++) {
                        sb.append(", ").append(labels[i]);
                    }
                }
                if (selection.partlySelectedPathIds.length > 0) {
                    String[] labels = lookupLabels(selection.partlySelectedPathIds);
                    if (count > 0) {
                        sb.append(", ");
                    }
                    sb.append('(').append(labels[0]).append(')');
                    count++;
                    for (int i = 1; i < labels.length && count < MAX_DISPLAY_ITEMS; i++, count++) {
                        sb.append(", (").append(labels[i]).append(')');
                    }
                }
                // " ..." is added only when some ids were left out, which happens when the total
                // number of ids exceeds the number written.
                if ((selection.commonSelectedPathIds.length + selection.partlySelectedPathIds.length) > count) {
                    sb.append(" ...");
                }
            }
            this.textComponent.setText(sb.toString());
        }
    }

    
    protected void applyUpdateCommand() {
        // The finally block makes sure endModelUpdate is paired with startModelUpdate even if the
        // command throws; a null command leaves the bracket empty.
        this.xmlEditor.startModelUpdate();
        try {
            if (this.updateCommand != null) {
                this.updateCommand.updateModel();
            }
        } finally {
            this.xmlEditor.endModelUpdate();
        }
    }

    /**
     * Returns a new list on each call, holding only the rows that pass the lookup filter set, or
     * an empty list when no source, slot, table or generator rows are found. Because the list is
     * fresh, callers can replace its entries without affecting the source.
     */
    private List<AXml> getFilteredLookupTableXml() {
        String sourceKey;
        final WidgetModel.SourceKeyAndSlot sourceKeyAndSlot;
        {
            sourceKeyAndSlot = WidgetModel.getSourceKeyAndSlot(this.treeOptions, "source", null, null, null);
            sourceKey = (sourceKeyAndSlot != null) ? sourceKeyAndSlot.key : null;
        }
        AXml generatorXml = this.treeOptions.find("xe:generator");
        // Either a source key or a generator element is required. If both are present, the
        // generator takes precedence.
        if ((sourceKey == null) && (generatorXml == null)) {
            logger.warning("neither options \"source\" attribute nor any \"generator\" element specified for widget: "
                    + this.widgetXml.cloneMutableFlat());
            return new ArrayList<AXml>();
        }
        // The lookup filter set is read from the options once, and later calls reuse it.
        if (!this.lookupTableInitialized) {
            this.lookupFilterSet = WidgetModel.getFilterSet(this.xmlEditor, this.treeOptions, "xe:filters",
                    "xe:filter", false);
        }
        this.lookupTableInitialized = true;
        Iterable<AXml> rows;
        if (generatorXml != null) {
            rows = this.xmlEditor.applyGenerator(generatorXml, null);
            if (rows == null) {
                return new ArrayList<AXml>();
            }
        } else {
            assert (sourceKeyAndSlot != null) && (sourceKey != null);
            AXml tableXml = null;
            final AXml[] tableXmls;
            {
                // Only the first XML in the slot is used as the table root.
                tableXmls = this.xmlEditor.getSlot(sourceKeyAndSlot.slot);
                if ((tableXmls != null) && (tableXmls.length > 0)) {
                    tableXml = tableXmls[0];
                }
            }
            if (tableXml == null) {
                return new ArrayList<AXml>();
            }
            // The last dotted segment names the repeated row element, and the part before it is
            // the path to the table. For example, "data.items.item" finds "data.items" and then
            // every "item" under it. A key with no dot uses an empty path.
            int index = sourceKey.lastIndexOf(".");
            String optionSourceLoop = sourceKey.substring(index + 1);
            sourceKey = index == -1 ? "" : sourceKey.substring(0, index);
            tableXml = tableXml.find(sourceKey);
            if (tableXml == null) {
                return new ArrayList<AXml>();
            }
            rows = tableXml.findAll(optionSourceLoop);
        }
        List<AXml> result = new ArrayList<AXml>();
        Iterator<AXml> rowsIt = rows.iterator();
        while (rowsIt.hasNext()) {
            AXml rowXml = rowsIt.next();
            if ((this.lookupFilterSet == null) || (this.lookupFilterSet.applyFilters(rowXml))) {
                result.add(rowXml);
            }
        }
        return result;
    }

    /**
     * Each value is resolved by a linear scan of the filtered rows, comparing it against the
     * value-key attribute, so the cost grows with values times rows. Values that are null or
     * unmatched become "?".
     */
    private String[] lookupLabels(String[] values) {
        Iterable<AXml> rowsXml = getFilteredLookupTableXml();
        String[] labels = new String[values.length];
        for (int i = 0; i < labels.length; i++) {
            String lookupValue = values[i];
check: {
                if (lookupValue != null) {
                    // A joker value such as "1.2.*" is trimmed by one character to "1.2." and
                    // matched as that node. Its label then gets a trailing "*" to show that it
                    // stands for the whole subtree.
                    boolean isJoker = lookupValue.endsWith(".*");
                    if (isJoker) {
                        lookupValue = lookupValue.substring(0, lookupValue.length() - 1);
                    }
                    Iterator<AXml> optionsIt = rowsXml.iterator();
                    while (optionsIt.hasNext()) {
                        AXml optionXml = optionsIt.next();
                        if (lookupValue.equals(optionXml.get(this.optionValueKey))) {
                            String label = optionXml.get(this.optionLabelKey);
                            labels[i] = isJoker ? label + "*" : label;
                            break check;
                        }
                    }
                }
            }
            if (labels[i] == null) {
                labels[i] = "?";
            }
        }
        return labels;
    }

    //////////////////////////////////////////////////////////////////////////////
    
    protected abstract CurrentSelection getCurrentSelection(Value stateValue);

    /**
     * Called right after the dialog's setVisible(true) returns, to copy the dialog's selection
     * into the model.
     */
    protected abstract void flushChangesIntoModel(TreeSelectorDialog dialog);

    /**
     * Holds path ids split into two groups. Fully selected ids are listed plainly, partly selected
     * ids are shown in parentheses, and both groups are passed to the dialog as its initial state.
     */
    protected static final class CurrentSelection {
        public String[] commonSelectedPathIds;
        public String[] partlySelectedPathIds;
    }

    //////////////////////////////////////////////////////////////////////////////
    
    private final class TextComponentMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            Window owner = SwingUtilities.getWindowAncestor(textComponent);
            String title = widgetXml.getAttr("label", "");
            String message = null;
            // The slot context is set only while the rows and the current selection are read, and
            // the finally block restores it before the dialog opens, including on the early
            // returns.
            WidgetModel.SlotContext slotContext = model.setSlotContext(this);
            AXml hTree;
            String optionSourceLoop;
            CurrentSelection selection;
            try {
                List<AXml> rowsXml = getFilteredLookupTableXml();
                if (rowsXml.isEmpty()) {
                    return;
                }
                // The rows are deep-cloned because makeTreeHierachical appends them as children of
                // a new tree, and this way the nodes held by the slot or generator are left alone.
                for (int i = 0; i < rowsXml.size(); i++) {
                    rowsXml.set(i, rowsXml.get(i).cloneMutableDeep());
                }
                hTree = makeTreeHierachical(rowsXml);
                if (hTree.getFirstChildElement() == null) {
                    return;
                }
                AXml rootNode = hTree.getFirstChildElement();
                // The first top-level element's name is used both to pick the node handed to the
                // dialog and as the row element name the dialog loops over.
                optionSourceLoop = rootNode != null ? rootNode.getNodeName() : null;
                hTree = hTree.find(optionSourceLoop);
                if (hTree == null) {
                    return;
                }
                // Here getCurrentSelection receives null instead of a Value, so implementations
                // must accept a null argument.
                selection = getCurrentSelection(null);
            } finally {
                model.restoreSlotContext(slotContext);
            }
            TreeSelectorDialog dialog = TreeSelectorDialog.create(appSession, title, message, hTree, optionSourceLoop,
                                                                  optionValueKey, optionLabelKey,
                                                                  selection.commonSelectedPathIds,
                                                                  selection.partlySelectedPathIds, addJokers, owner);
            // Only "all" and "none" are recognized explicitly; "selected", which is also the
            // constructor's default, and any other string give SELECTED.
            TreeSelectorDialog.ExpandMode expandMode = TreeSelectorDialog.ExpandMode.SELECTED;
            if ("all".equals(expandModeStr)) {
                expandMode = TreeSelectorDialog.ExpandMode.ALL;
            } else if ("none".equals(expandModeStr)) {
                expandMode = TreeSelectorDialog.ExpandMode.NONE;
            }
            dialog.setExpandMode(expandMode);
            dialog.init();
            dialog.setVisible(true);
            flushChangesIntoModel(dialog);
        }
    }

    private AXml makeTreeHierachical(List<AXml> tableRows) {
        XMLSorter sorter = null;
        int nSortColumns = this.treeOptions.count("xe:sort");
        if (nSortColumns > 0) {
            sorter = new XMLSorter(nSortColumns, this.appSession.getLocale());
            for (AXml sortXml : this.treeOptions.findAll("xe:sort")) {
                String key = sortXml.getEx("@key");
                boolean ascending = sortXml.getBoolean("@ascending", true);
                Class<?> dataType = XMLSorter.getDataTypeClass(sortXml.get("@data-type", "string"));
                sorter.addSortColumn(key, dataType, ascending);
            }
        } else {
            sorter = new XMLSorter(1, this.appSession.getLocale());
            sorter.addSortColumn("@sorting", Integer.class, true);
        }
        final XMLSorter theSorter = sorter;
        Collections.sort(tableRows, new Comparator<AXml>() {
            @Override
            public final int compare(AXml row1, AXml row2) {
                // Rows without a value also get a null parent id, so they sort among the roots;
                // mergeIntoTree later drops them.
                String pathId1 = getParentId(row1.get(optionValueKey));
                String pathId2 = getParentId(row2.get(optionValueKey));
                if (pathId1 == null) {
                    return pathId2 == null ? 0 : -1;
                } else if (pathId2 == null) {
                    return 1;
                }
                int res = pathId1.compareTo(pathId2);
                if (res != 0) {
                    return res;
                }
                return theSorter.compare(row1, row2);
            }
        });
        AXml tree = AXml.createElement("tree");
        AXml lastNode = null;
        Iterator<AXml> treeNodesIt = tableRows.iterator();
        while (treeNodesIt.hasNext()) {
            AXml row = treeNodesIt.next();
            mergeIntoTree(row, tree, lastNode);
            lastNode = row;
        }
        return tree;
    }

    /**
     * Returns the id up to and including the previous dot, or null for a root. The search starts
     * one character before the end, so a trailing dot is skipped. For example, "1.2.3." gives
     * "1.2.", while "1." gives null.
     */
    private static String getParentId(String pathId) {
        if (pathId == null) {
            return null;
        }
        int dotIndex = pathId.lastIndexOf('.', pathId.length() - 2);
        return dotIndex >= 0 ? pathId.substring(0, dotIndex + 1) : null;
    }

    /**
     * Merges one row into the tree, assuming rows arrive in the order produced by
     * makeTreeHierachical. The cheap checks against the previous row come first, and a full search
     * through all roots is the last resort. Rows without a value and rows whose parent cannot be
     * found are dropped.
     */
    private void mergeIntoTree(AXml newNode, AXml tree, AXml lastNode) {
        // As an example of the steps below, the sorted rows "1.", "2.", "1.1.", "1.2.", "1.1.1."
        // are handled like this. "1." and "2." become roots. "1.1." falls through to the full
        // search. "1.2." shares its parent with the previous row. "1.1.1." has a grandparent "1."
        // that matches the previous row's parent, so its parent is found through findSibling.
        String pathId = newNode.get(this.optionValueKey);
        if (pathId == null) {
            return;
        }
        String parentPathId = getParentId(pathId);
        if (parentPathId == null) {
            tree.appendChild(newNode);
            return;
        }
        // A non-root row that arrives first means no root row came before it, so it has nowhere to
        // go.
        if (lastNode == null) {
            logger.warning("root node not found: current pathID=" + pathId);
            return;
        }
        String lastPathId = lastNode.get(this.optionValueKey);
        String lastParentPathId = getParentId(lastPathId);
        if (parentPathId.equals(lastParentPathId)) {
            AXml parentNode = lastNode.getParentNode();
            // The null check covers a previous row that was itself dropped, since such a row was
            // never appended to the tree.
            if (parentNode != null) {
                parentNode.appendChild(newNode);
            }
            return;
        }
        if (parentPathId.equals(lastPathId)) {
            lastNode.appendChild(newNode);
            return;
        }
        String parentParentId = getParentId(parentPathId);
        if ((parentParentId != null) && parentParentId.equals(lastParentPathId)) {
            AXml parentNode = findSibling(lastNode, parentPathId);
            if (parentNode != null) {
                parentNode.appendChild(newNode);
            }
            return;
        }
        AXml rootNode = tree.getFirstChildElement();
        while (rootNode != null) {
            AXml parentNode = findNode(rootNode, parentPathId);
            if (parentNode != null) {
                parentNode.appendChild(newNode);
                return;
            }
            rootNode = rootNode.getNextSiblingElement();
        }
    }

    /**
     * Rewinds to the first sibling and then scans forward through element siblings for an exact id
     * match.
     */
    private AXml findSibling(AXml node, String pathId) {
        while (node.getPreviousSibling() != null) {
            node = node.getPreviousSibling();
        }
        while (node != null) {
            if (node.get(this.optionValueKey).equals(pathId)) {
                return node;
            }
            node = node.getNextSiblingElement();
        }
        return null;
    }

    /**
     * Descends only into the first child whose id is a prefix of the target. When ids end with a
     * dot, "1.1." is not a prefix of "1.10.", so the wrong branch is not taken.
     */
    private AXml findNode(AXml node, String pathId) {
        if (node.get(this.optionValueKey).equals(pathId)) {
            return node;
        }
        AXml childNode = node.getFirstChildElement();
        while (childNode != null) {
            if (pathId.startsWith(childNode.get(this.optionValueKey))) {
                return findNode(childNode, pathId);
            }
            childNode = childNode.getNextSiblingElement();
        }
        return null;
    }
}
