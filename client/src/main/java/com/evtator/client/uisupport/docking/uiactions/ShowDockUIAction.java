/*
 * Builds a submenu that lists the window's dockable components, sorted by title, where choosing an
 * entry asks the controller to show that component. The list holds the open component instances
 * and also the known components that have no open instance. loadMenuItems clears and rebuilds the
 * entries whenever a menu listener fires, so they reflect the controller at the moment the menu
 * opens. Performing the action itself does nothing: it only supplies the submenu's action and
 * enabled state. In context menus the submenu hides whenever it is disabled.
 */
package com.evtator.client.uisupport.docking.uiactions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Show docking uiaction.
 *
 */
public class ShowDockUIAction extends UIAction {

    /**
     * Sub menu.
     */
    private JMenu subMenu;

    /**
     * Sub menu for context menu.
     */
    private JMenu contextSubMenu;


    /**
     * Creates a new instance.
     *
     * @param appSession session
     * @param window     AppWindow object
     * @param actionXml  the <code>action</code> element.
     */
    public ShowDockUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {

        super(appSession, window, actionXml);
    }


    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {

        // The submenu is built on this action, so it takes its enabled state from the action; its
        // text comes from the item definition.
        subMenu = new JMenu(this);
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        subMenu.setEnabled(this.isEnabled());

        menu.add(subMenu);
        // The listener captures this final local rather than the field, so a later initMenuItem
        // call that reassigns subMenu does not redirect it. A listener is added only when the
        // parent is a JMenu; otherwise this code does not fill the entries.
        final JMenu builtSubMenu = subMenu;

        // reload the sub menu entries whenever the parent menu is opened
        if (menu instanceof JMenu) {
            ((JMenu) menu).addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(MenuEvent e) {
                    // Entries are rebuilt first and the enabled state is updated afterwards, each
                    // time the parent menu opens.
                    loadMenuItems(builtSubMenu);
                    updateEnabledState();
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                }

                @Override
                public void menuDeselected(MenuEvent e) {
                }
            });
        }

        // This returns the submenu just added.
        return subMenu;
    }


    /**
     * A menu item for context menu.
     */
    class ContextSubMenuItem extends JMenu {

        public ContextSubMenuItem(Action a) {

            super(a);
        }


        @Override
        public void setEnabled(boolean b) {

            // Visibility follows the enabled state, so a disabled context submenu is hidden rather
            // than greyed out.
            super.setEnabled(b);
            setVisible(b);
        }
    }


    @Override
    public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {

        contextSubMenu = new ContextSubMenuItem(this);

        // Unlike the main menu, the listener sits on the submenu itself, so opening it refreshes
        // its own entries.
        contextSubMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                loadMenuItems(contextSubMenu);
                updateEnabledState();
            }


            @Override
            public void menuDeselected(MenuEvent e) {

            }


            @Override
            public void menuCanceled(MenuEvent e) {

            }
        });

        JComponent result = initContextMenuItem2(contextSubMenu, menu, itemXml, appManager);
        // The entries are filled once right away, before any opening event, and the enabled state
        // is then synced, which through ContextSubMenuItem also sets visibility.
        loadMenuItems(contextSubMenu);
        contextSubMenu.setEnabled(this.isEnabled());
        return result;
    }


    @Override
    public boolean calculateEnabledState() {

        // Zero components, a missing controller or a missing window all disable the action.
        return window != null
            && window.getDockableComponentsController() != null
            && window.getDockableComponentsController().getComponentCount() > 0;
    }


    @Override
    public void uiActionPerformed(ActionEvent e) {
        // do nothing
    }

    /**
     * Pairs a component reference with the title shown for it; the menu sorts by title and acts on
     * the reference.
     */
    private static final class MenuEntry {
        public final CRef ref;
        public final String title;

        public MenuEntry(CRef ref, String title) {
            this.ref = ref;
            this.title = title;
        }
    }

    /**
     * Loads current dockable components as menu items inside a menu.
     * @param menu   The menu.
     */
    private void loadMenuItems(JMenu menu) {

        // Clearing first keeps repeated openings from duplicating entries; with no controller the
        // menu stays empty.
        menu.removeAll();
        DockableComponentsController controller = window.getDockableComponentsController();
        if (controller == null) {
            return;
        }

        List<MenuEntry> components = new ArrayList<>();
        // Open instances come first and use their current titles.
        for (DockableComponent component : controller.getComponents()) {
            DockableComponentsController.ComponentInfo componentInfo
                = controller.getComponentInfo(component.getId());
            components.add(new MenuEntry(componentInfo.componentRef, component.getTitle()));
        }

        // add all known component refs that are not instantiated right now
        for (DockableComponentsController.ComponentInfo componentInfo : controller.getComponentInfos()) {
            // A known component is skipped when any entry already shares its group reference. For
            // example, with one open instance of group G, the info for G adds nothing, while a
            // known group H with no open instance is added under its info title.
            if (!containsRef(componentInfo.componentRef, components)) {
                components.add(new MenuEntry(componentInfo.componentRef, componentInfo.getTitle()));
            }
        }

        // Titles are compared with a locale-sensitive Collator, and equal titles keep their
        // insertion order because Collections.sort is stable.
        Collections.sort(components, new Comparator<MenuEntry>() {
            private final Collator collator = Collator.getInstance();

            @Override
            public int compare(MenuEntry o1, MenuEntry o2) {
                return this.collator.compare(o1.title, o2.title);
            }
        });

        for (MenuEntry menuEntry : components) {
            menu.add(new MyAction(menuEntry));
        }
    }


    /**
     * Checks if a <b>list</b> contains <b>cRef</b>.
     *
     * @param   ref  cRef
     * @param   list list to check
     *
     * @return  true if list contains cRef otherwise false
     */
    private boolean containsRef(CRef ref, List<MenuEntry> list) {
        // Matching is by group reference, so different instances of one component group count as
        // the same entry.
        ref = ref.getGroupRef();
        for (MenuEntry entry : list) {
            if (entry.ref.getGroupRef().equals(ref)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Menu-item action which calls {@link DockableComponentsController#showComponent(CRef)}.
     */
    private final class MyAction extends AbstractAction {

        private final MenuEntry entry;

        public MyAction(MenuEntry entry) {
            super(entry.title);
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Any failure while showing the component is reported in an exception dialog
                // instead of propagating out of the menu event.
                window.getDockableComponentsController().showComponent(entry.ref);
            } catch (Exception ex) {
                ExceptionDialog.showDialog(window, ex, null, logger);
            }
        }
    }


}
