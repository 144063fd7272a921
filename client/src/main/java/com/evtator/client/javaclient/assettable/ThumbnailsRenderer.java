/*
 * Acts as a table cell renderer that stores one image or icon per call and paints it in
 * paintComponent. It keeps the node's first thumbnail when loaded; otherwise it takes the node's
 * icon and asks the PreviewLoader to load missing previews, so painting a row without a thumbnail
 * starts its load. The same component serves every cell, so both fields are reset on each call.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.assetquery.AssetTreeNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer of an image column of the asset table: the first thumbnail of the node scaled to fit
 * the cell (keeping its proportions), or the icon of the asset while there is none.
 */
class ThumbnailsRenderer extends JComponent implements TableCellRenderer {
    private static final int PADDING = 2;

    private final PreviewLoader previewLoader;
    private Image image;
    private Icon icon;

    ThumbnailsRenderer(PreviewLoader previewLoader) {
        this.previewLoader = previewLoader;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Color background = isSelected ? table.getSelectionBackground() : table.getBackground();
        setBackground(background);
        setOpaque(true);
        image = null;
        icon = null;
        if (value instanceof AssetTreeNode) {
            AssetTreeNode node = (AssetTreeNode) value;
            Image[] images = node.getThumbNailImages();
            if (images != null && images.length > 0 && images[0] != null) {
                image = images[0];
            } else {
                icon = node.getIcon(background);
                // Runs on each paint of a cell without a thumbnail; the loader returns at once
                // while a pass is already running.
                previewLoader.loadPreviews();
            }
        }
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        int maxWidth = getWidth() - 2 * PADDING;
        int maxHeight = getHeight() - 2 * PADDING;
        // Nothing is drawn when the padding leaves no room or the image size is not known yet
        // (-1).
        if (image != null && maxWidth > 0 && maxHeight > 0) {
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            if (w > 0 && h > 0) {
                // Scale never exceeds 1, so small images stay at full size; e.g. a 400x200 image
                // in a 104 square cell scales by 0.25 to 100x50, centered.
                double scale = Math.min(1.0, Math.min((double) maxWidth / w, (double) maxHeight / h));
                int sw = (int) Math.round(w * scale);
                int sh = (int) Math.round(h * scale);
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, (getWidth() - sw) / 2, (getHeight() - sh) / 2, sw, sh, null);
            }
        } else if (icon != null) {
            icon.paintIcon(this, g, (getWidth() - icon.getIconWidth()) / 2, (getHeight() - icon.getIconHeight()) / 2);
        }
    }
}
