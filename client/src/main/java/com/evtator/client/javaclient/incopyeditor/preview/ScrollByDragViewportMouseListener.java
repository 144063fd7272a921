/*
 * Pans a JViewport's content by dragging the mouse. A press records the pointer location and shows
 * a crosshair cursor. Each drag moves the view position against the pointer's movement and clamps
 * it to the view's bounds. A release clears the stored location and the cursor. Click, enter, exit
 * and move events do nothing.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JViewport;

public class ScrollByDragViewportMouseListener implements MouseListener, MouseMotionListener
{
	private JViewport viewport;
	/**
	 * Pointer location at the last press or drag event. It is null outside a press-drag-release
	 * sequence, and then mouseDragged returns without scrolling.
	 */
	private Point dragStartLoc = null;

	public ScrollByDragViewportMouseListener(JViewport viewport)
	{
		this.viewport = viewport;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		dragStartLoc = e.getPoint();
		viewport.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		Point p = e.getPoint();
		Point viewPosition = viewport.getViewPosition();
		if (viewPosition == null || p == null || dragStartLoc == null)
		{
			return;
		}
		// Subtracting the pointer delta makes the content follow the pointer: dragging from x=100
		// to x=130 lowers the view position's x by 30.
		viewPosition.x -= (p.x - dragStartLoc.x);
		viewPosition.y -= (p.y - dragStartLoc.y);
		Dimension viewSize = viewport.getViewSize();
		Dimension viewportSize = viewport.getExtentSize();
		// Taking the smaller of view and extent keeps the upper bound at zero or above. A view 300
		// wide in an extent of 400 gives an upper bound of 0, while a view 1000 wide in an extent
		// of 400 lets x reach 600.
		viewportSize.width = Math.min(viewSize.width, viewportSize.width);
		viewportSize.height = Math.min(viewSize.height, viewportSize.height);
		// The lower bound is applied first and the non-negative upper bound second, so the final
		// position lies in 0..(view size - extent size).
		viewPosition.x = Math.max(0, viewPosition.x);
		viewPosition.y = Math.max(0, viewPosition.y);
		viewPosition.x = Math.min(viewPosition.x, viewSize.width - viewportSize.width);
		viewPosition.y = Math.min(viewPosition.y, viewSize.height - viewportSize.height);
		viewport.setViewPosition(viewPosition);
		// Storing the current point means the next drag event applies only the movement since this
		// event, not the whole movement since the press.
		dragStartLoc = p;
	}
	
	@Override
	public void mouseReleased(MouseEvent e)
	{
		dragStartLoc = null;
		viewport.setCursor(null);
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}
}
