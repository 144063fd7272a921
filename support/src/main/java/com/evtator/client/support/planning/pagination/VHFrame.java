/*
 * Combines a top-left, a top-right and a bottom child into one frame, with no checks on their
 * geometry. Cost, placements and painting come from the three children.
 */
package com.evtator.client.support.planning.pagination;

import java.awt.Graphics2D;
import java.util.List;

public class VHFrame extends Frame {
	public final Frame topLeftFrame;
	public final Frame topRightFrame;
	public final Frame bottomFrame;
	public VHFrame(FrameRequ requ, Frame topLeftFrame, Frame topRightFrame,
		Frame bottomFrame) {
		super(requ);
		this.topLeftFrame = topLeftFrame;
		this.topRightFrame = topRightFrame;
		this.bottomFrame = bottomFrame;
	}

	@Override
	public double wastedSpace() {
		// Each VHFrame adds a fixed 2 to the children's waste, against 1 for a VFrame with a
		// non-EFrame bottom.
		return 2 + topLeftFrame.wastedSpace() + topRightFrame.wastedSpace()
			+ bottomFrame.wastedSpace();
	}
	@Override
	public void collectPlacements(List<Placement> placements) {
		// Placements come out top-left, bottom, then top-right, which is not the order used in
		// paint.
		topLeftFrame.collectPlacements(placements);
		bottomFrame.collectPlacements(placements);
		topRightFrame.collectPlacements(placements);
	}
	@Override
	public void paint(Graphics2D g, double pageX, double pageY) {
		topLeftFrame.paint(g, pageX, pageY);
		topRightFrame.paint(g, pageX, pageY);
		bottomFrame.paint(g, pageX, pageY);
	}
	@Override
	public String toString() {
		return "VHFrame " + requ;
	}
}
