/*
 * Draws the column headers of the same CalendarView the body uses, shifted left by viewPosition so
 * they line up with the body's horizontal offset. Width comes from the body's preferred or maximum
 * size, and height comes from the view's header height, or 100 when no view is set. A double
 * left-click on a column header switches the owning component's view mode to that column.
 */
package com.evtator.client.javaclient.calendarcommon;

import com.evtator.client.support.schedule.CalendarView;
import com.evtator.client.support.schedule.ViewColumnHeader;
import com.evtator.client.support.util.DesktopRenderingHints;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;

import javax.swing.JComponent;

/**
 * The view header panel.
 *
 */

public class GraphicalCalendarViewHeader extends JComponent {

	private AbstractCalendarScheduleComponent component;
	private CalendarView view;
	private GraphicalCalendarViewBody bodyView;
	private int viewPosition = 0;

	public GraphicalCalendarViewHeader(AbstractCalendarScheduleComponent component, GraphicalCalendarViewBody bodyView) {
		this(component, null, bodyView);
	}

	public GraphicalCalendarViewHeader(AbstractCalendarScheduleComponent component, CalendarView view, GraphicalCalendarViewBody bodyView) {
		this.component = component;
		this.view = view;
		this.bodyView = bodyView;
		addMouseListener(new MouseListenerImpl());
	}

	public void setView(CalendarView view) {
		this.view = view;
	}

	/**
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g) {
		// use better rendering hints
		DesktopRenderingHints.setHints(g);
		super.paint(g);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (view == null) {
			return;
		}
		// offset by view position
		g.translate(-viewPosition, 0);
		view.paintHeader(g);
	}
	
	public Dimension getMinimumSize() {
		if (view == null) {
			return super.getMinimumSize();
		}
		FontRenderContext frc = getHeaderFontRenderContext();
		// A width of 0 lets the header shrink horizontally to nothing.
		return new Dimension(0, view.getHeaderHeight(frc));
	}

	public Dimension getPreferredSize() {
		int width = bodyView.getPreferredSize().width;
		int height = 100;
		if (view != null) {
			FontRenderContext frc = getHeaderFontRenderContext();
			height = view.getHeaderHeight(frc);
		}
		return new Dimension(width, height);
	}

	public Dimension getMaximumSize() {
		int width = bodyView.getMaximumSize().width;
		int height = 100;
		if (view != null) {
			FontRenderContext frc = getHeaderFontRenderContext();
			height = view.getHeaderHeight(frc);
		}
		return new Dimension(width, height);
	}

	/**
	 * Stores the horizontal offset used by painting and hit testing, then repaints.
	 */
	public void setViewPosition(int x) {
		viewPosition = x;
		repaint();
	}

	private FontRenderContext getHeaderFontRenderContext() {
		Graphics g = getGraphics();
		if (g != null) {
			return ((Graphics2D) g).getFontRenderContext();
		}
		// Before a Graphics exists, falls back to an identity transform without antialiasing or
		// fractional metrics, so the header height can still be measured.
		return new FontRenderContext(null, false, false);
	}
	
	private class MouseListenerImpl extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
				// Converts the click to view coordinates: a click at x 30 with viewPosition 120
				// looks up x 150.
				ViewColumnHeader header = view.getHeaderAt(x + viewPosition, y);
				if (header != null) {
					component.setViewMode(header);
				}
			}
		}
	}
	
}
