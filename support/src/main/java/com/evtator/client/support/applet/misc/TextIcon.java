/*
 * Draws a text string as a Swing Icon, optionally on a filled background rectangle, with the same
 * padding on every side. All sizes are measured once in the constructor, so the icon's width and
 * height stay fixed after creation.
 */
package com.evtator.client.support.applet.misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

import javax.swing.Icon;

public class TextIcon implements Icon {
	private final String text;
	private final Font font;
	private final Color fgColor;
	private final Color bgColor;
	private final int pad;
	private final int ascent;
	private final int descent;
	private final int width;

	public TextIcon(String text, Font font, Color fgColor, Color bgColor, int pad) {
		this.text = text;
		this.font = font;
		this.fgColor = fgColor;
		this.bgColor = bgColor;
		this.pad = pad;
		// Metrics come from a render context that has antialiasing and fractional metrics switched
		// on, without reference to any component.
		FontRenderContext frc = new FontRenderContext(null, true, true);
		LineMetrics lineMetrics = font.getLineMetrics(text, frc);
		// Pad is added on both sides: a measured width of 40.4 with pad 3 gives 40 + 6 = 46.
		width = (int)Math.round(font.getStringBounds(text, frc).getWidth()) +2*pad;
		ascent = Math.round(lineMetrics.getAscent()) + pad;
		// Height is ascent plus descent, each already padded, so the icon gains 2 * pad above and
		// below the text.
		descent = Math.round(lineMetrics.getDescent()) + pad;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Color and font of the caller's Graphics are restored afterwards so later painting is not
		// affected.
		Color savedColor = g.getColor();
		Font savedFont = g.getFont();
		// A null background leaves the area behind the text unpainted.
		if (bgColor != null) {
			g.setColor(bgColor);
			g.fillRect(x, y, width, ascent + descent);
		}
		g.setColor(fgColor);
		g.setFont(font);
		// drawString takes the baseline, so y + ascent places the top of the padded box at y.
		g.drawString(text, x + pad, y + ascent);
		g.setColor(savedColor);
		g.setFont(savedFont);
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return ascent + descent;
	}

}
