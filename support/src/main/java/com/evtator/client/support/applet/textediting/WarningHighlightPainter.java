/*
 * Draws a warning highlight as a one-pixel underline along the bottom edge of the box it is given.
 */
package com.evtator.client.support.applet.textediting;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

/** Highlight warning by underlining it with a line. */
public class WarningHighlightPainter implements HighlightPainter
{
	private final Color warningHighlightColor =  new Color(0xff, 0xc8, 0x00, 0xd4);

	@Override
	public void paintHighlight(Graphics g, int x, int y, int width, int height, TextRange r)
	{
		Graphics2D g2 = (Graphics2D)g;
        g2.setColor(this.warningHighlightColor);
        // For x=10, width=5, y=0 and height=16, the line covers pixels 10 through 14 on row 15.
        g2.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	}
}
