package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.flatplan.PageNumberFormatter;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegionalVariantAppendAfterUIAction extends RegionalVariantEditUIAction
{
    /**
     * Left looks for the page before the first selected page; Right looks for the page after the
     * last one.
     */
    protected enum DirectionOfAppend
    {
        Left,
        Right
    }

    /**
     * @param appSession the session
     * @param window the window
     * @param actionXml the action info
     */
    public RegionalVariantAppendAfterUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public void planningUIActionPerformed(ActionEvent event, ActionStateListener stateListener) throws Exception
    {
        logger.finer(getClass().getName() + ".uiActionPerformed '" + "': " + event);
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null)
            return;

        Tile[] tiles = tileSelection.getTiles();
        if (tiles == null || tiles.length == 0)
            return;

        // Appending after a region range means the range lies to the left of the selection, which
        // is why Left is used here.
        Tile adjacentTile = getAdjacentTile(tiles, planningModel, DirectionOfAppend.Left);
        if (adjacentTile == null)
            return;

        if (adjacentTile.getElement() == null) // adjacent tile empty e.g.
            return;

        Set<String> adjacentRegionSet = getRegionsForTile(adjacentTile);
        List<Tile> elemRangeLeft = buildTileRangeToLeft(adjacentTile, planningModel, adjacentRegionSet);

        // The range passed here runs in ascending paging order and ends with the tile next to the
        // selection.
        editRegionalVariants(elemRangeLeft.toArray(new Tile[elemRangeLeft.size()]), planningModel, tiles, adjacentRegionSet);
    }

    /**
     * Calculate the button enabled state for the action.
     *
     * @return true if the action is in enabled state.
     */
    @Override
    public boolean calculateEnabledState()
    {
        PlanningModel planningModel = planningModelRef.getService();
        boolean retVal = appSession.isOnline()
            && planningModel != null
            && !planningModel.isReadOnlyPlanning()
            && planningModel.hasPermissionPlanningElement()
            && planningModel.isTargetPlanning()
            // not while the planning is being updated
            && !planningModel.isUpdateInProgess();

        if (!retVal)
            return false;

        // Reached only when planningModel is non-null, because of the check above.
        assert planningModel != null;

        Tile[] tiles = tileSelection != null ? tileSelection.getTiles() : null;
        if (tiles == null || tiles.length == 0)
            return false;

        return checkStateForSelectedTiles(tiles, planningModel, DirectionOfAppend.Left);
    }

    /**
     * Sort incoming tiles to ascending order, order by paging (page number)
     * @param selectedTiles - tiles that need to be sorted
     * @return - ascending sorted tiles
     */
    protected Tile[] sortToPaging(Tile[] selectedTiles)
    {
        Arrays.sort( selectedTiles, new Comparator<Tile>() {
            @Override
            public int compare( Tile t1, Tile t2 ) {
                if (t1 == null || t1.getElement() == null)
                    return -1;
                if (t2 == null || t2.getElement() == null)
                    return 1;
                // Never returns 0, so equal pagings do not compare as equal, and tiles without an
                // element are always moved to the front whichever side they are on.
                return t1.getElement().getPaging() >= t2.getElement().getPaging() ? 1 : -1;
            } } );
        return selectedTiles;
    }

    /**
     * Checks whether all selected tiles are enabled and whether the tile adjacent to the selection
     * (before the first selected tile for Left, after the last one for Right) exists and has a regional variant feature.
     * @param selectedTiles selected tiles by user action
     * @param planningModel - current planning model
     * @param direction - side of the selection on which the adjacent tile is searched
     * @return true if it's possible to use regional variant
     */
    protected boolean checkStateForSelectedTiles(Tile[] selectedTiles, PlanningModel planningModel, DirectionOfAppend direction)
    {
        for (Tile tile : selectedTiles)
        {
            if (!isEnabled(tile))
                return false;
        }
        // Sorts the caller's array in place, so the tile selection array itself is reordered.
        selectedTiles = sortToPaging(selectedTiles);

        Tile borderTile = direction == DirectionOfAppend.Left ? selectedTiles[0] : selectedTiles[selectedTiles.length-1];
        if (borderTile == null)
            return false;

        AssetElement borderElem = borderTile.getElement();
        if (borderElem == null)
            return false;

        int borderPaging;
        if (direction == DirectionOfAppend.Left)
        {
            borderPaging = borderElem.getPaging();
            // Page 1 has no page before it, so a selection starting at paging 1 or less cannot
            // append after anything.
            if (borderPaging <= 1)
                return false;
            borderPaging--;
        }
        else
        {
            // There is no upper bound here; a paging past the last page simply finds no tile and
            // yields false.
            borderPaging = borderElem.getPaging() + 1;
        }

        Tile adjacentTile = findAdjacentTile(planningModel, borderPaging);
        if (adjacentTile == null)
            return false;

        return isRegionalVariantFeatureExist(adjacentTile);
    }

    /**
     * Get the tile before the first selected tile for DirectionOfAppend.Left, or the tile after the last selected tile
     * for DirectionOfAppend.Right.
     * @param selectedTiles - tiles selected by user action
     * @param planningModel - current planing model
     * @param direction - side of the selection on which the adjacent tile is searched
     * @return adjacent tile, or null if there is none
     */
    protected Tile getAdjacentTile(Tile[] selectedTiles, PlanningModel planningModel, DirectionOfAppend direction)
    {
        Tile borderTile = direction == DirectionOfAppend.Left ? selectedTiles[0] : selectedTiles[selectedTiles.length-1];
        if (borderTile == null)
            return null;

        AssetElement borderElem = borderTile.getElement();
        if (borderElem == null)
            return null;

        int borderPaging;
        if (direction == DirectionOfAppend.Left)
        {
            borderPaging = borderElem.getPaging();
            if (borderPaging <= 1)
                return null;
            borderPaging--;
        }
        else
        {
            borderPaging = borderElem.getPaging() + 1;
        }

        return findAdjacentTile(planningModel, borderPaging);
    }

    /**
     * Builds the range of tiles ending with the given tile and extending to the left as long as the tiles
     * have the same region set.
     * @param mostRightTile - tile bordering the selected tiles
     * @param planningModel - current planningModel
     * @param mostRightTileRegionSet - region set of mostRightTile
     * @return ordered in ascending tile elements range
     */
    protected List<Tile> buildTileRangeToLeft(Tile mostRightTile, PlanningModel planningModel, Set<String> mostRightTileRegionSet)
    {
        // AssetElement - fill region feature checked by block above
        int leftPaging = mostRightTile.getElement().getPaging() - 1;
        List<Tile> elemRangeLeft = new ArrayList<Tile>();
        elemRangeLeft.add(mostRightTile);
        boolean continueRange = true;

        while (leftPaging > 0 && continueRange)
        {
            Tile nextTileToLeft = findAdjacentTile(planningModel, leftPaging);
            leftPaging--;
            if (nextTileToLeft != null) // found tile "to the left"
            {
                Set<String> regionSet = getRegionsForTile(nextTileToLeft);
                // The region sets must match exactly; a subset or superset ends the range.
                if (regionSet.equals(mostRightTileRegionSet))
                    elemRangeLeft.add(0, nextTileToLeft);
                else // different region - range ends
                    continueRange = false;
            }
            else // no tile to the left of current
            {
                continueRange = false;
            }
        }
        return elemRangeLeft;
    }

    @Override
    protected XMLDialogDescription createXMLDialogDescription(AXml[] regionXmls)
    {
        return createXMLDialogDescription(regionXmls, "dialog-planning-append-reg-split-page", "planning-region-var-edit");
    }

    @Override
    protected AXml prepareXmlForDialog(Tile[] parentTargetTiles, Tile[] appendTiles, PlanningModel planningModel)
    {
        // Collected in a set, so each region key appears only once in the dialog, and order
        // follows the set's iteration order.
        Set<String> regionKiesSet = new HashSet<String>();
        for (Tile tile : parentTargetTiles)
        {
            AssetElement element = tile.getElement();
            if (element != null)
            {
                for (Object val : element.struct().getFeatureValues("evtator:print-region", FeatureBase.FeatureValueType.STRING))
                {
                    String valuePrintRegion = TypeConversion.toString(val);
                    if (valuePrintRegion != null)
                        regionKiesSet.add(valuePrintRegion);
                }
            }
        }

        AXml regionsXml = AXml.createElement("regions");
        regionsXml.setAttr("pageinfo", preparePageNumbersInfo(mergeTiles(parentTargetTiles, appendTiles)));
        regionsXml.setAttr("appendinfo", prepareAppendInfo(appendTiles));

        for (String entry : regionKiesSet)
        {
            AXml entryRegionXml = AXml.createElement("region");

            AXml regionFeatureXml = AXml.createElement("region_feature");
            regionFeatureXml.appendAttribute("value_name", PlanningUtil.createDisplayName(entry, mapKeyToName));
            regionFeatureXml.appendAttribute("value_key", entry);

            entryRegionXml.appendChild(regionFeatureXml);
            regionsXml.appendChild(entryRegionXml);
        }
        return regionsXml;
    }

    /**
     * Building header about the pages that can be added.
     * @param appendTiles - appended tiles
     * @return info string
     */
    protected String prepareAppendInfo(Tile[] appendTiles)
    {
        if (appendTiles == null || appendTiles.length == 0)
            return "";
        StringBuilder buf = new StringBuilder();
        // 10004 is the Unicode code point of the check mark character.
        char checkMark = 10004;

        // no intervals
        if (appendTiles.length == 1)
        {
            AssetElement element = appendTiles[0].getElement();
            if (element == null)
                return "";

            buf.append(checkMark).append("  ").
                append(appSession.getLocalizedString("page", new Object[0])).append(' ');
            buf.append(PageNumberFormatter.formatPageNumber(element.getPaging(), element.getPagingFormat())).
                append(' ').append(appSession.getLocalizedString("page-can-be-added", new Object[0]));
            return  buf.toString();
        }

        buf.append(checkMark).append("  ").
            append(appSession.getLocalizedString("pages", new Object[0])).append(' ');

        List<PageInterval> intervals = calculatePageIntervals(appendTiles);
        int i = 0;
        // The index of the last interval, used so no separator follows it.
        int length = intervals.size() - 1;
        for (PageInterval interval : intervals)
        {
            buf.append(interval.getFormatNumberBounds());

            if (i < length)
                buf.append(',').append(' ');

            i++;
        }
        buf.append(' ').append(appSession.getLocalizedString("pages-can-be-added", new Object[0]));
        return buf.toString();
    }

    /**
     * Get the page tile of the root issue with the given paging number.
     * @param planningModel - current planningModel
     * @param borderingPaging - paging number of the searched tile
     * @return the tile, or null if there is none
     */
    protected Tile findAdjacentTile(PlanningModel planningModel, int borderingPaging)
    {
        // only tiles of the root issue
        long issueId = planningModel.getRootAssetRef().getId();

        Tile[] pageTiles = planningModel.getPageTiles();
        for (Tile pageTile : pageTiles)
        {
            if (pageTile != null && pageTile.getAsset().getId() == issueId && pageTile.getElement() != null
                && pageTile.getElement().getPaging() == borderingPaging)
                return pageTile;
        }
        return null;
    }

    protected Set<String> getRegionsForTile(Tile tile)
    {
        Set<String> regionSet = new HashSet<String>();
        if (tile.getElement() == null)
            return regionSet;

        // Values are converted as they are, so unlike the combo box an empty string counts as a
        // region here and affects set equality.
        List<Object> objValues = tile.getElement().struct().getFeatureValues("evtator:print-region", FeatureBase.FeatureValueType.STRING);
        for (Object obj : objValues)
            regionSet.add(TypeConversion.toString(obj));

        return regionSet;
    }
}
