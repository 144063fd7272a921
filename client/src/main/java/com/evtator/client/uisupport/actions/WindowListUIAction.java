/*
 * Keeps a menu filled with one item per registered window that is marked for the window list;
 * choosing an item shows that window and brings it to front. The action registers itself as a
 * window listener when built and unregisters in dispose. initMenuItem records the target menu, and
 * each create, close or title change of a listed window rebuilds the items from the registry.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AppWindowListener;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class WindowListUIAction extends UIAction implements AppWindowListener {

  private JComponent menu;
  /**
   * Items this action added to menu, so a rebuild removes exactly these and leaves other menu
   * entries alone.
   */
  private List<JMenuItem> menuItemList = new ArrayList<JMenuItem>();

  public WindowListUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
    WindowRegistry.addAppWindowListener(this);
  }

  @Override
  public void dispose() {
    WindowRegistry.removeAppWindowListener(this);
    super.dispose();
  }

  public void uiActionPerformed(ActionEvent e) {
    logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
  }

  public JComponent initMenuItem(JComponent menu,  AXml itemXml, AbstractApplication appManager) {
    this.menu = menu;
    rebuildItems();
    // The items are added straight into menu by rebuildItems, so nothing is returned.
    return null;
  }

  public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager, AppFrame win) {
    return null;
  }

  @Override
  public void winCreated(AppWindow win) {
    // Windows outside the window list don't affect the menu, so no rebuild is done for them.
    if (win.isInWindowList())
      rebuildItems();
  }

  @Override
  public boolean winClosing(AppWindow win) {
    return true;
  }

  @Override
  public void winClosed(AppWindow win) {
    if (win.isInWindowList())
      rebuildItems();
  }

  @Override
  public void titleChanged(AppWindow win, String newTitle) {
    if (win.isInWindowList())
      rebuildItems();
  }

  private void rebuildItems() {
    for (int ii = 0; ii < menuItemList.size(); ii++) {
      JMenuItem menuItem = menuItemList.get(ii);
      // Until initMenuItem sets menu, a rebuild only refreshes menuItemList.
      if (menu != null) {
        menu.remove(menuItem);
      }
    }
    menuItemList.clear();

    for (AppWindow window : WindowRegistry.getAppWindows()) {
      // For debug only:
      if (window.isClosed()) {
        // A closed window still returned by the registry is skipped, and a stack trace is logged
        // to show which rebuild saw it.
        logger.log(Level.WARNING, "closed window still registered: " + window, new Exception());
        continue;
      }
      if (window.isInWindowList()) {
        // Each item holds the window ID and the title at rebuild time; the label stays current
        // only because titleChanged triggers a rebuild.
        JMenuItem menuItem = new JMenuItem(new WindowItemAction(window.getID(), window.getTitle()));
        menuItemList.add(menuItem);
        if (menu != null) {
          menu.add(menuItem);
        }
      }
    }
  }


  private static final class WindowItemAction extends AbstractAction {
    final int windowId;

    WindowItemAction(int windowId, String title) {
      super(title);
      this.windowId = windowId;
    }

    public void actionPerformed(ActionEvent e) {
      // The window is looked up by ID at click time instead of being held by the item; if it is no
      // longer registered, the click does nothing.
      for (AppWindow pWin : WindowRegistry.getAppWindows()) {
        if (pWin.getID() == windowId) {
          pWin.setVisible(true);
          pWin.toFront();
          break;
        }
      }
    }
  }
}
