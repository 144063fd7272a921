/*
 * Base for the tag icons. The constructor measures the tag font and the content font once, and the
 * resulting heights and descent set the icon height and the baseline that subclasses draw against.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

public abstract class AbstractTagIcon implements TagIcon
{
	private final boolean isCloseTag;
	protected final String tagName;

	protected final Font font;
	protected final int height;
	protected final int overallHeight;
	protected final float descent;

	public AbstractTagIcon(boolean isCloseTag, String tagName, Font font, Font contentFont)
	{
		this.isCloseTag = isCloseTag;
		this.tagName = tagName;
		this.font = font;

		FontRenderContext frc = Util.getScreenFontRenderContext();
		TextLayout textLayout = new TextLayout("Ag", font, frc);
		// The sample "Ag" has both an ascender and a descender, so this is the full glyph height
		// of the tag font plus one pixel.
		height = Math.round(textLayout.getAscent() + textLayout.getDescent()) + 1;

		textLayout = new TextLayout("Ag", contentFont, frc);
		// The icon is never shorter than a content line, including its leading.
		overallHeight = Math.max(height, Math.round(textLayout.getAscent() + textLayout.getDescent() + textLayout.getLeading()) + 1);
		descent = textLayout.getDescent();
	}

	@Override
	public float getDescent()
	{
		return descent;
	}

	@Override
	public String getTagName()
	{
		return tagName;
	}

	@Override
	public boolean isCloseTag()
	{
		return isCloseTag;
	}

	@Override
	public float getBaseLineOffset()
	{
		// Distance from the top of the icon to the content baseline, for example overallHeight 16
		// and descent 3.4 give 16 - 3 - 1 = 12.
		return overallHeight - Math.round(descent) - 1;
	}

	@Override
	public int getIconHeight()
	{
		return overallHeight;
	}
}
