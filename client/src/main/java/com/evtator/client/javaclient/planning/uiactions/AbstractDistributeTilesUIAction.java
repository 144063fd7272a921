/*
 * Spreads the selected tiles vertically on each page so that the gaps between tiles stacked in the
 * same column even out. Tiles are grouped by their page tile, and subclasses supply the lower and
 * upper y bounds for each page. For each page, a directed graph links horizontally overlapping
 * tiles from upper to lower, and constraint propagation pushes every tile below the tiles above
 * it. Tiles in the middle of the graph, along with neighbours that share their top or bottom edge,
 * are then moved one at a time toward the midpoint of their gaps until no imbalance exceeds a
 * threshold. The moves from all pages go into shared changed sets that are stored once at the end.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningException;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.TileSelection;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.graph.DirectedGraph;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDistributeTilesUIAction extends PlanningUIAction {

    public AbstractDistributeTilesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState() {
        PlanningModel planningModel = this.planningModelRef.getService();
        if (planningModel == null) {
            return false;
        }
        TileSelection tileSelection = planningModel.getTileSelection();

        // This uses the same rule as the align action: more than one selected tile, and the first
        // one is not a page tile.
        boolean enabled = tileSelection != null &&
                          tileSelection.size() > 1 &&
                          !tileSelection.getTiles()[0].isPageTile();

        return enabled;
    }

    /**
     * The minimum is the starting y for every tile on the page; the maximum is where the bottom
     * edge of the graph's maximal, non-minimal tiles is placed.
     */
    protected abstract double getMinYForPage(Tile page, List<Tile> tiles);
    protected abstract double getMaxYForPage(Tile page, List<Tile> tiles);

    @Override
    public void planningUIActionPerformed(ActionEvent event, ActionStateListener stateListener)
    throws Exception {
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null) {
            return;
        }

        Tile[] tiles = this.getSelectedTiles();
        logger.info("Distribute tiles (" + this.getClass() + "): " + Arrays.toString(tiles));

        // Maps each page tile to its selected tiles. A null tile, a page tile or a tile without a
        // parent is logged and skipped.
        HashMap<Tile, List<Tile>> pageMap = new HashMap<>();
        for (Tile tile : tiles) {
            if (tile == null) {
                logger.severe("Unexpected 'null' tile in tile selection!");
                continue;
            }
            if (tile.isPageTile()) {
                logger.severe("Unexpected page tile " + tile + " in tile selection");
                continue;
            }
            if (tile.getParentTile() == null) {
                logger.severe("Tile without parent tile in tile selection: " + tile);
                continue;
            }
            Tile pTile = tile.getParentTile();
            while (!pTile.isPageTile()) {
                pTile = pTile.getParentTile();
            }

            if (pageMap.containsKey(pTile)) {
                pageMap.get(pTile).add(tile);
            } else {
                List<Tile> tileList = new ArrayList<>();
                tileList.add(tile);
                pageMap.put(pTile, tileList);
            }
        }

        Set<Tile> changedTiles = new HashSet<>();
        Set<AssetRef> changedAssets = new HashSet<>();

        for (Tile pTile : pageMap.keySet()) {
            distribute(pTile, pageMap, changedTiles, changedAssets);
        }

        planningModel.storeTileChanges(changedTiles, changedAssets, stateListener);
    }

    private void distribute(Tile pTile, HashMap<Tile, List<Tile>> pageMap, Set<Tile> changedTiles, Set<AssetRef> changedAssets) throws PlanningException {
        List<Tile> tilesOnPage = pageMap.get(pTile);
        double minY = getMinYForPage(pTile, tilesOnPage);
        double maxY = getMaxYForPage(pTile, tilesOnPage);

        // Each tile starts at minY and is raised by the constraints to the lowest y that clears
        // the tiles directly above it.
        final Map<Tile, Double> minMap = new HashMap<>();
        for (Tile t : tilesOnPage) {
            minMap.put(t, minY);
        }
        Set<LocalPropagationConstraint> minCS;

        DirectedGraph<Tile> graph = new DirectedGraph<Tile>();
        for (Tile t : tilesOnPage) {
            graph.addNode(t);
        }
        for (int i = 0; i < tilesOnPage.size(); i++) {
            Tile t1 = tilesOnPage.get(i);
            for (int j = i + 1; j < tilesOnPage.size(); j++) {
                Tile t2 = tilesOnPage.get(j);
                // Each edge points from the upper tile to the lower one. When two tiles have the
                // same y offset, the edge goes from the later tile in the list to the earlier one.
                if (tilesOverlapHorizontally(t1, t2)) {
                    if (t2.getElementYOffset() > t1.getElementYOffset()) {
                        graph.addEdge(t1, t2);
                    } else {
                        graph.addEdge(t2, t1);
                    }
                }
            }
        }
        // Transitive reduction drops edges implied by longer paths; for example, A→B→C removes
        // A→C, so each tile is only constrained and compared against its direct neighbours.
        graph.doTransitiveReduction();

        minCS = new HashSet<>();
        for (final Tile t1 : graph.getNodes()) {
            for (final Tile t2 : graph.getSuccessors(t1)) {
                // Each remaining edge yields one constraint: the successor's y must be at least
                // the predecessor's y plus its height. If it is not, the successor is raised and
                // the constraint reports that it was not yet satisfied.
                minCS.add(new LocalPropagationConstraint()
                {
                    @Override
                    public boolean solveLocally() {
                        // Example: t1 at y 0 with height 30 and t2 at y 0 give a minimum of 30, so
                        // t2 is raised to 30.
                        double minY = minMap.get(t1) + t1.getElementHeight();
                        if (minMap.get(t2) >= minY)
                        {
                            return true;
                        } else
                        {
                            minMap.put(t2, minY);
                            return false;
                        }
                    }
                });
            }
        }
        // Iterates over the constraints until a full pass finds that all of them hold.
        solve(minCS);

        Map<Tile, Double> yMap = new HashMap<>();  // Map tile -> y
        for (Tile t : tilesOnPage) {
            // Tiles that are maximal but not minimal have their bottom edge placed at maxY. Every
            // other tile, including one that is both maximal and minimal, keeps its propagated
            // minimum.
            if (graph.getMaximalNodes().contains(t) && !graph.getMinimalNodes().contains(t)) {
                yMap.put(t, maxY - t.getElementHeight());
            } else {
                yMap.put(t, minMap.get(t));
            }
        }

        List<Tile> sortedTiles = graph.sortTopological();
        Collections.reverse(sortedTiles);
        boolean done = false;
        // Each pass moves at most one tile and then restarts, so later gaps are measured from the
        // updated positions.
        while (!done) {
            done = true;
            for (Tile t : tilesOnPage) {
                // Only tiles that are neither maximal nor minimal are moved; the ends of each
                // chain stay fixed.
                if (!graph.isMaximalNode(t) && !graph.isMinimalNode(t)) {
                    List<Tile> topAlignNeighbors = topAlignNeighbors(t, graph);
                    List<Tile> bottomAlignNeighbors = bottomAlignNeighbors(t, graph);
                    // The gap above is the smallest gap to a predecessor of t or of a top-aligned
                    // neighbour. The gap below also takes in the successors of t, of the
                    // top-aligned neighbours and of the bottom-aligned neighbours.
                    DistEdge distAbove = minDist(distAbove(t, yMap, graph), distAbove(topAlignNeighbors, yMap, graph));
                    DistEdge distBelow = minDist(distBelow(t, yMap, graph), distBelow(topAlignNeighbors, yMap, graph));
                    distBelow = minDist(distBelow, distBelow(bottomAlignNeighbors, yMap, graph));
                    // A tile moves only when its gap below exceeds its gap above by more than this
                    // fixed threshold.
                    if (distBelow.dist - distAbove.dist > 0.1000000014901161193847656250) {
                        done = false;

                        double y1 = yMap.get(distAbove.bottomNode);
                        // y1 is the current y of t or of a top-aligned neighbour. Example: y1 100
                        // with a gap above of 10 and a gap below of 30 gives newY 110, which
                        // leaves 20 on each side.
                        double newY = y1 + (distBelow.dist - distAbove.dist) / 2.0;
                        yMap.put(t, newY);
                        for (Tile t2 : topAlignNeighbors) {
                            yMap.put(t2, newY);
                        }
                        for (Tile t2 : bottomAlignNeighbors) {
                            // Bottom-aligned neighbours are moved so their bottom edge stays level
                            // with t's.
                            yMap.put(t2, newY + t.getElementHeight() - t2.getElementHeight());
                        }
                        // Stops this pass after one move so the next pass rescans every tile with
                        // the new positions.
                        break;
                    }
                }
            }
        }

        PlanningModel planningModel = planningModelRef.getService();
        for (Tile t : tilesOnPage) {
            // Only the y position changes; x, width and height are taken from the tile as it is.
            Rectangle2D moveRect = new Rectangle2D.Double(t.getElementXOffset(),
                    yMap.get(t),
                    t.getElementWidth(),
                    t.getElementHeight());
            planningModel.moveTileToWithoutSave(pTile, t, moveRect, changedTiles, changedAssets);
        }
    }

    private boolean tilesOverlapHorizontally(Tile t1, Tile t2) {
        // Touching edges do not count as overlap: t1 at x 0 with width 10 and t2 at x 10 are
        // treated as separate.
        if (t2.getElementXOffset() >= t1.getElementXOffset() + t1.getElementWidth())
            return false;
        if (t1.getElementXOffset() >= t2.getElementXOffset() + t2.getElementWidth())
            return false;
        return true;
    }

    /**
     * Collects tiles that share a predecessor with t, have that predecessor as their only one, and
     * have at least one successor. These tiles are moved together with t to the same y.
     */
    private List<Tile> topAlignNeighbors(Tile t, DirectedGraph<Tile> graph) {
        List<Tile> topAlignTiles = new ArrayList<>();
        for (Tile t2 : graph.getPredecessors(t)) {
            for (Tile t3 : graph.getSuccessors(t2)) {
                if (t3 == t)
                    continue;
                if (graph.getPredecessors(t3).size() == 1 && graph.getSuccessors(t3).size() > 0) {
                    topAlignTiles.add(t3);
                }
            }
        }
        return topAlignTiles;
    }

    /**
     * Returns an empty list when t is top-aligned. Otherwise it collects tiles that share a
     * successor with t, have exactly one successor and at least one predecessor, and are not
     * top-aligned themselves.
     */
    private List<Tile> bottomAlignNeighbors(Tile t, DirectedGraph<Tile> graph) {
        if (isTopAligned(t, graph))
            return Collections.emptyList(); // a top-aligned tile gets no bottom-aligned neighbors

        List<Tile> bottomAlignTiles = new ArrayList<>();
        for (Tile t2 : graph.getSuccessors(t)) {
            for (Tile t3 : graph.getPredecessors(t2)) {
                if (t3 == t)
                    continue;
                if (graph.getSuccessors(t3).size() == 1 && graph.getPredecessors(t3).size() > 0 && !isTopAligned(t3, graph))
                    bottomAlignTiles.add(t3);
            }
        }
        return bottomAlignTiles;
    }

    /**
     * Returns true exactly when topAlignNeighbors would return a non-empty list for t.
     */
    private boolean isTopAligned(Tile t, DirectedGraph<Tile> graph) {
        for (Tile t2 : graph.getPredecessors(t)) {
            for (Tile t3 : graph.getSuccessors(t2)) {
                if (t3 == t)
                    continue;
                if (graph.getPredecessors(t3).size() == 1 && graph.getSuccessors(t3).size() > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Smallest gap between the top of t and the bottom edge of any predecessor. It can be negative
     * when tiles overlap, and it is null when t has no predecessors.
     */
    private DistEdge distAbove(Tile t, Map<Tile, Double> yMap, DirectedGraph<Tile> graph) {
        DistEdge result = null;
        for (Tile t2 : graph.getPredecessors(t)) {
            double d = yMap.get(t) - (yMap.get(t2) + t2.getElementHeight());

            if (result == null || d < result.dist)
            {
                result = new DistEdge(t2, t, d);
            }
        }
        return result;
    }

    /**
     * Returns the smallest gap among the given tiles, or null for an empty list.
     */
    private DistEdge distAbove(List<Tile> tiles, Map<Tile, Double> yMap, DirectedGraph<Tile> graph) {
        DistEdge result = null;
        for (Tile t : tiles) {
            DistEdge de = distAbove(t, yMap, graph);
            if (result == null || de.dist < result.dist)
                result = de;
        }
        return result;
    }

    /**
     * Either argument may be null. On a tie, de1 is returned.
     */
    private DistEdge minDist(DistEdge de1, DistEdge de2) {
        if (de1 == null)
            return de2;
            
        if (de2 == null)
            return de1;

        if (de2.dist < de1.dist)
            return de2;
        else
            return de1;
    }

    /**
     * Smallest gap between the bottom edge of t and the top of any successor. It is null when t
     * has no successors.
     */
    private DistEdge distBelow(Tile t, Map<Tile, Double> yMap, DirectedGraph<Tile> graph) {
        DistEdge result = null;
        for (Tile t2 : graph.getSuccessors(t)) {
            double d = yMap.get(t2) - (yMap.get(t) + t.getElementHeight());
            if (result == null || d < result.dist)
            {
                result = new DistEdge(t, t2, d);
            }
        }
        return result;
    }

    private DistEdge distBelow(List<Tile> tiles, Map<Tile, Double> yMap, DirectedGraph<Tile> graph) {
        DistEdge result = null;
        for (Tile t : tiles) {
            DistEdge de = distBelow(t, yMap, graph);
            if (result == null || de.dist < result.dist)
                result = de;
        }
        return result;
    }

    /**
     * Each sweep stops at the first unmet constraint, applies it again, requires it to hold
     * afterwards (otherwise it throws IllegalStateException), and then starts over from the
     * beginning.
     */
    private void solve(Set<LocalPropagationConstraint> cs) {
        boolean solved = false;
        while (!solved) {
            solved = true;
            Iterator iter = cs.iterator();
            while (iter.hasNext()) {
                LocalPropagationConstraint c = (LocalPropagationConstraint) iter.next();
                if (!c.solveLocally()) {
                    solved = false;
                    if (!c.solveLocally()) {
                        throw new IllegalStateException("Constraint implementation does not locally solve");
                    }
                    break;
                }
            }
        }
    }

    private Tile[] getSelectedTiles() {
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

    /**
     * solveLocally adjusts the shared state itself and returns true only if the constraint already
     * held before the call.
     */
    private static interface LocalPropagationConstraint {
        public abstract boolean solveLocally();
    }
    
    /**
     * Holds one measured gap. bottomNode is the lower tile of the pair, whose y is the base for a
     * move.
     */
    private static class DistEdge {
        public final Tile bottomNode;
        public final double dist;

        public DistEdge(Tile topNode, Tile bottomNode, double d) {
            this.bottomNode = bottomNode;
            this.dist = d;
        }
    }

    @Override
    protected boolean performReload() {
        return false;
    }
}
