package com.evtator.client.javaclient.planning.elementtable;

import com.evtator.client.javaclient.planning.PlanningComponent;
import com.evtator.client.javaclient.planning.TileSelectionListener;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.planning.ElementTableObject;
import com.evtator.client.support.planning.Tile;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.ChildAssetElementRel;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Keeps the selection of the element table in sync with the selected tiles.
 */
public class TileSelectionListenerImpl implements TileSelectionListener {

	/** The parent element table */
	private PlanningElementTable elementTable;
	/** Disable the code to avoid recursion */
	private boolean isDisabled = false;

	/**
	 * Holds no lock or copy of its own; every call reads rows, tree and preferences from this
	 * table at the time of the event.
	 */
	public TileSelectionListenerImpl(PlanningElementTable elementTable) {
		this.elementTable = elementTable;
	}

	public void setDisabled(boolean b) {
		this.isDisabled = b;
	}

	/**
	 * Only adds to the existing table selection and never clears it, so rows selected earlier stay
	 * selected.
	 */
	public void selectionAdded(Tile[] tiles) {
		// only do something if there are tiles and we are not disabled
		if (tiles != null && !isDisabled) {
			int rowCount = elementTable.getTreeTable().getRowCount();
			// determine if we have more filter duplicates mode (this determines if we can
			// check the element rel as well or not)
			boolean isFilterDuplicatesMode = elementTable.getPlanningComponent().getModel()
					.getPlanningCanvas().isPrefElementTableFilterDuplicates();
			// set disabled (otherwise we get in an infinite recursion -> firing the
			// selection listener)
			isDisabled = true;
			// Both flags must be set before touching the tree, because adding selection paths
			// fires the table's own listener, which would push the selection back to the tiles.
			elementTable.setTableSelectionListenerDisabled(true);
			try {
				JTree tree = elementTable.getTreeTable().getTree();
				Rectangle visScrollRect = null;
				// iterate through all selected tiles
				for (int ii = 0; ii < tiles.length; ii++) {
					AssetElement element = tiles[ii].getChildElement();
					ChildAssetElementRel elementRel = tiles[ii].getElementRel();
					// check all rows in the element table
					for (int jj = 0; jj < rowCount; jj++) {
						// A collapsed row stands for its whole hidden subtree, so a tile whose
						// element lies under it selects that parent row instead.
						TreePath path = tree.getPathForRow(jj);
						boolean isCollapsed = tree.isCollapsed(path);
						TreeNode<ElementTableObject> treeNode = elementTable.getTreeTable().getNodeForPath(path);
						if (containsElement(treeNode, element, elementRel, isCollapsed,
								isFilterDuplicatesMode)) {
							tree.addSelectionPath(path);
							// The scroll target grows to the union of all matched row bounds, so
							// one scroll shows every newly selected row when they fit in the view.
							if (visScrollRect == null) {
								visScrollRect = tree.getPathBounds(path);
							} else {
								visScrollRect = visScrollRect.union(tree.getPathBounds(path));
							}
						}
					}
				}
				if (visScrollRect != null) {
					elementTable.getTreeTable().scrollRectToVisible(visScrollRect);
				}
			} finally {
				// remove the disabled status
				isDisabled = false;
				// Cleared in finally so an exception during matching cannot leave both listeners
				// switched off for good.
				elementTable.setTableSelectionListenerDisabled(false);
			}
		}
	}

	public void selectionRemoved(Tile[] tiles) {
		// only do something if there are tiles and we are not disabled
		if (tiles != null && !isDisabled) {
			// Removal is not done incrementally; the whole table selection is rebuilt from the
			// tiles still selected in the component.
			updateTreeTableSelection();
		}
	}
	
	public void selectionRefresh() {
		// nothing yet
	}

	/**
	 * Check if the info from the tile is in the tree node
	 * @param node The tree node to be checked
	 * @param childElement The child element to search for
	 * @param childElementRel The child element rel if available or null
	 * @param isCollapsed Only check the top node (the sub nodes are hidden anyway)
	 * @param isFilterDuplicatesMode If this is false we need the child element rel as well 
	 * 		to check the ids
	 */
	private boolean containsElement(TreeNode<ElementTableObject> node, AssetElement childElement, ChildAssetElementRel childElementRel,
			boolean isCollapsed, boolean isFilterDuplicatesMode) {
		// Collapsed rows are searched in depth because their children are not rows of their own.
		if (isCollapsed) {
			return containsElement(node, childElement, childElementRel, isFilterDuplicatesMode);
		} else {
			ElementTableObject info = node.getInfo();
			boolean sameElement = info.childElement != null && info.childElement.equals(childElement); 
			boolean sameElementRel = info.elementRel != null && info.elementRel.equals(childElementRel); 
			// With filter duplicates on, rows are matched by element alone; otherwise the element
			// rel must match too, and a null rel on either side never matches.
			if (sameElement && (isFilterDuplicatesMode || sameElementRel)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Recursive search for child element in a tree node
	 * @param node The tree node to be checked
	 * @param childElement The child element to search for
	 * @param childElementRel The child element rel if available or null
	 * @param isFilterDuplicatesMode If this is false we need the child element rel as well to check the ids
	 */
	private boolean containsElement(TreeNode<ElementTableObject> node, AssetElement childElement, ChildAssetElementRel childElementRel,
			boolean isFilterDuplicatesMode) {
		ElementTableObject info = node.getInfo();
		boolean sameElement = info.childElement != null && info.childElement.equals(childElement); 
		boolean sameElementRel = info.elementRel != null && info.elementRel.equals(childElementRel); 
		if (sameElement && (isFilterDuplicatesMode || sameElementRel)) {
			return true;
		}
		// Depth-first and stops at the first hit; a node with no children returns the result of
		// its own check only.
		for (int ii = 0; ii < node.getChildCount(); ii++) {
			if (containsElement(node.getChild(ii), childElement, childElementRel, isFilterDuplicatesMode)) {
				return true;
			}
		}
		return false;
	}

	private void updateTreeTableSelection() {
		int rowCount = elementTable.getTreeTable().getRowCount();
		// determine if we have more filter duplicates mode (this determines if we can
		// check the element rel as well or not)
		boolean isFilterDuplicatesMode = elementTable.getPlanningComponent().getModel()
				.getPlanningCanvas().isPrefElementTableFilterDuplicates();
		// set disabled (otherwise we get in an infinite recursion -> firing the
		// selection listener)
		isDisabled = true;
		elementTable.setTableSelectionListenerDisabled(true);
		try {
			// The table selection is cleared first so tiles no longer selected lose their rows.
			elementTable.getTreeTable().clearSelection();
			PlanningComponent component = elementTable.getPlanningComponent();
			Tile[] tiles = component.getSelectedTiles();
			List<TreePath> selectTreePathList = new ArrayList<TreePath>();
			JTree tree = elementTable.getTreeTable().getTree();
			
			// iterate through all selected tiles
			for (int ii = 0; ii < tiles.length; ii++) {
				AssetElement element = tiles[ii].getChildElement();
				ChildAssetElementRel elementRel = tiles[ii].getElementRel();
				// check all rows in the element table
				for (int jj = 0; jj < rowCount; jj++) {
					TreePath path = tree.getPathForRow(jj);
					boolean isCollapsed = tree.isCollapsed(path);
					TreeNode<ElementTableObject> treeNode = elementTable.getTreeTable().getNodeForPath(path);
					if (containsElement(treeNode, element, elementRel, isCollapsed,
							isFilterDuplicatesMode)) {
						selectTreePathList.add(path);
					}
				}
			}
			TreePath[] selectTreePaths = selectTreePathList.toArray(new TreePath[selectTreePathList.size()]);
			// All paths are set in one call rather than added one by one, so the tree fires a
			// single selection change.
			tree.setSelectionPaths(selectTreePaths);
		} finally {
			// remove the disabled status
			isDisabled = false;
			elementTable.setTableSelectionListenerDisabled(false);
		}
	}

	
}
