package com.evtator.client.support.applet.structureeditor.impl;

import javax.swing.text.Element;

public class EComponentViewJava7Fixed extends EComponentView
{

  public EComponentViewJava7Fixed(Element elem)
  {
    super(elem);
  }

  // Horizontally the minimum span is fixed to the preferred span.
  @Override
  public float getMinimumSpan(int axis)
  {
    // Prevents the row layout from squeezing the component narrower than its preferred width.
    if (axis == X_AXIS)
    {
      return getPreferredSpan(axis);
    }
    return super.getMinimumSpan(axis);
  }

}
