/*
 * Binds the action to a ListItemOption found under the option-key attribute and presents it as a
 * toolbar selector or as radio-button menus. The lookup runs silently in the constructor and
 * again, with warnings, in initPhase2. It searches the action's component, otherwise the window,
 * otherwise the window's OptionOwnerService services. The action is enabled only once the lookup
 * has found an option. Menus built by the inner ItemListMenu rebuild their entries whenever the
 * option's item list or value changes.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.misc.ListenerSupport;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ui.ListItemSelector;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.misc.OptionOwner;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * UI action for {@link ListItemOption}s.<br> The action is enabled if the predefined
 * {@link ListItemOption} assigned can be found in the {@link OptionOwner}s of the window.
 */
public class ListItemOptionUIAction extends UIAction {
  private ListItemOption<?> option;
  private ListItemSelector<?> selector;
  /**
   * Registered on the bound option; it only passes changes on to listenerSupport.
   */
  private VarChangeListener optionChangeListener;
  /**
   * Fired with null when an option is bound and on each change of the option's value.
   */
  private final ListenerSupport<Void> listenerSupport = new ListenerSupport<Void>();

  /**
   * Creates a new ListItemOptionUIAction
   *
   * @param appSession  the application session
   * @param window      the holding window
   * @param actionXml   the XML containing the configuration of the action
   */
  public ListItemOptionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
    // A silent first attempt; initPhase2 repeats the lookup with warnings enabled.
    this.initOption(false);
  }

  @Override
  public void initPhase2() {
    initOption(true);
    super.initPhase2();
  }

  @SuppressWarnings("unchecked")
  private void initOption(boolean logWarnings) {
    if (window == null) {
      return;
    }
    boolean isOptionOwner = false;
    // Only the first owner holding a ListItemOption under the key is bound; owners that return
    // another type or null are skipped.
    for (OptionOwner propertyOwner : getOptionOwners()) {
      isOptionOwner = true;
      IVar optionVar = propertyOwner.getOption(actionXml.getEx("@option-key"));
      if (!(optionVar instanceof ListItemOption<?>)) {
        continue;
      }
      option = (ListItemOption<?>)optionVar;
      listenerSupport.fireEvent(null);
      optionChangeListener = new VarChangeListener() {

        @Override
        public void varChanged(IVar v) {
          listenerSupport.fireEvent(null);
        }
      };
      option.addChangeListener(optionChangeListener);
      break;
    }

    // isOptionOwner separates the case of no owner at all from the case where owners exist but
    // none holds the option.
    if (option == null && logWarnings) {
      if (!isOptionOwner && logWarnings) {
        logger.warning("Window does not provide service 'OptionOwner'");
      } else {
        logger.warning("Option '" + actionXml.get("@option-key") + "' not found or is no boolean option");
      }
    }
  }

  private Iterable<? extends OptionOwner> getOptionOwners() {
  	// Prefers the action's own component, then the window, and wraps either one as a one-element
  	// iterable so initOption handles every case the same way.
  	if (this.component instanceof OptionOwner) {
  		//return as a singleton list
  		return Collections.singleton((OptionOwner)this.component);
  	}
  	if (this.window instanceof OptionOwner) {
  		//return as a singleton list
  		return Collections.singleton((OptionOwner)this.window);
  	}
  	//no direct option owner found
  	return window.getServices(OptionOwnerService.class);
  }

  @Override
  public boolean calculateEnabledState() {
    // Even when the base class would enable the action, it stays disabled until an option is
    // bound.
    return super.calculateEnabledState() && option != null;
  }

  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
    // not used
  }

  @Override
  public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
    // The selector is kept in the field so dispose can release it.
    selector = ListItemSelector.create(option);
    return selector;
  }

  @SuppressWarnings("serial")
  @Override
  public JComponent initMenuItem(JComponent parentMenu, AXml itemXml, AbstractApplication appManager) {
    // Each call creates a new menu with its own listeners on the option.
    ItemListMenu menu = new ItemListMenu();
    parentMenu.add(menu);
    return menu;
  }

  @Override
  public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
    ItemListMenu contextMenu = new ItemListMenu();
    menu.add(contextMenu);
    return contextMenu;
  }

  @Override
  public boolean useCustomToolbarComponent() {
    return true;
  }

  @Override
  public ListItemSelector<?> createCustomToolbarComponent() {
    if (option == null) {
      return null;
    }
    // Returns null when no option is bound; the visible-key attribute, defaulting to true, is
    // passed on to the selector.
    return ListItemSelector.create(option, actionXml.getAttrBoolean("visible-key", true));
  }

  @Override
  public void dispose() {
    super.dispose();
    if (selector != null) {
      selector.dispose();
    }
  }

  @SuppressWarnings("serial")
  private class ItemListMenu extends JMenu {
    public ItemListMenu() {
      // The menu takes its text and enabled state from the outer action.
      super(ListItemOptionUIAction.this);
      // When no option is bound, the menu stays empty and gets no listeners.
      if (option != null) {
        fillMenu(option);
        // Changes to the item list and to the value both rebuild every entry, so labels,
        // enablement and the check mark stay current.
        option.addItemListChangeListener(new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            fillMenu(option);
          }
        });
        option.addChangeListener(new VarChangeListener() {

          @Override
          public void varChanged(IVar v) {
            fillMenu(option);
          }
        });
      }
    }

    private <T> void fillMenu(final ListItemOption<T> option) {
      // Clearing first keeps rebuilds from piling up duplicate entries.
      removeAll();
      List<ListItemOption.Item<T>> items = option.getItems();
      for (final ListItemOption.Item<T> item : items) {
        JRadioButtonMenuItem subMenuItem;
        if (item.hasValue()) {
          subMenuItem = new JRadioButtonMenuItem(new AbstractAction(item.toString()) {
            {
              // This instance initializer shows an item the user may not pick as a disabled entry.
              setEnabled(item.isSelectableByUser());
            }

            @Override
            public void actionPerformed(ActionEvent e) {
              option.setValue(item.getValue());
            }
          });
          // A null-safe equality check: the entry is checked when both values are null, or when
          // equals matches, for example item value 2 against option value 2.
          if (item.getValue() == null && option.getValue() == null || item.getValue() != null
              && item.getValue().equals(option.getValue())) {
            subMenuItem.setSelected(true);
          } else {
            subMenuItem.setSelected(false);
          }
        } else {
          // An item without a value becomes a disabled entry that is never checked.
          subMenuItem = new JRadioButtonMenuItem(new AbstractAction(item.toString()) {
            {
              setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
            }
          });
          subMenuItem.setSelected(false);
        }
        add(subMenuItem);
      }
    }
  }

}
