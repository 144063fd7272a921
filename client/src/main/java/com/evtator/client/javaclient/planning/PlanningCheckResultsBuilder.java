/*
 * Rebuilds PlanningCheckResults from the XML written by PlanningCheckResults.xml(). Each stored
 * relation is mapped back to a live tile of the planning model by matching its child asset, parent
 * asset and parent index.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.support.planning.Tile;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XmlIterator;

import java.util.ArrayList;
import java.util.List;

public class PlanningCheckResultsBuilder
{
	public static PlanningCheckResults buildResultsFromXml(PlanningModel planningModel, AXml xml)
	{
		PlanningCheckResults results = new PlanningCheckResults(planningModel);
		addResultsFromXml(planningModel, xml, results);
		return results;
	}

	public static void addResultsFromXml(PlanningModel planningModel, AXml xml, PlanningCheckResults results)
	{
		// All tiles are fetched once per call and searched for every relation.
		Tile[] tiles = planningModel.getAllTiles();
        parseXml(xml, tiles, results);
	}

	
	private static void parseXml(AXml xml, Tile[] tiles, PlanningCheckResults results)
	{
		AXml errorsNode = xml;
		AXml messageNode;
		AXml assetRelsNodes;
		XmlIterator<AXml> i =  errorsNode.findAll(PlanningCheckResults.ERROR);
		String message;
		while (i.hasNext())
		{
			AXml errorNode = i.next();
			messageNode = errorNode.find(PlanningCheckResults.MESSAGE);
			// An error without a message element is skipped; when the node value is null, the
			// element's text content is used instead.
			if (messageNode == null) continue;
			message = messageNode.getNodeValue();
			if (message == null) message = messageNode.getTextValue();
			assetRelsNodes = errorNode ;
			XmlIterator<AXml> j = assetRelsNodes.findAll(PlanningCheckResults.ASSET_REL);
			Tile t;
			List<Tile> itemTiles = new ArrayList<Tile>();
			while (j.hasNext())
			{
				AXml assetRelNode = j.next();
			    // Relations that match no tile are dropped; if none match, the empty list makes
			    // addCheckResult file the message under the root asset.
			    t = findTileByRel(assetRelNode, tiles);
			    if (t != null)
			    	itemTiles.add(t);
			}
			results.addCheckResult(itemTiles, message);
		}
	}
	
	/**
	 * Scans the tiles in order and returns the first whose relation matches all three values;
	 * tiles without a relation are skipped. A missing attribute yields null. A non-numeric
	 * attribute makes parseLong or parseInt throw, which ends the whole parse.
	 */
	private static Tile findTileByRel(AXml relNode, Tile[] tiles)
	{
		Tile tile = null;
		
		String childStr = relNode.getAttr("child_asset");
		String parentStr = relNode.getAttr("parent_asset");
		String idxParentStr = relNode.getAttr(PlanningCheckResults.PARENT_IDX);
		
		if (childStr == null || parentStr == null || idxParentStr == null)
			return null;
		long childAsset = Long.parseLong(childStr);
		long parentAsset = Long.parseLong(parentStr);
		int idxParent = Integer.parseInt(idxParentStr);
		for (int i = 0; i < tiles.length; i++)
		{
			tile = tiles[i];

			ChildAssetElementRel rel = tile.getElementRel();
			if (rel != null)
			{
				if (childAsset == rel.getChildAsset() && parentAsset == rel.getParentAsset() && idxParent == rel.getParentIdx())
				{
					return tile;
				}

			}
		}
		return null;
	}
}
