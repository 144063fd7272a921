/*
 * Base for items held in a segment cell, giving their offset range and node-update recursion.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;

public abstract class SegmentCellItem {

	public abstract void updateSegmentNodesRec(StructureEditPane editPane);

	public abstract int getStartOffset();
	
	public abstract int getEndOffset();
}
