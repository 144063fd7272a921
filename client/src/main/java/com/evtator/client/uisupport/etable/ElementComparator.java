package com.evtator.client.uisupport.etable;

import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts rows by the value of the sort column. Without a data provider or sort column set, the
 * objects themselves are compared.
 */
public class ElementComparator implements Comparator<Object> {

    private ColumnDataProvider dataProvider;
    private TableDef tableDef;
    private String sortColumn = null;
    /**
     * Defaults to false, so results are reversed until setSortOrderAscending(true) is called.
     */
    private boolean isSortOrderAscending;

    public ElementComparator(ColumnDataProvider columnDataProvider, TableDef tableDef) {
        this.dataProvider = columnDataProvider;
        this.tableDef = tableDef;
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (this.dataProvider != null && this.sortColumn != null) {
            ColumnDef sortColumnDef = DialogDefUtil.getColumnDef(tableDef.getColumns(), this.sortColumn);
            o1 = dataProvider.getValue(o1, sortColumnDef);
            o2 = dataProvider.getValue(o2, sortColumnDef);
        }

        // Compare
        int result = 0;
        // Integers compare exactly; other Number types compare as doubles.
        if (o1 instanceof Integer && o2 instanceof Integer) {
            result = ((Integer) o1).compareTo((Integer) o2);
        } else if (o1 instanceof Number && o2 instanceof Number) {
            Double d1 = new Double(((Number) o1).doubleValue());
            Double d2 = new Double(((Number) o2).doubleValue());
            result = d1.compareTo(d2);
        } else if (o1 instanceof Date && o2 instanceof Date) {
            result = ((Date) o1).compareTo((Date) o2);
        } else {
            // Try to parse the strings as numbers, otherwise compare them as
            // strings.
            String s1 = getString(o1);
            String s2 = getString(o2);

            // If both strings parse, they compare as numbers. Example: "10" vs "9" compares as 10 > 9, not as text.
            // A number sorts before text; if neither parses, the lower-cased strings are compared.
            Double d1 = parseDoubleOrNull(s1);
            Double d2 = parseDoubleOrNull(s2);
            if (d1 != null && d2 != null) {
                result = d1.compareTo(d2);
            } else if (d1 != null) {
                result = -1;
            } else if (d2 != null) {
                result = 1;
            } else {
                result = s1.compareTo(s2);
            }
        }

        // Descending order is produced by negating the result.
        if (!this.isSortOrderAscending) {
            result = -result;
        }

        return result;
    }

    /**
     * Returns the given object as a lower case string.
     */
    private String getString(Object o) {
        // null becomes "", so null values sort together with empty strings.
        String result = null;
        if (o instanceof LabelCellData) {
            String text = ((LabelCellData) o).getText();
            if (text != null) {
                return text.toLowerCase();
            }
            return "";
        }

        if (o != null) {
            result = o.toString().toLowerCase();
        }
        if (result == null) {
            result = "";
        }

        return result;
    }

    private Double parseDoubleOrNull(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sets the column key for sorting.
     */
    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    /**
     * True, if the Sort order is ascending for the next compare.
     */
    public void setSortOrderAscending(boolean isAscending) {
        this.isSortOrderAscending = isAscending;
    }

}
