package com.evtator.client.javaclient.planning;

import com.evtator.client.support.planning.Tile;

/**
 * Listener for tile selections
 *
 */
public interface TileSelectionListener {

    /**
     * Invoked after a selection of tiles has been added.
     *
     * @param selectedTiles The tiles that have been added to the selection.
     */
    public void selectionAdded( Tile[] selectedTiles );


    /**
     * Invoked after a selection of tiles has been removed.
     *
     * @param deselectedTiles The tiles that have been removed from the selection.
     */
    public void selectionRemoved(Tile[]  deselectedTiles);


    /**
     * Invoked after the selection has been refreshed.
     */
    public void selectionRefresh();
}
