/*
 * Paints a tag as a 2x2 dot in the tag color, without text, centred vertically within the tag
 * height. The dot shifts down like other tag icons when the line is taller than the tag, and open
 * and close tags draw the same dot.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

/**
 * Icon for dot tag.
 * Since dot tags have a very small width the tag name is not displayed as text.
 */
public class DotTagIcon extends AbstractTagIcon
{
  private final static int WIDTH = 2;
  private final static int PAD_X = 0;
  private final static int DOT_HEIGHT = 2;

  private final Color color;
  private final int dotY;

  public DotTagIcon(boolean isCloseTag, String tagName, Color color, Font font, Font contentFont)
  {
    super(isCloseTag, tagName, font, contentFont);
    this.color = color;
    // With overallHeight 20, height 14 and descent 4, the offset is 2 and dotY is 2 + (14-2)/2 =
    // 8.
    int tmpDotY = overallHeight > height ? overallHeight - (Math.round(descent) + height) : 0;
    dotY = tmpDotY + (height - DOT_HEIGHT) / 2;
  }

  @Override
  public int getIconWidth()
  {
    return WIDTH;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    // The translation is undone at the end so the caller's origin is restored.
    g.translate(x, y);
    g.setColor(color);
    if (!isCloseTag())
    {
      g.fillRect(PAD_X, dotY, WIDTH, DOT_HEIGHT);
    }
    else
    {
      g.fillRect(PAD_X, dotY, WIDTH, DOT_HEIGHT);
    }
    g.translate(-x, -y);
  }

  @Override
  public boolean forceLineBreak()
  {
    return false;
  }

}
