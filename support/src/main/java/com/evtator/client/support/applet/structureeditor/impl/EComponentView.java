/*
 * Swing view for embedded components. It sets the vertical alignment so that a component lines up
 * with the text baseline: the alignment is ascent divided by component height. The ascent comes
 * from the component's baselineOffset hint, else from the height minus the font descent, else a
 * fixed 14. A component can also force a line break through the same hint interface.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import java.awt.Component;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

import javax.swing.text.AttributeSet;
import javax.swing.text.ComponentView;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Customizable ComponentView.
 * Uses the ComponentViewHints interface of the component for baseline alignment and forced line breaks.
 */
public class EComponentView extends ComponentView
{
  private static final FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

  public EComponentView(Element elem)
  {
    super(elem);
  }

  /**
   * For example, a component 20 high with baselineOffset 15 yields an alignment of 0.75.
   */
  public float getAlignment(int axis)
  {
    if (axis == Y_AXIS)
    {
      AttributeSet as = getElement().getAttributes();
      Component c = StyleConstants.getComponent(as);
      if (c != null)
      {
        float height = c.getHeight();
        float ascent = -1;
        if (c instanceof ComponentViewHints)
        {
          float baselineOffset = ((ComponentViewHints) c).baselineOffset();
          if (baselineOffset >= 0)
          {
            ascent = baselineOffset;
          }
        }
        if (ascent < 0)
        {
          Document d = getElement().getDocument();
          if (d instanceof StyledDocument)
          {
            // The descent is measured for "M" in the element's font, using a shared render context
            // with antialiasing and fractional metrics.
            LineMetrics lm = ((StyledDocument) d).getFont(as).getLineMetrics("M", fontRenderContext);
            ascent = height - lm.getDescent();
          }
        }
        if (ascent < 0)
        {
          // Reached when the document is not a StyledDocument or the descent exceeds the component
          // height.
          ascent = 14;
        }
        return ascent / height;
      }
    }
    return super.getAlignment(axis);
  }

  @Override
  public int getBreakWeight(int axis, float pos, float len)
  {
    Component c = StyleConstants.getComponent(getElement().getAttributes());
    if (c instanceof ComponentViewHints && ((ComponentViewHints) c).forceLineBreak())
    {
      // A forced weight makes the row end at this view.
      return ForcedBreakWeight; // == 3000
    }
    return super.getBreakWeight(axis, pos, len);
  }

}
