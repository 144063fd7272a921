/*
 * Renders a sortable-table header cell under Synthetica. It keeps the look and feel's own header
 * label and paints the label's text and icon, plus a sort arrow, by hand. The render call asks the
 * default header renderer for a JLabel, copies the value into it, and works out the sort icon and
 * the tooltip. paint then lays out the icon, the text and the arrow across the stored column width
 * and height, separated by a fixed gap. getPreferredWidth measures the same layout for the arrow
 * test and the tooltip test.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.uisupport.etable.SortArrowIcon;
import com.evtator.client.uisupport.etable.SortedTable;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * A table header renderer that is suited for data sorted tables with synthetica look and feel.
 *
 */
class SyntheticaSortedTableHeaderRenderer extends JComponent implements TableCellRenderer
{
    /** Logger for this class. */
    private static Logger logger = MiscUtil.getLogger();

    /** Alignment of the header. Value one of JLabel.LEFT, JLabel.CENTER etc. */
    protected final int alignment;

    /** Reference to the sortedTable to read out its state (to paint the sort order indicator). */
    protected SortedTable sortedTable;

    /**
     * The constructor font, or the TableHeader.font. getPreferredWidth measures the text with it.
     */
    private final Font font;
    /**
     * Taken from the table header at construction. Later changes to the header's default renderer
     * are not seen here.
     */
    private final TableCellRenderer defaultHeaderRenderer;

    /** Sort order ascending icon. */
    private final Icon sortOrderAscendIcon;
    /** Sort order descending icon. */
    private final Icon sortOrderDescendIcon;
    /**
     * The wider arrow plus 5 pixels, so measured widths do not depend on the sort direction.
     */
    private final int sortIconWidth;
    /**
     * Set on each render call and read by paint. A null value means no arrow is drawn and no arrow
     * space is reserved.
     */
    private Icon sortIcon;

    private int width, height;

    private JLabel label;

    /**
     * The spacing in pixels used at both edges and between the icon, the text and the arrow, both
     * when measuring and when painting.
     */
    private int gap = 3;

    /**
     * Instantiates a new sorted table header renderer.
     *
     * @param table the table
     * @param sortedTable the sorted table
     * @param alignment the alignment
     * @param font the font, or null for the default table header font
     */
    public SyntheticaSortedTableHeaderRenderer(JTable table, SortedTable sortedTable, int alignment, Font font)
    {
        this.sortedTable = sortedTable;
        this.alignment = alignment;
        this.font = font != null ? font : UIManager.getFont("TableHeader.font");
        // The table must already have a header here, or the call fails.
        this.defaultHeaderRenderer = table.getTableHeader().getDefaultRenderer();

        setLayout(new BorderLayout());

        Icon sortOrderAscendIcon = UIManager.getIcon("Table.sortIconUp");
        if (sortOrderAscendIcon == null)
        {
            sortOrderAscendIcon = new SortArrowIcon(true);
        }

        Icon sortOrderDescendIcon = UIManager.getIcon("Table.sortIconDown");
        if (sortOrderDescendIcon == null)
        {
            sortOrderDescendIcon = new SortArrowIcon(false);
        }

        this.sortOrderAscendIcon = sortOrderAscendIcon;
        this.sortOrderDescendIcon = sortOrderDescendIcon;

        // this is constant so that all columns have the same width after rendering
        sortIconWidth = Math.max(sortOrderAscendIcon.getIconWidth(), sortOrderDescendIcon.getIconWidth()) + 5;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        // The default renderer must return a JLabel or the cast fails. That label holds the text
        // and icon state that paint reads.
        label = (JLabel) defaultHeaderRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // The component's only child is the label from this call. paint never calls super, so the
        // label stores state but is not painted as a child.
        removeAll();
        add(label);
        // Clears whatever the default renderer set, so an unknown value type leaves no text and no
        // icon.
        label.setText(null);
        label.setIcon(null);

        if (value instanceof String)
        {
            label.setHorizontalAlignment(alignment);
            label.setText((String) value);
        }
        else if (value instanceof Icon)
        {
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setText(null);
            label.setIcon((Icon) value);
        }
        else
        {
            logger.finest("- unknown valueClass=" + (value != null ? (value.getClass().getName()) : "null"));
        }

        int viewColumn = column;

        // Columns without a ColumnDef identifier are never treated as sorted and get no sortIcon.
        sortIcon = null;
        ColumnDef columnDef = null;
        // The instanceof check lets columns without a ColumnDef identifier render without a sort
        // arrow instead of failing.
        if (table.getColumnModel().getColumn(viewColumn).getIdentifier() instanceof ColumnDef) {
            columnDef = ((ColumnDef) table.getColumnModel().getColumn(viewColumn).getIdentifier());
        }

        if (columnDef != null) {
            // sorted primary column
            if (sortedTable != null && sortedTable.isSortable() && columnDef.key.getValue() != null
                    && MiscUtil.isEqual(sortedTable.getSortColumnKey(), columnDef.key.getValue()))
            {
                // sorted column
                int column_width = table.getColumnModel().getColumn(viewColumn).getWidth();
                sortIcon = null;
                // sortIcon was just reset, so this width leaves out the arrow. String values get
                // the arrow whatever the column width.
                if (column_width > getPreferredWidth() || value instanceof String)
                {
                    // sufficient width available for text
                    if (sortedTable.isSortOrderAscending())
                    {
                        sortIcon = sortOrderAscendIcon;
                    }
                    else
                    {
                        sortIcon = sortOrderDescendIcon;
                    }
                }
            }
            // sorted secondary column
            else if (sortedTable != null && sortedTable.isSortable() && columnDef.key.getValue() != null
                    && MiscUtil.isEqual(sortedTable.getSecondarySortColumnKey(), columnDef.key.getValue()))
            {
                int column_width = table.getColumnModel().getColumn(viewColumn).getWidth();
                sortIcon = null;
                if (column_width > getPreferredWidth() || value instanceof String)
                {
                    // sufficient width available for text
                    if (sortedTable.isSecondarySortOrderAscending())
                    {
                        sortIcon = sortOrderAscendIcon;
                    }
                    else
                    {
                        sortIcon = sortOrderDescendIcon;
                    }
                }
            }
            else
            {
               sortIcon = null;
            }
        }

        width = table.getColumnModel().getColumn(viewColumn).getWidth();
        height = table.getTableHeader().getHeight();

        label.setToolTipText(null);
        // tooltip shown for text wider than the column
        if (getPreferredWidth() > width) {
            label.setToolTipText(label.getText());
        }

        // The label's tooltip is copied to this component, which is the one the header asks for
        // tooltips.
        setToolTipText(label.getToolTipText());

        return this;
    }

    /**
     * Gets the preferred width.
     *
     * @return the preferred width
     */
    private int getPreferredWidth() {
        int w = 0;
        w += 2 * gap;
        if (label.getIcon() != null) {
            w += label.getIcon().getIconWidth() + gap;
        }
        if (sortIcon != null) {
            w += sortIconWidth + gap;
        }
        if (label.getText() != null) {
            // Text is measured with the stored font and a default font render context. The double
            // width is truncated to an int by the compound assignment.
            w += font.getStringBounds(label.getText(), new FontRenderContext(null, true, true)).getWidth();
        }
        return w;
    }

    @Override
    public void paint(Graphics g) {
        AppletUtil.setDesktopRenderingHints(g);

        int textWidth = width;

        Icon icon = label.getIcon();
        String text = label.getText();

        if (icon != null && text == null) {
            // An icon without text is centred. For example, a 100-pixel column and a 16-pixel icon
            // give x = 41.
            icon.paintIcon(this, g, (width - 1 - icon.getIconWidth()) / 2, (height - icon.getIconHeight()) / 2);
        } else {
            // The text area is whatever remains after the edge gaps, the icon with its gap, and
            // the arrow with its gap. With width 100, gap 3 and an 8-pixel arrow, 83 pixels
            // remain.
            textWidth -= 2 * gap;
            if (icon != null) {
                textWidth -= icon.getIconWidth() + gap;
            }
            if (sortIcon != null) {
                textWidth -= sortIcon.getIconWidth() + gap;
            }

            int x = gap;

            if (icon != null) {
                icon.paintIcon(this, g, x, (height - icon.getIconHeight()) / 2);
                x += icon.getIconWidth() + gap;
            }

            if (text != null) {
                setFont(font);

                int ascent = g.getFontMetrics().getAscent();
                int descent = g.getFontMetrics().getDescent();
                int textHeight = ascent + descent;

                g.setColor(Colors.getForeground());

                int actualTextWidth = g.getFontMetrics().stringWidth(text);
                int textX = x;
                // Centring and right alignment apply only when the text fits. Longer text starts
                // at x and is fitted to the area. A 40-pixel text in 83 pixels starts at 24 when
                // centred and at 46 when right-aligned.
                if (alignment == JLabel.CENTER && actualTextWidth < textWidth) {
                    textX = x + (textWidth - actualTextWidth) / 2;
                } else if (alignment == JLabel.RIGHT && actualTextWidth < textWidth) {
                    textX = x + textWidth - actualTextWidth;
                }

                // The baseline is centred vertically and then raised 2 pixels.
                GraphicsUtil.drawStringFit(g, text, textX, (height - textHeight) / 2 + ascent - 2, textWidth);
                x += textWidth;
            }

            if (sortIcon != null) {
                // The arrow is always right-aligned one gap from the edge, whatever the text
                // width.
                x = width - gap - sortIcon.getIconWidth();
                sortIcon.paintIcon(this, g, x, (height - sortIcon.getIconHeight()) / 2 - 1);
            }
        }

        g.setColor(Colors.getForeground(8));
        // The right-hand separator is inset by the gap at the top and by twice the gap at the
        // bottom.
        g.drawLine(width - 1, gap, width - 1, height - 2 * gap);
    }
}
