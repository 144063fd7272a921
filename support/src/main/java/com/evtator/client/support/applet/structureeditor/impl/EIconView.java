/*
 * Icon view that reads three things from the element's attributes at construction: whether the
 * icon is a BaselineIcon, and the force-line-break and blank flags. These drive baseline alignment
 * and break weight. Painting first draws layered highlights and then the icon. Inside a
 * ListItemParagraphView the highlight area is stretched to the full row height.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.Icon;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.IconView;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Custom icon view.
 * Especially: sets internal field variable "forceLineBreak".
 */
public class EIconView extends IconView
{
  /**
   * Null when the icon is not a BaselineIcon, which leaves alignment to the default.
   */
  private BaselineIcon baselineIcon;
  private boolean forceLineBreak;
  private boolean isBlank;


  public EIconView(Element elem)
  {
    super(elem);
    Icon icon = StyleConstants.getIcon(elem.getAttributes());
    if (icon instanceof BaselineIcon)
    {
      baselineIcon = (BaselineIcon) icon;
    }
    this.forceLineBreak = EStyleConstants.isForceLineBreak(elem.getAttributes());
    this.isBlank = EStyleConstants.isBlank(elem.getAttributes());
  }

  @Override
  public float getAlignment(int axis)
  {
    // The zero-height check avoids dividing by zero. With height 16 and baseline offset 12, the
    // descent is 4 and the alignment is (16-4)/16 = 0.75.
    if (axis == View.Y_AXIS && baselineIcon != null && baselineIcon.getIconHeight() != 0)
    {
      float descent = baselineIcon.getIconHeight() - baselineIcon.getBaseLineOffset();
      return (baselineIcon.getIconHeight() - descent) / baselineIcon.getIconHeight();
    }
    return super.getAlignment(axis);
  }

  public void paint(Graphics g, Shape a)
  {
    Rectangle rect = a.getBounds();
    // The parent is the row and the grandparent the paragraph; the row bounds replace y and height
    // so the highlight covers the whole row, while x and width stay the icon's own.
    if (getParent() != null)
    { // adjust height/y of rect
      View rowView = getParent();
      if (rowView.getParent() instanceof ListItemParagraphView)
      {
        ListItemParagraphView paragraphView = (ListItemParagraphView) rowView.getParent();
        Rectangle rowAllocation = paragraphView.getRowBounds(rowView);
        if (rowAllocation != null)
        {
          rect.y = rowAllocation.y;
          rect.height = rowAllocation.height;
        }
      }
    }
    Component c = getContainer();
    if (c instanceof JTextComponent)
    {
      int startOffset, endOffset;
      startOffset = getStartOffset();
      endOffset = getEndOffset();
      JTextComponent tc = (JTextComponent) c;
      Highlighter h = tc.getHighlighter();
      // Highlights are painted before super.paint so the icon is drawn on top of them.
      if (h instanceof LayeredHighlighter)
      {
          ((LayeredHighlighter) h).paintLayeredHighlights(g, startOffset, endOffset,
                                                          rect, tc, this);
      }
    }
    super.paint(g, a);
  }

  @Override
  public int getBreakWeight(int axis, float pos, float len)
  {
    // The forced break is checked first, so a view that is both forced and blank returns the
    // forced weight; the Y axis always falls through to the default.
    if (forceLineBreak && axis == View.X_AXIS)
    {
      return ForcedBreakWeight; // == 3000
    }
    else if (isBlank && axis == View.X_AXIS)
    {
      // A blank icon offers a good break point without forcing one.
      return 2000; // ExcellentBreakWeight
    }
    return super.getBreakWeight(axis, pos, len);
  }

}
