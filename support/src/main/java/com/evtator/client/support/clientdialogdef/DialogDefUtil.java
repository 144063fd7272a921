/*
 * Static helpers for dialog definitions: they map alignment enums to Swing constants, reorder
 * table columns by a user preference XML, look up columns and primary sort settings, attach parsed
 * expressions to item definitions, and serialize view, table, gallery, cell and column definitions
 * back to XML. The column sorter edits the given preference XML in place by inserting entries for
 * columns it does not list. setExpr stores the parsed expression under the client property "expr",
 * which getExpr reads back.
 */
package com.evtator.client.support.clientdialogdef;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.ExprParseErrorHandlerImpl;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.util.dialogdef.AssetQueryViewDef;
import com.evtator.support.util.dialogdef.CellItemDef;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.DialogDefConstants;
import com.evtator.support.util.dialogdef.ErrorHandler;
import com.evtator.support.util.dialogdef.GalleryDef;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingConstants;

public class DialogDefUtil {

    /**
     * A null or unrecognized horizontal alignment falls back to LEFT.
     */
    public static int swingAlignment(DialogDefConstants.HAlign align) {
        if (align == null)
            return SwingConstants.LEFT;
        switch (align) {
        case LEFT: 
            return SwingConstants.LEFT;
        case RIGHT: 
            return SwingConstants.RIGHT;
        case CENTER: 
            return SwingConstants.CENTER;
        default: 
            return SwingConstants.LEFT;
        }
    }
    
    /**
     * A null or unrecognized vertical alignment falls back to CENTER.
     */
    public static int swingVAlignment(DialogDefConstants.VAlign align) {
        if (align == null)
            return SwingConstants.CENTER;
        switch (align) {
        case TOP: 
            return SwingConstants.TOP;
        case BOTTOM: 
            return SwingConstants.BOTTOM;
        case CENTER: 
            return SwingConstants.CENTER;
        default: 
            return SwingConstants.CENTER;
        }
    }

    
    
    /**
     * Returns a copy of the list sorted depending on the preferences.
     * The preference data is as follows. Order starts with 0:
     * <pre>
     *  &lt;column key="relation" order="0"/&gt;
     *  &lt;column key="user_relation" order="2"/&gt;
     *  &lt;column key="detail_type" order="1"/&gt;
     * </pre>
     */
    public static List<ColumnDef> sortColumns(List<ColumnDef> columns, AXml columnsPreferenceXml) {
        // Copies the list first so the caller's list is never reordered, even when no preferences
        // are given.
        columns = new ArrayList<ColumnDef>(columns);
        if (columnsPreferenceXml == null)
            return columns;
        // Accepts either the columns element itself or an element in which a columns element can
        // be found; with neither, the unsorted copy is returned.
        if (!"columns".equals(columnsPreferenceXml.getNodeName())) {
            columnsPreferenceXml = columnsPreferenceXml.find("columns");
            if (columnsPreferenceXml == null)
                return columns;
        }
        // Sorting needs every column to have a key. If any key is null the copy keeps its original
        // order, but unlisted columns are still added to the preferences below.
        boolean doSort = true;
        // check all columns have keys for comparator
        for (ColumnDef col : columns) {
            if (col.key.getValue(null) == null) {
                doSort = false;
                break;
            }
        }
        // append columns missing in the preferences, shifting the order of the following ones
        for (int i=0; i<columns.size(); i++) {
            ColumnDef col = columns.get(i);
            // Entries are only added when the preferences already list some columns. With an empty
            // columns element, every column reads as order -1 in the comparator, so the stable
            // sort keeps the list as it is.
            if (columnsPreferenceXml.countChildElements() > 0 && columnsPreferenceXml.find("column@key", col.key.getValue(null)) == null) {
                AXml xmlIt = columnsPreferenceXml.getFirstChildElement();
                while (xmlIt != null) {
                    // Shifts each entry at order i or later up by one so the unlisted column can
                    // take slot i; entries without an order attribute read as -1 and stay
                    // untouched. For example, with relation=0 and detail_type=1 and an unlisted
                    // column at index 1, detail_type becomes 2 and the new column gets 1.
                    if (xmlIt.getAttrInt("order", -1) >= i) {
                        xmlIt.setAttr("order", xmlIt.getAttrInt("order")+1);
                    }
                    xmlIt = xmlIt.getNextSiblingElement();
                }
                AXml newColXml = AXml.createElement("column");
                newColXml.setAttr("key", col.key.getValue(null));
                newColXml.setAttr("order", i);
                columnsPreferenceXml.appendChild(newColXml);
            }
        }
        if (doSort) {
            // Collections.sort is stable, so columns with equal preference orders keep their
            // relative position.
            Collections.sort(columns, new ColumnComparator(columnsPreferenceXml));
        }
        return columns;
    }
    
    /**
     * Orders columns by the order attribute of their matching preference entry; a column with no
     * entry or no order sorts as -1, ahead of every listed one.
     */
    private static class ColumnComparator implements Comparator<ColumnDef> { 
        
        private AXml preferenceXml;
        
        public ColumnComparator(AXml preferenceXml) {
            this.preferenceXml = preferenceXml;
        }
        
        public int compare(ColumnDef c1, ColumnDef c2) {
            // Null keys compare equal to anything; sortColumns only sorts once it has checked that
            // all keys are present.
            if (c1.key.getValue(null) == null || c2.key.getValue(null) == null)
                return 0;
            int c1Order = preferenceXml.find("column@key", c1.key.getValue(null)) != null ? preferenceXml.find("column@key", c1.key.getValue(null)).getAttrInt("order", -1) : -1; 
            int c2Order = preferenceXml.find("column@key", c2.key.getValue(null)) != null ? preferenceXml.find("column@key", c2.key.getValue(null)).getAttrInt("order", -1) : -1;
            return MiscUtil.compare(c1Order, c2Order);
        }
        
    }
    
    /**
     * Returns the index of the column named by the first sort entry, or -1 when there is no
     * sorting or no column has that key.
     */
    public static int getPrimarySortingColumn(TableDef tableDef) {
        if (tableDef.getSorting().size() > 0) {
            return getColumnIndex(tableDef, tableDef.getSorting().get(0).key);
        } else
            return -1;
    }

    /**
     * Defaults to ascending when no sort order is defined.
     */
    public static boolean getIsPrimarySortOrderAscending(TableDef tableDef) {
        if (tableDef.getSorting().size() > 0) {
            return tableDef.getSorting().get(0).isAscending;
        } else
            return true;
    }
    
    /**
     * Returns the index of the first column whose key equals the given key, or -1 for a null or
     * unmatched key.
     */
    public static int getColumnIndex(TableDef tableDef, String key) {
        if (key == null)
            return -1;
        for (int i=0; i<tableDef.getColumns().size(); i++) {
            if (key.equals(tableDef.getColumns().get(i).key.getValue())) {
                return i;
            }
        }
        return -1;
    }
    
    public static ColumnDef getColumnDef(List<ColumnDef> columns, String key) {
        if (key == null)
            return null;
        for (int i=0; i<columns.size(); i++) {
            if (key.equals(columns.get(i).key.getValue())) {
                return columns.get(i);
            }
        }
        return null;
    }
    
    /**
     * Maps the column's source string to a preview type; any other source, including null, yields
     * null.
     */
    public static DialogDefConstants.PREVIEW_TYPE getPreviewType(ColumnDef columnDef) {
        DialogDefConstants.PREVIEW_TYPE previewType = null;
        String source = columnDef.source.getValue();
        if ("preview".equals(source)) {
            previewType = DialogDefConstants.PREVIEW_TYPE.PREVIEW;
        } else if ("textpreview".equals(source)) {
            previewType = DialogDefConstants.PREVIEW_TYPE.TEXT_PREVIEW;
        } else if ("preview-or-textpreview".equals(source)) {
            previewType = DialogDefConstants.PREVIEW_TYPE.BOTH;
        }
        return previewType;
    }


    /**
     * Wraps the dialog-definition error handler in an expression parse error handler and
     * delegates.
     */
    public static void setExpr(ItemDef itemDef, ErrorHandler errorHandler) {
        setExpr(itemDef, new ExprParseErrorHandlerImpl(errorHandler));
    }
    
    public static void setExpr(ItemDef itemDef, ExprParseErrorHandler errorHandler) {
        // An expression id takes precedence over an inline formula, which is parsed only when no
        // id is set. If the id is set but the session returns null, nothing is stored and the
        // formula is ignored.
        String expressionId = itemDef.expressionId.getValue();
        if (expressionId != null) {
            Expr expression = ApplicationSession.getSession().getExpression(expressionId, errorHandler);
            if (expression != null) {
                itemDef.clientProperties.put("expr", expression);
            }
        } else {
            String formula = itemDef.formula.getValue();
            if (formula != null) {
                itemDef.clientProperties.put("expr", ExprEvaluator.parseExpr(formula, errorHandler));
            }
        }
    }
    
    public static Expr getExpr(ItemDef itemDef) {
        return (Expr)itemDef.clientProperties.get("expr");
    }

    
    
    /**
     * Transform {@link AssetQueryViewDef} back into XML.
     */
    public static AXml toXml(AssetQueryViewDef assetQueryViewDef) {
        AXml xml = assetQueryViewDef.getXml().cloneMutableFlat();
        // Drops the namespace constant's last character to get the prefix declared with the
        // namespace URI.
        String tableNamespace = DialogDefConstants.NAMESPACE.substring(0, DialogDefConstants.NAMESPACE.length()-1);
        xml.addNamespaceDecl(DialogDefConstants.NAMESPACE_URI, tableNamespace);
        
        // Only table and gallery views get a child element appended; any other type returns the
        // cloned view XML alone.
        switch (assetQueryViewDef.type.getValue()) {
        case TABLE:
            xml.appendChild( toXml(assetQueryViewDef.getTableDef()) );
            break;
        case GALLERY:
            xml.appendChild( toXml(assetQueryViewDef.getGalleryDef()) );
            break;
        }
        
        return xml;
    }
    
    /**
     * Transform {@link TableDef} back into XML.
     */
    public static AXml toXml(TableDef tableDef) {
        // Columns are appended before one sorting element, which is added even when the sort list
        // is empty.
        AXml xml = tableDef.xml.cloneMutableFlat();
        String tableNamespace = DialogDefConstants.NAMESPACE.substring(0, DialogDefConstants.NAMESPACE.length()-1);
        xml.addNamespaceDecl(DialogDefConstants.NAMESPACE_URI, tableNamespace);
        
        for (ColumnDef columnDef : tableDef.columns) {
            xml.appendChild(toXml(columnDef));
        }
        
        xml.appendChild(toXml(tableDef.sorting));
        return xml;
    }
    
    public static AXml toXml(GalleryDef galleryDef) {
        AXml xml = galleryDef.xml.cloneMutableFlat();
        String tableNamespace = DialogDefConstants.NAMESPACE.substring(0, DialogDefConstants.NAMESPACE.length()-1);
        xml.addNamespaceDecl(DialogDefConstants.NAMESPACE_URI, tableNamespace);

        // Cell items, each carrying its nested columns, come before the sorting element.
        for (CellItemDef child : galleryDef.cellItemDefs) {
            xml.appendChild(toXml(child));
        }

        xml.appendChild(toXml(galleryDef.sorting));

        return xml;
    }

    public static AXml toXml(CellItemDef cellItemDef) {
        AXml xml = cellItemDef.xml.cloneMutableFlat();
        for (ColumnDef child : cellItemDef.children) {
            xml.appendChild(toXml(child));
        }
        return xml;
    }

    public static AXml toXml(ColumnDef columnDef) {
        return columnDef.xml.cloneMutableFlat();
    }

    /**
     * Builds a new sorting element with one sort-column child per entry, carrying the key and the
     * ascending flag as attributes.
     */
    public static AXml toXml(List<SortOrder> sorting) {
        AXml sortingXml = AXml.createElement(DialogDefConstants.ELEMENT_NAME_SORTING);
        for (SortOrder sortOrder : sorting) {
            AXml sortOrderXml = AXml.createElement(DialogDefConstants.ELEMENT_NAME_SORT_COL);
            sortOrderXml.setAttr("key", sortOrder.key);
            sortOrderXml.setAttr("ascending", sortOrder.isAscending);
            sortingXml.appendChild(sortOrderXml);
        }
        return sortingXml;
    }
    
}
