/*
 * Treats the whole structure edit pane as a single cell with ID 0, so every method ignores the
 * cell ID passed in. The document is fetched once from the reference with a null cell ID and
 * reused for both reads and commits. Cell bounds are the pane's current size at origin 0,0. Range
 * bounds pair the view rectangles of the start and end offsets.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.Pair;

import java.awt.Rectangle;

public class RootSegmentNodeHandler implements SegmentNodeHandler {
	
	private final SegmentNode.DocumentRef documentRef;
	private final StructuredDocument rootDocument;
	private final StructureEditPane editPane;
	
	public RootSegmentNodeHandler(SegmentNode.DocumentRef documentRef, StructureEditPane editPane) {
		this.documentRef = documentRef;
		this.rootDocument = documentRef.getDocument(null);
		this.editPane = editPane;
	}
	
	@Override
	public Rectangle getCellBounds(Object cellID) {
		Rectangle cellBounds = new Rectangle(0, 0, editPane.getWidth(), editPane.getHeight());
		return cellBounds;
	}

	@Override
	public Object[] getCellIDs() {
		return new Object[] {new Integer(0)};
	}

	@Override
	public StructuredDocument getDocument(Object cellID) {
		return rootDocument;
	}

	@Override
	public Pair<Rectangle, Rectangle> getRangeBounds(Object cellID, int rangeStart, int rangeEnd) {
		Rectangle r1 = documentRef.modelToView(rangeStart);
		Rectangle r2 = documentRef.modelToView(rangeEnd);
		Pair<Rectangle, Rectangle> rangeBounds = Pair.<Rectangle, Rectangle>create(r1, r2);
		return rangeBounds; 
	}

	@Override
	public void commitCellContent(Object cellID, ElementContentNode content) {
		rootDocument.setContentImpl(content, false);
	}
}
