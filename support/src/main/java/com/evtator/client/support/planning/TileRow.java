package com.evtator.client.support.planning;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * In PlanningCanvas row is sequence of tiles (representing an directly placed element 
 * and its child elements). The tile with the index 0 is placed at the left of the row.
 */
public class TileRow {

    private PageTile[] tiles;
    private PlanningCanvas planningCanvas;
    private int rowHeight;

    public TileRow(PageTile[] tiles, PlanningCanvas planningCanvas, int ypos) {
        this.tiles = tiles;
        this.planningCanvas = planningCanvas;
        if (tiles != null) {
            for (int i=0;  i < tiles.length;  i++) {
                // Each tile learns whether it is at the left or right end so it can draw its edges
                // accordingly.
                tiles[i].setIsFirstInRow(i == 0);
                tiles[i].setIsLastInRow(i == tiles.length-1);
            }
        }
        int tileHeight = getRowHeight();
        int tileWidth = planningCanvas.getTileWidth();
        for (int ii=0; tiles != null && ii < tiles.length;  ii++) {
            // Tiles are laid out left to right at equal width from the canvas left inset; with
            // width 100 and inset 10, tile 2 starts at x 210.
            int xx = ii * tileWidth + planningCanvas.getInsets().left;
            tiles[ii].setOuterBoundsAndInitSubTiles(new Rectangle(xx, ypos, tileWidth, tileHeight));
        }
    }
    
    /**
     * Renders in five passes over the whole row, so every tile's layer n is drawn before any
     * tile's layer n+1; each pass goes right to left, so left tiles paint over right neighbours.
     */
    public void render(Graphics2D g2, boolean isPaintingDragImage) {
        int tileWidth = planningCanvas.getTileWidth();

        // render 0
        g2.translate(tiles.length * tileWidth, 0);
        for (int ii = tiles.length-1; ii >= 0;  ii--) {
            g2.translate(-tileWidth, 0);
            
            Rectangle overallTileBounds = tiles[ii].getOverallBounds();
            Rectangle clip = getClipBounds(g2);
            if (clip == null || clip.intersects(overallTileBounds)) {
                tiles[ii].render0(g2, isPaintingDragImage);
            }
        }

        // render 1
        g2.translate(tiles.length * tileWidth, 0);
        int lengthIgnoreDummy = tileRowLengthIgnoreDummy();
        for (int ii = tiles.length-1; ii >= 0;  ii--) {
            g2.translate(-tileWidth, 0);
            
            Rectangle overallTileBounds = tiles[ii].getOverallBounds();
            Rectangle clip = getClipBounds(g2);
            if (clip == null || clip.intersects(overallTileBounds)) {
                // Row length and index exclude dummy tiles, so numbering on tiles counts only
                // tiles with elements.
                tiles[ii].setRowLength(lengthIgnoreDummy);
                tiles[ii].setIndexInRow(calculateIndexInRowIgnoreDummy(ii));
                tiles[ii].render(g2, isPaintingDragImage);
            }
        }
        
        // render 2
        g2.translate(tiles.length * tileWidth, 0);
        for (int ii = tiles.length-1; ii >= 0;  ii--) {
            g2.translate(-tileWidth, 0);

            Rectangle overallTileBounds = tiles[ii].getOverallBounds();
            Rectangle clip = getClipBounds(g2);
            if (clip == null || clip.intersects(overallTileBounds)) {
                tiles[ii].render2(g2, tileWidth, isPaintingDragImage);
            }
        }

        // render 3
        g2.translate(tiles.length * tileWidth, 0);
        for (int ii = tiles.length-1; ii >= 0;  ii--) {
            g2.translate(-tileWidth, 0);

            Rectangle overallTileBounds = tiles[ii].getOverallBounds();
            Rectangle clip = getClipBounds(g2);
            if (clip == null || clip.intersects(overallTileBounds)) {
                tiles[ii].render3(g2);
            }
        }

        // render 4
        g2.translate(tiles.length * tileWidth, 0);
        for (int ii = tiles.length-1; ii >= 0;  ii--) {
            g2.translate(-tileWidth, 0);
            
            Rectangle overallTileBounds = tiles[ii].getOverallBounds();
            Rectangle clip = getClipBounds(g2);
            if (clip == null || clip.intersects(overallTileBounds)) {
                tiles[ii].render4(g2, isPaintingDragImage);
            }
        }
    }

    /**
     * Returns the clip bounds of the graphics, or null in print mode,
     * so that no tile is skipped while printing.
     */
    private Rectangle getClipBounds(Graphics2D g2) {
        Rectangle clip = null;
        if (!planningCanvas.isPrintMode())
            clip = g2.getClipBounds();
        return clip;
    }

    /**
     * The height is computed once and cached; a computed value of zero or less is recomputed on
     * every call.
     */
    public int getRowHeight() {
        if (rowHeight > 0)
            return rowHeight;

        // Page height in mm times the scale gives pixels, then margins, offsets and the text box
        // are added; 300 mm at scale 2 with 40 px extras gives 640.
        rowHeight = (int) Math.round(planningCanvas.getMaxPageHeightMm() * planningCanvas.getScale());
        rowHeight += planningCanvas.getVerticalTileMargin();
        rowHeight += planningCanvas.getYTopOffset();
        rowHeight += planningCanvas.getYBottomOffset();
        rowHeight += planningCanvas.getTextBoxHeight();
        
        return rowHeight;
    }

    public int getRowWidth() {
        return tiles.length * planningCanvas.getTileWidth();
    }

    /**
     * @return the tiles
     */
    public PageTile[] getTiles() {
        return tiles;
    }

    /**
     * Dummy tiles has no element in the settings. 
     * This methode calculates the tilerow length
     * ignoring dummy tiles.
     * 
     * @return number of tiles, that responding to a element
     */
    private int tileRowLengthIgnoreDummy() {
        int len = 0;
        
        for (int ii = tiles.length-1; ii >= 0;  ii--) {
            if (tiles[ii] != null && tiles[ii].element != null) {
                len++;
            }
        }
        
        return len;
    }
    
    /**
     * Calculates the tile index in the row. Dummy tiles has no elements
     * on the page. The index of a non-dummy tile is decreased by the
     * number of dummy tiles before it.
     */
    private int calculateIndexInRowIgnoreDummy(int index) {
        // Index 0 and dummy tiles keep their raw index.
        if (index == tiles.length || index == 0) {
            return index;
        }
        if (tiles[index] == null || tiles[index].element == null) {
            return index;
        }
        // Subtracts every dummy tile up to this one; with tiles [dummy, A, B], B at index 2
        // becomes 1.
        int indexIgnoreDammy = index;
        for (int i = 0; i <= index; i++) {
            if (tiles[i] == null || tiles[i].element == null) {
                indexIgnoreDammy--;
            }
        }
        if (indexIgnoreDammy < 0) {
            indexIgnoreDammy = 0;
        }
        return indexIgnoreDammy;
    }
}
