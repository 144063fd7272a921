/*
 * Renders one table column whose values come from a ColumnDataProvider, choosing among four shared
 * components by value type. HTML text goes in a JEditorPane, an icon in a JLabel or the scaling
 * thumbnail, an IconSet icon sized to the row height in the thumbnail, and images in the image
 * list panel. The same components are reconfigured for every cell, so each call resets colours,
 * opacity and content before returning one. The HTML style sheet is built on the first call from
 * the table font and optional UIManager CSS rules, and its body style is recoloured per cell.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.support.util.Shadow;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Rendering of HTML formated JTable cells.
 */
public class HtmlCellRenderer implements TableCellRenderer {

    private static final Logger logger = Logger.getLogger(HtmlCellRenderer.class.getName());

    private ColumnDataProvider dataProvider;
    private ColumnDef columnDef;
    private JEditorPane htmlPane;
    private JLabel label;
    private Style bodyStyle;

    private ScalableLabel thumbnail;

    private ImageListPanel imageListPanel;

    /**
     * Read once from the table definition; decides whether icons go into the scaling thumbnail or
     * the plain label.
     */
    private boolean isControllableRowHeight;

    public HtmlCellRenderer(ColumnDataProvider dataProvider, ColumnDef columnDef, TableDef tableDef) {
        this.dataProvider = dataProvider;
        this.columnDef = columnDef;
        isControllableRowHeight = tableDef.isControllableRowHeight.getValue();
        htmlPane = new JEditorPane("text/html", "");
        // Stops the editor pane from acting on a charset declared inside cell HTML when text is
        // set.
        htmlPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        label = new JLabel();
        thumbnail = new ScalableLabel();
        imageListPanel = new ImageListPanel();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object node, boolean isSelected, boolean hasFocus, int row, int column) {
        // Built on the first call because it needs the table font; e.g. font Dialog 12 gives body
        // {font-family: Dialog; font-size: 12}.
        if (bodyStyle == null) {
            StyleSheet styleSheet = ((HTMLDocument) htmlPane.getDocument()).getStyleSheet();
            Font font = table.getFont();
            String cssRule = "body {font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "}";
            styleSheet.addRule(cssRule);
            if (columnDef.cssKey.getValue() != null) {
                @SuppressWarnings("unchecked")
                List<String> cssRules = (List<String>) UIManager.get(columnDef.cssKey.getValue());
                if (cssRules != null) {
                    for (String rule : cssRules) {
                        styleSheet.addRule(rule);
                    }
                }
            }
            bodyStyle = styleSheet.getStyle("body");
        }

        String text = null;
        Icon icon = null;
        IconSet iconSet = null;
        Image[] images = null;
        // A null provider or node, or a value of another type, leaves all four inputs null and
        // falls through to the empty thumbnail below.
        if (dataProvider != null && node != null) {
            Object val = dataProvider.getValue(node, columnDef);
            // LabelCellData with text is shown as HTML even when it also has an icon; its icon is
            // used only when the text is null.
            if (val instanceof LabelCellData) {
                text = ((LabelCellData) val).getText();
                icon = ((LabelCellData) val).getIcon();
            } else if (val instanceof IconSet) {
                iconSet = (IconSet) val;
            } else if (val instanceof Image[]) {
                images = (Image[]) val;
            } else if (val instanceof String) {
                text = (String) val;
            }
        }

        if (isSelected) {
            // The body style is shared by every cell, so its foreground is set on each call;
            // otherwise the previous cell's colour would remain.
            if (bodyStyle != null) {
                bodyStyle.addAttribute(StyleConstants.Foreground, table.getSelectionForeground());
            }
            htmlPane.setForeground(table.getSelectionForeground());
            htmlPane.setBackground(table.getSelectionBackground());
            htmlPane.setOpaque(true);

            label.setForeground(table.getSelectionForeground());
            label.setBackground(table.getSelectionBackground());
            label.setOpaque(true);

            thumbnail.setForeground(table.getSelectionForeground());
            thumbnail.setBackground(table.getSelectionBackground());
            thumbnail.setOpaque(true);

            imageListPanel.setForeground(table.getSelectionForeground());
            imageListPanel.setBackground(table.getSelectionBackground());
            imageListPanel.setOpaque(true);
        } else {
            if (bodyStyle != null) {
                bodyStyle.addAttribute(StyleConstants.Foreground, table.getForeground());
            }
            // With an alternate colour defined, rows 0, 2, 4 get that colour and rows 1, 3 the
            // table background.
            Color alternateColor = UIManager.getColor("Table.alternateRowColor");
            Color background;
            if (alternateColor != null && (row % 2) == 0) {
                background = alternateColor;
            } else {
                background = table.getBackground();
            }
            // Unlike the other components, the pane is left transparent when the row is not
            // selected.
            htmlPane.setOpaque(false);
            htmlPane.setForeground(Colors.getForegroundColor(background));
            htmlPane.setBackground(background);

            label.setOpaque(true);
            label.setForeground(Colors.getForegroundColor(background));
            label.setBackground(background);

            thumbnail.setOpaque(true);
            thumbnail.setForeground(Colors.getForegroundColor(background));
            thumbnail.setBackground(background);

            imageListPanel.setOpaque(true);
            imageListPanel.setForeground(Colors.getForegroundColor(background));
            imageListPanel.setBackground(background);
        }
        if (text != null) {
            htmlPane.setFont(table.getFont());
            htmlPane.setText(text);
            htmlPane.setToolTipText(null);
            // The pane gets the cell's width so its preferred height reflects the wrapped HTML;
            // comparing it with the cell height shows whether the text is cut off.
            htmlPane.setBounds(table.getCellRect(row, column, false));
            Dimension preferredSize = htmlPane.getPreferredSize(); // requires setBounds !
            if (preferredSize.height > htmlPane.getHeight()) {
                // not enough room to display the complete HTML text -> show the whole text as tooltip:
                htmlPane.setToolTipText("<html><table width=\"200\"><tr><td>" + text + "</td></tr></table></html>");
            }
            return htmlPane;
        } else if (icon != null) {
            if (isControllableRowHeight) {
                thumbnail.setIcon(icon);
                return thumbnail;
            } else {
                label.setIcon(icon);
                return label;
            }
        } else if (iconSet != null) {
            // Without controllable row height an IconSet is not applied, and the thumbnail is
            // returned without an icon.
            if (isControllableRowHeight) {
                // The IconSet is asked for the icon matching the current row height.
                thumbnail.setIcon(iconSet.getIcon(table.getRowHeight()));
                return thumbnail;
            }
        } else if (images != null) {
            imageListPanel.setImages(images);
            return imageListPanel;
        }
        // Shared fallback return; the thumbnail is shown empty.
        thumbnail.setIcon(null);
        return thumbnail;
    }



    /**
     * Draws a list of images left to right, scaled down to fit the height and drawn with shadows;
     * images are grouped in pairs that share a centre shadow.
     */
    public class ImageListPanel extends JComponent {

        private List<Image> images = new ArrayList<Image>();

        public ImageListPanel() {
            setOpaque(true);
        }

        public void setImages(Image[] images) {
            // The list is backed by the given array, so later changes to that array show up on the
            // next paint.
            this.images = Arrays.asList(images);
        }

        @Override
        public void paint(Graphics g) {
            if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            int x = 4;
            int borderGap = 5;
            // A 5-pixel border is kept above and below; e.g. a height of 60 leaves 50 for images,
            // and a height of 10 or less paints nothing.
            int availableHeight = getHeight() - 2 * borderGap;

            if (availableHeight > 0) {
                for (int i = 0; i < images.size(); i++) {
                    Image image = images.get(i);

                    // A null image is logged and skipped without advancing x.
                    if (image == null) {
                        logger.severe("No image found.");
                        continue;
                    }

                    float scale = 1;
                    // Only scales down: in 50 pixels a 100 x 200 image gets scale 0.25 and is
                    // drawn 25 x 50; shorter images keep their size.
                    if (image.getHeight(null) > availableHeight) {
                        scale = (float) availableHeight / (float) image.getHeight(null);
                    }

                    int paintWidth = Math.round(image.getWidth(null) * scale);
                    int paintHeight = Math.round(image.getHeight(null) * scale);
                    g.drawImage(image, x + 1, borderGap, paintWidth, paintHeight, null);

                    // An image at an even index with a non-null next image starts a pair; a centre
                    // shadow spanning both widths is drawn at the seam, using the lower of the two
                    // heights.
                    if (i % 2 == 0 && i < images.size() - 1 && images.get(i + 1) != null) {
                        Image nextImage = images.get(i + 1);

                        scale = 1;
                        if (nextImage.getHeight(null) > availableHeight) {
                            scale = (float) availableHeight / (float) nextImage.getHeight(null);
                        }

                        int nextPaintWidth = Math.round(nextImage.getWidth(null) * scale);
                        int nextPaintHeight = Math.round(nextImage.getHeight(null) * scale);

                        Shadow.drawDoublePageCenterShadows(g, borderGap, (paintWidth + nextPaintWidth),
                                Math.min(paintHeight, nextPaintHeight), x + 1 + paintWidth);
                    }
                    Shadow.drawShadows(g, x + 1, borderGap, paintWidth, paintHeight);

                    x += paintWidth;
                    // The two images of a pair touch, and 8 pixels separate one pair from the
                    // next, e.g. x runs 4, 4+w0, then 4+w0+w1+8.
                    if (i % 2 == 1) {
                        x += 8; // gap between images
                    }
                    if (x >= getWidth()) {
                        break; // stop painting if not enough width
                    }
                }
            }
        }
    }


    /**
     * Paints an icon scaled down to fit the component, keeping its aspect ratio.
     */
    private class ScalableLabel extends JComponent {
        private Icon icon;

        public ScalableLabel() {
            new ScalableLabel(null);
        }

        public ScalableLabel(Icon icon) {
            this.icon = icon;
        }

        public void setIcon(Icon imageIcon) {
            this.icon = imageIcon;
            repaint();
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            int borderGap = 5;
            if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            if (icon != null) {
                Graphics2D g2 = (Graphics2D) g;
                int height = getHeight() - borderGap;
                int width = getWidth() - borderGap;
                // Takes the smaller of the height and width ratios after a 5-pixel gap, e.g. a 50
                // x 50 component and a 90 x 90 icon give 45/90 = 0.5.
                float scalefactor = Math.min((float) height / (float) icon.getIconHeight(), (float) width / (float) icon.getIconWidth());
                scalefactor = Math.min(1, scalefactor);  // Allow scale down only
                // The graphics scaling also shrinks the paint offset, so the gap drawn is
                // borderGap times the scale.
                g2.scale(scalefactor, scalefactor);
                icon.paintIcon(this, g2, borderGap, borderGap);
            }
        }
    }

}
