/*
 * A two-area JSplitPane that fits the docking layer's Splitable contract: it reports one divider
 * and two areas, maps index 0 and 1 to the left and right components, and can remember one divider
 * location. saveDividerPositions records the current location, restoreDividerPositions reapplies
 * it, and checkDividerPositions compares the two. Until a position is saved or set, the check
 * passes and restore does nothing.
 */
package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.uisupport.docking.Splitable;

import java.awt.Color;
import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JSplitPane;

public class SplitPane extends JSplitPane implements Splitable {
    private static final Logger logger = Logger.getLogger(SplitPane.class.getName());

    private Integer savedDividerPosition;

	public SplitPane() {
		init();
	}

	public SplitPane(int orientation) {
		super(orientation);
		init();
	}

	public SplitPane(int orientation, Component leftComponent, Component rightComponent) {
		super(orientation, leftComponent, rightComponent);
		init();
	}
	
	private void init() {
        // Shared look for every constructor: a 7-pixel divider painted by
        // MultiSplitPane.MySplitPaneUI in the dockable background colour, live relayout while
        // dragging, no border or margin, and extra space split evenly between both sides.
        setDividerSize(7);
        Color splitterColor = Colors.getDockableBackgroundOpaque();
        setUI(new MultiSplitPane.MySplitPaneUI(splitterColor));
        setContinuousLayout(true);
        AppletUtil.removeVisualMargin(this);
        setBorder(null);
        setResizeWeight(0.5);
    }

	@Override
    public boolean checkDividerPositions() {
        if (savedDividerPosition == null) {
            return true;
        }
        int actualPos = getDividerLocation();
        // The Integer is unboxed here, so this compares pixel values; a mismatch is logged and
        // reported as false without moving the divider.
        if (savedDividerPosition != actualPos) {
            logger.warning("fixing position of splitter: actual=" + actualPos + ", target=" + savedDividerPosition);
            return false;
        }
        return true;
    }

	/**
	 * Retrieve the Component at the specified location.
	 *
	 * @param index
	 *            an integer specifying the position of the child, beginning
	 *            with zero
	 * @return the <code>Component</code> at the specified position
	 * @exception IndexOutOfBoundsException
	 *                if the index is out of bounds
	 */
	@Override
	public Component getComponentAt(int index) {
		// Only indices 0 (left) and 1 (right) exist.
		if (index < 0 || index > 1) {
			throw new IndexOutOfBoundsException("getComponentAt " + index);
		}
		return (index == 0	? getLeftComponent() : getRightComponent());
	}

	@Override
	public int getDividerCount() {
		return 1;
	}

	@Override
	public int getSplitAreaCount() {
		return 2;
	}

    @Override
    public void restoreDividerPositions() {
        if (savedDividerPosition != null) {
            setDividerLocation(savedDividerPosition.intValue());
        }
    }

    @Override
    public void saveDividerPositions() {
        savedDividerPosition = getDividerLocation();
    }

    public void setSavedDividerPosition(int position) {
        savedDividerPosition = position;
    }
}
