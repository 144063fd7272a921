/*
 * Checks one planned tile against the placement rules of its asset element relation and records
 * which rules it breaks, so that localized messages or an XML summary can be built afterwards.
 * checkPlacementRules first resolves the relation whose rules apply, the parent element that sets
 * the coordinate frame, and the paging, typearea and spread side inherited from ancestor tiles.
 * These are stored in fields, and each private check reads them and sets its own violation flag.
 * The string, XML and message methods only read those flags, so they reflect the last check run.
 * checkNotYetPlacedElement is a separate pass that sets only the not-yet-placed flag.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.planning.PageTile;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

public class PlanningModelElement {

    /**
     * Slack allowed on each side of a position comparison, in the same units as the tile offsets
     * and sizes it is added to.
     */
    private static final double POSITION_TOLERANCE = 2.0;

    private Tile                tile;
    private PlanningModel       model;
    private ChildAssetElementRel elementRel;

    /**
     * Each violation flag is reset and set by its own check method and read by the string methods,
     * so a flag stays false until its check has run.
     */
    private boolean             violatedPriority  = false;
    private boolean             violatedSide      = false;
    private boolean             violatedHorizontalPosition = false;
    private boolean             violatedVerticalPosition = false;
    private boolean             violatedInsertion = false;
    private boolean             violatesPosition = false;
    private boolean             elementNotYetPlaced = false;

    /**
     * Relation whose priority, side and position rules are checked, chosen by checkPlacementRules.
     */
    private AssetElementRel<?>  orderElementRel;
    /**
     * Element whose coordinate frame the position rules are measured in; when null, the side and
     * position checks report no violation.
     */
    private AssetElement        parentElement;
    private AssetFormat       parentTypearea;
    private boolean             isParentDoubleSided;
    private boolean             isParentLeftSide;


    public PlanningModelElement(PlanningModel model, Tile tile) {
        this.model = model;
        this.tile = tile;
        this.elementRel = tile.getElementRel();
    }

    /**
     * @param elementRel for ad Tiles this can be different from the elementRel form the Tile
     */
    public PlanningModelElement(PlanningModel model, Tile tile, ChildAssetElementRel elementRel) {
        this.model = model;
        this.tile = tile;
        this.elementRel = elementRel;
    }

    /**
     * check all defined placement rules and return true if all rules where fulfilled
     */
    public boolean checkPlacementRules() {
        // Both resolved fields are cleared first so that a result from an earlier call cannot leak
        // into this one.
        boolean hasViolatedRule = false;
        orderElementRel = null;
        parentElement = null;

        // find placement rules to parent
        Asset rootAsset = model.getRootAssetRef().getAsset();
        long rootAssetId = rootAsset.getId();
        int rootIndex = rootAsset.struct().getRootAssetElement(model.getElementType()).getIdx();

        for (@SuppressWarnings({ "unchecked", "rawtypes" })
        ParentAssetElementRel elementRel : tile.getElement().struct().getParentAssetElementRelIter()) {
            // Prefer a relation from the element to the root element of the model's element type
            // inside the model's root asset; only the first match is used.
            if (elementRel.getParentAsset() == rootAssetId && elementRel.getParentIdx() == rootIndex) {
                orderElementRel = (AssetElementRel<?>) elementRel;
                parentElement = model.getRootAssetRef().getAsset().struct()
                        .getAssetElementByIndex(elementRel.getType(), elementRel.getParentIdx());
                break;
            }
        }

        // Without such a relation, fall back to the tile's own relation and its parent tile's
        // element, which is null for a tile without a parent.
        if (orderElementRel == null) {
            orderElementRel = elementRel;
            parentElement = (tile.getParentTile() != null ? tile.getParentTile().getElement() : null);
        }

        // calculate paging for this tile
        Tile pagingTile = tile.getParentTile();
        // Walks up to the nearest ancestor with a paging value other than -1; if there is none,
        // parentPaging stays -1.
        while (pagingTile != null && pagingTile.getElement().getPaging() == -1) {
            pagingTile = pagingTile.getParentTile();
        }
        int parentPaging = (pagingTile != null ? pagingTile.getElement().getPaging() : -1);

        // calculate typearea of parent tile
        Tile typeareaTile = tile.getParentTile();
        // Likewise takes the format of the nearest ancestor that has one, or null when no ancestor
        // has a format.
        while (typeareaTile != null && AssetUtil.getAssetFormat(typeareaTile.getElement()) == null) {
            typeareaTile = typeareaTile.getParentTile();
        }
        parentTypearea = (typeareaTile != null ? AssetUtil.getAssetFormat(typeareaTile.getElement()) : null);

        // calculate if this tile can be on the left side of a spread and if the parent is doublesided
        if (parentTypearea == null) {
            isParentDoubleSided = false;
            isParentLeftSide = false;
        } else {
            isParentDoubleSided = parentTypearea.isDoublesided();
            // An even paging marks the left page of a double-sided spread; for example paging 4
            // gives left and 5 gives right. Paging -1 gives -1 % 2 == -1 in Java, so it is never
            // treated as left.
            isParentLeftSide = isParentDoubleSided && parentPaging % 2 == 0;
        }

        // check rules
        hasViolatedRule |= checkPriority();
        hasViolatedRule |= checkSide();
        hasViolatedRule |= checkHorizontalPosition();
        hasViolatedRule |= checkVerticalPosition();
        hasViolatedRule |= checkInsertion();
        hasViolatedRule |= checkPosition();

        return !hasViolatedRule;
    }

    /**
     * check only for not yet placed tiles, for plausibility not for placements
     */
    public boolean checkNotYetPlacedElement() {
        // The flag is reset so that a repeated call reflects the model's current sub tiles.
        elementNotYetPlaced = false;
        Asset                asset = tile.getAsset();
        AssetElement        element = tile.getElement();
        boolean eqTile = false;
        // The loop variable hides the field; the field's asset and element were captured just
        // above and are compared with each sub tile of the model.
        for (Tile tile : this.model.getSubTiles()) {
            if(asset.equals(tile.getAsset()) && element.equals(tile.getElement())) {
                eqTile = true;
                break;
            }
        }
        if(!eqTile) {
            elementNotYetPlaced = true;
        }
        return !elementNotYetPlaced;
    }

    /**
     * return xml with the element information. the xml doen't contain the asset id only the asset name.
     * 
     * @return the xml
     */
    public AXml getXml() {
        // Only these five rule strings are written, each empty when its rule holds; the position
        // and not-yet-placed results are not included.
        AXml xml = AXml.createElement("element");
        xml.put("@asset-name", tile.getAsset().getName());
        xml.put("@priority", getPriorityString());
        xml.put("@pos_side", getSidePositionString());
        xml.put("@pos_horizontal", getHorizontalPositionString());
        xml.put("@pos_vertical", getVerticalPositionString());
        xml.put("@insertion", getInsertionString());
        return xml;
    }

    /**
     * returns the tile
     */
    public Tile getTile() {
        return this.tile;
    }

    /**
     * check the placement rule AssetElementRelPriority
     * 
     * @return true, if the rule was NOT fulfilled
     */
    private boolean checkPriority() {
        this.violatedPriority = false;

        if (this.orderElementRel == null) {
            return violatedPriority;
        }

        // Only MANDATORY can fail. It fails when PlanningUtil counts zero placements of this asset
        // element on the planning canvas.
        switch (orderElementRel.getPriority()) {
            case UNDEFINED:
            case NONE:
                this.violatedPriority = false;
                break;
            case POSSIBLE: {
                // TODO: write a warning if we have too much sub tiles if the orderElementRel Priority is "POSSIBLE
                this.violatedPriority = false;
                break;
            }
            case MANDATORY: {
                int placeCount = PlanningUtil.getPlacementCount(this.model.getPlanningCanvas(), tile.getAsset(),
                        tile.getElement(), this.model.getElementType());
                this.violatedPriority = (placeCount == 0);
                break;
            }
            default:
                throw new IllegalArgumentException("unsupported AssetElementRelPriority: "
                        + orderElementRel.getPriority());
        }

        return violatedPriority;
    }

    /**
     * check the placement rule AssetElementRelPosSide
     * 
     * @return true, if the rule was NOT fulfilled
     */
    private boolean checkSide() {
        this.violatedSide = false;

        if (orderElementRel == null || parentElement == null) {
            return violatedSide;
        }

        // A side rule can fail only on a double-sided parent. LEFT fails on a right page and RIGHT
        // fails on a left page, so single-sided parents never violate it.
        switch (orderElementRel.getPosSide()) {
            case UNDEFINED:
            case NONE:
                this.violatedSide = false;
                break;
            case LEFT:
                this.violatedSide = isParentDoubleSided && !isParentLeftSide;
                break;
            case RIGHT:
                this.violatedSide = isParentDoubleSided && isParentLeftSide;
                break;
            default:
                throw new IllegalArgumentException("unsupported AssetElementRelPosSide: "
                        + orderElementRel.getPosSide());
        }

        return violatedSide;
    }

    /**
     * check the placement rule posHorizontal
     * 
     * @return true, if the rule was NOT fulfilled
     */
    private boolean checkHorizontalPosition() {
        this.violatedHorizontalPosition = false;

        if (orderElementRel == null || parentElement == null) {
            return violatedHorizontalPosition;
        }

        // The boxed getter returns null when no horizontal rule is set, and the check then passes.
        Double horizontalPosition = orderElementRel.getPosHorizontalO();
        if (horizontalPosition == null) {
            return this.violatedHorizontalPosition;
        }

        double x1, x2;
        // With a typearea, the frame spans the type width. It starts after the outside margin on a
        // left page and after the inside margin otherwise. For example, inside margin 20 and width
        // 160 give x1=20 and x2=180.
        if (parentTypearea != null) {
            if (isParentDoubleSided && isParentLeftSide) {
                x1 = parentTypearea.getMarginOutsideMm();
            } else {
                x1 = parentTypearea.getMarginInsideMm();
            }
            x2 = x1 + parentTypearea.getWidth();
        } else {
            x1 = 0;
            x2 = parentElement.getWidthMm();
        }

        double xPos;
        // On a left page the fraction is measured from x2 back toward x1, so that the same value
        // means the same distance from the spine on both pages. With x1=15, x2=175 and 0.25, xPos
        // = 175 - 40 = 135; on a right page with x1=20, x2=180 and 0.5, xPos = 100.
        if (isParentLeftSide) {
            xPos = x2 - ((x2 - x1) * horizontalPosition);
        } else {
            xPos = x1 + ((x2 - x1) * horizontalPosition);
        }

        // parent offset
        double parentOffset = 0;
        Tile parentTile = tile;
        // Sums the x offsets of this tile and each ancestor up to, but not including, the tile
        // that shows parentElement. This gives the tile's left edge in the parent frame. If no
        // ancestor matches, the sum runs to the top.
        while (parentTile != null && !parentTile.getElement().equals(parentElement)) {
            parentOffset += parentTile.getElementXOffset();
            parentTile = parentTile.getParentTile();
        }

        // The rule point must fall on the tile's horizontal extent widened by the tolerance. For
        // example, offset 90 and width 40 accept 88 through 132, so xPos 100 passes.
        this.violatedHorizontalPosition = (xPos < parentOffset - POSITION_TOLERANCE || xPos > parentOffset
                + tile.getElementWidth() + POSITION_TOLERANCE);

        return this.violatedHorizontalPosition;
    }

    /**
     * check the placement rule posVertical
     * 
     * @return true, if the rule was NOT fulfilled
     */
    private boolean checkVerticalPosition() {
        this.violatedVerticalPosition = false;

        if (orderElementRel == null || parentElement == null) {
            return violatedVerticalPosition;
        }

        Double verticalPosition = orderElementRel.getPosVerticalO();
        if (verticalPosition == null) {
            return this.violatedVerticalPosition;
        }

        // Vertical positions have no mirroring. With a typearea, the frame runs from the top
        // margin down by the type height; without one, it spans the parent element's height.
        double y1, y2;
        if (parentTypearea != null) {
            y1 = parentTypearea.getMarginTopMm();
            y2 = y1 + parentTypearea.getHeight();
        } else {
            y1 = 0;
            y2 = parentElement.getHeightMm();
        }

        // For example, top margin 25 and height 240 give a frame from 25 to 265, and 0.1 places
        // yPos at 25 + 24 = 49.
        double yPos = y1 + ((y2 - y1) * verticalPosition);

        // parent offset
        double parentOffset = 0;
        Tile parentTile = tile;
        while (parentTile != null && !parentTile.getElement().equals(parentElement)) {
            parentOffset += parentTile.getElementYOffset();
            parentTile = parentTile.getParentTile();
        }

        this.violatedVerticalPosition = (yPos < parentOffset - POSITION_TOLERANCE || yPos > parentOffset
                + tile.getElementHeight() + POSITION_TOLERANCE);

        return this.violatedVerticalPosition;
    }

    /**
     * check to see if the element is totally inside of the parent element
     * 
     * @return true, if the rule was NOT fulfilled
     */
    private boolean checkPosition() {
        this.violatesPosition = false;

        if (orderElementRel == null || parentElement == null) {
            return violatesPosition;
        }

        // The frame starts at zero and, unlike the rule checks, ends at the full paper size rather
        // than the typearea.
        double y1=0;
        double y2=0;
        double x1=0;
        double x2=0;
        if (parentTypearea != null) {
            y2 = parentTypearea.getPaperHeightMm();
            x2 = parentTypearea.getPaperWidthMm();
        } else {
            y2 = parentElement.getHeightMm();
            x2 = parentElement.getWidthMm();
        }
        
        // parent offset
        double parentYOffset = 0;
        double parentXOffset = 0;
        Tile parentTile = tile;
        // The same ancestor walk as the single-axis checks, here summing both offsets in one pass.
        while (parentTile != null && !parentTile.getElement().equals(parentElement)) {
            parentYOffset += parentTile.getElementYOffset();
            parentXOffset += parentTile.getElementXOffset();
            parentTile = parentTile.getParentTile();
        }

        // The tile may overshoot each paper edge by up to the tolerance. For example, paper 210 by
        // 297 with a tile at (10, 20) of size 100 by 50 passes: 297 > 68, 0 < 22, 0 < 12 and 210 >
        // 108.
        boolean isInside = y2 > parentYOffset + tile.getElementHeight() - POSITION_TOLERANCE && y1 < parentYOffset + POSITION_TOLERANCE &&
                           x1 < parentXOffset + POSITION_TOLERANCE && x2 > parentXOffset + tile.getElementWidth() - POSITION_TOLERANCE;
        
        this.violatesPosition = !isInside;

        return this.violatesPosition;
    }

    /**
     * check the placement rule insertBefore
     * 
     * @return true, if the rule was NOT fulfilled
     */
    private boolean checkInsertion() {
        this.violatedInsertion = false;
        // Without an element there is no insertion rule to read, so the check passes.
        if (tile.getElement() == null) {
            return this.violatedInsertion;
        }

        String insertBefore = tile.getElement().getInsertBefore();
        if (insertBefore == null || "".equals(insertBefore) || !tile.isPageTile()) {
            // tile is not instance of PageTile or nor tile insertionrule at all.
            return violatedInsertion;
        }

        // search for the outermost PageTile
        PageTile pageTile = (PageTile) tile;
        // Climbs while the parent is still a page tile, so the sheet checks apply to the outermost
        // page tile in this chain.
        while (pageTile.getParentTile() != null && pageTile.getParentTile().isPageTile()) {
            pageTile = (PageTile) pageTile.getParentTile();
        }

        // The insertion rule holds only when that page tile lies after the sheet centre or after a
        // sheet change.
        this.violatedInsertion = !(pageTile.isAfterSheetCenter() || pageTile.isAfterSheetChange());

        return this.violatedInsertion;
    }

    /**
     * return the localized string for the AssetElementRelPriority 
     * @return the localized string
     */
    private String getPriorityString() {
        // An empty string stands for a satisfied rule. This keeps getXml attributes empty and lets
        // every getter be called in any state.
        if (!violatedPriority) { return ""; }
        return this.model.getApplicationSession().getLocalizedString("planning-placement-priority",
                new Object[] { PlanningUtil.getAssetTypeAsLowerCaseString(getTile().getAsset(), this.model.getApplicationSession()) });

    }

    /**
     * return the localized string for the AssetElementRelPosSide 
     * @return the localized string
     */
    private String getSidePositionString() {
        if (!violatedSide) { return ""; }

        // Only LEFT and RIGHT can set violatedSide, so the default branch is reached only if the
        // relation's side changed after the check.
        switch (orderElementRel.getPosSide()) {
            case LEFT: {
                return this.model.getApplicationSession().getLocalizedString("planning-placement-pos-side-left");
            }
            case RIGHT: {
                return this.model.getApplicationSession().getLocalizedString("planning-placement-pos-side-right");
            }
            default:
                return "";
        }
    }

    /**
     * return the localized string for the posHorizontal rule
     * @return the localized string
     */
    private String getHorizontalPositionString() {
        if (!violatedHorizontalPosition) { return ""; }

        // The primitive getter is read here, and this method returns early unless the horizontal
        // check found a non-null rule value that failed.
        double posHorizontal = orderElementRel.getPosHorizontal();
        // Truncating to a whole percentage sorts the value into three bands: up to 25 is inner, up
        // to 75 is centre, and above that is outer. For example, 0.259 becomes 25, which is inner,
        // and 0.76 becomes 76, which is outer.
        int    pos = (int) (posHorizontal * 100);
        if (pos <= 25) {
            return this.model.getApplicationSession().getLocalizedString("planning-placement-pos-horizontal-inner");
        } else if (pos <= 75) {
            return this.model.getApplicationSession().getLocalizedString("planning-placement-pos-horizontal-center");
        }
        return this.model.getApplicationSession().getLocalizedString("planning-placement-pos-horizontal-outer");
    }

    /**
     * return the localized string for the posVertical rule
     * @return the localized string
     */
    private String getVerticalPositionString() {
        if (!violatedVerticalPosition) { return ""; }

        double posVertical = orderElementRel.getPosVertical();
        // The same truncation and bands as the horizontal text, mapped to top, centre and bottom.
        int    pos = (int) (posVertical * 100);
        if (pos <= 25) {
            return this.model.getApplicationSession().getLocalizedString("planning-placement-pos-vertical-top");
        } else if (pos <= 75) {
            return this.model.getApplicationSession().getLocalizedString("planning-placement-pos-vertical-center");
        }
        return this.model.getApplicationSession().getLocalizedString("planning-placement-pos-vertical-bottom");
    }

    /**
     * return the localized string for the insertBefore rule
     * @return the localized string
     */
    private String getInsertionString() {
        if (!violatedInsertion) { return ""; }
        return this.model.getApplicationSession().getLocalizedString("planning-placement-insertion");
    }

    /**
     * @return a list of localized String with all placement violation messages
     */
    public List<String> getErrorMessages() {
        // Messages follow this fixed order regardless of the order in which the checks ran, and
        // each violated flag contributes exactly one entry.
        List<String> messages = new ArrayList<String>();

        if (violatedHorizontalPosition) {
            messages.add(getHorizontalPositionString());
        }
        if (violatedInsertion) {
            messages.add(getInsertionString());
        }
        if (violatedPriority) {
            messages.add(getPriorityString());
        }
        if (violatedSide) {
            messages.add(getSidePositionString());
        }
        if (violatedVerticalPosition) {
            messages.add(getVerticalPositionString());
        }
        if(violatesPosition) {
            messages.add(getPositionString());
        }
        // This flag is set only by checkNotYetPlacedElement, so this entry appears only after that
        // method has run.
        if(elementNotYetPlaced) {
            messages.add(getNotPlacedString());
        }
        return messages;
    }

    /**
     * Message for a tile that is not fully inside its parent's frame, filled with the asset type
     * as a lower-case word.
     */
    private String getPositionString() {
        if(!violatesPosition) {
            return "";
        }
        return this.model.getApplicationSession().getLocalizedString("planning-placement-pos",
                new Object[] { PlanningUtil.getAssetTypeAsLowerCaseString(getTile().getAsset(),
                        this.model.getApplicationSession()) });
    }

    /**
     * Message for an asset element with no matching sub tile in the model, filled with the asset
     * type as a lower-case word.
     */
    private String getNotPlacedString() {
        if(!elementNotYetPlaced) {
            return "";
        }
        return this.model.getApplicationSession().getLocalizedString("planning-not-yet-placement",
                new Object[] { PlanningUtil.getAssetTypeAsLowerCaseString(getTile().getAsset(),
                        this.model.getApplicationSession()) });
    }
}
