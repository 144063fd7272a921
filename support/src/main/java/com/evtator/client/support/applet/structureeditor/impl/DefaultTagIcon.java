/*
 * Renders a tag icon once, at construction, into an ARGB image shaped as a box with an arrow nose.
 * The nose points right for open tags and left for close tags. The shape is filled with the given
 * color, overlaid with a glossy image clipped to the shape, or outlined when that image is
 * unavailable, and labeled with the inherited tagName. paintIcon only draws that cached image,
 * shifted down by tagY so the tag lines up inside the overall line height from the superclass.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DefaultTagIcon extends AbstractTagIcon
{
  private static final int TEXT_PAD_X = 2;
  private static final int TEXT_PAD_Y = 0;
  private static final int NOSE_WIDTH = 5;

  private final int width;
  private final int tagY;
  private final BufferedImage bgImage;

  public DefaultTagIcon(boolean isCloseTag, String tagDisplayName, Color color, Font font, Font contentFont)
  {
    super(isCloseTag, tagDisplayName, font, contentFont);

    FontRenderContext frc = Util.getScreenFontRenderContext();
    TextLayout textLayout = new TextLayout(tagDisplayName, font, frc);
    // The text advance is padded on both sides, and width then adds another pad on each side plus
    // the nose; for example, an advance of 30 gives textWidth 34 and width 2+34+5+2 = 43.
    int textWidth = Math.round(textLayout.getAdvance()) + TEXT_PAD_X * 2;
    width = TEXT_PAD_X + textWidth + NOSE_WIDTH + TEXT_PAD_X;
    int tagTextAscent = Math.round(textLayout.getAscent());
    // When the line is taller than the tag, the tag moves down so its bottom sits above the
    // descent, plus one pixel: overallHeight 20, height 14 and descent 4 give 20-(4+14)+1 = 3.
    // Otherwise the tag is drawn at the top.
    int tmpTagY = overallHeight > height ? overallHeight - (Math.round(descent) + height) + 1 : 0;
    tagY = tmpTagY;

    int[] xpoints = new int[5];
    int[] ypoints = new int[5];
    int x1, x2, x3;
    int textX;
    if (isCloseTag)
    {
      // nose points to the left
      x1 = TEXT_PAD_X;
      x2 = x1 + NOSE_WIDTH;
      x3 = x2 + textWidth;
      xpoints[0] = x2;
      ypoints[0] = 0;
      xpoints[1] = x3;
      ypoints[1] = 0;
      xpoints[2] = x3;
      ypoints[2] = height;
      xpoints[3] = x2;
      ypoints[3] = height;
      xpoints[4] = x1;
      ypoints[4] = height / 2;
      textX = x2 + TEXT_PAD_X;
    }
    else
    {
      // nose points to the right
      x1 = TEXT_PAD_X;
      x2 = x1 + textWidth;
      x3 = x2 + NOSE_WIDTH;
      xpoints[0] = x1;
      ypoints[0] = 0;
      xpoints[1] = x2;
      ypoints[1] = 0;
      xpoints[2] = x3;
      ypoints[2] = height / 2;
      xpoints[3] = x2;
      ypoints[3] = height;
      xpoints[4] = x1;
      ypoints[4] = height;
      textX = x1 + TEXT_PAD_X;
    }
    Polygon polygon = new Polygon(xpoints, ypoints, 5);
    bgImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bgImage.createGraphics();
    g.setColor(color);
    g.fillPolygon(polygon);
    Icon glossyOverlayIcon = Resources.getIcon("glossy-overlay.png");
    // The instanceof test is also false for null, so any result that is not an ImageIcon takes the
    // outline branch.
    if (glossyOverlayIcon instanceof ImageIcon)
    {
      g.setClip(polygon);
      Image overlayImage = ((ImageIcon) glossyOverlayIcon).getImage();
      Rectangle bounds = polygon.getBounds();
      g.drawImage(overlayImage, bounds.x, bounds.y, bounds.width, bounds.height, null);
    }
    else
    {
      g.setColor(Colors.getForeground());
      g.drawPolygon(polygon);
    }
    g.setFont(font);
    g.setColor(Colors.getForegroundColor(color));
    // The baseline sits one ascent below the top edge, because TEXT_PAD_Y is zero.
    g.drawString(tagName, textX, TEXT_PAD_Y + tagTextAscent);
  }

  public int getIconWidth()
  {
    return width;
  }

  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    // The origin is moved back afterwards so later painting with the same Graphics is not offset.
    g.translate(x, y + tagY);
    g.drawImage(bgImage, 0, 0, null);
    g.translate(-x, -y - tagY);
  }

  @Override
  public boolean forceLineBreak()
  {
    return false;
  }

}
