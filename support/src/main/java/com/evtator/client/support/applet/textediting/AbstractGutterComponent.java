/*
 * Base for a strip component of fixed width: each size query keeps what JComponent reports but
 * replaces the width with the value the subclass supplies, so a subclass controls only the width.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.Colors;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;

//-------------------------------------------------------------
// ABSTRACT COMPONENT

public abstract class AbstractGutterComponent extends JComponent {

  //--------------
  // ABSTRACT
    
  protected abstract int gutterComponentWidth();
  
  //--------------
  // COLORS
  
  protected Color gutterForeground() {
    return Colors.getForeground(3);
  }

  //--------------
  // SIZES

  public Dimension getPreferredSize() {
    Dimension preferredSize = super.getPreferredSize(); 
    // Only the width is replaced; the height stays as the superclass computed it.
    preferredSize.width = gutterComponentWidth();
    return preferredSize;
  }

  public Dimension getMinimumSize() {
    Dimension minimumSize = super.getMinimumSize(); 
    minimumSize.width = gutterComponentWidth();
    return minimumSize;
  }

  public Dimension getMaximumSize() {
    Dimension maximumSize = super.getMaximumSize(); 
    maximumSize.width = gutterComponentWidth();
    // An unbounded maximum height lets a layout stretch the component vertically while its width
    // stays fixed.
    maximumSize.height = Integer.MAX_VALUE;
    return maximumSize;
  }
}
