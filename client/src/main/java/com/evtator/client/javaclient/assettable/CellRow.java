package com.evtator.client.javaclient.assettable;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ServerResource;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.LabelContentProviderFactory;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.support.util.Shadow;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.util.dialogdef.CellItemDef;
import com.evtator.support.util.dialogdef.CellItemDef.Type;
import com.evtator.support.util.dialogdef.DialogDefConstants;
import com.evtator.support.util.dialogdef.DialogDefConstants.HAlign;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

/**
 * Represents the content of one row in a cell.
 * 
 * The size of this row is calculated from the textual representation of the the
 * source plus icons that can be displayed.
 */
public class CellRow {
    private static final int TEXT_ICON_GAP = 3;
    
    /** Padding: shadow is only the thickness of one pixel. */
    private static final int VERTICAL_THUMBNAIL_PADDING = 5;

    /**
     * The horizontal alignment: will be used when this row is not the widest
     * row in the table shown. For example: if the thumbnail row is bigger than the
     * text row of a given asset and right aligned, there will be blank space to the
     * left of the text row.
     */
    protected final HAlign align;

    /** The width of the data in this row. */
    protected int width;

    /**
     * The height of the data in this row. This is the same for every cell in one
     * row
     */
    protected int height;

    /**
     * Constructor
     * 
     * @param align
     *            Horizontal alignment in this row
     * @param width
     * @param height
     */
    public CellRow(HAlign align, int width, int height) {

        this.align = align;
        this.width = width;
        this.height = height;
    }

    public static CellRow create(CellItemDef cellRowDef, Font defaultFont) {

        // The default size applies when the definition gives none: 102 wide for all rows; height
        // 100 for thumbnails, 18 for the icon strip and 20 for text rows.
        int width = cellRowDef.width.getPx(defaultFont, 102);
        HAlign halign = cellRowDef.align.getValue();

        Type type = cellRowDef.type.getValue();

        if (Type.THUMBNAIL.equals(type)) {

            int height = cellRowDef.height.getPx(defaultFont, 100);
            return new ThumbnailRow(halign, width, height);

        } else if (CellItemDef.Type.ALL_ICONS.equals(type)) {

            int height = cellRowDef.height.getPx(defaultFont, 18);
            return new AllIconsRow(halign, width, height);

        } else if ("icon-name".equals(cellRowDef.key.getValue())) {

            int height = cellRowDef.height.getPx(defaultFont, 20);
            return new NameRow(halign, width, height, defaultFont);

        } else {

            int height = cellRowDef.height.getPx(defaultFont, 20);
            Expr expr = DialogDefUtil.getExpr(cellRowDef);
            // A formula takes precedence over a source; without either, the source defaults to
            // "@name".
            if (expr != null) {

                return new FormulaRow(halign, width, height, defaultFont, expr);

            } else {

                String source = cellRowDef.source.getValue("@name");
                return new SourceTextRow(halign, width, height, defaultFont, source);
            }
        }
    }

    public int getWidth() {

        return width;
    }

    public int getHeight() {

        return height;
    }

    /**
     * Returns true if this row can be scaled.
     * 
     * @return true if the rows size is allowed to change, false if not.
     */
    public boolean isScalable() {

        return false;
    }

    /**
     * Paints this row.
     * 
     * @param g
     * @param x
     * @param y
     * @param width
     * @param background
     * @param foreground
     * @param cell
     */
    public void paint(Graphics g, int x, int y, int width, Color background, Color foreground, Cell cell) {

    }

    //
    // This method is empty in the super class but needs to be called by
    // MultiRow cells
    // whenever new data is set to a cell.
    //
    public void updateNode(AssetTreeNode node) {

    }

    /**
     * After cleanup of cache. Not schedule during dragmode
     * 
     * @param node
     */
    public void disposeNode(AssetTreeNode node) {

    }

    private static class ThumbnailRow extends CellRow {

        public ThumbnailRow(DialogDefConstants.HAlign align, int width, int height) {

            super(align, width, height);
        }

        @Override
        public void paint(Graphics g, int x, int y, int width, Color background, Color foreground, Cell cell) {

            AssetTreeNode node = cell.getAssetTreeNode();

            Insets shadowInsets = Shadow.getShadowInsets();

            //
            // Draw thumbnail
            //
            int maxWidth = Math.min(width, getWidth() - shadowInsets.left - shadowInsets.right);
            // Height budget excludes the shadow on both sides and the padding above and below;
            // e.g. height 100 with one-pixel shadow insets and padding 5 leaves 100 - 1 - 1 - 10 =
            // 88.
            int maxHeight = getHeight() - shadowInsets.top - shadowInsets.bottom - (2 * VERTICAL_THUMBNAIL_PADDING);

            if (PrintUtil.isPrinting(g)) {

                // When printing, the image is fetched synchronously from the image cache so the
                // printed page contains the thumbnail instead of a placeholder still loading.
                StorageItem[] thumbNailAssetStorages = node.getThumbNailAssetStorages();
                if (thumbNailAssetStorages != null && thumbNailAssetStorages.length > 0) {

                    Image image = JavaClientApplication.getInstance().getImageCache().getImageSync(thumbNailAssetStorages[0]);
                    if (image != null) {

                        drawImage(g, x, y, width, shadowInsets, maxWidth, maxHeight, image);
                    }

                } else {

                    drawAssetIcon(g, x, y, width, node, shadowInsets, maxWidth, maxHeight);
                }
            } else { // No printing

                Image[] thumbnails = node.getThumbNailImages();

                if (thumbnails != null && thumbnails.length > 0) {

                    if (thumbnails[0] != null) {

                        Image image = thumbnails[0];
                        drawImage(g, x, y, width, shadowInsets, maxWidth, maxHeight, image);

                    } else {

                        // The slot exists but its image is not loaded yet: a load of thumbnail 0
                        // is requested and the asset icon is painted meanwhile, so the row is
                        // never blank.
                        node.loadThumbNailImage(0, false);
                        drawAssetIcon(g, x, y, width, node, shadowInsets, maxWidth, maxHeight);
                    }
                } else {

                    drawAssetIcon(g, x, y, width, node, shadowInsets, maxWidth, maxHeight);
                }
            }
        }

        /**
         * @param g
         * @param x
         * @param y
         * @param width
         * @param node
         * @param shadowInsets
         * @param maxWidth
         * @param maxHeight
         */
        private void drawAssetIcon(Graphics g, int x, int y, int width, AssetTreeNode node, Insets shadowInsets, int maxWidth, int maxHeight) {

            Icon icon = ApplicationSession.getSession().getAssetIcon(node.getAssetRef().getAsset(), 128);
            if (icon != null) {

                //
                // Scale icon
                //
                float scale = 1f;
                int thumbnailWidth = icon.getIconWidth();
                if (thumbnailWidth > maxWidth) {

                    // One factor is kept for both axes so the aspect ratio is preserved; the
                    // smaller of the width and height ratios wins. E.g. a 200x100 image in 100x88
                    // gives min(0.5, 0.88) = 0.5, painted 100x50.
                    scale = (float) maxWidth / thumbnailWidth;
                }

                int thumbnailHeight = icon.getIconHeight();
                if (thumbnailHeight > maxHeight) {

                    scale = Math.min(scale, (float) maxHeight / thumbnailHeight);
                }

                int paintWidth = Math.round(thumbnailWidth * scale);
                int paintHeight = Math.round(thumbnailHeight * scale);

                //
                // Horizontal alignment
                //
                int thumbnailX = x + shadowInsets.left;
                // Only LEFT keeps the shadow inset offset; CENTER and RIGHT position against the
                // full width, e.g. width 120, paintWidth 50 centres at x + 60 - 25 = x + 35.
                if (align == DialogDefConstants.HAlign.CENTER) {

                    thumbnailX = x + width / 2 - paintWidth / 2;

                } else if (align == DialogDefConstants.HAlign.RIGHT) {

                    thumbnailX = x + width - paintWidth;
                }

                //
                // Vertical alignment
                //
                int thumbnailY = y + height - paintHeight - VERTICAL_THUMBNAIL_PADDING;

                //
                // paint original image and shadows
                //
                icon = ApplicationSession.getSession().getAssetIcon(node.getAssetRef().getAsset(), paintHeight);
                if (PrintUtil.isPrinting(g) && icon instanceof ServerResource) {

                    // Make sure we have a valid icon for printing. This call
                    // can only occur when not
                    // on the UI thread
                    ((ServerResource) icon).waitUntilLoaded();
                }

                icon.paintIcon(null, g, thumbnailX, thumbnailY);
            }
        }

        /**
         * @param g
         * @param x
         * @param y
         * @param width
         * @param shadowInsets
         * @param maxWidth
         * @param maxHeight
         * @param image
         */
        private void drawImage(Graphics g, int x, int y, int width, Insets shadowInsets, int maxWidth, int maxHeight, Image image) {

            //
            // Scale image
            //
            float scale = 1f;
            int thumbnailWidth = image.getWidth(null);
            if (thumbnailWidth > maxWidth) {

                scale = (float) maxWidth / thumbnailWidth;
            }

            int thumbnailHeight = image.getHeight(null);
            if (thumbnailHeight > maxHeight) {

                scale = Math.min(scale, (float) maxHeight / thumbnailHeight);
            }

            int paintWidth = Math.round(thumbnailWidth * scale);
            int paintHeight = Math.round(thumbnailHeight * scale);

            //
            // Horizontal alignment
            //
            int thumbnailX = x + shadowInsets.left;
            if (align == DialogDefConstants.HAlign.CENTER) {

                thumbnailX = x + width / 2 - paintWidth / 2;

            } else if (align == DialogDefConstants.HAlign.RIGHT) {

                thumbnailX = x + width - paintWidth;

            }

            //
            // Vertical alignment
            //
            int thumbnailY = y + height - paintHeight - VERTICAL_THUMBNAIL_PADDING;

            //
            // paint original image and shadows
            //
            g.drawImage(image, thumbnailX, thumbnailY, paintWidth, paintHeight, null);
            Shadow.drawShadows(g, thumbnailX, thumbnailY, paintWidth, paintHeight);
        }

        /**
         * Only thumbnail rows report that their size may change; all others keep the configured
         * size.
         */
        @Override
        public boolean isScalable() {

            return true;
        }

    }

    /**
     * A simple row that has a source to determine the content.
     */
    private static class SourceTextRow extends CellRow {

        private Font font;
        private String source;

        public SourceTextRow(HAlign align, int width, int height, Font font, String source) {

            super(align, width, height);

            this.source = source;
            this.font = font;
        }

        public void paint(Graphics g, int x, int y, int width, Color background, Color foreground, Cell cell) {

            AssetTreeNode node = cell.getAssetTreeNode();

            if (node.getAssetRef() == null) {

                return;
            }

            ApplicationSession appSession = node.getAssetQueryModel().getAppSession();
            String text = LabelContentProviderFactory.getSourceText(appSession, source, node);
            if (text == null) {

                return;
            }

            g.setFont(font);
            g.setColor(foreground);
            FontMetrics fm = g.getFontMetrics();

            int textWidth = fm.stringWidth(text);
            int ascent = fm.getAscent();

            int textX = x;
            if (align == DialogDefConstants.HAlign.CENTER) {

                textX = x + width / 2 - textWidth / 2;

            } else if (align == DialogDefConstants.HAlign.RIGHT) {

                textX = x + width - textWidth;
            }
            // Text wider than the cell would give a start left of x under CENTER or RIGHT;
            // clamping keeps its start visible and drawStringFit limits it to the width.
            textX = Math.max(textX, x);
            GraphicsUtil.drawStringFit(g, text, textX, y + ascent, width);
        }

    }

    /**
     * A row that contains a formula.
     */
    private static class FormulaRow extends CellRow {

        private Font font;

        private Expr formula;

        /**
         * Caches the result of the expression evaluation per node - this enables us
         * to do the calculation just once.
         */
        private Map<AssetTreeNode, String> evalResults = new WeakHashMap<AssetTreeNode, String>();

        public FormulaRow(HAlign align, int width, int height, Font font, Expr formula) {

            super(align, width, height);

            this.formula = formula;
            this.font = font;
        }

        public void updateNode(AssetTreeNode node) {

            //
            // Remove cached result so we will re-evaluate whenever paint() is
            // called next time.
            //
            evalResults.remove(node);
        }

        @Override
        public void paint(Graphics g, int x, int y, int width, Color background, Color foreground, Cell cell) {

            AssetTreeNode node = cell.getAssetTreeNode();

            if (node.getAssetRef() == null) {

                return;
            }

            // A null lookup means no cached result; evaluation itself never stores null because ""
            // + value yields the string "null" for a null result.
            String text = evalResults.get(node);

            if (text == null) {

                ExprEvaluator evaluator = cell.getExprEvaluator();
                // The evaluator comes from the cell and is reused; the asset XML is bound under
                // the empty key and always cleared in finally, so one node's data never leaks into
                // the next evaluation even when evaluation throws.
                evaluator.putXml("", node.getAssetRef().getAsset().xml());
                try {

                    // Any exception is turned into the fixed text "evalerror", which is cached
                    // like a normal result, so a failing formula is not re-run on every repaint
                    // until updateNode removes the entry.
                    text = "" + evaluator.evalExpr(formula);
                } catch (Exception e) {

                    text = "evalerror";
                } finally {

                    evaluator.clear();
                }

                evalResults.put(node, text);
            }

            g.setFont(font);
            g.setColor(foreground);
            FontMetrics fm = g.getFontMetrics();

            int textWidth = fm.stringWidth(text);
            int ascent = fm.getAscent();

            int textX = x;
            if (align == DialogDefConstants.HAlign.CENTER) {

                textX = x + width / 2 - textWidth / 2;

            } else if (align == DialogDefConstants.HAlign.RIGHT) {

                textX = x + width - textWidth;
            }
            textX = Math.max(textX, x);
            GraphicsUtil.drawStringFit(g, text, textX, y + ascent, width);
        }

    }

    /**
     * Row containing all icons of an asset.
     */
    private static class AllIconsRow extends CellRow {

        private static final int ICON_GAP = 3;

        public AllIconsRow(HAlign align, int width, int height) {

            super(align, width, height);
        }

        @Override
        public void paint(Graphics g, int x, int y, int width, Color background, Color foreground, Cell cell) {

            //
            // Determine full width from all icons
            //
            int iconRowWidth = 0;
            int iconRowHeight = 0;
            List<Icon> iconList = cell.getIconList();

            for (int i = 0; i < iconList.size(); i++) {

                if (i != 0) {

                    iconRowWidth += ICON_GAP;
                }

                iconRowWidth += iconList.get(i).getIconWidth();
                iconRowHeight = Math.max(iconRowHeight, iconList.get(i).getIconHeight());
            }

            //
            // Always paint icons centralized
            //
            int xx = x + width / 2 - iconRowWidth / 2;
            for (int i = 0; i < iconList.size(); i++) {

                Icon icon = iconList.get(i);
                icon.paintIcon(cell.getPane(), g, xx, y);
                xx += icon.getIconWidth();
                xx += ICON_GAP;
            }
        }
    }

    /**
     * Row containing the name of the node
     */
    private static class NameRow extends CellRow {

        private Font font;
        private final String source = "@name";

        public NameRow(HAlign align, int width, int height, Font font) {

            super(align, width, height);

            this.font = font;
        }

        @Override
        public void paint(Graphics g, int x, int y, int width, Color background, Color foreground, Cell cell) {

            AssetTreeNode node = cell.getAssetTreeNode();

            if (node.getAssetRef() == null) {

                return;
            }

            Icon icon = node.getIcon(background);
            int iconWidth = 0;
            if (icon != null) {

                iconWidth = icon.getIconWidth();
            }

            ApplicationSession appSession = node.getAssetQueryModel().getAppSession();
            String text = LabelContentProviderFactory.getSourceText(appSession, source, node);

            int textWidth = 0;
            if (text != null) {

                g.setFont(font);
                FontMetrics fm = g.getFontMetrics();
                textWidth = fm.stringWidth(text);
            }

            int gapWidth = 0;
            // The gap is inserted only when both icon and text take space, so an icon-only or
            // text-only row is not shifted by TEXT_ICON_GAP.
            if (iconWidth > 0 && textWidth > 0) {

                gapWidth = TEXT_ICON_GAP;
            }

            // E.g. a 16 pixel icon, gap 3 and 60 pixel text give 79; centred in width 120 the
            // content starts at x + 60 - 39 = x + 21.
            int contentWidth = iconWidth + gapWidth + textWidth;

            int contentX = x;
            if (align == DialogDefConstants.HAlign.CENTER) {

                contentX = x + width / 2 - contentWidth / 2;

            } else if (align == DialogDefConstants.HAlign.RIGHT) {

                contentX = x + width - contentWidth;
            }
            contentX = Math.max(contentX, x);

            if (icon != null) {

                icon.paintIcon(cell.getPane(), g, contentX, y);
            }
            if (text != null) {

                g.setColor(foreground);
                int ascent = g.getFontMetrics().getAscent();
                // The text gets the width left after icon and gap, measured from the cell width,
                // not from the clamped start.
                GraphicsUtil.drawStringFit(g, text, contentX + iconWidth + gapWidth, y + ascent, width - iconWidth - gapWidth);
            }

        }
    }
}
