/*
 * Splits a frame into a top and a bottom child stacked in the same columns. The constructor
 * rejects children whose columns or vertical extent do not tile the parent exactly, and the other
 * methods pass work on to both children.
 */
package com.evtator.client.support.planning.pagination;

import java.awt.Graphics2D;
import java.util.List;

public class VFrame extends Frame {
	public final Frame topFrame;
	public final Frame bottomFrame;
	public VFrame(FrameRequ requ, Frame topFrame, Frame bottomFrame) {
		super(requ);
		// Both children must match the parent's column index and span; heights must add up within
		// 0.1; top must start at the parent's yOffset and bottom right below top. E.g. parent at
		// 50 with height 200 and top height 120 requires bottom at 170 with height 80.
		if (topFrame.requ.colIdx != requ.colIdx)
			throw new IllegalArgumentException("Top frame colIdx " + requ
				+ "/ " + topFrame + " / " + bottomFrame);
		if (bottomFrame.requ.colIdx != requ.colIdx)
			throw new IllegalArgumentException("Bottom frame colIdx " + requ
				+ "/ " + topFrame + " / " + bottomFrame);
		if (topFrame.requ.colSpan != requ.colSpan)
			throw new IllegalArgumentException("topFrame colSpan " + requ
				+ "/ " + topFrame + " / " + bottomFrame);
		if (bottomFrame.requ.colSpan != requ.colSpan)
			throw new IllegalArgumentException("bottomFrame colSpan "
				+ requ + "/ " + topFrame + " / " + bottomFrame);
		if (Math.abs(requ.height - topFrame.requ.height
			- bottomFrame.requ.height) >= 0.1)
			throw new IllegalArgumentException("Height sum " + requ + "/ "
				+ topFrame + " / " + bottomFrame);
		if (Math.abs(topFrame.requ.yOffset - requ.yOffset) >= 0.1)
			throw new IllegalArgumentException("Top frame yOffset " + requ
				+ "/ " + topFrame + " / " + bottomFrame);
		if (Math.abs(bottomFrame.requ.yOffset
			- (requ.yOffset + topFrame.requ.height)) >= 0.1)
			throw new IllegalArgumentException(
				"Bottom frame yOffset " + requ + "/ " + topFrame + " / "
					+ bottomFrame);

		this.topFrame = topFrame;
		this.bottomFrame = bottomFrame;
	}
	@Override
	public double wastedSpace() {
		// A bottom EFrame adds nothing; any other split costs 1 plus both children's waste.
		if (bottomFrame instanceof EFrame)
			return topFrame.wastedSpace();
		return 1 + topFrame.wastedSpace() + bottomFrame.wastedSpace();
	}
	@Override
	public void collectPlacements(List<Placement> placements) {
		topFrame.collectPlacements(placements);
		bottomFrame.collectPlacements(placements);
	}

	@Override
	public void paint(Graphics2D g, double pageX, double pageY) {
		// Both children get the same page origin.
		topFrame.paint(g, pageX, pageY);
		bottomFrame.paint(g, pageX, pageY);
	}
	@Override
	public String toString() {
		return "VFrame " + requ;
	}
}
