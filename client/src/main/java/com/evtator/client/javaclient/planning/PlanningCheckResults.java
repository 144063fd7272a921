/*
 * Collects planning check messages grouped by asset. It keeps a list of assets in the order they
 * were first seen, a map from each asset to its messages, and a running count of messages.
 * Messages with tiles are filed under the asset of their first tile, and messages without tiles
 * under the root asset read at construction. xml() writes everything out as an errors element that
 * PlanningCheckResultsBuilder can parse back, and getAssetResultItem builds the per-asset summary
 * used for top-level rows.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.support.planning.Tile;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlanningCheckResults
{
	/**
	 * These element and attribute names form the XML format shared with
	 * PlanningCheckResultsBuilder.
	 */
	public final static String ERRORS = "errors";
	public final static String ERROR = "error";
	public final static String MESSAGE = "message";
	public final static String PARENT_IDX = "parent_idx";
	public final static String ASSET_REL = "parent_asset_element_rel";
	private List<Asset> elements = null;
	private Map<Asset, List<PlanningCheckResultItem>> messageMap = null;
	/**
	 * Counts messages, not assets; a message that is dropped because it has no asset is not
	 * counted.
	 */
	private int messageCount = 0;
	/**
	 * Null when the model had no root reference at construction; root messages are then dropped.
	 */
	private Asset rootAsset;
	
	public PlanningCheckResults(PlanningModel planningModel)
	{
		this.elements = new ArrayList<Asset>();
		this.messageMap = new HashMap<Asset, List<PlanningCheckResultItem>>();
		if (planningModel.getRootAssetRef() != null) {
			rootAsset = planningModel.getRootAssetRef().getAsset();
		}
	}
	public void addCheckResult(Tile tile, String message)
	{
		// A tile without an asset is ignored entirely.
		Asset key = tile.getAsset();
		if (key == null)
				return;
		if (elements.indexOf(key) < 0)
			elements.add(key);
		List<PlanningCheckResultItem> itemMessages = messageMap.get(key);
		if (itemMessages == null)
		{
			itemMessages = new ArrayList<PlanningCheckResultItem>();
			messageMap.put(key, itemMessages);
		}
		itemMessages.add(new PlanningCheckResultItem(tile, message));
		messageCount++;
	}
	public void addCheckResultForRoot(String message) {
		Asset key = rootAsset;
		if (key == null) return;
		if (elements.indexOf(key) < 0)
			elements.add(key);
		List<PlanningCheckResultItem> itemMessages = messageMap.get(key);
		if (itemMessages == null) {
			itemMessages = new ArrayList<PlanningCheckResultItem>();
			messageMap.put(key, itemMessages);
		}
		itemMessages.add(new PlanningCheckResultItem(message));
		messageCount++;
	}
	/**
	 * The whole list is filed under the first tile's asset, even if later tiles belong to other
	 * assets. The message is dropped if that tile has no asset or no element. A null or empty list
	 * is treated as a root message.
	 */
	public void addCheckResult(List<Tile> tiles, String message) {
		if (tiles == null || tiles.size() == 0) {
			addCheckResultForRoot(message);
			return;
		}
		AssetElement parentElement = tiles.get(0).getElement();
		Asset key =  tiles.get(0).getAsset();
		if (key == null || parentElement == null)
				return;
		if (elements.indexOf(key) < 0)
			elements.add(key);
		List<PlanningCheckResultItem> itemMessages = messageMap.get(key);
		if (itemMessages == null) {
			itemMessages = new ArrayList<PlanningCheckResultItem>();
			messageMap.put(key, itemMessages);
		}
		itemMessages.add(new PlanningCheckResultItem(tiles, message));
		messageCount++;
	}
	/**
	 * Writes one error element per message, holding its message text plus one
	 * parent_asset_element_rel element for each tile with a relation and relation XML. That
	 * element is a renamed deep clone rather than the relation's own XML. Assets are written in
	 * the current list order.
	 */
	public AXml xml() {
		AXml root = AXml.createElement(ERRORS);
		Iterator<Asset> elementIte = elements.iterator();
		while (elementIte.hasNext())
		{
			Asset asset = elementIte.next();
			List<PlanningCheckResultItem> messages = messageMap.get(asset);
			if (messages == null) continue;
			Iterator<PlanningCheckResultItem> messageIte = messages.iterator();
			while (messageIte.hasNext())
			{
				PlanningCheckResultItem item = messageIte.next();
				AXml errorNode = AXml.createElement(ERROR);
				AXml messageChild = AXml.createElement(MESSAGE);
				messageChild.setNodeValue(item.getMessage());
				errorNode.appendChild(messageChild);
				Iterator<Tile> tileIterator = item.getTiles().iterator();
				while (tileIterator.hasNext())
				{
					Tile itemTile = tileIterator.next();
					ChildAssetElementRel rel = itemTile.getElementRel();
					if (rel == null) continue;
					AXml relXml = rel.xml();
					if (relXml == null) continue;
					relXml = relXml.cloneMutableDeep();
					relXml.setNodeName(ASSET_REL);
					errorNode.appendChild(relXml);
				}
				root.appendChild(errorNode);
			}
		}
		return root;
	}
	
	private String generateMessageForAsset(Asset item) {
		return item.getName();
	}
	
	public List<PlanningCheckResultItem> getMessages(Asset element)
	{
		return messageMap.get(element);
	}
	public List<Asset> getElements()
	{
		// Sorts the stored list in place on every call, so the order changes for later callers
		// too. Example: "B", root, "A" becomes A, B, root.
		Collections.sort(elements, new CustomComparator());
		return elements;
	}
	public int getMessageCount()
	{
		return messageCount;
	}
	private class CustomComparator implements Comparator<Asset> {
	    public int compare(Asset object1, Asset object2) {
	        if (object1.equals(rootAsset))
				return 1;
			else if (object2.equals(rootAsset))
			        return -1;
			else {
				String no1 = object1.getName();
				String no2 = object2.getName();
				return no1.compareTo(no2);
			}
	    }
	}
	/**
	 * Returns null for an asset with no messages. Otherwise the summary's text is the asset name,
	 * and its tiles are all tiles of the asset's messages in order, duplicates kept.
	 */
	public PlanningCheckResultItem getAssetResultItem(Asset asset) {
		List<PlanningCheckResultItem> stuff = messageMap.get(asset);
		List<Tile> allTiles = new ArrayList<Tile>();
		if (stuff == null) return null;
		for (PlanningCheckResultItem i : stuff)
			allTiles.addAll(i.getTiles());
		return new PlanningCheckResultItem(allTiles, generateMessageForAsset(asset));
	}
}
