/*
 * Builds, lazily, a tile layout for a root asset's element tree. setup computes the scale, creates
 * one PageTile per page, assigns sheets, and groups the pages into TileRows stacked downward.
 * Setters that change the geometry call reset, which disposes every registered tile and clears the
 * derived state. The next method that needs the layout (getTiles, getTileRows, getTileAt, render
 * and others) rebuilds it. registerTile fills allTiles and the element index as tiles are created.
 * Geometry methods convert mm with the scale, and hit testing and rendering undo or apply
 * yTranslation.
 */
package com.evtator.client.support.planning;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.print.Box;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.support.print.PrintingUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * The page plan of a root asset (e.g. an issue): its pages ({@link PageTile}) laid out in rows of
 * {@link #getPagesPerRow()} pages, each with the elements placed on it as sub tiles. Holds the
 * view preferences the tiles render with, the selection, and converts between pixels and mm.
 * <p>
 * A row holds above each page one 16 px band per shown page info (sheets, element ranges,
 * colors/flags, regions, output channel; in print mode also stickers and insertions) and below it
 * the paging line. With a set scale of 0 the scale follows the width given by {@link #setWidth}.
 */
public class PlanningCanvas {
    public static final Logger logger = Logger.getLogger(PlanningCanvas.class.getName());
    /**
     * US symbols always give '.' as decimal separator, with at most two decimals: 1.239 gives
     * "1.24" and 3.0 gives "3".
     */
    public static final NumberFormat NUMBERFORMATTER = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
    public static final Color PREVIEW_BG_COLOR = Color.WHITE;
    public static final Color PLACEHOLDER_ELEMENT_BG_COLOR = new Color(0xE8, 0xE8, 0xE8);

    /**
     * Added to each tile's width together with one extra pixel; computeScale and getTileWidth both
     * rely on this.
     */
    private static final int HORIZONTAL_TILE_MARGIN = 10;
    private static final int VERTICAL_TILE_MARGIN = 10;
    /**
     * The height of each info band above a page and of the paging band below it.
     */
    private static final int INFO_BAND_HEIGHT = 16;
    /**
     * Added on top of the configured height of each shown annotation or description box.
     */
    private static final int TEXT_BOX_HEADER_HEIGHT = 12;

    /** Color laid over assets outside the asset filter. */
    public Color filterBackgroundColor = new Color(255, 255, 255, 191);
    /** Keeps the preview images of the tiles while the plan is shown. */
    public final Set<Image> imageCacheStore = Collections.synchronizedSet(new HashSet<Image>());

    public final BooleanOption prefShowWorkflowsOption = new BooleanOption(false);
    public final BooleanOption prefShowGuidesOption = new BooleanOption(false);
    public final BooleanOption prefShowPreviewsOption = new BooleanOption(true);
    public final BooleanOption prefMainSelectionModeOption = new BooleanOption(true);

    private final ApplicationSession appSession;
    private final boolean printMode;
    private final ExprEvaluator exprEvaluator = new ExprEvaluator();
    private final List<PlanningCanvasListener> listeners = new CopyOnWriteArrayList<PlanningCanvasListener>();
    private final List<Tile> selectedTiles = new ArrayList<Tile>();

    /**
     * Index 0 is the root; an empty array means there is nothing to plan.
     */
    private AssetRef[] assetRefTree = new AssetRef[0];
    /**
     * Selects the actual or the target child sequence. Sheets and text boxes exist only for
     * TARGET.
     */
    private AssetTyping.AssetRelType elementType = AssetTyping.AssetRelType.TARGET;
    private JComponent component;
    private Color backgroundColor = Color.WHITE;
    /**
     * Null means no filter is active and every asset passes.
     */
    private Set<Long> filteredAssets;
    private List<PageMarker> markers = new ArrayList<PageMarker>();
    private AXml printStyles;
    private String previewMode;
    private String selectedRegionalVariant;
    private Tile selectedInternalTarget;
    private Tile selectedExternalTarget;
    /**
     * Set only while render paints a drag image, and cleared by reset.
     */
    private Rectangle dragBounds;
    private boolean syncRenderMode;
    private boolean renderTextInfos;
    private boolean leaveRoomForTextInfos;
    private boolean detailPlanning;
    /**
     * Applied to all four sides.
     */
    private int inset;
    /**
     * Kept at least 1 by its setter, so the division in computeScale and the row stepping in setup
     * never see 0.
     */
    private int pagesPerRow = 6;
    /**
     * 0 selects fit-to-width; a positive value is used directly as the scale.
     */
    private double setScale;
    private int width;
    private int height;
    private int yTranslation;

    // layout, built by setup()
    private double scale;
    private double maxPageWidthMm;
    private double maxPageHeightMm;
    /**
     * Null means no layout; setup treats a non-null value as already built.
     */
    private TileRow[] tileRows;
    private final List<PageTile> pageTiles = new ArrayList<PageTile>();
    private final List<Tile> allTiles = new ArrayList<Tile>();
    /**
     * An element can be placed more than once, so it maps to a list of tiles.
     */
    private final Map<AssetElement, List<Tile>> tilesByElement = new HashMap<AssetElement, List<Tile>>();

    // preferences
    private boolean prefShowOutputChannel, prefShowColors, prefShowElementIndex, prefShowElementSize;
    /**
     * Paging and range markers are shown by default; the other flags start off.
     */
    private boolean prefShowPaging = true, prefShowSheets, prefShowElementRanges, prefShowFlags, prefRegionBalk;
    private boolean prefStartRightSided, prefUseAssetColor, prefScalePreviews, prefUseActualSizes;
    private boolean prefShowChildAnnotations, prefShowParentAnnotations, prefShowChildDescriptions, prefShowParentDescriptions;
    private boolean prefShowDifferingSizes, prefShowPlaceholderElements, prefPrintStickersAndInsertions;
    private boolean prefShowElementInfoInUnobscuredSpace, prefShowRangeMarkers = true, prefElementTableFilterDuplicates;
    private int prefChildAnnotationHeight, prefPrintChildAnnotationHeight, prefParentAnnotationHeight, prefPrintParentAnnotationHeight;
    private int prefChildDescriptionHeight, prefPrintChildDescriptionHeight, prefParentDescriptionHeight, prefPrintParentDescriptionHeight;
    /**
     * Default magnet distance is 5 px, and workflow borders are 2 px wide.
     */
    private int prefMaxBleedMm, prefMagneticPixel = 5, prefWorkflowStateBorderWidth = 2, prefWorkflowStepBorderWidth = 2;
    private double prefDifferingSizeThresholdMm = 1.0;
    private float prefMaxThumbnailScaleFactor = 2f;
    private String prefWorkFlowViewMode = "all";
    private String prefElementInfoMode = "wrap";
    private Expr textInfoExpr, textAboveExpr, textBelowExpr, tooltipExpr, sheetInfoExpr;

    public PlanningCanvas(ApplicationSession appSession) {
        // A canvas made this way renders for the screen, not for printing.
        this(appSession, false);
    }

    /** @param printMode whether the canvas renders for printing */
    public PlanningCanvas(ApplicationSession appSession, boolean printMode) {
        this.appSession = appSession;
        this.printMode = printMode;
    }

    public ApplicationSession getAppSession() {
        return appSession;
    }

    public boolean isPrintMode() {
        return printMode;
    }

    public ExprEvaluator getExprEvaluator() {
        return exprEvaluator;
    }

    // ---- plan content ---------------------------------------------------------------------

    /** The root asset comes first, then the assets placed in it. */
    public void setAssetRefTree(AssetRef[] assetRefTree) {
        // A null tree becomes an empty array, so getRootAssetRef returns null rather than failing.
        this.assetRefTree = assetRefTree != null ? assetRefTree : new AssetRef[0];
        reset();
    }

    public AssetRef[] getAssetRefTree() {
        return assetRefTree;
    }

    public AssetRef getRootAssetRef() {
        return assetRefTree.length > 0 ? assetRefTree[0] : null;
    }

    public AssetTyping.AssetRelType getElementType() {
        return elementType;
    }

    public void setElementType(AssetTyping.AssetRelType elementType) {
        this.elementType = elementType;
        reset();
    }

    /** The relation type between the root asset and the placed assets; that of the planned elements. */
    public AssetTyping.AssetRelType getRelType() {
        return elementType;
    }

    /** The pages of the root asset, in sequence. */
    private List<AssetElement> pageElements() {
        AssetRef root = getRootAssetRef();
        if (root == null || root.getAsset() == null)
            return Collections.emptyList();
        // ACTUAL uses the actual child sequence; every other type uses the target sequence.
        return (elementType == AssetTyping.AssetRelType.ACTUAL ? root.getAsset().struct().getActualChildSequenceIter()
            : root.getAsset().struct().getTargetChildSequenceIter()).toList();
    }

    /** TRUE for a right (odd numbered) page, FALSE for a left one, null without page number. */
    public static Boolean isRightSide(AssetElement element) {
        if (element == null || element.getPaging() <= 0)
            return null;
        // Paging 3 gives TRUE, 4 gives FALSE, and 0 or a negative value gives null.
        return element.getPaging() % 2 == 1;
    }

    // ---- layout ---------------------------------------------------------------------------

    /** Drops the layout; the next {@link #setup()} builds it anew from the plan content. */
    public synchronized void reset() {
        // Every tile registered since the last reset is disposed before the lists that hold them
        // are cleared.
        for (Tile tile : allTiles)
            tile.dispose();
        tileRows = null;
        pageTiles.clear();
        allTiles.clear();
        tilesByElement.clear();
        // A scale of 0 forces getScale to recompute, and drag bounds refer to tiles that no longer
        // exist.
        scale = 0;
        dragBounds = null;
    }

    /** Builds the tiles and rows if not done since the last {@link #reset()}. */
    public synchronized void setup() {
        // setup and reset are synchronized on the canvas, so a build never interleaves with a
        // reset; until the next reset, repeated calls do nothing.
        if (tileRows != null)
            return;
        List<AssetElement> pages = pageElements();
        // The scale and the maximum page sizes are set before any tile exists, so the row heights
        // below already use them.
        computeScale(pages);
        // Marks the layout as under construction, so a setup call made while tiles are being
        // created returns at once instead of starting a second build.
        tileRows = new TileRow[0];
        for (int i = 0; i < pages.size(); i++) {
            PageTile pageTile = new PageTile(pages.get(i), this);
            // The tile index equals the page's position in the sequence.
            pageTile.setTileIndex(i);
            pageTiles.add(pageTile);
        }
        assignSheets();

        List<PageTile> slots = new ArrayList<PageTile>(pageTiles);
        // With right-sided start, more than one page per row, and an odd first page, an empty slot
        // goes first so that page sits where a right page would. For example, with 6 per row and 7
        // pages, row 1 is [blank, 1-5] and row 2 is [6, 7]. The blank is only in the rows, not in
        // pageTiles.
        if (prefStartRightSided && pagesPerRow > 1 && !slots.isEmpty() && Boolean.TRUE.equals(isRightSide(slots.get(0).getElement())))
            slots.add(0, new PageTile(null, this));
        List<TileRow> rows = new ArrayList<TileRow>();
        // Rows start below the top inset, each one getRowHeight lower than the previous.
        int y = getInsets().top;
        for (int i = 0; i < slots.size(); i += pagesPerRow) {
            // The last row may hold fewer pages than pagesPerRow.
            List<PageTile> row = slots.subList(i, Math.min(i + pagesPerRow, slots.size()));
            rows.add(new TileRow(row.toArray(new PageTile[row.size()]), this, y));
            y += getRowHeight();
        }
        tileRows = rows.toArray(new TileRow[rows.size()]);
        // Listeners hear about the layout only after tileRows holds the final rows.
        for (PlanningCanvasListener l : listeners)
            l.setupDone(this);
    }

    private void computeScale(List<AssetElement> pages) {
        maxPageWidthMm = 0;
        maxPageHeightMm = 0;
        for (AssetElement page : pages) {
            maxPageWidthMm = Math.max(maxPageWidthMm, page.getWidthMm());
            maxPageHeightMm = Math.max(maxPageHeightMm, page.getHeightMm());
        }
        if (setScale > 0) {
            scale = setScale;
        } else {
            int available = width - getInsets().left - getInsets().right;
            // Per-slot space matches getTileWidth: the width without insets, divided by pages per
            // row, minus margin and 1 px. For example, width 620, inset 10 and 6 per row give
            // 600/6 - 11 = 89 px, and an A4-wide 210 mm page gives about 0.424 px/mm.
            double tileSpace = (double) available / Math.max(1, pagesPerRow) - HORIZONTAL_TILE_MARGIN - 1;
            // fit to width; without width or pages the natural size (72 dpi) is used
            scale = tileSpace > 0 && maxPageWidthMm > 0 ? tileSpace / maxPageWidthMm : 72 / 25.4;
        }
    }

    /**
     * Sheets (in sorting order) are folded into each other: the pages start with the first halves
     * of all sheets but the last, then the last sheet forms the center, then the second halves follow
     * in reverse order.
     */
    private void assignSheets() {
        AssetRef root = getRootAssetRef();
        // Sheets apply only to target planning with a root asset.
        if (root == null || elementType != AssetTyping.AssetRelType.TARGET)
            return;
        List<Sheet> sheets = new ArrayList<Sheet>();
        for (Sheet sheet : root.getAsset().getAll(Sheet.class))
            sheets.add(sheet);
        if (sheets.isEmpty())
            return;
        // Ascending sorting value; the last sheet becomes the center.
        Collections.sort(sheets, new Comparator<Sheet>() {
            public int compare(Sheet s1, Sheet s2) {
                return Integer.compare(s1.getSorting(), s2.getSorting());
            }
        });
        // Example: sheet A with 8 pages (half 4) and sheet B with 4 pages (half 2). Pages 0-3 are
        // A's first half, 4-5 B's first half, 6-7 B's second half, and 8-11 A's second half.
        int index = 0;
        for (int i = 0; i < sheets.size() - 1; i++)
            index = assignSheetPart(sheets.get(i), index, firstHalf(sheets.get(i)), false, false);
        Sheet center = sheets.get(sheets.size() - 1);
        int centerFirst = firstHalf(center);
        index = assignSheetPart(center, index, centerFirst, false, true);
        index = assignSheetPart(center, index, center.getPages() - centerFirst, true, true);
        for (int i = sheets.size() - 2; i >= 0; i--)
            index = assignSheetPart(sheets.get(i), index, sheets.get(i).getPages() - firstHalf(sheets.get(i)), true, false);
    }

    private static int firstHalf(Sheet sheet) {
        int first = sheet.getFirstHalfPages(0);
        // The sheet's own first-half count is used only if it lies strictly between 0 and the page
        // count; otherwise half, rounded down, applies, so 5 pages give 2.
        return first > 0 && first < sheet.getPages() ? first : sheet.getPages() / 2;
    }

    /** Gives count pages from index the sheet; returns the index after them. */
    private int assignSheetPart(Sheet sheet, int index, int count, boolean secondHalf, boolean center) {
        // Stops at the last page tile, so sheet pages beyond the plan are not assigned.
        for (int i = 0; i < count && index + i < pageTiles.size(); i++) {
            PageTile page = pageTiles.get(index + i);
            page.setSheet(sheet);
            page.setSecondHalfPage(secondHalf);
            boolean first = i == 0;
            // The final page tile also counts as last, so a part cut short by the end of the plan
            // still closes its run.
            boolean last = i == count - 1 || index + i == pageTiles.size() - 1;
            // The center sheet's second half starts after the center; its first half ends before
            // the center. Other sheets are bounded by sheet changes.
            if (center && secondHalf) {
                page.setAfterSheetCenter(first);
                page.setBeforeSheetChange(last);
            } else if (center) {
                page.setAfterSheetChange(first);
                page.setBeforeSheetCenter(last);
            } else {
                page.setAfterSheetChange(first);
                page.setBeforeSheetChange(last);
            }
        }
        // The index advances by the full count even when pages ran out, and a negative count
        // advances nothing.
        return index + Math.max(0, count);
    }

    /** Called by each tile when it is created for the plan. */
    public synchronized void registerTile(Tile tile) {
        // Every tile is listed, but only tiles with an element enter the element index.
        allTiles.add(tile);
        AssetElement element = tile.getElement();
        if (element != null) {
            List<Tile> list = tilesByElement.get(element);
            if (list == null) {
                list = new ArrayList<Tile>();
                tilesByElement.put(element, list);
            }
            list.add(tile);
        }
    }

    public TileRow[] getTileRows() {
        // Getters build the layout on demand, so callers need not call setup first.
        setup();
        return tileRows;
    }

    /** The page tiles, in page sequence. */
    public Tile[] getTiles() {
        setup();
        // A new array on each call; the leading blank slot is not among them because it exists
        // only in the rows.
        return pageTiles.toArray(new Tile[pageTiles.size()]);
    }

    public int getPageTileCount() {
        return getTiles().length;
    }

    /** -1 if the tile is no page tile of the plan. */
    public int getPageTileIndex(Tile tile) {
        setup();
        // The lookup is linear and uses equals.
        return pageTiles.indexOf(tile);
    }

    /** The page after the given one, or null. */
    public Tile getNextPageTile(Tile tile) {
        int index = getPageTileIndex(tile);
        return index >= 0 && index + 1 < pageTiles.size() ? pageTiles.get(index + 1) : null;
    }

    /** The tiles showing the element, or null if none does. */
    public synchronized List<Tile> getTileByElement(AssetElement element) {
        setup();
        // Returns the list held in the index itself, not a copy.
        return tilesByElement.get(element);
    }

    /** The tile showing the element placed by the given relation (null for a page), or null. */
    public Tile getTileByElement(AssetElement element, ChildAssetElementRel elementRel) {
        List<Tile> tiles = getTileByElement(element);
        for (int i = 0; tiles != null && i < tiles.size(); i++) {
            Tile tile = tiles.get(i);
            // A null relation matches the tile with no relation; otherwise relations compare by
            // equals.
            if (elementRel == null ? tile.getElementRel() == null : elementRel.equals(tile.getElementRel()))
                return tile;
        }
        return null;
    }

    // ---- geometry -------------------------------------------------------------------------

    /** Pixels per mm. */
    public double getScale() {
        // The scale can be computed without building the tiles, from the current pages alone.
        if (scale == 0)
            computeScale(pageElements());
        return scale;
    }

    /** 0: the scale follows the width; else the pixels per mm, the zoom factor in points (Units.mm2point; 1 is the natural size at 72 dpi). */
    public double getSetScale() {
        return setScale;
    }

    public void setScale(double setScale) {
        this.setScale = setScale;
        // Resets even when the value is unchanged.
        reset();
    }

    public int getPagesPerRow() {
        return pagesPerRow;
    }

    public void setPagesPerRow(int pagesPerRow) {
        // Values below 1 become 1.
        this.pagesPerRow = Math.max(1, pagesPerRow);
        reset();
    }

    public Insets getInsets() {
        // A new Insets on each call, so callers may change it freely.
        return new Insets(inset, inset, inset, inset);
    }

    public void setInset(int inset) {
        this.inset = inset;
        reset();
    }

    /** The width the plan is fitted into when no scale is set. */
    public void setWidth(int width) {
        if (width != this.width) {
            this.width = width;
            // The width matters only for fit-to-width, so the layout is dropped only when no scale
            // is set and the width actually changed.
            if (setScale == 0)
                reset();
        }
    }

    public int getWidth() {
        // With a fixed scale, the width is the layout's own preferred width, which may build the
        // layout.
        return setScale == 0 ? width : getPreferredWidth();
    }

    public void setHeight(int height) {
        // No reset: the height only sets a minimum for getPreferredHeight.
        this.height = height;
    }

    /** Shifts the rendering, e.g. to show a single row. */
    public void setYTranslation(int yTranslation) {
        this.yTranslation = yTranslation;
    }

    public int getPreferredWidth() {
        setup();
        // For example, 6 pages per row, tile width 100 and inset 10 give 620.
        return pagesPerRow * getTileWidth() + getInsets().left + getInsets().right;
    }

    public int getPreferredHeight() {
        setup();
        // Never less than the height given by setHeight.
        return Math.max(height, tileRows.length * getRowHeight() + getInsets().top + getInsets().bottom);
    }

    public int getTileWidth() {
        // The widest page in pixels plus margin and 1 px: 210 mm at 0.5 px/mm gives 105 + 11 =
        // 116.
        return (int) Math.round(maxPageWidthMm * getScale()) + HORIZONTAL_TILE_MARGIN + 1;
    }

    public double getMaxPageHeightMm() {
        // Called for its side effect of computing the maximum page height when the scale is not
        // yet known.
        getScale();
        return maxPageHeightMm;
    }

    public int getRowHeight() {
        // For example, 297 mm at 0.5 px/mm rounds to 149. Add the 10 px margin, one 16 px info
        // band and the 16 px paging band, with no text boxes, and the row is 191 px.
        return (int) Math.round(getMaxPageHeightMm() * getScale()) + VERTICAL_TILE_MARGIN + getYTopOffset() + getYBottomOffset() + getTextBoxHeight();
    }

    public int getHorizontalTileMargin() {
        return HORIZONTAL_TILE_MARGIN;
    }

    public int getVerticalTileMargin() {
        return VERTICAL_TILE_MARGIN;
    }

    /** Room above the pages for the page infos shown. */
    public int getYTopOffset() {
        if (!leaveRoomForTextInfos)
            return 0;
        // Colors and flags share one band; stickers and insertions take two, and only in print
        // mode. Sheets plus colors plus flags give 2 bands, or 32 px.
        int bands = (prefShowSheets ? 1 : 0) + (prefShowElementRanges ? 1 : 0) + (prefShowColors || prefShowFlags ? 1 : 0)
            + (prefRegionBalk ? 1 : 0) + (prefShowOutputChannel ? 1 : 0) + (printMode && prefPrintStickersAndInsertions ? 2 : 0);
        return bands * INFO_BAND_HEIGHT;
    }

    /** Room below the pages for the paging. */
    public int getYBottomOffset() {
        return leaveRoomForTextInfos && prefShowPaging ? INFO_BAND_HEIGHT : 0;
    }

    /** Room below the pages for the annotation and description boxes (target planning only). */
    public int getTextBoxHeight() {
        // Text boxes belong to target planning only.
        if (elementType != AssetTyping.AssetRelType.TARGET)
            return 0;
        int h = 0;
        // Print mode uses the print heights. A shown child annotation of 40 px adds 52 px.
        if (prefShowChildAnnotations)
            h += (printMode ? prefPrintChildAnnotationHeight : prefChildAnnotationHeight) + TEXT_BOX_HEADER_HEIGHT;
        if (prefShowChildDescriptions)
            h += (printMode ? prefPrintChildDescriptionHeight : prefChildDescriptionHeight) + TEXT_BOX_HEADER_HEIGHT;
        if (prefShowParentAnnotations)
            h += (printMode ? prefPrintParentAnnotationHeight : prefParentAnnotationHeight) + TEXT_BOX_HEADER_HEIGHT;
        if (prefShowParentDescriptions)
            h += (printMode ? prefPrintParentDescriptionHeight : prefParentDescriptionHeight) + TEXT_BOX_HEADER_HEIGHT;
        return h;
    }

    /** The top of the row at the point (component coordinates). */
    public double calculateYStartOfRow(Point p) {
        int rowHeight = getRowHeight();
        // Integer division picks the row, and points above the first row clamp to row 0. For
        // example, top inset 10, row height 200, no translation and y 450 give row 2, whose top is
        // 410.
        int row = Math.max(0, (p.y - yTranslation - getInsets().top) / rowHeight);
        return getInsets().top + row * rowHeight + yTranslation;
    }

    public Point convertMMToPixel(Point2D mm) {
        // Each coordinate is rounded separately.
        return new Point((int) Math.round(mm.getX() * getScale()), (int) Math.round(mm.getY() * getScale()));
    }

    public Point2D.Double convertMMToPixelDouble(Point2D mm) {
        return new Point2D.Double(mm.getX() * getScale(), mm.getY() * getScale());
    }

    /** A pixel rectangle as mm offsets within the target tile, with the given size in mm. */
    public Rectangle2D.Double convertPixelToMmBounds(Rectangle2D rect, Tile targetTile, double widthMm, double heightMm) {
        Rectangle b = targetTile.getBounds();
        // The offset is measured from the tile's bounds and converted to mm; the size is taken as
        // given, not converted.
        return new Rectangle2D.Double((rect.getX() - b.x) / getScale(), (rect.getY() - b.y) / getScale(), widthMm, heightMm);
    }

    public Rectangle convertMmToPixelBounds(Rectangle2D.Double mmRect, Tile targetTile) {
        Rectangle b = targetTile.getBounds();
        double s = getScale();
        return new Rectangle(b.x + (int) Math.round(mmRect.x * s), b.y + (int) Math.round(mmRect.y * s),
            (int) Math.round(mmRect.width * s), (int) Math.round(mmRect.height * s));
    }

    /**
     * Moves the rectangle (mm within the target tile) so that an edge near an edge of the target
     * or of one of its elements (within the magnetic distance) lies on it; returns the move in mm.
     */
    public Point2D getMagneticMmRectangle(Rectangle2D.Double mmRect, Tile targetTile) {
        // Candidate edges are the target's own edges at 0 and its full width or height, plus both
        // edges of each sub tile that has an element.
        List<Double> xs = new ArrayList<Double>(Arrays.asList(0.0, targetTile.getElementWidth()));
        List<Double> ys = new ArrayList<Double>(Arrays.asList(0.0, targetTile.getElementHeight()));
        Tile[] subTiles = targetTile.getSubTiles();
        for (int i = 0; subTiles != null && i < subTiles.length; i++) {
            if (subTiles[i].getElement() == null)
                continue;
            xs.add(subTiles[i].getElementXOffset());
            xs.add(subTiles[i].getElementXOffset() + subTiles[i].getElementWidth());
            ys.add(subTiles[i].getElementYOffset());
            ys.add(subTiles[i].getElementYOffset() + subTiles[i].getElementHeight());
        }
        // The magnet distance is converted from pixels to mm: 5 px at 2 px/mm is 2.5 mm.
        double threshold = prefMagneticPixel / getScale();
        double dx = snap(mmRect.x, mmRect.width, xs, threshold);
        double dy = snap(mmRect.y, mmRect.height, ys, threshold);
        // The rectangle is moved in place, and the returned point gives the same shift.
        mmRect.x += dx;
        mmRect.y += dy;
        return new Point2D.Double(dx, dy);
    }

    private static double snap(double start, double size, List<Double> edges, double threshold) {
        double best = 0;
        double bestDist = threshold;
        for (double edge : edges) {
            // Tries to align the rectangle's start or its end with each edge; the smallest shift
            // within the threshold wins, and 0 means no snap. For example, start 9, size 20 and
            // edges {0, 30} with threshold 2.5 give 30 - 9 - 20 = 1, so the rectangle moves 1 mm.
            for (double d : new double[] { edge - start, edge - start - size }) {
                // The comparison is inclusive, so a distance exactly at the threshold still snaps,
                // and an equal later candidate replaces an earlier one.
                if (Math.abs(d) <= bestDist) {
                    best = d;
                    bestDist = Math.abs(d);
                }
            }
        }
        return best;
    }

    // ---- hit testing and selection --------------------------------------------------------

    public Tile getTileAt(Point p) {
        return getTileAt(p, null, false);
    }

    /** @param fullWidth whether a page is hit anywhere in its slot, not only on the page */
    public Tile getTileAt(Point p, boolean fullWidth) {
        return getTileAt(p, null, fullWidth);
    }

    public Tile getTileAt(Point p, Tile[] ignoredTiles) {
        return getTileAt(p, ignoredTiles, false);
    }

    /** The innermost tile at the point (component coordinates), leaving out the ignored ones; null if none. */
    public Tile getTileAt(Point p, Tile[] ignoredTiles, boolean fullWidth) {
        setup();
        // Converts from component to layout coordinates by removing the vertical translation.
        Point cp = new Point(p.x, p.y - yTranslation);
        List<Tile> ignored = ignoredTiles != null ? Arrays.asList(ignoredTiles) : Collections.<Tile>emptyList();
        for (PageTile page : pageTiles) {
            // With fullWidth the page's outer bounds are tested instead of its bounds.
            Rectangle area = fullWidth ? page.getOuterBounds() : page.getBounds();
            if (area == null || !area.contains(cp))
                continue;
            Tile sub = subTileAt(page, cp, ignored);
            if (sub != null)
                return sub;
            // The first page in sequence whose area holds the point ends the search. Its innermost
            // sub tile wins; otherwise the page itself, unless the page is ignored.
            return ignored.contains(page) ? null : page;
        }
        return null;
    }

    private static Tile subTileAt(Tile tile, Point p, List<Tile> ignored) {
        Tile[] subTiles = tile.getSubTiles();
        // Sub tiles are scanned from last to first, so where they overlap the later one in the
        // array is hit.
        for (int i = subTiles != null ? subTiles.length - 1 : -1; i >= 0; i--) {
            Tile sub = subTiles[i];
            // An ignored sub tile is skipped together with everything inside it.
            if (sub.getBounds() == null || !sub.getBounds().contains(p) || ignored.contains(sub))
                continue;
            Tile inner = subTileAt(sub, p, ignored);
            // Descends to the innermost tile containing the point.
            return inner != null ? inner : sub;
        }
        return null;
    }

    /** All tiles (pages and placed elements) whose bounds meet the rectangle (component coordinates). */
    public Tile[] getIntersectedTiles(Rectangle r) {
        setup();
        // The same vertical shift as in getTileAt.
        Rectangle cr = new Rectangle(r.x, r.y - yTranslation, r.width, r.height);
        List<Tile> result = new ArrayList<Tile>();
        for (PageTile page : pageTiles)
            collectIntersected(page, cr, result);
        return result.toArray(new Tile[result.size()]);
    }

    private static void collectIntersected(Tile tile, Rectangle r, List<Tile> result) {
        // A parent comes before its children, and children are checked even when the parent does
        // not meet the rectangle.
        if (tile.getBounds() != null && tile.getBounds().intersects(r))
            result.add(tile);
        Tile[] subTiles = tile.getSubTiles();
        for (int i = 0; subTiles != null && i < subTiles.length; i++)
            collectIntersected(subTiles[i], r, result);
    }

    /** The selected tiles; the list is kept up to date by the selection's owner. */
    public List<Tile> getSelectedTiles() {
        return selectedTiles;
    }

    public boolean isSelected(Tile tile) {
        // A linear search by equals.
        return selectedTiles.contains(tile);
    }

    /** Bounds of the tiles last painted as drag image, while a drag goes on; else null. */
    public Rectangle getDragBounds() {
        return dragBounds;
    }

    public Tile getSelectedInternalTarget() {
        return selectedInternalTarget;
    }

    public void setSelectedInternalTarget(Tile tile) {
        this.selectedInternalTarget = tile;
    }

    public Tile getSelectedExternalTarget() {
        return selectedExternalTarget;
    }

    public void setSelectedExternalTarget(Tile tile) {
        this.selectedExternalTarget = tile;
    }

    public void setSelectedRegionalVariant(String selectedRegionalVariant) {
        this.selectedRegionalVariant = selectedRegionalVariant;
    }

    public void setFilteredAssets(Set<Long> filteredAssets) {
        this.filteredAssets = filteredAssets;
    }

    /** Ids of the assets the asset filter lets through; null without filter. */
    public Set<Long> getFilteredAssets() {
        return filteredAssets;
    }

    /** Whether the asset passes the asset filter (always without filter). */
    public boolean isFilteredAsset(Asset asset) {
        // A null asset passes; otherwise the filter compares asset ids.
        return filteredAssets == null || asset == null || filteredAssets.contains(asset.getId());
    }

    // ---- rendering ------------------------------------------------------------------------

    public void render(Graphics2D g2, boolean isPaintingDragImage) {
        render(g2, -1, -1, isPaintingDragImage);
    }

    /** Renders the rows fromRow to toRow; a negative fromRow renders all rows. */
    public void render(Graphics2D g2, int fromRow, int toRow, boolean isPaintingDragImage) {
        setup();
        // For a drag image, the union of the selected tiles' bounds is kept for getDragBounds;
        // with no selection it becomes null.
        if (isPaintingDragImage) {
            Rectangle union = null;
            for (Tile tile : selectedTiles)
                union = union == null ? new Rectangle(tile.getBounds()) : union.union(tile.getBounds());
            dragBounds = union;
        }
        // Works on a copy, so the translation does not leak to the caller's graphics.
        Graphics2D g = (Graphics2D) g2.create();
        try {
            g.translate(0, yTranslation);
            for (int i = 0; i < tileRows.length; i++) {
                // Both ends are inclusive: fromRow 1 and toRow 2 render rows 1 and 2.
                if (fromRow < 0 || (i >= fromRow && i <= toRow))
                    renderRow(g, tileRows[i], isPaintingDragImage);
            }
        } finally {
            g.dispose();
        }
    }

    /** Tiles render relative to the top left corner of their row. */
    private static void renderRow(Graphics2D g2, TileRow row, boolean isPaintingDragImage) {
        Graphics2D g = (Graphics2D) g2.create();
        try {
            // The first slot's outer bounds give the row's origin. setup never creates an empty
            // row, so index 0 exists.
            Rectangle start = row.getTiles()[0].getOuterBounds();
            g.translate(start.x, start.y);
            row.render(g, isPaintingDragImage);
        } finally {
            g.dispose();
        }
    }

    public void clearImageCacheStore() {
        // Clearing the store drops the references the canvas holds to the preview images.
        imageCacheStore.clear();
    }

    /**
     * A print document of the plan: title (the asset name), annotation, then the rows scaled to
     * the page width; only the given row if it is not negative.
     */
    public PrintDocument createDocument(PageFormat pageFormat, String assetName, String annotation, Action action,
            boolean isPDFDocument, int selectedRow) {
        PrintingUtil printingUtil = new PrintingUtil(appSession, pageFormat);
        printingUtil.setTitle(assetName);
        printingUtil.setAnnotation(annotation);
        final PrintDocument document = printingUtil.createDocument(action, isPDFDocument);
        printingUtil.addDefaultProlog(document);
        // In fit-to-width mode the plan is fitted to the printable width; setWidth resets the
        // layout only if the width differs.
        if (setScale == 0)
            setWidth((int) document.getUserImageableWidth());
        setup();
        for (int i = 0; i < tileRows.length; i++) {
            // A negative row number prints every row.
            if (selectedRow >= 0 && i != selectedRow)
                continue;
            final TileRow row = tileRows[i];
            // Each row becomes one box, row wide and row high. It is printed with printing hints
            // at the position the document gives it.
            document.addBox(new Box() {
                public double getWidth() {
                    return row.getRowWidth();
                }

                public double getHeight() {
                    return getRowHeight();
                }

                public double getBaselineOffset() {
                    // The baseline lies at the bottom of the box.
                    return getHeight();
                }

                public void print(Graphics2D g, double x, double y) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    try {
                        g2.translate(x, y);
                        PrintUtil.setPrintingRenderingHint(g2);
                        row.render(g2, false);
                    } finally {
                        g2.dispose();
                    }
                }
            }, true);
        }
        return document;
    }

    // ---- component and listeners ----------------------------------------------------------

    public void setComponent(JComponent component) {
        this.component = component;
    }

    /** The component showing the plan, repainted when a preview arrives. */
    public JComponent getComponent() {
        return component;
    }

    public void addListener(PlanningCanvasListener l) {
        listeners.add(l);
    }

    public void removeListener(PlanningCanvasListener l) {
        listeners.remove(l);
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isSyncRenderMode() {
        return syncRenderMode;
    }

    /** Whether previews are loaded before rendering (printing) instead of in the background. */
    public void setSyncRenderMode(boolean syncRenderMode) {
        this.syncRenderMode = syncRenderMode;
    }

    public boolean isRenderTextInfos() {
        return renderTextInfos;
    }

    public void setRenderTextInfos(boolean renderTextInfos) {
        this.renderTextInfos = renderTextInfos;
    }

    /** Whether rows leave room above and below the pages for the page infos. */
    public void setLeaveRoomForTextInfos(boolean leaveRoomForTextInfos) {
        this.leaveRoomForTextInfos = leaveRoomForTextInfos;
        reset();
    }

    public boolean isDetailPlanning() {
        return detailPlanning;
    }

    public void setIsDetailPlanning(boolean detailPlanning) {
        this.detailPlanning = detailPlanning;
    }

    /** "preview", "thumbnail", or null for the thumbnail unless too small for the page. */
    public String getPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(String previewMode) {
        this.previewMode = previewMode;
    }

    public void setMarkers(ArrayList<PageMarker> markers) {
        this.markers = markers;
    }

    /** The range markers by the 1-based page position they stand at. */
    public Map<Integer, PageMarker> getMarkerMatching() {
        Map<Integer, PageMarker> result = new HashMap<Integer, PageMarker>();
        for (PageMarker marker : markers)
            result.put((int) Math.round(marker.getPosition()), marker);
        return result;
    }

    /** The name of the element's output channel, or its key if unknown; null without one. */
    public String getElementOutputChannelName(AssetElement element) {
        String key = element != null ? element.getOutputChannel() : null;
        if (key == null)
            return null;
        // The name comes from the session's cached feature values for the output-channel feature;
        // a missing entry or name falls back to the raw key.
        FeatureValue value = appSession.getCachedTables().getEntry(FeatureValue.newPk("evtator:output-channel", key));
        return value != null && value.getName() != null ? value.getName() : key;
    }

    // ---- print styles ---------------------------------------------------------------------

    public void setPrintStyles(AXml printStyles) {
        this.printStyles = printStyles;
    }

    public Font getPrintFontDefault() {
        return PrintUtil.getPrintFont(printStyles, "default", new Font("SansSerif", Font.PLAIN, 10));
    }

    public Font getPrintFontElement() {
        return PrintUtil.getPrintFont(printStyles, "element", new Font("SansSerif", Font.PLAIN, 9));
    }

    public Font getPrintFontElementSmall() {
        return PrintUtil.getPrintFont(printStyles, "element-small", new Font("SansSerif", Font.PLAIN, 6));
    }

    public String getPrintHalignElementSmall() {
        // An empty attribute means no style is set, so the default applies.
        String s = PrintUtil.getPrintStyleAttribute(printStyles, "element-small", "halign");
        return s.length() > 0 ? s : "left";
    }

    public String getPrintValignElementSmall() {
        String s = PrintUtil.getPrintStyleAttribute(printStyles, "element-small", "valign");
        return s.length() > 0 ? s : "top";
    }

    public Color getPrintInsertionBg() {
        return printStyleColor("insertion", new Color(0xFF, 0xF0, 0xA0));
    }

    public Color getPrintStickerBg() {
        return printStyleColor("sticker", new Color(0xFF, 0xC8, 0x80));
    }

    private Color printStyleColor(String styleKey, Color dflt) {
        String s = PrintUtil.getPrintStyleAttribute(printStyles, styleKey, "background-color");
        try {
            // The value is read as Color.decode reads it; an unreadable value is logged and
            // replaced by the default.
            return s.length() > 0 ? Color.decode(s) : dflt;
        } catch (NumberFormatException e) {
            logger.warning("Invalid background-color '" + s + "' of print style " + styleKey);
            return dflt;
        }
    }

    // ---- formulas -------------------------------------------------------------------------

    private static Expr parse(String formula, ExprParseErrorHandler errorHandler) {
        // A null or blank formula clears the expression without calling the parser.
        return formula != null && formula.trim().length() > 0 ? ExprEvaluator.parseExpr(formula, errorHandler) : null;
    }

    public void setPrefTextInfoFormula(String formula, ExprParseErrorHandler errorHandler) {
        textInfoExpr = parse(formula, errorHandler);
    }

    public void setPrefTextAboveFormula(String formula, ExprParseErrorHandler errorHandler) {
        textAboveExpr = parse(formula, errorHandler);
    }

    public void setPrefTextBelowFormula(String formula, ExprParseErrorHandler errorHandler) {
        textBelowExpr = parse(formula, errorHandler);
    }

    public void setPrefTooltipFormula(String formula, ExprParseErrorHandler errorHandler) {
        tooltipExpr = parse(formula, errorHandler);
    }

    public void setPrefSheetInfoFormula(String formula, ExprParseErrorHandler errorHandler) {
        sheetInfoExpr = parse(formula, errorHandler);
    }

    public Expr getTextInfoExpr() {
        return textInfoExpr;
    }

    public Expr getTextAboveExpr() {
        return textAboveExpr;
    }

    public Expr getTextBelowExpr() {
        return textBelowExpr;
    }

    public Expr getTooltipExpr() {
        return tooltipExpr;
    }

    public Expr getSheetInfoExpr() {
        return sheetInfoExpr;
    }

    // ---- preferences ----------------------------------------------------------------------

    public boolean isPrefShowWorkflows() { return prefShowWorkflowsOption.getValue(Boolean.FALSE); }
    public void setPrefShowWorkflows(boolean b) { prefShowWorkflowsOption.setValue(b); }
    public boolean isPrefShowGuides() { return prefShowGuidesOption.getValue(Boolean.FALSE); }
    public void setPrefShowGuides(boolean b) { prefShowGuidesOption.setValue(b); }
    public boolean isPrefShowPreviews() { return prefShowPreviewsOption.getValue(Boolean.FALSE); }
    public void setPrefShowPreviews(boolean b) { prefShowPreviewsOption.setValue(b); }
    /** Whether clicks select pages (else the elements on them). */
    public boolean isPrefMainSelectionMode() { return prefMainSelectionModeOption.getValue(Boolean.FALSE); }
    public void setPrefMainSelectionMode(boolean b) { prefMainSelectionModeOption.setValue(b); }

    public boolean isPrefShowOutputChannel() { return prefShowOutputChannel; }
    /**
     * The settings from here to the annotation heights change row geometry or the tiles, so each
     * setter resets the layout.
     */
    public void setPrefShowOutputChannel(boolean b) { prefShowOutputChannel = b; reset(); }
    public boolean isPrefShowColors() { return prefShowColors; }
    public void setPrefShowColors(boolean b) { prefShowColors = b; reset(); }
    public boolean isPrefShowFlags() { return prefShowFlags; }
    public void setPrefShowFlags(boolean b) { prefShowFlags = b; reset(); }
    public boolean isPrefShowSheets() { return prefShowSheets; }
    public void setPrefShowSheets(boolean b) { prefShowSheets = b; reset(); }
    public boolean isPrefShowElementRanges() { return prefShowElementRanges; }
    public void setPrefShowElementRanges(boolean b) { prefShowElementRanges = b; reset(); }
    public boolean isPrefRegionBalk() { return prefRegionBalk; }
    public void setPrefRegionBalk(boolean b) { prefRegionBalk = b; reset(); }
    public boolean isPrefShowPaging() { return prefShowPaging; }
    public void setPrefShowPaging(boolean b) { prefShowPaging = b; reset(); }
    public boolean isPrefPrintStickersAndInsertions() { return prefPrintStickersAndInsertions; }
    public void setPrefPrintStickersAndInsertions(boolean b) { prefPrintStickersAndInsertions = b; reset(); }
    public void setPrefStartRightSided(boolean b) { prefStartRightSided = b; reset(); }
    public boolean isPrefUseActualSizes() { return prefUseActualSizes; }
    public void setPrefUseActualSizes(boolean b) { prefUseActualSizes = b; reset(); }
    public boolean isPrefShowPlaceholderElements() { return prefShowPlaceholderElements; }
    public void setPrefShowPlaceholderElements(boolean b) { prefShowPlaceholderElements = b; reset(); }

    public boolean isPrefShowChildAnnotations() { return prefShowChildAnnotations; }
    public void setPrefShowChildAnnotations(boolean b) { prefShowChildAnnotations = b; reset(); }
    public boolean isPrefShowParentAnnotations() { return prefShowParentAnnotations; }
    public void setPrefShowParentAnnotations(boolean b) { prefShowParentAnnotations = b; reset(); }
    public boolean isPrefShowChildDescriptions() { return prefShowChildDescriptions; }
    public void setPrefShowChildDescriptions(boolean b) { prefShowChildDescriptions = b; reset(); }
    public boolean isPrefShowParentDescriptions() { return prefShowParentDescriptions; }
    public void setPrefShowParentDescriptions(boolean b) { prefShowParentDescriptions = b; reset(); }
    public int getPrefChildAnnotationHeight() { return prefChildAnnotationHeight; }
    public void setPrefChildAnnotationHeight(int h) { prefChildAnnotationHeight = h; reset(); }
    public int getPrefPrintChildAnnotationHeight() { return prefPrintChildAnnotationHeight; }
    public void setPrefPrintChildAnnotationHeight(int h) { prefPrintChildAnnotationHeight = h; reset(); }
    public int getPrefParentAnnotationHeight() { return prefParentAnnotationHeight; }
    public void setPrefParentAnnotationHeight(int h) { prefParentAnnotationHeight = h; reset(); }
    public int getPrefPrintParentAnnotationHeight() { return prefPrintParentAnnotationHeight; }
    public void setPrefPrintParentAnnotationHeight(int h) { prefPrintParentAnnotationHeight = h; reset(); }
    public int getPrefChildDescriptionHeight() { return prefChildDescriptionHeight; }
    public void setPrefChildDescriptionHeight(int h) { prefChildDescriptionHeight = h; reset(); }
    public int getPrefPrintChildDescriptionHeight() { return prefPrintChildDescriptionHeight; }
    public void setPrefPrintChildDescriptionHeight(int h) { prefPrintChildDescriptionHeight = h; reset(); }
    public int getPrefParentDescriptionHeight() { return prefParentDescriptionHeight; }
    public void setPrefParentDescriptionHeight(int h) { prefParentDescriptionHeight = h; reset(); }
    public int getPrefPrintParentDescriptionHeight() { return prefPrintParentDescriptionHeight; }
    public void setPrefPrintParentDescriptionHeight(int h) { prefPrintParentDescriptionHeight = h; reset(); }

    public boolean isPrefShowElementIndex() { return prefShowElementIndex; }
    /**
     * The settings from here on affect only how tiles draw, so their setters leave the layout in
     * place.
     */
    public void setPrefShowElementIndex(boolean b) { prefShowElementIndex = b; }
    public boolean isPrefShowElementSize() { return prefShowElementSize; }
    public void setPrefShowElementSize(boolean b) { prefShowElementSize = b; }
    public boolean isPrefUseAssetColor() { return prefUseAssetColor; }
    public void setPrefUseAssetColor(boolean b) { prefUseAssetColor = b; }
    public boolean isPrefScalePreviews() { return prefScalePreviews; }
    public void setPrefScalePreviews(boolean b) { prefScalePreviews = b; }
    public boolean isPrefShowDifferingSizes() { return prefShowDifferingSizes; }
    public void setPrefShowDifferingSizes(boolean b) { prefShowDifferingSizes = b; }
    public double getPrefDifferingSizeThresholdMm() { return prefDifferingSizeThresholdMm; }
    public void setPrefDifferingSizeThresholdMm(double mm) { prefDifferingSizeThresholdMm = mm; }
    public boolean isPrefShowRangeMarkers() { return prefShowRangeMarkers; }
    public void setPrefShowRangeMarkers(boolean b) { prefShowRangeMarkers = b; }
    public boolean isPrefElementTableFilterDuplicates() { return prefElementTableFilterDuplicates; }
    public void setPrefElementTableFilterDuplicates(boolean b) { prefElementTableFilterDuplicates = b; }
    public void setPrefMaxBleedMm(int mm) { prefMaxBleedMm = mm; }
    public int getPrefMagneticPixel() { return prefMagneticPixel; }
    public void setPrefMagneticPixel(int px) { prefMagneticPixel = px; }
    public float getPrefMaxThumbnailScaleFactor() { return prefMaxThumbnailScaleFactor; }
    public void setPrefMaxThumbnailScaleFactor(float f) { prefMaxThumbnailScaleFactor = f; }
    /** "state", "step", "all" (or anything else for none) */
    public String getPrefWorkFlowViewMode() { return prefWorkFlowViewMode; }
    public void setPrefWorkFlowViewMode(String mode) { prefWorkFlowViewMode = mode; }
    public int getPrefWorkflowStateBorderWidth() { return prefWorkflowStateBorderWidth; }
    public void setPrefWorkflowStateBorderWidth(int w) { prefWorkflowStateBorderWidth = w; }
    public int getPrefWorkflowStepBorderWidth() { return prefWorkflowStepBorderWidth; }
    public void setPrefWorkflowStepBorderWidth(int w) { prefWorkflowStepBorderWidth = w; }

    /** Whether element infos avoid the elements placed over them. */
    public void setPrefShowElementInfoInUnobscuredSpace(boolean b) { prefShowElementInfoInUnobscuredSpace = b; }
    /** "wrap": the info wraps around covering elements row by row; else it goes into the largest free rectangle. */
    public void setPrefElementInfoMode(String mode) { prefElementInfoMode = mode; }
    /**
     * The two getters are mutually exclusive: "wrap" selects rows, any other mode the rectangle,
     * and both are false while the preference is off.
     */
    public boolean getPrefShowElementInfoInUnobscuredRows() { return prefShowElementInfoInUnobscuredSpace && "wrap".equals(prefElementInfoMode); }
    public boolean getPrefShowElementInfoInUnobscuredRect() { return prefShowElementInfoInUnobscuredSpace && !"wrap".equals(prefElementInfoMode); }
}
