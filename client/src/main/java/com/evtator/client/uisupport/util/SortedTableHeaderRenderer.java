/*
 * Renders one sortable-table header cell as a panel that holds a text or icon label in the centre
 * and a sort arrow on the right. getTableCellRendererComponent sets the label content, the
 * colours, the arrow, the tooltip and the width, height and selection fields that paintComponent
 * later reads. Those fields are shared state, so a render call for a cell must come before that
 * cell is painted. On single-row headers, stretched background images replace the default
 * background; multi-row headers draw their text through the nested label.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.etable.SortArrowIcon;
import com.evtator.client.uisupport.etable.SortedTable;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * A table header renderer that is suited for data sorted tables.
 *
 */
class SortedTableHeaderRenderer extends JPanel implements TableCellRenderer
{
    /** Logger for this class. */
    private static final Logger logger = Logger.getLogger(SortedTableHeaderRenderer.class.getName());

    /**
     * Read once when the class loads. It chooses which selected-background image the Mac branch of
     * the constructor loads.
     */
    private static final boolean isGraphiteMode;
    static
    {
        boolean isGrMode = false;
        // Any failure in the reflective lookup is swallowed, including a missing class or a null
        // result whose equals call throws. The flag then stays false.
        try {
            if (AppEnvironment.isMacintosh() && AppEnvironment.isAqua()) {
                // quaqua is accessed via reflection
                Class<?> osxPrefClass = Class.forName("ch.randelshofer.quaqua.osx.OSXPreferences");
                File globalPrefsFile = (File) osxPrefClass.getField("GLOBAL_PREFERENCES").get(null);
                Method method = osxPrefClass.getMethod("getString",
                        new Class[] { File.class, String.class, String.class });
                // The flag is true only when the preference string read for that key, with "1" as
                // the default, equals "6".
                isGrMode = method.invoke(null, new Object[] { globalPrefsFile, "AppleAquaColorVariant", "1" }).equals("6");
            }
        } catch (Throwable t) {
        }
        isGraphiteMode = isGrMode;
    }

    /** Sort order ascending icon. */
    private Icon sortOrderAscendIcon;
    /** Sort order descending icon. */
    private Icon sortOrderDescendIcon;

    /** The border of the columns. */
    private static final Border LABEL_BORDER = new EmptyBorder(0, 2, 0, 2);

    /**
     * Reference to the sortedTable to read out its state (to paint the sort order indicator).
     */
    protected SortedTable sortedTable;

    /** The row count. */
    protected final int rowCount;

    /** Alignment of the header. Value one of SwingConstants.LEFT, SwingConstants.CENTER etc. */
    protected final int alignment;

    /**
     * Starts with a single space rather than empty text. Each render call replaces its text or
     * icon.
     */
    private ValueLabel valueLabel = new ValueLabel(" ");

    /**
     * Shows only the sort arrow. Its icon and border are cleared for columns that take no part in
     * sorting.
     */
    private JLabel sortLabel = new JLabel();

    // this is constant so that all columns have the same width after rendering
    private int sortIconWidth;

    /**
     * Written by the render call and read by paintComponent to choose between the selected and
     * non-selected background image.
     */
    private boolean isColumnSelected;

    /**
     * The non-selected image is only loaded for Mac single-row headers. Elsewhere, unsorted
     * columns fall back to the default background.
     */
    private Image selectedBackground, nonSelectedBackground;
    private int width, height;

    /**
     * Taken lazily from the first table rendered. The Mac code reads isActive on it both when
     * rendering and when painting.
     */
    Window window;

    public SortedTableHeaderRenderer(SortedTable sortedTable, int alignment)
    {
        // One header row and a null font, so the label uses the TableHeader.font from the look and
        // feel.
        this(sortedTable, alignment, 1, null);
    }

    public SortedTableHeaderRenderer(SortedTable sortedTable, int alignment, int rowCount, Font font)
    {
        this.sortedTable = sortedTable;
        this.rowCount = rowCount;
        this.alignment = alignment;

        // The look and feel supplies the arrow icons when it has them. Otherwise SortArrowIcon
        // draws them.
        sortOrderAscendIcon = UIManager.getIcon("Table.sortIconUp");
        if (sortOrderAscendIcon == null)
        {
            sortOrderAscendIcon = new SortArrowIcon(true);
        }

        sortOrderDescendIcon = UIManager.getIcon("Table.sortIconDown");
        if (sortOrderDescendIcon == null)
        {
            sortOrderDescendIcon = new SortArrowIcon(false);
        }

        valueLabel.setHorizontalAlignment(alignment);

        // Top alignment lets multi-row text begin at the top edge instead of being centred
        // vertically.
        if (rowCount > 1)
        {
            valueLabel.setVerticalAlignment(SwingConstants.TOP);
            sortLabel.setVerticalAlignment(SwingConstants.TOP);
        }

        setLayout(new BorderLayout());

        // strut keeps a minimum header height on mac
        if (AppEnvironment.isMacintosh()) {
            add(Box.createVerticalStrut(16), BorderLayout.WEST);
        }

        add(valueLabel, BorderLayout.CENTER);
        add(sortLabel, BorderLayout.EAST);

        // add for space
        valueLabel.setBorder(LABEL_BORDER);

        // The wider of the two arrows is used in the width test, so a column's fit does not depend
        // on the sort direction.
        sortIconWidth = Math.max(sortOrderAscendIcon.getIconWidth(), sortOrderDescendIcon.getIconWidth());

        if (font != null)
        {
            valueLabel.setFont(font);
        }
        else
        {
            valueLabel.setFont(UIManager.getFont("TableHeader.font"));
        }

        // This row count sets the label's preferred height and decides whether the label paints
        // its text itself.
        valueLabel.setRowCount(rowCount);

        // Mac single-row headers get a one-pixel top inset and both Aqua images. Other single-row
        // headers get only a selected image. Multi-row headers get no images and always paint the
        // default background.
        if (AppEnvironment.isMacintosh() && rowCount == 1) {
            // one pixel top inset on mac
            setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
            String selImageKey = isGraphiteMode ? "aqua-table-header-bg-selected-graphite" : "aqua-table-header-bg-selected"; 
            selectedBackground = AbstractUIApplication.getInstance().getIconImage(selImageKey);
            nonSelectedBackground = AbstractUIApplication.getInstance().getIconImage("aqua-table-header-bg");
        } else if (rowCount == 1) {
            selectedBackground = AbstractUIApplication.getInstance().getIconImage("win-table-header-bg-selected");
        }
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        // Runs again whenever the look and feel changes, so the panel keeps the current header
        // colours, font and cell border.
        LookAndFeel.installColorsAndFont(this, "TableHeader.background", "TableHeader.foreground", "TableHeader.font");
        LookAndFeel.installBorder(this, "TableHeader.cellBorder");
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        if (value instanceof String)
        {
            // String values use the configured alignment. Icon values are always centred. Any
            // other value, null included, is only logged at finest level.
            valueLabel.setHorizontalAlignment(alignment);
            valueLabel.setText((String) value);
            valueLabel.setIcon(null);
        }
        else if (value instanceof Icon)
        {
            valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
            valueLabel.setText("");
            valueLabel.setIcon((Icon) value);
        }
        else
        {
            logger.finest("- unknown valueClass=" + (value != null ? (value.getClass().getName()) : "null"));
        }

        if (window == null) {
            window = SwingUtilities.getWindowAncestor(table);
        }

        int viewColumn = column;

        // Only the model index is converted. The ColumnDef is still read from the view column, and
        // every column identifier must be a ColumnDef or the cast fails.
        column = table.convertColumnIndexToModel(column);
        ColumnDef columnDef = ((ColumnDef) table.getColumnModel().getColumn(viewColumn).getIdentifier());

        // sorted primary column
        if (sortedTable != null && sortedTable.isSortable() && columnDef.key.getValue() != null
                && MiscUtil.isEqual(sortedTable.getSortColumnKey(), columnDef.key.getValue()))
        {
            // Only the primary sort column is marked selected and gets the selection background.
            isColumnSelected = true;

            // sorted column
            setBackground(table.getSelectionBackground());
            valueLabel.setBackground(table.getSelectionBackground());
            // On Mac, an inactive window keeps the normal header foreground. An active window uses
            // the table foreground. Other platforms use black.
            if (AppEnvironment.isMacintosh() && !window.isActive()) {
                valueLabel.setForeground(UIManager.getColor("TableHeader.foreground"));
            } else if (AppEnvironment.isMacintosh()) {
                valueLabel.setForeground(table.getForeground());
            } else {
                valueLabel.setForeground(Color.BLACK);
            }

            int column_width = table.getColumnModel().getColumn(viewColumn).getWidth();
            // String values always get the arrow. For other values the column must be wider than
            // the label plus arrow plus 5 pixels. With a 60-pixel label and an 8-pixel arrow it
            // must exceed 73.
            if (column_width > valueLabel.getPreferredSize().width + sortIconWidth + 5 || value instanceof String)
            {
                // sufficient width available for text
                if (sortedTable.isSortOrderAscending())
                {
                    sortLabel.setIcon(sortOrderAscendIcon);
                }
                else
                {
                    sortLabel.setIcon(sortOrderDescendIcon);
                }
                sortLabel.setBorder(LABEL_BORDER);
            }
        }
        // sorted secondary column
        else if (sortedTable != null && sortedTable.isSortable() && columnDef.key.getValue() != null
                && MiscUtil.isEqual(sortedTable.getSecondarySortColumnKey(), columnDef.key.getValue()))
        {
            int column_width = table.getColumnModel().getColumn(viewColumn).getWidth();
            if (column_width > valueLabel.getPreferredSize().width + sortIconWidth + 5 || value instanceof String)
            {
                // sufficient width available for text
                if (sortedTable.isSecondarySortOrderAscending())
                {
                    sortLabel.setIcon(sortOrderAscendIcon);
                }
                else
                {
                    sortLabel.setIcon(sortOrderDescendIcon);
                }
                sortLabel.setBorder(LABEL_BORDER);
            }
        }
        else
        {
            // Columns outside the sort are reset completely, because the same panel is reused for
            // every header cell.
            isColumnSelected = false;
            // column not part of sorting at all
            setBackground(UIManager.getColor("TableHeader.background"));
            valueLabel.setForeground(UIManager.getColor("TableHeader.foreground"));
            sortLabel.setIcon(null);
            sortLabel.setBorder(null);
        }

        // Stored so that paintComponent can stretch the background image and place the separator
        // lines at this column's size.
        width = table.getColumnModel().getColumn(viewColumn).getWidth();
        height = table.getTableHeader().getHeight();

        // Cleared on every call, and set only when the panel's preferred width exceeds the column
        // width, so that text cut off by the column can be read.
        setToolTipText(null);
        if (getPreferredSize().width > width) {
            setToolTipText(valueLabel.getText());
        }

        return this;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // On Mac the selected image appears only while the window is active. Otherwise the
        // non-selected image or the default background is used.
        boolean doDrawSelBg = AppEnvironment.isMacintosh() ? isColumnSelected && window.isActive() : isColumnSelected;
        if (doDrawSelBg && selectedBackground != null ||
                !doDrawSelBg && nonSelectedBackground != null)
        {
            // A copy of the Graphics is used, so that the colour change does not leak into later
            // painting.
            Graphics g2 = g.create();
            g2.drawImage(doDrawSelBg ? selectedBackground : nonSelectedBackground, 0, 0, width, height, null);
            g2.setColor(Color.GRAY);

            // vertical line after column
            g2.drawLine(width - 1, 0, width - 1, height);

            // Elsewhere a bottom border line is also drawn. On Mac only the right-hand column
            // separator is drawn.
            if (!AppEnvironment.isMacintosh())
            {
                // line at bottom of header
                g2.drawLine(0, height - 1, width - 1, height - 1);
            }

            g2.dispose();
        }
        else
        {
            // draw default background
            super.paintComponent(g);
        }
    }

    // label that paints its text over multiple rows when rowCount is greater than one
    private static class ValueLabel extends JLabel
    {
        int rowCount;
        /**
         * A fixed 16 pixels per row. The preferred height is this value times rowCount.
         */
        int rowHeight = 16;

        public ValueLabel(String text)
        {
            super(text);
        }

        public void setRowCount(int rowCount)
        {
            this.rowCount = rowCount;
        }

        @Override
        public Dimension getPreferredSize()
        {
            Dimension dim = super.getPreferredSize();

            if (rowCount == 1)
            {
                return dim;
            }

            // For example, a three-row header has a preferred height of 48 pixels. The width still
            // comes from the superclass.
            dim.height = rowHeight * rowCount;
            return dim;
        }

        @Override
        public void paint(Graphics g)
        {
            // The multi-row path paints the background, the border and the text itself. It draws
            // only getText, so icon values are not painted there.
            if (rowCount == 1)
            {
                super.paint(g);
            }
            else
            {
                // paint background, border and text over multiple rows
                if (isOpaque())
                {
                    g.setColor(getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
                paintBorder(g);
                g.setColor(getForeground());

                Graphics2D g2 = (Graphics2D) g;
                AppletUtil.setDesktopRenderingHints(g2);

                // The text is drawn into the label's full bounds, starting at the top-left corner.
                GraphicsUtil.drawString2D(g2, getText(), 0.0F, 0.0F, getWidth(), getHeight());
            }
        }
    }
}
