/*
 * Models one rectangle on a planning canvas for an asset element and builds the tree of nested
 * tiles beneath it. Millimetre sizes and offsets are multiplied by the canvas scale to give pixel
 * sizes and offsets relative to the parent tile. The parent-tile constructors run init(), then
 * registerTile, then initSubTiles, so the whole sub tree is built recursively. Rendering
 * translates the Graphics2D by each tile's offset, paints the element and then its children.
 * Layout results, text and preview images are cached per tile, and preview images that load
 * asynchronously come back through the file cache callback, which repaints the tile's bounds.
 */
package com.evtator.client.support.planning;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.applet.misc.ColorIcon;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.support.util.ImageCache;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.generated.ColorBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.impl.WorkflowState;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.expr.Expr;
import com.evtator.support.util.GraphicsUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Implements the file cache callback so that an asynchronous preview request in getPreview() can
 * hand the finished image back to this tile. The tile then repaints only its own area.
 */
public class Tile implements FileCacheCallbackEDT {

    /**
     * Per-instance logger used for formula evaluation errors and for inconsistent asset structure
     * messages; timing output goes through PlanningCanvas.logger instead.
     */
    Logger logger = Logger.getLogger(Tile.class.getName());

    /**
     * Despite the name this is an opaque mid gray (128,128,128); it is used for the normal element
     * border, while placeholder tiles get a red border.
     */
    final private static Color BLACK_50_PERCENT = new Color(128, 128, 128);

    /**
     * Asset the element belongs to; renderElement and renderStickersAndInserts draw nothing while
     * this is null.
     */
    protected Asset asset;
    /**
     * Element shown by this tile; null makes a dummy tile with zero bounds that draws nothing and
     * gets no sub tiles.
     */
    protected final AssetElement element;
    /**
     * For TARGET elements this is the struct's actual element, otherwise the element itself;
     * getActualElementForPreview can overwrite it later during preview lookup.
     */
    protected AssetElement actualElement;
    /**
     * Element found by child index in the child asset when the tile is built from an element
     * relation and a parent tile.
     */
    protected AssetElement childElement;
    /**
     * Relation placing this element inside its parent; when set and the parent sits on a page, its
     * offsets replace the element's own.
     */
    protected ChildAssetElementRel elementRel;
    /**
     * Parent relation of the asset whose parent asset and type match elementRel; it is looked up
     * only in the element-rel constructor and read by showPreview().
     */
    protected ParentAssetRel assetRel;

    /**
     * Set to Integer.MAX_VALUE for a null element and to at least the parent element's level by
     * init(); renderElement draws sub tiles above level 1 first and those at level 1 or below
     * last.
     */
    private int assetElementHierarchyLevel;

    /**
     * Children in drawing order; addSubTile and removeSubTile replace the array with a copy
     * instead of changing it in place.
     */
    protected Tile[] subTiles;
    /**
     * Parent in the tile tree; init() builds this tile's global bounds from the parent's bounds,
     * so the parent must already be initialised.
     */
    protected Tile parentTile;
    /**
     * Computed by init() from the asset, asset relation, element relation and
     * AssetUtil.isCancelled; it triggers the red cross.
     */
    protected boolean isCancellation;
    /**
     * True only when the asset's current and old format strings are both non-empty and differ; it
     * triggers the green cross.
     */
    protected boolean isDifferingFormat;
    /**
     * Set only by the temp-element constructor.
     */
    protected boolean isTempTile;

    /** global bounds in canvas coordinates */
    protected java.awt.Rectangle bounds;

    /** offset in pixels relative to parent tile */
    int xOffset = 0;
    /**
     * Pixel offsets and size come from init(); the size is kept at 4 px or more in each direction.
     */
    int yOffset = 0;
    int elementWidth = 0;
    int elementHeight = 0;

    // bounds including subtiles
    protected java.awt.Rectangle overallBounds;

    /**
     * Canvas that supplies scale, preferences, asset tree and selection, and with which every tile
     * except those from the second and third constructors registers itself.
     */
    protected PlanningCanvas planningCanvas;

    /**
     * Fetched lazily in getPreview(); dispose() and the load-completed callback use it, so it
     * stays null until a preview has been requested.
     */
    private FileCache2 fileCache = null;
    /** Weakly cached preview image */
    private WeakReference<Image> previewImage;

    /** Width of the insertion marker relative to the element width */
    final protected static float INSERTION_WIDTH_FACTOR = 0.2f;
    /**
     * Layout caches filled on the first render and not reset anywhere here; textInfoLines serves
     * the plain layout mode, textInfoLayout the unobscured-rows mode, and textInfoStr the text
     * they are built from.
     */
    private GraphicsUtil.MultiLineTextLayout textInfoLines = null;
    private WrappingTextLayout textInfoLayout = null;
    private String textInfoStr = null;
    /** The rectangle that can be used for the element info, this rectangle is not obscured by sub tiles */
    private Rectangle infoRect;
    /** The rectangle that can be used for the element icons (deleted, sequence, geometry locked) */
    private Rectangle iconRect;

    /**
     * Lazily cached result of isOnLeftSide(); null means not yet computed.
     */
    private Boolean isOnLeftSide;

    /** Does the object represent a placeholder element (insertable element not yet placed) */
    private boolean isPlaceHolderElement = false;

    /** Y-Offset of the page-tile Regionvariant color stripe */
    private int regionVariantBalkYStart;

    /**
     * Create a tile for an asset element
     *
     * @param element element to show
     * @param planningCanvas the panel that shows this tile
     */
    public Tile(AssetElement element, PlanningCanvas planningCanvas) {
        // Unlike the other constructors this one calls neither init() nor initSubTiles(), so
        // bounds stays null and size and offsets stay zero until init() is called; the hierarchy
        // level is taken from the element alone.
        this.element = element;
        this.actualElement = actualElement(element);
        this.planningCanvas = planningCanvas;
        this.assetElementHierarchyLevel = getHierarchyLevelOfElement(element);
        // Registers the tile with the canvas even though its layout is still empty.
        planningCanvas.registerTile(this);
    }

    /**
     * Create a tile for a temp element
     *
     * @param element temp element to show
     * @param asset page asset
     * @param planningCanvas the panel that shows this tile
     */
    public Tile(AssetElement element, Asset asset, PlanningCanvas planningCanvas) {
        // Temp tiles run init() without a parent, so their bounds start at the canvas origin; they
        // are neither registered with the canvas nor given sub tiles.
        this.element = element;
        this.actualElement = actualElement(element);
        this.asset = asset;
        this.planningCanvas = planningCanvas;
        this.isTempTile = true;
        init();
    }

    /**
     * Create a tile for an asset element
     *
     * @param element element to show
     * @param asset the page asset the element belongs to
     * @param assetRel the asset relation (not used)
     * @param elementRel the element rel (if <code>null</code> the element itself gives the coordinates)
     * @param planningCanvas the panel that shows this tile
     */
    public Tile(AssetElement element, Asset asset, AssetRel<?> assetRel, ChildAssetElementRel elementRel, PlanningCanvas planningCanvas) {
        // The assetRel argument is ignored; init() runs with no parent tile, so bounds start at
        // the origin, and this constructor neither registers the tile nor builds sub tiles.
        this.element = element;
        this.actualElement = actualElement(element);
        this.elementRel = elementRel;
        this.asset = asset;
        this.planningCanvas = planningCanvas;
        init();
    }

    /**
     * @param parentTile The parent tile. Must not be <code>null</code>!
     */
    public Tile(AssetElement element, ChildAssetElementRel elementRel, Tile parentTile, PlanningCanvas planningCanvas) {

        // The parent is dereferenced below when sizes and bounds are derived from it, so a missing
        // parent is rejected at once with a named NullPointerException.
        if (parentTile == null) {
            throw new NullPointerException("parentTile");
        }

        this.elementRel = elementRel;
        this.parentTile = parentTile;
        this.planningCanvas = planningCanvas;

        // The asset tree also holds assets that are only cross-referenced, so the child asset is
        // resolved through it instead of from the relation alone.
        AssetRef[] assetRefTree = planningCanvas.getAssetRefTree();

        long childAssetID = elementRel.getChildAsset();
        int childElementIdx = elementRel.getChildIdx();
        // The first asset in the tree with the relation's child asset id wins; if none matches,
        // asset stays null and so does element unless the caller passed one.
        for (int ii = 0; ii < assetRefTree.length; ii++) { // iterate through the tree (in order to get 'cross-reference' assets too)
            if (assetRefTree[ii].getAsset().getId() != childAssetID) {
                continue;
            }
            asset = assetRefTree[ii].getAsset();
            // The child element is found by the relation's child index, using the canvas element
            // type (TARGET or ACTUAL).
            childElement = asset.struct().getAssetElementByIndex(planningCanvas.getElementType(), childElementIdx);
            // This tests the constructor parameter, not the field: a caller that passes null gets
            // the related child element, and a non-null argument takes precedence over it.
            if (element == null) {
                element = childElement;
            }
            break;
        }
        this.element = element;
        // actualElement can only be derived once the final element is known.
        this.actualElement = actualElement(this.element);
        if (asset != null) {
            // Picks the first parent relation of the asset whose parent asset id and relation type
            // database value both equal those of the element relation.
            for (ParentAssetRel parentRel : asset.struct().getParentAssetRelIter()) {
                if (parentRel.getParentAsset() == elementRel.getParentAsset() && parentRel.getType().getDBValue() == elementRel.getType().getDBValue()) {
                    assetRel = parentRel;
                    break;
                }
            }
        }

        // init() reads the parent's bounds and must run before initSubTiles(), because every sub
        // tile's init() in turn reads this tile's bounds.
        init();
        planningCanvas.registerTile(this);
        initSubTiles();
    }

    /**
     * A null element ranks as Integer.MAX_VALUE, so dummy tiles fall into the first rendering
     * pass; an element without an asset DTO counts as level 1.
     */
    private static int getHierarchyLevelOfElement(AssetElement element) {
        if (element == null) {
            return Integer.MAX_VALUE;
        }
        if (element.getAssetDTO() != null) {
            return element.struct().getHierarchyLevel();
        }
        return 1; // element without asset
    }

    /**
     * For a TARGET element the struct's actual element is returned, which may be null; all other
     * elements, and null, are returned unchanged.
     */
    private static AssetElement actualElement(AssetElement element) {
        if (element != null && element.getType() == AssetTyping.AssetRelType.TARGET) {
            return element.struct().getActualElement();
        }
        return element;
    }

    /**
     * @param parentTile The parent tile. Must not be <code>null</code>!
     */
    public Tile(AssetElement element, Tile parentTile, PlanningCanvas planningCanvas) {

        // Used for placeholder boxes; the asset comes straight from the element's DTO, so element
        // must not be null here.
        if (parentTile == null) {
            throw new NullPointerException("parentTile");
        }

        this.element = element;
        this.actualElement = actualElement(element);
        this.parentTile = parentTile;
        this.planningCanvas = planningCanvas;
        this.asset = element.getAssetDTO();

        // Placeholder tiles get a fixed background color and a red border, and skip guides,
        // crosses, coupon and workflow borders.
        this.isPlaceHolderElement = true;

        init();
        planningCanvas.registerTile(this);
        initSubTiles();
    }

    public void init() {

        // A dummy tile gets zero-size bounds at the origin; pixel size and offsets keep their
        // current values.
        if (element == null) {
            bounds = new java.awt.Rectangle(0, 0, 0, 0);
            return;
        }
        AssetElement parentElement = parentTile != null ? parentTile.getElement() : null;
        // If the relation points at another element of the parent tile's asset than the parent
        // tile's own element, that element is looked up by the relation's parent index, using this
        // element's type.
        if (elementRel != null && parentElement != null && parentElement.getIdx() != elementRel.getParentIdx()) {
            parentElement = parentTile.getAsset().struct().getAssetElementByIndex(element.getType(), elementRel.getParentIdx());
        }
        // The parent counts as a page when its hierarchy level is below 2; this decides whether
        // the element relation or the element supplies the offsets.
        boolean placedOnPage = parentElement != null && parentElement.struct().getHierarchyLevel() < 2;
        assetElementHierarchyLevel = getHierarchyLevelOfElement(element);
        if (parentElement != null) {
            // A tile never ranks below its parent element, so sub tiles nested in a deep parent
            // stay in the same rendering pass.
            assetElementHierarchyLevel = Math.max(getHierarchyLevelOfElement(parentElement), assetElementHierarchyLevel);
        }
        // Sizes come from one of three sources: the actual element's size in TARGET mode with the
        // actual-size preference, the parent's pixel size for an ACTUAL relation not placed on a
        // page, or the element's own size. Example: 210 mm at scale 0.5 gives Math.round(105.0) =
        // 105 px.
        if (planningCanvas.isPrefUseActualSizes()
                && planningCanvas.getElementType() == AssetTyping.AssetRelType.TARGET
                && actualElement != null
                && actualElement.getWidthMm() > 0
                && actualElement.getHeightMm() > 0) {

            // use actual size
            elementWidth = (int) Math.round(actualElement.getWidthMm() * planningCanvas.getScale());
            elementHeight = (int) Math.round(actualElement.getHeightMm() * planningCanvas.getScale());
        } else if (planningCanvas.getElementType() == AssetTyping.AssetRelType.ACTUAL
                && !placedOnPage
                && elementRel != null) {
            // actual set asset element of a placed asset (inboxed asset) use size of the embedding element (target)
            elementWidth = parentTile.elementWidth;
            // Uses the pixel size the parent tile's init() has already computed, so the embedded
            // actual element fills its embedding target box.
            elementHeight = parentTile.elementHeight;
        } else {
            elementWidth = (int) Math.round(element.getWidthMm() * planningCanvas.getScale());
            elementHeight = (int) Math.round(element.getHeightMm() * planningCanvas.getScale());
        }
        // A zero or tiny millimetre size still yields a 4x4 px tile; the selection handles and
        // borders subtract fixed pixel amounts from these values.
        elementWidth = Math.max(elementWidth, 4);
        elementHeight = Math.max(elementHeight, 4);

        // With no relation, or with a parent that is not a page, the offset is read from the
        // parent element if there is one and otherwise from the element itself.
        boolean useOffsetFromElement = (elementRel == null || !placedOnPage);
        if (useOffsetFromElement) {
            AssetElement anchorElement = parentElement != null ? parentElement : element;
            xOffset = (int) Math.round(anchorElement.getXoffsmm() * planningCanvas.getScale());
            yOffset = (int) Math.round(anchorElement.getYoffsmm() * planningCanvas.getScale());
        } else {
            // A relation placed directly on a page supplies the position, e.g. 20 mm at scale 2
            // gives 40 px.
            xOffset = (int) Math.round(elementRel.getXoffsmm() * planningCanvas.getScale());
            yOffset = (int) Math.round(elementRel.getYoffsmm() * planningCanvas.getScale());
        }

        // Bounds are global canvas coordinates: the parent's global origin plus this tile's
        // offset, e.g. parent at (100,50) with offset (40,10) gives (140,60).
        if (parentTile != null) {
            java.awt.Rectangle parentBounds = parentTile.getBounds();
            bounds = new java.awt.Rectangle(parentBounds.x + xOffset, parentBounds.y + yOffset, elementWidth, elementHeight);
        } else {
            bounds = new java.awt.Rectangle(0, 0, elementWidth, elementHeight);
        }

        // Any cancellation flag on the asset, the asset relation or the element relation marks the
        // tile as cancelled.
        isCancellation = ((asset != null) && asset.isCancellation()) || ((assetRel != null) && assetRel.isCancellation())
                ||((elementRel != null) && elementRel.isCancellation());
        if (!isCancellation && (asset != null)) {
            // Otherwise the asset is checked against the canvas root asset and relation type.
            isCancellation = AssetUtil.isCancelled(asset, planningCanvas.getRootAssetRef().getAsset(), planningCanvas.getRelType());
        }
        isDifferingFormat = false;
        if (asset != null) {
            String format = asset.getFormat();
            String formatOld = asset.getFormatOld();
            // Null or empty format strings never count as differing, so assets without an old
            // format are not marked.
            isDifferingFormat = (format != null && formatOld != null && format.length() > 0 && formatOld.length() > 0 && !format.equals(formatOld));
        }
    }

    public void render(Graphics2D g2, boolean isPaintingDragImage) {
        // Antialiasing is set on the shared Graphics2D and stays on after this call.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // check every tile if user has cancelled the current action in order to stop all rendering in this case
        checkCancelRendering();
        // Everything below is drawn in tile-local coordinates; the translation is undone at the
        // end, but an exception from checkCancelRendering leaves the caller's transform unreset.
        g2.translate(xOffset, yOffset);
        renderElement(g2, true, isPaintingDragImage);
        // In the non-main selection mode a selected tile gets eight 6 px black handles and an
        // outline. Example: width 100 gives the top-centre handle at x = 50 - 3 = 47.
        if (planningCanvas.isSelected(this) && !planningCanvas.isPrefMainSelectionMode() && !isPaintingDragImage) {
            Color orgColor = g2.getColor();
            g2.setColor(Color.BLACK);
            int s1 = 6;
            int s2 = s1 / 2;
            g2.fillRect(0, 0, s1, s1); // top left
            g2.fillRect(elementWidth - s1, 0, s1, s1); // top right
            g2.fillRect(0, elementHeight - s1, s1, s1); // bottom left
            g2.fillRect(elementWidth - s1, elementHeight - s1, s1, s1); // bottom right
            g2.fillRect(elementWidth / 2 - s2, 0, s1, s1); // center top
            g2.fillRect(elementWidth - s1, elementHeight / 2 - s2, s1, s1); // center right
            g2.fillRect(elementWidth / 2 - s2, elementHeight - s1, s1, s1); // center bottom
            g2.fillRect(0, elementHeight / 2 - s2, s1, s1); // center left
            g2.drawRect(0, 0, elementWidth - 1, elementHeight - 1);
            g2.setColor(orgColor);
        }
        // Marks the selected external target with a 4 px gray frame inset 2 px, then restores
        // color and stroke.
        if (equals(planningCanvas.getSelectedExternalTarget())) {
            Color orgColor = g2.getColor();
            Stroke orgStroke = g2.getStroke();
            g2.setColor(Color.GRAY);
            g2.setStroke(new BasicStroke(4.0f));
            g2.drawRect(2, 2, elementWidth - 4, elementHeight - 4);
            g2.setColor(orgColor);
            g2.setStroke(orgStroke);

        }
        g2.translate(-xOffset, -yOffset);
    }

    public void renderElement(Graphics2D g2, boolean renderSubTiles, boolean isPaintingDragImage) {
        // Without an element or asset nothing is drawn, including the sub tiles.
        if( element == null || asset == null ) {
            return;
        }

        final Shape orgClip = g2.getClip();
        // Clipping keeps the element's own drawing inside its box; the clip is restored before sub
        // tiles render so they can extend past it.
        g2.clipRect(0, 0, elementWidth, elementHeight);

        Image preview = null;
        Color bgColor = null;
        boolean showPreview = true;
        // getPreview() may start an asynchronous load and return null; the tile then falls through
        // to the plain background until the callback repaints it.
        if (planningCanvas.isPrefShowPreviews() && (preview = getPreview()) != null) {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            long t1 = System.currentTimeMillis();
            // Without preview scaling the image is drawn at the actual element's scaled size over
            // a preview background fill, so a smaller actual element leaves the rest of the box
            // filled.
            if (!planningCanvas.isPrefScalePreviews() && actualElement != null && actualElement.getWidthMm() > 0 && actualElement.getHeightMm() > 0) {
                Color orgColor = g2.getColor();
                g2.setColor(PlanningCanvas.PREVIEW_BG_COLOR);
                g2.fillRect(0, 0, elementWidth - 1, elementHeight - 1);
                g2.setColor(orgColor);

                int prevWidth = (int) Math.round(actualElement.getWidthMm() * planningCanvas.getScale());
                int prevHeight = (int) Math.round(actualElement.getHeightMm() * planningCanvas.getScale());
                g2.drawImage(preview, 0, 0, prevWidth, prevHeight, null);
            } else {
                g2.drawImage(preview, 0, 0, elementWidth - 1, elementHeight - 1, null);
            }
            long t2 = System.currentTimeMillis();
            // Only slow preview draws over 10 ms are logged.
            if (t2 - t1 > 10) {
                PlanningCanvas.logger.info("Rendering asset planning preview finished in " + (t2 - t1) + " ms");
            }
        } else if (!planningCanvas.isPrefShowPreviews() || (showPreview = showPreview())) {
            Color orgColor = g2.getColor();
            if (isPlaceHolderElement) {
                bgColor = PlanningCanvas.PLACEHOLDER_ELEMENT_BG_COLOR;
            } else {
                bgColor = getPageColor(asset);
            }
            g2.setColor(bgColor);
            g2.fillRect(0, 0, elementWidth - 1, elementHeight - 1);
            g2.setColor(orgColor);
        }

        AssetFormat ta = AssetUtil.getAssetFormat(element);
        if (planningCanvas.isPrefShowGuides() && ta != null && !isPlaceHolderElement) {
            Boolean isRightSide = PlanningCanvas.isRightSide(element);
            PlanningUtil.paintAssetFormatGuides(g2, ta, planningCanvas.getScale(),  Color.MAGENTA, isRightSide,
                    planningCanvas.isPrintMode(), 0, 0);
        }

        // The workflow view mode "all" turns on both state and step borders, "state" or "step"
        // turns on one of them.
        boolean showWfBorder = planningCanvas.isPrefShowWorkflows() && (planningCanvas.getPrefWorkFlowViewMode().equals("state") || planningCanvas.getPrefWorkFlowViewMode().equals("all"));
        boolean showWfStepBorder = planningCanvas.isPrefShowWorkflows() && (planningCanvas.getPrefWorkFlowViewMode().equals("step") || planningCanvas.getPrefWorkFlowViewMode().equals("all"));
        // The info area is inset by the total border width on each side. Example: state width 3
        // and step width 2 in mode "all" make an element 100 px wide leave 100 - 2*5 = 90 px.
        int borderWidth = 0;
        if (showWfBorder) {
            borderWidth += planningCanvas.getPrefWorkflowStateBorderWidth();
        }
        if (showWfStepBorder) {
            borderWidth += planningCanvas.getPrefWorkflowStepBorderWidth();
        }
        int infoY = borderWidth;
        int infoX = borderWidth;
        int width = elementWidth - 2 * borderWidth;
        int height = elementHeight - 2 * borderWidth;

        // Paint (or fill background) element info
        g2.setFont(planningCanvas.getPrintFontElement());
        // The font and render context are read back from g2 so that line metrics and layouts match
        // the actual drawing.
        Font font = g2.getFont();
        FontRenderContext frc = g2.getFontRenderContext();

        // Info text and icons are drawn only on a plain background, never over a preview.
        if (preview == null && showPreview) {

            // The info rectangle is computed on the first render and then reused, so later changes
            // in border widths or preferences do not move it.
            if (infoRect == null) {
                infoRect = new Rectangle(infoX, infoY, width, height);
                if (planningCanvas.getPrefShowElementInfoInUnobscuredRect()) {
                    infoRect = getInfoRectangle(infoRect);
                }
            }
            Iterator<Rectangle> lineSegmentIterator = null;
            infoX = infoRect.x;
            infoY = infoRect.y;
            width = infoRect.width;
            height = infoRect.height;

            // color and lock state icons
            if (!planningCanvas.isPrintMode() && ! isPageTile() && ( planningCanvas.isPrefShowFlags() || planningCanvas.isPrefShowColors())) {
                if (iconRect == null) {
                    // In unobscured-rows mode the first free line segment holds the icons, and the
                    // same iterator then continues for the text.
                    if (planningCanvas.getPrefShowElementInfoInUnobscuredRows()) {
                        // the first line segment is used for the icons
                        lineSegmentIterator = getLineSegmentIterator(infoRect, font, frc);
                        // next() returns null when no segment fits, in which case the whole info
                        // rectangle is used for the icons.
                        iconRect = lineSegmentIterator.next();
                        if (iconRect == null) {
                            iconRect = infoRect;
                        }
                    } else {
                        iconRect = infoRect;
                    }
                }
                int iconHeight = 0;
                int iconX = iconRect.x + 2;
                int iconY = iconRect.y + 2;

                if(planningCanvas.isPrefShowColors()) {
                    // Each color box advances x by the ColorIcon width minus 2 and reserves at
                    // least 8 px of height.
                    Color[] colors = getColorsA( element );
                    final Color orgColor = g2.getColor();

                    for (int ii = 0; ii < colors.length; ii++) {
                        ColorIcon.drawOverlayColorBox(g2, iconX, iconY + 1, colors[ii] );
                        iconHeight = Math.max( iconHeight, 8 );
                        iconX += ColorIcon.getSize().width - 2;
                    }

                    g2.setColor(orgColor);
                }

                if ( planningCanvas.isPrefShowFlags()) {
                    // Each lock icon is offered for the current background so that getIcon can
                    // pick the variant for dark backgrounds; icons the application cannot supply
                    // are skipped.
                    if ( element.getIsDeleteLocked() ) {
                        Icon icon = getLockedDeleteIcon( bgColor );
                        if ( icon != null ) {
                            icon.paintIcon( null, g2, iconX, iconY );
                            iconHeight = Math.max( iconHeight, icon.getIconHeight() + 2 );
                            iconX += icon.getIconWidth() + 2;
                        }
                    }
                    if ( element.isGeometryLocked() ) {
                        Icon icon = getLockedGeometryIcon( bgColor );
                        if ( icon != null ) {
                            icon.paintIcon( null, g2, iconX, iconY );
                            iconHeight = Math.max( iconHeight, icon.getIconHeight() + 2 );
                            iconX += icon.getIconWidth() + 2;
                        }
                    }
                    if ( elementRel != null && elementRel.isLocked() ) {
                        Icon icon = getLockedMoveIcon( bgColor );
                        if ( icon != null ) {
                            icon.paintIcon( null, g2, iconX, iconY );
                            iconHeight = Math.max( iconHeight, icon.getIconHeight() + 2 );
                            iconX += icon.getIconWidth() + 2;
                        }
                    }
                    // The text area is shifted down below the icon row in the plain layout mode.
                    infoY += iconHeight;
                    height -= iconHeight;
                    // When no icons were drawn, the iterator that already consumed the first
                    // segment is dropped, so the text gets a fresh iterator starting at the first
                    // segment.
                    if ( iconHeight <= 0 ) {
                        lineSegmentIterator = null;
                    }
                }
            }

            final Color orgColor = g2.getColor();
            // bgColor is null when a preview was drawn, in which case the current color is kept.
            if (bgColor != null) {
                g2.setColor(Colors.getForegroundColor(bgColor));
            }
            // The info text is computed once per tile; the canvas formula, if any, is evaluated
            // with the asset XML bound under "" and the element XML under "asset_element".
            if (textInfoStr == null) {
                Expr textInfoExpr = planningCanvas.getTextInfoExpr();
                String textInfoExprStr = null;
                if (textInfoExpr != null) {
                    planningCanvas.getExprEvaluator().putXml("", getAsset().xml());
                    planningCanvas.getExprEvaluator().putXml("asset_element", element.xml());
                    try {
                        Object value = planningCanvas.getExprEvaluator().evalExpr(textInfoExpr);
                        if (value != null) {
                            textInfoExprStr = value.toString();
                        }
                    } catch (Exception e) {
                        logger.warning("Error while evaluating formula: " + e);
                        logger.log(Level.FINER, "Error while evaluating formula", e);
                    } finally {
                        // Clearing the evaluator in finally keeps one tile's XML from leaking into
                        // the next evaluation, even when evaluation throws.
                        planningCanvas.getExprEvaluator().clear();
                    }
                }
                // A null formula result falls back to the element name, or asset name, inside
                // getTextInfo.
                textInfoStr = getTextInfo(textInfoExprStr);
            }
            if (planningCanvas.getPrefShowElementInfoInUnobscuredRows()) {
                if (textInfoLayout == null) {
                    if (lineSegmentIterator == null) {
                        lineSegmentIterator = getLineSegmentIterator(infoRect, font, frc);
                    }
                    // Text wraps line by line into the free segments with a 2 px gap on each side;
                    // segment coordinates come from infoRect, so the icon shift applied to infoY
                    // does not affect this mode.
                    textInfoLayout = wrapText(textInfoStr, font, frc, lineSegmentIterator, 2);
                }
                g2.setFont(font);
                textInfoLayout.draw(g2);
            } else {
                // The layout is measured with twice the available height so that overflowing text
                // can be detected below.
                if (textInfoLines == null) {
                    // - 4 to have a 2px margin on the left and on the right side of the element
                    textInfoLines = GraphicsUtil.getMultiLineTextLayout(frc, font, textInfoStr, width - 4, 2 * height);
                }
                String hAlignString = "left";
                String vAlignString = "top";
                // Only in print mode does text that is taller than its area get relaid in the
                // small print font, with the small font's own alignment settings.
                if (textInfoLines.getHeight() > height && planningCanvas.isPrintMode()) {
                    // If the text doesn't fit in the given rectangle, we try it with a smaller font
                    font = planningCanvas.getPrintFontElementSmall();
                    g2.setFont(font);
                    // - 4 to have a 2px margin on the left and on the right side of the element
                    textInfoLines = GraphicsUtil.getMultiLineTextLayout(frc, font, textInfoStr, width - 4, height);
                    hAlignString = planningCanvas.getPrintHalignElementSmall();
                    vAlignString = planningCanvas.getPrintValignElementSmall();
                }
                // The alignment strings map to the codes used by GraphicsUtil.drawTextLines: left
                // 2 and right 4, top 1 and bottom 3; any other value, such as "center", gives 0.
                int halign = 0;
                if ("left".equalsIgnoreCase(hAlignString)) {
                    halign = 2;
                }
                if ("right".equalsIgnoreCase(hAlignString)) {
                    halign = 4;
                }
                int valign = 0;
                if ("top".equalsIgnoreCase(vAlignString)) {
                    valign = 1;
                }
                if ("bottom".equalsIgnoreCase(vAlignString)) {
                    valign = 3;
                }
                // - 4 to have a 2px margin on the left and on the right side of the element
                GraphicsUtil.drawTextLines(g2, textInfoLines, infoX + 2, infoY + 2, width - 4, height - 4, halign, valign);

                // reset font in print mode
                if (planningCanvas.isPrintMode()) {
                    // The small print font must not carry over to later drawing on the same
                    // Graphics2D.
                    g2.setFont(planningCanvas.getPrintFontElement());
                }
            }
            g2.setColor(orgColor);
        }

        // Three markers share the same diagonal cross, drawn in order green for a differing
        // format, red for cancellation and blue for a differing size, so a later color covers an
        // earlier one.
        if (isDifferingFormat && !isPlaceHolderElement) {
            final Color orgColor = g2.getColor();
            final Stroke orgStroke = g2.getStroke();
            g2.setColor(Color.GREEN);
            g2.setStroke(new BasicStroke(2.0f));
            g2.drawLine(1, 1, elementWidth - 1, elementHeight - 1);
            g2.drawLine(elementWidth - 1, 1, 1, elementHeight - 1);
            g2.setColor(orgColor);
            g2.setStroke(orgStroke);
        }

        if (isCancellation && !isPlaceHolderElement) {
            final Color orgColor = g2.getColor();
            final Stroke orgStroke = g2.getStroke();
            g2.setColor(Color.RED);
            g2.setStroke(new BasicStroke(2.0f));
            g2.drawLine(1, 1, elementWidth - 1, elementHeight - 1);
            g2.drawLine(elementWidth - 1, 1, 1, elementHeight - 1);
            g2.setColor(orgColor);
            g2.setStroke(orgStroke);
        }
        // A size counts as differing only when width or height is off by more than the threshold.
        // Example: actual 100 mm against 98.5 mm with a 1 mm threshold gives 1.5 - 1 > 0, so the
        // blue cross is drawn.
        if (planningCanvas.isPrefShowDifferingSizes() && !isPlaceHolderElement) {
            boolean differingSize = false;
            if (actualElement != null) {
                double xDiff = Math.abs(actualElement.getWidthMm() - element.getWidthMm());
                double yDiff = Math.abs(actualElement.getHeightMm() - element.getHeightMm());

                differingSize = ((xDiff - planningCanvas.getPrefDifferingSizeThresholdMm()) > 0 || (yDiff - planningCanvas.getPrefDifferingSizeThresholdMm()) > 0);
            }
            if (differingSize) {
                final Color orgColor = g2.getColor();
                final Stroke orgStroke = g2.getStroke();
                g2.setColor(Color.BLUE);
                g2.setStroke(new BasicStroke(2.0f));
                g2.drawLine(1, 1, elementWidth - 1, elementHeight - 1);
                g2.drawLine(elementWidth - 1, 1, 1, elementHeight - 1);
                g2.setColor(orgColor);
                g2.setStroke(orgStroke);
            }
        }

        // draw "coupon" if element has coupon
        if (element.getCoupon() != null && !isPlaceHolderElement) {
            // The coupon triangle's legs are a third of the shorter side, e.g. 90x60 px gives 20
            // px; it sits in the bottom-left corner on left-side pages and the bottom-right corner
            // otherwise.
            int couponSize = Math.min(elementWidth, elementHeight) / 3;
            int[] xPoints = new int[3];
            int[] yPoints = new int[3];
            if (isOnLeftSide()) {
                xPoints[0] = 0;
                yPoints[0] = elementHeight - couponSize;
                xPoints[1] = 0;
                yPoints[1] = elementHeight;
                xPoints[2] = couponSize;
                yPoints[2] = elementHeight;
            } else {
                xPoints[0] = elementWidth;
                yPoints[0] = elementHeight - couponSize;
                xPoints[1] = elementWidth;
                yPoints[1] = elementHeight;
                xPoints[2] = elementWidth - couponSize;
                yPoints[2] = elementHeight;
            }
            final Color orgColor = g2.getColor();
            g2.setColor(Color.RED);
            g2.fillPolygon(xPoints, yPoints, 3);
            g2.setColor(orgColor);
        }

        // draw workflow status
        if (planningCanvas.isPrefShowWorkflows() && !isPlaceHolderElement) {
            // The step is looked up by workflow id and step id, and the state through the step's
            // state id; a missing step or state leaves its border white.
            Color wfColor = null;
            Color wfStepColor = null;

            int wfStepId = getAsset().getWfStep();
            if (wfStepId != -1) {
                WorkflowStep wfStep = ApplicationSession.getSession().getCachedTables().getEntry(WorkflowStep.newPk(getAsset().getWfId(), wfStepId));
                if (wfStep != null) {
                    wfStepColor = wfStep.getAWTColor();

                    int wfStateId = wfStep.getWfStateId();
                    if (wfStateId != -1) {
                        WorkflowState wfState = ApplicationSession.getSession().getCachedTables().getEntry(WorkflowState.newPk(wfStateId));
                        if (wfState != null) {
                            wfColor = wfState.getAWTColor();
                        }
                    }
                }
            }

            if (wfColor == null) {
                wfColor = Color.WHITE;
            }
            if (wfStepColor == null) {
                wfStepColor = Color.WHITE;
            }

            // The borders nest from the outside in: because a stroke is centred on its path, each
            // rectangle is offset by half its width. Example: with w = 4 the state border is drawn
            // at (3,3) with size elementWidth - 6, and the step border then starts at inset 5.
            int inset = 1;
            final Color orgColor = g2.getColor();
            final Stroke oldStroke = g2.getStroke();
            boolean showWf = planningCanvas.getPrefWorkFlowViewMode().equals("state") || planningCanvas.getPrefWorkFlowViewMode().equals("all");
            boolean showWfStep = planningCanvas.getPrefWorkFlowViewMode().equals("step") || planningCanvas.getPrefWorkFlowViewMode().equals("all");
            if (showWf) {
                g2.setColor(wfColor);
                int w = planningCanvas.getPrefWorkflowStateBorderWidth();
                g2.setStroke(new BasicStroke(w));
                g2.drawRect(inset + w / 2, inset + w / 2, elementWidth - (inset * 2) - (w), elementHeight - (inset * 2) - (w));
                inset += w;
            }
            if (showWfStep) {
                g2.setColor(wfStepColor);
                int w = planningCanvas.getPrefWorkflowStepBorderWidth();
                g2.setStroke(new BasicStroke(w));
                g2.drawRect(inset + w / 2, inset + w / 2, elementWidth - (inset * 2) - (w), elementHeight - (inset * 2) - (w));
                inset += w;
            }
            g2.setColor(orgColor);
            g2.setStroke(oldStroke);
        }

        // draw border
        if (!isPlaceHolderElement) {
            // PlanningUtil.drawRect is given the print-mode flag so the border can differ when
            // printing.
            final Color orgColor = g2.getColor();
            g2.setColor(BLACK_50_PERCENT);
            drawRect(g2, 0.0d, 0.0d, elementWidth - 1, elementHeight - 1);
            g2.setColor(orgColor);
        } else {
            final Color orgColor = g2.getColor();
            g2.setColor(Color.RED);
            drawRect(g2, 0.0d, 0.0d, elementWidth - 1, elementHeight - 1);
            g2.setColor(orgColor);
        }

        // dim assets that do not match the filter
        if (!planningCanvas.isFilteredAsset(asset)) {
            // Assets outside the current filter get the canvas filter color over everything drawn
            // so far.
            final Color orgColor = g2.getColor();
            g2.setColor(planningCanvas.filterBackgroundColor);
            g2.fillRect(0, 0, elementWidth, elementHeight);
            g2.setColor(orgColor);
        }

        // The original clip is restored before the children render, so sub tiles are not cut to
        // this tile's box.
        g2.setClip(orgClip);
        if (renderSubTiles && subTiles != null) {
            // Two passes: tiles above hierarchy level 1 are drawn first and level 1 or below last,
            // so lower-level tiles end up on top.
            for (Tile tile : subTiles) {
                if (tile.getAssetElementHierarchyLevel() > 1) {
                    tile.render(g2, isPaintingDragImage);
                }
            }
            // Render the 'parents' the last. Sometimes the 'parents' could be on top of their children!
            for (Tile tile : subTiles) {
                if (tile.getAssetElementHierarchyLevel() <= 1) {
                    tile.render(g2, isPaintingDragImage);
                }
            }
        }
    }

    /**
     * Returns screen colors for up to three color ids of the element, in id order, resolved
     * through the session's cached tables; ids with no cached entry are skipped and the result may
     * be empty.
     */
    public static Color[] getColorsA( AssetElement element ) {
        ArrayList<Color> result = new ArrayList<>();

        CachedTables cachedTables = ApplicationSession.getSession().getCachedTables();

        com.evtator.model.corpus.impl.Color color1 = element.getColorId1() != null
                ? cachedTables.getEntry( ColorBase.newPk( element.getColorId1() ) )
                : null;
        com.evtator.model.corpus.impl.Color color2 = element.getColorId2() != null
                ? cachedTables.getEntry( ColorBase.newPk( element.getColorId2() ) )
                : null;
        com.evtator.model.corpus.impl.Color color3 = element.getColorId3() != null
                ? cachedTables.getEntry( ColorBase.newPk( element.getColorId3() ) )
                : null;

        appendColors( result, color1 );
        appendColors( result, color2 );
        appendColors( result, color3 );

        return result.toArray( new Color[result.size()] );
    }

    private static void appendColors( ArrayList<Color> colors, com.evtator.model.corpus.impl.Color colorDef ) {
        if ( colorDef == null ) {
            return;
        }
        // A color named "4c" (any case) expands to the four boxes cyan, magenta, yellow and black;
        // any other color adds its single screen color.
        if ( "4c".equalsIgnoreCase( colorDef.getName() ) ) {
            colors.add( new Color( 0, 255, 255 ) );
            colors.add( new Color( 255, 0, 255 ) );
            colors.add( new Color( 255, 255, 0 ) );
            colors.add( new Color( 0, 0, 0 ) );
        } else {
            colors.add( colorDef.getAWTScreencolor() );
        }
    }

    /**
     * Return Iterator of bounds where the element info text can be placed.
     *
     * @param infoRect The rectangle to render the info text in.
     * @param font The font used for the info text.
     * @param frc For measurement. The line height is measured with the font and frc.
     * @return The Iterator of Rectangle segments usable for the info text inside the info rectangle.
     *         If no segment is available this iterator will not contain items.
     */
    private Iterator<Rectangle> getLineSegmentIterator(Rectangle infoRect, Font font, FontRenderContext frc) {
        // Line height is the rounded height of the font's metrics for "Ag", and segments narrower
        // than 20 px are skipped; the sub tiles' rectangles are the obscured areas.
        LineMetrics lm = font.getLineMetrics("Ag", frc);
        int lineHeight = Math.round(lm.getHeight());
        int minimumSegmentWidth = 20;
        return createLineSegmentIterator(infoRect, getObscuredRectangles(), lineHeight, minimumSegmentWidth);
    }

    private String getTextInfo(String text) {
        // Builds "name (index)\n", "WxH\n" and an output channel line as enabled. Example: name
        // "Ad", index 3 and size 210x297 shown give "Ad (3)\n210x297\n".
        StringBuffer textInfo = new StringBuffer();
        if (text == null) {
            // Without a formula result the element name is used, then the asset name for non-page
            // tiles, then the empty string.
            text = element.getName();
            if (text == null && !isPageTile()) {
                text = getAsset().getName();
            }
            if (text == null) {
                text = "";
            }
        }
        if (!"".equals(text)) {
            textInfo.append(text + " ");
        }
        if (element != null && planningCanvas.isPrefShowElementIndex()) {
            textInfo.append("(" + element.getIdx() + ")");
        }
        // The first line ends with a newline only when it has a name or an index, so an empty text
        // with no index adds no blank line.
        if (!("".equals(text)) || (element != null && planningCanvas.isPrefShowElementIndex())) {
            textInfo.append("\n");
        }
        if (planningCanvas.isPrefShowElementSize()) {
            String str = PlanningCanvas.NUMBERFORMATTER.format(element.getWidthMm()) + "x" + PlanningCanvas.NUMBERFORMATTER.format(element.getHeightMm());
            textInfo.append(str + "\n");
        }
        // The output channel line is never shown for page tiles, and only when the canvas returns
        // a name for the element.
        if (planningCanvas.isPrefShowOutputChannel() && !(this instanceof PageTile)) {
            String str = planningCanvas.getElementOutputChannelName(element);
            if (str != null) {
                textInfo.append(str + "\n");
            }
        }
        return textInfo.toString();
    }

    public void renderSubElements(Graphics2D g2, int pageTileWidth, boolean isPaintingDragImage) {
        // Renders every sub tile in array order, without the two-pass hierarchy ordering used by
        // renderElement.
        for (int ii = 0; (subTiles != null) && (ii < subTiles.length); ii++) {
            subTiles[ii].render(g2, isPaintingDragImage);
        }
    }

    /**
     * Draws stickers and insertion markers for this tile and all descendants in a separate pass;
     * the caller must already have translated g2 to this tile's origin, and each sub tile is
     * translated by its own offset.
     */
    public void renderStickersAndInserts(Graphics2D g2) {
        if (element == null || asset == null) {
            return;
        }

        String sticker = element.getSticker();
        if (sticker != null && !"".equals(sticker)) {
            Color orgColor = g2.getColor();
            Stroke orgStroke = g2.getStroke();
            // The sticker frame is opaque red when printing with previews and half-transparent red
            // otherwise.
            if (planningCanvas.isPrintMode() && planningCanvas.isPrefShowPreviews()) {
                g2.setColor(Color.RED);
            } else {
                g2.setColor(new Color(255, 0, 0, 128));
            }
            g2.setStroke(new BasicStroke(12));
            // A 12 px stroke centred 6 px inside the edge puts the outer side of the frame on the
            // element border; the sticker text is drawn in the lower half.
            g2.drawRect(6, 6, elementWidth - 13, elementHeight - 13);
            g2.setStroke(orgStroke);
            g2.setColor(Colors.getForegroundColor(g2.getColor()));
            GraphicsUtil.drawTextLines(g2, sticker, 2.0f, elementHeight / 2, elementWidth - 4, elementHeight / 2,
                    0, 3);
            g2.setColor(orgColor);
        }

        String insertBefore = element.getInsertBefore();
        if (insertBefore != null && !"".equals(insertBefore)) {
            // The insertion marker is 20% of the element width and centred on the left edge, e.g.
            // width 150 gives ww 30, covering x from -15 to 15.
            int ww = Math.round(elementWidth * INSERTION_WIDTH_FACTOR);
            final Color orgColor = g2.getColor();
            final Shape orgClip = g2.getClip();
            g2.clipRect(-(ww / 2), 0, ww, elementHeight);
            g2.setColor(Color.RED);
            g2.fillRect(-(ww / 2), 0, ww, elementHeight - 1);
            g2.setColor(orgColor);
            drawRect(g2, -(ww / 2), 0.0d, ww, elementHeight - 1);
            // A separate Graphics2D copy carries the rotation for the vertical text, so g2's
            // transform is left untouched.
            Graphics2D g3 = (Graphics2D) g2.create();
            g3.translate(5, elementHeight - 5);
            g3.rotate(Math.toRadians(-90));
            g3.drawString(insertBefore, 0, 0);
            g3.dispose();
            g2.setClip(orgClip);
        }

        for (int ii = 0; (subTiles != null) && (ii < subTiles.length); ii++) {
            // Each sub tile is drawn in its own coordinates and the translation is undone after
            // it.
            g2.translate(subTiles[ii].xOffset, subTiles[ii].yOffset);
            subTiles[ii].renderStickersAndInserts(g2);
            g2.translate(-subTiles[ii].xOffset, -subTiles[ii].yOffset);
        }
    }


    public Asset getAsset() {
        return asset;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }

    public ParentAssetRel getAssetRel() {
        return assetRel;
    }

    public AssetElement getElement() {
        return element;
    }

    public AssetElement getChildElement() {
        return childElement;
    }

    public void setChildElement(AssetElement childElement) {
        this.childElement = childElement;
    }

    public ChildAssetElementRel getElementRel() {
        return elementRel;
    }

    public void setElementRel(ChildAssetElementRel elementRel) {
        this.elementRel = elementRel;
    }

    public Tile[] getSubTiles() {
        return subTiles;
    }

    public void setSubTiles(Tile[] subTiles) {
        this.subTiles = subTiles;
    }

    /**
     * Removes by equals(), which compares element and element relation; with two or more sub tiles
     * the new array is exactly one shorter, so the tile passed in must be one of them.
     */
    public void removeSubTile(Tile subTile) {
        if (subTiles == null || subTiles.length == 0) {
            return;
        }
        // A single remaining tile is removed only when it equals the argument; otherwise the array
        // is left as it is.
        if (subTiles.length == 1 && subTile.equals(subTiles[0])) {
            subTiles = null;
            return;
        } else if (subTiles.length == 1) {
            return;
        }

        Tile[] newTiles = new Tile[subTiles.length - 1];

        int jj = 0;
        for (int ii = 0; ii < subTiles.length; ii++) {
            if (!(subTiles[ii].equals(subTile))) {
                newTiles[jj] = subTiles[ii];
                jj++;
            }
        }
        subTiles = newTiles;
    }

    /**
     * Grows the array by one, appending the new tile last so it renders after the others; a cached
     * overallBounds is not recomputed.
     */
    public void addSubTile(Tile subTile) {
        if (subTiles == null) {
            subTiles = new Tile[1];
            subTiles[0] = subTile;
        } else {
            Tile[] newTiles = new Tile[subTiles.length + 1];
            System.arraycopy(subTiles, 0, newTiles, 0, subTiles.length);
            newTiles[subTiles.length] = subTile;
            subTiles = newTiles;
        }
    }

    public Tile getParentTile() {
        return parentTile;
    }

    public java.awt.Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(java.awt.Rectangle bounds) {
        this.bounds = bounds;
    }

    /**
     * Returns the same global bounds as getBounds().
     */
    public java.awt.Rectangle getOuterBounds() {
        return bounds;
    }

    /**
     * Computed once in tile-local coordinates as the union of the element box and every sub tile's
     * overall bounds shifted by that tile's offset.
     */
    public java.awt.Rectangle getOverallBounds() {
        if (overallBounds == null) {
            overallBounds = new java.awt.Rectangle(0, 0, elementWidth, elementHeight);
            for (int i = 0; (subTiles != null) && (i < subTiles.length); i++) {
                java.awt.Rectangle subBounds = new java.awt.Rectangle(subTiles[i].getOverallBounds());
                subBounds.translate(subTiles[i].xOffset, subTiles[i].yOffset);
                overallBounds.add(subBounds);
            }
            if (element != null) {
                String insertBefore = element.getInsertBefore();
                if (insertBefore != null && insertBefore.length() > 0) {
                    // Extends the bounds to the left for the insertion marker. Example: width 100
                    // px at scale 1 gives ww = round(100 * 0.2 / 2) = 10, adding the point (-5,
                    // 0).
                    int ww = (int) Math.round((elementWidth * INSERTION_WIDTH_FACTOR / 2) * planningCanvas.getScale());
                    overallBounds.add(-ww / 2, 0);
                }
            }
        }
        return overallBounds;
    }

    /**
     * Returns the element's geometry in millimetres, not pixels, using the same size and offset
     * sources as the getters below.
     */
    public Rectangle2D.Double getElementBounds() {
        return new Rectangle2D.Double(getElementXOffset(), getElementYOffset(), getElementWidth(), getElementHeight());
    }

    public double getElementWidth() {
        if (element == null) {
            return 0;
        }
        // Mirrors the size choice in init(): the actual element's size applies only in TARGET mode
        // with the actual-size preference.
        if (actualElement != null
                && planningCanvas.isPrefUseActualSizes()
                && planningCanvas.getElementType() == AssetTyping.AssetRelType.TARGET) {
            return actualElement.getWidthMm();
        }
        return element.getWidthMm();
    }

    public double getElementHeight() {
        if (element == null) {
            return 0;
        }
        if (actualElement != null
                && planningCanvas.isPrefUseActualSizes()
                && planningCanvas.getElementType() == AssetTyping.AssetRelType.TARGET) {
            return actualElement.getHeightMm();
        }
        return element.getHeightMm();
    }

    public double getElementXOffset() {
        // In TARGET mode the element relation's offset takes precedence over the element's own; 0
        // when neither exists.
        if (planningCanvas.getElementType() == AssetTyping.AssetRelType.TARGET
                && elementRel != null) {
            return elementRel.getXoffsmm();
        } else if (element != null) {
            return element.getXoffsmm();
        }
        return 0;
    }

    public double getElementYOffset() {
        if (planningCanvas.getElementType() == AssetTyping.AssetRelType.TARGET
                && elementRel != null) {
            return elementRel.getYoffsmm();
        } else if (element != null) {
            return element.getYoffsmm();
        }
        return 0;
    }

    /**
     * Pixel offsets relative to the parent tile, as set by init().
     */
    public float getXOffset() {
        return xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    protected Image getPreview() {
        // Tiles that must not show a preview never load one.
        if (!showPreview()) {
            return null;
        }
        Image img = null;
        // A weakly held image still in memory is returned without asking the cache again.
        if (previewImage != null) {
            img = previewImage.get();
            if (img != null) {
                return img;
            }
        }
        StorageItem storage = getPreviewStorage();
        if (storage == null) {
            // no preview storage defined
            return null;
        }

        if (fileCache == null) {
            fileCache = AbstractApplication.getInstance().getFileCache2();
        }

        ImageCache imageCache = AbstractApplication.getInstance().getImageCache();
        // In synchronous render mode the image is loaded before returning, through the image cache
        // when there is one or else the file cache, and run through MiscUtil.dflt with the
        // fallback image.
        if (planningCanvas.isSyncRenderMode()) {
            if (imageCache != null) {
                img = MiscUtil.dflt(imageCache.getImageSync(storage), fileCache.getFallbackImage());
            } else {
                FileCacheResult fcResult = fileCache.getImageSync(storage);
                img = MiscUtil.dflt(fcResult.image, fileCache.getFallbackImage());
            }
        } else {
            // loaded asynchronously, this tile is notified on completion
            img = imageCache.getImage(storage, this);
            // The asynchronous request passes this tile as callback; a null result means the image
            // is not ready yet and the callback will repaint later.
            if (img != null) {
                img = MiscUtil.dflt(img, fileCache.getFallbackImage());
            }
        }
        // The result is stored even when it is null.
        setPreviewImage(img);
        return img;

    }

    private void setPreviewImage(Image img) {
        // Besides the weak reference the image is also added to the canvas's imageCacheStore.
        previewImage = new WeakReference<Image>(img);
        planningCanvas.imageCacheStore.add(img);
    }

    private StorageItem getPreviewStorage() {

        // In TARGET mode the preview comes from the actual element, which this lookup also writes
        // into the actualElement field.
        AssetElement prevElement = element;
        if (planningCanvas.getElementType() == AssetTyping.AssetRelType.TARGET
                && asset != null) {
            prevElement = getActualElementForPreview(element);
        }
        if (prevElement == null) {
            return null;
        }

        // without a preview mode the thumbnail is used, or the preview if the thumbnail is too small
        String key = planningCanvas.getPreviewMode();

        // With no preview mode set, the thumbnail is used unless it would be scaled beyond the
        // allowed factor. Example: a 100 px thumbnail with factor 2 on a 250 px tile gives 200 <
        // 250, so "preview" is used instead.
        StorageItem storage;
        if (key == null) {
            storage = AssetPermissionManager.getPreviewStorage(prevElement, "thumbnail");
            int width = elementWidth;
            int height = elementHeight;
            float maxThumbnailScaleFactor = planningCanvas.getPrefMaxThumbnailScaleFactor();
            if (storage == null
                    || (storage.getWidthPx() * maxThumbnailScaleFactor) < width
                    || (storage.getHeightPx() * maxThumbnailScaleFactor) < height) {
                storage = AssetPermissionManager.getPreviewStorage(prevElement, "preview");
            }
        } else {
            storage = AssetPermissionManager.getPreviewStorage(prevElement, key);
        }
        return storage;

    }

    /**
     * Has a side effect: actualElement is replaced by the result, which can be null.
     */
    private AssetElement getActualElementForPreview(AssetElement targetElement) {
        actualElement = targetElement.struct().getActualElement();
        // A page tile has no asset element relation, so actual element is null. In order to get the preview for a page tile
        // we must find the actual page asset element by sequence index.
        if (actualElement == null) {
            // For page elements without an actual element, the actual page with the same sequence
            // index is used, and for index 0 the actual root element if no such page exists.
            AssetElementStruct elementStruct = targetElement.getAssetDTOEx().struct();
            if ("page".equals(targetElement.getKind())) {
                int sequenceIndex = targetElement.struct().getSequenceIndex();
                actualElement = elementStruct.getPage(sequenceIndex, AssetTyping.AssetRelType.ACTUAL);
                if (actualElement == null && sequenceIndex == 0) {
                    actualElement = elementStruct.getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
                }
            }
        }
        return actualElement;
    }

    /**
     * Only for issue assets: counts the distinct non-empty print region values over the child
     * element relations, e.g. "A", "A" and "" give 1.
     */
    public int getPlacedRegionVariantCount() {
        if (!Asset.AssetType.ISSUE.hasMainType(asset.getType())) {
            return 0;
        }
        Set<String> setRegions = new HashSet<String>();
        for (ChildAssetElementRel childElemRel : element.struct().getChildAssetElementRelIter()) {
            String value = PlanningUtil.getPrintRegionVarValueFromElemRel((AssetElementRel) childElemRel);
            if (!"".equals(value)) {
                setRegions.add(value);
            }
        }
        return setRegions.size();

    }

    /**
     * Only for issue assets: counts the element's "evtator:print-region" features.
     */
    public int getAllDefinedRegions() {
        if (!Asset.AssetType.ISSUE.hasMainType(asset.getType())) {
            return 0;
        }
        return element.struct().getFeatures("evtator:print-region").count();
    }

    /**
     * May itself trigger a preview load, and for a parent tile it re-evaluates that parent's
     * showPreview().
     */
    protected boolean hasPreview() {
        return getPreview() != null;
    }

    /**
     * Decides whether this tile shows its own background, text and preview, or leaves the parent's
     * preview visible; page tiles and tiles without a parent always show their own.
     */
    protected boolean showPreview() {

        // In case of an actual rel tile with parent preview
        if (planningCanvas.getElementType() == AssetTyping.AssetRelType.ACTUAL) {
            // In ACTUAL mode a non-page tile is hidden behind any parent that has a preview.
            if (!(this instanceof PageTile) && getParentTile() != null && getParentTile().hasPreview()) {
                return false;
            }
        }

        // In case of a target rel tile with parent preview and not-updated asset
        if (planningCanvas.getElementType() == AssetTyping.AssetRelType.TARGET) {
            // In TARGET mode, with a parent preview on a filtered-in parent asset, updated content
            // forces showing the tile, while an asset relation without updated child geometry
            // hides it; all other cases show it.
            if (!(this instanceof PageTile)) {
                Tile parentTile = getParentTile();
                if (parentTile != null && parentTile.hasPreview() && planningCanvas.isFilteredAsset(parentTile.getAsset())) {
                    if (elementRel != null && elementRel.getActualAssetElementRel() != null) {
                        ChildAssetRel actualAssetRel = elementRel.getActualAssetElementRel().getAssetRel();
                        if (actualAssetRel != null && actualAssetRel.isHasUpdateContent()) {
                            return true;
                        }
                        if (assetRel != null && !assetRel.isHasUpdateChildGeometry()) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns text cut to fit availTextWidth with "..." appended, or "" for null or empty input.
     */
    protected String getText(String text, FontMetrics fm, int availTextWidth) {
        if (text == null || text.equals("")) {
            return "";
        }

        int textWidth = SwingUtilities.computeStringWidth(fm, text);
        // If text is too long, chop it down until it fits
        if (textWidth > availTextWidth) {
            // The width of "..." is counted first and then characters are added until the next one
            // would overflow. Example: "..." 9 px and 7 px per character with 50 px available keep
            // 5 characters, for 9 + 35 = 44 px.
            int totalWidth = SwingUtilities.computeStringWidth(fm, "...");
            int nChars = 0;
            for (; nChars < text.length(); nChars++) {
                totalWidth += fm.charWidth(text.charAt(nChars));
                if (totalWidth > availTextWidth) {
                    break;
                }
            }
            text = text.substring(0, nChars) + "...";
        }
        return text;
    }

    /**
     * TextLayout rejects an empty string with IllegalArgumentException, so text must not be empty.
     */
    protected float getTextAscent(Graphics2D g2, String text) {
        TextLayout tl = new TextLayout(text, g2.getFont(), g2.getFontRenderContext());
        return tl.getAscent();
    }

    /**
     * Picks the target or actual variant by the element's type; each created sub tile builds its
     * own sub tree in its constructor.
     */
    protected void initSubTiles() {

        if (element == null) {
            return;
        }

        if (this.element.getType() == AssetTyping.AssetRelType.TARGET) {
            initSubTilesTarget();
        } else {
            initSubTilesActual();
        }
    }

    protected void initSubTilesTarget() {

        if (element == null) {
            return; // root tile
        }

        List<Tile> subTileList = new ArrayList<Tile>();

        // For the tile of the canvas root asset, child relations are filtered by the regional
        // variant key preference, which defaults to "Original"; other assets take every child
        // relation.
        if (this.asset.getId() == planningCanvas.getRootAssetRef().getId()) {
            String regionalKey = PlanningUtil.getPlanningPreferences(planningCanvas.getAppSession())
                    .get("@regional-variant-key", "Original");
            distinguishAndAddSubTilesForRegionKey(regionalKey, subTileList);
        } else {
            for (ChildAssetElementRel childElementRel : element.struct().getChildAssetElementRelIter()) {
                Tile subTile = new Tile(null, childElementRel, this, planningCanvas);
                subTileList.add(subTile);
            }
        }

        // Relations on child elements also become sub tiles; a child element without any relation
        // becomes a placeholder tile, but only when the canvas preference shows placeholders.
        for (AssetElement childElement : element.struct().getChildElementsIter()) {
            boolean haveChildElemRels = false;
            for (ChildAssetElementRel childElementRel : childElement.struct().getChildAssetElementRelIter()) {
                haveChildElemRels = true;
                Tile subTile = new Tile(null, childElementRel, this, planningCanvas);
                subTileList.add(subTile);
            }
            if (!haveChildElemRels && planningCanvas.isPrefShowPlaceholderElements()) {
                PlanningCanvas.logger.finer("Adding tile for placeholder element box: " + childElement);
                Tile subTile = new Tile(childElement, this, planningCanvas);
                subTileList.add(subTile);
            }
        }

        subTiles = subTileList.toArray(new Tile[subTileList.size()]);
    }


    /**
     * Every child element gets a tile through the placeholder constructor, which marks it as a
     * placeholder; element relations are then resolved through the asset tree.
     */
    protected void initSubTilesActual() {
        if (element == null) {
            return; // root tile
        }

        List<Tile> subTileList = new ArrayList<Tile>();
        for (AssetElement childElement : element.struct().getChildElementsIter()){
            subTileList.add(new Tile(childElement, this, planningCanvas));
        }
        for (ChildAssetElementRel childElementRel : element.struct().getChildAssetElementRelIter()) {
            Asset asset = findAsset(childElementRel.getChildAsset());
            // Relations whose asset or element cannot be found are logged and skipped, so the tree
            // stays usable when the structure is incomplete.
            if (asset == null) {
                logger.severe(
                        "Found no asset for element rel. Inconsistent asset structure? Asset-ID: " + childElementRel.getChildAsset());
                continue;
            }
            AssetElement childElement = asset.struct().getAssetElementByIndex(element.getType(), childElementRel.getChildIdx());
            if (childElement == null) {
                logger.severe("Found no element for element rel. Inconsistent asset structure?");
                continue;
            }
            subTileList.add(new Tile(childElement, childElementRel, this, planningCanvas));
        }

        subTiles = subTileList.toArray(new Tile[subTileList.size()]);
    }

    /**
     * Linear search of the canvas asset tree; the first asset with the id is returned, or null.
     */
    private Asset findAsset(long assetID) {
        AssetRef[] assetRefTree = planningCanvas.getAssetRefTree();
        for (AssetRef assetRef : assetRefTree) {
            if (assetRef.getAsset().getId() == assetID) {
                return assetRef.getAsset();
            }
        }
        return null;
    }

    /**
     * A plain tile reports no page, page index -1 and not the right side.
     */
    public boolean isPageTile() {
        return false;
    }

    public int getPageIndex() {
        return -1;
    }

    public Boolean isRightSide() {
        return false;
    }

    public boolean isTempTile() {
        return isTempTile;
    }

    public static Icon getLockedDeleteIcon( Color backgroundColor ) {
        return getIcon( "delete-locked-overlay", backgroundColor );
    }

    public static Icon getLockedGeometryIcon( Color backgroundColor ) {
        return getIcon( "resize-locked-overlay", backgroundColor );
    }

    public static Icon getLockedMoveIcon( Color backgroundColor ) {
        return getIcon( "move-locked-overlay", backgroundColor );
    }

    public static Icon getLockedSequenceIcon( Color backgroundColor ) {
        return getIcon( "sequence-locked-overlay", backgroundColor );
    }

    /**
     * Picks the icon variant for dark backgrounds when the background is not bright, with the
     * application's unknown icon as default.
     */
    private static Icon getIcon( String key, Color backgroundColor) {
        AbstractApplication app = AbstractApplication.getInstance();
        return app.getIcon( key, app.getUnknownIcon(), !Colors.isBrightColor( backgroundColor ));
    }

    /**
     * Cancels a pending asynchronous preview load for this tile and drops the weak image
     * reference; the preview storage is looked up again here to build the cancel key.
     */
    public void dispose() {
        StorageItem storage = getPreviewStorage();
        if (fileCache != null && storage != null) {
            fileCache.cancel(FileCacheResource.createWithStorageItem(storage), this);
        }
        previewImage = null;
    }

    public boolean isSamePlanning(Tile tile) {
        return this.planningCanvas.equals(tile.planningCanvas);
    }

    public PlanningCanvas getPlanningCanvas() {
        return planningCanvas;
    }

    /**
     * Return a rectangle that can be used for the element info and is not obscured by a subtile.
     *
     * @param r The general rectangle used for the info
     * @return The info rectangle, or <code>r</code> if no unobscured rectangle could be found.
     */
    private Rectangle getInfoRectangle(Rectangle r) {
        // Falls back to the full rectangle when every candidate is too small or obscured.
        Rectangle[] obscuredRectangles = getObscuredRectangles();
        Rectangle unobscuredRect = getInfoRectangle(r, obscuredRectangles, 0);
        if (unobscuredRect != null) {
            return unobscuredRect;
        }
        return r;
    }

    /**
     * Return a rectangle that can be used for the info. If an obscured rectangle intersects
     * the given rectangle, the uncovered parts of it are tested and the best one is chosen.
     *
     * @param r The rectangle whose uncovered parts should be tested
     * @param obscuredRects
     * @param startIndex The index of the first obscured rectangle to test
     * @return A rectangle usable for the element info or <code>null</code> if no valid rectangle could be found.
     *         Returns <code>null</code> if <code>r</code> is <code>null</code>.
     */
    private Rectangle getInfoRectangle(Rectangle r, Rectangle[] obscuredRects, int startIndex) {
        // Splits r around each intersecting obscured rectangle in turn and keeps the best piece;
        // each hit can produce up to four candidates, each tested against the remaining
        // rectangles.
        if (r == null) {
            return null;
        }
        // Once all obscured rectangles have been tested, what is left of r is free.
        if (startIndex >= obscuredRects.length) {
            return r;
        }
        Rectangle cutRect = obscuredRects[startIndex];
        if (!r.intersects(cutRect)) {
            return getInfoRectangle(r, obscuredRects, startIndex + 1);
        } else {
            Rectangle newRectTop = null;
            Rectangle newRectLeft = null;
            Rectangle newRectRight = null;
            Rectangle newRectBottom = null;
            // The four candidates are full-width strips above and below and full-height strips
            // left and right of the cut, and they may overlap. Example: r (0,0,100,60) cut by
            // (40,20,30,20) gives top (0,0,100,20), left (0,0,40,60), right (70,0,30,60) and
            // bottom (0,40,100,20).
            if (cutRect.y > r.y && cutRect.y < (r.y + r.height)) {
                newRectTop = new Rectangle(r.x, r.y, r.width, cutRect.y - r.y);
            }
            if (cutRect.x > r.x && cutRect.x < (r.x + r.width)) {
                newRectLeft = new Rectangle(r.x, r.y, cutRect.x - r.x, r.height);
            }
            if ((cutRect.x + cutRect.width) > r.x && (cutRect.x + cutRect.width) < (r.x + r.width)) {
                newRectRight = new Rectangle(cutRect.x + cutRect.width, r.y, r.x + r.width - cutRect.x - cutRect.width, r.height);
            }
            if ((cutRect.y + cutRect.height) > r.y && (cutRect.y + cutRect.height) < (r.y + r.height)) {
                newRectBottom = new Rectangle(r.x, cutRect.y + cutRect.height, r.width, r.y + r.height - cutRect.y - cutRect.height);
            }
            // set null if to small
            newRectTop = filterInfoRectangle(newRectTop);
            // Candidates under 20 px wide or 10 px high are dropped before recursing.
            newRectLeft = filterInfoRectangle(newRectLeft);
            newRectRight = filterInfoRectangle(newRectRight);
            newRectBottom = filterInfoRectangle(newRectBottom);
            // recursive call
            newRectTop = getInfoRectangle(newRectTop, obscuredRects, startIndex + 1);
            newRectLeft = getInfoRectangle(newRectLeft, obscuredRects, startIndex + 1);
            newRectRight = getInfoRectangle(newRectRight, obscuredRects, startIndex + 1);
            newRectBottom = getInfoRectangle(newRectBottom, obscuredRects, startIndex + 1);
            // decide which one should be the best to use
            Rectangle result = betterInfoRectangle(newRectTop, newRectLeft);
            // The best of the four is chosen by pairwise comparison; null when no candidate
            // survives.
            result = betterInfoRectangle(result, newRectRight);
            result = betterInfoRectangle(result, newRectBottom);
            return result;
        }
    }

    /**
     * Return an array of copies of bounds of all sub tiles within this tile.
     * The coordinates of the rectangles are relative to the upper left corner of this tile.
     *
     * @return The array of copies of bounds of all sub tiles within this tile.
     */
    private Rectangle[] getObscuredRectangles() {
        // Collects every descendant's box, not just the direct children, in this tile's
        // coordinates; a grandchild's rectangle is shifted by each offset on the way up.
        List<Rectangle> resultList = new ArrayList<Rectangle>();
        if (subTiles != null) {
            for (Tile subTile : subTiles) {
                // bounds must be relative to the upper left corner of this tile
                resultList.add(new Rectangle(subTile.xOffset, subTile.yOffset, subTile.elementWidth, subTile.elementHeight));
                // The rectangles are fresh copies, so shifting them here does not touch any tile's
                // fields.
                Rectangle[] subTileObscuredRectangles = subTile.getObscuredRectangles();
                for (Rectangle r : subTileObscuredRectangles) {
                    r.x += subTile.xOffset;
                    r.y += subTile.yOffset;
                    resultList.add(r);
                }
            }
        }
        return resultList.toArray(new Rectangle[resultList.size()]);
    }

    /**
     * Decide which rectangle to use for element info.
     *
     * @param r1 First rectangle to test
     * @param r2 Second rectangle to test.
     * @return The better rectangle for element info. Return <code>null</code> if both are <code>null</code>.
     */
    private Rectangle betterInfoRectangle(Rectangle r1, Rectangle r2) {
        // Scores each rectangle by area minus a penalty of |10*w/h - 20| with integer division,
        // which is zero at a 2:1 aspect ratio. Example: 100x20 scores 2000 - 30 = 1970 and 40x60
        // scores 2400 - 14 = 2386, so 40x60 wins.
        if ((r1 != null) && (r1.height > 0)) {
            if ((r2 != null) && (r2.height > 0)) {
                int aspectRatioPenalty1 = Math.abs(10 * r1.width / r1.height - 20);
                int aspectRatioPenalty2 = Math.abs(10 * r2.width / r2.height - 20);
                int score1 = r1.width * r1.height - aspectRatioPenalty1;
                int score2 = r2.width * r2.height - aspectRatioPenalty2;
                // r1 wins only when it scores strictly higher and is at least 20 px wide;
                // otherwise r2 is taken if at least 20 px wide, else null.
                if (score1 > score2 && r1.width >= 20) {
                    return r1;
                } else if (r2.width >= 20) {
                    return r2;
                } else {
                    return null;
                }
            } else {
                // A rectangle that is null or has no height loses to the other one without
                // scoring.
                return r1;
            }
        } else {
            return r2;
        }
    }

    /**
     * Returns rectangle if it is applicable for element info. Return <code>null</code> otherwise.
     *
     * @param r The rectangle to filter.
     * @return Returns rectangle if it is applicable for element info. Return <code>null</code> otherwise.
     */
    private Rectangle filterInfoRectangle(Rectangle r) {
        if (r == null || r.width < 20 || r.height < 10) {
            return null;
        } else {
            return r;
        }
    }

    /**
     * Two tiles are equal when their elements and element relations are equal, null matching null;
     * the asset, bounds and canvas are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Tile)) {
            return false;
        }
        Tile subTile = (Tile) obj;
        // Only the elements and element relations are compared.
        if (element != null && !element.equals(subTile.getElement())) {
            return false;
        }
        if (element == null && subTile.getElement() != null) {
            return false;
        }
        if ((elementRel != null && !elementRel.equals(subTile.getElementRel())) || ((elementRel == null) && (subTile.getElementRel() != null))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (element != null ? element.hashCode() : 0) + (elementRel != null ? elementRel.hashCode() : super.hashCode());
    }

    @Override
    public String toString() {
        if (element != null) {
            return "Tile: " + asset + ", Element: " + element + ", bounds: " + bounds;
        } else {
            return "Dummy tile";
        }
    }

    /**
     * Return an iterator of bounds where the element info text can be placed.
     * The coordinates of the rectangles lie inside the info rectangle.
     *
     * @param bounds The rectangle to render the info text in (not be null).
     * @param obscuredRects Array of Rectangle in which no text can be placed
     * @param lineHeight The height of one line.
     * @param minimumSegmentWidth The minimum width of a line segment.
     * @return The Iterator of Rectangle segments usable for the info.
     */
    public static Iterator<Rectangle> createLineSegmentIterator(Rectangle bounds, Rectangle[] obscuredRects, int lineHeight,
            int minimumSegmentWidth) {
        // Always creates the variant that yields one segment, the widest, per text row.
        return new LineSegmentIterator2(bounds, obscuredRects, lineHeight, minimumSegmentWidth);
    }

    /**
     * Return a list of text lines that can be rendered into the line segments from LineSegmentIterator
     * The text is rendered like a man that reads a book: First from left to right
     * and then from top to bottom.
     *
     * @param text The text to wrap.
     * @param font The font to render the text.
     * @param frc For rendering
     * @param lsi The iterator of Rectangles of the line segments.
     * @param textGap The number of pixels within the line segment left and right that the text should not overlap.
     * @return Return a WrappingTextLayout with the text lines and the rest of the text string. If no segments
     *         are available this object can be empty.
     */
    public static WrappingTextLayout wrapText(String text, Font font, FontRenderContext frc, Iterator<Rectangle> lsi, int textGap) {
        // Lays out each non-empty input line with a LineBreakMeasurer, taking one free segment per
        // layout and narrowing the wrap width by textGap on both sides.
        WrappingTextLayout result = new WrappingTextLayout();

        String[] textLines = text.split("\n");
        int textPosition = 0; // pos of line begin
        for (int ii = 0; ii < textLines.length; ii++) {
            if (textLines[ii] == null || "".equals(textLines[ii])) {
                continue;
            }

            AttributedString as = new AttributedString(textLines[ii]);
            as.addAttribute(TextAttribute.FONT, font);
            AttributedCharacterIterator styledText = as.getIterator();
            LineBreakMeasurer measurer = new LineBreakMeasurer(styledText, frc);
            int lineTextPosition = 0;
            while (measurer.getPosition() < styledText.getEndIndex()) {
                TextLayout layout = null;
                Rectangle lineSegment = null;
                // if this line of the text is to long for the given segment
                // we must try to put this text into the next available segment
                while (layout == null) {
                    lineSegment = lsi.next();
                    // An exhausted iterator (next() returns null) or a segment no wider than the
                    // two gaps ends this input line.
                    if (lineSegment == null || (lineSegment.width - 2 * textGap) <= 0) {
                        break;
                    }
                    // a word that does not fit is not broken but moved to the next segment
                    layout = measurer.nextLayout(lineSegment.width - 2 * textGap, styledText.getEndIndex(), false);
                    lineTextPosition = measurer.getPosition();
                }
                // layout or segment can be null when no segment is left
                if (layout == null || lineSegment == null) {
                    break;
                }
                // the x-offset is given by available width of this line segment
                result.addSegment(layout, lineSegment.x + textGap, lineSegment.y);
                // After each layout the position is advanced by one past the consumed characters;
                // textPosition adds this per input line.
                lineTextPosition++;
            }
            textPosition += lineTextPosition;
        }

        // remember the text that did not fit into the segments
        if (textPosition < text.length()) {
            result.setRestText(text.substring(textPosition));
        } else {
            result.setRestText(null);
        }

        return result;
    }

    /**
     * Container for many TextLayouts and their position.
     *
     */
    public static class WrappingTextLayout {
        /**
         * Segments keep their order of placement; the y value is the top of the segment, not the
         * baseline.
         */
        private List<TextSegment> segments = new ArrayList<TextSegment>();
        private String restText;

        private void addSegment(TextLayout textLayout, float x, float y) {
            segments.add(new TextSegment(textLayout, x, y));
        }

        private void setRestText(String restText) {
            this.restText = restText;
        }

        /**
         * The whole text can not be placed within the available segments this is the rest text.
         *
         * @return The rest text, which must have been informed explicit by calling "setRestText".
         */
        public String getRestText() {
            return restText;
        }

        /**
         * Draw the text layouts at their positions. The y coordinates must be corrected with the
         * ascent of each text layout.
         *
         * @param g For drawing
         */
        public void draw(Graphics2D g) {
            for (int i = 0; i < segments.size(); i++) {
                TextSegment segment = segments.get(i);
                // The ascent is added because each segment's y is the top of its line box, while
                // TextLayout.draw expects a baseline.
                segment.textLayout.draw(g, segment.x, segment.y + segment.textLayout.getAscent());
            }
        }

    }

    private static class TextSegment {
        TextLayout textLayout;
        float x, y;

        public TextSegment(TextLayout textLayout, float x, float y) {
            this.textLayout = textLayout;
            this.x = x;
            this.y = y;
        }
    }


    /**
     * Walks the free text area row by row, each row lineHeight high and starting at the top of
     * bounds; subclasses decide which segments of a row are returned.
     */
    public abstract static class AbstractLineSegmentIterator implements Iterator<Rectangle> {

        protected Rectangle bounds;
        protected Rectangle[] obscuredRects;
        protected int lineHeight;
        protected int minimumSegmentWidth;

        Rectangle next;
        Rectangle lineRest;

        /**
         * Return an iterator of bounds where the element info text can be placed.
         *
         * @param bounds
         * @param obscuredRects
         * @param lineHeight
         * @param minimumSegmentWidth
         */
        public AbstractLineSegmentIterator(Rectangle bounds, Rectangle[] obscuredRects, int lineHeight, int minimumSegmentWidth) {
            this.bounds = bounds;
            this.obscuredRects = obscuredRects;
            this.lineHeight = lineHeight;
            this.minimumSegmentWidth = minimumSegmentWidth;

            // The constructor computes the first segment at once, so hasNext() is valid
            // immediately.
            next = null;
            lineRest = new Rectangle(bounds.x, bounds.y, bounds.width, lineHeight);

            advance();
        }

        protected abstract void advance();

        /**
         * Moves to the next row of full width; after exhaustion lineRest is null and next stays
         * null.
         */
        public void newLine() {
            if (lineRest == null) {
                next = null;
                return;
            }

            lineRest = new Rectangle(bounds.x, lineRest.y + lineRest.height, bounds.width, lineHeight);
            advance();
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Rectangle next() {
            // Returns the prepared segment and computes the following one; after the last segment
            // this returns null instead of throwing, and the callers here check for null.
            Rectangle result = next;
            advance();
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Returns every segment of a row from left to right that is at least minimumSegmentWidth wide,
     * before moving down a row.
     */
    public static class LineSegmentIterator extends AbstractLineSegmentIterator {

        /**
         * Return an iterator of bounds where the element info text can be placed.
         *
         * @param bounds
         * @param obscuredRects
         * @param lineHeight
         * @param minimumSegmentWidth
         */
        public LineSegmentIterator(Rectangle bounds, Rectangle[] obscuredRects, int lineHeight, int minimumSegmentWidth) {
            super(bounds, obscuredRects, lineHeight, minimumSegmentWidth);
        }

        @Override
        protected void advance() {
            if (lineRest == null) {
                next = null;
                return;
            }

            // Check if the next line would be within the given bounds
            if ((lineRest.y + lineRest.height) > (bounds.y + bounds.height)) {
                next = null;
                return;
            }

            // Nothing left in this line, continue with the next one
            if (lineRest.width <= 0) {
                newLine();
                return;
            }

            // Get the leftmost obscured rectangle
            Rectangle leftMostObscuredRect = null;
            // Only the leftmost obscured rectangle overlapping the rest of the row is cut away per
            // step. Example: row (0,0,100,h) and obscured (30,0,20,50) give segment (0,0,30,h)
            // with rest (50,0,50,h), which no longer touches the rectangle and is returned whole
            // next.
            for (Rectangle ro : obscuredRects) {
                if (ro.intersects(lineRest) && (leftMostObscuredRect == null || ro.x < leftMostObscuredRect.x)) {
                    leftMostObscuredRect = ro;
                }
            }
            if (leftMostObscuredRect != null) {
                int xx = leftMostObscuredRect.x + leftMostObscuredRect.width;
                int ww = (lineRest.x + lineRest.width) - xx;
                Rectangle newLineRest = new Rectangle(xx, lineRest.y, ww, lineRest.height);
                int segmentWidth = leftMostObscuredRect.x - lineRest.x;
                if (segmentWidth < minimumSegmentWidth) {
                    // segment is too small, continue with newLineRest
                    lineRest = newLineRest;
                    // A gap narrower than the minimum is skipped by recursing on the part to the
                    // right of the obstacle.
                    advance(); // recursive if empty lineRest after newLineRest
                } else {
                    next = new Rectangle(lineRest.x, lineRest.y, segmentWidth, lineRest.height);
                    lineRest = newLineRest;
                }
            } else {
                // With nothing obscuring it, the rest of the row is returned and the next full row
                // is prepared.
                next = lineRest;
                lineRest = new Rectangle(bounds.x, lineRest.y + lineRest.height, bounds.width, lineHeight);
            }
        }

    }

    /**
     * Returns at most one segment per row, the widest gap of at least minimumSegmentWidth, so text
     * flows down the free column rather than jumping across obstacles.
     */
    public static class LineSegmentIterator2 extends AbstractLineSegmentIterator {

        /**
         * Return an iterator of bounds where the element info text can be placed.
         *
         * @param bounds
         * @param obscuredRects
         * @param lineHeight
         * @param minimumSegmentWidth
         */
        public LineSegmentIterator2(Rectangle bounds, Rectangle[] obscuredRects, int lineHeight, int minimumSegmentWidth) {
            super(bounds, obscuredRects, lineHeight, minimumSegmentWidth);
        }

        @Override
        protected void advance() {

            if (lineRest == null) {
                next = null;
                return;
            }

            // Check if the next line would be within the given bounds
            if ((lineRest.y + lineRest.height) > (bounds.y + bounds.height)) {
                next = null;
                lineRest = null;
                return;
            }

            // If lineRest has no content we should not continue, because no segments can fit in there
            if (lineRest.width <= 0) {
                newLine();
                return;
            }

            // A row with no usable gap is skipped and the next row is tried.
            Rectangle largestSegment = getLargestSegment(lineRest);
            if (largestSegment == null) {
                // no usable segment in this line, continue with the next one
                newLine();
                return;
            }
            next = largestSegment;
            lineRest = new Rectangle(bounds.x, lineRest.y + lineRest.height, bounds.width, lineHeight);
        }

        /**
         * Return the largest segment of the given line that has at least the minimum segment width.
         *
         * @param lineRest The line (or the rest of it) to search in.
         * @return The largest segment in this line. Return <code>null</code> if this line is currently empty
         *         or when there is no segment with the minimum size.
         */
        private Rectangle getLargestSegment(Rectangle lineRest) {

            // Splits the row at the leftmost obstacle and compares the left gap with the widest
            // gap found recursively to the right; a tie goes to the left gap.
            if (lineRest == null || lineRest.width <= 0) {
                return null;
            }

            // Get the leftmost obscured rectangle
            Rectangle leftMostObscuredRect = null;
            for (Rectangle ro : obscuredRects) {
                if (ro.intersects(lineRest) && (leftMostObscuredRect == null || ro.x < leftMostObscuredRect.x)) {
                    leftMostObscuredRect = ro;
                }
            }
            if (leftMostObscuredRect == null) {
                // we found a segment between parent bounds
                return lineRest;
            }

            // Example: row x 0..100 and obscured (30,..,20,..) give a left gap of 30 px and a
            // right part (50,y,50,h), so the right one wins with 50 px.
            int xx = leftMostObscuredRect.x + leftMostObscuredRect.width;
            int segmentWidth = leftMostObscuredRect.x - lineRest.x;
            Rectangle segment = new Rectangle(lineRest.x, lineRest.y, segmentWidth, lineRest.height);
            int ww = (lineRest.x + lineRest.width) - xx;
            Rectangle newLineRest = new Rectangle(xx, lineRest.y, ww, lineRest.height);
            Rectangle other = getLargestSegment(newLineRest);
            // A left gap below the minimum is ignored and only the right side counts, which may be
            // null.
            if (segmentWidth < minimumSegmentWidth) {
                return other; // if we don't find a other segment <code>null</code> is returned
            }

            if (other != null && other.width > segmentWidth) {
                return other;
            }

            return segment;
        }

    }

    private void drawRect(Graphics2D g, double x, double y, double width, double height) {
        PlanningUtil.drawRect(g, x, y, width, height, planningCanvas.isPrintMode());
    }

    protected void checkCancelRendering() {
        // In print mode a cancelled action aborts rendering by throwing out of render(), stopping
        // the whole print pass.
        if (planningCanvas.isPrintMode() && Action.isCurrentActionCanceled()) {
            throw new RuntimeException("Action canceled");
        }
    }

    public Color getPageColor(Asset asset) {
        Color pageColor = null;
        // The asset's own color is used only with the asset-color preference and when it is not
        // -1, then the asset type's color, then white.
        if (planningCanvas.isPrefUseAssetColor() && asset != null) {
            int rgb = asset.getColor();
            pageColor = (rgb != -1) ? new Color(rgb) : null;
        }
        if (pageColor == null && asset != null) {
            AssetTypedef typeDef = (planningCanvas.getAppSession()).getCachedTables().getEntry(AssetTypedef.newPk(asset.getType()));
            if (typeDef != null) {
                pageColor = typeDef.getAWTColor();
            }
        }
        if (pageColor == null) {
            pageColor = Color.WHITE;
        }
        return pageColor;
    }

    public boolean isDifferingFormat() {
        return isDifferingFormat;
    }

    public boolean isCancellation() {
        return isCancellation;
    }

    public boolean isOnLeftSide() {
        // Walks up to the nearest PageTile; the tile is on the left side only when that page
        // reports isRightSide() as FALSE, while null, true or no page tile give false, and the
        // result is cached.
        if (isOnLeftSide == null) {
            Tile pageTile = parentTile;
            while (pageTile != null && !(pageTile instanceof PageTile)) {
                pageTile = pageTile.parentTile;
            }
            if (pageTile instanceof PageTile) {
                Boolean rightSide = ((PageTile) pageTile).isRightSide();
                isOnLeftSide = rightSide == null || rightSide ? false : true;
            } else {
                isOnLeftSide = false;
            }
        }
        return isOnLeftSide;
    }

    public boolean isPlaceHolderElement() {
        return isPlaceHolderElement;
    }

    @Override
    public void handleFileCacheLoadingCompleted(FileCacheResult result) {
        // The loaded image, run through MiscUtil.dflt with the fallback image, replaces the cached
        // preview; fileCache was set in getPreview() before the request was made, and only this
        // tile's global bounds are repainted.
        Image img2 = MiscUtil.dflt(result.image, fileCache.getFallbackImage());
        setPreviewImage(img2);
        // repaint only the area of this tile
        planningCanvas.getComponent().repaint(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    @Override
    public void handleFileCacheLoadProgress(float progress) {
        // nop
    }


    public String showTileHierarchy() {
        // Prints the tile tree with two more spaces of indent per level, one toString() line per
        // tile.
        StringBuilder sb = new StringBuilder();
        showTileHierarchy(sb, "");
        return sb.toString();
    }

    private void showTileHierarchy(StringBuilder sb, String indent) {
        sb.append(indent).append(toString()).append('\n');
        if (subTiles != null) {
            for (Tile t : subTiles) {
                t.showTileHierarchy(sb, indent + "  ");
            }
        }
    }

    public void dbg(String prefix) {
        // Dumps this tile and, recursively, all sub tiles to standard error, including the element
        // and relation XML, with two more spaces of prefix per level.
        System.err.println(prefix + " Tile asset: " + assetDescr() + " elem: " + elemDescr() + " elemRel: " + elemRelDescr());
        dbgElement(prefix);
        dbgElementRel(prefix);
        if (subTiles != null) {
            for (Tile child : subTiles) {
                if (child != null) {
                    child.dbg(prefix + "  ");
                } else {
                    System.err.println(prefix + "  Null tile");
                }
            }
        } else {
            System.err.println(prefix + "  No sub tiles");
        }
    }

    private void distinguishAndAddSubTilesForRegionKey(String regionalKey, List<Tile> subTileList) {
        // Relations without a print region count as originals; relations whose region equals the
        // key count as regional; relations with any other region are dropped.
        List<ChildAssetElementRel> origElemRel = new ArrayList<ChildAssetElementRel>();
        List<ChildAssetElementRel> regionElemRel = new ArrayList<ChildAssetElementRel>();
        for (ChildAssetElementRel childElementRel : element.struct().getChildAssetElementRelIter()) {
            if (!PlanningUtil.isPrintRegionExist((AssetElementRel) childElementRel)) {
                origElemRel.add(childElementRel);
            } else {
                String featureVal = childElementRel.getPrintRegion();
                if (regionalKey.equals(featureVal)) {
                    regionElemRel.add(childElementRel);
                }
            }
        }
        // For "Original", or when no relation carries the key, the original relations are used;
        // otherwise only the matching regional ones are used. Example: key "North" with relations
        // A (no region), B (North) and C (South) yields a tile for B only.
        if ("Original".equals(regionalKey) || regionElemRel.isEmpty()) {
            for (ChildAssetElementRel childElementRel : origElemRel) {
                subTileList.add(new Tile(null, childElementRel, this, planningCanvas));
            }
        } else {
            for (ChildAssetElementRel childElementRel : regionElemRel) {
                subTileList.add(new Tile(null, childElementRel, this, planningCanvas));
            }
        }
    }


    // ----- helpers for dbg() -----
    private String assetDescr() {
        return asset != null ? asset.getDisplayName() : "n/a";
    }

    private String elemDescr() {
        return element != null ? element.getDisplayName() : "n/a";
    }

    private String elemRelDescr() {
        return elementRel != null ? elementRel.getDisplayName() : "n/a";
    }

    private void dbgElement(String prefix) {
        if (element == null) {
            return;
        }
        System.err.println(prefix + "    Element: " + element.xml().cloneMutableFlat());
    }

    private void dbgElementRel(String prefix) {
        if (elementRel == null) {
            return;
        }
        System.err.println(prefix + "    Element-Rel: " + elementRel.xml().cloneMutableFlat());
    }

    /**
     * Vertical start of the region-variant color stripe on page tiles; set only through the
     * protected setter.
     */
    public int getRegionVariantBalkYStart() {
        return regionVariantBalkYStart;
    }

    protected void setRegionVariantBalkYStart(int regionVariantBalkYStart) {
        this.regionVariantBalkYStart = regionVariantBalkYStart;
    }

    /**
     * Hierarchy level of the asset element of this tile.
     *
     * @return Value used to order the rendering of sub tiles.
     */
    public int getAssetElementHierarchyLevel() {
        // Includes the parent element's level as computed in init(); for a null element it is
        // Integer.MAX_VALUE.
        return assetElementHierarchyLevel;
    }

}
