package com.evtator.client.javaclient.planning;

import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.application.ThreadSafeObservable;
import com.evtator.client.support.planning.Tile;

import java.util.Arrays;
import java.util.Collections;

/**
 * Selection of tiles.
 * <p/>
 * This is a variation of the {@link AssetElementSelection} class which supports selections of tiles rather than asset elements.<br>
 * <p>
 * This class has some additional state in order to support method {@link #markLastClicked(Tile)} which marks a selected tile as the 'last clicked' among multiple selected items.
 *
 */
public class TileSelection extends ThreadSafeObservable implements Selection, Selection.Clearable {

    private Tile[]  m_tiles;
    private boolean m_isMainSelectionMode;

    /** The index where the last click was performed among a selected list of tiles.
     * Initially, and when the last marked tile is not contained in the selected list, this index is -1.
     * @see #markLastClicked(Tile)
     */
    private int m_lastClickedIndex = -1;

    public TileSelection() {
        super( "TileSelection" );
    }

    @Override
    public Class<TileSelection> getSelectionClass() {
        return TileSelection.class;
    }

    @Override
    public Iterable<Tile> getSelectedItems() {
        // A null selection is shown to callers as an empty iterable, never as null.
        return m_tiles == null ? Collections.<Tile> emptySet() : Arrays.asList( m_tiles );
    }

    @Override
    public void clear() {
        // Clearing keeps the current main selection mode and still notifies observers.
        setSelection( null, m_isMainSelectionMode );
    }

    public void setSelection( Tile[] tiles, boolean isMainSelectionMode ) {
        // this selection doesn't support null tiles
        if ( tiles != null ) {
            for ( int i = 0; i < tiles.length; i++ ) {
                if ( tiles[i] == null )
                    throw new IllegalArgumentException( "Selected tiles may not contain null" );
            }
        }

        // The caller's array is stored as it is, not copied. Later changes to it make the
        // selection and the last clicked index inconsistent.
        m_tiles = tiles;
        m_isMainSelectionMode = isMainSelectionMode;
        // setChanged must come before notifyObservers, otherwise no observer is notified.
        setChanged();
        notifyObservers();
    }

    // these methods are declared in Selection interface
    @Override
    public void addSelectionListener( SelectionListener selectionListener ) {
    }

    @Override
    public void removeSelectionListener( SelectionListener selectionListener ) {
    }

    @Override
    public void fireSelectionChanged() {
    }

    public Tile[] getTiles() {
        return m_tiles;
    }


    /**
     * Returns whether a selection in this object is the main selection.<br>
     * Selections can contain elements other than tiles (e.g. asset elements). The main selection is the last selection from the inside of the planning component.
     * @return whether a selection in this object is the main selection
     */
    public boolean isMainSelectionMode() {
        return m_isMainSelectionMode;
    }

    @Override
    public int size() {
        return getTiles() == null ? 0 : getTiles().length;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public String toString() {
        return Arrays.toString( m_tiles );
    }


    /**
     * Mark the tile that the user has last chosen among a selected list of tiles.
     * <p>
     * This mark is only effective as long as the tile list that it is involved in, is not modified from this point until final disposal of this selection.
     *
     * @param tile The last clicked tile that is encapsulated from this selection. Can be specified as null in order to unset the mark.
     * If the tile is not contained in the selected list, the mark is unset.
     */
    public void markLastClicked( Tile tile ) {
        // search the tile, set up at this point the index where a user click occurred last
        if ( m_tiles != null ) {
            for ( int i = 0; i < m_tiles.length; i++ ) {
                // Tiles are matched by identity, not by equals, so an equal but distinct tile
                // instance leaves the mark unset.
                if ( m_tiles[i] == tile ) {
                    m_lastClickedIndex = i;
                    return;
                }
            }
        }
        m_lastClickedIndex = -1;
    }

    /**
     * Returns the index where the last click was performed among a selected list of tiles.
     * Initially, and when the last marked tile is not contained in the selected list, this index is -1.
     * @see #markLastClicked(Tile)
     * @return the index where the last click was performed among a selected list of tiles
     */
    public int getLastClickedIndex() {
        return m_lastClickedIndex;
    }

}
