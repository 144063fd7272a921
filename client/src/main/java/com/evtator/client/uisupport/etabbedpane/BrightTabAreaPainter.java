/*
 * Paints a tab shape with rounded top corners on a Graphics2D, using fixed colours given at
 * construction. It draws three shadow outlines around the shape, then fills it and draws its
 * border. The caller's colour is restored at the end, but antialiasing is left switched on.
 */
package com.evtator.client.uisupport.etabbedpane;

import com.evtator.client.uisupport.misc.AreaPainter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class BrightTabAreaPainter implements AreaPainter {
   /**
    * arcSize is the corner arc width and height. hgap is both the left inset and the top inset of
    * the main shape.
    */
   private static final int arcSize = 10;
   private static final int hgap = 2;

   private final Color bgColor;
   private final Color borderColor;
   private final Color shadowColor1;
   private final Color shadowColor2;
   
   public BrightTabAreaPainter(Color bgColor, Color borderColor, Color shadowColor1, Color shadowColor2) {
      this.bgColor = bgColor;
      this.borderColor = borderColor;
      this.shadowColor1 = shadowColor1;
      this.shadowColor2 = shadowColor2;
   }
   
   @Override
   public void paint(Graphics2D g, int x, int y, int w, int h) {
      Color sc = g.getColor();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      g.setColor(this.shadowColor2);
      // Each rectangle is arcSize taller than the area, so its bottom corners fall below it. For
      // example, with h=20 the shape starts at y+2 and ends at y+32, past y+20, so only the top
      // corners show as rounded.
      g.drawRoundRect(x + hgap - 2, y + hgap, w - hgap - 2 + 4, h + arcSize, arcSize, arcSize);
      g.drawRoundRect(x + hgap + 1, y + 1, w - hgap - 2 - 2, h + arcSize, arcSize, arcSize);
      g.setColor(this.shadowColor1);
      g.drawRoundRect(x + hgap - 1, y + 3, w - hgap - 2 + 2, h + arcSize, arcSize, arcSize);
      g.setColor(this.bgColor);
      // The fill comes before the border on the same rectangle so that the fill does not cover the
      // outline.
      g.fillRoundRect(x + hgap, y + hgap, w - hgap - 2, h + arcSize, arcSize, arcSize);
      g.setColor(this.borderColor);
      g.drawRoundRect(x + hgap, y + hgap, w - hgap - 2, h + arcSize, arcSize, arcSize);
      
      g.setColor(this.shadowColor1);
      // With hgap=2, this draws a short bottom line from x to x+1 under the gap left of the shape.
      g.drawLine(x, y + h - 1, x + hgap - 1, y + h - 1);
      
      g.setColor(sc);
   }
}
