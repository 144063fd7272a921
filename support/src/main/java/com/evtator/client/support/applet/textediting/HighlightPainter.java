package com.evtator.client.support.applet.textediting;

import java.awt.Graphics;

/**
 * Painting backgrounds for {@link TextRangeList} ranges.
 * 
 * @param g graphics for painting
 * @param x left coordinate
 * @param y top coordinate
 * @param width width
 * @param height height
 * @param range range to be painted
 */
public interface HighlightPainter {

   /**
    * x, y, width and height give the area to fill for the given range.
    */
   public void paintHighlight(Graphics g, int x, int y, int width, int height, TextRange range);

}
