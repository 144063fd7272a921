package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;

import javax.swing.JMenuItem;

/** Makes menu items available in the context menu for edited nodes. */
public interface ContextMenuItemProvider {
  /**
   * Items are passed one at a time to the handler. eventX is the click position, and isTable tells
   * whether the click was in a table.
   */
  public void provideItems(int eventX, boolean isTable, StructureNode clickedNode, StructureNode pickedNode, Handler<JMenuItem> handler);
}
