/*
 * Builds an "Open with" submenu that offers external applications for the selected assets, in both
 * the main menu and a context menu. Each rebuild clears the submenu and adds the static entries
 * from the menu XML. Then, only on Macintosh with an online session and cached tables, it reads
 * the master MIME type of the selection and matches it against the ExtAppMimetype and ExtApp
 * tables, adding one item per application. The main submenu lists every application and disables
 * the ones that don't match, while the context submenu lists only matching ones and adds none when
 * a check fails. Choosing an item starts an asynchronous checkout of the selection that carries
 * the application's bundle identifier.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.FloatingPaletteHandler;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ExtApp;
import com.evtator.model.corpus.impl.ExtAppMimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XmlIterator;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Open with submenu
 */
public class ExternalApplicationSupportUIAction extends AssetUIAction
{
    /** context menu */
    private JMenu contextSubMenu;

    /** Submenu */
    private JMenu subMenu;

    /** UI action configuration */
    private AXml staticSubMenuXml;

    /** permission key */
    private String permissionKey;

    /** asset application*/
    private AssetApplication assetApplication;



    /**
     * Constructor
     */
    public ExternalApplicationSupportUIAction (ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        // Only this constructor leaves staticSubMenuXml null, so menus built through it get no
        // static items, only the separator and any external applications.
        init();
    }

    /**
     * Constructor
     */
    public ExternalApplicationSupportUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml)
    {
        super(uiActionController, actionXml, menuItemXml);
        // The menu item XML also supplies the static submenu children; addStaticItems reads its
        // nodes again on every rebuild, so edits to this XML show up on the next opening.
        this.staticSubMenuXml = menuItemXml;
        init();
    }

    /**
     * Shared by both constructors: registers for cached-table events so tablesChanged can rebuild
     * the context submenu, computes the initial enabled state, and stores the default asset
     * application used for every checkout permission check and for the checkout itself.
     */
    private void init()
    {
        CachedTablesManager cachedTablesManager = getApplication().getCachedTablesManager();
        cachedTablesManager.addCachedTablesListener(this);
        updateEnabledState();
        this.assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
        this.permissionKey = "";
    }


    @Override
    public void dispose() {
        // The menu references are cleared before the listener is removed, so a tablesChanged or
        // selectionChanged call that arrives during teardown finds null and skips rebuilding.
        this.contextSubMenu = null;
        this.subMenu = null;

        super.dispose();
        getApplication().getCachedTablesManager().removeCachedTablesListener(this);
    }


    /**
     * Setup menu item
     *
     * @param menu UI action menu
     * @param itemXml current menu node to be handled
     * @param appManager application manager for binding listener
     *
     * @return new menu component
     */
    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager)
    {
        // JMenu(Action) takes its text and enabled state from this action; the text is then
        // replaced with the configured menu text and the tooltip is cleared.
        subMenu = new JMenu(this);
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);

        subMenu.setEnabled(isEnabled());
        menu.add(subMenu);

        // A rebuild on opening is wired only when the parent is itself a JMenu; under any other
        // parent, only selectionChanged refreshes the submenu.
        if (menu instanceof JMenu) {
            ((JMenu) menu).addMenuListener(new MenuListener()
            {
                @Override
                public void menuSelected(MenuEvent e)
                {
                    // Rebuilt each time the parent opens, so the items reflect the current
                    // selection, permissions and table contents rather than those from an earlier
                    // opening.
                    loadAllMenuItems(subMenu);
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
        return subMenu;
    }

    /**
     * Setup context menu item
     *
     * @param menu The context menu
     * @param itemXml The context menu XML
     * @param appManager The application manager being the associated UI
     *
     * @return bottom level menu item
     */
    @Override
    public JComponent initContextMenuItem(final JComponent menu, AXml itemXml, final AbstractApplication appManager)
    {
        // ContextSubMenuItem hides itself whenever it is disabled, so a disabled context submenu
        // does not appear in the popup at all.
        contextSubMenu = new ContextSubMenuItem(ExternalApplicationSupportUIAction.this);
        contextSubMenu.addMenuListener(new MenuListener()
        {
            @Override
            public void menuSelected(MenuEvent e)
            {
                // The context variant is used here, which lists only applications matching the
                // selection's MIME type.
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

        // Process the UI action on context menu name
        JComponent result = initContextMenuItem2(contextSubMenu, menu, itemXml, appManager);
        // Populated once immediately, so the submenu already has content before it is first
        // opened.
        loadMenuItems(contextSubMenu);
        // Through ContextSubMenuItem.setEnabled, this call also sets the submenu's visibility.
        contextSubMenu.setEnabled(isEnabled());

        return result;
    }


    
    @Override
    public void tablesChanged()
    {
        // A full table reload refreshes only the context submenu, and only once it exists; the
        // main submenu waits for its parent to open or for the selection to change.
        if (contextSubMenu != null) {
            loadMenuItems(contextSubMenu);
        }
    }

    /**
     * Per-record change events are ignored; only a full reload through tablesChanged triggers a
     * rebuild.
     */
    @Override
    public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> records)
    {
    }

    @Override
    public void selectionChanged(Selection selection) {
        super.selectionChanged(selection);

        // The main submenu is rebuilt only after initMenuItem has created it; before that, a
        // selection change has nothing to refresh here.
        if (subMenu != null) {
            loadAllMenuItems(subMenu);
            updateEnabledState();
        }
    }

    /**
     * Perform UI action
     */
    @Override
    public void uiActionPerformed(ActionEvent ae) throws Exception
    {
    }


    /**
     * Calculate enabled state
     */
    @Override
    public boolean calculateEnabledState()
    {
        // The action reports itself enabled unconditionally; permission, checkout-state and
        // MIME-type checks are applied to the individual items when the submenu is rebuilt.
        return true;
    }


    /**
     * Add static items to the menu based on the XML definition
     */
    private void addStaticItems(JMenu menu, boolean isContext)
    {
        // handle contained children of the sub menu
        if (staticSubMenuXml == null) {
            // Without static XML (the first constructor), nothing is added and the menu starts
            // with the separator.
            return;
        }
        XmlIterator<AXml> it = staticSubMenuXml.findAll();
        while (it.hasNext()) {
            AXml menuItemXmlNode = it.next();

            // Each child node becomes its own UIAction, obtained from the controller.
            UIAction uiAction = uiActionController.getOrCreateUIActionInstance(menuItemXmlNode);

            // Context entries are wrapped in InvisibleWhenDisabledMenuItem. Main-menu entries are
            // added as plain actions, for which JMenu.add creates a standard menu item that stays
            // visible, greyed out, when disabled.
            if (isContext) {
                menu.add(new InvisibleWhenDisabledMenuItem(uiAction));
            } else {
                menu.add(uiAction);
            }
        }
    }

    /**
     * Load all menu items to the populate the menu
     *
     * @param menu menu instance
     */
    private void loadMenuItems(JMenu menu)
    {
        // handles the static  XML part
        loadMenuFirstStep(menu, true);

        // External applications are offered only on Macintosh. On other platforms, when offline,
        // or without cached tables, the menu keeps just its static items.
        if (!AppEnvironment.isMacintosh()) {
            return;
        }
        if (!appSession.isOnline()) {
            return;
        }
        final CachedTables cachedTables = appSession.getCachedTables();
        if (cachedTables == null) {
            return;
        }

        // get selected assets
        final AssetRef [] assets = getAssetSelection().getAssets();
        // From here on, each failed check ends the rebuild early, so the context menu shows no
        // external applications at all rather than disabled ones.
        if (!AssetPermissionManager.getPermissionCheckout(getAssetSelection().getAssets(), assetApplication)) {
            return;
        }

        // get all MIME types from the selected assets
        Set<String> mimeTypes = new HashSet<String>();
        for (int i=0; i < assets.length; i++) {
            Asset asset = assets[i].getAsset();
            // A single asset that is neither available nor checked out by this user with a local
            // info file blocks the whole list.
            if (!isCheckOutAvailable(asset)) {
                return;
            }
            StorageItem masterStorageItem = asset.struct().getStorageItem("master");
            // An asset without a master storage item adds a null MIME type, which counts as a
            // distinct entry in the set.
            String mimeType = (masterStorageItem == null)? null : masterStorageItem.getMimetype();
            mimeTypes.add(mimeType);
        }

        // only one MIME type is supported at the moment
        if (mimeTypes.size() == 0 || mimeTypes.size() > 1) {
            // Example: two JPEG assets give a set of size one and continue. A JPEG plus a PDF give
            // two entries and stop here. An empty selection also stops here, because its set has
            // no entries.
            return;
        }

        // get the only available MIME type
        String mimeType = mimeTypes.iterator().next();

        List<JMenuItem> menuItems = MiscUtil.newArrayList();

        // populates the menu with all supported readable external application
        CachedTable<ExtAppMimetype> extAppMimeTypeTable = cachedTables.getTable(ExtAppMimetype.class);
        CachedTable<ExtApp> extAppTable = cachedTables.getTable(ExtApp.class);
        Iterable<ExtAppMimetype> records = extAppMimeTypeTable.getRecords();

        // Walks the whole mapping table and keeps rows whose MIME type equals the selection's; a
        // null selection type matches no row because equals(null) is false.
        for (ExtAppMimetype record : records) {
            if (record.getMimetype().equals(mimeType)) {
                // A row that points at a missing ExtApp entry is logged and skipped, so one broken
                // mapping does not abort the menu.
                ExtApp applicationDef = extAppTable.getEntry(ExtApp.newPk(record.getExtApp()));
                if (applicationDef == null) {
                    logger.warning("external application definition for id= " + record.getExtApp() + " is empty.");
                    continue;
                }

                // Each item gets its own action, holding the display name and the bundle
                // identifier that is later handed to the checkout.
                OpenWithExternApplAction action = new OpenWithExternApplAction(applicationDef.getName(), applicationDef.getAppleBundleId());
                InvisibleWhenDisabledMenuItem item = new InvisibleWhenDisabledMenuItem(action);

                Icon icon = AbstractUIApplication.getInstance().getIcon(applicationDef.getIconKey());
                item.setIcon(icon);

                // set the short cut (if available)
                setKeyStroke(applicationDef, item);

                menuItems.add(item);
            }
        }

        // The separator is added whenever all checks passed, even if no application matched, so
        // the static items are then followed by a lone separator.
        menu.add(new JSeparator());
        for (JMenuItem item : menuItems) {
            menu.add(item);
        }
    }

    /**
     * Load the static XML menu part to the menu
     *
     * @param menu the menu instance being populated with static menu items
     */
    private void loadMenuFirstStep(JMenu menu, boolean isContext) {

        // clear all existing menu items
        menu.removeAll();

        // handles the static XML part
        addStaticItems(menu, isContext);
    }

    /**
     * Load all menu items to disable within the enabled parent menu
     *
     * @param menu the menu instance being populated with static menu items
     */
    private void loadAllMenuItems(JMenu menu) {

        // handles the static XML part
        loadMenuFirstStep(menu, false);

        // Same platform, connection and table gates as the context variant; the main submenu also
        // stops on a null selection.
        if (!AppEnvironment.isMacintosh()) {
            return;
        }
        if (!appSession.isOnline()) {
            return;
        }
        CachedTables cachedTables = appSession.getCachedTables();
        if (cachedTables == null) {
            return;
        }

        AssetSelection selection = getAssetSelection();
        if (selection == null) {
            return;
        }

        // get selected assets
        AssetRef [] assets = selection.getAssets();
        // permission granted
        boolean globalEnabled = true;
        // get the permission associated to the asset application
        if (!AssetPermissionManager.getPermissionCheckout(getAssetSelection().getAssets(), assetApplication)) {
            // Unlike the context variant, a failed check only clears globalEnabled, so every
            // application is still listed, just disabled.
            globalEnabled = false;
        }

        // get all MIME types from the selected assets
        Set<String> mimeTypes = new HashSet<String>();
        for (int i=0; i < assets.length; i++) {
            Asset asset = assets[i].getAsset();
            if (!isCheckOutAvailable(asset)) {
                // One blocked asset disables all items, but the loop continues so that the MIME
                // types are still collected.
                globalEnabled = false;
            }
            StorageItem masterStorageItem = asset.struct().getStorageItem("master");
            String mimeType = (masterStorageItem == null)? null : masterStorageItem.getMimetype();
            mimeTypes.add(mimeType);
        }

        // determine the MIME type supported
        String mimeType = "";
        if (mimeTypes.size() == 0 || mimeTypes.size() > 1) {
            // With zero or several MIME types, mimeType stays empty and globalEnabled is false, so
            // every item ends up disabled whether or not it matches.
            globalEnabled = false;
        } else {
            mimeType = mimeTypes.iterator().next();
        }

        List<JMenuItem> menuItems = MiscUtil.newArrayList();

        // populates the menu with all supported readable external application
        CachedTable<ExtAppMimetype> extAppMimeTypeTable = cachedTables.getTable(ExtAppMimetype.class);
        CachedTable<ExtApp> extAppTable = cachedTables.getTable(ExtApp.class);
        Iterable<ExtApp> records = extAppTable.getRecords();
        Iterable<ExtAppMimetype> appMimeTypes = extAppMimeTypeTable.getRecords();

        // Builds one item per ExtApp record. For each record, the full mapping table is scanned to
        // collect that application's MIME types, so the cost grows with applications times
        // mappings.
        for (ExtApp record : records) {
            boolean isEnabled = false;

            Set<String> appMimeSet = new HashSet<String>();

            for (ExtAppMimetype extAppMimeType : appMimeTypes) {
                if (record.getKey().equals(extAppMimeType.getExtApp())) {
                    appMimeSet.add(extAppMimeType.getMimetype());
                }
            }

            // Example: application A is mapped to image/jpeg and image/png, and the selection is
            // all image/jpeg with permission, so A is enabled; an application mapped only to
            // application/pdf is listed but disabled.
            if (appMimeSet.contains(mimeType)) {
                isEnabled = true;
            }

            OpenWithExternApplAction action = new OpenWithExternApplAction(record.getName(), record.getAppleBundleId());
            // A plain JMenuItem, so applications that don't match stay visible but greyed out in
            // the main menu, unlike the context items.
            JMenuItem item = new JMenuItem(action);

            Icon icon = AbstractUIApplication.getInstance().getIcon(record.getIconKey());
            item.setIcon(icon);

            // Both the selection-wide checks and this application's MIME match must pass.
            item.setEnabled(globalEnabled && isEnabled);

            // set the short cut (if available)
            setKeyStroke(record, item);

            menuItems.add(item);
        }

        menu.add(new JSeparator());
        for (JMenuItem item : menuItems) {
            menu.add(item);
        }
    }

    /**
     * Picks the Mac shortcut on Macintosh and the Windows shortcut on Windows; other platforms get
     * none. The accelerator is skipped when the window implementation is a floating palette.
     * KeyStroke.getKeyStroke(String) returns null for a string it cannot parse, which leaves the
     * item without an accelerator.
     */
    private void setKeyStroke(ExtApp record, JMenuItem item) {

        String shortCutStr = "";
        if (AppEnvironment.isMacintosh()) {
            shortCutStr = record.getShortcutMac();
        } else if (AppEnvironment.isWindows()) {
            shortCutStr = record.getShortcutWin();
        }
        if (shortCutStr != null && !"".equals(shortCutStr) && !(getWindowImpl() instanceof FloatingPaletteHandler.Palette)) {
            item.setAccelerator(KeyStroke.getKeyStroke(shortCutStr));
         }
    }

    /**
     * An AVAILABLE asset passes. Any other state passes only if it is CHECKED_OUT, was checked out
     * by the session's user ID and has a local info file. Because of &&, evaluation stops at the
     * first check that returns false.
     */
    private boolean isCheckOutAvailable(Asset asset)
    {
        AssetBase.AssetState state = asset.getState();
        if (state != AssetBase.AssetState.AVAILABLE)  {
            boolean isAvailable = check(state == AssetBase.AssetState.CHECKED_OUT, "Asset state: {0}", state)
                    && check(asset.getCheckedOutBy() == appSession.getUserID(), "Asset checked out by user")
                    && check(assetManager.existsLocalInfoFile(asset), "Local info file exists");

            return isAvailable;
        }
        return true;
    }


    /**
     * The context sub-menu
     */
    private static final class ContextSubMenuItem extends JMenu
    {
        /**
         * Constructor
         *
         * @param action UI action which is attached directly to the menu item
         */
        public ContextSubMenuItem(javax.swing.Action action)
        {
            super(action);
        }

        /**
         * Override in order to toggle visibility
         */
        @Override
        public void setEnabled(boolean b)
        {
            super.setEnabled(b);
            // Visibility follows the enabled state, so disabling the context submenu removes it
            // from the popup instead of greying it out.
            setVisible(b);
        }
    }

    /**
     * Action to be executed
     *
     * @param bundleIdentifier Bundle identifier
     */
    private void execExternalAppl(String bundleIdentifier) {
        // Returns silently unless the selection is non-empty, the action is unlocked, checkout
        // permission holds for the default asset application and the local folder exists; only
        // then is a checkout built for the whole selection.
        logger.log(Level.INFO, "Open with (bundle identifier: {0})" , bundleIdentifier);

        // Passed to the checkout unchanged; this method never sets it to true.
        boolean foundGroupAssets = false;
        AssetRef[] assets = getAssetSelection().getAssets();
        if (assets.length == 0) {
            return;
        }

        // verify if the action handler is locked or not
        if (isLocked()) {
            return;
        }

        // get the permission associated to the asset application
        if (!AssetPermissionManager.getPermissionCheckout(getAssetSelection().getAssets(), assetApplication)) {
            return;
        }
        if (!assetManager.existsLocalFolder()) {
            return;
        }

        CheckoutAction checkoutAction = CheckoutAction.createInstance(appSession, assets, foundGroupAssets, assetApplication);
        Action action = checkoutAction;
        // hand the bundle identifier of the external application to the checkout
        checkoutAction.setAssetActionOption(22, bundleIdentifier);

        // The checkout is handed to prepareAsync and started from there rather than run in this
        // method.
        prepareAsync(action).start();
    }


    /**
     * Menu action for a single external application. Selecting it runs execExternalAppl with the
     * stored bundle identifier.
     */
    private class OpenWithExternApplAction extends AbstractAction {
        String title;
        private String bundleIdentifier;

        public OpenWithExternApplAction(String title, String identifier) {
            super(title);
            this.title = title;
            this.bundleIdentifier = identifier;
            setEnabled(true);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try {
                doAction(UIAction.isForce(e));

            } catch (Exception ex) {

                // The exception dialog is titled with the application's display name, and the
                // action's logger is passed along with the exception.
                ExceptionDialog.showDialog(window, ex, title, logger);
            }

        }

        private void doAction(boolean force) throws Exception
        {
            execExternalAppl(bundleIdentifier);
        }

    }
}
