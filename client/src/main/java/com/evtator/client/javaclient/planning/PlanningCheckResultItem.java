/*
 * Holds one check message together with the tiles it refers to, which may be one tile, a list, or
 * none for a message about the root asset.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.support.planning.Tile;

import java.util.ArrayList;
import java.util.List;

public class PlanningCheckResultItem
{
	private List<Tile> tiles;
	private String message;
	
	public PlanningCheckResultItem(Tile tile, String message)
	{
		this.tiles = new ArrayList<Tile>();
		this.tiles.add(tile);
		this.message = message;
	}
	public PlanningCheckResultItem(List<Tile> tiles, String message)
	{
		// The list is stored as passed, not copied, so later changes by the caller show up here.
		this.tiles = tiles;
		this.message = message;
	}
    public Tile getFirstTile()
	{
		if (tiles.size() > 0)
			return tiles.get(0);
		else
			return null;
	}
    public List<Tile> getTiles()
	{
    	return tiles;
	}
	public String getMessage()
	{
		return message;
	}
	/**
	 * Used for root-level messages: the tile list is empty and getFirstTile returns null.
	 */
	public PlanningCheckResultItem(String message) {
		this.tiles = new ArrayList<Tile>();
		this.message = message;
	}
}
