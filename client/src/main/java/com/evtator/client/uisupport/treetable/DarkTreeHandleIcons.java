/*
 * Draws four triangular tree handle icons once, when the class is initialised: a collapsed handle
 * pointing right and an expanded handle pointing down, each in white and in a mid grey. Each image
 * is a transparent 14 by 16 ARGB buffer on which one closed triangle path is filled in the given
 * colour.
 */
package com.evtator.client.uisupport.treetable;

import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Dark icons for handles in a tree(table)
 */
public class DarkTreeHandleIcons {

  /**
   * This must stay declared above the icon fields. It is not a compile-time constant, so the dark
   * icon initialisers would see null if it came after them.
   */
  private static final Color darkColor = new Color(0x86, 0x86, 0x86, 0xff);

  public static final Icon expandedIconBright = new ImageIcon(createExpandedImage(Color.WHITE));
  public static final Icon expandedIconDark = new ImageIcon(createExpandedImage(darkColor));
  public static final Icon collapsedIconBright = new ImageIcon(createCollapsedImage(Color.WHITE));
  public static final Icon collapsedIconDark = new ImageIcon(createCollapsedImage(darkColor));

  private static BufferedImage createCollapsedImage(Color c) {
    BufferedImage result = new BufferedImage(14, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = result.createGraphics();
    AppletUtil.setDesktopRenderingHints(g);
    g.setColor(c);
    // The vertices (3,3), (11,7.5) and (3,12) give a vertical left edge with the tip pointing
    // right.
    fillTriangle(g, X1, Y1, X3, Y2, X1, Y4);
    g.dispose();
    return result;
  }

  private static BufferedImage createExpandedImage(Color c) {
    BufferedImage result = new BufferedImage(14, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = result.createGraphics();
    AppletUtil.setDesktopRenderingHints(g);
    g.setColor(c);
    // The vertices (3,3), (12,3) and (7.5,11) give a horizontal top edge with the tip pointing
    // down.
    fillTriangle(g, X1, Y1, X4, Y1, X2, Y3);
    g.dispose();
    return result;
  }

  /**
   * These are compile-time constants, so they are inlined and can be used by the icon initialisers
   * declared above them.
   */
  private static final double X1 = 3;
  private static final double X2 = 7.5;
  private static final double X3 = 11;
  private static final double X4 = 12;
  private static final double Y1 = 3;
  private static final double Y2 = 7.5;
  private static final double Y3 = 11;
  private static final double Y4 = 12;

  private static void fillTriangle(Graphics2D g, double x1, double y1, double x2, double y2, double x3, double y3) {
    GeneralPath p = new GeneralPath();
    p.moveTo(x1, y1);
    p.lineTo(x2, y2);
    p.lineTo(x3, y3);
    p.closePath();
    g.fill(p);
  }
}
