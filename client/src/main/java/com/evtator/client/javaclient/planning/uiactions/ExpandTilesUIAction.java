/*
 * Supplies the page-relative vertical bounds for distributing tiles, in millimetres, from the
 * asset format of each tile's element. The bounds run from the top margin to the paper height
 * minus the bottom margin; the distribution itself is inherited.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.support.xml.AXml;

import java.util.List;

/**
 * Action that distributes tiles vertically on page.
 */
public class ExpandTilesUIAction extends AbstractDistributeTilesUIAction {

  public ExpandTilesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }

  @Override
  protected double getMinYForPage(Tile pTile, List<Tile> tilesOnPage) {
    // With no asset format the page is treated as starting at zero, and a warning names the
    // element.
    AssetFormat assetFormat = AssetUtil.getAssetFormat(pTile.getElement());
    if (assetFormat == null) {
      logger.warning("Expand tiles: no asset format at " + pTile.getElement());
      return 0d;
    }
    double minY = assetFormat.getMarginTopMm();
    return minY;
  }

  @Override
  protected double getMaxYForPage(Tile pTile, List<Tile> tilesOnPage) {
    AssetFormat assetFormat = AssetUtil.getAssetFormat(pTile.getElement());
    if (assetFormat == null) {
      logger.warning("Expand tiles: no asset format at " + pTile.getElement());
      // Without a format the tile's element height serves as the lower bound, so the range becomes
      // 0 up to that height.
      return pTile.getElementHeight();
    }
    // For example, 297 mm paper with a 20 mm bottom margin gives a usable bottom edge at 277 mm.
    double maxY = assetFormat.getPaperHeightMm() - assetFormat.getMarginBottomMm();
    return maxY;
  }
}
