/*
 * Fills a submenu with the queries recorded by the QueryHistoryService, placing the last entry in
 * the list first. The constructor registers this action as a QueryHistoryListener. historyChanged
 * rebuilds the items and updates the enabled state. serviceRef remembers which service instance
 * the items were built from, so refresh rebuilds only when the window now returns a different
 * instance. The enabled state is computed from that remembered service and copied onto the
 * submenu.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.QueryHistoryService;
import com.evtator.client.javaclient.assetquery2.SearchAction;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppServiceRef;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * UI action for a toolbar button linking for a sub menu
 * containing to the querying history
 */
public class ShowSearchHistoryUIAction extends UIAction implements QueryHistoryService.QueryHistoryListener {
    /**
     * The one submenu shared by the whole action; doRefresh refills it and initMenuItem inserts it
     * into a host menu.
     */
    private final JMenu subMenu;
    /**
     * The service the current items were built from; refresh compares it by identity with a fresh
     * lookup.
     */
    private AppServiceRef<QueryHistoryService> serviceRef = new AppServiceRef<QueryHistoryService>();

    public ShowSearchHistoryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);

        subMenu = new JMenu(appSession.getLocalizedString("assetquerylist-recent"));
        registerService(QueryHistoryService.QueryHistoryListener.class, this);
    }

    @Override
    public void initPhase2() {
        // The menu is filled before the base class finishes its second init phase.
        doRefresh();
        super.initPhase2();
    }

    @Override
    public void refresh() {
        QueryHistoryService service = getService(QueryHistoryService.class);
        // When the instance is the same, nothing is rebuilt, because historyChanged already keeps
        // the items current for that service.
        if (service != serviceRef.getService()) {
            doRefresh();
        }
        super.refresh();
    }

    @Override
    public void dispose() {
        serviceRef = null;
        super.dispose();
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
    }

    /**
     * Returns <code>true</code> if the action is enabled and the query history
     * has entries; keeps the sub menu's enabled state in sync.
     */
    @Override
    public boolean calculateEnabledState() {
        boolean result = calculateEnabledStateInternal();
        // The submenu is built without this action attached, so its enabled flag is set here by
        // hand.
        if (result != subMenu.isEnabled()) {
            subMenu.setEnabled(result);
        }

        return result;
    }

    private boolean calculateEnabledStateInternal() {
        if (!super.calculateEnabledState()) {
            return false;
        }

        // Uses the remembered service rather than a new lookup, so the result matches the items
        // the menu actually shows.
        QueryHistoryService service = serviceRef.getService();
        return service != null && !service.getEntries().isEmpty();
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        subMenu.setEnabled(true);
        menu.add(subMenu);
        return subMenu;
    }

    private void doRefresh() {
        subMenu.removeAll();

        QueryHistoryService service = getService(QueryHistoryService.class);
        // serviceRef is replaced even when the service is null. A later refresh that finds a
        // non-null service then sees a difference and rebuilds.
        serviceRef = new AppServiceRef<QueryHistoryService>(service);
        if (service == null) {
            return;
        }

        List<QueryHistoryService.HistoryEntry> entries = service.getEntries();
        if (!entries.isEmpty()) {
            // The iterator starts at the list size and walks backwards, so entries [A, B, C]
            // appear in the menu as C, B, A.
            ListIterator<QueryHistoryService.HistoryEntry> iter = service.getEntries().listIterator(entries.size());

            while (iter.hasPrevious()) {
                QueryHistoryService.HistoryEntry entry = iter.previous();
                String title = entry.getTitle();
                // An entry with a null or empty title falls back to the localized generic query
                // label.
                if (title == null || title.length() == 0) {
                    title = ApplicationSession.getSession().getLocalizedString("asset-query");
                }

                AXml actionXml = AXml.createElement("action");
                // Only entries with a negative query id pass their search XML. Entries with a
                // non-negative id pass null and hand over only the id.
                AXml searchXml = entry.getQueryId() < 0 ? entry.getQuery().getSearchXml() : null;

                SearchAction searchAction = new SearchAction(entry.getQueryId(), title, searchXml, window, actionXml);
                JMenuItem menuItem = searchAction.createMenuItem();

                subMenu.add(menuItem);
            }
        }
    }

    @Override
    public void historyChanged(QueryHistoryService service) {
        doRefresh();
        // Recomputed after the rebuild so that a now-empty history disables the submenu.
        updateEnabledState();
    }
}
