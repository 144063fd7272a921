package com.evtator.client.uisupport.etable;

import java.awt.Color;
import java.awt.Font;

import javax.swing.border.Border;

/**
 * Common styling target for renderers and editors, so a CellStyler can style either without
 * knowing the component type.
 */
public interface StyledCell
{
   
   // contains abstraction methods for table cell components in order
   // to be able to set styles
   
   public void setForeground(Color fg);
   
   public void setBackground(Color bg);
   
   public void setBorder(Border border);
   
   public void setFont(Font font);
   
}
