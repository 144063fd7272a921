package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.misc.GenericTransferable;
import com.evtator.client.uisupport.util.RestoreManager;
import com.evtator.client.uisupport.xmleditor2.Align;
import com.evtator.client.uisupport.xmleditor2.Constraints;
import com.evtator.client.uisupport.xmleditor2.FilterSet;
import com.evtator.client.uisupport.xmleditor2.Style;
import com.evtator.client.uisupport.xmleditor2.StyleDef;
import com.evtator.client.uisupport.xmleditor2.WeightedBoxLayout;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.XMLSorter;
import com.evtator.support.xml.XmlIterator;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * Instantiates XMLDialogPart for each element of a group.
 * <pre>
 * &lt;xe:foreach key="..." align="..."&gt;
 *   &lt;xe:row-filters&gt;
 *     &lt;xe:filter .../&gt;
 *   &lt;/xe:row-filters&gt;
 * &lt;/xe:foreach&gt;
 * </pre>
 */
public final class ForEachWidget extends AbstractContainerWidget {

    /** Orientation of the forEach row. */
    private Align rowAlign;

    /** Name of the XML element representing a row. */
    private String rowElementName;

    private InsertButtonWidget insertButton;

    /** Flag to prevent reacting to a add/remove triggered internally by this foreach row. */
    private boolean appendOrDeleteRowActive;

    /** The list of keys that identify rows of this foreach. (<code>null</code> if not set) */
    private String[] identifyRowsByKeys;

    /** <code>true</code> to hide this foreach if referencing multi-value element. */
    private boolean hideForMultivalue;

    /** The row filter set, or <code>null</code> if no filter found. */
    private FilterSet rowFilters;

    /** Flag to show an empty row for entering a new row. */
    private boolean showEmptyRow;

    /** <code>true</code> to show the button to create a new row. */
    private boolean showNewButton;

    /** Max number allowed of rows. */
    private int maxOccurs;

    /** Sorting definition. */
    private AXml[] sorts;

    /** Generator to get the list of contents. */
    private AXml generatorXml;

    /** The row factory for this foreach. */
    private ForEachWidget.RowFactory rowFactory;

    /** Flag to sort new rows. If false, new row is always appended at bottom. */
    private boolean forceSortingOfNewRows;

    /** Keeps track if editing was stopped before adding rows. */
    private boolean wasEditingStopped;

    /** Columns that are relevant for the sorting of rows. Must reference a unique identifying xml element here.
     * Only used if at least one move or drag widget exists. */
    private ArrayList<String> sorterKeys;

    /** The flag if a move or drag widget exists and their are sorting keys defined that do not reference a unique identifying xml element.
     * If true, we do not allow to change the sorting of the rows due to the inappropriate sorter. */
    private boolean existInappropriateSorterForReorder;

	/** Number of enclosing foreach widgets defined by the same widget XML. */
	private int numberOfSameParentForeach = 0;

    /**
     * Constructor.
     * @param widgetXml the widget XML
     * @param xmlEditor not <code>null</code>
     * @param dialogPart can be <code>null</code>
     * @param model the widget model
     */
    public ForEachWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super("foreach", widgetXml, xmlEditor, dialogPart, model);
        rowFactory = new RowFactory<AXml>() {
            @Override
            public AXml[] createNewRow(WidgetModel model) {
                AXml[] sourceXmls = model.getSourceXmls();
                if (sourceXmls == null || sourceXmls.length == 0) {
                    throw new IllegalStateException("No source XML documents");
                }
                // Without a source key the row prototype gets a placeholder element name so that
                // createElement has a name.
                String elementName = (rowElementName == null || rowElementName.isEmpty()) ? "dummy" : rowElementName;
                AXml[] result = new AXml[sourceXmls.length];
                AXml rowPrototype = AXml.createElement(elementName);
                // Init items are applied once to a prototype, which is then deep-copied for each
                // source so rows of different sources do not share nodes.
                ForEachWidget.this.xmlEditor.applyInitItems(rowPrototype, ForEachWidget.this.widgetXml);
                for (int i = 0; i < sourceXmls.length; i++) {
                    result[i] = rowPrototype.cloneMutableDeep();
                }
                return result;
            }
            @Override
            public AXml rowToXml(AXml row) {
                return row;
            }
        };
        align = Align.parse(widgetXml.getAttr("align", "down"));
        maxOccurs = widgetXml.getAttrInt("max-occurs", Integer.MAX_VALUE);

        forceSortingOfNewRows = widgetXml.getAttrBoolean("sort-new-rows", false);

        rowElementName = this.model.getSourceKey();
        if (rowElementName == null) {
            rowElementName = "";
        }
        // Only the last path segment is kept as the row element name; for example "a.b.row" gives
        // "row". A dot at index 0 is left in place.
        int ii = rowElementName.lastIndexOf('.');
        if (ii > 0) {
            rowElementName = rowElementName.substring(ii + 1);
        }

        // create collection key items
        int n = widgetXml.count("xe:identify-children-by");
        if (n > 0) {
            identifyRowsByKeys = new String[n];
            AXml nd = widgetXml.find("xe:identify-children-by");
            int i = 0;
            while (nd != null) {
                identifyRowsByKeys[i] = nd.getEx("@key");
                nd = nd.findNext();
                ++i;
            }
        }

        int s = widgetXml.count("xe:sort");
        sorts = new AXml[s];
        XmlIterator<AXml> cIt = widgetXml.findAll("xe:sort");
        for (int i = 0; i < s; ++i) {
            sorts[i] = cIt.next();
            if (logger.isLoggable(Level.FINER)) { logger.finer("Found sort: " + sorts[i]); }
        }

        hideForMultivalue = widgetXml.getAttrBoolean("hide-for-multivalue", false);
        showEmptyRow = widgetXml.getAttrBoolean("show-empty-row", false);

		rowFilters = WidgetModel.getFilterSet(xmlEditor, widgetXml, "xe:row-filters", "xe:filter", true);

        generatorXml = widgetXml.find("xe:generator");

        // check if existing sorting criteria is unique
        if ((hasMovePrevOrNextWidgets() || hasDragRowWidgets()) && widgetXml.find("xe:sort") != null) {
            sorterKeys = new ArrayList<>();
            int count = 0;
            for (AXml sorterXml : widgetXml.findAll("xe:sort")) {
                String sorterKey = sorterXml.getAttr("key");
                if (sorterKey != null) {
                    sorterKeys.add(sorterKey);
                }
                ++count;
            }
            if (sorterKeys.size() != count) {
                existInappropriateSorterForReorder = true;
                logger.warning("Reordering of rows not possible. There are sort criteria which are not defined by a unique key (but by an expression).");
            } else { // each sort criteria has a key and we support reordering of rows
                // With all sort criteria keyed, new rows are sorted too, so a dragged or moved row
                // keeps its place after the rows are rebuilt.
                this.forceSortingOfNewRows = true;
            }
        }
    }

    @Override
    protected void createComponents() {
        if (widgetXml.getAttr("row-align") != null) {
            rowAlign = Align.parse(widgetXml.getAttr("row-align"));
        } else {
            // Rows run across the foreach direction: a downward foreach lays out each row to the
            // right, any other direction lays rows out downward.
            rowAlign = align == Align.DOWN ? Align.RIGHT : Align.DOWN;
        }
        // Headless editors need rowAlign for row widgets but no Swing component.
        if (xmlEditor.isHeadless()) {
            return;
        }
        // Drag-and-drop needs a single source and keyed sorting, because the drop rewrites sort
        // values or moves elements in one document.
        if (hasDragRowWidgets() && !existInappropriateSorterForReorder && model.getSourceXmls().length == 1) {
            component = new ForEachDnDPanel();
        } else {
            component = new TransparentPanel();
        }
        WeightedBoxLayout layout = new WeightedBoxLayout(getDebugName(), component, align, gap.intValue());
        component.setLayout(layout);
        if (style.backgroundColor != null) {
            component.setBackground(style.backgroundColor);
        }
        applyBorderStyles(component);
    }

    @Override
    protected boolean checkCreateConditions() {
        // create_conditions
        return !model.isMultiSource() || !hideForMultivalue;
    }

    @Override
    protected boolean allowsChildWidgets() {
        return !model.isMultiSource() || !hideForMultivalue;
    }

    @Override
    protected boolean forceUpdateContentWhenSourceChanges() {
        return false;
    }

    @Override
    protected void createChildWidgets(XMLDialogPart dialogPart) {
        // Several sources without identifying keys cannot be merged row by row, so only a
        // multi-value label is shown, or nothing if hide-for-multivalue is set.
        if (model.isMultiSource() && identifyRowsByKeys == null) {
            if (!hideForMultivalue) {
                AXml dummy = AXml.createElement("dummy");
                AXml label = dummy.create("xe:label");
                label.setAttr("value", xmlEditor.MULTIVALUE_TEXT);
                xmlEditor.createChildWidgets(this, dummy, dialogPart);
            }
            return;
        }

        // A generator supplies rows itself, so no new button is shown in that case.
        showNewButton = generatorXml == null && widgetXml.getAttrBoolean("new-button", true);

        List<AXml[]> rowList = getRowContents();

        int nSortColumns = sorts.length;
        if (rowList.size() > 0 && nSortColumns > 0) {
            List<AXml> sortRowList = new ArrayList<>();
            List<AXml[]> newRows = new ArrayList<>();
            Map<AXml,AXml[]> sortToList = new HashMap<>();
            Map<String, XMLEditorExprEvaluator.ExprWrapper > wrappers = new HashMap<>();
            XMLSorter sorter = new XMLSorter(nSortColumns, xmlEditor.getLocale());
            int exprCount = 0;
            for (AXml sortXml : sorts) {
                Object expression = sortXml.getAttrObject("expression");
                String key = null;
                if (expression != null && expression instanceof XMLEditorExprEvaluator.ExprWrapper) {
                    // Expression sort columns get generated keys such as "_expression0",
                    // "_expression1" and are read as attributes "@_expression0" on each row.
                    key = "_expression" + exprCount++;
                    wrappers.put(key, (XMLEditorExprEvaluator.ExprWrapper) expression);
                    key = "@" + key;
                } else {
                    key = sortXml.getEx("@key");
                }
                boolean ascending = sortXml.getBoolean("@ascending", true);
                Class<?> dataType = XMLSorter.getDataTypeClass(sortXml.get("@data-type", "string"));
                sorter.addSortColumn(key, dataType, ascending);
            }
            AXml[] prevDefaultSlot = xmlEditor.getSlot("");
            for (AXml[] r : rowList) {
                AXml rowXml = r[0];
                // New rows are kept out of sorting unless sort-new-rows is set or reordering
                // forced it, and are appended after the sorted rows in their original order.
                if (rowXml == null || (!forceSortingOfNewRows && DXml.isNew(rowXml))) {
                    newRows.add(r);
                } else {
                    sortRowList.add(r[0]);
                    sortToList.put(rowXml, r);
                    // if there are expressions, calculate the sort value and store it in a transient object attribute
                    // (i.e. an object that cannot be converted to XML because we never persist this)
                    Iterator<String> keys = wrappers.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Each expression is evaluated with the default slot pointing at the
                        // current row, so relative paths in the expression refer to that row.
                        xmlEditor.putSlot("", new AXml[] {r[0]});
                        Object value = wrappers.get(key).eval();
                        rowXml.setDataAttr(key, value);
                    }
                }
            }
            // The default slot is restored right after the loop; without it later evaluations
            // would still see the last sorted row.
            xmlEditor.putSlot("", prevDefaultSlot); // restore slot to default state before sorting
            sorter.sortCXml(sortRowList);
            rowList = new ArrayList<>(sortRowList.size() + newRows.size());
            for (AXml r : sortRowList) {
                rowList.add(sortToList.get(r));
            }
            for (AXml[] cxs : newRows) {
                rowList.add(cxs);
            }
        }


        // create all existing rows
        int limit = Math.min(rowList.size(), maxOccurs);
        for (int i = 0; i < limit; ++i) {
            createRowWidget(dialogPart, rowList.get(i), null, false);
        }

		XMLWidget widget = this;
		// Counts how deeply this foreach nests inside copies of itself, so a recursive definition
		// can be detected.
		while ((widget = widget.getParentWidget()) != null) {
			if (widget instanceof ForEachWidget && widget.widgetXml == widgetXml) {
				numberOfSameParentForeach = ((ForEachWidget) widget).numberOfSameParentForeach + 1;
				break;
			}
		}

        // if no all rows created but max not reached, create an empty row
        if (rowList.size() < maxOccurs && !isReadonly()) {
            if (showEmptyRow) {
				// An empty row is always allowed when real rows exist; with no rows it is only
				// created up to 100 nested levels, so a self-nesting foreach with show-empty-row
				// does not build empty rows forever.
				if ((limit > 0 || numberOfSameParentForeach < 100) && !xmlEditor.isHeadless()) {
					// if foreach widget has no children, we should not try to create recursive and endless empty rows
					createEmptyRowWidget(dialogPart, false);
				}
            } else if (showNewButton) {
                createInsertButton(false);
            }
        }
    }

    /**
     * Creates a new row widget and creates its style.
     * @param dialogPart the DialogPart to apply (may be null)
     * @param contentXmls the new row contents (i.e. copies of the prototype or existing CXMLs)
     * @param insertBefore the widget before which we should insert the new row widget; or <code>null</code> to add at bottom
     * @param init if true, the new widget is initialized recursively
     * @return the newly created row widget
     */
    private ForEachRowWidget createRowWidget(
		final XMLDialogPart dialogPart,
		AXml[] contentXmls,
		final XMLWidget insertBefore,
		boolean init) {
        WidgetModel rowModel = new WidgetModel(xmlEditor, widgetXml, contentXmls);
        ForEachRowWidget rowWidget = ForEachRowWidget.create(this, rowModel, rowAlign);
        Style rowStyle = StyleDef.createDefaultStyleFor(rowWidget, dialogPart);
        Constraints c = new Constraints(rowStyle, false);
        // In a horizontal foreach rows are aligned at the top.
        if (align == Align.RIGHT) {
            c.alignY = 0.0f;
        }
        rowWidget.createComponents(rowStyle, c);
        // Listeners are attached before the widget is added and children created, so changes made
        // during creation are seen by the row model.
        rowModel.attachListeners();
        if (insertBefore == null) {
            add(rowWidget, true);
        } else {
            insertBefore(rowWidget, insertBefore, true);
        }
        // Readonly is settled before child widgets are created so they inherit it.
        if (rowWidget.checkIsWidgetReadonly(false)) {
            rowWidget.setReadonlyInternal(true);
        }
        rowWidget.doCreateChildWidgets(dialogPart);
        if (init) {
            xmlEditor.initWidgetRecursive(rowWidget, dialogPart);
        }
        return rowWidget;
    }

    /**
     * Creates a new ForEachRowWidget with an "empty row". That is, it's content are newly created elements.
     * @param dialogPart the DialogPart to apply (may be null)
     * @param init if true, the new widget is initialized recursively
     * @return the newly created row widget
     */
    private ForEachRowWidget createEmptyRowWidget(final XMLDialogPart dialogPart, boolean init) {
        // Set slot context, so relative paths like ../@parent-id can be resolved in init items.
        final WidgetModel.SlotContext slotContext = model.setSlotContext(this);
        final Object[] prototypeRow;
        try {
            prototypeRow = rowFactory.createNewRow(model);
        } finally {
            model.restoreSlotContext(slotContext);
        }
        // Custom row types are converted to XML for the model, while the row widget also keeps the
        // original prototype objects.
        AXml[] contentXmls = new AXml[prototypeRow.length];
        for (int i = 0; i < prototypeRow.length; i++) {
            contentXmls[i] = rowFactory.rowToXml(prototypeRow[i]);
        }
        WidgetModel rowModel = new WidgetModel(xmlEditor, widgetXml, contentXmls);
        ForEachRowWidget rowWidget = ForEachRowWidget.create(this, rowModel, rowAlign, prototypeRow);
        Style rowStyle = StyleDef.createDefaultStyleFor(rowWidget, dialogPart);
        Constraints c = new Constraints(rowStyle, false);
        if (align == Align.RIGHT) {
            c.alignY = 0.0f;
        }
        rowWidget.createComponents(rowStyle, c);
        rowModel.attachListeners();
        add(rowWidget, true);
        rowWidget.doCreateChildWidgets(dialogPart);
        if (init) {
            xmlEditor.initWidgetRecursive(rowWidget, dialogPart);
        }
        return rowWidget;
    }

    /**
     * Puts the insert button at the bottom.
     * @param init if true, the insert button is initialized recursively
     */
    private void createInsertButton(boolean init) {
        AXml buttonWidgetXml = widgetXml.find("xe:insertbutton-params");
        if (buttonWidgetXml == null) {
            buttonWidgetXml = AXml.createElement("xe:insertbutton");
        } else {
            // The params element is copied before renaming so the widget XML itself is not
            // changed.
            buttonWidgetXml = buttonWidgetXml.cloneMutableDeep();
            buttonWidgetXml.setNodeName("xe:insertbutton");
        }
        String caption = widgetXml.getAttr("new-caption");
        if (caption != null) {
            buttonWidgetXml.setAttr("caption", caption);
        }
        // A button with neither caption nor icon gets the "add" icon so it is never blank.
        if (buttonWidgetXml.getAttr("caption") == null
                && buttonWidgetXml.getAttr("icon") == null) {
            buttonWidgetXml.setAttr("icon", "add");
        }
        insertButton = new InsertButtonWidget(this, buttonWidgetXml, xmlEditor, dialogPart, model);
        StyleDef.StyleDefPair styleDefPair = StyleDef.createStyleDefsForWidgetAndLabel(buttonWidgetXml);
        StyleDef.resolveParentStyle("insertbutton", styleDefPair.widgetStyleDef, dialogPart);
        Style buttonStyle = styleDefPair.widgetStyleDef.createStyle(insertButton.getDefaultFont(), dialogPart.getCompensationValues());
        Constraints c = new Constraints(buttonStyle, false);
        if (align == Align.RIGHT) {
            c.alignY = 0.0f;
        }
        insertButton.createComponents(buttonStyle, c);
        add(insertButton, true);

        if (init) {
            xmlEditor.initWidgetRecursive(insertButton, dialogPart);
        }
    }

    /**
     * Applies the filters from {@link #rowFilters} to the element.
     * @param rowXml a row XML element
     * @return true if filters applied and row is accepted
     */
    private boolean applyRowFilters(AXml rowXml) {
        if (rowFilters == null) {
            return true;
        }
        return rowFilters.applyFilters(rowXml);
    }

    /**
     * Returns a list of rows; each row holds one content element per source.
     * @return the source(s) of this foreach
     */
    private List<AXml[]> getRowContents() {
        if (generatorXml != null) {
            Iterable<AXml> sourceRows = xmlEditor.applyGenerator(generatorXml, null);
            List<AXml[]> result = new ArrayList<>();
            for (AXml rowXml : sourceRows) {
                if (!applyRowFilters(rowXml)) { continue; }
                result.add(new AXml[] {rowXml});
            }
            return result;
        }
        AXml[] sourceXmls = model.getSourceXmls();
        if (sourceXmls == null || sourceXmls.length == 0) {
            return new ArrayList<>(0);
        }
        if (sourceXmls.length == 1) {
            List<AXml[]> result = new ArrayList<>();
            AXml rowXml = sourceXmls[0].find(model.getSourceKey());
            while (rowXml != null) {
                if (applyRowFilters(rowXml)) {
                    result.add(new AXml[] {rowXml});
                }
                rowXml = rowXml.findNext(rowXml.getNodeName()); // find next
            }
            return result;
        }
        // multi select
        Map<RowKey,ArrayList<AXml>> rowContentMap = new HashMap<>();
        List<ArrayList<AXml>> rowContentList = new ArrayList<>();
        List<ArrayList<AXml>> newRowsList = new ArrayList<>();
        for (int i = 0; i < sourceXmls.length; i++) {
            AXml sourceXml = sourceXmls[i];
            // Null sources are skipped, so a merged row can hold fewer elements than there are
            // sources.
            if (sourceXml == null) {
                continue;
            }
            // If any non-null source is not backed by DXml, the whole foreach shows no rows,
            // because isNew cannot be checked.
            if (!(sourceXml.getDataInterface() instanceof DXml)) {
                return new ArrayList<>(0);
            }
            AXml rowXml = sourceXml.find(model.getSourceKey());
            int newRowCount = 0;
            while (rowXml != null) {
                if (applyRowFilters(rowXml)) {
                    RowKey rowKey = new RowKey(rowXml, identifyRowsByKeys);
                    // Rows with no key values or marked new cannot be matched across sources, so
                    // they are lined up by their position among the new rows of each source
                    // instead.
                    if (rowKey.isAllNull() || ((DXml) rowXml.getDataInterface()).isNew()) {
                        // newRowCount restarts at zero for each source, so the k-th new row of
                        // every source lands in the same row; a source with fewer new rows leaves
                        // those rows shorter.
                        addNewRow(newRowCount++, newRowsList, rowXml);
                    } else {
                        // Rows with equal keys from different sources share one content list, so a
                        // row holds one element per source that has it; the list keeps first-seen
                        // order.
                        put(rowContentMap, rowContentList, rowKey, rowXml);
                    }
                }
                rowXml = rowXml.findNext(rowXml.getNodeName()); // find next
            }
        }
        // Keyed rows come first in first-seen order, followed by new rows.
        List<AXml[]> result = new ArrayList<>();
        for (ArrayList<AXml> rowContent : rowContentList) {
            result.add(rowContent.toArray(new AXml[rowContent.size()]));
        }
        for (ArrayList<AXml> rowContent : newRowsList) {
            result.add(rowContent.toArray(new AXml[rowContent.size()]));
        }
        return result;
    }

    /**
     * Factory for XML rows. Rows can be either of a custom type (e.g. to support non-XML, in-memory-only rows).
     * @param <T> the type of rows
     */
    public interface RowFactory<T> {
        /**
         * Creates a new row prototype, one for each source.
         * @param model the model associated with this instance
         * @return as many new prototypes as there are sources
         */
        T[] createNewRow(WidgetModel model);

        /**
         * Converts a row object to an XML type.
         * @param row the row object
         * @return the XML representation, may be equal to <code>row</code>
         */
        AXml rowToXml(T row);
    }

    /**
     * A multi-part key that identifies a row in a foreach; e.g. <code>@m_id,ml_lang</code> may identify an <code>xti_object_text</code>.
     */
    private static final class RowKey {
        /** Used to prevent that <code>equals()</code> and/or <code>hashcode()</code> are messed up with entries where a key part is <code>null</code>.
         * Note that this uses <code>Object.equals()</code>. */
        private static final Object NULL = new Object();

        /** The row key; <code>null</code> if all key parts were <code>null</code>. */
        private final Object[] keyValues;

        /**
         * Constructor.
         * @param row the row to create the key from
         * @param keyPathes an array of relative path that identify an existing value in <code>row</code>
         * <code>keyValues</code> is set to <code>null</code> if all values are <code>null</code>. This is used to indicate an empty row.
         */
        public RowKey(AXml row, String[] keyPathes) {
            // add the elements to the key
            boolean isAllNull = true;
            Object[] values = new Object[keyPathes.length];
            for (int i = 0; i < keyPathes.length; i++) {
                values[i] = row.get(keyPathes[i]);
                if (values[i] == null) {
                    // A missing part becomes the shared NULL marker so equals and hashCode can
                    // call methods on every slot; two rows that both lack the same part then
                    // compare equal on it.
                    values[i] = NULL;
                } else {
                    isAllNull = false;
                }
            }
            // A null array marks a row with no identifying values; such rows are treated as new
            // rows, not merged.
            keyValues = isAllNull ? null : values;
        }

        /**
         * Returns true if all key parts are <code>null</code>.
         * This indicates an empty row.
         * @return true if all key parts are <code>null</code>
         */
        public boolean isAllNull() {
            return keyValues == null;
        }


        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            // The cast assumes the argument is a RowKey; the loop assumes both keys have the same
            // length, which holds because every key here is built from identifyRowsByKeys.
            RowKey o = (RowKey) object;
            // Keys with all parts null are never put in the map, so keyValues is not null when
            // equals or hashCode run for a stored key.
            for (int i = 0; i < keyValues.length; i++) {
                if (!keyValues[i].equals(o.keyValues[i])) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // XOR of the part hashes ignores order, so keys with swapped parts collide; equals
            // still compares part by part, so only hash spread suffers.
            int hash = keyValues[0].hashCode();
            for (int i = 1; i < keyValues.length; i++) {
                hash ^= keyValues[i].hashCode();
            }
            return hash;
        }
    }

    /**
     * Inserts a row XML into the row contents map and list.
     * @param rowContentMap the {@link RowKey} to row content map
     * @param rowContentList the row content list (needed for ordered processing)
     * @param rowKey the row key
     * @param rowXml the row element
     */
    private void put(Map<RowKey,ArrayList<AXml>> rowContentMap, List<ArrayList<AXml>> rowContentList, RowKey rowKey, AXml rowXml) {
        ArrayList<AXml> list = rowContentMap.get(rowKey);
        if (list == null) {
            list = new ArrayList<>();
            rowContentList.add(list);
            rowContentMap.put(rowKey, list);
        }
        list.add(rowXml);
    }

    /**
     * Adds to {@code newRowsList} in such a way, that it will be at the correct place in the row content list.
     * @param index the logical index of the new row (*not* necessarily the index in {@code newRowsList}, because it may be entirely empty)
     * @param newRowsList the list of new rows
     * @param rowXml the new row element
     */
    private void addNewRow(int index, List<ArrayList<AXml>> newRowsList, AXml rowXml) {
        // Index k is new only the first time a source reaches its k-th new row; later sources
        // append to the existing list.
        if (index >= newRowsList.size()) {
            ArrayList<AXml> list = new ArrayList<>();
            list.add(rowXml);
            newRowsList.add(list);
            return;
        }
        ArrayList<AXml> list = newRowsList.get(index);
        list.add(rowXml);
    }

	/**
	 * Returns the number of rows excluding the empty row.
     * @return the number of non-empty row widgets
	 */
	public int countNonEmptyRows() {
		int nonEmptyRowCounter = 0;
		for (ForEachRowWidget rowWidget : getRowWidgets()) {
			if (!rowWidget.isEmptyRow()) {
				nonEmptyRowCounter++;
			}
		}
		return nonEmptyRowCounter;
	}

	/**
	 * Returns the number of rows excluding the empty rows and deleted ones.
	 * @return the number of non-empty, non-deleted row widgets
	 */
	public int countNonEmptyAndNonDeletedRows() {
		int nonEmptyNonDeletedRowCounter = 0;
		for (ForEachRowWidget rowWidget : getRowWidgets()) {
			if (!rowWidget.isEmptyRow() && !rowWidget.isDeleted()) {
				nonEmptyNonDeletedRowCounter++;
			}
		}
		return nonEmptyNonDeletedRowCounter;
	}

    @Override
    protected void updateContent(boolean force) {
        if (isEditingStarted()) {
            // The insert button is dropped along with the other child widgets when content is
            // rebuilt; it is created again by createChildWidgets if needed.
            insertButton = null;
            super.updateContent(force);
        }
        if (!xmlEditor.isHeadless()) {
            if (hasMovePrevOrNextWidgets()) {
                updateEnabledStateOfMovePrevOrNextWidgets();
            }
            if (hasDragRowWidgets()) {
                updateEnabledStateOfDragRowWidgets();
            }
        }
    }

    @Override
    protected void childElementAdded(AXml element) {
        // Row elements added or removed by this widget itself are handled directly, so the model
        // events they cause are ignored here.
        if (appendOrDeleteRowActive) {
            return;  // ignore, triggered internally by appending or deleting a row
        }
        // Only changes to elements named like a row make the foreach dirty.
        if (!rowElementName.equals(element.getNodeName())) {
            return;
        }
        // Mark the widget dirty - but only dirty (to update state and possibly removing
        // last row, but don't update content yet, because we're in a model transaction
        model.setDirty(true);
        xmlEditor.startModelUpdate();
        xmlEditor.addDirtyWidget(this);
        xmlEditor.endModelUpdate();
    }

    @Override
    protected void childElementRemoved(AXml element) {
        if (appendOrDeleteRowActive) {
            return;  // ignore, triggered internally by appending or deleting a row
        }
        if (!rowElementName.equals(element.getNodeName())) {
            return;
        }
        // Mark the widget dirty - but only dirty (to update state and possibly adding the
        // last row again), but don't update content yet, because we're in a model transaction
        model.setDirty(true);
        xmlEditor.startModelUpdate();
        xmlEditor.addDirtyWidget(this);
        xmlEditor.endModelUpdate();
    }

    /**
     * Adds the insert button if number of rows is smaller than max occurs; removes it if bigger.
     */
    private void checkInsertButton() {
        if (isReadonly() || countNonEmptyRows() >= maxOccurs) {
            if (insertButton != null) {
                insertButton.destroy(true);
                insertButton = null;
            }
        } else if (insertButton == null && showNewButton) {
            createInsertButton(true);
        }
    }

    /**
     * Returns the list of child widgets.
     * @return the list of rows
     */
    public List<ForEachRowWidget> getRowWidgets() {
        List<ForEachRowWidget> result = new ArrayList<>();
        for (XMLWidget childWidget : getChildWidgets()) {
            // Every child except the insert button is cast to a row widget, so only rows and that
            // button may be children.
            if (childWidget != insertButton) {
                ForEachRowWidget rowWidget = (ForEachRowWidget) childWidget;
                result.add(rowWidget);
            }
        }
        return result;
    }

    /**
     * Appends a new row and the appropriate content.
     */
    void appendNewRow() {
        appendNewRow(null);
        if (hasMovePrevOrNextWidgets()) {
            updateEnabledStateOfMovePrevOrNextWidgets();
        }
        if (hasDragRowWidgets()) {
            updateEnabledStateOfDragRowWidgets();
        }
    }

    /**
     * Appends a new row, constructed elsewhere (may not be instanceof {@link AXml}).
     * @param newRow the prototype for the new row, or <code>null</code> to let {@link RowFactory#createNewRow(WidgetModel)} decide
     */
    void appendNewRow(Object[] newRow) {
        // set slot context for the creation of the new row
        final WidgetModel.SlotContext slotContext = model.setSlotContext();
        try {
            AXml[] sourceXmls = model.getSourceXmls();
            if (sourceXmls == null || sourceXmls.length == 0) {
                return;
            }
            // The check is strict, so a row can still be appended when the count already equals
            // maxOccurs.
            if (countNonEmptyRows() > maxOccurs) {
                return;
            }
            xmlEditor.startModelUpdate();
            // Set before the elements are appended so the resulting childElementAdded events are
            // ignored.
            appendOrDeleteRowActive = true;
            String sourceKey = model.getSourceKey();
            // parentKey is the source key without the trailing row name and its dot; for example
            // "a.b.row" with row name "row" gives "a.b". A key no longer than the row name gives
            // "" and the row is appended directly under the source.
            String parentKey = ""; // include the parent path, since rowElementName is assumed to be just the name
            if (sourceKey.length() > rowElementName.length()) {
                parentKey = sourceKey.substring(0, sourceKey.length() - rowElementName.length() - 1);
            }
            if (newRow == null) {
                newRow = rowFactory.createNewRow(model);
            }
            // The factory must return exactly one prototype per source, including sources that are
            // null.
            assert newRow.length == sourceXmls.length;
            AXml[] newContentXmls = new AXml[sourceXmls.length];
            for (int i = 0; i < sourceXmls.length; i++) {
                if (sourceXmls[i] != null) {
                    AXml newRowXml = rowFactory.rowToXml(newRow[i]);
                    sourceXmls[i].create(parentKey).appendChild(newRowXml);
                    newContentXmls[i] = newRowXml;
                }
            }
            // With an empty row shown, the row just filled stays as a normal row and a fresh empty
            // row is added below it, unless editing was stopped.
            if (countNonEmptyRows() < maxOccurs) {
                if (showEmptyRow) {
                    if (!wasEditingStopped) {
                        createEmptyRowWidget(dialogPart, true);
                    }
                } else { // not show empty row
                    // New rows are inserted before the insert button so the button stays last; a
                    // null button appends at the bottom.
                    createRowWidget(dialogPart, newContentXmls, insertButton, true);
                    checkInsertButton();
                }
            }
            validateTree();
            // The flag and the model update are only reset when no exception occurs before this
            // point.
            appendOrDeleteRowActive = false;
            xmlEditor.endModelUpdate();
            notifyDeleteButtonWidgets();
        } finally {
            model.restoreSlotContext(slotContext);
        }
    }

	/**
     * To be called by a row widget before it deletes itself from the document.
     * Suppresses reactions to child element changes until {@link #endRowDeletion(ForEachRowWidget, boolean)} is called.
     */
    public void startRowDeletion() {
        appendOrDeleteRowActive = true;
    }

    /**
     * To be called by a row widget after it's been deleted.
     * Re-enables reactions to child element changes.
     * @param rowWidget the deleted row widget
     * @param rowWasRemoved true if the row was removed
     */
    public void endRowDeletion(ForEachRowWidget rowWidget, boolean rowWasRemoved) {
        appendOrDeleteRowActive = false;
        if (rowWasRemoved) {
			// The row widget is destroyed only after the flag is cleared and only if its element
			// was really removed.
			rowWidget.destroy(true);
			if (!showEmptyRow) {
				checkInsertButton();
			} else if (shouldInsertEmptyRow()) {
				createEmptyRowWidget(dialogPart, true);
			}
            validateTree();
        }
        notifyDeleteButtonWidgets();
    }

	/**
	 * Whether or not to add a further empty row widget, e.g. after deleting an empty row.
	 * @return whether of not to add
	 */
	private boolean shouldInsertEmptyRow() {
		final List<ForEachRowWidget> rowWidgets = getRowWidgets();
		// This counts all row widgets, empty ones included, against maxOccurs.
		if (rowWidgets.size() >= maxOccurs) {
			return false;
		}
		for (ForEachRowWidget rowWidget : getRowWidgets()) {
			if (rowWidget.isEmptyRow()) {
				return false;
			}
		}
		return true;
	}

    public void endRowDeletion(ForEachRowWidget rowWidget, boolean rowWasRemoved, boolean isDeleteState) {
        if (isDeleteState) {
            endRowDeletion(rowWidget, rowWasRemoved);
        }
        notifyDeleteButtonWidgets();
    }

    private void notifyDeleteButtonWidgets() {
        // Delete buttons are only updated when min-occurs is set; they are enabled by comparing
        // the number of remaining rows with it.
        Integer minOccurs = widgetXml.getAttrInt("min-occurs");
        if (minOccurs != null) {
            for (ForEachRowWidget rowWidget : getRowWidgets()) {
				if (!rowWidget.isEmptyRow()) {
					DeleteButtonWidget deleteButtonWidget = rowWidget.getDeleteButtonWidget();
					if (deleteButtonWidget != null) {
						deleteButtonWidget.updateEnabledState(countNonEmptyAndNonDeletedRows(), minOccurs);
					}
				}
            }
        }
    }

    public RowFactory<Object> getRowFactory() {
        return rowFactory;
    }

    @Override
    protected void stopEditing() {
        super.stopEditing();
        this.wasEditingStopped = true;
    }

    @Override
    protected void startEditing() {
        super.startEditing();
        this.wasEditingStopped = false;
    }


    /**
     * Checks if a move previous or move next widget exists.
     * @return true if a move previous or move next widget exists, else false
     */
    public boolean hasMovePrevOrNextWidgets() {
        return hasRecursiveXmlChild(widgetXml, "xe:move-prev") || hasRecursiveXmlChild(widgetXml, "xe:move-next");
    }

    public boolean hasDragRowWidgets() {
        return hasRecursiveXmlChild(widgetXml, "xe:drag-handle");
    }

    /**
     * Recursively searches in the widget XML for a specific child. Does not descend into nested
     * elements named xe:foreach.
     * @param xml the XML to search
     * @param childString the search string
     * @return true if at least one occurrence of child found
     */
    private boolean hasRecursiveXmlChild(AXml xml, String childString) {
        if (xml.find(childString) != null) {
            return true;
        }
        // skip nested foreach elements, they handle themselves
        for (AXml child : xml.findAll()) {
            if (!child.getNodeName().equals("xe:foreach") && hasRecursiveXmlChild(child, childString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the enabled state of the move previous/next widgets. Uses forced readonly state flag to do that.
     * New and deleted rows will have their move prev/next widgets forced to readonly, thus denied enabling.
     * It's the state of the readonly flag that affects the enabled state of a widget.
     */
    public void updateEnabledStateOfMovePrevOrNextWidgets() {
        List<ForEachRowWidget> rowWidgets = getRowWidgets();
        boolean allowSorting = true;
        /* Forced readonly set means prevNextWidget will not be enabled
         * => in default mode forced readonly has to be false
         * => entspricht setReadonly(true) */
        if (model.getSourceXmls().length > 1 || existInappropriateSorterForReorder) {
            allowSorting = false;
        }
        for (Iterator<ForEachRowWidget> iterator = rowWidgets.iterator(); iterator.hasNext();) {
            ForEachRowWidget forEachRowWidget = iterator.next();
            List<MovePrevOrNextWidget> movePrevOrNextWidgets = forEachRowWidget.getMovePrevOrNextWidgets();
            boolean isEmpty = forEachRowWidget.isEmptyRow();
            boolean isDeleted = forEachRowWidget.isDeleted();
            for (MovePrevOrNextWidget movePrevOrNextWidget : movePrevOrNextWidgets) {
                movePrevOrNextWidget.coverWidget(isEmpty);
                if (!isEmpty) { // all other cases handled by coverWidget()
                    if (!allowSorting || isDeleted) {
                        movePrevOrNextWidget.setReadonlyForce(true);
                    } else {
                        movePrevOrNextWidget.setReadonlyForce(false);
                    }
                }
                movePrevOrNextWidget.doUpdateContent();
            }
            // Empty rows are removed from the list so the first and last checks below only see
            // real rows.
            if (isEmpty) {
                iterator.remove();
            }
        }
        // handle first and last widget => makes it impossible to move row out of its limits
        if (rowWidgets.size() > 0) {
            ForEachRowWidget forEachRowWidget = rowWidgets.get(0);
            for (MovePrevOrNextWidget movePrevOrNextWidget : forEachRowWidget.getMovePrevOrNextWidgets()) {
                if (movePrevOrNextWidget.isMovePrev()) {
                    movePrevOrNextWidget.setReadonlyForce(true);
                    movePrevOrNextWidget.doUpdateContent();
                }
            }
            forEachRowWidget = rowWidgets.get(rowWidgets.size() - 1);
            for (MovePrevOrNextWidget movePrevOrNextWidget : forEachRowWidget.getMovePrevOrNextWidgets()) {
                if (!movePrevOrNextWidget.isMovePrev()) {
                    movePrevOrNextWidget.setReadonlyForce(true);
                    movePrevOrNextWidget.doUpdateContent();
                }
            }
        }
    }

    /**
     * Updates the enabled state of the drag row widgets. Uses forced readonly state flag to do that.
     * New and deleted rows will have their drag handles forced to readonly, thus denied enabling.
     * It's the state of the readonly flag that affects the enabled state of a widget.
     */
    public void updateEnabledStateOfDragRowWidgets() {
        List<ForEachRowWidget> rowWidgets = getRowWidgets();
        boolean allowSorting = true;
        /* Forced readonly set means dragRowWidget will not be enabled
         * => in default mode forced readonly has to be false
         * => entspricht setReadonly(true) */
        if (model.getSourceXmls().length > 1 || existInappropriateSorterForReorder) {
            allowSorting = false;
        }
        int nonEmptyCounter = 0;
        ForEachRowWidget nonEmptyRow = null;
        for (ForEachRowWidget forEachRowWidget : rowWidgets) {
            List<DragHandleWidget> dragRowWidgets = forEachRowWidget.getDragHandleWidgets();
            boolean isEmpty = forEachRowWidget.isEmptyRow();
            boolean isDeleted = forEachRowWidget.isDeleted();
            for (DragHandleWidget dragRowWidget : dragRowWidgets) {
                dragRowWidget.coverWidget(isEmpty);
                if (!isEmpty) { // all other cases handled by coverWidget()
                    if (!allowSorting || isDeleted) {
                        dragRowWidget.setReadonlyForce(true);
                    } else {
                        dragRowWidget.setReadonlyForce(false);
                    }
                }
                dragRowWidget.doUpdateContent();
            }
            if (!isEmpty) {
                nonEmptyCounter++;
                nonEmptyRow = forEachRowWidget;
            }
        }
        // handle single widget => makes it impossible to move single row around its parent
        if (nonEmptyCounter == 1 && nonEmptyRow != null) {
            for (DragHandleWidget dragRowWidget : nonEmptyRow.getDragHandleWidgets()) {
                dragRowWidget.setReadonlyForce(true);
                dragRowWidget.doUpdateContent();
            }
        }
    }

    /**
     * Changes the sorting of the xml by changing the values of the user defined sort criteria elements or
     * if no sort criteria element exists by moving the dragged ForEach element from the dragged row index to
     * the dropped row index.
     * @param draggedRowIndex from which the ForEach element will be moved (if there is no sort criteria defined)
     * @param droppedRowIndex to which the ForEach element will be moved (if there is no sort criteria defined)
     * @return true if the sorting of the xml was changed, false otherwise
     */
    public boolean changeRowSortingAfterDnD(int draggedRowIndex, int droppedRowIndex) {
        if (existInappropriateSorterForReorder) {
            return false;
        }
        List<ForEachRowWidget> rowWidgets = getRowWidgets();
        // droppedRowIndex is a gap index from 0 to size, where size means after the last row.
        if (draggedRowIndex < 0 || draggedRowIndex >= rowWidgets.size() || droppedRowIndex < 0 || droppedRowIndex >= rowWidgets.size() + 1) {
            // illegal drag row index or illegal drop row index
            return false;
        }
        // Dropping a row into the gap just before or just after itself leaves the order unchanged.
        if (droppedRowIndex == draggedRowIndex
            || draggedRowIndex == droppedRowIndex - 1) {
            // no changes in ForEachRow elements
            return false;
        }

        // there are sort criteria elements defined for this foreach => make sure every row has sorting values
        if (sorterKeys != null && sorterKeys.size() > 0) {
            // Rows missing a sort value would otherwise pass on null values while values are
            // rotated.
            ensureAllRowsHaveSortingValues(rowWidgets);
        }

        xmlEditor.startModelUpdate();

        // there are sort criteria elements defined for this foreach => change element criterion values
        if (sorterKeys != null && sorterKeys.size() > 0) {
            // Sort values are rotated instead of moving elements, so the sorted display shows the
            // new order. Example: dragging row 3 to gap 1 gives row 1 the value of row 2, row 2
            // that of row 3, and row 3 the old value of row 1.
            if (droppedRowIndex < draggedRowIndex) {
                // push all rows from the dropped row to the dragged row number one row down
                List<String> droppedRowSorterValues = new ArrayList<>();
                AXml droppedRowXml = rowWidgets.get(droppedRowIndex).getRowContent()[0];
                for (String sorterKey : sorterKeys) {
                    droppedRowSorterValues.add(droppedRowXml.get(sorterKey));
                }
                AXml targetRowXml = rowWidgets.get(droppedRowIndex).getRowContent()[0];
                // The loop walks from the drop position down to the dragged row, each row taking
                // the next row's values; the dragged row ends as target and gets the saved first
                // value.
                for (int i = droppedRowIndex + 1; i < draggedRowIndex + 1; i++) {
                    AXml sourceRowXml = rowWidgets.get(i).getRowContent()[0];
                    for (String sorterKey : sorterKeys) {
                        targetRowXml.put(sorterKey, sourceRowXml.get(sorterKey));
                    }
                    targetRowXml = sourceRowXml;
                }
                for (int i = 0; i < sorterKeys.size(); i++) {
                    targetRowXml.put(sorterKeys.get(i), droppedRowSorterValues.get(i));
                }
            } else {
                // push all rows from below the dropped row to the dragged row number one row up
                List<String> droppedRowMinOneSorterValues = new ArrayList<>();
                // When dragging downward the row above the gap keeps its slot in the order, so its
                // values are saved and shifted upward.
                AXml droppedRowMinOneXml = rowWidgets.get(droppedRowIndex - 1).getRowContent()[0];
                for (String sorterKey : sorterKeys) {
                    droppedRowMinOneSorterValues.add(droppedRowMinOneXml.get(sorterKey));
                }
                AXml targetRowXml = rowWidgets.get(droppedRowIndex - 1).getRowContent()[0];
                // Walks from just above the gap back up to the dragged row, each row taking the
                // previous row's values.
                for (int i = droppedRowIndex - 2; i > draggedRowIndex - 1; i--) {
                    AXml sourceRowXml = rowWidgets.get(i).getRowContent()[0];
                    for (String sorterKey : sorterKeys) {
                        targetRowXml.put(sorterKey, sourceRowXml.get(sorterKey));
                    }
                    targetRowXml = sourceRowXml;
                }
                for (int i = 0; i < sorterKeys.size(); i++) {
                    targetRowXml.put(sorterKeys.get(i), droppedRowMinOneSorterValues.get(i));
                }
            }
        } else {
            // Without sort keys the element itself is moved; indexes still refer to the widget
            // list taken before the remove.
            AXml draggedRowXml = rowWidgets.get(draggedRowIndex).getRowContent()[0];
            draggedRowXml.remove();
            if (droppedRowIndex < draggedRowIndex) {
                AXml droppedRowXml = rowWidgets.get(droppedRowIndex).getRowContent()[0];
                droppedRowXml.insertBefore(draggedRowXml);
            } else {
                AXml droppedRowMinOneXml = rowWidgets.get(droppedRowIndex - 1).getRowContent()[0];
                droppedRowMinOneXml.insertAfter(draggedRowXml);
            }
        }

        doUpdateContent();

        xmlEditor.endModelUpdate();

        return true;
    }

    /**
     * If one of the the ForEach rows is missing some of the sorting values defined by sort elements, this method
     * tries to add the missing sorting values from the init items of the widget XML.
     * @param rowWidgets of the ForEach element
     */
    private void ensureAllRowsHaveSortingValues(List<ForEachRowWidget> rowWidgets) {
        boolean isOneSortingValueMissing = false;
        outerLoop:
            for (ForEachRowWidget rowWidget : rowWidgets) {
                AXml sourceRowXml = rowWidget.getRowContent()[0];
                for (String sorterKey : sorterKeys) {
                    if (sourceRowXml.get(sorterKey) == null) {
                        isOneSortingValueMissing = true;
                        break outerLoop;
                    }
                }
            }

        if (isOneSortingValueMissing) {
            // check if there are additional values for the keys used for sorting in the foreach => we search all
            // init items to check
            boolean initItemWithDestSortingFound = false;
            // A deep copy is edited so the widget's own definition stays unchanged.
            AXml widgetXmlCopy = widgetXml.cloneMutableDeep();
            for (AXml initItem : widgetXmlCopy.findAll("xe:inititems.xe:inititem")) {
                String dest = initItem.getAttr("dest");
                if (sorterKeys.contains(dest)) {
                    // Only init items that write a sort key are kept, and they are forced to
                    // overwrite; all other init items are dropped from this copy.
                    initItem.setAttr("overwrite", "true");
                    initItemWithDestSortingFound = true;
                } else {
                    initItem.remove();
                }
            }

            // apply init items for all content XMLs
            if (initItemWithDestSortingFound) {
                WidgetModel.SlotContext slotContext = model.setSlotContext();
                xmlEditor.startModelUpdate();
                try {
                    for (ForEachRowWidget rowWidget : rowWidgets) {
                        if (!rowWidget.isEmptyRow()) {
                            AXml[] sourceXmls = rowWidget.getRowContent();
                            if (sourceXmls != null && sourceXmls.length > 0) {
                                xmlEditor.applyInitItems(sourceXmls[0], widgetXmlCopy);
                            }
                        }
                    }
                } finally {
                    xmlEditor.endModelUpdate();
                    model.restoreSlotContext(slotContext);
                }
            }
        }
    }

    /**
     * The foreach DnD panel to support drag & drop of rows.
     */
    private class ForEachDnDPanel extends TransparentPanel implements DragItemContainer2 {

        /** Cue rectangle coordinates presented while dragged. */
        private Rectangle cueRectangle;
        /** Manager that takes care of restoring the cue rectangle. */
        private final RestoreManager restoreManager;
        /** Index of currently dragged row. */
        private int draggedRowIndex = -1;

        public ForEachDnDPanel() {
            restoreManager = new RestoreManager(this);
            DnDUtil.createDragGestureRecognizer(this);
        }

        @Override
        public void paint(Graphics g) {
            DesktopRenderingHints.setHints(g);
            super.paint(g);
            if (cueRectangle != null) {
                g.setColor(Colors.getForeground());
                g.fillRect(cueRectangle.x, cueRectangle.y, cueRectangle.width, cueRectangle.height);
            }
        }

        @Override
        public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
            List<ForEachRowWidget> rowWidgets = getRowWidgets();
            int droppedRowIndex = getDroppedRowIndex(x, y, rowWidgets);
            boolean isDropAccepted = changeRowSortingAfterDnD(draggedRowIndex, droppedRowIndex);
            // reset and restore
            draggedRowIndex = -1;
            cueRectangle = null;
            restoreManager.restore(cueRectangle);
            return isDropAccepted;
        }

        private int getDroppedRowIndex(int x, int y, List<ForEachRowWidget> rowWidgets) {
            // With a single row the distance stays at Integer.MAX_VALUE, so the whole area before
            // or after that row counts as a drop zone.
            int midToMidDistance = Integer.MAX_VALUE;
            if (rowWidgets.size() > 1) {
                Rectangle rectBefore = rowWidgets.get(0).getSwingComponent().getBounds();
                Rectangle rect = rowWidgets.get(1).getSwingComponent().getBounds();
                if (align == Align.RIGHT) {
                    if (rowWidgets.size() > 1) {
                        // The spacing between the centers of the first two rows sets how far
                        // outside the first and last row a drop still counts.
                        midToMidDistance = (rect.x + rect.width / 2) - (rectBefore.x + rectBefore.width / 2);
                    }
                } else {
                    if (rowWidgets.size() > 1) {
                        midToMidDistance = (rect.y + rect.height / 2) - (rectBefore.y + rectBefore.height / 2);
                    }
                }
            }
            Rectangle firstRect = rowWidgets.get(0).getSwingComponent().getBounds();
            if (isAboveOrLeftOfMid(x, y, firstRect)) {
                if (align == Align.RIGHT) {
                    // Before the first row's center, a drop within one row spacing maps to gap 0;
                    // further out it is rejected with -1.
                    if (x > (firstRect.x + firstRect.width / 2) - midToMidDistance) {
                        return 0;
                    }
                } else {
                    if (y > (firstRect.y + firstRect.height / 2) - midToMidDistance) {
                        return 0;
                    }
                }
                // -1 marks an invalid drop, which changeRowSortingAfterDnD rejects.
                return -1;
            }
            for (int i = 1; i < rowWidgets.size(); i++) {
                ForEachRowWidget forEachRowWidget = rowWidgets.get(i);
                Rectangle rect = forEachRowWidget.getSwingComponent().getBounds();
                if (isAboveOrLeftOfMid(x, y, rect)) {
                    return i;
                }
            }
            int size = rowWidgets.size();
            ForEachRowWidget rowWidget = rowWidgets.get(size - 1);
            // A trailing empty row offers no drop gap after itself.
            if (!rowWidget.isEmptyRow()) {
                Rectangle rect = rowWidget.getSwingComponent().getBounds();
                if (align == Align.RIGHT) {
                    // Adding midToMidDistance here overflows when it is Integer.MAX_VALUE.
                    if (x > (rect.x + rect.width / 2) && x <= (rect.x + rect.width / 2) + midToMidDistance) {
                        return size;
                    }
                } else {
                    if (y > (rect.y + rect.height / 2) && y <= (rect.y + rect.height / 2) + midToMidDistance) {
                        return size;
                    }
                }
            }
            return -1;
        }

        @Override
        public JComponent getComponent() {
            return this;
        }

        @Override
        public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
            return null;
        }

        @Override
        public void handleDrag(int x, int y) {
            cueRectangle = null;
            // A negative index means no drag was started here, and negative coordinates mean the
            // pointer left the container; either way the cue is cleared.
            if ((x < 0 && y < 0) || (draggedRowIndex < 0)) { // outside this container
                restoreManager.restore(cueRectangle);
                return;
            }
            // there are rows in this container
            List<ForEachRowWidget> rowWidgets = getRowWidgets();
            int droppedRowIndex = getDroppedRowIndex(x, y, rowWidgets);
            if (droppedRowIndex != draggedRowIndex && draggedRowIndex != (droppedRowIndex - 1)) { // rows changed
                if (droppedRowIndex > -1) {
                        int nonEmptyWidth = 0;
                        int nonEmptyHeight = 0;
                        int nonEmptyX = 0;
                        int nonEmptyY = 0;
                        // The cue uses the bounds of the last non-empty row for its width or
                        // height.
                        for (ForEachRowWidget rowWidget : rowWidgets) {
                            Rectangle rectangle = rowWidget.getSwingComponent().getBounds();
                            if (!rowWidget.isEmptyRow()) {
                                nonEmptyWidth = rectangle.width;
                                nonEmptyHeight = rectangle.height;
                                nonEmptyX = rectangle.x;
                                nonEmptyY = rectangle.y;
                            }
                        }
                    if (droppedRowIndex > 0 && droppedRowIndex < rowWidgets.size()) {
                        Rectangle rect = rowWidgets.get(droppedRowIndex).getSwingComponent().getBounds();
                        Rectangle rectBefore = rowWidgets.get(droppedRowIndex - 1).getSwingComponent().getBounds();
                        if (align == Align.RIGHT) {
                            int midX;
                            // The cue is centered in the gap between the two rows: for example
                            // rows ending at x 100 and starting at 110 give a cue at 104 to 106.
                            midX = (rectBefore.x + rectBefore.width + rect.x) / 2;
                            cueRectangle = new Rectangle(midX - 1, nonEmptyY, 2, nonEmptyHeight);
                        } else {
                            int midY;
                            midY = (rectBefore.y + rectBefore.height + rect.y) / 2;
                            cueRectangle = new Rectangle(nonEmptyX, midY - 1, nonEmptyWidth, 2);
                        }
                    } else { // insert at start or end
                        int gapDistance = 0;
                        int midToMidDistance = Integer.MAX_VALUE;
                        if (rowWidgets.size() > 1) {
                            Rectangle rectBefore = rowWidgets.get(0).getSwingComponent().getBounds();
                            Rectangle rect = rowWidgets.get(1).getSwingComponent().getBounds();
                            if (align == Align.RIGHT) {
                                gapDistance = (rect.x - (rectBefore.x + rectBefore.width)) / 2;
                                midToMidDistance = (rect.x + rect.width / 2) - (rectBefore.x + rectBefore.width / 2);
                            } else {
                                gapDistance = (rect.y - (rectBefore.y + rectBefore.height)) / 2;
                                midToMidDistance = (rect.y + rect.height / 2) - (rectBefore.y + rectBefore.height / 2);
                            }
                        }
                        if (droppedRowIndex == 0) {
                            Rectangle rectBefore = rowWidgets.get(0).getSwingComponent().getBounds();
                            if (align == Align.RIGHT) {
                                if (x > (rectBefore.x + rectBefore.width / 2) - midToMidDistance) {
                                    int cueRectX;
                                    // The cue is placed half a gap before the first row but never
                                    // at a negative position.
                                    cueRectX = Math.max(rectBefore.x - gapDistance - 1, 0);
                                    cueRectangle = new Rectangle(cueRectX, nonEmptyY, 2, nonEmptyHeight);
                                }
                            } else {
                                if (y > (rectBefore.y + rectBefore.height / 2) - midToMidDistance) {
                                    int cueRectY;
                                    cueRectY = Math.max(rectBefore.y - gapDistance - 1, 0);
                                    cueRectangle = new Rectangle(nonEmptyX, cueRectY, nonEmptyWidth, 2);
                                }
                            }
                        }
                        if (droppedRowIndex == rowWidgets.size()) {
                            Rectangle rect = rowWidgets.get(rowWidgets.size() - 1).getSwingComponent().getBounds();
                            if (align == Align.RIGHT) {
                                if (x > (rect.x + rect.width/2) && y <= (rect.y + rect.height/2) + midToMidDistance) {
                                    int cueRectX;
                                    // The cue is kept inside the panel, at most at width minus 2.
                                    cueRectX = Math.min(rect.x + rect.width + gapDistance - 1, getBounds().width - 2);
                                    cueRectangle = new Rectangle(cueRectX, nonEmptyY, 2, nonEmptyHeight);
                                }
                            } else {
                                if (y > (rect.y + rect.height/2) && y <= (rect.y + rect.height/2) + midToMidDistance) {
                                    int cueRectY;
                                    cueRectY = Math.min(rect.y + rect.height + gapDistance - 1, getBounds().height - 2);
                                    cueRectangle = new Rectangle(nonEmptyX, cueRectY, nonEmptyWidth, 2);
                                }
                            }
                        }
                    }
                }
                restoreManager.restore(cueRectangle);
                return;
            }
            // dragged item over dragged item
            restoreManager.restore(cueRectangle);
        }

        private boolean isAboveOrLeftOfMid(int x, int y, Rectangle rect) {
            if (align == Align.RIGHT) {
                if (x <= rect.x + rect.width / 2) {
                    return true;
                }
            } else {
                if (y <= rect.y + rect.height / 2) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Rectangle getItemBounds(Object item) {
            if (item instanceof ForEachRowWidget) {
                return ((ForEachRowWidget) item).getSwingComponent().getBounds();
            }
            return null;
        }

        @Override
        public Object getItemAt(int x, int y) {
            List<ForEachRowWidget> rowWidgets = getRowWidgets();
            int rowIndex = locationToNonEmptyAndNonDeletedRowIndex(x, y, rowWidgets);
            if (0 <= rowIndex && rowIndex < rowWidgets.size()) {
                ForEachRowWidget nonEmptyRowWidget = rowWidgets.get(rowIndex);
                return nonEmptyRowWidget;
            }
            return null;
        }

        @Override
        public Object[] getDragItems(Point dragOrigin) {
            int x = dragOrigin.x;
            int y = dragOrigin.y;
            List<ForEachRowWidget> rowWidgets = getRowWidgets();
            // The dragged index is kept for handleDrag and handleDrop, which reset it to -1 when
            // the drop ends.
            draggedRowIndex = locationToNonEmptyAndNonDeletedRowIndex(x, y, rowWidgets);
            if (0 <= draggedRowIndex && draggedRowIndex < rowWidgets.size()) {
                ForEachRowWidget forEachRowWidget = rowWidgets.get(draggedRowIndex);
                return new Object[] {forEachRowWidget};
            }
            return null;
        }

        private int locationToNonEmptyAndNonDeletedRowIndex(int x, int y, List<ForEachRowWidget> rowWidgets) {
            // a single non-empty row cannot be dragged
            int nonEmptyCounter = 0;
            for (ForEachRowWidget rowWidget : rowWidgets) {
                if (!rowWidget.isEmptyRow() && ++nonEmptyCounter == 2) {
                    break;
                }
            }
            // With exactly one non-empty row nothing can be dragged; the count stops at 2 since
            // more is not needed.
            if (nonEmptyCounter == 1) {
                return -1;
            }
            // check if dnd handle hit
            for (int i = 0; i < rowWidgets.size(); i++) {
                ForEachRowWidget rowWidget = rowWidgets.get(i);
                if (!rowWidget.isDeleted() && !rowWidget.isEmptyRow()) {
                    Rectangle rect = rowWidget.getSwingComponent().getBounds();
                    if (rect.contains(x, y)) {
                        List<DragHandleWidget> dragHandleWidgets = rowWidget.getDragHandleWidgets();
                        for (DragHandleWidget dragHandleWidget : dragHandleWidgets) {
                            Rectangle innerRect = dragHandleWidget.getSwingComponent().getBounds();
                            // Handle bounds are relative to their parent, so the offsets of every
                            // container up to the row component are added to get panel
                            // coordinates.
                            innerRect.x += rect.x;
                            innerRect.y += rect.y;
                            // handle case when DNDHandle is embedded in other components
                            Container betweenComps = dragHandleWidget.getSwingComponent().getParent();
                            while (betweenComps != rowWidget.getSwingComponent()) {
                                // bounds() is the deprecated form of getBounds and returns the
                                // same rectangle.
                                Rectangle betweenRect = betweenComps.bounds();
                                innerRect.x += betweenRect.x;
                                innerRect.y += betweenRect.y;
                                betweenComps = betweenComps.getParent();
                            }
                            if (innerRect.contains(x, y)) {
                                return i;
                            }
                        }
                    }
                }
            }
            return -1;
        }

        @Override
        public boolean useActualDropLocationInDestination() {
            return false;
        }

        @Override
        public boolean useVisibleRectangleForDragImage() {
            return true;
        }

        @Override
        public Transferable createTransferable(Object[] items) {
            // The transferable carries no data; the drop uses draggedRowIndex from this panel, so
            // only drops within the same panel can reorder.
            return new GenericTransferable();
        }

        @Override
        public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
            return null;
        }

        @Override
        public void dragCanceled() {
        }
    }
}
