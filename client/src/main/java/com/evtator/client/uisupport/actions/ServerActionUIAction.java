/*
 * Offers server-side actions as a popup or submenu. Items are fetched from the application's
 * ServerActionManager based on the window's current XML selection. The action listens to that
 * manager and recomputes its enabled state when the server actions change. Choosing an item wraps
 * the selection, if the action needs one, and runs a ServerActionAction through the ActionManager
 * with a progress dialog.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.SelectionSet;
import com.evtator.client.support.application.XMLSelection;
import com.evtator.client.support.serveractions.ServerAction;
import com.evtator.client.support.serveractions.ServerActionAction;
import com.evtator.client.support.serveractions.ServerActionComparator;
import com.evtator.client.support.serveractions.ServerActionListener;
import com.evtator.client.support.serveractions.ServerActionManager;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * ServerActionUIAction to load and execute a server side action via a popup menu choice.
 */
public class ServerActionUIAction extends UIAction implements ServerActionListener
{
    /**
     * Shared zero-length result returned when the window has no selection set or no XML selection.
     */
    private static final AXml[] EMPTY_SELECTION = new AXml[0];

    public ServerActionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        // The enabled state is set before the listener is registered, so it reflects the server
        // actions available at construction time.
        setEnabled(calculateEnabledState());

        ServerActionManager manager = ((AbstractUIApplication)AbstractApplication.getInstance()).getServerActionManager();
        manager.addServerActionListener(this);
    }

    @Override
    public void dispose()
    {
        ServerActionManager manager = ((AbstractUIApplication)AbstractApplication.getInstance()).getServerActionManager();
        // Unregisters from the manager before the base cleanup, so no further change notifications
        // reach a disposed action.
        manager.removeServerActionListener(this);
        super.dispose();
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        if (event == null)
            return;
        // The popup is rebuilt on every click, so it always reflects the current selection. It is
        // placed directly under the clicked component, at x 0 and y equal to the component's
        // height.
        if (event.getSource() instanceof JComponent) {
            JComponent button = (JComponent)event.getSource();
            final JPopupMenu popup = new JPopupMenu();
            loadMenuItems(popup);
            UIUtilities.showPopupMenu(popup, button, 0, button.getHeight());
        }
    }

    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager)
    {
        PopupButton button = new PopupButton(this);
        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }

    @Override
    public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager)
    {
        // Unlike the toolbar popup, the submenu is filled once, when the context menu item is
        // created.
        JMenu subMenu = new JMenu();
        loadMenuItems(subMenu);
        return initContextMenuItem2(subMenu, menu, itemXml, appManager);
    }

    private void loadMenuItems(JComponent menu)
    {
        List<ServerAction> serverActions = getMenuItems();
        // Sorts the list returned by the manager in place, then clears the menu, so repeated loads
        // do not append duplicates.
        Collections.sort(serverActions, new ServerActionComparator());
        menu.removeAll();
        Iterator<ServerAction> iter = serverActions.iterator();
        while (iter.hasNext()) {
            ServerAction action = iter.next();
            menu.add(new JMenuItem(new MyAction(action)));
        }
    }

    private List<ServerAction> getMenuItems()
    {
        ServerActionManager manager = ((AbstractUIApplication)AbstractApplication.getInstance()).getServerActionManager();
        List<AXml> selectedItems = Arrays.asList(getSelectedXmlItems());
        // The manager receives a collection holding one element: the whole list of selected XML
        // items.
        return manager.getMenuServerActions(Collections.singleton(selectedItems), appSession);
    }

    protected AXml[] getSelectedXmlItems()
    {
        SelectionSet selectionSet = window.getSelections();
        if (selectionSet == null)
            return EMPTY_SELECTION;
        XMLSelection xmlSelection = selectionSet.get(XMLSelection.class);
        if (xmlSelection == null)
            return EMPTY_SELECTION;
        return xmlSelection.getSelectedXmls();
    }

    protected AXml getXMLSelection()
    {
        AXml[] selectedItems = getSelectedXmlItems();
        // Both a null array and an empty one mean there is no selection to send.
        if (selectedItems == null || selectedItems.length == 0) {
            return null;
        }
        // For example, two selected items produce one new selection element with two deep-cloned
        // children. The originals are never attached to this new parent.
        AXml result = AXml.createElement("selection");
        for (AXml xml : selectedItems) {
            result.appendChild(xml.cloneMutableDeep());
        }
        return result;
    }

    @Override
    public boolean calculateEnabledState()
    {
        // Enabled only when the session is online and at least one server action applies to the
        // current selection.
        return appSession.isOnline() && !getMenuItems().isEmpty();
    }

    @Override
    public void serverActionsChanged()
    {
        if (!SwingUtilities.isEventDispatchThread()) {
            // The warning is only logged; the update still runs on the current thread.
            logger.warning("!!!!!!!! NOT IN EDT"); // do we need to call update via SwingUtilities.invokeLater() ?
        }
        logger.info("server actions have changed ==> update");
        updateEnabledState();
    }

    @Override
    public boolean hasMenu()
    {
        return true;
    }

    /**
     * Menu entry for one ServerAction, labelled with its title.
     */
    private final class MyAction extends AbstractAction
    {
        private ServerAction action;
        
        public MyAction(ServerAction action)
        {
            super((action).getTitle());
            this.action = action;
        }
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Checks the outer action's enabled flag, so an entry from an already-open menu does
            // nothing once the action has been disabled.
            if (!actionEnabled)
                return;
            logger.finer(getClass().getName() + ".actionPerformed: executing server action: " + action.getName());
            // Stays null when the action needs no selection or nothing is selected.
            Collection<AXml> selections = null;
            if (action.needsSelection()) {
                AXml selectionXml = getXMLSelection();
                if (selectionXml != null) {
                    // The selection element is freshly created by getXMLSelection, so it must not
                    // already have a parent node.
                    Check.isTrue(selectionXml.getParentNode() == null, "selectionXml must not have a parent node: {0}", selectionXml.getNodeName());
                    selections = Collections.singleton(selectionXml);
                }
            }
            ServerActionAction theAction = new ServerActionAction(appSession, action, selections);
            theAction.setOwner(window);
            Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, theAction.getDescription(), theAction, false);
            ActionManager.execute(theAction, progressDialog, defaultActionStateListener);
        }
    }

}
