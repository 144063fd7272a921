/*
 * Offers the server actions that apply to the current asset selection as a submenu, a context
 * submenu or a popup from a toolbar button, and runs the chosen one through ServerUIAction.
 * Entries are built on demand: loadMenuItems asks the application's ServerActionManager for the
 * actions matching the selection's XML, sorts them and refills the given menu. It runs each time a
 * submenu is selected or the toolbar button fires. initPhase2 subscribes to the manager's change
 * notifications, which lead to doUpdate, and dispose unsubscribes again. The action is enabled
 * only for an online session and an enabled selection with at least one applicable server action,
 * all of whose assets come from the session's database.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.serveractions.ServerAction;
import com.evtator.client.support.serveractions.ServerActionComparator;
import com.evtator.client.support.serveractions.ServerActionListener;
import com.evtator.client.support.serveractions.ServerActionManager;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.ServerUIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The AssetServerActionUIAction class implements a server action for the javaclient
 */
@SuppressWarnings("serial")
public class AssetServerActionUIAction extends AssetUIAction implements ServerActionListener
{
    /** Construct a AssetServerActionUIAction object */
    public AssetServerActionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }
    
    @Override
    public void initPhase2()
    {
        super.initPhase2();
        // This registration is paired with the removal in dispose, which runs before the
        // superclass cleanup.
        ServerActionManager manager = ((AbstractUIApplication) AbstractApplication.getInstance()).getServerActionManager();
        manager.addServerActionListener(this);
    }
    
    
    @Override
    public void dispose()
    {
        ServerActionManager manager = ((AbstractUIApplication) AbstractApplication.getInstance()).getServerActionManager();
        manager.removeServerActionListener(this);
        super.dispose();
    }


    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + event);
        // A null event does nothing.
        if (event == null)
            return;

        // A fresh menu is built on every click, so it reflects the selection at that moment; the
        // popup is anchored below the source, at x 0 and y equal to its height.
        if (event.getSource() instanceof JComponent)
        {
            JComponent button = (JComponent) event.getSource(); // the toolbar button or menu item
            JMenu popupMenu = new JMenu();
            loadMenuItems(popupMenu);
            UIUtilities.showPopupMenu(popupMenu.getPopupMenu(), button, 0, button.getHeight());
        }
    }


    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager)
    {
        // The PopupButton wraps this action, and initToolBarItem2 completes the toolbar setup.
        PopupButton button = new PopupButton(this);

        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }


    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager)
    {
        // The submenu takes its text and state from this action; it stays empty until it is
        // selected, and the listener then fills it for the current selection.
        final JMenu subMenu = new JMenu(this);
        subMenu.addMenuListener(new MenuListener()
        {
            public void menuSelected(MenuEvent e)
            {
                // hereby we load the subMenu contents when user clicks on
                // submenu labeled menu item
                loadMenuItems(subMenu);
            }
            
            public void menuDeselected(MenuEvent e)
            {
            }
            
            public void menuCanceled(MenuEvent e)
            {
            }
        });
        // Added to the parent directly, whereas the context variant below passes its submenu to
        // initContextMenuItem2.
        menu.add(subMenu);
        return subMenu;
    }


    @Override
    public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager)
    {
        final JMenu subMenu = new JMenu(this);
        subMenu.addMenuListener(new MenuListener()
        {
            public void menuSelected(MenuEvent e)
            {
                // hereby we load the subMenu contents when user clicks on
                // submenu labeled menu item
                loadMenuItems(subMenu);
            }
            
            public void menuDeselected(MenuEvent e)
            {
            }
            
            public void menuCanceled(MenuEvent e)
            {
            }
        });

        return initContextMenuItem2(subMenu, menu, itemXml, appManager);
    }


    /**
     * Helper method used to fill in JMenuItems of this actions menu.
     */
    public void loadMenuItems(JMenu menu)
    {
        // The manager is asked again on each call, and the result is sorted in place with
        // ServerActionComparator.
        List<ServerAction> serverActions = getMenuItems();
        Collections.sort(serverActions, new ServerActionComparator());

        // Old entries are removed first, so opening the menu repeatedly does not accumulate items.
        menu.removeAll();

        List<JMenuItem> items = MiscUtil.newArrayList();

        Iterator<ServerAction> iter = serverActions.iterator();

        while (iter.hasNext())
        {
            ServerAction action = iter.next();

            // Each entry wraps one server action in MyAction, labelled with the action's title.
            items.add(new JMenuItem(new MyAction(action)));
        }

        CSSwingUtilities.fillMenu(menu, items);
    }


    @Override
    public boolean hasMenu()
    {
        return true;
    }


    protected List<ServerAction> getMenuItems()
    {
        ServerActionManager actionManager = ((JavaClientApplication) AbstractApplication.getInstance())
                .getServerActionManager();
        // The selection is passed as collections of XML, as ServerUIAction.getXmlSelections
        // provides them.
        Collection<Collection<AXml>> selection = ServerUIAction.getXmlSelections(this);

        return actionManager.getMenuServerActions(selection, appSession);
    }


    @Override
    public boolean calculateEnabledState()
    {
        // The checks short-circuit in order, so the manager is queried through getMenuItems only
        // after the cheaper checks pass; an empty action list disables the action.
        if (getAssetSelection() == null || appSession == null || !getAssetSelection().isEnabled()
                || !appSession.isOnline() || getMenuItems().isEmpty())
            return false;

        // all selected assets must belong to current session
        AssetRef[] assetRefs = getAssetSelection().getAssets();
        String sessionDBName = appSession.getDatabaseName();
        // A single asset from another database disables the action: if two assets are selected and
        // the second has a different database name, the result is false; an empty asset array
        // passes this loop.
        for (int ii = 0; ii < assetRefs.length; ii++)
        {
            Asset asset = assetRefs[ii].getAsset();
            if (!asset.getDBName().equals(sessionDBName))
                return false;
        }

        return true;
    }
    
    
    // -- Listener methods ---------------------------------------------------------------------------------------

    public void serverActionsChanged()
    {
        logger.info("server actions have changed ==> update");
        
        // doUpdate refreshes the action after the manager reports changed server actions.
        doUpdate();
    }


    // == Inner classes ===============================================================================================

    /**
     * My action
     */
    private final class MyAction extends AbstractAction
    {
        /** Member containing the action */
        private ServerAction action;
        
        public MyAction(ServerAction action)
        {
            super(action.getTitle());
            this.action = action;
        }

        /**
         * actionEnabled is the outer action's flag, so a click on an entry built earlier is
         * ignored if the action has since become disabled.
         */
        public void actionPerformed(ActionEvent e)
        {
            // do not execute when disabled
            if (!actionEnabled)
            {
                return;
            }

            logger.finer(getClass().getName() + ".actionPerformed: executing server action: " + action.getName());
            // The outer action is passed as the context that runs the server action.
            ServerUIAction.executeServerAction(AssetServerActionUIAction.this, action);
        }
    }
}
