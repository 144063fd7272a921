package com.evtator.client.javaclient.planning;

import com.evtator.client.support.planning.Tile;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

/**
 * Transferable for tiles. This class is used for drag & drop operations.
 *
 *
 */
public class TileTransferable implements Transferable, ClipboardOwner
{

    public static final DataFlavor TILE_DATA_FLAVOR = new DataFlavor( Tile.class, "Asset Planning Tile" );

    /**
     * Only the tile flavor is offered. Every other flavor is rejected by getTransferData.
     */
    private final DataFlavor[] flavors = { TILE_DATA_FLAVOR };
    private Tile[] tiles;



    /**
     * Constructs a new transferable for a SINGLE tile.
     *
     * @param tile A tile.
     */
    public TileTransferable( Tile tile )
    {
        // A single tile is wrapped in a one-element array, so receivers always get a Tile array.
        tiles = new Tile[]{ tile };
    }


    /**
     * Constructs a new transferable for MULTIPLE tiles.
     *
     * @param tiles A array of tiles.
     */
    public TileTransferable( Tile[] tiles )
    {
        this.tiles = tiles;
    }


    /**
     * Constructs a new transferable for MULTIPLE tiles.
     *
     * @param tileList A LIST of tiles.
     */
    public TileTransferable( List<Tile> tileList )
    {
        // A null list leaves tiles null, and getTransferData then returns null for the tile
        // flavor.
        if ( tileList != null )
            tiles = tileList.toArray( new Tile[tileList.size()] );
    }


    @Override
    public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
    {
        if ( TILE_DATA_FLAVOR.equals( flavor ) )
        {
            // The stored array itself is handed out, so a receiver that changes it changes this
            // transferable's data too.
            return tiles;
        }
        else
        {
            throw new UnsupportedFlavorException( flavor );
        }
    }


    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return flavors;
    }


    @Override
    public boolean isDataFlavorSupported( DataFlavor flavor )
    {
        for ( int ii = 0; ii < flavors.length; ii++ )
            if ( flavor.equals( flavors[ii] ) )
                return true;

        return false;
    }


    @Override
    public void lostOwnership( Clipboard clipboard, Transferable contents )
    {
    }

}
