package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.AppServiceRef;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AppWindowView;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Abstract UI-action class for switching between the views of a window.
 * <p>
 * Views are defined in the &lt;dialogs&gt; section of the dialog definition xml.
 * All dialogs having the same type as the currently active window view are offered
 * as menu items (title, key and an optional shortcut, which can be given separately
 * for Macintosh and other platforms). Selecting a menu item changes the window view.
 * <p>
 * The action is enabled only if a window view is active and more than one view
 * of its type is defined.
 */
public abstract class WindowViewsUIAction extends UIAction {
    protected int nMenuItems = 0;
    private List<ViewAction> viewActions = new ArrayList<ViewAction>();
    private List<JMenu> menus = new ArrayList<JMenu>();
    private AppServiceRef<AppWindowView> currentView = new AppServiceRef<AppWindowView>();
    private String currentKey;

    /**
     * Create a new UIAction object with action key and properties from the
     * passed XML configuration.
     * @param appSession
     * @param window 
     * @param actionXml 
     */
    protected WindowViewsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        if (window == null) {
            throw new NullPointerException("no window");
        }
        // Any change of the active window view rebuilds the view list and reselects items in every
        // attached menu.
        addServiceListener(AppWindowView.class, new AppServiceListener<AppWindowView>() {
            public void activeServiceChanged(final AppWindowView previousService, final AppWindowView newService) {
                loadViewMenuItems(WindowViewsUIAction.this.window);
                menuStateChanged(true);
            }
        });
    }
    
    @Override
    public void refresh() {
        AppWindowView view = window.getService(AppWindowView.class);
        // A different view object or the same view showing a different key both mean the cached
        // menu items are stale.
        boolean mustRefresh = view != this.currentView.getService();
        if (!mustRefresh) {
            mustRefresh = view != null && !TypeConversion.equals(currentKey, view.getWindowViewKey());
        }
        // Reload only when a view is active and something changed; with no view the items are kept
        // and the references below are still cleared.
        if (!(view == null || !mustRefresh)) {
            loadViewMenuItems(this.window);
            menuStateChanged(true);
        }
        // The reference and key are recorded even without a reload so the next refresh compares
        // against the current state.
        this.currentView = new AppServiceRef<AppWindowView>(view);
        this.currentKey = view != null ? view.getWindowViewKey() : null;

        super.refresh();
    }
    
    /**
     * Initialization hook for subclasses.
     */
    protected void init() {
    }
    
    @Override
    public boolean calculateEnabledState() {
        AppWindowView view = window.getService(AppWindowView.class);
        // Switching needs at least two views of the same type; with one or none there is nothing
        // to choose.
        return view != null && nMenuItems > 1 && window.isWindowEnabled();
    }

    /**
     * The menu state has changed. It depends on the view, which is currently
     * active. Rebuild the view menu items of all menus, which are all for
     * the same type.
     *
     * @param force don't check for menus.size() > 1 - always do selection
     */
    private void menuStateChanged(boolean force) {
        AppWindowView view = window.getService(AppWindowView.class);
        this.currentView = new AppServiceRef<AppWindowView>(view);
        this.currentKey = view != null ? view.getWindowViewKey() : null;

        // Without force a lone menu is skipped, because a view change picked from a menu item
        // already updates that item's radio group.
        if (force || menus.size() > 1) {
            for (int i = 0; i < menus.size(); i++) {
                JMenu menu = menus.get(i);
                initializeMenuItems(menu);
            }
        }
    }
    
    @Override
    public JComponent initMenuItem(final JComponent menu, AXml itemXml,
            AbstractApplication appManager) {
        // The submenu is built on this action so its enabled state follows the action; the tooltip
        // is cleared on the submenu only.
        JMenu subMenu = new JMenu(this);
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        subMenu.setEnabled(isEnabled());
        menu.add(subMenu);
        initializeMenuItems(subMenu);
        // Registered so later view changes rebuild this submenu as well.
        menus.add(subMenu);
        return subMenu;
    }
    
    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml,
            AbstractApplication appManager) {
        PopupButton button = new PopupButton(this);
        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }
    
    /**
     * Performs the action for the toolbar uiaction item and opens the menu popup
     * after creates all menu items.
     * @param e the ActionEvent whose source is the component the popup is shown for
     */
    @Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer("uiActionPerformed");
        if (e.getSource() instanceof JComponent) {
            JComponent viewButton = (JComponent) e.getSource();
            JPopupMenu popup = new JPopupMenu();
            // The list is reloaded on every press so the popup reflects the current view type and
            // dialog definitions.
            loadViewMenuItems(this.window);
            this.initializeMenuItems(popup);
            UIUtilities.showPopupMenu(popup, viewButton, 0, viewButton.getHeight());
        }
    }
    
    /**
     * Initializes all available menu items for this component. Remove all
     * existing items first and then add new. Only if a view is active it
     * initializes the menu items.
     * @param menu
     */
    private void initializeMenuItems(JComponent menu) {
        // A new group per rebuild keeps exactly one radio item selected among the items added now.
        ButtonGroup buttonGroup = new ButtonGroup();

        // Items are always cleared, so with no active view the menu ends up empty.
        menu.removeAll();
        AppWindowView view = window.getService(AppWindowView.class);

        if (view != null) {
            for (int i = 0; i < nMenuItems; i++) {
                ViewAction viewAction = viewActions.get(i);

                JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(viewAction);

                menu.add(menuItem);
                buttonGroup.add(menuItem);
                // The item whose key equals the active view's key is shown as selected.
                menuItem.setSelected(viewAction.key.equals(view.getWindowViewKey()));
            }
        }
    }
    
    /**
     * Get all menu items from configuration, which has the same
     * type as the component window. Dialogs of other types are skipped.
     * @param window
     */
    private void loadViewMenuItems(AppWindow window) {
        // Reset first so every early return leaves an empty list and nMenuItems of 0, which
        // disables the action.
        nMenuItems = 0;
        viewActions.clear();
        String winType = getWindowType();
        if (winType == null) {
            return;
        }

        AXml xml = appSession.getDialogDefinitionXml();
        if (xml == null) {
            return;
        }
        AXml parentElement = xml.find("dialogs");
        if (parentElement == null) {
            return;
        }

        for (AXml dialogElement = parentElement.find("dialog");
                dialogElement != null; dialogElement = dialogElement.findNext("dialog")) {
            String type = dialogElement.get("@type", "");
            if (type.equals(winType)) {
                String title = dialogElement.get("@title", "");
                String key = dialogElement.get("@key", "");
                String shortCut = dialogElement.get("@shortcut");
                if (AppEnvironment.isMacintosh()) {
                    // A platform-specific shortcut overrides the general "shortcut" attribute when
                    // present; otherwise the general one is used.
                    shortCut = MiscUtil.dflt(dialogElement.get("@shortcut-mac"), shortCut);
                } else {
                    shortCut = MiscUtil.dflt(dialogElement.get("@shortcut-win"), shortCut);
                }
                viewActions.add(new ViewAction(title, key, shortCut));
            }
        }
        nMenuItems = viewActions.size();
    }
    
    /**
     * Get the type of the currently opened window.
     * @return the window type
     */
    protected String getWindowType() {
        AppWindowView view = window.getService(AppWindowView.class);
        return view != null ? view.getViewType() : null;
    }
    
    /**
     * Action which represents the menu item.
     */
    class ViewAction extends AbstractAction {

        String title;
        String key;

        public ViewAction(String title, String key, String shortCut) {
            super(title);
            this.title = title;
            this.key = key;
            if (shortCut != null) {
                // The shortcut string goes to KeyStroke.getKeyStroke, which returns null for text
                // it cannot parse, leaving the item without an accelerator.
                putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(shortCut));
            }
        }

        public void actionPerformed(ActionEvent e) {
            AppWindowView view = window.getService(AppWindowView.class);
            if (view != null) {
                logger.info("change window view: " + key);
                view.changeWindowView(key, title);
                // update the selection of the menu items:
                menuStateChanged(false);
                if (getComponent() != null) {
                    getComponent().getContext().getUIActionController().updateUIActions();
                }
                if (getAbstractWindow() != null) {
                    getAbstractWindow().getUIActionController().updateUIActions();
                }

            }
        }
    }
    
    /**
     * Has always a menu
     * @return <tt>true</tt>
     */
    public boolean hasMenu() {
        return true;
    }

}
