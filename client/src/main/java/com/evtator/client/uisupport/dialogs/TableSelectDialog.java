package com.evtator.client.uisupport.dialogs;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.JTableUtils;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Dialog which has a table with checkboxes for selection.
 */
public class TableSelectDialog<E> extends JDialog implements ActionListener, DialogResult {

    /** ApplicationSession reference */
    ApplicationSession appSession;

    private JTable table;
    private JButton okButton;
    private JButton cancelButton;
    private JButton ignoreButton;
    private JButton allSelectButton;
    private JButton allDeselectButton;

    private final Border componentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);

    private SimpleTableModel<E> model;
    /**
     * One flag per row of the model, index-aligned with model.getRows(); read and written by the
     * table's checkbox column and by the select/deselect buttons.
     */
    private boolean[] selected;

    /**
     * Stays null until OK or ignore is pressed, so null means the dialog was cancelled or closed;
     * an empty list means ignore or nothing selected.
     */
    private List<E> result;

    /**
     * Constructs a TableSelectDialog.
     * @param appSession  ApplicationSession reference
     * @param parent      parent reference
     * @param title       title of the dialog
     * @param message     message text
     * @param model       table model
     */
    public TableSelectDialog(ApplicationSession appSession, Frame parent, String title,
            String message, SimpleTableModel<E> model, boolean addIgnoreButton, boolean stringWrapping) {

        super(parent, title, true, UIUtilities.getGraphicsConfiguration(parent));
        init(parent, appSession, title, message, model, addIgnoreButton, stringWrapping);

    }

    /**
     * Constructs a TableSelectDialog.
     * @param appSession  ApplicationSession reference
     * @param parent      parent reference
     * @param title       title of the dialog
     * @param message     message text
     * @param model       table model
     * @param addIgnoreButton true if additional "ignore" button is to be added to the dialog
     */
    public TableSelectDialog(ApplicationSession appSession, Dialog parent, String title,
            String message, SimpleTableModel<E> model, boolean addIgnoreButton, boolean stringWrapping) {

        super(parent, title, true, UIUtilities.getGraphicsConfiguration(parent));
        init(parent, appSession, title, message, model, addIgnoreButton, stringWrapping);

    }

    /**
     * Cell renderer for multiline entries.
     */
    private static class StringWrapCellRenderer extends JTextArea implements TableCellRenderer {

        private TableCellRenderer defaultRenderer;

        private final int maxRowHeight = 160;
        private final int minRowHeight = 16;
        private final int additionalRowHeight;

        /**
         * Constructs the cell renderer.
         *
         * @param defaultRenderer default TableCellRenderer to delegate 'getTableCellRendererComponent' to
         * @param rowMargin margin around cell content
         */
        public StringWrapCellRenderer(TableCellRenderer defaultRenderer, int rowMargin) {
            this.defaultRenderer = defaultRenderer;
            // Row margin applies above and below the content, so it is counted twice; a margin of
            // 1 adds 2 pixels.
            additionalRowHeight = 2 * rowMargin;
            setWrapStyleWord(true);
            setLineWrap(true);
        }

        /**
         * Gets a component that can be used to paint cell.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            int colWidth = table.getColumnModel().getColumn(column).getWidth();
            return getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column, colWidth);
        }
        /**
         * Gets a component that can be used to paint cell.
         * Private method is queried from initial dialog setup to get the height of table.
         *
         * @param table
         * @param value
         * @param isSelected
         * @param hasFocus
         * @param row
         * @param column
         * @param colWidth
         * @return
         */
        private Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column, int colWidth) {
            setText((String) value);
            // Fixing the width and giving a height of 1 lets the text area compute its wrapped
            // preferred height for exactly this column width.
            setSize(new Dimension(colWidth, 1));
            /* Adjust height of row. */
            int newRowHeight = getPreferredSize().height + additionalRowHeight;
            // The height is clamped to 16..160 pixels; text needing 300 pixels becomes 160 and a
            // single short line at least 16.
            newRowHeight = Math.max(newRowHeight, minRowHeight);
            newRowHeight = Math.min(newRowHeight, maxRowHeight);
            /* Only set new row height if bigger because we first will check all columns for the entries
             * needed height. */
            if (column == 1 || newRowHeight > table.getRowHeight(row)) {
                table.setRowHeight(row, newRowHeight);
            }
            /* Use standard component for colors. */
            Component defaultComp = defaultRenderer.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
            setBackground(defaultComp.getBackground());
            return this;
        }

    }

    /**
     * Initializes the dialog
     *
     * @param parent dialogs parent frame
     * @param appSession used for localization strings
     * @param title dialogs title
     * @param message message, above the tale
     * @param model table model
     * @param stringWrapping is string wrapping (multiline in cells) to be done
     */
    private void init(Window parent, ApplicationSession appSession, String title,
            String message, SimpleTableModel<E> model, boolean addIgnoreButton, boolean stringWrapping) {

        // Palette windows may float above normal windows; without this the modal dialog could end
        // up hidden behind its parent.
        if (AbstractWindow.isPaletteWindow(parent)) {
            /* Ensure that the dialog will always be on top of other windows to get the focus. */
            setAlwaysOnTop(true);
        }
        
        this.model = model;
        this.appSession = appSession;
        // Every row starts selected, so pressing OK at once returns all rows.
        selected = new boolean[model.getRows().size()];
        Arrays.fill(selected, true);

        setTitle(title);
        getContentPane().setLayout(new BorderLayout());

        // main panel (message and list)
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        mainPanel.add(label, BorderLayout.NORTH);

        // create table
        MyTableModel tableModel = new MyTableModel();
        table = new JTable(tableModel);

        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setFocusable(false);
        table.setShowVerticalLines(false);
        // Only the header height is changed; its width stays as Swing computes it.
        table.getTableHeader().setPreferredSize( new Dimension (
                table.getTableHeader().getPreferredSize().width,
                JTableUtils.getPreferredHeaderSize(table, 1).height) );

        // first column (checkboxes)
        int width = new JCheckBox().getPreferredSize().width;
        TableColumn column = table.getColumnModel().getColumn(0);
        column.setMaxWidth(width);
        column.setMinWidth(width);
        column.setResizable(false);

        // set column widths, if provided
        int[] colWidths = model.getColumnWidths();
        // Widths index the model's columns, which sit one column to the right in the table because
        // column 0 holds the checkboxes; zero or negative widths keep the default.
        for (int i = 0; i < colWidths.length; i++) {
            if (colWidths[i] > 0) {
                column = table.getColumnModel().getColumn(i + 1);
                column.setPreferredWidth(colWidths[i]);
            }
        }

        final EScrollPane scrollPane = new EScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy( EScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        // A copy is taken so adjusting the height does not change the table's own preferred size.
        Dimension tableSize = new Dimension(table.getPreferredSize());
        /* If string wrapping needed, use big row size to ensure string in one cell needs only on way for size calculation. */
        if (stringWrapping && Arrays.asList(model.getColumnClasses()).contains(String.class)) {
            // With a huge starting height, the first-column rule and the only-grow rule in the
            // renderer always replace it with the measured height.
            table.setRowHeight(10000);
            
            table.setDefaultRenderer(String.class, new StringWrapCellRenderer(table.getDefaultRenderer(String.class), 
                    table.getRowMargin()));
            
            /* Get, how much rows needs and how wide columns are to set correct and maximal size for table. Therefore
             * set names as initial default values, add for each renderer value and determine, which size rows need. */
            int sumOfRowHeights = 0;
            int rowCount = table.getRowCount();
            int columnCount = table.getColumnCount();
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    TableCellRenderer cellRenderer = table.getCellRenderer(i, j);
                    if (table.getColumnClass(j) == String.class) {
                        /* Get column width from column width array instead of get table column, because they
                         * are now too big ... */
                        int colWidth = colWidths[j - 1];
                        ((StringWrapCellRenderer) cellRenderer).getTableCellRendererComponent(table,
                                table.getValueAt(i, j), false, false, i, j, colWidth);
                    } else {
                        // Non-string cells are rendered too so any renderer that adjusts row
                        // heights gets the same chance before the sum is taken.
                        cellRenderer.getTableCellRendererComponent(table, table.getValueAt(i, j), false, false, i, j);
                    }
                }
                sumOfRowHeights += table.getRowHeight(i);
            }
            // The extra 10 pixels are slack so the measured rows fit without an unnecessary
            // vertical scrollbar.
            tableSize.height = sumOfRowHeights + 10;
            /* Realistically, if table needs more than 700 pixels and can't scroll and wrap correctly, will end up in
             * a non-usable mess. In addition, dialog will grow over screen, no borders and no title bar available for
             * Mac and X-Man. */
            if (tableSize.height > 700) {
                tableSize.height = 700;
            }
        } else {
            // Without wrapping, rows keep their uniform height and the viewport is capped lower,
            // at 400 pixels, with the rest reached by scrolling.
            tableSize.height += 10;
            if (tableSize.height > 400) {
                tableSize.height = 400;
            }
        }
        scrollPane.getViewport().setPreferredSize(tableSize);
        mainPanel.setBorder(componentBorder);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // button panel
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));

        okButton = new JButton(appSession.getLocalizedString("ok"));
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        if (addIgnoreButton) {
            ignoreButton = new JButton(appSession.getLocalizedString("ignore"));
            // Ignore shares the OK action command, but actionPerformed tells the buttons apart by
            // source, not by command.
            ignoreButton.setActionCommand("OK");
            ignoreButton.addActionListener(this);
        }
        cancelButton = new JButton(appSession.getLocalizedString("cancel"));
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(this);

        allSelectButton = new JButton(appSession.getLocalizedString("select-all"));
        allSelectButton.setActionCommand("SELECT_ALL");
        allSelectButton.addActionListener(this);
        allDeselectButton = new JButton(appSession.getLocalizedString("deselect-all"));
        allDeselectButton.setActionCommand("DESELECT_ALL");
        allDeselectButton.addActionListener(this);

        buttonPane.add(allSelectButton);
        buttonPane.add(Box.createHorizontalStrut(5));
        buttonPane.add(allDeselectButton);
        buttonPane.add(Box.createHorizontalGlue());
        // On macOS the confirming button goes rightmost, after cancel; elsewhere OK comes first.
        if (AppEnvironment.isMacintosh()) {
            buttonPane.add(cancelButton);
            if (addIgnoreButton) {
                buttonPane.add(Box.createHorizontalStrut(5));
                buttonPane.add(ignoreButton);
            }
            buttonPane.add(Box.createHorizontalStrut(5));
            buttonPane.add(okButton);
        } else {
            buttonPane.add(okButton);
            if (addIgnoreButton) {
                buttonPane.add(Box.createHorizontalStrut(5));
                buttonPane.add(ignoreButton);
            }
            buttonPane.add(Box.createHorizontalStrut(5));
            buttonPane.add(cancelButton);
        }
        buttonPane.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        mainPanel.add(buttonPane, BorderLayout.SOUTH);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getRootPane().setDefaultButton(okButton);

        MacUIUtilities.setDialogContentPaneBorder(getContentPane());
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();
        // Selection changes only repaint; the dialog stays open and result is untouched.
        if (source == allSelectButton) {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = true;
            }
            table.repaint();
            return;
        }
        if (source == allDeselectButton) {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = false;
            }
            table.repaint();
            return;
        }
        if (source == okButton) {
            result = new ArrayList<E>();
            List<E> items = model.getRows();
            // Selected flags are matched to rows by index, so the model's row list must not change
            // size while the dialog is open.
            for (int i = 0; i < items.size(); i++) {
                if (selected[i]) {
                    result.add(items.get(i));
                }
            }
        } else if (ignoreButton != null && source == ignoreButton) {
            result = new ArrayList<E>();
        }

        // Reached for OK, ignore and cancel alike; only cancel leaves result null.
        setVisible(false);
        dispose();
    }

    /**
     * @see com.evtator.client.uisupport.dialogs.DialogResult#isCancel()
     */
    @Override
    public boolean isCancel() {
        return result == null;
    }

    /**
     * @see com.evtator.client.uisupport.dialogs.DialogResult#getIntResult()
     */
    @Override
    public int getIntResult() {
        // This dialog reports its outcome only through getResultObject and isCancel.
        return 0;
    }

    /**
     * @see com.evtator.client.uisupport.dialogs.DialogResult#getResultObject()
     */
    @Override
    public Object getResultObject() {
        return result;
    }

    /**
     * MyTableModel
     *
     */
    private final class MyTableModel extends AbstractTableModel {

        private final String[] COLUMN_NAMES;
        private final String[] COLUMN_KEYS;
        private final Class<?>[] COLUMN_CLASSES;

        /**
         * Column metadata is read once at construction, so later changes to the SimpleTableModel's
         * column arrays are not seen.
         */
        public MyTableModel() {
            COLUMN_NAMES = model.getColumnNames();
            COLUMN_KEYS = model.getColumnKeys();
            COLUMN_CLASSES = model.getColumnClasses();
        }

        @Override
        public int getColumnCount() {
            // One extra column at index 0 holds the selection checkbox; all other indices shift
            // down by one into the model arrays.
            return COLUMN_NAMES.length + 1;
        }

        @Override
        public String getColumnName(int columnIndex) {
            if (columnIndex == 0) {
                return "";
            }
            return COLUMN_NAMES[columnIndex - 1];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return Boolean.class;
            }
            Class<?> colClass = COLUMN_CLASSES[columnIndex - 1];
            // A null column class falls back to String, which also makes that column eligible for
            // wrapping.
            return colClass != null ? colClass : String.class;
        }

        @Override
        public int getRowCount() {
            return model.getRows().size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return Boolean.valueOf(selected[rowIndex]);
            }
            return model.getColumnValue(model.getRows().get(rowIndex), COLUMN_KEYS[columnIndex - 1]);
        }

        /**
         * @see javax.swing.table.TableModel#isCellEditable(int, int)
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the checkbox column is editable; data cells are read-only.
            return columnIndex == 0;
        }

        /**
         * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
         */
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Values that are not Boolean are ignored rather than rejected.
            if (columnIndex == 0 && value instanceof Boolean) {
                selected[rowIndex] = ((Boolean) value).booleanValue();
            }
        }

    }

    /**
     * Shows the TableSelectDialog and waits for the result.
     *
     * @param appSession  ApplicationSession reference
     * @param parent      parent reference
     * @param title       title of the dialog
     * @param message     message text
     * @param model       table model
     * @return the selected objects
     */
    public static <E> List<E> showDialog(ApplicationSession appSession, Window parent, String title, String message,
            SimpleTableModel<E> model, boolean addIgnodeButton) throws XMLEditorException {
        return showDialog(appSession, parent, title, message, model, addIgnodeButton, false);
    }

    /**
     * Shows the TableSelectDialog and waits for the result.
     *
     * @param appSession  ApplicationSession reference
     * @param parent      parent reference
     * @param title       title of the dialog
     * @param message     message text
     * @param model       table model
     * @param addIgnoreButton if true an additional button "ignore" is added next to the default buttons
     * @param stringWrapping is string wrapping (multiline in cells) to be done
     * @return the selected objects
     * @throws XMLEditorException passes any error down to caller
     */
    @SuppressWarnings( "unchecked" )
    public static <E> List<E> showDialog(ApplicationSession appSession, final Window parent, String title,
            String message, SimpleTableModel<E> model, boolean addIgnoreButton, boolean stringWrapping) throws XMLEditorException {
        MySetup<E> setup = new MySetup<E>();
        setup.appSession = appSession;
        setup.parent = parent;
        setup.title = title;
        setup.message = message;
        setup.model = model;
        setup.addIgnoreButton = addIgnoreButton;
        setup.stringWrapping = stringWrapping;
        try {
            DialogResult result = DialogRunner.show(setup, setup);
            // A null return means the dialog was cancelled.
            return (List<E>)result.getResultObject();
        } catch (XMLEditorException e) {
            throw e;
        } catch (Throwable e) {
            throw new XMLEditorException(e);
        }
    }

    /**
     * Setup class for dialog
     */
    private static final class MySetup<E> implements DialogFactory {

        ApplicationSession appSession;
        Window parent;
        String title;
        String message;
        SimpleTableModel<E> model;
        boolean addIgnoreButton;
        boolean stringWrapping;

        @SuppressWarnings( "unchecked" )
        @Override
        public Dialog createDialog(Object setup) {
            Dialog dialog;
            // Any parent that is not a Dialog is cast to Frame, so a different Window type or
            // null-incompatible parent fails here with ClassCastException.
            if (parent instanceof Dialog) {
                dialog = new TableSelectDialog<E>(appSession, (Dialog) parent, title, message, model, addIgnoreButton, stringWrapping);
            } else {
                dialog = new TableSelectDialog<E>(appSession, (Frame) parent, title, message, model, addIgnoreButton, stringWrapping);
            }
            dialog.pack();
            UIUtilities.centerOnParentComponent(dialog, parent);

            return dialog;
        }

        @SuppressWarnings( "unchecked" )
        @Override
        public DialogResult getResult(Dialog dialog) {
            // This factory only ever creates TableSelectDialog instances, so the cast holds for
            // dialogs it built.
            return (TableSelectDialog<E>) dialog;
        }

    }

}
