/*
 * Static helpers for a planning canvas. They cover lock and detachability checks on tiles, reading
 * and writing planning preferences in the user preferences XML, finding and counting the tiles
 * placed for an asset's elements, and copying actual elements into target elements. They also
 * compute a default drop position, paint type-area guides and answer print-region queries on
 * element relations and element features. Every typed getPlanningProperty overload writes its
 * default into the XML when the key is absent and then parses the stored value, so reading a
 * preference also seeds it. loadPreferences pushes these values into a PlanningCanvas, and the
 * placement lookups all end in PlanningCanvas.getTileByElement.
 */
package com.evtator.client.support.planning;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.generated.AssetElementBase;
import com.evtator.model.corpus.generated.AssetElementRelBase;
import com.evtator.model.corpus.generated.AssetRelBase;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.Units;
import com.evtator.support.util.planning.PlanningUtilities;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PlanningUtil {

    /**
     * Feature key under which print-region values are stored on an element; both
     * isRegionExistOnAssetElement overloads read string feature values under this key.
     */
    public static final String PRINT_REGION_FEATURE_KEY = "evtator:print-region";

    /**
     * A tile without an element is never geometry locked, since the null check short-circuits to
     * false.
     */
    public static boolean isGeometryLocked(Tile tile) {
        AssetElement element = tile.getElement();
        return element != null && element.isGeometryLocked();
    }

    /**
     * Returns true at the first tile whose element is delete locked. Tiles without an element are
     * skipped, and an empty array yields false.
     */
    public static boolean isDeleteLocked(Tile[] tiles) {
        for (Tile tile : tiles) {
            AssetElement element = tile.getElement();
            if (element != null && element.getIsDeleteLocked()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDeleteLocked(Tile tile) {
        AssetElement element = tile.getElement();
        return element != null && element.getIsDeleteLocked();
    }

    /**
     * Like the other single-tile lock checks, a tile with no element reports false.
     */
    public static boolean isSequenceLocked(Tile tile) {
        AssetElement element = tile.getElement();
        return element != null && element.isSequenceLocked();
    }

    /**
     * The move lock is read from the tile's child element relation rather than from its element,
     * so a tile without a relation is never move locked.
     */
    public static boolean isMoveLocked(Tile tile) {
        ChildAssetElementRel rel = tile.getElementRel();
        return rel != null && rel.isLocked();
    }

    /**
     * True only when no tile's element relation is LOCKED and no non-null asset relation is
     * LOCKED. The count check returns early. The loop then ANDs each asset relation in, so one
     * locked asset relation makes the whole result false. Tiles with a null asset relation are
     * skipped, and an empty array yields true.
     */
    public static boolean isDetachableAssets(Tile[] tiles) {
        boolean isDetachable = nonDetachableElementCount(tiles) == 0;
        if (isDetachable == false) return isDetachable;
        for (int ii = 0; ii < tiles.length; ii++) {
            if (tiles[ii].getAssetRel() != null) {
                isDetachable &= isDetachable(tiles[ii].getAssetRel());
            }
        }
        return isDetachable;
    }

    /**
     * Counts the tiles whose element relation deletion state is LOCKED. A tile with a null
     * relation is not counted, because isDetachable(AssetElementRel) treats null as detachable.
     */
    public static int nonDetachableElementCount(Tile[] tiles) {
        int count = 0;
        for (int ii = 0; ii < tiles.length; ii++) {
            if (isDetachable((AssetElementRel<?>) tiles[ii].getElementRel()) == false) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * The two checks treat null differently. A null element is not detachable, but a null relation
     * is, so a tile with neither an element nor a relation still returns true through the second
     * check.
     */
    public static boolean isDetachable(Tile tile) {
        // first check if the tile's element is detachable
        // if not, check if its relation is detachable
        return isDetachable(tile.getElement())
            || isDetachable((AssetElementRel<?>) tile.getElementRel());
    }

    /**
     * A null asset relation is reported as not detachable. isDetachableAssets only passes non-null
     * ones here.
     */
    private static boolean isDetachable(ParentAssetRel assetRel) {
        return assetRel != null
            && assetRel.getDeletion() != AssetRelBase.AssetRelDeletionState.LOCKED;
    }

    private static boolean isDetachable(AssetElement element) {
        return element != null
            && element.getDeletion() != AssetElementBase.AssetElementDeletionState.LOCKED;
    }

    /**
     * Unlike the element and asset-relation overloads, a null relation counts as detachable.
     */
    public static boolean isDetachable(AssetElementRel<?> elementRel) {
        return elementRel == null
            || elementRel.getDeletion() != AssetElementRelBase.AssetElementRelDeletionState.LOCKED;
    }

    public static AssetTyping.AssetRelType getDefaultElementType(ApplicationSession appSession) {
        AXml userPrefs = appSession.getUserPreferences().getXml();
        AXml planningPrefs = userPrefs.create("planning");
        return AssetTyping.AssetRelType.dbValueOf(planningPrefs.get("@reltype",
                        AssetTyping.AssetRelType.TARGET.getDBValue()));
    }

    public static void setPlanningSelectionMode(ApplicationSession appSession, boolean value) {
        AXml planningPrefs = appSession.getUserPreferences().getXml();
        if (value) {
            planningPrefs.put("planning@selection-mode", 1);
        } else {
            planningPrefs.put("planning@selection-mode", 0);
        }
        appSession.getUserPreferences().notifyChange();
    }

    /**
     * When isFromPrefUpdate is true, the element type, previews, guides, workflows and
     * pages-per-row are left untouched, and every other value is re-read. Each getPlanningProperty
     * call seeds a missing key with the default shown beside it, so the first load fills the
     * preferences XML.
     */
    public static void loadPreferences(PlanningCanvas planningCanvas, ApplicationSession appSession,
                    boolean isFromPrefUpdate) {
        if (isFromPrefUpdate == false) {
            planningCanvas
                            .setElementType(AssetTyping.AssetRelType.dbValueOf(getPlanningProperty(
                                            appSession, "@reltype",
                                            AssetTyping.AssetRelType.TARGET.getDBValue())));
            planningCanvas.setPrefShowPreviews(getPlanningProperty(appSession, "@view-preview",
                            true));
            planningCanvas.setPrefShowGuides(getPlanningProperty(appSession, "@view-guide", false));
            planningCanvas.setPrefShowWorkflows(getPlanningProperty(appSession, "@view-workflow",
                            false));
            planningCanvas.setPagesPerRow(getPlanningProperty(appSession, "@pages-per-row-value", 6));
        }
        // Stored value 0 means main selection mode; setPlanningSelectionMode(true) stores 1, which
        // makes this false.
        boolean mainSelectionMode = (getPlanningProperty(appSession, "@selection-mode", 0) == 0);
        planningCanvas.setPrefMainSelectionMode(mainSelectionMode);
        planningCanvas.setPrefWorkFlowViewMode(getPlanningProperty(appSession,
                        "@workflow-view-mode", "all"));
        planningCanvas.setPrefShowOutputChannel(getPlanningProperty(appSession,
                        "@view-output-channel", false));
        planningCanvas.setPrefShowColors(getPlanningProperty(appSession, "@view-color", false));
        planningCanvas.setPrefShowElementIndex(getPlanningProperty(appSession, "@view-index", false));
        planningCanvas.setPrefShowElementSize(getPlanningProperty(appSession, "@view-size", false));
        planningCanvas.setPrefShowPaging(getPlanningProperty(appSession, "@view-paging", true));
        planningCanvas.setPrefShowSheets(getPlanningProperty(appSession, "@view-sheet", false));
        planningCanvas.setPrefShowElementRanges(getPlanningProperty(appSession, "@view-element-range", false));
        planningCanvas.setPrefShowFlags(getPlanningProperty(appSession, "@view-flag", false));
        planningCanvas.setPrefRegionBalk(getPlanningProperty(appSession, "@view-region", false));

        // The right-sided start preference is applied only when the canvas is not in detail
        // planning.
        if (planningCanvas.isDetailPlanning() == false) {
            planningCanvas.setPrefStartRightSided(getPlanningProperty(appSession,
                            "@start-with-right-page-at-row", false));
        }
        planningCanvas.setPrefUseAssetColor(getPlanningProperty(appSession,
                        "@use-color-of-asset-meta-data", false));

        planningCanvas.setPrefShowChildAnnotations(getPlanningProperty(appSession,
                        "@view-child-annotation", false));
        // Annotation and description heights are stored in millimetres and converted with
        // Units.mm2Pixel. Screen heights default to 60 mm and print heights default to 22 mm.
        planningCanvas.setPrefChildAnnotationHeight(Units.mm2Pixel(getPlanningProperty(appSession,
                "@child-annotation-height", 60)));
        planningCanvas.setPrefPrintChildAnnotationHeight(Units.mm2Pixel(getPlanningProperty(appSession,
                "@print-child-annotation-height-mm", 22)));

        planningCanvas.setPrefShowParentAnnotations(getPlanningProperty(appSession,
                        "@view-parent-annotation", false));
        planningCanvas.setPrefParentAnnotationHeight(Units.mm2Pixel(getPlanningProperty(appSession,
                "@parent-annotation-height", 60)));
        planningCanvas.setPrefPrintParentAnnotationHeight(Units.mm2Pixel(getPlanningProperty(appSession,
                "@print-parent-annotation-height-mm", 22)));

        planningCanvas.setPrefShowChildDescriptions(getPlanningProperty(appSession,
                        "@view-child-description", false));
        planningCanvas.setPrefChildDescriptionHeight(Units.mm2Pixel(getPlanningProperty(appSession,
                "@child-description-height", 60)));
        planningCanvas.setPrefPrintChildDescriptionHeight(Units.mm2Pixel(getPlanningProperty(appSession,
                "@print-child-description-height-mm", 22)));

        planningCanvas.setPrefShowParentDescriptions(getPlanningProperty(appSession,
                "@view-parent-description", false));
        planningCanvas.setPrefParentDescriptionHeight(Units.mm2Pixel(getPlanningProperty(appSession,
                "@parent-description-height", 60)));
        planningCanvas.setPrefPrintParentDescriptionHeight(Units.mm2Pixel(getPlanningProperty(appSession,
                "@print-parent-description-height-mm", 22)));

        // Bleed stays in millimetres as an int. The differing-size threshold uses the double
        // overload because its default is 1.0.
        planningCanvas.setPrefMaxBleedMm(getPlanningProperty(appSession, "@max-bleed-mm", 5));
        planningCanvas.setPrefScalePreviews(getPlanningProperty(appSession,
                        "@scale-preview-to-element-size", false));
        planningCanvas.setPrefUseActualSizes(getPlanningProperty(appSession,
                        "@use-actual-size-at-target-elements", false));

        planningCanvas.setPrefShowDifferingSizes(getPlanningProperty(appSession,
                        "@view-differing-size", false));
        planningCanvas.setPrefDifferingSizeThresholdMm(getPlanningProperty(appSession,
                        "@differing-size-threshold-mm", 1.0));

        planningCanvas.setPrefShowPlaceholderElements(getPlanningProperty(appSession,
                        "@view-placeholder", false));
        planningCanvas.setPrefPrintStickersAndInsertions(getPlanningProperty(appSession,
                        "@print-stickers-and-insertions", false));
        planningCanvas.setPrefShowElementInfoInUnobscuredSpace(getPlanningProperty(appSession,
                        "@show-element-info-in-unobscured-space", false));
        planningCanvas.setPrefShowRangeMarkers(getPlanningProperty(appSession, "@show-range-markers", true));
        // Read through AXml.get with a "wrap" default rather than through getPlanningProperty.
        planningCanvas.setPrefElementInfoMode(getPlanningPreferences(appSession)
                        .get("@element-info-mode", "wrap"));
        planningCanvas.setPrefWorkflowStateBorderWidth(getPlanningProperty(appSession,
                        "@workflow-state-border-width", 2));
        planningCanvas.setPrefWorkflowStepBorderWidth(getPlanningProperty(appSession,
                        "@workflow-step-border-width", 2));
        planningCanvas.setPrefElementTableFilterDuplicates(getPlanningProperty(appSession,
                        "@element-table-filter-duplicates", false));

        // Range markers are rebuilt from the preferences on every call, including preference
        // updates.
        loadMarkerPreferences(planningCanvas, appSession);
    }

    private static void loadMarkerPreferences(PlanningCanvas planningCanvas, ApplicationSession appSession) {
        ArrayList<PageMarker> markers = new ArrayList<PageMarker>();
        for (AXml markerPref : getPlanningPreferences(appSession).findAll("range-markers.marker")) {
            String position = markerPref.get("@position");
            String label = markerPref.get("@label");
            String labelExp = markerPref.get("@label-expression");
            PageMarker marker = new PageMarker(Double.valueOf(position), label, labelExp);
            markers.add(marker);
            markerPref = markerPref.findNext("marker");
        }
        planningCanvas.setMarkers(markers);
    }

    /**
     * Copies the main selection mode plus the five settings that loadPreferences reads only when
     * isFromPrefUpdate is false, so a second canvas starts with the same element type, views and
     * pages per row.
     */
    public static void loadWindowSettings(PlanningCanvas sourcePlanningCanvas,
                    PlanningCanvas targetPlanningCanvas) {
        targetPlanningCanvas.setElementType(sourcePlanningCanvas.getElementType());
        targetPlanningCanvas.setPrefMainSelectionMode(sourcePlanningCanvas.isPrefMainSelectionMode());
        targetPlanningCanvas.setPrefShowPreviews(sourcePlanningCanvas.isPrefShowPreviews());
        targetPlanningCanvas.setPrefShowGuides(sourcePlanningCanvas.isPrefShowGuides());
        targetPlanningCanvas.setPrefShowWorkflows(sourcePlanningCanvas.isPrefShowWorkflows());
        targetPlanningCanvas.setPagesPerRow(sourcePlanningCanvas.getPagesPerRow());
    }

    /**
     * When the key is absent, the default is put into the XML and then read back with getBoolean,
     * so the result always comes from the stored text. A key that exists keeps its value even if
     * it differs from the default. The overload chosen depends on the static type of the default,
     * for example 1.0 selects the double overload and 6 the int one.
     */
    public static boolean getPlanningProperty(ApplicationSession appSession, String key, boolean defaultValue) {
        AXml planningPrefs = getPlanningPreferences(appSession);

        String val = planningPrefs.get(key);
        if (val == null) {
            planningPrefs.put(key, defaultValue);
        }
        return planningPrefs.getBoolean(key);
    }

    public static double getPlanningProperty(ApplicationSession appSession, String key, double defaultValue) {
        AXml planningPrefs = getPlanningPreferences(appSession);

        String val = planningPrefs.get(key);
        if (val == null) {
            planningPrefs.put(key, defaultValue);
        }
        return planningPrefs.getDouble(key);
    }

    /**
     * Same seeding rule as the other overloads; the stored string itself is returned.
     */
    public static String getPlanningProperty(ApplicationSession appSession, String key, String defaultValue) {
        AXml planningPrefs = getPlanningPreferences(appSession);

        String val = planningPrefs.get(key);
        if (val == null) {
            planningPrefs.put(key, defaultValue);
        }
        return planningPrefs.get(key);
    }

    public static int getPlanningProperty(ApplicationSession appSession, String key, int defaultValue) {
        AXml planningPrefs = getPlanningPreferences(appSession);

        String val = planningPrefs.get(key);
        if (val == null) {
            planningPrefs.put(key, defaultValue);
        }
        return planningPrefs.getInt(key);
    }

    public static float getPlanningProperty(ApplicationSession appSession, String key, float defaultValue) {
        AXml planningPrefs = getPlanningPreferences(appSession);

        String val = planningPrefs.get(key);
        if (val == null) {
            planningPrefs.put(key, defaultValue);
        }
        return planningPrefs.getFloat(key);
    }

    public static AXml getPlanningPreferences(ApplicationSession appSession) {
        AXml userPrefs = appSession.getUserPreferences().getXml();
        return userPrefs.create("planning");
    }

    /**
     * Tries the direct placement first and follows relations through findTiles only when that
     * finds nothing. With no element, the tiles found for each child element are summed; for
     * example, three children yielding 2, no list and 1 tiles give 3. With an element, the result
     * is the size of its findTiles list, or 0.
     */
    public static int getPlacementCountForRegionalVariants(PlanningCanvas planningCanvas, Asset asset, AssetElement element, AssetTyping.AssetRelType elementType, Map<Long, AssetRef> assetRefMap) {
        List<Tile> tiles = getPlacement(planningCanvas, asset, element, elementType);
        if (tiles != null) {
            return tiles.size();
        }
        if (element == null) {
            AssetElement[] childElements = PlanningUtilities.getChildElements(asset, elementType); // Gets all children
            // The tiles found for each child element are added up, so every child counts.
            int count = 0;
            for (int i = 0; i < childElements.length; i++) {
                tiles = findTiles(planningCanvas, childElements[i], elementType, assetRefMap);
                if (tiles != null) {
                    count += tiles.size();
                }
            }
            return count;
        } else {
            tiles = findTiles(planningCanvas, element, elementType, assetRefMap);
            return (tiles == null) ? 0 : tiles.size();
        }
    }

    /**
     * For each parent relation of the element whose parent asset is in assetRefMap with main type
     * ISSUE, takes the issue's element at the relation's parent index. It then walks that
     * element's child relations to LAYOUT assets in the map and asks the canvas for tiles of the
     * layout element at the child index. The first non-null tile list wins, and null is returned
     * when no path yields tiles. The element must be non-null.
     */
    private static List<Tile> findTiles(PlanningCanvas planningCanvas, AssetElement element, AssetTyping.AssetRelType elementType, Map<Long, AssetRef> assetRefMap) {
        List<Tile> tiles;
        for (AssetElementRel<?> elemRel : element.struct().getParentAssetElementRelIter()) {
            AssetRef parentAssetRef = assetRefMap.get(elemRel.getParentAsset());
            if (parentAssetRef != null && Asset.AssetType.ISSUE.hasMainType(parentAssetRef.getType())) {
                AssetElement parentAssetElem = parentAssetRef.struct().getAssetElementByIndex(elementType, elemRel.getParentIdx());
                if (parentAssetElem != null) {
                    tiles = null;
                    for (ChildAssetElementRel childRel : parentAssetElem.struct().getChildAssetElementRelIter()) {
                        AssetRef childAssetRef = assetRefMap.get(childRel.getChildAsset());
                        if (childAssetRef != null && Asset.AssetType.LAYOUT.hasMainType(childAssetRef.getType())) {
                            AssetElement childAssetElem = childAssetRef.struct().getAssetElementByIndex(elementType, childRel.getChildIdx());
                            if (childAssetElem != null) {
                                tiles = planningCanvas.getTileByElement(childAssetElem);
                                if (tiles != null) {
                                    return tiles;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts only direct placements through getPlacement; no relation walk is done, unlike
     * getPlacementCountForRegionalVariants.
     */
    public static int getPlacementCount(PlanningCanvas planningCanvas, Asset asset, AssetElement element, AssetTyping.AssetRelType elementType) {
        List<Tile> tiles = getPlacement(planningCanvas, asset, element, elementType);
        if (tiles != null) {
            return tiles.size();
        }

        return 0;
    }

    /**
     * With no element, merges the tiles of all the asset's child elements of the given type. An
     * empty merge returns null rather than an empty list, so callers test for null. With an
     * element, the canvas result is returned as is.
     */
    public static List<Tile> getPlacement(PlanningCanvas planningCanvas, Asset asset, AssetElement element, AssetTyping.AssetRelType elementType) {
        List<Tile> tiles = null;
        if (element == null) {
            AssetElement[] childElements = PlanningUtilities.getChildElements(asset, elementType); // Gets all children
            List<Tile> list = new ArrayList<Tile>();
            for(int ii = 0; ii < childElements.length; ii++) {
                List<Tile> value = planningCanvas.getTileByElement(childElements[ii]);
                if (value != null)
                    list.addAll(value);
            }
            tiles = (list.size() == 0) ? null : list;
        } else {
            tiles = planningCanvas.getTileByElement(element);
        }

        return tiles;
    }

    /**
     * A tile with a negative page index takes the index of its nearest ancestor whose index is
     * non-negative; for example, tile -1, parent -1, grandparent 4 gives 4. If no ancestor has
     * one, the negative value is returned.
     */
    public static int getTilePage(Tile tile) {
        int page = tile.getPageIndex();
        if (page < 0) {
            Tile parent = tile.getParentTile();
            while ((page < 0) && (parent != null)) {
                page = parent.getPageIndex();
                parent = parent.getParentTile();
            }
        }
        return page;
    }

    /**
     * Uses the TARGET root element, creating it if absent, and appends one new target child per
     * actual child in sequence order. Each actual child is linked to its new target through
     * setTargetIdx. Existing target children are not checked, so each call appends a further set.
     */
    public static void createTargetElementsFromActualElements(AssetRef assetRef) {
        AssetElementStruct es = assetRef.getAsset().struct();

        AssetElement targetRootElement = es.getRootAssetElement(AssetTyping.AssetRelType.TARGET);
        if (targetRootElement == null) {
            targetRootElement = es.createAssetElement(AssetTyping.AssetRelType.TARGET);
        }

        // Copy elements to target elements
        for (AssetElement childElement : assetRef.getAsset().struct().getActualChildSequenceIter()) {
            AssetElement targetChildElement = es.createChildElement(targetRootElement);
            es.addToSequence(targetChildElement);

            int actualVersion = childElement.getVersion();
            // The target version is one more than the actual version, and -1 maps to 1; for
            // example 3 gives 4.
            targetChildElement.setVersion((actualVersion == -1) ? 1 : actualVersion + 1);
            childElement.setTargetIdx(targetChildElement.getIdx()); // forced update
            // Sizes that are zero on the actual element are left unset on the target rather than
            // copied as zero.
            double widthColumn = childElement.getWidthCol();
            if (widthColumn != 0) {
                targetChildElement.setWidthCol(widthColumn);
            }
            double widthMm = childElement.getWidthMm();
            if (widthMm != 0) {
                targetChildElement.setWidthMm(widthMm);
            }
            double heightMm = childElement.getHeightMm();
            if (heightMm != 0) {
                targetChildElement.setHeightMm(heightMm);
            }
        }
    }

    /**
     * Returns an offset in millimetres within the parent element. Layout-asset children and
     * parents without an asset format stay at 0,0. Otherwise x is a horizontal margin and y the
     * top margin, and each axis falls back to 0 on its own when the child would overflow the
     * parent.
     */
    public static Point2D.Double getDefaultDropPosition(AssetElement parentElement, AssetElement childElement) {
        Point2D.Double pos = new Point2D.Double(0, 0);

        if (LayoutSupport.isLayoutAsset(childElement.getAssetDTO())) {
            return pos;
        }

        AssetFormat typearea = AssetUtil.getAssetFormat(parentElement);
        if (typearea == null) {
            return pos;
        }

        int paging = parentElement.getPaging();
        // For example, a double-sided format with paging 4 uses the outside margin, while paging 5
        // or a single-sided format uses the inside margin.
        if ((typearea.isDoublesided() == true) && ((paging % 2) == 0)) {
            pos.x = typearea.getMarginOutsideMm(); // left page
        } else {
            pos.x = typearea.getMarginInsideMm();
        }

        // at top
        pos.y = typearea.getMarginTopMm();

        // If element is too large, it would be visible only partially therefore place it at left, top zero pos
        if (pos.x + childElement.getWidthMm() > parentElement.getWidthMm()) {
            pos.x = 0; // left
        }
        if (pos.y + childElement.getHeightMm() > parentElement.getHeightMm()) {
            pos.y = 0; // top
        }
        return pos;
    }

    /**
     * Rounds to two decimal places and returns a float; for example 12.3456 becomes 1234.56,
     * rounds to 1235 and gives 12.35.
     */
    public static final float roundMm(double mm) {
        return Math.round(mm * 100) / 100.0f;
    }

    /**
     * Draws the type-area rectangle, then one gutter strip between each pair of columns and each
     * pair of rows, converting millimetres to pixels with scaleMm2px plus the pixel offsets. A
     * null isRightSide is treated as a right page using the inside margin, and a left page uses
     * the outside margin. The graphics colour is restored afterwards.
     */
    public static void paintAssetFormatGuides(Graphics2D g2, AssetFormat ta, double scaleMm2px,
                    Color color, Boolean isRightSide, boolean isPrintMode, int xOffsetPx, int yOffsetPx) {
        Color orgColor = g2.getColor();
        g2.setColor(color);

        double scale = scaleMm2px;
        double leftMargin;

        if ( isRightSide == null || isRightSide ) {
            leftMargin = ta.getMarginInsideMm();
        } else {
            leftMargin = ta.getMarginOutsideMm();
        }
        // typearea
        PlanningUtil.drawRect(g2, xOffsetPx + (leftMargin * scale), yOffsetPx + (ta
                        .getMarginTopMm() * scale), (ta.getWidth() * scale) - 1, (ta.getHeight() * scale)
                        - 2, isPrintMode);

        // columns
        for (int ii = 1; ii < ta.getColumnCount(); ii++) {
            PlanningUtil.drawRect(g2, xOffsetPx
                            + ((leftMargin + (ii * (ta.getColumnWidthMm() + ta.getColumnGutterMm())) - ta
                                            .getColumnGutterMm()) * scale) - 1,
                            yOffsetPx + (ta.getMarginTopMm() * scale), (ta.getColumnGutterMm() * scale)
                                            + 1, (ta.getHeight() * scale) - 2, isPrintMode);
        }

        // rows
        for (int ii = 1; ii < ta.getRowCount(); ii++) {
            PlanningUtil.drawRect(g2,
                            xOffsetPx + (leftMargin * scale),
                            yOffsetPx
                                            + ((ta.getMarginTopMm() + (ii * (ta.getRowHeightMm() + ta
                                                            .getRowGutterMm())) - ta.getRowGutterMm()) * scale)
                                            - 1, (ta.getWidth() * scale) - 1,
                            (ta.getRowGutterMm() * scale) + 1, isPrintMode);
        }
        g2.setColor(orgColor);
    }


    /**
     * In print mode, draws a double-precision rectangle with the session's default print stroke
     * and restores the previous stroke. On screen, it rounds each value to whole pixels and uses
     * the current stroke.
     */
    public static void drawRect(Graphics2D g, double x, double y, double width, double height,
                    boolean isPrintMode) {
        if (isPrintMode) {
            Stroke s = g.getStroke();
            g.setStroke(ApplicationSession.getDefaultPrintLineStroke());
            Rectangle2D.Double r = new Rectangle2D.Double(x, y, width, height);
            g.draw(r);
            g.setStroke(s);
        } else {
            g.drawRect((int)Math.round(x), (int)Math.round(y), (int)Math.round(width),
                            (int)Math.round(height));
        }
    }

    /**
     * Returns the lower-case name of the asset's type definition, or "asset" if none is found.
     */
    public static String getAssetTypeAsLowerCaseString(Asset asset, ApplicationSession appSession) {
        String def = "asset";
        if (asset == null) {
            return def;
        }
        // The typedef is looked up in the session's cached tables by the asset's type, and its
        // name is taken for the typedef's own asset type.
        AssetTypedef typeDef = appSession.getCachedTables().getEntry(AssetTypedef.newPk(asset.getType()));
        if (typeDef != null) {
            return typeDef.getName(typeDef.getAssetType()).toLowerCase();
        } else {
            return def;
        }
    }

    /**
     * A null relation gives an empty string; otherwise the print region passes through
     * TypeConversion.toString with an empty-string fallback.
     */
    public static String getPrintRegionVarValueFromElemRel(AssetElementRel<?> elemRel) {
        if (elemRel == null) {
            return "";
        } else {
            return TypeConversion.toString(elemRel.getPrintRegion(), "");
        }
    }

    /**
     * A null or whitespace-only region counts as absent. The relation itself must be non-null
     * here, unlike in getPrintRegionVarValueFromElemRel.
     */
    public static boolean isPrintRegionExist(AssetElementRel<?> elemRel) {
        String region = elemRel.getPrintRegion();
        if ((region==null) || ("".equals(region.trim()))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Scans the target child elements in sequence order and returns true at the first parent
     * element relation that has a non-blank print region.
     */
    public static boolean isPrintRegionVariantExist(final Asset asset) {

        Iterable<AssetElement> existedTargetElems = asset.struct().getTargetChildSequenceIter();

        for (AssetElement elem : existedTargetElems) {
            for (ParentAssetElementRel parentElemRel: elem.struct().getParentAssetElementRelIter()) {
                if (isPrintRegionExist((AssetElementRel<?>) parentElemRel)) {
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Builds a display name from a dotted key. Each non-"root" token is looked up by its
     * cumulative path, such as "root.de." and then "root.de.dach.", falling back to the raw token,
     * and the first character is upper-cased. For example, a map entry "root.de." to "germany"
     * turns "root.de.dach" into "Germany, Dach". Paths always start with "root.", so "de.dach"
     * gives the same lookups.
     */
    public static String createDisplayName(final String valueKey, final Map<String, String> mapKeyToName) {
        if (valueKey == null || valueKey.trim().length() == 0) {
            return "";
        }

        StringBuilder buf = new StringBuilder(valueKey.length());
        // "root.de.dach" ==> "De, Dach"

        StringTokenizer tokenizer = new StringTokenizer(valueKey, ".");
        String prefixPath = "root.";
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if ("root".equals(token)) {
                continue;
            }
            prefixPath += token;
            prefixPath += ".";
            String name = mapKeyToName.get(prefixPath);
            name = (name == null)? token : name;

            char first = name.charAt(0);
            buf.append(Character.toUpperCase(first));
            if (name.length() > 1) {
                buf.append(name.substring(1));
            }
            // append ',' if necessary
            if (tokenizer.hasMoreTokens()) {
                buf.append(',').append(' ');
            }
        }
        return buf.toString();
    }

    /**
     * A null key or exactly "Original" returns false before any features are read. Otherwise each
     * string value under the print-region feature is compared for exact equality. The element must
     * be non-null.
     */
    public static boolean isRegionExistOnAssetElement(final AssetElement elem, final String regionalValueKey) {

        if ((regionalValueKey == null) || ("Original".equals(regionalValueKey))) {
            return  false;
        }

        for (Object val : elem.struct().getFeatureValues(PRINT_REGION_FEATURE_KEY,
                        FeatureBase.FeatureValueType.STRING)) {
            String valuePrintRegion = TypeConversion.toString(val);
            if (regionalValueKey.equals(valuePrintRegion)) {
                return true;
            }
        }
        return false;

    }

    /**
     * A null element gives false; otherwise true when the element holds at least one string value
     * under the print-region feature.
     */
    public static boolean isRegionExistOnAssetElement(final AssetElement elem) {
        if (elem == null) {
            return false;
        }
        return elem
                        .struct()
                        .getFeatureValues(PRINT_REGION_FEATURE_KEY,
                                        FeatureBase.FeatureValueType.STRING).size() > 0;

    }
}
