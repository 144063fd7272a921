/*
 * Supplies the vertical bounds used by the inherited tile-distribution logic. These are the
 * smallest element Y offset and the largest element bottom (offset plus height) among the tiles on
 * a page; the single-tile parameter is not used.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.util.List;

public class DistributeTilesUIAction extends AbstractDistributeTilesUIAction {

    public DistributeTilesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    protected double getMinYForPage(Tile pTile, List<Tile> tilesOnPage) {
        // Starts at Double.MAX_VALUE so any tile lowers it; an empty list returns MAX_VALUE
        // unchanged.
        double minY = Double.MAX_VALUE;
        for (Tile t : tilesOnPage){
            minY = Math.min(minY, t.getElementYOffset());
        }
        return minY;
    }

    @Override
    protected double getMaxYForPage(Tile tile, List<Tile> tilesOnPage) {
        // Starting at 0 keeps the result non-negative; for example, tiles at offset 10 with height
        // 20 and offset 5 with height 40 give 45.
        double maxY = 0;
        for (Tile t : tilesOnPage){
            maxY = Math.max(maxY, t.getElementYOffset() + t.getElementHeight());
        }
        return maxY;
    }

}
