/*
 * Builds a table definition from a table element: each column child becomes a ColumnDef in
 * document order, the sorting child gives the sort keys, and the table attributes give row counts,
 * row heights and print settings. The public keyed constructor finds the element among the dialog
 * definitions and the package constructor takes it directly; both fill the object through read.
 * readSorting is shared with GalleryDef.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

/**
 * A table definition: its columns, sort keys and row sizes.
 */
public class TableDef {

    /** The element read, or null. */
    public AXml xml;

    public List<ColumnDef> columns = new ArrayList<ColumnDef>();
    public List<SortOrder> sorting = new ArrayList<SortOrder>();

    /**
     * Both counts start at 1 and read replaces them from the attributes, again 1 when absent.
     */
    public final Attribute<Integer> cellRowCount = new Attribute<Integer>(1);
    public final Attribute<Integer> headerRowCount = new Attribute<Integer>(1);
    public final LengthAttribute rowHeight = new LengthAttribute();
    public final LengthAttribute minRowHeight = new LengthAttribute();
    public final LengthAttribute maxRowHeight = new LengthAttribute();
    public final BooleanAttribute isControllableRowHeight = new BooleanAttribute(false);
    public final StringAttribute printWidth = new StringAttribute();
    public final Attribute<Double> printMaxRowHeight = new Attribute<Double>();

    public TableDef() {
    }

    /** A definition with the sort keys of a sorting element (which may be null). */
    public TableDef(AXml sortingXml) {
        sorting = readSorting(sortingXml);
    }

    /**
     * Reads the table definition of the key from the dialog definitions; a missing definition is
     * reported and gives an empty table.
     */
    public TableDef(AXml dialogXml, String key, ErrorHandler errorHandler) {
        // A null key skips the lookup and is reported as table 'null'; without an element the
        // lists stay empty and xml null.
        AXml tableXml = key != null ? dialogXml.find(DialogDefConstants.ELEMENT_NAME_TABLE + "@key", key) : null;
        if (tableXml == null) {
            errorHandler.error("No table definition '" + key + "'", null);
        } else {
            read(tableXml, errorHandler);
        }
    }

    TableDef(AXml tableXml, ErrorHandler errorHandler) {
        read(tableXml, errorHandler);
    }

    private void read(AXml tableXml, ErrorHandler errorHandler) {
        xml = tableXml;
        for (AXml col : tableXml.findAll(DialogDefConstants.ELEMENT_NAME_COLUMN)) {
            columns.add(new ColumnDef(col, errorHandler));
        }
        // Replaces the list created by the field initializer rather than adding to it.
        sorting = readSorting(tableXml.find(DialogDefConstants.ELEMENT_NAME_SORTING));
        cellRowCount.set(tableXml.getAttrInt("cell-row-count", 1));
        headerRowCount.set(tableXml.getAttrInt("header-row-count", 1));
        rowHeight.set(tableXml, "row-height", 20f, LengthAttribute.Unit.PX, errorHandler);
        // Unlike rowHeight (20 px when absent), the limits are only set when present, so absent
        // ones stay unset and getPx returns the caller's default.
        if (tableXml.getAttr("min-row-height") != null) {
            minRowHeight.set(tableXml, "min-row-height", 10f, LengthAttribute.Unit.PX, errorHandler);
        }
        if (tableXml.getAttr("max-row-height") != null) {
            maxRowHeight.set(tableXml, "max-row-height", 200f, LengthAttribute.Unit.PX, errorHandler);
        }
        isControllableRowHeight.set(tableXml, "controllable-row-height", false);
        printWidth.set(tableXml, "print-width");
        String max = tableXml.getAttr("print-max-row-height");
        try {
            // An unparsable value is reported and printMaxRowHeight keeps null; "12.5" gives 12.5.
            printMaxRowHeight.set(max != null ? Double.valueOf(max) : null);
        } catch (NumberFormatException e) {
            errorHandler.error("Invalid value '" + max + "' of attribute 'print-max-row-height'", tableXml);
        }
    }

    /** The sort keys of the children of a sorting element (ascending unless ascending="false"). */
    static List<SortOrder> readSorting(AXml sortingXml) {
        List<SortOrder> result = new ArrayList<SortOrder>();
        if (sortingXml != null) {
            // All children count, whatever their name; one without key is skipped silently. A
            // sort-col with key="date" and ascending="false" gives "date desc"; one without
            // ascending sorts ascending.
            for (AXml col : sortingXml.findAll()) {
                String key = col.getAttr("key");
                if (key != null) {
                    result.add(new SortOrder(key, col.getAttrBoolean("ascending", true)));
                }
            }
        }
        return result;
    }

    public List<ColumnDef> getColumns() {
        return columns;
    }

    /**
     * Like getColumns, hands out the list itself rather than a copy.
     */
    public List<SortOrder> getSorting() {
        return sorting;
    }
}
