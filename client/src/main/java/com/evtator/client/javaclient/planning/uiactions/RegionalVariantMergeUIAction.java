package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Class to perform regional variant merge.
 */
public class RegionalVariantMergeUIAction extends RegionalVariantAppendBeforeUIAction
{
    /**
     * Constructor.
     * 
     * @param appSession the app session.
     * @param window the app window.
     * @param actionXml the action xml.
     * 
     */
    public RegionalVariantMergeUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    /**
     * @see com.evtator.client.javaclient.planning.uiactions.RegionalVariantAppendBeforeUIAction#planningUIActionPerformed(java.awt.event.ActionEvent,
     *      com.evtator.client.support.action.ActionStateListener)
     */
    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener actionStateListener) throws Exception
    {
        logger.finer(getClass().getName() + ".uiActionPerformed '': " + e);
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null)
            return;

        // Nothing is merged unless at least one tile is selected.
        Tile[] tiles = tileSelection.getTiles();
        if (tiles == null || tiles.length == 0)
            return;

        // calculate tiles to perform COMBINE action, against right and left Tiles

        // get adjacent left tile
        Tile adjacentLeftTile = getAdjacentTile(tiles, planningModel, RegionalVariantAppendAfterUIAction.DirectionOfAppend.Left);
        if (adjacentLeftTile == null)
            return;
        if (adjacentLeftTile.getElement() == null)
            return;
        // The regions come from the left neighbour only; the same set is used to build both ranges
        // and to edit the variants.
        Set<String> adjacentRegionSet = getRegionsForTile(adjacentLeftTile);
        // get all elements form adjacent left tile
        List<Tile> elemRangeLeft = buildTileRangeToLeft(adjacentLeftTile, planningModel, adjacentRegionSet);

        // get adjacent right tile
        Tile adjacentRightTile = getAdjacentTile(tiles, planningModel, RegionalVariantAppendAfterUIAction.DirectionOfAppend.Right);
        // A merge needs neighbours on both sides; if either is missing or has no element, the
        // action does nothing.
        if (adjacentRightTile == null)
            return;
        if (adjacentRightTile.getElement() == null)
            return;
        // get all elements form adjacent right tile

        List<Tile> elemRangeRight = buildTileRangeToLeft(adjacentRightTile, planningModel, adjacentRegionSet);
        // add all elements from left and right to one list
        elemRangeLeft.addAll(elemRangeRight);
    

        // perform editing
        editRegionalVariants(elemRangeLeft.toArray(new Tile[elemRangeLeft.size()]), planningModel, tiles, adjacentRegionSet);
    }

    /**
     * @see com.evtator.client.javaclient.planning.uiactions.RegionalVariantAppendBeforeUIAction#calculateEnabledState()
     */
    @SuppressWarnings({"unused", "deprecation"})
    @Override
    public boolean calculateEnabledState()
    {
        PlanningModel planningModel = planningModelRef.getService();

        // Guards are checked before the selection so a missing model or an offline session
        // disables the action without reading tiles.
        boolean retVal = appSession.isOnline() && planningModel != null && !planningModel.isReadOnlyPlanning()
                && planningModel.hasPermissionPlanningElement() && planningModel.isTargetPlanning()
                && !planningModel.isUpdateInProgess();

        if (!retVal)
            return false;

        assert planningModel != null;
        Tile[] tiles = tileSelection != null ? tileSelection.getTiles() : null;
        if (tiles == null || tiles.length == 0)
            return false;
        
        // check and collect regions from left side tile

        Set<String> regionSetFromLeft = new HashSet<String>();
        // Each side fills its own set, so the two neighbours' regions can be compared afterwards.
        if (!checkStateForSelectedTiles(tiles, planningModel, RegionalVariantAppendAfterUIAction.DirectionOfAppend.Left, regionSetFromLeft))
            return false;

        // check and collect regions from right side tile

        Set<String> regionSetFromRight = new HashSet<String>();
         if (!checkStateForSelectedTiles(tiles, planningModel, RegionalVariantAppendAfterUIAction.DirectionOfAppend.Right, regionSetFromRight))
            return false;
        
        // compare sets regions from left and right:
        
        /**
         * Set of regions can have differences to display needed Separate button before.
         */
        return regionSetFromLeft.size() > 0 && regionSetFromRight.size() > 0 && regionSetFromLeft.equals(regionSetFromRight);
    }
    
    /**
     * Performs check of all predcondition for selected tile
     * @param selectedTiles set of selected tile
     * @param planningModel
     * @param direction
     * @param adjacentRegionSet
     * @return false if failed
     */
    @SuppressWarnings("deprecation")
    protected boolean checkStateForSelectedTiles(Tile[] selectedTiles, PlanningModel planningModel,
            RegionalVariantAppendAfterUIAction.DirectionOfAppend direction, Set<String> adjacentRegionSet)
    {
       
        // One disabled tile disables the whole check.
        for(Tile tile: selectedTiles)
        {
            if (!isEnabled(tile))
                return false;
        }
        
        // sort to Paging
        selectedTiles = sortToPaging(selectedTiles);
        // get element of First or last tile
        Tile borderTile = direction == RegionalVariantAppendAfterUIAction.DirectionOfAppend.Left ? selectedTiles[0] : selectedTiles[selectedTiles.length - 1];
        if (borderTile == null)
            return false;
        // get element of the border tile
        AssetElement borderElem = borderTile.getElement();
        if (borderElem == null)
            return false;

        // calculate paging to find border element
        int borderPaging;
        if (direction == RegionalVariantAppendAfterUIAction.DirectionOfAppend.Left)
        {
            // for left it is first tile, find tile on left side
            borderPaging = borderElem.getPaging();
            // Paging 1 has no page before it. Otherwise the left neighbour is one lower, so paging
            // 5 looks at 4 and the right side of 5 looks at 6.
            if (borderPaging <= 1)
                return false;
            borderPaging--;
        }
        else
        {
            // for right it is last tile, find tile on right side
            borderPaging = borderElem.getPaging() + 1;
        }

        // find adjacent tile at the calculated paging
        Tile adjacentTile = findAdjacentTile(planningModel, borderPaging);
        if (adjacentTile == null)
            return false;

        // check for regional-variant features
        if (!isRegionalVariantFeatureExist(adjacentTile))
            return false;

        collectRegionsForTile(adjacentTile, adjacentRegionSet);
        return true;
    }
    
    /**
     * Adds every evtator:print-region value of the tile's element as a string. Duplicates
     * collapse in the set, and a tile without an element leaves the set unchanged.
     */
    private void collectRegionsForTile(Tile tile, Set<String> adjacentRegionSet)
    {
        // sanity check
        if (tile.getElement() == null)
            return;   
        
                        
        List<Object> objValues = tile.getElement().struct().getFeatureValues("evtator:print-region",
                FeatureBase.FeatureValueType.STRING);
       
        for (Object obj : objValues)
            adjacentRegionSet.add(TypeConversion.toString(obj));
    }
    
}
