package com.evtator.client.support.applet.misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

// Icon showing a color as a filled rectangle with a black border, vertically centered in 16 pixels
public class ColorIcon implements Icon {
  private Color fillColor;
  private int   width, height;

  /**
   * height should not exceed 16, because paintIcon centres the rectangle inside a fixed
   * 16-pixel-tall area; for height 8 the offset is (16-8)/2 = 4.
   */
  public ColorIcon(Color fillColor, int width, int height) {
    this.fillColor = fillColor;
    this.width = width;
    this.height = height;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // The graphics color is restored at the end so that the caller's later painting is unaffected.
    final Color origColor = g.getColor();
    // A null fill color draws only the border.
    if (fillColor != null) {
      g.setColor(fillColor);
      // The fill is inset by one pixel on each side so that the border drawn next frames it
      // without overdraw.
      g.fillRect(x+1, y+(16-height)/2+1, width-2, height-2);
    }
    g.setColor(Color.BLACK);
    // drawRect covers width+1 by height+1 pixels, which is why one is subtracted from each.
    g.drawRect(x, y+(16-height)/2, width-1, height-1);
    g.setColor(origColor);
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    // This is always 16, independent of height, so icons of different heights line up in rows of
    // 16 pixels.
    return 16;
  }

  private static Map<Color, Icon> colorIconCache = new HashMap<Color, Icon>();

  /**
   * One shared instance per color, keyed by Color equality; a null color is cached too and yields
   * a border-only icon.
   */
  public static Icon get8x8ColorIcon(Color color) {
    Icon result = colorIconCache.get(color);
    if (result == null) {
      result = new ColorIcon(color, 8, 8);
      colorIconCache.put(color, result);
    }
    return result;
  }

  /** Size of the color boxes drawn by {@link #drawOverlayColorBox}. */
  public static Dimension getSize() {
    return new Dimension(8, 8);
  }

  /** Draws the box of {@link #get8x8ColorIcon} with its top left corner at x, y. */
  public static void drawOverlayColorBox(Graphics g, int x, int y, Color color) {
    // paintIcon centres the box in 16 pixels, so it starts 4 pixels below the given y
    get8x8ColorIcon(color).paintIcon(null, g, x, y - 4);
  }

}
