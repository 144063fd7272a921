/*
 * Offers the user's visible stored searches as a selector popup, with a blank entry first that
 * clears the current query, and runs the chosen search through the window's asset query service.
 * getItems builds the entries from AssetQuerySupport's visible search definitions and appends each
 * one's shortcut to its title. It also marks as current the entry whose id matches the service's
 * current query. The query-service listener and refresh both compare the selected entry's id with
 * the current query id, using -1 when either is absent, and rebuild the popup when they differ; a
 * change in visible search definitions always rebuilds it. Running an entry looks up its UserParam
 * in the session's cached tables and wraps that definition's first child element in an
 * XMLAssetQuery.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AbstractAssetQueryServiceListener;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.misc.AssetQuerySupport;
import com.evtator.client.uisupport.actions.PopupUIAction;
import com.evtator.client.uisupport.actions.SelectorPopupComponent;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Displays a popup menu with all user query params and executes query on click.
 */
@SuppressWarnings("serial")
public class AssetSearchPopupUIAction extends PopupUIAction<AssetSearchPopupUIAction.SearchItem>
    implements AssetQuerySupport.VisibleSearchDefListener
{
    // == Fields ======================================================================================================

    /** Fake search item denoting no query */
    protected SearchItem noSearchItem = new NoSearchItem();
        
    /** Listener to compute enabled state */
    protected AssetQueryInterface.AssetQueryServiceListener listener = new AbstractAssetQueryServiceListener()
    {
        // Rebuilds the popup only when the selection no longer matches the service's query, and
        // then recomputes the enabled state.
        @Override
        public void searchDefinitionChanged(AssetQueryInterface service, AssetQuery query)
        {
            Object currentAction = getSelectedItem();

            // With nothing selected there is no id to compare, so the popup is always rebuilt.
            if (currentAction == null)
            {
                rebuildPopup();
                updateEnabledState();
            }
            else
            {
                // See if search item id and query id are different.
                int oldQueryId = -1;
                // The blank entry keeps the default id -1, so it matches a null query: blank
                // selected and query cleared gives -1 == -1 and no rebuild, while blank selected
                // and query 42 run gives a rebuild.
                if (currentAction instanceof SearchItem)
                {
                    oldQueryId = ((SearchItem) currentAction).id;
                }
                int newQueryId = (query != null) ? query.getId() : -1;
                if (oldQueryId != newQueryId)
                {
                    // The selected search item no longer matches the current query, so rebuild the popup
                    rebuildPopup();
                    updateEnabledState();
                }
            }
        }
    };
    

    // == Init ========================================================================================================


    public AssetSearchPopupUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);

        // The window registration lets query-service events reach the listener; the
        // AssetQuerySupport subscription on the next line brings visibleSearchDefChanged calls.
        getAbstractWindow().registerService(AssetQueryInterface.AssetQueryServiceListener.class, listener);
        AssetQuerySupport.addVisibleSearchDefListener(this);
    }
    
    
    @Override
    public void dispose()
    {
        super.dispose();
        // Drops the AssetQuerySupport subscription so that visibleSearchDefChanged is no longer
        // called on this disposed action.
        AssetQuerySupport.removeVisibleSearchDefListener(this);
    }


    @Override
    protected PopupComponent<AssetSearchPopupUIAction.SearchItem> createPopupComponent(
        Collection<AssetSearchPopupUIAction.SearchItem> items, AssetSearchPopupUIAction.SearchItem selectedItem)
    {
        return new SelectorPopupComponent<AssetSearchPopupUIAction.SearchItem>(this, items, selectedItem);
    }

    @Override
    protected void executeAction(AssetSearchPopupUIAction.SearchItem selectedItem)
    {
        // The blank entry is recognised by identity, and choosing it clears the query instead of
        // running one.
        if (selectedItem == noSearchItem)
        {
            AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
            
            if (queryService != null)
            {
                queryService.clearQuery();
            }
        }
        else if (selectedItem != null)
        {
            // getStoredQuery returns null when the definition is gone or has no search XML; in
            // that case nothing runs.
            AssetQuery query = getStoredQuery(selectedItem);
            AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
            if (queryService != null && query != null)
            {
                queryService.executeQuery(query, new AssetQueryInterface.ExecutionParams(window, queryService.getQueryWindow().getDefaultActionStateListener()));
            }
        }
    }


    private AssetQuery getStoredQuery(SearchItem selectedItem)
    {
        // The id is the UserParam id given to the entry in getItems.
        int id = selectedItem.id;

        // Looks the definition up again by primary key, so a definition deleted since the popup
        // was built gives null and a warning.
        UserParam userParam = ApplicationSession.getSession().getCachedTables().getEntry(UserParam.newPk(id));
        if (userParam == null)
        {
            logger.warning("query with id " + id + " does no longer exist");
            return null;
        }

        AXml searchXml = userParam.getParams().getFirstChildElement();
        if (searchXml == null)
        {
            logger.warning("query with id " + id + " has no search XML attached");
            return null;
        }

        // The entry's title, including any shortcut text appended in getItems, becomes the query's
        // name.
        return new XMLAssetQuery(id, selectedItem.title, searchXml);
    }


    @Override
    public void refresh()
    {
        // Until the action is initialized only super.refresh runs.
        if (isInitialized())
        {
            AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
            if (queryService != null)
            {
                // See if the actual query id is different from what we have in our menu, if so, then we have
                // to rebuild the menu
                int currentQueryId = -1;
                if (currentItem != null)
                {
                    currentQueryId = currentItem.id;
                }
                
                // Compares the current query id (-1 if none) with the marked entry, so an outside
                // query change is reflected in the popup.
                int queryId = (queryService.getCurrentQuery() != null) ? queryService.getCurrentQuery().getId() : -1;
                if (currentQueryId != queryId)
                {
                    rebuildPopup();
                }
            }
        }
        super.refresh();
    }


    @Override
    protected Collection<SearchItem> getItems()
    {
        AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);

        int currentQueryId = -1;
        if (queryService != null)
        {
            AssetQuery currentQuery = queryService.getCurrentQuery();
            if (currentQuery != null)
            {
                currentQueryId = currentQuery.getId();
            }
        }

        // Starting with the blank entry as current means that a current query id without a visible
        // definition, for example 17, leaves the blank entry marked.
        currentItem = noSearchItem;
        List<SearchItem> searchActions = new ArrayList<AssetSearchPopupUIAction.SearchItem>();
        // The blank entry is always the first item.
        searchActions.add(noSearchItem);
        // fill searchActions and set currentAction
        Collection<UserParam> searchDefs = AssetQuerySupport.getVisibleSearchDefs(appSession);
        for (UserParam queryDef : searchDefs)
        {
            String title = queryDef.getName();
            KeyStroke shortcut = getShortcut(queryDef);
            if (shortcut != null)
            {
                // The title becomes the definition's name followed by the shortcut text in
                // parentheses.
                title += " (" + UIUtilities.getKeyStrokeText(shortcut) + ")";
            }
            SearchItem action = new SearchItem(queryDef.getId(), title);
            searchActions.add(action);
            if (queryDef.getId() == currentQueryId)
            {
                currentItem = action;
            }
        }
        
        return searchActions;
    }
    
    
    /**
     * Reads the Windows or Mac shortcut string for the running platform, so other platforms never
     * get one; KeyStroke.getKeyStroke returns null for a string it cannot parse.
     */
    public static KeyStroke getShortcut(UserParam queryDef)
    {
        String shortcut = null;
        if (AppEnvironment.isWindows())
        {
            shortcut = queryDef.getShortcutWin();
        }
        else if (AppEnvironment.isMacintosh())
        {
            shortcut = queryDef.getShortcutMac();
        }        
        if (shortcut != null)
        {
            return KeyStroke.getKeyStroke(shortcut);
        }
        return null;
    }


    @Override
    public boolean calculateEnabledState()
    {
        // Also needs a query service and a window that is not read-only, on top of the superclass
        // conditions.
        return (window.getService(AssetQueryInterface.class) != null && !window.isReadOnly() && super.calculateEnabledState());
    }


    @Override
    public void visibleSearchDefChanged()
    {
        // Any change to the visible definitions rebuilds the popup without comparing ids.
        rebuildPopup();
    }


    // == Inner classes ===============================================================================================

    protected class SearchItem
    {
        /**
         * The default -1 is the id of the blank entry, the same value used for "no current query".
         */
        private int id = -1;
        private String title;

        protected SearchItem()
        {
        }

        public SearchItem(int id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Equality and the hash code use only the id, so two entries for the same definition with
         * different titles are equal.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            if (!(obj instanceof SearchItem))
            {
                return false;
            }
            return ((SearchItem) obj).id == id;
        }
        
        @Override
        public int hashCode()
        {
            return id;
        }

        @Override
        public String toString()
        {
            return title;
        }
    }

    /**
     * The blank entry: equals matches only this instance, the hash code stays the inherited -1,
     * and it is shown as a single space.
     */
    protected class NoSearchItem extends SearchItem
    {
        protected NoSearchItem()
        {
        }
        
        @Override
        public boolean equals(Object obj)
        {
            return obj == this;
        }

        @Override
        public String toString()
        {
            return " ";
        }
    }
}
