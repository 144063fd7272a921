/*
 * Aligns the selected layout tiles vertically, either to a shared top edge or to a shared bottom
 * edge; each subclass picks the edge through mode(). The action is enabled only when more than one
 * tile is selected and the first one is not a page tile. When it runs, every selected tile is
 * grouped under the index of the page tile above it, and a right-side page is counted at the index
 * one lower. Within each group the extreme edges are found and each tile is moved vertically,
 * keeping its x, width and height. All moves go into shared changed sets, which are stored in one
 * call at the end.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.TileSelection;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.util.Pair;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract base class for aligning (modes: top and bottom) elements of a layout asset.
 *
 */
public abstract class AbstractAlignTilesUIAction extends PlanningUIAction {

    /**
     * Modes for aligning elements of a layout asset.
     *
     */
    protected enum Mode {
        TOP,
        BOTTOM,
    }


    /**
     * Standard constructor.
     *
     * @param  appSession  An {@link ApplicationSession} instance.
     * @param  window  An {@link AppWindow} instance.
     * @param  actionXml  An {@link AXml} instance.
     */
    public AbstractAlignTilesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
    }

    /**
     * Override to set the mode for aligning. Returns 'TOP' or 'BOTTOM'.
     *
     * @return  The mode for aligning.
     */
    abstract protected Mode mode();

    @Override
    public boolean calculateEnabledState() {
        PlanningModel planningModel = this.planningModelRef.getService();
        // Without a planning model service there is nothing to align, so the action stays
        // disabled.
        if (planningModel == null) {
            return false;
        }
        TileSelection tileSelection = planningModel.getTileSelection();

        // Only the first selected tile is tested for being a page tile; the other entries are not
        // checked here.
        boolean enabled = tileSelection != null &&
                          tileSelection.size() > 1 &&
                          !tileSelection.getTiles()[0].isPageTile();

        return enabled;
    }

    @Override
    public void planningUIActionPerformed(ActionEvent event, ActionStateListener stateListener)
    throws Exception {
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null) {
            return;
        }

        Tile[] tiles = this.getSelectedTiles();

        // The key is a page index after the right-side shift, and each pair holds the page tile
        // (first) and the selected tile (second).
        HashMap<Integer, List<Pair<Tile, Tile>>> indexDPageMap = new HashMap<>();

        for (Tile tile : tiles) {
            Tile pTile = tile.getParentTile();
            // A tile without a parent is skipped, and so is one whose page has a negative index.
            if (pTile != null) {
                // Walks up the parent chain until it reaches a page tile; the loop relies on such
                // an ancestor existing.
                while (!pTile.isPageTile()) {
                    pTile = pTile.getParentTile();
                }

                int pageIndex = pTile.getPageIndex();
                if (pageIndex >= 0) {
                    if (pTile.isRightSide()) {
                        // Example: tiles on a right-side page at index 5 land in group 4, the same
                        // group as tiles on a page at index 4 that is not right-side.
                        pageIndex--;
                    }
                    if (indexDPageMap.containsKey(pageIndex)) {
                        indexDPageMap.get(pageIndex).add(new Pair<>(pTile, tile));
                    } else {
                        List<Pair<Tile, Tile>> tileList = new ArrayList<>();
                        tileList.add(new Pair<>(pTile, tile));
                        indexDPageMap.put(pageIndex, tileList);
                    }
                }
            }
        }

        Set<Tile> changedTiles = new HashSet<>();
        Set<AssetRef> changedAssets = new HashSet<>();

        for (List<Pair<Tile, Tile>> tilesOnPages : indexDPageMap.values()) {
            // yMin is the smallest top offset in the group and yMax is the largest bottom edge,
            // that is, offset plus height.
            double yMin = Double.MAX_VALUE;
            double yMax = Double.MIN_VALUE;
            for (Pair<Tile, Tile> tilePair : tilesOnPages) {
                Tile tile = tilePair.second;
                yMin = Math.min(yMin, tile.getElementYOffset());
                yMax = Math.max(yMax, tile.getElementYOffset() + tile.getElementHeight());
            }

            for (Pair<Tile, Tile> tilePair : tilesOnPages) {
                Tile tile = tilePair.second;
                Tile pTile = tilePair.first;

                // Example: tiles at y 10 (height 20) and y 40 (height 5). TOP moves both to y 10.
                // BOTTOM gives yMax 45, so they move to y 25 and y 40.
                double yOffset = Mode.TOP.equals(mode()) ? yMin : yMax - tile.getElementHeight();

                Rectangle2D moveRect = new Rectangle2D.Double(tile.getElementXOffset(),
                        yOffset,
                        tile.getElementWidth(),
                        tile.getElementHeight());
                // The move is not saved here; it only adds entries to changedTiles and
                // changedAssets for the store call below.
                planningModel.moveTileToWithoutSave(pTile, tile, moveRect, changedTiles, changedAssets);
            }
        }
        // One store covers the moves from every page group.
        planningModel.storeTileChanges(changedTiles, changedAssets, stateListener);
    }

    /**
     * Returns an empty array when the model is missing or the selection has no tile array.
     */
    public Tile[] getSelectedTiles() {
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null) {
            return new Tile[0];
        }
        TileSelection tileSelection = planningModel.getTileSelection();
        if (tileSelection.getTiles() != null) {
            return tileSelection.getTiles();
        } else {
            return new Tile[0];
        }
    }


    @Override
    protected boolean performReload() {
        return false;
    }

}
