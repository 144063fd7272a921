/*
 * Lets a caller fill the table's popup menu before it is shown.
 */
package com.evtator.client.uisupport.etable;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public interface ETableContextMenuHandler {
  public void handleContextMenuWillOpen(JPopupMenu contextMenu, MouseEvent e);
}
