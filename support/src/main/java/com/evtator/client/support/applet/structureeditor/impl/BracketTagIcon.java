/*
 * Draws a thin square bracket that marks a tag next to its content: "[" for an opening tag and "]"
 * for a closing tag. The bracket is as tall as the tag font's text. The constructor lowers it when
 * the content line is taller, so its bottom lines up with the content descent.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

public class BracketTagIcon extends AbstractTagIcon
{
	private static final int WIDTH = 2;
	private static final int PAD_X = 2;
	private final Color color;
	private final int bracketY;

	public BracketTagIcon(boolean isCloseTag, String tagDisplayName, Color color, Font font, Font contentFont)
	{
		super(isCloseTag, tagDisplayName, font, contentFont);
		this.color = color;

		// For example, overallHeight 18, descent 4.2 and height 13 give 18 - (4 + 13) = 1 pixel of
		// shift.
		bracketY = overallHeight > height ? overallHeight - (Math.round(descent) + height) : 0;
	}

	@Override
	public int getIconWidth()
	{
		// A fixed 2 + 2 + 2 = 6 pixels, whatever the tag name.
		return PAD_X + WIDTH + PAD_X;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.translate(x, y);

		g.setColor(color);
		if (!isCloseTag())
		{
			// Top and bottom strokes run from x = 2 to x = 3; the vertical stroke is at the left
			// for an opening tag and at the right for a closing one.
			g.drawLine(PAD_X, bracketY, PAD_X + WIDTH - 1, bracketY);
			g.drawLine(PAD_X, bracketY, PAD_X, bracketY + height);
			g.drawLine(PAD_X, bracketY + height, PAD_X + WIDTH - 1, bracketY + height);
		}
		else
		{
			g.drawLine(PAD_X, bracketY, PAD_X + WIDTH - 1, bracketY);
			g.drawLine(PAD_X + WIDTH - 1, bracketY, PAD_X + WIDTH - 1, bracketY + height);
			g.drawLine(PAD_X, bracketY + height, PAD_X + WIDTH - 1, bracketY + height);
		}

		g.translate(-x, -y);
	}

	@Override
	public boolean forceLineBreak()
	{
		return false;
	}
}
