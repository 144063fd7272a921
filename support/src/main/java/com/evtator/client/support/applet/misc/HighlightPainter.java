/*
 * Fills a list of shapes, each with its own paint, onto a component's graphics in the order they
 * were added, then restores the original paint. The list persists across paints until clear is
 * called.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.Pair;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class HighlightPainter implements Painter {
	
	List<Pair<Shape, Paint>> highlightAreas = new ArrayList<Pair<Shape, Paint>>();
	
	public void addHighlightArea(Shape area, Paint paint) {
		highlightAreas.add(Pair.create(area, paint));
	}
	
	public void clear() {
		highlightAreas.clear();
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D) g;
		Paint orgPaint = g2.getPaint();
		for (Pair<Shape, Paint> highlightArea:highlightAreas) {
			// A pair missing its shape or its paint is skipped with a warning, and the remaining
			// areas are still painted.
			if (highlightArea.first == null || highlightArea.second == null) {
				MiscUtil.getLogger().warning("highlight area or paint not defined");
				continue;
			}
			g2.setPaint(highlightArea.second);
			g2.fill(highlightArea.first);
		}
		g2.setPaint(orgPaint);
	}
}
