package com.evtator.client.javaclient.planning.elementtable;

import com.evtator.client.javaclient.planning.PlanningComponent;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.planning.ElementTableObject;
import com.evtator.client.support.planning.PlanningCanvas;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

/**
 * This listener checks the selection state of the rows in the tree table.
 * In case some rows have been selected, it pushes the selected tiles to the planning canvas.
 */
public class ListSelectionListenerImpl implements ListSelectionListener {
	
	private PlanningElementTable elementTable;
	/**
	 * Guards against re-entry: while set, selection events are ignored, including those raised by
	 * the selection this listener pushes itself.
	 */
	private boolean disabled = false;

	public ListSelectionListenerImpl(PlanningElementTable elementTable) {
		this.elementTable = elementTable;
	}
	
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events of a drag or extend are skipped, so the canvas is updated only once
		// the selection settles.
		if (disabled || e.getValueIsAdjusting()) {
			return;
		}
		disabled = true;
		// Tile selection events are muted too, so pushing tiles to the canvas does not echo back
		// into this table's selection.
		elementTable.setTileSelectionListenerDisabled(true);
		try {
			PlanningComponent component = elementTable.getPlanningComponent();
			ETreeTable<ElementTableObject> table = elementTable.getTreeTable();
			PlanningCanvas planningCanvas = component.getModel().getPlanningCanvas();
			ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			List<Tile> tileList = new ArrayList<>();
			Set<AssetRef> nonPlacedAssetSet = new LinkedHashSet<>();
			if (lsm.isSelectionEmpty() == false) {
				// Build array of selected nodes.
				int selectedRows[] = table.getSelectedRows();  
				for (int ii = 0; ii < selectedRows.length; ii++) {
					TreePath treePath = table.getTree().getPathForRow(selectedRows[ii]);
					Tile tile = findTile(treePath, table, planningCanvas);
					if (tile != null) {
						tileList.add(tile);
					} 
					else {
						collectAssetForNonTileObject(treePath, table, nonPlacedAssetSet);
					}
				}
			}
			Tile tiles[] = tileList.toArray(new Tile[tileList.size()]);
			// Called with an empty array when nothing is selected, so the canvas selection is
			// always cleared to match the table.
			component.setSelection(tiles);
			// Plain assets are only offered as the selection when no selected row maps to a tile;
			// a mix of both yields only the tiles.
			if (tiles.length == 0 && nonPlacedAssetSet.size() > 0) {
				AssetSelectionNode[] selectedNotTileNodes = new AssetSelectionNode[nonPlacedAssetSet.size()];
				int i = 0;
				for (AssetRef assetRef : nonPlacedAssetSet) {
					selectedNotTileNodes[i++] = new AssetSelectionNode(assetRef);
				}
				component.setAssetSelection(selectedNotTileNodes);
			}
			if (tiles.length > 0) {
				component.scrollSelectionToVisible();
			}
		}
		finally {
			disabled = false;
			elementTable.setTileSelectionListenerDisabled(false);
		}
	}
	
	/** Returns the planning canvas tile for the supplied tree path.
	 * @param path The tree path.
	 * @param planningCanvas The planning canvas to search
	 */
	private Tile findTile(TreePath path, ETreeTable<ElementTableObject> table, PlanningCanvas planningCanvas) {
		// A path of one component is the root alone, which has no tile.
		if (path == null || path.getPathCount() <= 1) {
			return null;
		}
		Tile[] tiles = planningCanvas.getTiles();
		Tile tile = null;
		// Starts at index 1 to skip the root; index 1 is matched among the layout tiles' children,
		// deeper levels among the previous tile's subtiles.
		for (int i = 1; i < path.getPathCount(); i++) {
			TreeNode<ElementTableObject> node = table.castNode(path.getPathComponent(i));
			ElementTableObject info = node.getInfo();
			if (i == 1) {
				tile = findLayoutTile(info, tiles);
			}
			else {
				tile = findTile(info, tiles);
			}
			if (tile == null) {
				return null;
			}
			tiles = tile.getSubTiles();
		}
		return tile;
	}

	/** Returns the tile for the supplied tree table object.
	 * @param info The tree table object to check.
	 * @param tiles The tiles to search
	 */
	private Tile findTile(ElementTableObject info, Tile[] tiles) {
		if (tiles == null) {
			return null;
		}
		for (int i = 0; i < tiles.length; i++) {
			// A tile matches only when both the child element and the element relation are equal;
			// an object with either one null never matches.
			if (info.childElement != null && info.childElement.equals(tiles[i].getChildElement()) &&
					info.elementRel != null && info.elementRel.equals(tiles[i].getElementRel())) {
				return tiles[i];
			}
		}
		return null;
	}
	
	/** Returns the layout tile for the tree table object.
	 * @param info The tree table object we are searching for.
	 * @param tiles The layout tiles to search.
	 * @return The tile or <code>null</code> if a tile was not found.
	 */
	private Tile findLayoutTile(ElementTableObject info, Tile[] tiles) {
		// Searches the subtiles of every layout tile and returns the first hit, so an object
		// present under two layouts resolves to the earlier one.
		for (int i = 0; i < tiles.length; i++) {
			Tile tile = findTile(info, tiles[i].getSubTiles());
			if (tile != null) {
				return tile;
			}
		}
		return null;
	}
	
	private void collectAssetForNonTileObject(TreePath treePath, ETreeTable<ElementTableObject> table, Set<AssetRef> assetSet) {
		for (int i = 1; i < treePath.getPathCount(); i++) {
			TreeNode<ElementTableObject> node = table.castNode(treePath.getPathComponent(i));
			ElementTableObject info = node.getInfo();
			// Skips the first level below the root and keeps only actual child elements; the
			// LinkedHashSet drops duplicates and keeps row order.
			if (i != 1 && info.childElement != null && AssetTyping.AssetRelType.ACTUAL.equals(info.childElement.getType())) {
				Asset infoAsset = info.asset;
				if (infoAsset != null) {
					AssetRef assetRef = AssetRegistry.getInstance(infoAsset).getRegAsset(infoAsset);
					if (assetRef != null) {
						assetSet.add(assetRef);
					}
				}
			}
		}
	}
	
}
