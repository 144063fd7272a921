/*
 * Configures the Swing columns of a JTable from a TableDef, and keeps user-resized column widths
 * in an optional preference XML. setupColumns pairs definition column i with model column i. For
 * each column it installs the header renderer, a cell renderer (or a tree renderer) and an editor
 * from the factories, then sets the widths. Widths saved under a column's key are applied again
 * the next time setup runs. A ColumnWidthChangeListener writes new widths back through
 * columnPreferenceElement.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.etable.ETableColumn;
import com.evtator.client.uisupport.treetable.JTreeTable;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ETableUtil {

    /**
     * Listens to one TableColumn and stores its width in the preference XML each time the "width"
     * property changes; other property changes are ignored.
     */
    static class ColumnWidthChangeListener implements PropertyChangeListener {

        private ColumnDef column;
        private AXml preferenceXml;

        public ColumnWidthChangeListener(ColumnDef column, AXml preferenceXml) {
            this.column = column;
            this.preferenceXml = preferenceXml;
        }

        @Override
        public void propertyChange(PropertyChangeEvent ev) {
            if (ev.getPropertyName().equals("width")) {
                int newWidth = (Integer) ev.getNewValue();
                handleColumnWidthChanged(column, newWidth);
            }
        }

        public void handleColumnWidthChanged(ColumnDef column, int newWidth) {
            // Finds or creates the column's element; this gives null when preferenceXml is null or
            // the column key is null.
            AXml preferenceElement = columnPreferenceElement(column, preferenceXml);
            if (preferenceElement == null) {
                return; // no preferences to store the width in
            }
            preferenceElement.put("@width", newWidth);
        }
    }

    /**
     * Sets up header renderers, cell renderers and editors for all columns of a table.
     * @param table the table to setup
     * @param def the table definition.
     * @param preferenceXml XML to store column preferences to. May be null. If not null, column width of resizable columns changes will be stored here.
     * Can be restored automatically on next setup.
     */
    public static void setupColumns(JTable table, TableDef def, RendererFactory rendererFactory,
            EditorFactory editorFactory, AXml preferenceXml) {
        List<ColumnDef> columns = def.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            ColumnDef column = columns.get(i);
            // Assumes the column model holds at least as many columns as the definition, in the
            // same order; the ColumnDef becomes the column's identifier.
            TableColumn jtableCol = table.getColumnModel().getColumn(i);
            jtableCol.setIdentifier(column);
            int headerRowCount = def.headerRowCount.getValue();
            SortedTable sortedTable = null;
            if (table instanceof SortedTable) {
                sortedTable = (SortedTable) table;
            }
            // Header renderer for all columns, including tree columns
            TableCellRenderer headerRenderer = rendererFactory.getHeaderRenderer(table, sortedTable, headerRowCount, column);
            jtableCol.setHeaderRenderer(headerRenderer);
            // Tree columns get their renderer on the JTree, wrapped in ETreeCellRenderer with this
            // column index, and no TableColumn renderer or editor; on a table that is not a
            // JTreeTable they get neither.
            if (column.isTree.getValue()) {
                if (table instanceof JTreeTable) {
                    JTree tree = ((JTreeTable) table).getTree();
                    TableCellRenderer renderer = rendererFactory.getRenderer(column, def);
                    ETreeCellRenderer treeCellRenderer = new ETreeCellRenderer((JTreeTable) table, i, renderer);
                    tree.setCellRenderer(treeCellRenderer);
                }
            } else {
                jtableCol.setCellRenderer(rendererFactory.getRenderer(column, def));
                if (isEditableColumn(column)) {
                    jtableCol.setCellEditor(editorFactory.getEditor(column, table));
                }
            }
            // A minimum of 0 or less leaves the column's current minimum width untouched.
            int minWidth = column.minWidth.getPx(table.getFont(), 0);
            if (minWidth > 0) {
                jtableCol.setMinWidth(minWidth);
            }
            final int maxWidth = 10000; // upper bound for the column width
            int width = constrainedWidth(column.width.getPx(table.getFont(), 20), minWidth, maxWidth);
            jtableCol.setWidth(width);
            jtableCol.setPreferredWidth(width);

            // restore modified column preferences:
            if (preferenceXml != null) {
                // This reads the resizable flag before it is set from isFixedWidth further down; a
                // new TableColumn starts out resizable.
                if (jtableCol.getResizable()) {
                    AXml windowColXml = columnPreferenceElement(column, preferenceXml);
                    if (windowColXml != null) {
                        // A stored width of 0, or a missing attribute, keeps the defined width; a
                        // stored width is clamped like the defined one, e.g. 15000 becomes 10000.
                        int changedWidth = windowColXml.getInt("@width", 0);
                        if (changedWidth > 0) {
                            changedWidth = constrainedWidth(changedWidth, minWidth, maxWidth);
                            jtableCol.setWidth(changedWidth);
                            jtableCol.setPreferredWidth(changedWidth);
                        }
                    }
                }
            }

            jtableCol.setResizable(column.isFixedWidth.getValue() == false);
            // The listener is added only after the widths above are applied, so setup itself
            // writes nothing back; with a null preferenceXml its writes do nothing.
            if (jtableCol.getResizable()) {
                ColumnWidthChangeListener l = new ColumnWidthChangeListener(column, preferenceXml);
                jtableCol.addPropertyChangeListener(l);
            }
        }
    }

    /**
     * Caps width at max, then raises it to min, so min wins if it exceeds max: width 50, min 80,
     * max 60 gives 80.
     */
    static int constrainedWidth(int width, int min, int max) {
        return Math.max(min, Math.min(width, max));
    }

    /**
     * Returns the element whose key attribute matches the column key, creating one under columns
     * when find returns none; even a read during setup adds an element holding only the key.
     */
    static AXml columnPreferenceElement(ColumnDef column, AXml preferenceXml) {
        if (preferenceXml == null) {
            return null;
        }
        if (column.key.getValue() == null) {
            // columns without key have no persistent preferences
            return null;
        }
        AXml columnXml = preferenceXml.find("columns.column@key", column.key.getValue());
        if (columnXml == null) {
            columnXml = preferenceXml.create("columns.column<*>");
            columnXml.put("@key", column.key.getValue());
        }
        return columnXml;
    }

    /**
     * Uses the column id when set; otherwise joins the formula, unwrapped from an ExprWrapper, to
     * the source with a dash, e.g. formula "a" and source "b" give "a-b".
     */
    static String columnId(ETableColumn column) {
        if (column.id != null) {
            return column.id;
        }
        Object formulaId = column.formula;
        if (column.formula instanceof XMLEditorExprEvaluator.ExprWrapper) {
            formulaId = ((XMLEditorExprEvaluator.ExprWrapper) column.formula).getFormula();
        }
        return formulaId + "-" + column.source;
    }

    /**
     * Returns true if the column is editable or is a text area column.
     */
    public static boolean isEditableColumn(ColumnDef column) {
        // Text area columns get an editor even when they are not flagged editable.
        return column.isEditable.getValue() || ColumnType.TEXTAREA == column.type.getValue();
    }
}
