package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * This UI action is used for defining a menu list.
 * It does not do anything itself, but manages the entries in the menu list.
 * The entries are synchronized with the custom-window definitions in the client
 * application definition.
 */
public class CustomWindowListUIAction extends UIAction {

    /**
     * The menu using this action.
     */
    private JComponent menu;
    /**
     * The menu items of this action.
     */
    private List<JMenuItem> menuItemList = new ArrayList<JMenuItem>();

    public CustomWindowListUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /**
     * Nothing to do on action performed
     */
    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
    }

    /**
     * Initialize menu item.
     */
    @Override
    public JComponent initMenuItem(JComponent sourceMenu, AXml menuItemXml, AbstractApplication appManager) {
        menu = sourceMenu;
        rebuildItems();
        // the items are added to the menu directly, so no item is returned
        return null;
    }

    /**
     * Initialize toolbar item. No toolbar item is created.
     */
    public JComponent initToolBarItem(JComponent sourceMenu, AXml menuItemXml, AbstractApplication appManager, AppFrame win) {
        return null;
    }

    /**
     * Add the items of the action: All custom-windows.
     */
    private void rebuildItems() {
        // Items from an earlier build are removed first, so calling this again leaves no duplicate
        // entries in the menu.
        for (JMenuItem item : menuItemList) {
            menu.remove(item);
        }
        menuItemList.clear();

        AXml appDef = getApplication().getAppDefXml();
        if (appDef != null) {
            // Only window definitions with a custom-window child get an entry, and they are added
            // in document order.
            for (AXml windowXml : appDef.findAll("window")) {
                AXml customXml = windowXml.find("custom-window");
                if (customXml != null) {
                    String key = windowXml.getAttr("key");
                    // A window without a key cannot be looked up in the WindowRegistry, so it gets
                    // no entry and only a warning is logged.
                    if (key == null) {
                        logger.warning("window key missing for custom window: " + windowXml.cloneMutableFlat());
                        continue;
                    }
                    String title = windowXml.getAttr("title");
                    // A missing title is logged but the entry is still added, so the menu item may
                    // show no text.
                    if (title == null) {
                        logger.warning("window title missing for custom window: " + windowXml.cloneMutableFlat());
                    }
                    // The custom-window element is handed to the action so that each click uses
                    // the definition read at build time.
                    JMenuItem menuItem = new JMenuItem(new WindowItemAction(key, title, customXml));
                    menuItemList.add(menuItem);
                    menu.add(menuItem);
                }
            }
        }
    }

    /**
     * The action that is used for each custom window.
     */
    private final class WindowItemAction extends AbstractAction {

        private final String windowKey;
        private final AXml customXml;

        WindowItemAction(String windowKey, String title, AXml customXml) {
            super(title);
            this.windowKey = windowKey;
            this.customXml = customXml;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            logger.info("opening custom window \"" + windowKey + "\"");
            // With selection mode "selection" and one-window-per-asset set, each selected asset
            // gets its own window, and an asset that already has one reuses it.
            if ("selection".equals(customXml.getAttr("selection-mode"))
                    && customXml.getAttrBoolean("one-window-per-asset", false)) { // Works only with asset selection!
                // If nothing is selected, the loop runs zero times and no window opens.
                for (AssetRef assetRef : CustomWindowListUIAction.this.window.getAssetSelection().getSelectedItems()) {
                    CustomWindow customWindow = null;
                    for (CustomWindow w : WindowRegistry.getWindows(windowKey, CustomWindow.class)) {
                        // The reuse check compares asset refs with equals, so a second click on
                        // the same asset brings its existing window forward and does not create a
                        // new one.
                        if (assetRef.equals(w.getAssetRef())) {
                            customWindow = w;
                            break;
                        }
                    }
                    if (customWindow == null) {
                        customWindow = new CustomWindow(windowKey, customXml, CustomWindowListUIAction.this.window, assetRef);
                        // initWindow runs only for a window created here; a reused window is just
                        // shown again.
                        customWindow.initWindow();
                    }
                    customWindow.showWindow();
                }
            } else {
                // In every other mode there is at most one window per key, and an existing one is
                // reused.
                CustomWindow customWindow = WindowRegistry.getWindow(windowKey, CustomWindow.class);
                if (customWindow == null) {
                    customWindow = new CustomWindow(windowKey, customXml, CustomWindowListUIAction.this.window);
                    customWindow.initWindow();
                }
                customWindow.showWindow();
            }
        }
    }

    /**
     * The custom window used for the custom-window item.
     */
    private static final class CustomWindow extends AbstractWindow {

        /**
         * The custom window xml. Contains the rows to be displayed and the initialization
         * such as {@code selection-mode}.
         */
        private final AXml customXml;
        /**
         * The window at which the custom window was opened. This is only needed during 
         * {@link #init(Map)} to copy the selection.
         */
        private AppWindow parentWindow;
        /**
         * This is null when the window is not tied to a single asset; it is the value the
         * per-asset lookup in WindowItemAction compares against.
         */
        private final AssetRef assetRef;

        /**
         * Constructor.
         *
         * @param key the window key
         * @param customXml the custom window definition
         * @param parentWindow the parent window
         */
        CustomWindow(String key, AXml customXml, AppWindow parentWindow) {
            this(key, customXml, parentWindow, null);
        }

        /**
         * Constructor.
         *
         * @param key          the window key
         * @param customXml    the custom window definition
         * @param parentWindow the parent window
         * @param assetRef     the reference asset, may be null
         */
        CustomWindow(String key, AXml customXml, AppWindow parentWindow, AssetRef assetRef) {
            super(key);
            this.customXml = customXml;
            this.parentWindow = parentWindow;
            this.assetRef = assetRef;
        }

        /**
         * @return the reference asset this window was opened for, maybe {@code null}
         */
        AssetRef getAssetRef() {
            return assetRef;
        }

        @Override
        protected WindowImpl createWindowComponent() {
            return new FrameImpl(this);
        }

        @Override
        protected void init(Map<String, Object> properties) {
            // A missing selection-mode attribute counts as "own", so no selection is copied from
            // the parent window.
            String selectionMode = customXml.getAttr("selection-mode", "own");
            if ("selection".equals(selectionMode)) {
                AssetSelection selection = parentWindow.getSelections().get(AssetSelection.class);
                final AssetSelectionImpl assetSelectionImpl = new AssetSelectionImpl();
                List<AssetRef> assetRefCopy = new ArrayList<AssetRef>();
                // A window opened for one asset shows only that asset and ignores the rest of the
                // parent selection.
                if (assetRef != null) {
                    assetRefCopy.add(assetRef);
                } else if (selection != null && !selection.isEmpty()) {
                    for (AssetRef assetRef : selection.getSelectedItems()) {
                        // Temporary refs are copied so that this window's selection is separate
                        // from the parent's selection objects.
                        assetRefCopy.add(assetRef.createTempAssetRef());
                    }
                }
                // With register-assets set, each ref is swapped for the one returned by register,
                // with this window as the owner.
                if (customXml.getAttrBoolean("register-assets", false)) {
                    for (int i = 0; i < assetRefCopy.size(); i++) {
                        assetRefCopy.set(i, assetRefCopy.get(i).register(this, false));
                    }
                }
                assetSelectionImpl.setSelection(assetRefCopy);
                // Asset change and removal events only re-fire the selection, so views bound to it
                // refresh while the list of refs stays the same.
                registerService(AssetEventListener.class, new AssetEventListenerAdapter() {
                    @Override
                    public void assetsChanged(AssetRef[] assetRefs) {
                        assetSelectionImpl.fireSelectionChanged();
                    }

                    @Override
                    public void assetsRemoved(AssetRef[] assetRefs) {
                        assetSelectionImpl.fireSelectionChanged();
                    }
                });
                setSelection(assetSelectionImpl);
            }
            // The parent is dropped after init, so this window keeps no reference to the window
            // that opened it.
            parentWindow = null;
        }

        @Override
        public boolean isListenToGlobalSelections() {
            // Only the mode "global" follows global selections. A missing attribute gives false,
            // which matches the "own" default used in init.
            return "global".equals(customXml.getAttr("selection-mode"));
        }
    }


}
