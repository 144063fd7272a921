/*
 * Groups the sub actions listed in the menu item XML into one action. It shows them as a popup
 * under a toolbar button, or as a submenu in a context menu. collectSubActions resolves each child
 * element through a UIActionController and initializes it if needed. It then registers this object
 * as a property listener on it, and change events are coalesced into one enabled-state update on
 * the event thread. The action is enabled only if its base state allows it and at least one sub
 * action is enabled.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class PopupMenuUIAction extends UIAction implements PropertyChangeListener {

  protected List<UIAction> uiActions = new ArrayList<UIAction>();

  /**
   * True while an update is queued, so a burst of property changes from several sub actions yields
   * a single updateEnabledState call.
   */
  private boolean willUpdateState;
  
  public PopupMenuUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
    super(uiActionController, actionXml, menuItemXml);
  }

  public PopupMenuUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }

  @Override
  public void initPhase2() {
    // Runs before super.initPhase2, so the sub action list is already filled when the base
    // initialization runs.
    collectSubActions(menuItemXml);
    super.initPhase2();
  }


  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // coalesce state updates of sub actions into one update on the event thread
    if (!willUpdateState) {
      willUpdateState = true;
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          try {
            updateEnabledState();
          } finally {
            // Cleared in finally, so an exception during the update does not block later updates.
            willUpdateState = false;
          }
        }
      });
    }
  }

  protected void collectSubActions(AXml menuItemXml) {
    // Listeners on the previous sub actions are removed first, so repeated calls, as from
    // initContextMenuItem2, leave no stale registrations.
    for (UIAction uiAction : uiActions) {
      uiAction.removePropertyChangeListener(this);
    }
    uiActions.clear();
    
    if (menuItemXml != null && getAbstractWindow() != null) {
      for (AXml itemXml : menuItemXml.findAll()) {
          UIAction uiAction;
          // The controller of a set component's context takes precedence over the window's
          // controller.
          if (component != null) {
            uiAction = component.getContext().getUIActionController().getOrCreateUIActionInstance(itemXml);
          } else {
            uiAction = getAbstractWindow().getUIActionController().getOrCreateUIActionInstance(itemXml);
          }
          if (uiAction != null) {
            // Sub actions that are not yet initialized get initPhase2 here, before this action
            // starts listening to them.
            if (!uiAction.isInitialized()) {
              uiAction.initPhase2();
            }
            uiAction.addPropertyChangeListener(this);
            uiActions.add(uiAction);
          }
      }
    }
  }

  
  @Override
  public void dispose() {
    for (UIAction uiAction : uiActions) {
      uiAction.removePropertyChangeListener(this);
    }
    super.dispose();
  }

  
  @Override
  public boolean calculateEnabledState() {
    if (!super.calculateEnabledState()) {
      return false;
    }
    
    // Example: with the base state true and sub actions disabled, enabled, disabled, the loop
    // returns true at the second one. With no sub actions the result is false.
    for (UIAction uiAction : uiActions) {
      if (uiAction.calculateEnabledState()) {
        return true;
      }
    }
    return false;
  }

  
  @Override
  public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
    PopupButton button = new PopupButton(this);
    return initToolBarItem2(button, toolBar, itemXml, appManager);
  }
  
  @Override
  public JComponent initContextMenuItem2(JMenuItem menuItem, JComponent menu, AXml itemXml, AbstractApplication appManager) {
    JMenu subMenu = new JMenu(this);
    
    // Rebuilds the list from this item's XML, replacing the sub actions collected in initPhase2.
    collectSubActions(itemXml);

    // add sub actions
    for (UIAction uiAction : uiActions) {
      uiAction.refresh();
      subMenu.add(new UIAction.InvisibleWhenDisabledMenuItem(uiAction));
    }
    
    menu.add(subMenu);   
    return subMenu;
  }
  
  
  @Override
  public void uiActionPerformed(ActionEvent e) throws Exception {
    // The event source serves as the anchor; the popup opens at its bottom-left corner, with y set
    // to the button height.
    JComponent newButton = (JComponent) e.getSource();

    boolean haveItems = false;
    JPopupMenu popup = new JPopupMenu();

    // only enabled sub actions become menu items
    for (UIAction uiAction : uiActions) {
      uiAction.refresh();
      if (uiAction.isEnabled()) {
        popup.add(new JMenuItem(uiAction));
        haveItems = true;
      }
    }

    // If no sub action is enabled, nothing is shown.
    if (haveItems) {
      UIUtilities.showPopupMenu(popup, newButton, 0, newButton.getHeight());
    }
  }

  @Override
  public boolean hasMenu() {
    return true;
  }

}
