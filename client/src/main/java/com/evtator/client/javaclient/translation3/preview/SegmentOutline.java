/*
 * Computes the outline drawn around one segment in a laid-out preview view tree. The constructor
 * first walks the tree through compute to collect three things: the box of the segment's first
 * line, the box of its last line, and its overall left and right extent. It then turns these into
 * a single rectangle, two separate boxes, or one eight-corner polygon.
 */
package com.evtator.client.javaclient.translation3.preview;

import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.SegmentNodeInfo;
import com.evtator.client.support.translation3.TranslationProperties;
import com.evtator.client.support.translation3.preview.view.View;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

public class SegmentOutline {
	
	private boolean isFirst = true;
	private int x1;
	private int y11;
	private int y12;
	private int x2;
	private int y21;
	private int y22;
	/**
	 * Starts at the maximum so that the first matching view's x wins in Math.min. If no view
	 * matches, every coordinate keeps its initial value.
	 */
	private int rootX1 = Integer.MAX_VALUE;
	private int rootX2;
	
	public final Shape shape;
	
	public SegmentOutline(View<SegmentNodeInfo> view, int segmentIndex) {
		compute(view, segmentIndex);
		GeneralPath p = new GeneralPath();
		// When the first and last lines share a top edge, the segment sits on one line. For
		// example, views at y=20 with ascent 12 and descent 4 give y11=y21=8, so the box runs from
		// 8 to 24.
		if (y11 == y21) {
			p.moveTo(x1, y11);
			p.lineTo(x2, y11);
			p.lineTo(x2, y22);
			p.lineTo(x1, y22);
			p.closePath();
		} else if (x1 >= x2 && y21 <= y12+5) {
			// Segment wraps onto the next line and ends left of its start: two separate boxes
			p.moveTo(x1, y11);
			p.lineTo(rootX2, y11);
			p.lineTo(rootX2, y12);
			p.lineTo(x1, y12);
			p.closePath();
			p.moveTo(rootX1, y21);
			p.lineTo(x2, y21);
			p.lineTo(x2, y22);
			p.lineTo(rootX1, y22);
			p.closePath();
		} else {
			// The polygon runs from the start across to the right extent, down to the last line,
			// back left to the end, down to the bottom, across to the left extent, and up to the
			// first line's bottom.
			p.moveTo(x1, y11);
			p.lineTo(rootX2, y11);
			p.lineTo(rootX2, y21);
			p.lineTo(x2, y21);
			p.lineTo(x2, y22);
			p.lineTo(rootX1, y22);
			p.lineTo(rootX1, y12);
			p.lineTo(x1, y12);
			p.closePath();
		}
		shape = p;
	}
	
	private void compute(View<SegmentNodeInfo> view, int segmentIndex) {
		if (view.getSource() != null && view.getSource().getInfo().isSegment()
			&& view.getSource().getInfo().segment.properties.get(TranslationProperties.PROP_SEGMENT_INDEX, -1) == segmentIndex) {

			// Only the first matching view in depth-first order sets the start. Every later match
			// overwrites the end, so the last visited view defines x2, y21 and y22.
			if (isFirst) {
				x1 = view.x();
				y11 = view.y() - view.ascent();
				y12 = view.y() + view.descent();
				isFirst = false;
			}
			x2 = view.x() + view.width();
			y21 = view.y() - view.ascent();
			y22 = view.y() + view.descent();
			rootX1 = Math.min(rootX1, view.x());
			rootX2 = Math.max(rootX2, view.x() + view.width());
		}
		for (Nd<View<SegmentNodeInfo>> child : view.nd().getChildren()) {
			compute(child.getInfo(), segmentIndex);
		}
	}
	
}
