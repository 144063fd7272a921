/*
 * Draws an AssetTreeNode table cell as an optional icon followed by text, both fetched from the
 * model through the content provider and the column definition. The table reuses one instance for
 * many cells: getTableCellRendererComponent sets colours, text, icon, the column width and the
 * tooltip, and paint then draws from that stored state. Text starting with "<html>" is laid out as
 * an HTML view. Other text is measured, shrunk if it overflows, and placed by the column
 * alignment. Revalidate, repaint and most property-change overrides do nothing, which keeps this
 * per-cell setup cheap.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.CellData;
import com.evtator.client.support.assetquery.LabelContentProvider;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.util.HTMLSupport;
import com.evtator.client.uisupport.treetable.JTreeTable;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.View;

/**
 * Renderer for the "label" column.
 */
public class LabelCellRenderer2 extends JComponent implements TableCellRenderer {

    /**
     * Only used to record failures while fetching cell data.
     */
    private static Logger logger = Logger.getLogger(LabelCellRenderer2.class.getName());

    /**
     * Pixels placed before and after the icon and after the text; also the top offset of the text
     * baseline.
     */
    private static final int PADDING = 2;

    private AssetQueryModelInterface model;
    private JTreeTable table;
    private Icon icon;
    private String text;
    private ColumnDef columnDef;
    private LabelContentProvider contentProvider;
    /**
     * Reused on every HTML paint; its default colour and font are reset each time before a view is
     * built.
     */
    HTMLSupport.HTMLContextInfo htmlContextInfo = new HTMLSupport.HTMLContextInfo();
    /**
     * The column width from the last getTableCellRendererComponent call. It drives the tooltip
     * test and is the HTML layout width; paint's non-HTML branch shadows it with a local variable.
     */
    private int width;

    /**
     * Create renderer.
     *
     * @param model the asset query model
     * @param table the treetable to which this renderer is added
     * @param columnDef the table column configuration
     * @param contentProvider the content provider
     */
    public LabelCellRenderer2(AssetQueryModelInterface model, JTreeTable table,
                              ColumnDef columnDef, LabelContentProvider contentProvider) {
        this.model = model;
        this.table = table;
        this.contentProvider = contentProvider;
        this.columnDef = columnDef;
        setName("Table.cellRenderer");
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        setOpaque(true);
        Color foreground, background;
        if (isSelected) {
            foreground = table.getSelectionForeground();
            background = table.getSelectionBackground();
        } else {
            // When the look and feel defines an alternate colour, it fills even rows 0, 2, 4 and
            // so on; odd rows, and all rows when it is undefined, use the table background.
            Color alternateColor = UIManager.getColor("Table.alternateRowColor");
            if (alternateColor != null && row % 2 == 0) {
                background = alternateColor;
            } else {
                background = table.getBackground();
            }
            // The text colour is chosen from the background for contrast; a colour from the cell
            // data can still override it below.
            foreground = Colors.getForegroundColor(background);
        }
        setForeground(foreground);
        setBackground(background);
        setFont(table.getFont());

        // A value that is not an AssetTreeNode fails this cast with a ClassCastException.
        AssetTreeNode node = (AssetTreeNode) value;
        // This local only feeds the tooltip check. It stays null when the node or provider is
        // missing or getCellData throws, so "?" and the error text never get a tooltip.
        String text = null;
        if (node != null && contentProvider != null) {
            try {
                CellData cellData = model.getCellData(node, contentProvider, columnDef);
                text = cellData.getText();
                setText(text);
                Color fgColor = cellData.getTextColor();
                if (fgColor != null) {
                    setForeground(fgColor);
                }

                // Passes true when the background is dark, letting the cell data pick an icon
                // variant that shows on that background.
                setIcon(cellData.getIcon(!Colors.isBrightColor(background)));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting cell data", e);
                setText("Error (see log)");
                setIcon(null);
            }
        } else {
            setText("?");
            setIcon(null);
        }

        width = table.getColumnModel().getColumn(column).getWidth();

        setToolTipText(null);
        // A tooltip appears only when the content is wider than the column. For example, a
        // 16-pixel icon with 100-pixel text measures 2+16+2+100+2 = 122, which exceeds a 110-pixel
        // column.
        if (text != null && getRendererWidth() > width) {
            // Texts of up to 30 characters are shown as they are. Longer ones go inside a
            // 200-pixel HTML table so the tooltip wraps instead of forming one long line.
            if (text.length() <= 30) {
                setToolTipText(text);
            } else {
                setToolTipText("<html><table width=\"200\"><tr><td>" + text + "</td></tr></table></html>");
            }
        }
        return this;
    }

    /**
     * Remembers the text.
     *
     * @param text the text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Remembers the icon.
     *
     * @param icon the icon
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * Paints renderer.
     *
     * @param g the graphics context
     */
    public void paint(Graphics g) {

        Color cellBackground = getBackground();
        // When printing, the background is forced to white, even for selected rows.
        boolean isPrinting = table.isPrinting();
        if (isPrinting) {
            cellBackground = Color.WHITE;
        }
        if (cellBackground != null && isOpaque()) {
            g.setColor(cellBackground);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // In this branch the icon is not drawn. The view uses the current foreground and font as
        // defaults and is laid out at the stored column width and the full height.
        if (text != null && text.startsWith("<html>")) {
            htmlContextInfo.setDefaultFgColor(getForeground());
            htmlContextInfo.setDefaultFont(getFont());
            View htmlView = HTMLSupport.createHTMLView(text, htmlContextInfo).view;
            Rectangle allocation = new Rectangle(0, 0, width, getHeight());
            htmlView.setSize(allocation.width, allocation.height);
            htmlView.paint(g, allocation);
        } else {
            g.setColor(getForeground());
            FontMetrics fm = g.getFontMetrics();
            // The natural width of the content, computed the same way as in getRendererWidth but
            // with the Graphics font metrics.
            int width = 0;
            if (icon != null) {
                width += PADDING + icon.getIconWidth() + PADDING;
            }
            int textWidth = 0;
            if (text != null) {
                textWidth = fm.stringWidth(text);
                width += textWidth + PADDING;
            }

            // check alignment and flip start if necessary
            int deltaWidth = getWidth() - width;
            // On overflow the text width absorbs the whole excess. With a 100-pixel cell and 122
            // pixels of content, delta is -22, textWidth drops by 22 and width becomes 100.
            if (deltaWidth < 0) {
                textWidth += (deltaWidth);
                width += (deltaWidth);
            }
            int x = 0;

            // Centred content starts at half the spare width, and right-aligned content ends at
            // the cell edge; any other alignment stays at 0. For example, 60 pixels of content in
            // a 100-pixel cell centred gives x = 20, then 22 after padding.
            int swingAlignment =
                    DialogDefUtil.swingAlignment(columnDef.align.getValue());
            if (swingAlignment == SwingConstants.CENTER) {
                x = (deltaWidth)/2;
            } else if (swingAlignment == SwingConstants.RIGHT) {
                x = getWidth() - width;
            }
            x += PADDING;

            if (icon != null) {
                // Icons are centred on a fixed y of 10 whatever the row height, so a 16-pixel icon
                // starts at y = 2.
                int y = 10 - icon.getIconHeight()/2;
                icon.paintIcon(this, g, x, y);
                x += icon.getIconWidth() + PADDING;
            }
            // If the shrinking above leaves no room for text, nothing is drawn after the icon.
            if (text != null && textWidth > 0) {
                // The baseline sits one ascent below the top padding, and textWidth is passed as
                // the width the string has to fit.
                GraphicsUtil.drawStringFit(g, text, x, PADDING + g.getFontMetrics().getAscent(), textWidth);
            }
        }
    }

    /**
     * Measures with this component's font, set from the table in getTableCellRendererComponent,
     * because no Graphics object exists yet when the tooltip is decided.
     */
    private int getRendererWidth() {

        FontMetrics fm = getFontMetrics(getFont());

        int width = 0;
        if (icon != null) {
            width += PADDING + icon.getIconWidth() + PADDING;
        }
        int textWidth = 0;
        if (text != null) {
            textWidth = fm.stringWidth(text);
            width += textWidth + PADDING;
        }
        return width;
    }

    /**
      * Overridden to do nothing: the renderer is not revalidated.
      */
    public void invalidate() {
    }

    /**
      * Overridden to do nothing: the renderer is not revalidated.
      */
    public void validate() {
    }

    /**
      * Overridden to do nothing: the renderer is not revalidated.
      */
    public void revalidate() {
    }

    /**
      * Overriden for performance reasons.
      */
    public void repaint(long tm, int x, int y, int width, int height) {
    }

    /**
      * Overriden for performance reasons.
      */
    public void repaint(Rectangle r) {
    }

    /**
      * Overriden for performance reasons.
      */
    public void repaint() {
    }

    /**
      * Overridden for performance reasons.
      */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Strings get interned...
        if (propertyName == "text") {
            // Only "text" changes reach listeners; every other object-valued property change is
            // dropped.
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
      * Overridden for performance reasons.
      */
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
    }

    /**
     * Sets only the text, leaving the icon as it was; null becomes an empty string and any other
     * value uses its toString.
     */
    protected void setValue(Object value) {
        setText((value == null) ? "" : value.toString());
    }
}
