/*
 * Builds a menu of the installed OSGi bundles, sorted by name, each with a submenu of per-bundle
 * actions. In the main menu the list is rebuilt whenever the parent menu is selected. In a context
 * menu it is rebuilt whenever the submenu itself is selected. Either way the entries follow
 * bundles installed or removed in between. The action is enabled only while a framework exists
 * that has at least one bundle, and in a context menu the entry hides itself whenever it is
 * disabled. Each per-bundle action looks its bundle up again by id when clicked, so a bundle that
 * has since disappeared makes the click do nothing.
 */
package com.evtator.client.uisupport.application.osgi.uiactions;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.osgi.EvtatorBundleService;
import com.evtator.client.support.application.osgi.IService;
import com.evtator.client.support.application.osgi.OSGiBundle;
import com.evtator.client.support.application.osgi.OSGiFramework;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.client.uisupport.util.DialogFactory;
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
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class OSGiBundlesMenuUIAction extends UIAction {

    /**
     * Each init call replaces these fields; the listeners work on the submenu captured when they
     * were created, not on the field's current value.
     */
    private JMenu contextSubMenu;
    private JMenu subMenu;


    public OSGiBundlesMenuUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
        super(uiActionController, actionXml, menuItemXml);
        // Sets the enabled state from the framework as it is at construction time.
        updateEnabledState();
    }


    /**
     *  Swing special: This method is called to initialize a menu item.
     */
    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {

        // Built on this action, so the submenu takes its initial properties from it; the text then
        // comes from the item XML instead.
        subMenu = new JMenu(this);
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        subMenu.setEnabled(isEnabled());
        menu.add(subMenu);
        // The final local is captured by the listener, so a later initMenuItem call that replaces
        // subMenu does not redirect this listener.
        final JMenu builtSubMenu = subMenu;

        // A listener is added only when the parent is a JMenu; otherwise this path never fills the
        // submenu.
        if (menu instanceof JMenu) {

            ((JMenu) menu).addMenuListener(new MenuListener() {

                @Override
                public void menuDeselected(MenuEvent e) {
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                }

                @Override
                public void menuSelected(MenuEvent e) {
                    // Refilling when the parent opens means the list is current before the user
                    // can open the submenu.
                    loadMenuItems(builtSubMenu);
                    updateEnabledState();
                }
            });
        }
        // Returns the submenu just built.
        return builtSubMenu;
    }


    /**
     *  This method is called to initialize a context menu item.
     */
    @Override
    public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        // ContextSubMenuItem ties visibility to the enabled state.
        contextSubMenu = new ContextSubMenuItem(this);

        // Here the listener sits on the submenu itself, not on its parent.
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
        // Filled once right away so the entry has content before it is first opened.
        loadMenuItems(contextSubMenu);
        // Through ContextSubMenuItem this also sets visibility, so a context menu with no bundles
        // does not show the entry.
        contextSubMenu.setEnabled(isEnabled());

        return result;
    }


    class ContextSubMenuItem extends JMenu {

        public ContextSubMenuItem(Action action) {
            super(action);
        }


        @Override
        public void setEnabled(boolean b) {
            // Any enable or disable, including one made through the action, also shows or hides
            // the entry.
            super.setEnabled(b);

            // mark this menu as invisible in an context menu if there nothing to enable/disable!
            setVisible(b);
        }
    }


    @Override
    public boolean calculateEnabledState() {
        OSGiFramework f = OSGiFramework.getFramework();
        // An empty bundle iterable disables the action even while a framework is running.
        return f != null && f.getBundles().iterator().hasNext();
    }


    /**
     * This action only holds the submenu; the work is done by the per-bundle actions.
     */
    @Override
    public void uiActionPerformed(ActionEvent e) {

        // do nothing
    }


    private void loadMenuItems(JMenu menu) {

        // Clearing first keeps repeated openings from adding duplicates. With no framework the
        // menu is left empty.
        menu.removeAll();
        OSGiFramework f = OSGiFramework.getFramework();
        if (f == null) {
            return;
        }
        // The bundles are copied into a list because sorting needs a List.
        List<OSGiBundle> bundles = new ArrayList<OSGiBundle>();
        for (OSGiBundle bundle : f.getBundles()) {
            bundles.add(bundle);
        }
        if (bundles.size() > 1) {
            Collections.sort(bundles, new Comparator<OSGiBundle>() {

                // Uses the default-locale Collator, and a null name counts as "". Example: "beta",
                // null and "Alpha" sort as null, "Alpha", "beta".
                final Collator collator = Collator.getInstance();


                @Override
                public int compare(OSGiBundle b1, OSGiBundle b2) {
                    String s1 = MiscUtil.dflt(b1.getName(), "");
                    String s2 = MiscUtil.dflt(b2.getName(), "");
                    return collator.compare(s1, s2);
                }
            });
        }
        for (OSGiBundle bundle : bundles) {
            long id = bundle.getBundleId();
            JMenu subMenu = new JMenu(bundle.getName());
            menu.add(subMenu);
            subMenu.add(new JMenuItem(new InfoAction(id)));
            // Under the OSGi convention that id 0 is the system bundle, that bundle gets only the
            // Info entry; every other bundle gets the full set.
            if (id > 0) {
                subMenu.add(new JMenuItem(new UninstallAction(id)));
                subMenu.add(new JMenuItem(new ReInstallAction(id)));
                subMenu.add(new JMenuItem(new DebugAction(id)));
                subMenu.add(new JMenuItem(new TestAction(id)));
            }
        }
    }


    /**
     * Holds the id rather than the bundle, so each click works on the framework's current state.
     */
    private final class InfoAction extends AbstractAction {

        private final long bundleId;


        InfoAction(long bundleId) {
            super(appSession.getLocalizedString("osgi-bundle-info", new Object[]{}));
            this.bundleId = bundleId;
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            OSGiFramework f = OSGiFramework.getFramework();
            if (f != null) {
                OSGiBundle bundle = f.getBundle(bundleId);
                if (bundle != null) {
                    // The bundle's info lines are shown in a text-list dialog titled with the
                    // quoted bundle name.
                    String title = "\"" + bundle.getName() + "\"";
                    List<String> items = bundle.getBundleInfo();
                    DialogFactory.showTextListDialog(window, title, null, items, false, -1);
                }
            }
        }

    }


    private final class TestAction extends AbstractAction {

        private final long bundleId;


        TestAction(long bundleId) {
            super(appSession.getLocalizedString("osgi-bundle-test", new Object[]{}));
            this.bundleId = bundleId;
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            OSGiFramework f = OSGiFramework.getFramework();
            if (f != null) {
                OSGiBundle bundle = f.getBundle(bundleId);
                if (bundle != null) {
                    // The test hook runs only if the bundle provides EvtatorBundleService;
                    // otherwise the missing service is logged.
                    IService<EvtatorBundleService> service = bundle.getServiceOfBundle(EvtatorBundleService.class);
                    if (service != null) {
                        service.get().test();
                        // The service reference is released once test() returns.
                        service.release();
                    } else {
                        logger.info("Bundle " + bundleId + " does not provide service OSGiBundleService");
                    }
                }
            }
        }

    }


    private final class DebugAction extends AbstractAction {

        private final long bundleId;


        DebugAction(long bundleId) {
            super(appSession.getLocalizedString("osgi-bundle-debug", new Object[]{}));
            this.bundleId = bundleId;
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            OSGiFramework f = OSGiFramework.getFramework();
            if (f != null) {
                OSGiBundle bundle = f.getBundle(bundleId);
                if (bundle != null) {
                    // The bundle's debug info is logged under "Bundle: <id>", and the logger
                    // component is brought to the front as in the info action.
                    Debug.log("Bundle: " + bundleId, bundle.getDebugInfo());
                    DockableComponent component = WindowRegistry.getComponentProvidingService(XMLLogger.class);
                    if (component != null) {
                        DockingUtil.componentToFront(component);
                    }
                }
            }
        }

    }


    private final class UninstallAction extends AbstractAction {

        UninstallAction(long bundleId) {
            super(appSession.getLocalizedString("osgi-bundle-uninstall", new Object[]{}));
            setEnabled(false);
        }


        @Override
        public void actionPerformed(ActionEvent e) {
        }

    }


    private final class ReInstallAction extends AbstractAction {

        ReInstallAction(long bundleId) {
            super(appSession.getLocalizedString("osgi-bundle-reinstall", new Object[]{}));
            setEnabled(false);
        }


        @Override
        public void actionPerformed(ActionEvent e) {
        }

    }

}
