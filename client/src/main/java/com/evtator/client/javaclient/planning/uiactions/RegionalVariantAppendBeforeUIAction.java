package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RegionalVariantAppendBeforeUIAction extends RegionalVariantAppendAfterUIAction
{
    /**
     * @param appSession the session
     * @param window the window
     * @param actionXml the action info
     */
    public RegionalVariantAppendBeforeUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    /**
     * Checking the selected tiles to avoid enabling for the last page because for it we can't
     * use RegionVariant add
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

        return checkStateForSelectedTiles(tiles, planningModel, DirectionOfAppend.Right);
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

        // Appending before a region range means the range lies to the right of the selection, so
        // Right is used.
        Tile adjacentTile = getAdjacentTile(tiles, planningModel, DirectionOfAppend.Right);

        if (adjacentTile == null)
            return;

        if (adjacentTile.getElement() == null) // adjacent tile empty e.g.
            return;

        Set<String> adjacentRegionSet = getRegionsForTile(adjacentTile);
        // Calls the override below, which despite its inherited name builds the range to the
        // right.
        List<Tile> elemRangeRight = buildTileRangeToLeft(adjacentTile, planningModel, adjacentRegionSet);

        editRegionalVariants(elemRangeRight.toArray(new Tile[elemRangeRight.size()]), planningModel, tiles, adjacentRegionSet);
    }

    /**
     * Builds the range of tiles starting with the given tile and extending to the right as long as the tiles
     * have the same region set.
     */
    @Override
    protected List<Tile> buildTileRangeToLeft(Tile firstTileInRange, PlanningModel planningModel, Set<String> firstTileRegionSet)
    {
        // AssetElement - fill region feature checked by block above
        int rightPaging = firstTileInRange.getElement().getPaging() + 1;
        List<Tile> elemRangeRight = new ArrayList<Tile>();
        elemRangeRight.add(firstTileInRange);
        boolean continueRange = true;

        Tile[] pageTiles = planningModel.getPageTiles();

        // maxPaging - highest paging (page number) of all page tiles
        int maxPaging = rightPaging;
        for (Tile tile : pageTiles)
            if (tile.getElement() != null)
                maxPaging = Math.max(maxPaging, tile.getElement().getPaging());

        while (rightPaging <= maxPaging && continueRange)
        {
            Tile nextTileToRight = findAdjacentTile(planningModel, rightPaging);
            rightPaging++;
            if (nextTileToRight != null) // found tile "to the right"
            {
                Set<String> regionSet = getRegionsForTile(nextTileToRight);
                // The region sets must match exactly; the first page with a different set or a gap
                // in paging ends the range.
                if (regionSet.equals(firstTileRegionSet))
                    elemRangeRight.add(nextTileToRight);
                else // different region - range ends
                    continueRange = false;
            }
            else // no tile to the right of current
                continueRange = false;
        }
        return elemRangeRight;
    }

}
