/*
 * Provides a modal dialog for choosing values of one feature. The upper table holds the chosen
 * values, and the lower tree table lists the feature's values that match a filter text. A
 * FilterJob builds that list on the event thread in slices, and a waiting job replaces any queued
 * one. Tree rows can be expanded lazily along hierarchical relations, grouped under title rows.
 * Values are attached by double-click, the Select button or dragging down-to-up, and detached by
 * the Delete key or dragging up-to-down. Detaching only marks a row as deleted. OK turns the
 * working rows into SelectedFeatureValue objects stored as the window result.
 */
package com.evtator.client.uisupport.dialogs;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.etable.CellStyler;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableDnDDef;
import com.evtator.client.uisupport.etable.ETableDnDSupport;
import com.evtator.client.uisupport.etable.ItemActionHandler;
import com.evtator.client.uisupport.etable.StyledCell;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.client.uisupport.etreetable.ETreeTableDnDSupport;
import com.evtator.client.uisupport.etreetable.ETreeTableModel;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.swing.TitledPanel;
import com.evtator.client.uisupport.util.MultiStateCheckBox;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.validation.IntegerTextDocument;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.model.corpus.impl.FeatureValueRel;
import com.evtator.model.corpus.impl.FeatureValueRelDef;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.Check;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog for selecting feature values. The values of the feature can be filtered and the matching values
 * can be assigned to or removed from the list of selected values.
 */
public class FeatureValueSelectorDialog extends AbstractWindow implements ActionListener
{
    /**
     * Key passed to the base window by create, so every instance made through the factories shares
     * it.
     */
    private static final String DIALOG_KEY = "feature-value-selector-dialog";
    
    /**
     * Width in pixels of the horizontal struts placed before the filter panel and after the
     * toolbar in the search row.
     */
    private static final int LEFT_RIGHT_BORDER_WIDTH = 8;
    /**
     * Shared placeholder xml given to title rows, so their xml field is non-null even though they
     * carry no feature value.
     */
    private static final AXml DUMMY_CXML = AXml.createElement("dummy");
    /**
     * Single row behind every tree root. It has an empty node key, no feature value and no xml, so
     * first-level keys start with "." and it must never be read as a value row.
     */
    private static final SearchResultRow rootResultRow = new SearchResultRow();
    
    /**
     * Status enum
     */
    public static enum State
    {
        /**
         * Three-level state kept per row for the new, deleted and assigned flags. SOME in the
         * deleted flag, or anything but ALL in the assigned flag, makes a row show as partly
         * selected.
         */
        NONE, SOME, ALL;
    }

    /**
     * Locale-aware collator from the session, used to keep selectedValueRows sorted by name.
     */
    private final Collator collator = Collator.getInstance(ApplicationSession.getSession().getLocale());

    private String title;
    private Iterable<SelectedFeatureValue> selectedValues;
    private String selectedValuesTableKey;
    private String searchResultTableKey;
    private final Window owner;
    private SplitPane splitPane;
    private CachedTables cachedTables;
    private Feature feature;
    private ETable selectedValuesTable;
    private EScrollPane selectedValuesTableScrollPane;
    private ETreeTable<SearchResultRow> searchResultTable;
    private EScrollPane searchResultTableScrollPane;
    /**
     * Working list of the upper table. The same instance is handed to the table model, so in-place
     * state changes appear after elementsChanged, and setResult reads it on OK.
     */
    private ArrayList<SelectedValueRow> selectedValueRows;
    private SearchResultTableModel searchResultModel;
    private JButton buttonOK;
    private JButton buttonCancel;
    /**
     * Most rows a filter run collects, kept within 0..maxRowLimit by the limit field. Each
     * FilterJob copies it when it starts.
     */
    private int currentRowLimit = 100;
    private int maxRowLimit = 10000;
    /**
     * Evaluates formula columns of both tables. Slots added by putSlot persist, while the "" and
     * "system" slots are rebound before every evaluation.
     */
    private final ExprEvaluator exprEvaluator = new ExprEvaluator();
    /**
     * True when the feature has at least one child relation definition. When false, no search row
     * gets an expander, whatever its relations.
     */
    private boolean hasHierarchicalRelations;
    private SearchResultNode rootNode;
    private List<RelDef> relationDefinitions;
    /**
     * Raised while the focus handler rewrites the limit text, so the document events of that
     * rewrite do not start another filter run.
     */
    private boolean filterDisabled;
    /**
     * Only one job runs at a time. waitingFilterJob holds at most the latest request made
     * meanwhile and is promoted in filterFinished.
     */
    private FilterJob activeFilterJob;
    private FilterJob waitingFilterJob;
    /**
     * Lazily fetched system info, bound to the "system" slot in evaluateExpression.
     */
    private AXml systemSlotXml;

    /**
     * Related object of a SelectedValueRow
     */
    public final static class SelectedFeatureValue
    {
        /** The feature value */
        public final FeatureValue featureValue;
        /** The status */
        public State newState;
        /** The state */
        public State deletedState;
        /** The assigned state */
        public State assignedState;

        /**
         * Constructor
         * @param featureValue the instance assigned to this
         */
        public SelectedFeatureValue(FeatureValue featureValue)
        {
            this.featureValue = featureValue;
        }

        @Override
        public String toString()
        {
            return featureValue.toString();
        }

    }

    /**
     * Editable working copy of one selected value. Its xml carries a "selected" attribute for the
     * checkbox column, and isNewRow marks values attached during this dialog so setResult can drop
     * them again.
     */
    private final static class SelectedValueRow
    {
        public FeatureValue featureValue;
        public AXml xml;
        public MultiStateCheckBox.TriState selectedState;
        public State newState;
        public State deletedState;
        public State assignedState;
        public boolean isNewRow;
        
        /**
         * Constructor
         * @param selectedValue
         */
        public SelectedValueRow(SelectedFeatureValue selectedValue)
        {
            this.featureValue = selectedValue.featureValue;
            this.newState = selectedValue.newState;
            this.deletedState = selectedValue.deletedState;
            this.assignedState = selectedValue.assignedState;
            // The "selected" attribute is written into this cloned xml, not into
            // featureValue.xml().
            this.xml = featureValue.xml().cloneMutableDeep();
            MultiStateCheckBox.TriState state;
            // Mapping to the checkbox: assigned ALL and deleted NONE gives SELECTED, and assigned
            // ALL and deleted ALL gives NOT_SELECTED. Deleted SOME, or assigned NONE or SOME,
            // gives PARTLY_SELECTED.
            if (assignedState == State.ALL && deletedState != State.SOME)
            {
                state = deletedState == State.ALL ? MultiStateCheckBox.TriState.NOT_SELECTED : MultiStateCheckBox.TriState.SELECTED;
            } else
            {
                state = MultiStateCheckBox.TriState.PARTLY_SELECTED;
            }
            this.selectedState = state;
            // Keeps the xml in step with selectedState, so a column reading "selected" from the
            // row xml shows the same state.
            xml.setAttr("selected", state);
        }
        
        /**
         * Constructor
         * 
         * @param featureValue
         */
        public SelectedValueRow(FeatureValue featureValue)
        {
            // Used for values attached from the search list: fully assigned, new and not deleted,
            // so the checkbox starts as SELECTED.
            this.featureValue = featureValue;
            this.newState = State.ALL;
            this.deletedState = State.NONE;
            this.assignedState = State.ALL;
            this.selectedState = MultiStateCheckBox.TriState.SELECTED;
            isNewRow = true;
            this.xml = featureValue.xml().cloneMutableDeep();
            this.xml.setAttr("selected", selectedState);
        }

        /**
         * Collator comparison by name, used by the anonymous comparators since the class is not
         * Comparable. A null name sorts after every named row, and two null names compare equal.
         */
        public int compareTo(SelectedValueRow o, Collator collator)
        {
            String name1 = featureValue.getName();
            String name2 = o.featureValue.getName();
            if (name1 == null)
            {
                return name2 == null ? 0 : 1;
            }
            if (name2 == null)
            {
                return -1;
            }
            return collator.compare(name1, name2);
        }
        
        public void setSelectedState(MultiStateCheckBox.TriState newState)
        {
            // Setting the current state again is a no-op and leaves the xml untouched.
            if (selectedState == newState)
            {
                return;
            }
            selectedState = newState;
            // NOT_SELECTED marks the value deleted for all, and SELECTED assigns it to all without
            // deletion. PARTLY_SELECTED changes only selectedState and the xml, leaving the three
            // flags as they are. newState is never changed here.
            if (newState == MultiStateCheckBox.TriState.NOT_SELECTED)
            {
                deletedState = State.ALL;
                assignedState = State.ALL;
            } else if (newState == MultiStateCheckBox.TriState.SELECTED)
            {
                deletedState = State.NONE;
                assignedState = State.ALL;
            }
            xml.setAttr("selected", newState);
        }

        /**
         * Called when detaching. The row stays in the list, greyed by the cell styler, and is
         * filtered out or reported as deleted by setResult.
         */
        public void delete()
        {
            setSelectedState(MultiStateCheckBox.TriState.NOT_SELECTED);
        }

        /**
         * Called when an existing row is attached again from the search list, turning it back to
         * fully selected.
         */
        public void assignToAll()
        {
            setSelectedState(MultiStateCheckBox.TriState.SELECTED);
        }

        @Override
        public String toString()
        {
            return featureValue.getName();
        }
    }

    /**
     * Overload without a relation, used for first-level rows of a filter run, whose key is the
     * parent key, ".", and the value key.
     */
    protected SearchResultRow createSearchResultRow(SearchResultRow parentRow, FeatureValue featureValue)
    {
        return createSearchResultRow(parentRow, null, featureValue);
    }
    
    protected SearchResultRow createSearchResultRow(SearchResultRow parentRow, RelDef relDef, FeatureValue featureValue)
    {
        // The expander is offered only when the feature has hierarchical child definitions and
        // this value has hierarchical relations. The short-circuit skips the per-value lookup when
        // the feature has none.
        boolean hasRelations = hasHierarchicalRelations && cachedTables.getFeatureUtil().hasHierarchicalRelations(featureValue);
        return new SearchResultRow(parentRow, relDef, featureValue, hasRelations);
    }
    
    /**
     * Row object of the search tree, of three kinds: the shared root (no value, null xml), title
     * rows that head a relation group (title set, placeholder xml), and value rows. nodeKey is a
     * path-like key used to match elements.
     */
    protected static final class SearchResultRow implements IdentifiableElement
    {
        private final String nodeKey;
        /** The FeatureValue instance */
        public final FeatureValue featureValue;
        /** The xml instance */
        public final AXml xml;
        /** Whether it has relations */
        private final boolean hasRelations;
        /** Title */
        private String title;

        
        /**
         * Root row: hasRelations is true, but isLeaf never treats the root as a leaf in any case
         * because it has no parent.
         */
        SearchResultRow()
        {
            this.nodeKey = "";
            this.featureValue = null;
            this.xml = null;
            hasRelations = true;
        }

        /**
         * Title row: carries only a display title, has no value and no relations, so its node is
         * always a leaf.
         */
        private SearchResultRow(SearchResultRow parentRow, RelDef relDef, String title)
        {
            Check.notNull(parentRow, "parentRow is null");
            this.nodeKey = createNodeKey(parentRow, relDef, "title");
            this.featureValue = null;
            this.xml = DUMMY_CXML;
            hasRelations = false;
            this.title = title;
        }

        /**
         * Value row: parentRow and featureValue must both be non-null, as the checks require, and
         * the key is derived from the parent path.
         */
        SearchResultRow(SearchResultRow parentRow, RelDef relDef, FeatureValue featureValue, boolean hasRelations)
        {
            Check.notNull(parentRow, "parentRow is null");
            Check.notNull(featureValue, "featureValue is null");
            this.nodeKey = createNodeKey(parentRow, relDef, featureValue.getValueKey());
            this.featureValue = featureValue;
            this.xml = featureValue.xml().cloneMutableDeep();
            this.hasRelations = hasRelations;
        }
        
        /**
         * Builds the node key from the parent key, the optional relation part and this row's part.
         * For example, value "A" under the root gives ".A". Child "B" under it through a child
         * relation of type "T" gives ".A.c-T.B", or ".A.p-T.B" through a parent relation.
         */
        private static String createNodeKey(SearchResultRow parentRow, RelDef relDef, String myKeyPart)
        {
            if (relDef == null)
            {
                return parentRow.nodeKey + "." + myKeyPart;
            }
            return parentRow.nodeKey + "." + relDef.getKeyPart() + "." + myKeyPart;
        }

        /**
         * Title comes from RelDef.getTitle, which is the child or parent relation name depending
         * on direction.
         */
        public static SearchResultRow createTitleRow(SearchResultRow parentRow, RelDef relDef)
        {
            return new SearchResultRow(parentRow, relDef, relDef.getTitle());
        }

        public boolean hasRelations()
        {
            return hasRelations;
        }

        @Override
        public String toString()
        {
            // Title rows show their title, value rows show the value name, and the root shows an
            // empty string.
            return isTitleRow() ? title : (featureValue != null ? featureValue.getName() : "");
        }

        /**
         * Identity is the node key, not the object. A row rebuilt by a later filter run matches an
         * earlier one with the same path, while the same value reached through different parents
         * or relation groups stays distinct.
         */
        @Override
        public boolean isSameElement(Object otherElement)
        {
            if (otherElement == this)
            {
                return true;
            }
            if (!(otherElement instanceof SearchResultRow))
            {
                return false;
            }
            return nodeKey.equals(((SearchResultRow) otherElement).nodeKey);
        }

        public boolean isTitleRow()
        {
            return title != null;
        }

        public String getTitle()
        {
            return title;
        }
        
    }
    
    /**
     * Constructor
     * @param dialogKey
     * @param owner
     * @param title
     * @param feature
     * @param selectedValues
     * @param selectedValuesTableKey
     * @param searchResultTableKey
     */
    protected FeatureValueSelectorDialog(String dialogKey, Window owner, String title, Feature feature, Iterable<SelectedFeatureValue> selectedValues, String selectedValuesTableKey, String searchResultTableKey)
    {
        // Only stores the arguments. The UI is built in init, which runs through initWindow in
        // create.
        super(dialogKey);
        this.owner = owner;
        this.title = title;
        this.feature = feature;
        this.selectedValues = selectedValues;
        this.selectedValuesTableKey = selectedValuesTableKey;
        this.searchResultTableKey = searchResultTableKey;
    }
    
    @Override
    protected WindowImpl createWindowComponent()
    {
        // The window component is a dialog owned by the owner window given at construction.
        return DialogImpl.create(this, owner);
    }
    
    /**
     * Factory method for creating a FeatureValueSelectorDialog instance
     * @param owner
     * @param title
     * @param feature feature the values need to be assigned to
     * @param selectedValues list of already selected values
     * @return FeatureValueSelectorDialog instance
     */
    public static FeatureValueSelectorDialog create(Window owner, String title, Feature feature, Iterable<SelectedFeatureValue> selectedValues)
    {
        // Null table keys make createSelectedValuesTable and createSearchResultTreeTable fall back
        // to their default keys.
        return create(owner, title, feature, selectedValues, (String) null, null);
    }
    
    /**
     * Factory method for creating a FeatureValueSelectorDialog instance by specifying table keys.
     * 
     * @param owner
     * @param title
     * @param feature feature the values need to be assigned to
     * @param selectedValues list of already selected values
     * @param selectedValuesTableKey table key for the selected values table
     * @param searchResultTableKey table key for the search result table
     * 
     * @return FeatureValueSelectorDialog instance
     */
    public static FeatureValueSelectorDialog create(Window owner, String title, Feature feature, Iterable<SelectedFeatureValue> selectedValues, String selectedValuesTableKey, String searchResultTableKey)
    {
        // initWindow is called before the dialog is handed out, so callers receive a fully
        // initialised window.
        FeatureValueSelectorDialog dialog = new FeatureValueSelectorDialog(DIALOG_KEY, owner, title, feature, selectedValues, selectedValuesTableKey, searchResultTableKey);
        dialog.initWindow();
        return dialog;
    }
    
    /**
     * Modal method for showing a FeatureValueSelectorDialog instance
     * @param owner
     * @param title
     * @param feature feature the values need to be assigned to
     * @param selectedValues list of already selected values
     * @return the result of the dialog
     */
    public static List<SelectedFeatureValue> showDialog(Window owner, String title, Feature feature, Iterable<SelectedFeatureValue> selectedValues)
    {
        // Must be called on the event dispatch thread, since the dialog and its filter jobs use
        // Swing components directly.
        if (!SwingUtilities.isEventDispatchThread())
        {
            throw new IllegalStateException("showDialog must be called in EDT");
        }
        FeatureValueSelectorDialog dialog = create(owner, title, feature, selectedValues);
        dialog.showWindow();
        // getResult yields the list built by setResult when OK was pressed.
        return dialog.getResult();
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public List<SelectedFeatureValue> getResult()
    {
        // The base result object holds the list of SelectedFeatureValue built by setResult, hence
        // the unchecked cast.
        return (List<SelectedFeatureValue>) super.getResult();
    }
    
    /**
     * Allows client to define slots with values such as user context which can be referenced by dialog definition values
     * @param slotName
     * @param xml
     */
    public void putSlot(String slotName, AXml[] xml)
    {
        // Slot names other than "" and "system" keep their xml for every later formula evaluation.
        // Those two are rebound in evaluateExpression and would overwrite a slot of the same name.
        exprEvaluator.putXmls(slotName, xml);
    }
    
    @Override
    protected void init(Map<String, Object> properties)
    {
        setModal(true);
        
        // Every passed value must belong to this feature, compared by feature key. Otherwise an
        // IllegalArgumentException is thrown before any UI is built.
        for (SelectedFeatureValue value : selectedValues)
        {
            if (!feature.getKey().equals(value.featureValue.getFeature()))
            {
                throw new IllegalArgumentException("value does not belong to feature " + feature);
            }
        }
        this.cachedTables = appSession.getCachedTablesEx();

        if (title == null)
        {
            // Without an explicit title, a localized one is built from the feature name.
            title = appSession.getLocalizedString("feature-value-selector-title", new Object[] { feature.getName() });
        }
        setTitle(title);
        
        // Both values must be set before the tables are created, because createSearchResultRow and
        // queryChildren read them.
        hasHierarchicalRelations = !cachedTables.getFeatureUtil().getChildRelDefs(feature.getKey()).isEmpty();
        relationDefinitions = getSortedChildAndParentRelationDefinitions();

        JPanel mainPane = getMainPane();        
        
        splitPane = new SplitPane(JSplitPane.VERTICAL_SPLIT);
        mainPane.add(splitPane, BorderLayout.CENTER);
        registerSplitable(splitPane);

        // Restores the divider from the instance preferences, defaulting to 150. savePreferences
        // writes the same attribute back.
        splitPane.setSavedDividerPosition(getInstancePreferenceElement(true).getAttrInt("split-pane-divider", 150));
        selectedValuesTableScrollPane = createSelectedValuesTable(selectedValuesTableKey);
        final TitledPanel titledPanelTop = new TitledPanel(appSession.getLocalizedString("feature-value-selector-selected-values-title", new Object[0]), selectedValuesTableScrollPane);
        
        searchResultTableScrollPane = createSearchResultTreeTable(searchResultTableKey);
        JPanel searchPanel = new JPanel(new BorderLayout());
        FilterPanel filterPanel = new FilterPanel();
        JPanel tableToolBarPanel = createTableToolBarPanel();
        JPanel panel2 = new JPanel();
        panel2.setLayout(new BoxLayout(panel2, 0));
        panel2.add(Box.createHorizontalStrut(LEFT_RIGHT_BORDER_WIDTH));
        panel2.add(filterPanel);
        panel2.add(Box.createHorizontalStrut(40));
        panel2.add(tableToolBarPanel);
        panel2.add(Box.createHorizontalStrut(LEFT_RIGHT_BORDER_WIDTH));
        searchPanel.add(panel2, BorderLayout.NORTH);
        searchPanel.add(searchResultTableScrollPane, BorderLayout.CENTER);
        final TitledPanel titledPanelBottom = new TitledPanel(appSession.getLocalizedString("feature-value-selector-search-title", new Object[0]), searchPanel);
        
        // Zero minimum sizes let the divider be dragged all the way to either end.
        titledPanelTop.setMinimumSize(new Dimension(0, 0));
        titledPanelBottom.setMinimumSize(new Dimension(0, 0));
        
        splitPane.setTopComponent(titledPanelTop);
        splitPane.setBottomComponent(titledPanelBottom);
        splitPane.setDividerLocation(200);
        
        buttonOK = new JButton(AbstractUIApplication.getOkButtonText());
        buttonCancel = new JButton(AbstractUIApplication.getCancelButtonText());
        buttonOK.addActionListener(this);
        buttonCancel.addActionListener(this);
        JComponent buttonPane = CSSwingUtilities.createButtonPanel(buttonOK, buttonCancel);
        buttonPane.setBackground(Colors.getBackground());
        buttonPane.setMaximumSize(buttonPane.getPreferredSize());

        JPanel bottomPane = new JPanel();
        bottomPane.setBackground(Colors.getBackground());
        bottomPane.setLayout(new BoxLayout(bottomPane, 0));
        bottomPane.add(Box.createHorizontalGlue());
        bottomPane.add(buttonPane);
        mainPane.add(bottomPane, BorderLayout.SOUTH);

        JRootPane rootPane = getRootPane();
        buttonOK.setFocusable(true);
        // OK is the default button. The ENTER binding of the selected values table is removed in
        // createSelectedValuesTable.
        rootPane.setDefaultButton(buttonOK);
        
        // The tables must exist before their models are filled. initSearchResultTableModel starts
        // the first filter run with empty text, which lists values up to the row limit.
        initSelectedValuesTableModel(selectedValues);
        initSearchResultTableModel();
        
        // Drag and drop is installed last, because it needs both tables and their scroll panes.
        installDndSupport();
    }

    /**
     * Builds the upper table from the dialog definition under tableKey, with the data provider
     * acting both as column source and as cell styler.
     */
    private EScrollPane createSelectedValuesTable(String tableKey)
    {
        if (tableKey == null)
        {
            tableKey = "table-feature-value-selector-selected-values";
        }
        AXml dialogXml = appSession.getDialogDefinitionXml();
        UserPreferences prefs = appSession.getUserPreferences();

        
        SelectedValuesDataProvider dataProvider = new SelectedValuesDataProvider();
        
        selectedValuesTable = new ETable(dialogXml, tableKey, dataProvider, prefs.getXml());
        selectedValuesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        selectedValuesTable.setShowVerticalLines(false);
        UIUtilities.removeKeyBinding(selectedValuesTable, KeyStroke.getKeyStroke("ENTER"));
        selectedValuesTable.setCellStyler(dataProvider);
        EScrollPane scrollPane = new EScrollPane(selectedValuesTable);
        AppletUtil.removeVisualMargin(scrollPane);

        // The delete key marks the selected rows as deleted through detachSelectedValues. They
        // stay in the table, shown greyed.
        selectedValuesTable.installKeyboardDeleteAction(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int[] selected = selectedValuesTable.getSelectedRows();
                if (selected.length > 0)
                {
                    SelectedValueRow[] selectedRows = new SelectedValueRow[selected.length];
                    for (int i = 0; i < selected.length; i++)
                    {
                        selectedRows[i] = (SelectedValueRow) selectedValuesTable.getETableModel().getElement(selected[i]);
                    }
                    detachSelectedValues(Arrays.asList(selectedRows));
                }
            }
        });
        
        return scrollPane;
    }
    
    /**
     * Builds the lower tree table with a fresh root node and model. Table layout preferences are
     * kept under a "search-result-table" child of the window preferences.
     */
    private EScrollPane createSearchResultTreeTable(String tableKey)
    {
        if (tableKey == null)
        {
            tableKey = "table-feature-value-selector-search-result";
        }
        
        AXml preferenceXml = getPreferenceElement(true).create("search-result-table");
        AXml dialogXml = appSession.getDialogDefinitionXml();

        TableDef tableDef = new TableDef(dialogXml, tableKey, new LogErrorHandler(logger));
        
        rootNode = SearchResultNode.createRootNode();
        searchResultModel = new SearchResultTableModel(rootNode, tableDef);

        SearchResultDataProvider dataProvider = new SearchResultDataProvider();

        searchResultTable = new ETreeTable<SearchResultRow>(searchResultModel, dataProvider, preferenceXml);
        searchResultTable.setVerticalTreeHandleAlignment(SwingConstants.TOP);
        searchResultTable.setShowVerticalLines(false);
        searchResultTable.setCellStyler(dataProvider);
        EScrollPane scrollPane = new EScrollPane(searchResultTable);
        AppletUtil.removeVisualMargin(scrollPane);
        
        // Double-click attaches the single clicked row. Title rows are ignored by
        // attachSelectedValues.
        searchResultTable.setItemActionHandler(new ItemActionHandler<FeatureValueSelectorDialog.SearchResultRow>()
        {
            @Override
            public void handleDoubleClick(SearchResultRow row, int index)
            {
                attachSelectedValues(Collections.singleton(row));
            }
            
            @Override
            public void handleSelectionChanged(List<SearchResultRow> selectedRows)
            {
                // The Select button is enabled only while some row of the search tree is selected.
                selectFeatureValueAction.setEnabled(!selectedRows.isEmpty());
            }
        });
        
        return scrollPane;
    }
    
    /**
     * Attaches every selected search row, title rows being skipped by attachSelectedValues. It is
     * a field initializer, so it exists before init builds the toolbar.
     */
    private Action selectFeatureValueAction = new AbstractAction(ApplicationSession.getSession().getLocalizedString("feature-value-selector-select", new Object[0]))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            List<SearchResultRow> rows = getSelectedSearchResultRows();
            if (!rows.isEmpty())
            {
                attachSelectedValues(rows);
            }
        }
    };
    
    /**
     * Unwraps the selected tree nodes into their row objects, in the order the tree table returns
     * them.
     */
    private List<SearchResultRow> getSelectedSearchResultRows()
    {
        List<SearchResultRow> rows = new ArrayList<SearchResultRow>();
        List<TreeNode<SearchResultRow>> selectedNodes = searchResultTable.getSelectedElements();
        for (TreeNode<SearchResultRow> node : selectedNodes)
        {
            rows.add(node.getInfo());
        }
        return rows;
    }

    private JPanel createTableToolBarPanel()
    {
        // Starts disabled; the selection handler of the search tree enables it.
        selectFeatureValueAction.setEnabled(false);
        JButton selectButton = new JButton(selectFeatureValueAction);
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.add(selectButton);
        buttonPane.setMaximumSize(buttonPane.getPreferredSize());
        return buttonPane;
    }
    
    /**
     * Filter text and row limit fields. Every change to the filter text starts a new filter run
     * with the full text, unless filterDisabled is set.
     */
    private final class FilterPanel extends JPanel implements DocumentListener
    {
        private final JTextField filterTextField;
        private final JTextField rowLimitField;

        FilterPanel()
        {
            setLayout(new BoxLayout(FilterPanel.this, BoxLayout.X_AXIS));
            JLabel label = new JLabel(appSession.getLocalizedString("feature-value-selector-filter", new Object[0]));
            add(label);
            add(Box.createHorizontalStrut(3));     
            filterTextField = new JTextField(15);
            Dimension pref = filterTextField.getPreferredSize();
            filterTextField.setMaximumSize(new Dimension(300, pref.height));
            filterTextField.setBackground(getBackground());
            add(filterTextField);
            IntegerTextDocument document = new IntegerTextDocument(null);
            rowLimitField = new JTextField(document, String.valueOf(currentRowLimit), 5);
            rowLimitField.setMaximumSize(rowLimitField.getPreferredSize());
            rowLimitField.setBackground(getBackground());
            add(Box.createHorizontalStrut(20));
            label = new JLabel(appSession.getLocalizedString("feature-value-selector-limit", new Object[0]));
            add(label);
            add(Box.createHorizontalStrut(3));     
            add(rowLimitField);
            filterTextField.getDocument().addDocumentListener(this);
            rowLimitField.getDocument().addDocumentListener(new DocumentListener()
            {
                @Override
                public void removeUpdate(DocumentEvent e)
                {
                    update();
                }
                @Override
                public void insertUpdate(DocumentEvent e)
                {
                    update();
                }
                @Override
                public void changedUpdate(DocumentEvent e)
                {
                    update();
                }

                // Refilters only when the clamped limit really changed. For example, retyping
                // "100" over a limit of 100 does nothing.
                private void update()
                {
                    if (filterDisabled)
                    {
                        return;
                    }
                    int oldLimit = currentRowLimit;
                    updateCurrentRowLimit();
                    if (oldLimit != currentRowLimit)
                    {
                        filter();
                    }
                }
                
                // Clamps to 0..maxRowLimit, so "-5" becomes 0 and "20000" becomes 10000. Text that
                // does not parse, such as an empty field while editing, keeps the previous limit.
                private void updateCurrentRowLimit()
                {
                    try
                    {
                        int limit = Integer.parseInt(rowLimitField.getText());
                        currentRowLimit = Math.min(Math.max(0, limit), maxRowLimit);
                    } catch (NumberFormatException e)
                    {
                        // ignore
                    }
                }
            });
            rowLimitField.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                    // On leaving the field, the text is normalised to the clamped value, for
                    // example "20000" is rewritten as "10000". filterDisabled suppresses the
                    // document events of that rewrite, and filtering happens here only if the
                    // limit changed.
                    String text = rowLimitField.getText();
                    int oldLimit = currentRowLimit;
                    int newLimit = Math.min(Math.max(TypeConversion.toInteger(text.trim(), 0), 0), maxRowLimit);
                    String newText = String.valueOf(newLimit);
                    if (!newText.equals(text))
                    {
                        filterDisabled = true;
                        try
                        {
                            rowLimitField.setText(newText);
                        } finally
                        {
                            filterDisabled = false;
                        }
                    }
                    if (oldLimit != newLimit)
                    {
                        currentRowLimit = newLimit;
                        filter();
                    }
                }
            });
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            filter();
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            filter();
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            filter();
        }
        
        /**
         * All three document events of the filter field end here, each starting a run with the
         * current text.
         */
        private void filter()
        {
            if (!filterDisabled)
            {
                startFiltering(filterTextField.getText());
            }
        }
    };
    
    /**
     * Wraps the passed values in rows, sorts them by name with the locale collator and hands the
     * same list instance to the table model.
     */
    private void initSelectedValuesTableModel(Iterable<SelectedFeatureValue> selectedValues)
    {
        selectedValueRows = new ArrayList<SelectedValueRow>();
        for (SelectedFeatureValue selectedValue : selectedValues)
        {
            SelectedValueRow row = new SelectedValueRow(selectedValue);
            selectedValueRows.add(row);
        }
        
        Collections.sort(selectedValueRows, new Comparator<SelectedValueRow>()
        {
            @Override
            public int compare(SelectedValueRow o1, SelectedValueRow o2)
            {
                return o1.compareTo(o2, collator);
            }
        });
        
        selectedValuesTable.<SelectedValueRow>getETableModel().setElements(selectedValueRows);
    }
    
    private void initSearchResultTableModel()
    {
        startFiltering("");
    }
    
    /**
     * Fetched once per dialog and reused for every evaluation.
     */
    private AXml getSystemInfoXML()
    {
        if (systemSlotXml == null)
        {
            systemSlotXml = AbstractUIApplication.getInstance().getSystemInfoXML("system");
        }
        return systemSlotXml;
    }

    /**
     * Binds the row xml as the "" slot and the system info as "system", then evaluates the parsed
     * expression. On any exception it logs, with unparsedExpr only used in the message, and
     * returns the string "evalerror" as the cell value.
     */
    private Object evaluateExpression(AXml xml, Expr expr, Object unparsedExpr)
    {
        exprEvaluator.putXml("", xml);
        exprEvaluator.putXml("system", getSystemInfoXML());
        String result = null;
        try
        {
            return exprEvaluator.evalExpr(expr);
        } catch (Exception e)
        {
            logger.log(Level.FINE, "Evaluation error", e);
            logger.warning("Error when evaluating expr '" + unparsedExpr + "': " + e);
            result = "evalerror";
        }
        return result;
    }

    /**
     * Data and style for the upper table. A formula column takes precedence over a source column,
     * and a source column reads the path from the row's xml copy.
     */
    private final class SelectedValuesDataProvider extends ColumnDataProvider implements CellStyler
    {
        @Override
        @SuppressWarnings("cast")
        public Object getValue(Object element, ColumnDef column)
        {
            if (element == null)
            {
                return null;
            }
            SelectedValueRow row = (SelectedValueRow)element;
            if (DialogDefUtil.getExpr(column) != null)
            {
                return evaluateExpression(((SelectedValueRow)element).xml, DialogDefUtil.getExpr(column), column.formula.getValue());

            } else if (column.source.getValue() != null && ((String)column.source.getValue()).length() > 0)
            {
                return row.xml.getObject(((String)column.source.getValue()));
            }

            return null;
        }
        
        /**
         * Only a TriState written to the column keyed "selected" changes the row. Any other edit
         * is ignored.
         */
        @Override
        public void setValue(Object value, Object element, ColumnDef column)
        {
            if (!(element instanceof SelectedValueRow))
            {
                return;
            }
            if (value instanceof MultiStateCheckBox.TriState)
            {
                if ("selected".equals(column.key.getValue()))
                {
                    MultiStateCheckBox.TriState newState = (MultiStateCheckBox.TriState) value;
                    SelectedValueRow row = (SelectedValueRow) element;
                    row.setSelectedState(newState);
                }
            }
        }

        /**
         * Rows deleted for all are drawn in light grey, so detached values stay visible but read
         * as removed.
         */
        @Override
        public void style(StyledCell cell, Object element, ColumnDef column, Object value, boolean isSelected, int rowIndex)
        {
            if (element == null)
            {
                return;
            }
            SelectedValueRow row = (SelectedValueRow) element;
            if (row.deletedState == State.ALL)
            {
                cell.setForeground(Color.LIGHT_GRAY);
            }
        }
    }
    
    /**
     * Read-only data and style for the search tree: setValue ignores edits, title rows show only
     * their title in the "name" column, and other rows use formula or source columns like the
     * upper table.
     */
    private final class SearchResultDataProvider extends ColumnDataProvider implements CellStyler
    {
        private final Color FG_TITLE_COLOR = new Color(100, 100, 100);
        private final Border TITLE_CELL_BORDER1 = BorderFactory.createMatteBorder(0, 0, 1, 0, FG_TITLE_COLOR);
        /**
         * Title rows are underlined. The tree column gets one extra pixel of empty space below
         * before its line.
         */
        private final Border TITLE_CELL_BORDER2 = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0), BorderFactory.createMatteBorder(0, 0, 1, 0, FG_TITLE_COLOR));

        @Override
        @SuppressWarnings("cast")
        public Object getValue(Object nodeObject, ColumnDef column)
        {
            if (nodeObject == null)
            {
                return null;
            }
            SearchResultNode node = cast(nodeObject);
            SearchResultRow row = (SearchResultRow) node.getInfo();
            if (row == null)
            {
                logger.log(Level.WARNING, "Table element is null for node at path " + node.getPath(), new Throwable());
                return null;
            }
            // The root and title checks come after the null check on the row, because the root row
            // has null xml and a title row only a placeholder.
            if (node.isRootNode())
            {
                return null;
            }
            if (node.isTitleNode())
            {
                if ("name".equals(column.key.getValue()))
                {
                    return node.getTitle();
                }
                return null;
            }
            if (DialogDefUtil.getExpr(column) != null)
            {
                return evaluateExpression(row.xml, DialogDefUtil.getExpr(column), column.formula.getValue());

            } else if (column.source.getValue() != null && ((String)column.source.getValue()).length() > 0)
            {
                return row.xml.getObject(((String)column.source.getValue()));
            }

            return null;
        }
        
        @Override
        public void setValue(Object value, Object element, ColumnDef column)
        {
        }

        @SuppressWarnings("unchecked")
        private SearchResultNode cast(Object nodeObject)
        {
            return (SearchResultNode)nodeObject;
        }

        /**
         * Title nodes are drawn in the title grey with the underline border, choosing the inset
         * variant for the tree column.
         */
        @Override
        public void style(StyledCell cell, Object element, ColumnDef column, Object value, boolean isSelected, int rowIndex)
        {
            if (element == null)
            {
                return;
            }
            SearchResultNode node = cast(element);
            if (node.isTitleNode())
            {
                cell.setForeground(FG_TITLE_COLOR);
                if (column.isTree.getValue())
                {
                    cell.setBorder(TITLE_CELL_BORDER2);
                } else
                {
                    cell.setBorder(TITLE_CELL_BORDER1);
                }
            }
        }
    }
    
    /**
     * OK stores the result before closing. Since result is then available, any FilterJob still
     * scheduled stops at its next step.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        Object eventSource = event.getSource();

        if (eventSource == buttonCancel)
        {
            cancel();

        } else if (eventSource == buttonOK)
        {
            setResult();
            buttonOK.requestFocusInWindow();
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
            close();
        }
    }
    
    /**
     * Converts the working rows into result objects. A row attached in this dialog and then
     * unchecked is left out. An existing row that was unchecked is returned with deleted ALL, and
     * an untouched partly selected row keeps its original flags.
     */
    private void setResult()
    {
        List<SelectedFeatureValue> result = new ArrayList<SelectedFeatureValue>(selectedValueRows.size());
        for (SelectedValueRow row : selectedValueRows)
        {
            if (row.isNewRow && row.deletedState == State.ALL)
            {
                continue;
            }
            SelectedFeatureValue value = new SelectedFeatureValue(row.featureValue);
            value.newState = row.newState;
            value.deletedState = row.deletedState;
            value.assignedState = row.assignedState;
            result.add(value);
        }
        
        this.result.setObject(result);
    }

    /**
     * Marks each row as deleted for all without removing it, then lets the model refresh the view.
     */
    private void detachSelectedValues(Collection<SelectedValueRow> rows)
    {
        for (SelectedValueRow row : rows)
        {
            row.delete();
        }
        selectedValuesTable.<SelectedValueRow>getETableModel().elementsChanged();
    }

    /**
     * Adds values from search rows, skipping title rows. An already listed value is reset to fully
     * selected only if it was deleted or not assigned to all. The list is resorted and reset only
     * when something changed, so reattaching a selected value leaves the table untouched.
     */
    private void attachSelectedValues(Collection<SearchResultRow> rows)
    {
        boolean mustRebuild = false;
        List<SelectedValueRow> newRows = new ArrayList<SelectedValueRow>(rows.size());
        for (SearchResultRow row : rows)
        {
            FeatureValue featureValue = row.featureValue;
            if (featureValue == null)
            {
                // title rows carry no value
                continue;
            }
            SelectedValueRow newRow = findSelectedValueRow(featureValue);
            if (newRow == null)
            {
                newRow = new SelectedValueRow(featureValue);
                newRows.add(newRow);
                mustRebuild = true;
            } else
            {
                if (newRow.deletedState != State.NONE || newRow.assignedState != State.ALL)
                {
                    newRow.assignToAll();
                    mustRebuild = true;
                }
            }
        }
        if (mustRebuild)
        {
            selectedValueRows.addAll(newRows);
            Collections.sort(selectedValueRows, new Comparator<SelectedValueRow>()
            {
                @Override
                public int compare(SelectedValueRow o1, SelectedValueRow o2)
                {
                    return o1.compareTo(o2, collator);
                }
            });
            selectedValuesTable.<SelectedValueRow>getETableModel().setElements(selectedValueRows);
        }
    }
    
    /**
     * Linear search by FeatureValue.isEqual over the working list. It returns null when the value
     * is not listed yet.
     */
    private SelectedValueRow findSelectedValueRow(FeatureValue featureValue)
    {
        for (SelectedValueRow row : selectedValueRows)
        {
            if (row.featureValue.isEqual(featureValue))
            {
                return row;
            }
        }
        return null;
    }

    /**
     * Makes the tables drag sources and drop targets for each other. Drops are handled on the
     * table as a whole, not on a parent element.
     */
    private void installDndSupport()
    {
        ETableDnDSupport dndSupport = new ETableDnDSupport(getAppWindow(), selectedValuesTable, selectedValuesTableScrollPane.getViewport(), new SelectedValuesTableDndDef());
        ETreeTableDnDSupport dndSupport2 = new ETreeTableDnDSupport(getAppWindow(), searchResultTable, searchResultTableScrollPane.getViewport(), new SearchResultTableDndDef());
        dndSupport.setHandleDropAtParentEnabled(false);
        dndSupport2.setHandleDropAtParentEnabled(false);
        dndSupport.install();
        dndSupport2.install();
    }
    
    private final class SelectedValuesTableDndDef implements ETableDnDDef
    {
        /**
         * Dragging from the upper table is allowed when at least one selected row is not deleted
         * for all. Rows that are all greyed cannot be dragged.
         */
        @Override
        public DragMode getDragMode(Object[] selectedElements)
        {
            for (Object element : selectedElements)
            {
                if (((SelectedValueRow) element).deletedState != State.ALL)
                {
                    return DragMode.MULTI;
                }
            }
            return DragMode.NONE;
        }
        
        @Override
        public DropMode getDropMode(Transferable transferable)
        {
            // A drop from the search tree is accepted only if the first dragged row's value
            // belongs to this feature. Title nodes never reach here because their drag is refused.
            List<SearchResultRow> draggedRows = getDraggedSearchResultRows(transferable);
            if (draggedRows.isEmpty())
            {
                return DropMode.None;
            }
            if (draggedRows.get(0).featureValue.getFeature().equals(feature.getKey()))
            {
                return DropMode.ON_TABLE;
            } else
            {
                return DropMode.None;
            }
        }
        
        /**
         * Extracts the row objects from tree-table transfer data. A missing flavor, unexpected
         * payload or IO failure yields an empty list.
         */
        private List<SearchResultRow> getDraggedSearchResultRows(Transferable transferable)
        {
            ArrayList<SearchResultRow> result = new ArrayList<FeatureValueSelectorDialog.SearchResultRow>();
            try
            {
                if (!transferable.isDataFlavorSupported(ETreeTable.ETREETABLE_FLAVOR))
                {
                    return result;
                }
                Object plainData = transferable.getTransferData(ETreeTable.ETREETABLE_FLAVOR);
                if (!(plainData instanceof ETreeTableDnDSupport.ETreeTableTransferData))
                {
                    return result;
                }
                ETreeTableDnDSupport.ETreeTableTransferData data = (ETreeTableDnDSupport.ETreeTableTransferData) plainData;
                for (Object el : data.transferredElements)
                {
                    if (el instanceof SearchResultNode)
                    {
                        result.add(((SearchResultNode) el).getInfo());
                    }
                }
            } catch (UnsupportedFlavorException e)
            {
                // unexpected since we check the flavor support
            } catch (IOException e)
            {
                logger.log(Level.WARNING, "cannot extract data from transferable", e);
            }
            return result;
        }
        
        @Override
        public boolean handleDropOnElement(Transferable transferable, int targetRow, int action, int modifiers)
        {
            return false;
        }
        
        /**
         * A drop onto the upper table attaches the dragged values and reports the drop as handled.
         */
        @Override
        public boolean handleDropOnTable(Transferable transferable, int action, int modifiers)
        {
            List<SearchResultRow> draggedRows = getDraggedSearchResultRows(transferable);
            attachSelectedValues(draggedRows);
            return true;
        }

        @Override
        public boolean handleInsert(Transferable transferable, int targetIndex, int action, int modifiers)
        {
            return false;
        }
    }
    
    /**
     * Drag rules for the search tree. Values can be dragged out unless any title node is selected,
     * and dropping upper-table rows here detaches them.
     */
    private final class SearchResultTableDndDef implements ETableDnDDef
    {

        @Override
        public DragMode getDragMode(Object[] selectedElements)
        {
            if (selectedElements.length == 0)
            {
                return DragMode.NONE;
            }
            for (Object o : selectedElements)
            {
                if (((SearchResultNode) o).isTitleNode())
                {
                    return DragMode.NONE;
                }
            }
            return DragMode.MULTI;
        }

        @Override
        public DropMode getDropMode(Transferable transferable)
        {
            // Accepts a drop only when the transfer carries at least one row of the upper table.
            List<SelectedValueRow> draggedRows = getDraggedSelectedValueRows(transferable);
            return draggedRows.isEmpty() ? DropMode.None : DropMode.ON_TABLE;
        }

        /**
         * Extracts upper-table rows from the transfer data. Any other payload, a missing flavor or
         * an IO failure gives an empty list.
         */
        private List<SelectedValueRow> getDraggedSelectedValueRows(Transferable transferable)
        {
            ArrayList<SelectedValueRow> result = new ArrayList<FeatureValueSelectorDialog.SelectedValueRow>();
            try
            {
                if (!transferable.isDataFlavorSupported(ETable.ETABLE_FLAVOR))
                {
                    return result;
                }
                Object plainData = transferable.getTransferData(ETable.ETABLE_FLAVOR);
                if (!(plainData instanceof ETableDnDSupport.ETableTransferData))
                {
                    return result;
                }
                ETableDnDSupport.ETableTransferData data = (ETableDnDSupport.ETableTransferData) plainData;
                for (Object el : data.transferredElements)
                {
                    if (el instanceof SelectedValueRow)
                    {
                        result.add((SelectedValueRow) el);
                    }
                }
            } catch (UnsupportedFlavorException e)
            {
                // unexpected since we check the flavor support
            } catch (IOException e)
            {
                logger.log(Level.WARNING, "cannot extract data from transferable", e);
            }
            return result;
        }

        @Override
        public boolean handleDropOnTable(Transferable transferable, int action, int modifiers)
        {
            List<SelectedValueRow> draggedRows = getDraggedSelectedValueRows(transferable);
            if (draggedRows.isEmpty())
            {
                return false;
            }
            detachSelectedValues(draggedRows);
            return true;
        }

        @Override
        public boolean handleDropOnElement(Transferable transferable, int targetRow, int action, int modifiers)
        {
            return false;
        }

        @Override
        public boolean handleInsert(Transferable transferable, int targetIndex, int action, int modifiers)
        {
            return false;
        }
    }
    
    /**
     * Tree node around a SearchResultRow. Title nodes and value nodes are siblings, with a
     * relation's values placed after their title node, not beneath it.
     */
    protected static final class SearchResultNode extends DefaultTreeNode<SearchResultRow>
    {
        public SearchResultNode(SearchResultRow row)
        {
            super(row);
        }

        public static SearchResultNode createRootNode()
        {
            return new SearchResultNode(rootResultRow);
        }

        public static SearchResultNode createTitleNode(SearchResultNode parentNode, RelDef relDef)
        {
            SearchResultRow row = SearchResultRow.createTitleRow(parentNode.getInfo(), relDef);
            return new SearchResultNode(row);
        }
        
        /**
         * Title nodes are always leaves and the root never is. A value node is a leaf only when
         * its row has no relations and no children are loaded.
         */
        @Override
        public boolean isLeaf()
        {
            return isTitleNode() || (getParent() != null && !getInfo().hasRelations && getChildCount() == 0);
        }
        
        @Override
        public String toString()
        {
            return getInfo() != null ? getInfo().toString() : "root";
        }

        public boolean isTitleNode()
        {
            return getInfo().isTitleRow();
        }
        
        public boolean isRootNode()
        {
            return getParent() == null;
        }

        public String getTitle()
        {
            return getInfo().getTitle();
        }
    }

    /**
     * Tree model that loads a node's relation children on demand and hands them to the tree table.
     */
    protected final class SearchResultTableModel extends ETreeTableModel<SearchResultRow>
    {
        public SearchResultTableModel(SearchResultNode root, TableDef tableDef)
        {
            super(root, tableDef);
        }

        /**
         * Children are fetched once: a node that already has children is left alone. For each
         * relation definition in sorted order that yields values, a title node is added followed
         * by its values sorted by name. For example, value A with a child relation "parts" holding
         * C and B gives [parts, B, C].
         */
        @Override
        public void queryChildren(TreeNode<SearchResultRow> nd, boolean recursive, boolean isRefresh)
        {
            SearchResultNode parentNode = cast(nd);
            if (parentNode.getChildCount() > 0)
            {
                // children already fetched
                return;
            }
            SearchResultRow parentRow = parentNode.getInfo();
            FeatureValue featureValue = parentRow.featureValue;
            List<SearchResultNode> childNodes = new ArrayList<SearchResultNode>();
            List<FeatureValueRel> rels = cachedTables.getFeatureUtil().getChildAndParentRels(featureValue);
            List<FeatureValue> childFeatureValues = new ArrayList<FeatureValue>(50);
            for (RelDef relDef : relationDefinitions)
            {
                childFeatureValues.clear();
                getChildFeatureValues(childFeatureValues, featureValue, relDef, rels);
                if (!childFeatureValues.isEmpty())
                {
                    if (childFeatureValues.size() > 1)
                    {
                        Collections.sort(childFeatureValues, FeatureValue.COMPARATOR_BY_NAME);
                    }
                    SearchResultNode childNode = SearchResultNode.createTitleNode(parentNode, relDef);
                    childNodes.add(childNode);
                    for (FeatureValue childValue : childFeatureValues)
                    {
                        // The relation part goes into the child key, so the same value under two
                        // relation groups gets two distinct keys.
                        SearchResultRow childRow = createSearchResultRow(parentRow, relDef, childValue);
                        childNode = new SearchResultNode(childRow);
                        childNodes.add(childNode);
                    }
                }
            }

            searchResultTable.setChildren(parentNode, childNodes, true);
        }

        /**
         * Relation direction is taken from whether featureValue is the parent key of the relation.
         * Only hierarchical relations of the definition's type and direction count, and values
         * that the cache does not resolve are skipped.
         */
        private void getChildFeatureValues(List<FeatureValue> result, FeatureValue featureValue, RelDef relDef, List<FeatureValueRel> rels)
        {
            String type = relDef.relDef.getType();
            for (FeatureValueRel rel : rels)
            {
                if (rel.isHierarchical())
                {
                    boolean isChildRel = rel.getParentValueKey().equals(featureValue.getValueKey());
                    if ((isChildRel == relDef.isChildRel) && type.equals(rel.getType()))
                    {
                        FeatureValue value = isChildRel ? cachedTables.getEntry(FeatureValue.newPk(rel.getChildFeature(), rel.getChildValueKey())) : cachedTables.getEntry(FeatureValue.newPk(rel.getParentFeature(), rel.getParentValueKey()));
                        if (value != null)
                        {
                            result.add(value);
                        }
                    }
                }
            }
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public SearchResultNode cast(Object node)
        {
            return (SearchResultNode)node;
        }
    }
    
    /**
     * Collects hierarchical child definitions first, then parent ones, and sorts them by their
     * sort value. Collections.sort is stable, so equal entries keep this order as well as the tie
     * rule in RelDef.compareTo.
     */
    private List<RelDef> getSortedChildAndParentRelationDefinitions()
    {
        List<RelDef> result = new ArrayList<RelDef>();
        for (FeatureValueRelDef rel : cachedTables.getFeatureUtil().getChildRelDefs(feature.getKey()))
        {
            if (rel.isHierarchical())
            {
                result.add(new RelDef(rel, true));
            }
        }
        for (FeatureValueRelDef rel : cachedTables.getFeatureUtil().getParentRelDefs(feature.getKey()))
        {
            if (rel.isHierarchical())
            {
                result.add(new RelDef(rel, false));
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * One relation definition seen from one direction, so the same definition can appear once as a
     * child and once as a parent relation.
     */
    private final static class RelDef implements Comparable<RelDef>
    {
        public final FeatureValueRelDef relDef;
        public final boolean isChildRel;
        private final String keyPart;

        RelDef(FeatureValueRelDef relDef, boolean isChildRel)
        {
            this.relDef = relDef;
            this.isChildRel = isChildRel;
            // Direction prefix plus type, for example "c-" plus the type for a child relation,
            // used in node keys so both directions of one type stay distinct.
            keyPart = (isChildRel ? "c-" : "p-") + relDef.getType();
        }

        public String getTitle()
        {
            return isChildRel ? relDef.getChildRelName() : relDef.getParentRelName();
        }
        
        public String getKeyPart()
        {
            return keyPart;
        }

        /**
         * Orders by the sort value of the relevant direction, lower first, so 1 comes before 2.
         * When the values tie, a child relation comes before a parent relation.
         */
        @Override
        public int compareTo(RelDef o)
        {
            boolean isChildRel2 = o.isChildRel;
            int sorting1 = isChildRel ? relDef.getChildSort() : relDef.getParentSort();
            int sorting2 = isChildRel2 ? o.relDef.getChildSort() : o.relDef.getParentSort();
            if (sorting1 != sorting2)
            {
                return sorting1 - sorting2;
            } else if (isChildRel2 && !isChildRel)
            {
                return -1;
            } else if (isChildRel && !isChildRel2)
            {
                return 1;
            } else
            {
                return 0;
            }
        }
    }


    /**
     * Runs the new job at once when none is active. Otherwise it becomes the waiting job,
     * replacing any earlier waiting one. For example, typing "a", "ab", "abc" quickly runs "a",
     * drops "ab" and runs "abc" next.
     */
    private void startFiltering(String filterText)
    {
        FilterJob filterJob = new FilterJob(filterText);
        if (activeFilterJob != null)
        {
            waitingFilterJob = filterJob;
        } else
        {
            activeFilterJob = filterJob;
            filterJob.start();
        }
    }
    
    /**
     * Match buffer of the running job. It is grown at start when the limit exceeds its length and
     * cleared after each run.
     */
    private static FeatureValue[] visibleFeatures = new FeatureValue[100];

    /**
     * Filters the feature's values on the event thread in slices, rescheduling itself with
     * invokeLater between slices so the UI stays responsive.
     */
    private final class FilterJob implements Runnable
    {
        private final String filterText;
        private boolean isStarted;
        private int currentRowLimit;
        private Iterator<FeatureValue> iter;
        private int visibleRowCount;
        private int invokationCount;
        private long startTime;

        FilterJob(String filterText)
        {
            // Lower-cased once for case-insensitive matching. Empty text becomes null, which
            // matches every value.
            this.filterText = filterText.length() > 0 ? filterText.toLowerCase() : null;
        }
        
        void start()
        {
            startTime = System.currentTimeMillis();
            isStarted = true;
            // The limit is taken when the job starts, so editing the limit during a run affects
            // only the next run.
            currentRowLimit = FeatureValueSelectorDialog.this.currentRowLimit;
            if (visibleFeatures.length < currentRowLimit)
            {
                visibleFeatures = new FeatureValue[currentRowLimit];
            }
            iter = cachedTables.getFeatureUtil().getValuesByFeatureKey(feature.getKey()).iterator();
            run();
        }
        
        @Override
        public void run()
        {
            // Stops quietly once OK has set the result or the dialog is closed or closing.
            if (result.isObjectAvailable() || isClosed() || isClosing())
            {
                // dialog has been closed in the meantime
                return;
            }
            invokationCount++;
            boolean hasMoreRows = filterNextRows();
            if (!hasMoreRows)
            {
                filterFinished();
            } else
            {
                SwingUtilities.invokeLater(this);
            }
        }

        /**
         * Promotes the waiting job before rebuilding the tree, then clears the buffer. The next
         * job is started later from the event queue, and its isStarted flag prevents a second
         * start.
         */
        private void filterFinished()
        {
            iter = null;
            if (result.isObjectAvailable() || isClosed() || isClosing())
            {
                // dialog has been closed in the meantime
                return;
            }
            if (logger.isLoggable(Level.INFO))
            {
                logger.info("filter finished in " + (System.currentTimeMillis() - startTime) + " ms and " + invokationCount + " invokations: #visible rows=" + visibleRowCount);
            }
            activeFilterJob = waitingFilterJob;
            waitingFilterJob = null;
            
            updateDataModel();

            Arrays.fill(visibleFeatures, null);

            if (activeFilterJob != null)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (activeFilterJob != null && !activeFilterJob.isStarted)
                        {
                            activeFilterJob.start();
                        }
                    }
                });
            }
        }

        /**
         * Scans up to 10000 values per slice. It returns false when the iterator is exhausted or
         * the limit is reached: with limit 100, the run ends as soon as 100 matches are collected,
         * even if more values remain. A limit of 0 yields an empty list.
         */
        private boolean filterNextRows()
        {
            if (!iter.hasNext())
            {
                return false;
            }
            int timeSliceRowCount = 10000;
            for (int i = 0; i < timeSliceRowCount && iter.hasNext(); i++)
            {
                if (visibleRowCount >= currentRowLimit)
                {
                    return false;
                }
                FeatureValue record = iter.next();
                if (filterText == null || filter(record))
                {
                    visibleFeatures[visibleRowCount++] = record;
                }
            }
            return iter.hasNext();
        }
        
        /**
         * Case-insensitive substring match on the name, when present, or on the value key. For
         * example "ab" matches a value named "Tab" and one keyed "AB1".
         */
        private boolean filter(FeatureValue record)
        {
            String name = record.getName();
            if (name != null && name.toLowerCase().contains(filterText))
            {
                return true;
            }
            return record.getValueKey().toLowerCase().contains(filterText);
        }
        
        /**
         * Sorts the matches by name and builds first-level nodes under a temporary root. It then
         * replaces the children of the model's root in one call, their keys deriving from the
         * shared root row.
         */
        void updateDataModel()
        {
            if (visibleRowCount > 1)
            {
                Arrays.sort(visibleFeatures, 0, visibleRowCount, FeatureValue.COMPARATOR_BY_NAME);
            }
            SearchResultNode root = new SearchResultNode(rootResultRow);
            for (int i = 0; i < visibleRowCount; i++)
            {
                SearchResultRow row = createSearchResultRow(rootResultRow, visibleFeatures[i]);
                SearchResultNode node = new SearchResultNode(row);
                root.addChild(node);
            }
            searchResultTable.setChildren((SearchResultNode) searchResultModel.getRoot(), root.getChildren(), true);
        }
    }

    
    @Override
    protected void cleanupOnClose()
    {
        // Clears the evaluator on close, including slots added through putSlot.
        exprEvaluator.clear();
    }
    
    @Override
    protected void savePreferences(AXml windowPrefXml, AXml instancePrefXml)
    {
        // Stores the divider position under the attribute that init reads when restoring it.
        instancePrefXml.setAttr("split-pane-divider", splitPane.getDividerLocation());
    }
}
