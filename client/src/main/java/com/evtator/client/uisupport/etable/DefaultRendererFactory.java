/*
 * Builds Swing header and cell renderers for table columns from their column definitions, choosing
 * a renderer by column type and feeding label renderers through inner content providers. Cell
 * values come from the column data provider and are converted once into display forms: date info,
 * number info or color icons. Converted values are cached per row and column, except for cell-row
 * columns. The cache is a list sized to the row count of whichever model was set last, and the
 * listener callbacks keep it aligned by clearing, inserting or removing slots as rows change.
 * setModel or setTableModel must be called before any value is fetched, and every cache access
 * checks that it runs on the event dispatch thread.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.support.schedule.CalendarViewItem;
import com.evtator.client.support.schedule.ScheduleCalendarViewItem;
import com.evtator.client.support.applet.misc.ColorIcon;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.DialogDefConstants;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.XsDateTime;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Transform data from etable model into respective renderer for column definition
 * including handling special columns and multiline rows
 */
public class DefaultRendererFactory implements RendererFactory, ETableModel.ETableModelListener, TableModelListener {

    /**
     * Null when the one-argument constructor is used; getRenderer then skips the multiline branch
     * and renders such columns as plain text.
     */
    private final ETable table;                  // needed for cells with rows ..

    /**
     * Source of raw cell values, also handed to the checkbox, textarea and html renderers so they
     * fetch values themselves.
     */
    private final ColumnDataProvider columnDataProvider;

    private ETableModel etableModel;
    private TableModel tableModel;

    private CellStyler cellStyler;

    /**
     * One slot per model row, indexed like the model; a null slot means nothing is cached for that
     * row yet, and a null map entry means the column has not been computed.
     */
    private List<Map<ColumnDef, Object>> values; // Map with already computed values per row and column

    public DefaultRendererFactory(ETable table, ColumnDataProvider columnDataProvider) {
        this.table = table;
        this.columnDataProvider = columnDataProvider;
    }

    public DefaultRendererFactory(ColumnDataProvider columnDataProvider) {
        this(null, columnDataProvider);
    }

    /**
     * Detaches from the previous model, then rebuilds the cache with one empty slot per element;
     * the model must not be null because its size is read before it is registered.
     */
    public void setModel(ETableModel model) {
        CSSwingUtilities.checkOnEDT();
        if (etableModel != null) {
            etableModel.removeETableModelListener(this);
        }
        etableModel = model;
        values = new ArrayList<Map<ColumnDef, Object>>(); // remove all
        for (int i = 0; i < model.getSize(); i++) {
            values.add(null);
        }
        model.addETableModelListener(this);
    }

    /**
     * Same reset as setModel but sized from getRowCount; whichever setter ran last determines the
     * cache length.
     */
    public void setTableModel(TableModel tableModel) {
        CSSwingUtilities.checkOnEDT();
        if (this.tableModel != null) {
            this.tableModel.removeTableModelListener(this);
        }
        this.tableModel = tableModel;
        values = new ArrayList<Map<ColumnDef, Object>>(); // remove all
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            values.add(null);
        }
        tableModel.addTableModelListener(this);
    }

    public void setCellStyler(CellStyler cellStyler) {
        this.cellStyler = cellStyler;
    }

    public CellStyler getCellStyler() {
        return cellStyler;
    }

    public ColumnDataProvider getColumnDataProvider() {
        return columnDataProvider;
    }

    /**
     * @param node node of the etable
     * @param column column definition to get value for
     * @param rowIndex index of the row
     * @return value of column for node (node may be null)
     */
    private Object getValue(Object node, ColumnDef column, int rowIndex) {
        // The cache list is mutated by listener callbacks, so reads and writes are confined to the
        // event dispatch thread rather than synchronized.
        CSSwingUtilities.checkOnEDT();
        if (node == null) {
            return null;
        }
        // root of tree is not part of the model
        if (node instanceof DefaultTreeNode && ((DefaultTreeNode) node).getParent() == null) {
            return null;
        }

        // Cell rows of multiline columns are fetched and converted on every call; only ordinary
        // columns use the row cache.
        if (column.isCellRow.getValue()) { // cell row values are not cached
            Object value = columnDataProvider.getValue(node, column);
            value = convertValue(value, column);
            return value;
        } else {
            // A row outside the cache, for example one the listeners have not yet been told about,
            // yields null instead of an index exception.
            if (rowIndex >= 0 && rowIndex < values.size()) {

                Map<ColumnDef, Object> rowValues = values.get(rowIndex);
                if (rowValues == null) {
                    rowValues = new HashMap<ColumnDef, Object>();
                    values.set(rowIndex, rowValues);
                }
                Object value = rowValues.get(column);
                // Because null marks a missing entry, a value that converts to null is never
                // remembered and the provider is asked again on each paint.
                if (value == null) {
                    value = columnDataProvider.getValue(node, column);
                    value = convertValue(value, column);
                    rowValues.put(column, value);
                }
                return value;
            } else {
                return null; // row index outside of cached rows
            }
        }
    }

    /**
     * Convert value according column type to display type
     */
    public static Object convertValue(Object value, ColumnDef column) {
        // DATE columns: values that are not already a Date go through TypeConversion first, and
        // only a Date result is formatted; a mode of "offset" in any case selects the relative
        // form, otherwise the absolute form.
        if (ColumnType.DATE == column.type.getValue()) {
            if (!(value instanceof Date)) {
                value = TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, value);
            }
            String mode = column.mode.getValue();
            if (value instanceof Date) {
                if ("offset".equalsIgnoreCase(mode)) {
                    value = getDateInfoOffset((Date) value, column);
                } else {
                    value = getDateInfo((Date) value, column);
                }
            }

        } else if (ColumnType.NUMBER == column.type.getValue()) {
            // NUMBER columns: a format that is null or not a valid DecimalFormat pattern throws,
            // and the exception is swallowed so n.toString() is used; e.g. pattern "#,##0.00"
            // renders 1234.5 as "1,234.50". Non-Number values pass through unchanged.
            if (value instanceof Number) {
                Number n = (Number) value;
                String renderString = null;
                if (column.format != null) {
                    try {
                        renderString = new DecimalFormat(column.format.getValue()).format(n);
                    } catch (Exception e) {
                        // invalid format -> fall back to toString
                    }
                }
                if (renderString == null) {
                    renderString = n.toString();
                }
                value = new NumberInfo(n, renderString);
            }
        } else if (ColumnType.COLOR == column.type.getValue()) {
            // COLOR columns: any value that is not a Color becomes null so the cell shows no icon;
            // all other column types are returned unchanged.
            if (value instanceof Color) {
                value = ColorIcon.get8x8ColorIcon((Color) value);
            } else {
                value = null;
            }
        }
        return value;
    }

    @Override
    public TableCellRenderer getHeaderRenderer(JTable table,
            SortedTable sortedTable, int headerRowCount, ColumnDef column) {

        // Header cells show only the column label, aligned by the column's horizontal alignment
        // with left as default.
        ColumnContentProvider cp = new HeaderContentProvider(column);
        int halign = DialogDefUtil.swingAlignment(column.align.getValue(DialogDefConstants.HAlign.LEFT));
        return new ETableHeaderRenderer(table, sortedTable, headerRowCount, cp, halign, column.headerFont.getValue());
    }

    @Override
    public TableCellRenderer getRenderer(ColumnDef column, TableDef parent) {

        // Alignments default to left and center when the column leaves them unset.
        int halign = DialogDefUtil.swingAlignment(column.align.getValue(DialogDefConstants.HAlign.LEFT));
        int valign = DialogDefUtil.swingVAlignment(column.valign.getValue(DialogDefConstants.VAlign.CENTER));
        // Each cell row gets its own renderer by recursion, paired with its key so the multiline
        // renderer can lay the rows out by id.
        if (ColumnType.MULTILINE == column.type.getValue() && table != null) {
            List<? extends ColumnDef> rows = column.getCellRows();
            TableCellRenderer[] rows_ = new TableCellRenderer[rows.size()];
            String[] rows_id = new String[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                rows_id[i] = rows.get(i).key.getValue();
                rows_[i] = getRenderer(rows.get(i), parent);
            }
            return new MultilineRenderer(table, column, rows_id, rows_);
        } else if (ColumnType.BOOL == column.type.getValue() && column.changeable.getValue()) { // changeable checkbox
            return new CheckboxCellRenderer(this, columnDataProvider, column, 2);
        } else if (ColumnType.LONGTEXT == column.type.getValue()) { // long text
            return new TextareaCellRenderer(this, columnDataProvider, column, halign, valign, 2);
        } else if (ColumnType.HTML == column.type.getValue()) {
            return new HtmlCellRenderer(columnDataProvider, column, parent);
        } else {
            ColumnContentProvider cp = null;
            // Horizontal padding per cell; icon columns use none so the icon fills the cell width.
            int hGap = 2; // padding to left and right of cell

            if (ColumnType.DATE == column.type.getValue()) {
                cp = new StaticDateColumnContentProvider(column);
            } else if (ColumnType.ICON == column.type.getValue()) {
                cp = new StaticIconColumnContentProvider(column);
                hGap = 0;
            } else if (ColumnType.COLOR == column.type.getValue()) {
                cp = new StaticIconColumnContentProvider(column); // getValue returns color icon -> use icon provider
                hGap = 2;
            } else {
                cp = new StaticTextColumnContentProvider(column);
            }
            return new LabelCellRenderer(this, cp, column, hGap);
        }
    }

    // ETableModelListener

    @Override
    public void sortingChanged() {
    }

    /**
     * Clears the inclusive range so values are recomputed lazily on the next paint; both indices
     * must lie inside the cache.
     */
    @Override
    public void elementsChanged(int startIndex, int endIndex) {
        CSSwingUtilities.checkOnEDT();
        for (int i = startIndex; i <= endIndex; i++) {
            values.set(i, null);
        }
    }

    @Override
    public void elementsDeleted(int startIndex, int endIndex) {
        CSSwingUtilities.checkOnEDT();
        // Removes from the end downward so the indices still to be removed do not shift; e.g.
        // start 2, end 4 removes slots 4, 3, then 2.
        for (int i = endIndex; i >= startIndex; i--) {
            values.remove(i);
        }
    }

    @Override
    public void elementsInserted(int startIndex, int endIndex) {
        CSSwingUtilities.checkOnEDT();
        // The range is inclusive, so e.g. rows 3 to 5 give n = 3 empty slots inserted at index 3,
        // pushing later cached rows down by three.
        int n = endIndex - startIndex + 1;
        for (int i = 0; i < n; i++) {
            values.add(startIndex, null);
        }
    }

    @Override
    public void elementsReplaced() {
    }

    @Override
    public void willReplaceElements() {
    }

    // ColumnContentProvider accessing the the table model

    /**
     * Content provider for table header
     */
    private class HeaderContentProvider extends ColumnContentProvider {

        /**
         * The header text is read once when the provider is built.
         */
        private final String label;

        public HeaderContentProvider(ColumnDef column) {
            label = column.label.getValue();
        }

        @Override
        public Icon getIcon(Object node, int row) {
            return null;
        }

        @Override
        public String getText(Object node, int row) {
            return label;
        }
    }

    /**
     * Content provider for static column of tree
     */
    private class StaticTextColumnContentProvider extends ColumnContentProvider {

        ColumnDef column;

        public StaticTextColumnContentProvider(ColumnDef column) {
            this.column = column;
        }

        @Override
        public String getText(Object node, int row) {
            // Precedence is LabelCellData text, then the boolean mark, then toString, which for
            // NumberInfo is the formatted number.
            Object value = DefaultRendererFactory.this.getValue(node, column, row);
            if (value instanceof LabelCellData) {
                return ((LabelCellData) value).getText();
            }
            if (ColumnType.BOOL == column.type.getValue()) {
                // True shows a single mark character; false, null or non-boolean values show an
                // empty string.
                return Boolean.TRUE.equals(value) ? "\u2713" : "";
            }
            if (value != null) {
                return value.toString();
            }
            return null;
        }

        @Override
        public Icon getIcon(Object node, int row) {
            // Only LabelCellData values carry an icon; plain values render as text alone.
            Object value = DefaultRendererFactory.this.getValue(node, column, row);
            if (value instanceof LabelCellData) {
                return ((LabelCellData) value).getIcon();
            }
            return null;
        }

        @Override
        public Color getBgColor(Object value, int row) {
            return null;
        }

        @Override
        public Color getFgColor(Object value, int row) {
            return null; // null -> type defined by instance type
        }
    }

    /**
     * Content provider for static column of tree
     */
    private class StaticIconColumnContentProvider extends ColumnContentProvider {

        ColumnDef column;

        public StaticIconColumnContentProvider(ColumnDef column) {
            this.column = column;
        }

        @Override
        public String getText(Object node, int row) {
            return null;
        }

        @Override
        public Icon getIcon(Object node, int row) {
            // Icon columns and color columns both end here; convertValue has already turned colors
            // into small color icons, and any non-icon value shows nothing.
            Object value = DefaultRendererFactory.this.getValue(node, column, row);
            if (value != null && value instanceof Icon) {
                return (Icon) value;
            }
            return null;
        }

        @Override
        public Color getBgColor(Object value, int row) {
            return null;
        }

        @Override
        public Color getFgColor(Object value, int row) {
            return null; // null -> type defined by instance type
        }
    }

    /**
     * Support column types / classes related to calendar
     */
    public interface CalendarColumnInETable {

        public CalendarViewItem.DateType getDateType();
    }

    /**
     * Content provider for static column of tree
     */
    private class StaticDateColumnContentProvider extends ColumnContentProvider {
        // Date formatted according to short/medium/long/date/none

        ColumnDef column;

        final int MODE_DATE = 0;
        final int MODE_OFFSET = 1;

        int mode;

        /**
         * Foreground used for dates that lie before the moment they were converted; may be null,
         * meaning the default color.
         */
        Color negativeColor;

        public StaticDateColumnContentProvider(ColumnDef column) {
            this.column = column;
            mode = MODE_DATE;
            if ("offset".equalsIgnoreCase(column.mode.getValue())) {
                mode = MODE_OFFSET;
            }
            negativeColor = column.negativeColor.getValue();
        }

        @Override
        public String getText(Object node, int row) {
            Object value = DefaultRendererFactory.this.getValue(node, column, row);
            if (value instanceof DateInfo) {
                return ((DateInfo) value).renderString;
            }
            // A single space rather than null is returned for values that are not dates.
            return " ";
        }

        @Override
        public Icon getIcon(Object node, int row) {
            return null;
        }

        @Override
        public Color getBgColor(Object node, int row) {
            return null;
        }

        @Override
        public Color getFgColor(Object node, int row) {
            // Calendar columns of the actual date type show red when the schedule item's
            // checkrow() is true, which takes precedence over the past-date color; other dates
            // before now use negativeColor.
            Object value = DefaultRendererFactory.this.getValue(node, column, row);
            if (value instanceof DateInfo) {
                if (column instanceof CalendarColumnInETable) {
                    CalendarColumnInETable ccr = (CalendarColumnInETable) column;
                    if (ccr.getDateType() == CalendarViewItem.DateType.ACTUAL &&
                            node instanceof ScheduleCalendarViewItem) {
                        ScheduleCalendarViewItem scvi = (ScheduleCalendarViewItem) node;
                        if (scvi.checkrow()) {
                            return Color.red;
                        }
                    }
                }
                DateInfo dateOffset = (DateInfo) value;
                if (dateOffset.isInPast) {
                    return negativeColor;
                }
                return null;
            }
            return null; // null -> type defined by instance type
        }

    }

    /**
     * Container for value date and string of value according
     * column definition
     */
    public static class DateInfo {
        /**
         * isInPast is fixed when the value is converted, so a cached date stays not-past after the
         * time passes until its row is invalidated by a change event.
         */
        Date date;
        String renderString;
        boolean isInPast;

        public DateInfo(Date date, String renderString, boolean isInPast) {
            this.date = date;
            this.renderString = renderString;
            this.isInPast = isInPast;
        }

        public String getRenderString() {
            return renderString;
        }
    }

    /**
     * Convert date to string according column information
     * @param d date to convert
     * @param column column definition
     * @return date info with string of date according column
     */
    private static DateInfo getDateInfo(Date d, ColumnDef column) {
        // Date and time styles both default to "short"; when the time style is "none" the date is
        // formatted in UTC instead of the default time zone.
        Date now = new Date();
        String formatString;
        String dateFormat = column.dateFormat.getValue("short");
        String timeFormat = column.timeFormat.getValue("short");
        if ("none".equals(timeFormat)) {
            formatString = DateFormatUtil.format(d, dateFormat, timeFormat, TimeZone.getTimeZone("UTC"));
        } else {
            formatString = DateFormatUtil.format(d, dateFormat, timeFormat);
        }
        return new DateInfo(d, formatString, d.before(now));
    }

    /**
     * Convert date to offset day string
     * @param d date to convert
     * @param column column definition
     * @return date info with string of date offset
     */
    private static DateInfo getDateInfoOffset(Date d, ColumnDef column) {
        // The render string is a relative day offset computed by DateFormatUtil; the past flag is
        // set the same way as in getDateInfo.
        Date now = new Date();
        String offsetString = DateFormatUtil.formatOffset(d);
        return new DateInfo(d, offsetString, d.before(now));
    }

    /**
     * toString returns the formatted string, which is how the text provider displays numbers
     * without knowing this type.
     */
    private static class NumberInfo {
        Number number;
        String renderString;

        public NumberInfo(Number number, String renderString) {
            this.number = number;
            this.renderString = renderString;
        }

        @Override
        public String toString() {
            return renderString;
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // UPDATE events inside the cache clear just those rows; any other UPDATE rebuilds the
        // whole cache from the table model, e.g. a data-changed event with last row
        // Integer.MAX_VALUE or a header event with first row -1.
        CSSwingUtilities.checkOnEDT();
        int type = e.getType();
        switch (type) {

            case TableModelEvent.UPDATE:
                if (e.getFirstRow() >= 0 && e.getLastRow() < values.size()) {
                    elementsChanged(e.getFirstRow(), e.getLastRow());
                } else {
                    values = new ArrayList<Map<ColumnDef, Object>>(); // remove all
                    for (int i = 0; i < tableModel.getRowCount(); i++) {
                        values.add(null);
                    }
                }
                break;

            case TableModelEvent.INSERT:
                // INSERT and DELETE carry inclusive row ranges, matching the model callbacks, so
                // they are forwarded directly.
                elementsInserted(e.getFirstRow(), e.getLastRow());
                break;

            case TableModelEvent.DELETE:
                elementsDeleted(e.getFirstRow(), e.getLastRow());
                break;

            default:
                break;
        }
    }
}
