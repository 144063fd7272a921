package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.CellData;
import com.evtator.client.support.assetquery.LabelContentProviderFactory.AssetLabelContentProvider;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.dialogdef.ColumnDef;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of an HTML column of the asset table (such as the text preview): the text of the
 * content provider, wrapped over the lines of the cell from the top. HTML text is shown as such,
 * plain text keeps its line breaks.
 */
class TextPreviewRenderer extends DefaultTableCellRenderer {
    private final AssetLabelContentProvider contentProvider;
    private final ColumnDef column;

    TextPreviewRenderer(Font font, AssetLabelContentProvider contentProvider, ColumnDef column) {
        this.contentProvider = contentProvider;
        this.column = column;
        setFont(font);
        setVerticalAlignment(SwingConstants.TOP);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int col) {
        Font font = getFont();
        // The value is passed as null so the default renderer sets no text; the text is set below.
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, col);
        // The default renderer sets the font of the table, so the renderer's own font is put back.
        label.setFont(font);
        String text = null;
        if (value instanceof AssetTreeNode && contentProvider != null) {
            CellData cellData = contentProvider.getCellData((AssetTreeNode) value, column);
            text = cellData.getText();
            // Selected rows keep the selection foreground set by the default renderer.
            if (!isSelected && cellData.getTextColor() != null) {
                label.setForeground(cellData.getTextColor());
            } else if (!isSelected) {
                // Without a color of its own, the foreground is chosen to contrast with the
                // background.
                label.setForeground(Colors.getForegroundColor(label.getBackground()));
            }
        }
        label.setText(toHtml(text));
        return label;
    }

    /** Plain text as HTML (escaped, line breaks kept) so that it wraps; HTML stays as it is. */
    static String toHtml(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // A case-insensitive "<html>" prefix marks text that is already HTML.
        if (text.regionMatches(true, 0, "<html>", 0, 6)) {
            return text;
        }
        // Escaping comes first so the inserted <br> tags are not escaped themselves.
        return MiscUtilities.escapeHtml("<html>", text, "</html>").replace("\n", "<br>");
    }
}
