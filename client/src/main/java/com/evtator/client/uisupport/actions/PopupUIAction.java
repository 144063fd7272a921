/*
 * Base for toolbar actions that offer items of type T in a custom popup component and run
 * executeAction when one is picked. Subclasses supply the items, the component and the action.
 * Both refresh and createCustomToolbarComponent call rebuildPopup, which reloads the items and
 * keeps the selection only if an equal item is still present. The toolbar component is the popup
 * component itself, or a panel with the action icon to its left, and it follows the action's
 * enabled state. No menu or context menu entries are created.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class PopupUIAction<T> extends UIAction {

  protected PopupComponent<T> popupComponent;

  protected JComponent component;

  protected String title;
  /**
   * Fixed width in pixels for the popup component; the default of -1, or any value not above zero,
   * keeps its preferred width.
   */
  protected int fixWidth;
  
  /**
   * Starts empty, so calculateEnabledState reports false until a rebuild loads items.
   */
  protected Collection<T> items = Collections.emptyList();

  protected T currentItem;

  public PopupUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);

    title = actionXml.getAttr("title", "");
    fixWidth = actionXml.getAttrInt("popup-width", -1);
    
  }

  protected abstract PopupComponent<T> createPopupComponent(Collection<T> items, T selectedItem);

  protected abstract Collection<T> getItems();

  protected abstract void executeAction(T item);

  @Override
  public void refresh() {
    // Items are reloaded first; afterwards setEnabledSub passes the resulting enabled state to the
    // toolbar component.
    rebuildPopup();
    super.refresh();
    setEnabledSub(isEnabled());
  }

  protected T getSelectedItem() {
    return currentItem;
  }

  protected void rebuildPopup() {
    items = getItems();
    // copy current state into new collection (after refresh, T objects may be different instances)
    T selectedItem = null;
    if (currentItem != null) {
      for (T item : items) {
        // Matching relies on equals. Example: if the current item equals the third new item, that
        // new instance becomes current; if none is equal, the selection becomes null.
        if (item.equals(currentItem)) {
          selectedItem = item;
          break;
        }
      }
    }
    currentItem = selectedItem;
    
    if (popupComponent != null) {
      popupComponent.setItems(items, selectedItem);
    }
  }

  @Override
  public boolean calculateEnabledState() {
    // The base class state is not consulted: the action is disabled when offline, when the window
    // is disabled, or when there are no items.
    return appSession.isOnline() && window.isWindowEnabled() && !items.isEmpty();
  }

  @Override
  protected void setEnabledSub(boolean enabled) {
    if (component != null) {
      component.setEnabled(enabled);
    }
  }

  /**
   * Empty; selections take effect through itemSelected instead.
   */
  @Override
  public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
  }

  @Override
  public boolean useCustomToolbarComponent() {
    return true;
  }
  
  @Override
  public JComponent createCustomToolbarComponent() {

    // Rebuilt first, so the new component starts with the current items and selection.
    rebuildPopup();

    popupComponent = createPopupComponent(items, currentItem);
    assert popupComponent != null : "createPopupComponent returned null";
    JComponent comp = popupComponent.getComponent();
    assert comp != null : "popupComponent.getComponent returned null";
    // Preferred, minimum and maximum size all get the same dimension so layouts keep the width;
    // the height stays the preferred one.
    if (fixWidth > 0) {
      Dimension prefSize = new Dimension(comp.getPreferredSize());
      prefSize.width = fixWidth;
      comp.setPreferredSize(prefSize);
      comp.setMinimumSize(prefSize);
      comp.setMaximumSize(prefSize);
    }

    Icon icon = getIcon();
    if (icon != null) {
      // transparent panel with the icon left of the popup component
      component = new TransparentPanel(new BorderLayout());
      component.add(new JLabel(getIcon()), BorderLayout.WEST);
      component.add(popupComponent.getComponent());
    } else {
      component = popupComponent.getComponent();
    }

    return component;
  }

  @Override
  public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
    return null;
  }

  @Override
  public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
    return null;
  }


  /**
   * A null item clears the selection without running executeAction.
   */
  public void itemSelected(T item) {
    currentItem = item;
    if (item != null) {
      executeAction(item);
    }
  }


  public static class TitledComponent extends JPanel {
    
    protected final JLabel label;
    protected final JComponent component;
    
    public TitledComponent(String title, JComponent component) {
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
  
      label = new JLabel(title);
      this.component = component;
  
      Font font = component.getFont();
      // The label takes the component's font only when one is set.
      if (font != null) {
        label.setFont(component.getFont());
      }
      add(label);
      add(component);
    }
  
    @Override
    public void setEnabled(boolean enabled) {
      // Enabling or disabling the panel is forwarded to both the label and the component.
      label.setEnabled(enabled);
      component.setEnabled(enabled);
    }
  }

  public static interface PopupComponent<T> {

    JComponent getComponent();

    void setItems(Collection<T> datapoints, T currentDatapoint);
  }
  
}
