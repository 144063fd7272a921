/*
 * Draws a small filled, outlined triangle that marks a tag next to its content. It points right
 * for an opening tag and left for a closing tag, and sits on the content baseline. The polygon is
 * built once in the constructor, and paintIcon only translates to it.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

public class AngleTagIcon extends AbstractTagIcon
{
	private static final int TEXT_PAD_X = 2;
	private static final int NOSE_WIDTH = 5;
	private static final int HEIGHT = 8;
	private final Color color;
	private final int width;
	private final Polygon polygon;
	private final int tagY;

	public AngleTagIcon(boolean isCloseTag, String tagDisplayName, Color color, Font font, Font contentFont)
	{
		super(isCloseTag, tagDisplayName, font, contentFont);
		this.color = color;

		// The tag name plays no part in the width: 2 + 5 + 2 = 9 pixels.
		width = TEXT_PAD_X + NOSE_WIDTH + TEXT_PAD_X;
		// Extra downward shift used in paintIcon when a content line is taller than the tag font,
		// for example overallHeight 16, descent 3.4 and height 12 give 16 - (3 + 12) + 1 = 2.
		tagY = overallHeight > height ? overallHeight - (Math.round(descent) + height) + 1 : 0;

		// The triangle spans HEIGHT (8) pixels upward from this baseline, and its tip is at baseY
		// - 4.
		int baseY = Math.round(getBaseLineOffset());

		int[] xpoints = new int[3];
		int[] ypoints = new int[3];

		if (isCloseTag)
		{
			int x1 = TEXT_PAD_X;
			int x2 = x1 + NOSE_WIDTH;

			xpoints[0] = x2;    ypoints[0] = baseY - HEIGHT;
			xpoints[1] = x2;    ypoints[1] = baseY;
			xpoints[2] = x1;    ypoints[2] = baseY - HEIGHT / 2;
		}
		else
		{
			int x1 = TEXT_PAD_X;
			int x2 = x1 + NOSE_WIDTH;

			xpoints[0] = x1;    ypoints[0] = baseY - HEIGHT;
			xpoints[1] = x1;    ypoints[1] = baseY;
			xpoints[2] = x2;    ypoints[2] = baseY - HEIGHT / 2;
		}

		polygon = new Polygon(xpoints, ypoints, xpoints.length);
	}

	@Override
	public int getIconWidth()
	{
		return width;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.translate(x, y + tagY);

		AppletUtil.setDesktopRenderingHints(g);

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.setColor(color);
		g.fillPolygon(polygon);
		g.setColor(Colors.getForeground());
		g.drawPolygon(polygon);

		// Restores the caller's origin, because the same Graphics goes on to paint other content.
		g.translate(-x, -y - tagY);
	}

	@Override
	public boolean forceLineBreak()
	{
		return false;
	}
}
