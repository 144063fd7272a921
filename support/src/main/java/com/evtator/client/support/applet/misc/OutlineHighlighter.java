/*
 * Strokes a fixed shape onto a component with the given color and stroke, then restores the
 * graphics' previous stroke and color so later painting is unaffected.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.JComponent;

/**
 * Highlights a component by drawing an outline.
 */
public class OutlineHighlighter implements Painter
{
	private final Shape		outlineShape;
	private final Color		color;
	private final Stroke	stroke;


	public OutlineHighlighter(Shape outlineShape, Color color, Stroke stroke)
	{
		this.outlineShape = outlineShape;
		this.color = color;
		this.stroke = stroke;
	}


	@Override
	public void paint(Graphics g, JComponent c)
	{
		// A null shape only logs a warning and returns before touching the graphics, so nothing is
		// drawn.
		if (outlineShape == null)
		{
			MiscUtil.getLogger().warning("outlineShape is null");
			return;
		}
		Graphics2D g2 = (Graphics2D) g;

		// save
		Stroke orgStroke = g2.getStroke();
		Color orgColor = g2.getColor();

		// draw
		g2.setStroke(stroke);
		g2.setColor(color);
		g2.draw(outlineShape);

		// restore
		g2.setStroke(orgStroke);
		g2.setColor(orgColor);
	}

}
