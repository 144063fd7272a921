/*
 * Holds the ordered items of one cell within a segment node. The cell ID is the key the node's
 * handler uses to find the cell's document and to map text ranges to screen bounds. The cell's
 * index joins the parent node's index with its position among the node's children, and updates
 * recurse into each item in order.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.Pair;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class SegmentCell {

	public final SegmentNode parentSegmentNode;
	public final Object cellID;
	private final List<SegmentCellItem> itemList = new ArrayList<SegmentCellItem>();
	private String idx;

	public SegmentCell(SegmentNode parentSegmentNode, Object cellID) {
		this.parentSegmentNode = parentSegmentNode;
		this.cellID = cellID;
	}
	
	public Object getCellID() {
		return cellID;
	}

	/**
	 * Appends an item to the cell.
	 */
	public void append(SegmentCellItem item) {
		itemList.add(item);
	}

	/**
	 * Returns the list of items contained in the cell.
	 */
	public List<SegmentCellItem> getItemList() {
		return itemList;
	}

	public String getIdx() {
		if (idx == null) {
			// Uses the same scheme as segments: parent index "2" and position 0 give "2.0"; a cell
			// missing from its parent's children throws.
			int i = parentSegmentNode.getChildren().indexOf(this);
			if (i < 0)
				throw new RuntimeException("CellSegmentContainer not found in surrounding NodeSegmentContainer");
			return parentSegmentNode.getIdx() + "." + i;
		}
		return idx;
	}

	public StructuredDocument getDocument(SegmentNodeHandler parentSegmentNodeHandler) {
		return parentSegmentNodeHandler.getDocument(cellID);
	}
	
	public Pair<Rectangle, Rectangle> getRangeBounds(int rangeStart, int rangeEnd) {
		SegmentNodeHandler handler = parentSegmentNode.getHandler();
		return handler.getRangeBounds(cellID, rangeStart, rangeEnd);
	}

	public void updateSegmentNodesRec(StructureEditPane editPane) {
	   for (SegmentCellItem item : itemList)
	   	item.updateSegmentNodesRec(editPane);
	}
}
