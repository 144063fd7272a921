package com.evtator.client.javaclient.planning;

import com.evtator.client.support.planning.Tile;
import com.evtator.model.corpus.impl.AssetFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class to gather column information based on Tile and AssetFormat.
 */
public class AssetFormatUtil {

    /** X offsets in mm of the columns inside the parent Tile. */
    private double[] columnX;

    private AssetFormat assetFormat;

    private Tile parentTile;

    private final static double EPSILON = 1.0;

    public AssetFormatUtil(Tile parentTile, AssetFormat assetFormat) {
        this.assetFormat = assetFormat;
        this.parentTile = parentTile;
        init();
    }

    private void init() {
        columnX = new double[assetFormat.getColumnCount()];
        // The first column starts after the outside margin on a left-side tile and after the
        // inside margin otherwise.
        double x = parentTile.isOnLeftSide() ? assetFormat.getMarginOutsideMm() : assetFormat.getMarginInsideMm();
        for (int i = 0; i < assetFormat.getColumnCount(); i++) {
            columnX[i] = x;
            // Example: margin 10, width 40, gutter 5 and three columns give offsets 10, 55 and
            // 100.
            x += assetFormat.getColumnWidthMm() + assetFormat.getColumnGutterMm();
        }
    }

    /** Returns the indexes of the parent tile's columns that the given tile overlaps. */
    public Integer[] getColumnsForTile(Tile tile) {
        if (tile == null) {
            return new Integer[0];
        }
        List<Integer> colList = new ArrayList<>();
        for (int i = 0; i < columnX.length; i++) {
            // EPSILON (1 mm) keeps a tile that only grazes a column edge from counting as overlap.
            // Here a tile starting at 49.5 is left out of the column at 10 to 50.
            if (tile.getElementXOffset() >= columnX[i] + assetFormat.getColumnWidthMm() - EPSILON) {
                continue;
            }
            // A tile whose right edge lies no more than 1 mm past a column's left edge does not
            // count as overlapping that column.
            if (tile.getElementXOffset() + tile.getElementWidth() <= columnX[i] + EPSILON) {
                continue;
            }
            // Add to list.
            colList.add(i);
        }
        // The result is empty when the tile overlaps no column or the format has zero columns.
        return colList.toArray(new Integer[colList.size()]);
    }
}
