/*
 * Builds a Swing submenu that lists the stored searches visible in the session, one item per
 * search, each created from a SearchAction. The constructor registers this action as a
 * visible-search-def listener. When a change arrives and the session is online, refresh rebuilds
 * the items and then lets the base class recompute the enabled state, which is false while no
 * items were built. initMenuItem inserts the one shared submenu into a host menu, and dispose
 * unregisters the listener.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.SearchAction;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.AssetQuerySupport;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * UI action for a sub menu containing all stored queries.
 */
public class ShowSearchDefsUIAction extends UIAction implements AssetQuerySupport.VisibleSearchDefListener {
    /**
     * Created once in the constructor; loadMenuItems refills it and initMenuItem places it in a
     * host menu.
     */
    private JMenu subMenu;
    /**
     * Holds the items from the last rebuild; calculateEnabledState reads its emptiness.
     */
    private List<JMenuItem> searchDefMenuItems = new ArrayList<JMenuItem>();

    public ShowSearchDefsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);

        subMenu = new JMenu(appSession.getLocalizedString("assetquerylist-searchdefs"));
        AssetQuerySupport.addVisibleSearchDefListener(this);
    }

    @Override
    public void refresh() {
        // The items are rebuilt before super.refresh so that the enabled-state check sees the new
        // list rather than the old one.
        loadMenuItems(subMenu);
        super.refresh();
    }

    @Override
    public boolean calculateEnabledState() {
        return super.calculateEnabledState() && !searchDefMenuItems.isEmpty();
    }

    /**
     * Choosing the submenu itself does nothing; each item's SearchAction handles its own click.
     */
    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        subMenu.setEnabled(true);
        menu.add(subMenu);
        return subMenu;
    }

    /**
     * Clears both the menu and the item list before rebuilding. A definition whose params are null
     * or have no first child element is logged and skipped, so three definitions with one empty
     * yield two items.
     */
    private void loadMenuItems(JMenu menu) {
        menu.removeAll();

        Collection<UserParam> searchDefs = AssetQuerySupport.getVisibleSearchDefs(appSession);
        searchDefMenuItems.clear();

        for (UserParam queryDef : searchDefs) {
            AXml searchXml = queryDef.getParams();
            if (searchXml != null) {
                searchXml = searchXml.getFirstChildElement();
            }

            if (null == searchXml) {
                logger.warning("No search XML for stored query with id " + queryDef.getId());
                continue;
            }

            AXml actionXml = AXml.createElement("action");
            // The stored record's underscore attribute names are copied into the hyphenated names
            // the action XML uses.
            actionXml.setAttr("shortcut-win", queryDef.xml().getAttr("shortcut_win"));
            actionXml.setAttr("shortcut-mac", queryDef.xml().getAttr("shortcut_mac"));
            SearchAction searchAction = new SearchAction(queryDef.getId(), queryDef.getName(), searchXml, window, actionXml);

            searchDefMenuItems.add(searchAction.createMenuItem());
        }

        // fillMenu is called only when there is at least one item, so an empty result leaves the
        // submenu empty.
        if (!searchDefMenuItems.isEmpty()) {
            UIUtilities.fillMenu(appSession, menu, searchDefMenuItems);
        }
    }

    @Override
    public void visibleSearchDefChanged() {
        // While offline, change notifications are ignored and the menu keeps its previous items.
        if (appSession.isOnline()) {
            refresh();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Unregistering stops later definition changes from refreshing this disposed action.
        AssetQuerySupport.removeVisibleSearchDefListener(this);
    }

}
