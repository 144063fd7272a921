/*
 * Describes the geometry of a column-based target page: margins, paper height, equal-width columns
 * with gaps, and rectangles kept free of content. paperWidth derives the full width from those
 * values, and paint draws the page outline with the reserved areas filled.
 */
package com.evtator.client.support.planning.pagination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class TargetPage {

	public final double topMargin;
	public final double bottomMargin;
	public final double paperHeight;
	public final double leftMargin;
	public final double columnWidth;
	public final double columnSep;
	public final int columnCount;
	public final List<Rectangle2D.Double> reservedAreaList;
	public TargetPage(double topMargin, double bottomMargin, double paperHeight,
		double leftMargin, double columnWidth, double columnSep,
		int columnCount, List<Rectangle2D.Double> reservedAreaList) {
		this.topMargin = topMargin;
		this.bottomMargin = bottomMargin;
		this.paperHeight = paperHeight;
		this.leftMargin = leftMargin;
		this.columnWidth = columnWidth;
		this.columnSep = columnSep;
		this.columnCount = columnCount;
		this.reservedAreaList = reservedAreaList;
	}

	/**
	 * Left margin is counted twice, so the right margin matches it; e.g. margin 20, three columns
	 * of 100 and gap 10 give 20+20+300+20 = 360.
	 */
	public double paperWidth() {
		return leftMargin + leftMargin + columnCount * columnWidth
			+ (columnCount - 1) * columnSep;
	}

	public void paint(Graphics2D g, double x, double y) {
		Color orgColor = g.getColor();
		double paperWidth = paperWidth();
		Rectangle2D.Double r = new Rectangle2D.Double(x, y, paperWidth,
			paperHeight);
		g.setColor(Color.DARK_GRAY);
		g.draw(r);

		// Reserved rectangles are relative to the page origin, so the context is shifted to (x, y)
		// for filling and shifted back afterwards to leave the caller's transform unchanged.
		g.translate(x, y);

		g.setColor(Color.RED);

		for (Rectangle2D.Double r2d : reservedAreaList) {
			g.fill(r2d);
		}
		g.translate(-x, -y);

		// Restores the caller's colour after drawing in grey and red.
		g.setColor(orgColor);
	}

	@Override
	public String toString() {
		return "targetPage with reserved areas: " + reservedAreaList;
	}
}
