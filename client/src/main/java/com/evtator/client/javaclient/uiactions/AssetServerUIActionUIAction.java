package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.serveractions.ServerAction;
import com.evtator.client.support.serveractions.ServerActionComparator;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.ServerUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * <p>The AssetServerUIActionUIAction class implements a server ui action for the javaclient</p>
 * <p>Defined menu items of this action including defined UI action will be displayed in
 *    the sub menu of the selected asset's server actions.</p> 
 */
@SuppressWarnings("serial")
public class AssetServerUIActionUIAction extends AssetServerActionUIAction
{
    // == Fields ======================================================================================================

    /** Reference to application main window used to execute (UI) action */
    private AppWindow window;
    
    /** The current application session */
    private ApplicationSession appSession;
    
    /** The menu this action will be added */
    private JMenu subMenu;
    
    /** Sorted server actions currently shown in the menu */
    private List<ServerAction> serverActionsSorted = Collections.emptyList();
    
    /** Menu updater (needed for delayed execution) */
    private final MenuUpdater menuUpdater = new MenuUpdater();


    // == Init ========================================================================================================

    /** Construct a AssetServerUIActionUIAction object */
    public AssetServerUIActionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        // The window and session are kept in private fields of this class, shadowing the inherited
        // ones, for use by the inner classes.
        this.window = window;
        this.appSession = appSession;
        // The submenu is created once and reused, so it keeps its identity across reloads.
        this.subMenu = new JMenu(this);
    }


    // == Methods =====================================================================================================
    
    @Override
    public boolean calculateEnabledState()
    {
        if (getAssetSelection() == null || appSession == null || !getAssetSelection().isEnabled() || !appSession.isOnline())
        {
            return false;
        }

        // all selected assets must belong to current session
        AssetRef[] assetRefs = getAssetSelection().getAssets();
        String sessionDBName = appSession.getDatabaseName();
        for (int ii = 0; ii < assetRefs.length; ii++)
        {
            if (!assetRefs[ii].getDBName().equals(sessionDBName))
            {
                return false;
            }
        }

        // timestamp works as a small state machine: 0 means idle, so schedule an update; a
        // positive value means an update is pending, so just push back the last-hit time; -1 means
        // the updater itself is recalculating, so do nothing. Without the -1 state, MenuUpdater's
        // own updateEnabledState call would schedule another update and loop.
        if (menuUpdater.timestamp != -1L)
        {
            if (menuUpdater.timestamp == 0L)
            {
                menuUpdater.timestamp = System.currentTimeMillis();
                // The update runs 300 ms later. Calls that keep arriving extend the wait, so a
                // burst of selection changes ends in a single reload.
                UIUtilities.invokeNoWait(menuUpdater, 300);
            }
            else 
            {
                menuUpdater.timestamp = System.currentTimeMillis();
            }
        }
        
        return !serverActionsSorted.isEmpty();
    }
    
    
    // == Inner classes ===============================================================================================

    /**
     * Menu updater 
     */
    private final class MenuUpdater implements Runnable
    {
        /** Member containing the time counter to get last hit time to hold up menu update */
        long timestamp;
        
        public void run()
        {
            // Offline or closing: the update is dropped. timestamp is reset to 0 so that a later
            // calculateEnabledState schedules a new update.
            if (!appSession.isOnline() || window.isClosing())
            {
                timestamp = 0L;
                return;
            }
            
            // Example: with the last hit at t and a run at t+200, this reschedules; a run at t+300
            // or later goes on to reload.
            if (System.currentTimeMillis() < timestamp + 300L)
            {
                UIUtilities.invokeNoWait(this, 300);
                return;
            }
            // timestamp is set to -1 around updateEnabledState so that the calculateEnabledState
            // it triggers does not schedule another update.
            loadMenuItems(subMenu);  // update menu now
            menuUpdater.timestamp = -1L;  // done
            updateEnabledState();
            menuUpdater.timestamp = 0L;  // done
        }
    };


    // == Methods =====================================================================================================

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager)
    {
        // sub menu item's name is some fix caption
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        subMenu.setEnabled(true);
        menu.add(subMenu);

        // load menu initially (not delayed)
        loadMenuItems(subMenu);

        return subMenu;
    }

    
    /**
     * Helper method to fill in JMenuItems of this actions menu
     */
    public void loadMenuItems(JMenu menu)
    {
        List<ServerAction> serverActions = getMenuItems();
        Collections.sort(serverActions, new ServerActionComparator());

        // List equality depends on ServerAction.equals. When the sorted list is unchanged, this
        // action's own submenu is left as it is and not rebuilt; any other menu (a context
        // submenu) is filled every time.
        if (menu == subMenu)
        {
            if (serverActions.equals(serverActionsSorted))
                return;
            serverActionsSorted = serverActions; // save new order
        }
        
        menu.removeAll();

        List<JMenuItem> items = MiscUtil.newArrayList();
        Iterator<ServerAction> iter = serverActions.iterator();
        while (iter.hasNext())
        {
            ServerAction action = iter.next();
            // An XML element is built for each entry so that UIAction reads the title and
            // shortcuts from it, the same way it reads configured actions.
            AXml xml = AXml.createElement("");
            xml.setAttr("title", action.getTitle());
            // Shortcut attributes are copied only when the command info has a
            // server-action.shortcuts element.
            if (action.getCmdInfoXml().find("server-action.shortcuts") != null)
            {
                xml.setAttr("shortcut-win",
                        action.getCmdInfoXml().find("server-action.shortcuts").getAttr("win"));
                xml.setAttr("shortcut-mac",
                        action.getCmdInfoXml().find("server-action.shortcuts").getAttr("mac"));
            }
            items.add(new JMenuItem(new MyUIAction(action, window, appSession, xml)));
        }

        CSSwingUtilities.fillMenu(menu, items);
    }


    // == Inner classes ===============================================================================================

    /**
     * My UI action
     */
    private final class MyUIAction extends UIAction
    {
        /** Member containing the action */
        private ServerAction action;

        public MyUIAction(ServerAction action, AppWindow window, ApplicationSession appSession, AXml xml)
        {
            super(appSession, window, xml);
            this.action = action;
        }

        public void uiActionPerformed(ActionEvent event) throws Exception
        {
            // do not execute when disabled
            if (!actionEnabled)
                return;

            logger.finer(getClass().getName() + ".actionPerformed: executing server action: "
                    + action.getName());
            ServerUIAction.executeServerAction(AssetServerUIActionUIAction.this, action);
        }
    }
    
    
    /**
     * Overridden to do nothing, so the superclass's popup-on-click does not open here. The submenu
     * serves as the menu instead.
     */
    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        /* ignore the method in the super implementation */
    }


    
    @Override
    public void serverActionsChanged()
    {
        // This replaces the superclass's doUpdate: the submenu is reloaded directly, and the
        // reload is skipped if the sorted list is unchanged.
        loadMenuItems(subMenu);
    }
}
