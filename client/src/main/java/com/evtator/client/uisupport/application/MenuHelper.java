/*
 * Builds the menu bar, toolbars and context menu of one application window from that window's XML
 * definition, which is looked up by the key given at construction. Menu and toolbar items become
 * actions through a DefaultUIActionController owned by this helper, and its action map later
 * serves reinitializeUIActions and getUIActionMap. The context menu and the ToolbarManager are
 * built lazily and cached in fields until reset() clears them or contextMenuChanged() rebuilds the
 * menu. A menus or toolbar element may carry an include attribute naming a shared definition in
 * the application XML. That include is resolved both when checking for a menu bar and when
 * iterating toolbar items.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.toolbar.ToolbarElement;
import com.evtator.client.uisupport.application.toolbar.ToolbarManager;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Helper class for menu creation.
 *
 */
public final class MenuHelper {

    private static final Logger logger = Logger.getLogger(MenuHelper.class.getName());

    /**
     * Window definition key used for every window-definition lookup here except the
     * ToolbarManager's, which uses the window's own key.
     */
    private final String key;
    /**
     * Popup cached by initContextMenu; the shower's factory reads this field each time a popup is
     * shown, so replacing it updates every pane that uses that shower.
     */
    private JPopupMenu contextMenu;
    /**
     * Created per helper in the constructor; actions built for the menu bar, toolbar and context
     * menu are all registered here.
     */
    private DefaultUIActionController uiActionController;
    private AppWindow window;

    /**
     * Mouse listener that shows the cached context menu; one instance is shared by all panes
     * attached while it is current.
     */
    private JContextMenuShower contextMenuShower;

    /**
     * Built on first use by getToolbarManager and cleared by reset().
     */
    private ToolbarManager toolbarManager;

    /**
     * Constructor for this help class.
     *
     * @param window the window to provide additional information.
     * @param key the window definition key.
     */
    public MenuHelper(AppWindow window, String key) {
        this.window = window;
        this.uiActionController = new DefaultUIActionController(window);
        this.key = key;
    }

    public void dispose() {
        uiActionController.dispose();
    }

    /**
     * Disposes the action controller and drops the cached context menu and toolbar manager so the
     * next calls rebuild them; the shower is kept, but a null menu forces the rebuild branch in
     * initContextMenu.
     */
    public void reset() {
        uiActionController.dispose();
        contextMenu = null;
        toolbarManager = null;
    }

    /**
     * Initialize window menu.
     */
    public JMenuBar initMenu() {
        // createMenu may return null; only on Macintosh is the default menu tried as a fallback,
        // elsewhere null is returned as is.
        JMenuBar menu = MenuBuilder.createMenu(key, uiActionController);
        if (menu == null && AppEnvironment.isMacintosh()) {
            menu = getDefaultMenuBar();
        }
        return menu;
    }

    /**
     * Gather default menu and return.
     */
    public JMenuBar getDefaultMenuBar() {
        // Returns the shared default menu unless the window has a definition whose menus element
        // has children or a resolvable include, in which case null is returned.
        if ("default".equals(key)) {
            return MenuBuilder.createMenu("default", uiActionController);
        }
        AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(key);
        if (winXml == null) {
            return MenuBuilder.createMenu("default", uiActionController);
        } else {
            logger.finer("Init menu for window '" + winXml.get("@key") + "'");
            if (checkForMenuBarDefined(winXml)) {
                return null;
            }
            return MenuBuilder.createMenu("default", uiActionController);
        }
    }

    /**
     * Mirrors the checks in getDefaultMenuBar: false for the default key or when no window
     * definition exists, otherwise the result of checkForMenuBarDefined.
     */
    public boolean definesOwnMenuBar() {
        boolean hasMenuDefined = false;
        if ("default".equals(key)) {
            return false;
        }
        AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(key);
        if (winXml == null) {
            return false;
        } else {
            hasMenuDefined = checkForMenuBarDefined(winXml);
        }
        return hasMenuDefined;
    }

    /**
     * A menus element counts as defined when its include resolves in the application definition,
     * or, without an include, when it has at least one child element; an unresolved include counts
     * as undefined even if the element has children.
     */
    private boolean checkForMenuBarDefined(AXml winXml) {
        AXml menuXml = winXml.find("menus");
        if (menuXml == null) {
            return false;
        }

        String include = menuXml.get("@include");
        if (include != null) {
            String menuType = menuXml.getNodeName();
            AXml appDef = AbstractUIApplication.getUIInstance().getAppDefXml();
            // The include is looked up by node name plus @key, e.g. include main on a menus node
            // searches menus@key for the value main.
            menuXml = appDef.find(menuType + "@key", include);
            if (menuXml == null) {
                // not defined
                logger.severe("Couldn't find include for type: " + menuType + " and key: " + include);
                return false;
            }
            return true;
        }

        if (menuXml.getFirstChildElement() != null) {
            return true;
        }

        return false;
    }

    /**
     * Initialize window toolbar.
     */
    public JComponent initToolBar(JToolBar leftToolBar, JToolBar rightToolBar) {
        // Returns the left toolbar, or null when the window has no definition; the right toolbar
        // is only filled in place and never returned.
        AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(key);
        if (winXml == null) {
            return null;
        }
        logger.finer("Init tool bar for window '" + winXml.get("@key") + "'");

        // A missing toolbar element yields an empty iteration, so leftToolBar is returned
        // unchanged and may still be null.
        for (AXml itemXml : new MenuItemIterator(winXml.find("toolbar"), logger)) {
            // The left toolbar is created only once at least one item exists; both bars are made
            // non-floatable and borderless on every pass.
            if (leftToolBar == null) {
                leftToolBar = new JToolBar();
            }
            leftToolBar.setFloatable(false);
            leftToolBar.setBorder(BorderFactory.createEmptyBorder());

            if (rightToolBar != null) {
                rightToolBar.setFloatable(false);
                rightToolBar.setBorder(BorderFactory.createEmptyBorder());
            }

            String type = itemXml.get("@type", "button");
            // Any position other than "left" goes to the right toolbar, which may be null; a
            // right-positioned separator is then skipped.
            String position = itemXml.get("@position", "left");
            JComponent toolBar = null;
            if ("left".equals(position)) {
                toolBar = leftToolBar;
            } else {
                toolBar = rightToolBar;
            }

            if ("button".equals(type)) {
                // An item whose action cannot be resolved is skipped without adding anything, and
                // so is an admin-only action outside admin mode.
                UIAction action = uiActionController.getOrCreateUIActionInstance(itemXml);
                if (action == null) {
                    logger.warning("Can't get action for menuitem: " + itemXml);
                    continue;
                }
                
                if (action.isForAdminModeOnly() && !AppEnvironment.isAdminMode()) {
                    continue;
                }
                
                action.initToolBarItem(toolBar, itemXml, AbstractUIApplication.getUIInstance());
            } else if ("separator".equals(type)) {
                if (toolBar != null) {
                    // A separator is a fixed 10-pixel horizontal strut.
                    toolBar.add(Box.createHorizontalStrut(10));
                }
            } else {
                logger.info("Unknown toolbar menuitem type '" + type + "'.");
            }
        }

        return leftToolBar;
    }

    /**
     * Creates the manager once from the window's ToolBarController and UIActionController
     * services, the window's toolbar element (null when the definition is missing) and its
     * preference element; later calls reuse it until reset().
     */
    private ToolbarManager getToolbarManager() {
        if (toolbarManager == null) {
            ToolBarController toolbarController = window.getService(ToolBarController.class);
            AXml toolbarDefXml = null;
            AXml winXml = AbstractUIApplication.getInstance().getWindowDef(window.getKey());
            if (winXml != null) {
                toolbarDefXml = winXml.find("toolbar");
            }
            UIActionController uiActionController = window.getService(UIActionController.class);
            AXml preferenceElement = window.getPreferenceElement(true);

            toolbarManager = new ToolbarManager(toolbarController, toolbarDefXml,
                    uiActionController, preferenceElement);
        }
        return toolbarManager;
    }

    /**
     * Each of these delegates goes through getToolbarManager, so whichever runs first builds the
     * manager.
     */
    public ToolBar initToolBar2() {
        return getToolbarManager().createToolBar();
    }

    public void resetToolbarToDefault() {
        getToolbarManager().resetToolbarToDefault();
    }

    public void updateToolbar() {
        getToolbarManager().updateToolbar();
    }

    public ToolbarElement[] getToolbarElements() {
        return getToolbarManager().getStockToolbarElements();
    }

    public void saveToolbarToPrefs(ToolBar toolbar) {
        getToolbarManager().saveToPreferences(toolbar);
    }

    public JComponent initContextMenu(JComponent pane) {
        return initContextMenu(pane, false);
    }

    /**
     * Rebuilds the cached menu without attaching a listener; panes already using the current
     * shower get the new menu because its factory reads the field.
     */
    public void contextMenuChanged() {
        initContextMenu(null, true);
    }

    /**
     * With createNew false and both a shower and a menu cached, only attaches the listener;
     * otherwise builds a new popup from the context-menu element and stores it, and when a pane is
     * given, replaces that pane's listener with a new shower.
     */
    private JComponent initContextMenu(JComponent pane, boolean createNew) {
        // Once a shower exists and a menu is cached, later panes share them without rebuilding.
        if (!createNew && contextMenuShower != null && contextMenu != null) {
            if (pane != null) {
                pane.addMouseListener(contextMenuShower);
            }
            return contextMenu;
        }

        AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(key);
        if (winXml == null) {
            return null;
        }

        logger.finer("Init context menu for window '" + winXml.get("@key") + "'");
        JPopupMenu menu = MenuBuilder.createContextMenu(winXml.find("context-menu"), uiActionController);
        contextMenu = menu;
        if (pane != null) {
            // Removes the previous shower from this pane only, so the pane does not react twice;
            // other panes keep the older shower, which still reads the shared field.
            if (contextMenuShower != null) {
                pane.removeMouseListener(contextMenuShower);
            }
            // The factory returns the field, not the local menu, so a later rebuild is seen
            // without registering again.
            contextMenuShower = new JContextMenuShower(new JContextMenuShower.PopupMenuFactory() {
                @Override
                public JPopupMenu createPopupMenu() {
                    return contextMenu;
                }
            }, window);
            pane.addMouseListener(contextMenuShower);
        }

        return menu;
    }

    /**
     * Iterate the menuitem elements of a menu definition, resolving an include if the
     * menu refers to one.
     */
    private static class MenuItemIterator implements Iterator<AXml>, Iterable<AXml> {

        /**
         * Item to return next; null ends the iteration.
         */
        AXml nextXml;
        Logger logger;

        /**
         * Construct iterator.
         *
         * @param menuXml the xml buffer node that contains the menuitems
         * @param logger the logger to output messages to.
         */
        public MenuItemIterator(AXml menuXml, Logger logger) {
            this.logger = logger;

            nextXml = getFirstMenuItemXml(menuXml);
        }

        /**
         * Iterator.
         *
         * @return itself
         */
        public Iterator<AXml> iterator() {
            // Returns itself, so each instance can be traversed only once.
            return this;
        }

        /**
         * Is there a next menuitem buffer node.
         *
         * @return true if next available.
         */
        public boolean hasNext() {
            return nextXml != null;
        }

        /**
         * Return the next menuitem buffer node and advance position.
         *
         * @return next menuitem buffer node.
         */
        public AXml next() {
            // Precondition: hasNext() is true; with nextXml null, the sibling lookup would be made
            // on null.
            AXml retXml = nextXml;
            nextXml = getNextMenuItemXml(nextXml);
            return retXml;
        }
        
        /**
         * Unsupported.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Get a menuitem buffer node.
         *
         * @param menuXml the xml buffer node.
         * @return a menuitem xml buffer node or null if not available.
         */
        private AXml getFirstMenuItemXml(AXml menuXml) {
            AXml itemXml = null;
            if (menuXml != null) {
                String include = menuXml.get("@include");
                if (include != null) {
                    String menuType = menuXml.getNodeName();
                    AXml appDef = AbstractUIApplication.getUIInstance().getAppDefXml();
                    // Same include resolution as checkForMenuBarDefined, but a miss logs a warning
                    // and yields no items.
                    menuXml = appDef.find(menuType + "@key", include);
                    if (menuXml == null) {
                        // not defined
                        logger.warning("Couldn't find include for type: " + menuType + " and key: " + include);
                        return null;
                    }
                }
                // Only the first child element is taken here; the rest come from sibling traversal
                // in next().
                itemXml = menuXml.getFirstChildElement();
            }
            return itemXml;
        }

        /**
         * Get next sibling element and return.
         *
         * @param xml the current xml to start from.
         * @return the next menuitem xml buffer node or null if not available.
         */
        private AXml getNextMenuItemXml(AXml xml) {
            AXml itemXml = xml.getNextSiblingElement();
            return itemXml;
        }
    }

    public void reinitializeUIActions() {
        AbstractUIApplication app = AbstractUIApplication.getInstance();
        // Each cached action is reinitialized from its current XML when the application still
        // knows its key, and refreshed in every case.
        for (UIAction action : uiActionController.getUIActionMap().values()) {
            AbstractUIApplication.UIActionInfo actionInfo = app.getUIActionInfos(action.getActionKey());
            if (actionInfo != null) {
                action.reinitialize(actionInfo.xml);
            }
            action.refresh();
        }
    }

    /**
     * Returns the map which holds all created actions.
     */
    public Map<String, UIAction> getUIActionMap() {
        return uiActionController.getUIActionMap();
    }


    UIActionController getUIActionController() {
        return uiActionController;
    }


    /**
     * Moves trailing entries into continued submenus when the given height exceeds nine tenths of
     * the screen. E.g. a screen of 1000 gives maxHeight 900, a height of 2000 gives split 3, and
     * 30 entries give subMenuSize 10. Pass one: target 20, entries are moved from the end until 19
     * remain, then the submenu is appended, leaving 20. Pass two: target 10, and the moved entries
     * include the earlier submenu, so continuations nest.
     */
    public static void spreadEntriesOfMenu(JMenu menu, int height) {
        final int maxHeight = getScreenheight() / 10 * 9;
        int split = height / maxHeight + 1;
        if (split > 1) {
            int subMenuSize = menu.getMenuComponentCount() / split;
            for (int i = 1; i < split; i++) { //we start at 1 because first part is not 'moved'
                int target = menu.getMenuComponentCount() - subMenuSize;
                // A pass whose target is below 5 moves nothing, so the top level keeps at least
                // five entries.
                if ( target >= 5) { //keep enough entries in the menu itself
                    JMenu subMenu = new JMenu();

                    subMenu.setText(ApplicationSession.getSession().getLocalizedString("continued"));
                    // Moving down to target - 1 entries leaves room for the submenu, so the menu
                    // ends with exactly target entries; inserting at index 0 keeps the original
                    // order.
                    while (menu.getMenuComponentCount() >= target) {
                        JMenuItem item = menu.getItem(menu.getMenuComponentCount() - 1);
                        subMenu.insert(item, 0);
                        menu.remove(item);
                    }
                    menu.add(subMenu);
                }
            }
        }
    }

    /**
     * Height of the default screen in pixels, from the AWT toolkit.
     */
    private static int getScreenheight() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        return screenSize.height;
    }

}
