package com.evtator.client.uisupport.etable;

import java.awt.event.MouseEvent;

public interface ETableContextMenuHandler2 {

  /**
   * open PopupMenu with apropriate context menu actions
   *
   * @param parentEvent - parent mouse event for the popup
   */
  public void showContextMenu(MouseEvent parentEvent);

}
