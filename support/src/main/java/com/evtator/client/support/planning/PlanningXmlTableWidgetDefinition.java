/*
 * Reads a table layout from an XML definition and serves it through TableWidgetDefinition. The
 * constructor stores the table element, picks the element used to resolve include items, and reads
 * row height and columns once. Sort column, sort direction and row counts are read from the table
 * element on each call. Columns come either from xe:col-def-column children of an xe:col-def
 * element or from item children, and include items splice in the columns of another definition
 * found by key.
 */
package com.evtator.client.support.planning;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class PlanningXmlTableWidgetDefinition implements TableWidgetDefinition {

    private static final Logger logger = Logger.getLogger(PlanningXmlTableWidgetDefinition.class.getName());
    
    /**
     * Searched for include definitions; stays unset when the constructor gets null XML, in which
     * case no columns are read.
     */
    private AXml dialogXml;
    
    public static final String NAMESPACE = "xe";
    public static final String XE = NAMESPACE + ":";
    
    private AXml tableXml;
    private PlanningTableColumn[] tableColumns;
    private int rowHeight;

    public PlanningXmlTableWidgetDefinition(AXml xml) {
        tableXml = xml;
        // With null XML the definition is empty: no columns, a row height of 20, and a bare item
        // element so that getXml and the attribute getters still have a node to read.
        if (tableXml == null) {
            tableColumns = new PlanningTableColumn[0];
            rowHeight = 20;
            tableXml = AXml.createElement("item");
        } else {
            // Include items are resolved among the definitions at the top of the document that
            // holds the table, as the editor definition lists them.
            dialogXml = xml.getRootNode().getDocumentNode() != null ? xml.getRootNode().getFirstChildElement() : xml.getRootNode();
            readWidgetDefinition();
        }
    }

    @Override
    public PlanningTableColumn[] getColumns() {
        return tableColumns;
    }
    
    @Override
    public int getSortColumn() {
        String sortOrderSource = tableXml.get("@ordercol", "");
        for (int  i=0;  i < tableColumns.length;  i++) {
            if (sortOrderSource.equals(tableColumns[i].source)) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public boolean isSortOrderAscending() {
        String sortOrderValue = tableXml.get("@orderby");
        if (sortOrderValue != null && sortOrderValue.equals("descend")) {
            return false;
        }
        return true;
    }
    
    @Override
    public int getRowHeight() {
        return rowHeight;
    }
    
    @Override
    public int getCellRowCount() {
        return tableXml.getInt("@cell-row-count", 1);
    }
    
    @Override
    public int getHeaderRowCount() {
        return tableXml.getInt("@header-row-count", 1);
    }
    
    @Override
    public AXml getXml() {
        return tableXml;
    }
    
    private void readWidgetDefinition() {
        logger.fine("importWidgetDefinition");

        // Uses the same default of 20 as the empty definition.
        rowHeight = tableXml.getInt("@height", 20);

        List<PlanningTableColumn> table_column_list = new ArrayList<PlanningTableColumn>();
        readColumnSpecs(tableXml, table_column_list);
        tableColumns = table_column_list.toArray(new PlanningTableColumn[table_column_list.size()]);
    }

    /**
     * Appends to the given list, which shadows the tableColumns field. Recursion on include items
     * shares that list, so each column's index is its position across all definitions: two plain
     * columns followed by an include of a definition with three give indices 0, 1, then 2, 3 and
     * 4.
     */
    private void readColumnSpecs(AXml itemlistXml, List<PlanningTableColumn> tableColumns) {
        AXml item_xml;
        PlanningTableColumn column;
        
        if (itemlistXml.getNodeName().equals(XE + "col-def")) {
            // A col-def whose first child element holds no col-def-column is logged and
            // contributes no columns.
            if (itemlistXml.getFirstChildElement().find(XE + "col-def-column") == null) {
                logger.warning("Error: wrong syntax for table definition! " + itemlistXml.toStringPretty());
                return;
            }   
            for (item_xml = itemlistXml.getFirstChildElement().findEx(XE + "col-def-column"); item_xml != null; item_xml = item_xml.findNext(XE + "col-def-column")) {
                if (item_xml.get("@widgettype").equals("includeitem")) {
                    String key = item_xml.get("@itemkey");
                    if (key == null) {
                        throw new IllegalStateException("itemkey attribute is missing");
                    }
                    // A missing itemkey attribute, or a key that matches no definition in
                    // dialogXml, aborts reading with IllegalStateException.
                    AXml sub_itemlist_xml = dialogXml.find(XE + "col-def@key", key);
                    if (sub_itemlist_xml == null) {
                        throw new IllegalStateException("no include items found for key=" + key);
                    }
                    readColumnSpecs(sub_itemlist_xml, tableColumns);
                } else {
                    column = createTableColumn(item_xml, tableColumns.size());
                    tableColumns.add(column);
                }
            }
        } else {
            for (item_xml = itemlistXml.find("item"); item_xml != null; item_xml = item_xml.findNext("item")) {
                if (item_xml.get("@widgettype").equals("includeitem")) {
                    String key = item_xml.get("@itemkey");
                    if (key == null) {
                        throw new IllegalStateException("itemkey attribute is missing");
                    }
                    // Same include handling as the col-def branch, but the key is matched against
                    // item elements.
                    AXml sub_itemlist_xml = dialogXml.find("item@key", key);
                    if (sub_itemlist_xml == null) {
                        throw new IllegalStateException("no include items found for key=" + key);
                    }
                    readColumnSpecs(sub_itemlist_xml, tableColumns);
                } else {
                    column = createTableColumn(item_xml, tableColumns.size());
                    tableColumns.add(column);
                }
            }
        }
    }

    private PlanningTableColumn createTableColumn(AXml xml, int index) {
        return new PlanningTableColumn(xml, index, "item");
    }
}
