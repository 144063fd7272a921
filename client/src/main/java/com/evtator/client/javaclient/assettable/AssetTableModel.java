/*
 * Holds the results of an asset query as a tree of AssetTreeNode objects for a tree table in which
 * every column yields the node itself. executeQuery and refresh cancel running query actions, tell
 * AssetQueryModelListeners that a query started, and run a QueryAssetsAction4 through
 * ActionManager; a finish, cancel or error event follows when it ends. queryChildren loads
 * children lazily and shows a placeholder node until its action completes. Asset manager events
 * cause either a full refresh or updates of only the nodes showing the affected assets. Selection
 * lives in an AssetTreeState and is mirrored into an AssetSelectionImpl; many methods expect the
 * event dispatch thread and only log a warning otherwise.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.application.ProgressWindow;
import com.evtator.client.support.application.ServiceResolver;
import com.evtator.client.support.application.WritableAssetSelection;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryExecutor;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.AssetTreeState;
import com.evtator.client.support.assetquery.CellData;
import com.evtator.client.support.assetquery.CellDataCache;
import com.evtator.client.support.assetquery.LabelContentProvider;
import com.evtator.client.support.assetquery.QueryAction;
import com.evtator.client.support.assetquery.QueryAssetChildrenAction;
import com.evtator.client.support.assetquery.QueryAssetsAction4;
import com.evtator.client.support.assetquery.QueryOptions;
import com.evtator.client.support.assetquery.SortingState;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.filter.AssetQueryFilter;
import com.evtator.client.support.filter.AssetQueryFilterService;
import com.evtator.client.support.filter.DefaultFilterServiceImpl;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.etable.SortedTable;
import com.evtator.client.uisupport.etable.SortedTableListener;
import com.evtator.client.uisupport.treetable.AbstractTreeTableModel;
import com.evtator.model.corpus.generated.AssetRelTypedefBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetRelTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Tree table model holding the results of an asset query.
 */
public class AssetTableModel extends AbstractTreeTableModel implements AssetQueryModelInterface2, AssetEventListener, AssetOwner, SortedTable
{
    private static final Logger logger = Logger.getLogger(AssetTableModel.class.getName());
    
    // -- types --
    
    /** Notified when the children of a node have been loaded. */
    public interface ExpansionListener
    {
        /** Called when the children of the node have been queried (not on refresh). */
        public void nodeFullyExpanded(AssetTreeNode treeNode);
    }

    // -- static members --
    
    private static final AssetQuery NO_QUERY = new XMLAssetQuery();

    // -- members --
    private final int queryType;
    
    private final ApplicationSession appSession;
    

    // column definitions
    private List<? extends ItemDef> columns;
    
    // Root node of the tree represented by this model. (The same as super.root) 
    private AssetTreeNode rootNode;
    
    /**
     * executeQuery replaces a null argument with the shared NO_QUERY sentinel, and all checks
     * against it use identity; getQuery and the fire methods report the sentinel to callers and
     * listeners as null.
     */
    private AssetQuery query = NO_QUERY;
    
    // node expansion and selection states
    private AssetTreeState assetTreeState;
    
    /**
     * Filled by updateAssetSelection from the nodes marked selected in assetTreeState;
     * assetsChanged fires its selection listeners again when a selected asset is among the changed
     * ones.
     */
    private final AssetSelectionImpl assetSelection = new AssetSelectionImpl();

    // True, if this model is for a flat query, i.e. all nodes below the root are leaves.
    private boolean isFlatQuery = false;

    /** Asset which is root node of the results. */
    private AssetRef rootAssetRef;

    /** Asset which is target for relationship operations. */
    private AssetRef targetAssetRef;

    /**
     * Keyed by node and content provider and filled lazily by getCellData; refreshNode clears a
     * node's entries so that a changed asset is rendered from fresh data.
     */
    private final CellDataCache cellDataCache = new CellDataCache();
    
    /**
     * Used whenever a caller supplies no listener of its own, as in executeQuery(AssetQuery),
     * refresh() and the child queries started by queryChildren.
     */
    private final ActionStateListener modelActionStateListener;
    /**
     * When set, isLeafNode leaves the leaf decision entirely to it, and dispose disposes it
     * together with the model.
     */
    private AssetQueryExecutor queryExecutor;
    /**
     * When true, updateRelatedFlags returns at once, so the related and variant flags on the nodes
     * keep whatever values they had.
     */
    private boolean isRelatedAssetHandlingDisabled;
    /**
     * Changed only through setQueryOptions; its queryParents flag makes isLeafNode treat any node
     * that has parent relations as expandable.
     */
    private QueryOptions queryOptions;
    /**
     * Set when sorting or query options change and cleared whenever a query runs or refreshes;
     * callers read it through isRefreshNecessary to decide whether a re-query is due.
     */
    private boolean needsRefresh = false;
    /**
     * Null means no sorting; a non-null state always has a primary order, because setSortOrders
     * stores null whenever the primary order is null.
     */
    private SortingState sorting = null;
    private final DefaultFilterServiceImpl expandFilterService;
    private final AssetQueryFilterServiceImpl assetQueryFilterService;
    
    /**
     * One instance serves every QueryAssetChildrenAction started by queryChildren. Only the
     * COMPLETED state is handled, so canceled or failed child queries never reach
     * queryChildrenComplete and fire no expansion event.
     */
    private final ActionStateListener queryChildrenStateListener = new ActionStateListener()
    {
        @Override
        public boolean invokeAndWait()
        {
            return false;
        }
        @Override
        public boolean invokeOnEDT()
        {
            return true;
        }
        @Override
        public void stateChanged(Action action, Action.ActionState newState)
        {
            if (newState == Action.ActionState.COMPLETED)
            {
                // The action carries both the node it loaded and whether it was a refresh, which
                // is what lets one shared listener serve all nodes.
                AssetTreeNode node = ((QueryAssetChildrenAction) action).getNode();
                queryChildrenComplete(node, ((QueryAssetChildrenAction) action).isRefresh());
            }
        }
    };
    
    private final ThreadSafeListeners<ExpansionListener> expansionListeners = new ThreadSafeListeners<ExpansionListener>("ExpansionListeners");  
    
    /**
     * Starts with an empty column list; setColumns supplies the real columns later.
     */
    public AssetTableModel(ServiceResolver serviceResolver, ApplicationSession appSession, int queryType)
    {
        this(serviceResolver, appSession, queryType, emptyColumnList());
    }    
    
    /**
     * Collections.emptyList is immutable, so columns are replaced through setColumns and never
     * added to this list.
     */
    private static List<ItemDef> emptyColumnList()
    {
        return Collections.<ItemDef> emptyList();
    }

    private AssetTableModel(ServiceResolver serviceResolver, ApplicationSession appSession, int queryType, List<ItemDef> columns)
    {
        // The superclass is created without a root and root is set on the following lines, so that
        // root and rootNode refer to the same initial node.
        super(null);
        
        this.queryType = queryType;
        this.appSession = appSession;
        this.columns = columns;
        root = rootNode = new AssetTreeNode(this, null, null, null);
        
        // The tree state is bound to this model; setAssetTreeState later replaces it as a whole
        // rather than editing it.
        assetTreeState = new AssetTreeState(this);
        
        // Overrides refreshQuery so that applying the expand filter re-runs the current query
        // through refresh.
        expandFilterService = new DefaultFilterServiceImpl(serviceResolver, "assetfilter", "query", "dialog-asset-expand-filter", false)
        {
            public void refreshQuery()
            {
                AssetTableModel.this.refresh();
            }
        };
        assetQueryFilterService = new AssetQueryFilterServiceImpl(serviceResolver)
        {
            @Override            
            public void refreshQuery(boolean reset)
            {
                // With reset, paging restarts at row 0 before the refresh. The sentinel is static
                // and shared by every model, so it is never given a start row.
                if (reset)
                {
                    if (AssetTableModel.this.query != NO_QUERY)
                    {
                        AssetTableModel.this.query.setStartRow(0);
                    }
                }
                AssetTableModel.this.refresh();
            }
        };

        // From here on this model receives assetsChanged, assetsRemoved and assetsAssigned events;
        // dispose removes the registration again.
        AbstractApplication.getInstance().getAssetManager().addListener(this);
        modelActionStateListener = new DefaultActionStateListener(logger);
    }

    public FilterService getExpandFilterService()
    {
        return expandFilterService;
    }
    
    public AssetQueryFilterService getAssetQueryFilterService()
    {
        return assetQueryFilterService;
    }

    @Override
    public final void addExpansionListener(ExpansionListener listener)
    {
        expansionListeners.addListener(listener);
    }
    
    @Override
    public final void removeExpansionListener(ExpansionListener listener)
    {
        expansionListeners.removeListener(listener);
    }
    
    /**
     * Called by queryChildrenComplete for non-refresh child queries only, including nodes whose
     * children needed no query.
     */
    protected final void fireNodeFullyExpanded(AssetTreeNode node)
    {
        for (ExpansionListener listener : expansionListeners)
        {
            listener.nodeFullyExpanded(node);
        }
    }
    
    /**
     * Get AssetQueryExecutor used to get the results of the query.
     * If null the repository is queried directly.
     */
    public AssetQueryExecutor getAssetQueryExecutor()
    {
        return queryExecutor;
    }

    public void setAssetQueryExecutor(AssetQueryExecutor executor)
    {
        queryExecutor = executor;
    }
    
    @Override
    public ApplicationSession getAppSession()
    {
        return appSession;
    }

    @Override
    public AssetTreeState getAssetTreeState()
    {
        checkOnEDT();
        return assetTreeState;
    }
    
    /**
     * Swapping the state invalidates both the asset selection and the related and variant flags,
     * since each is derived from the selected nodes, so both are recomputed before listeners hear
     * of the change.
     */
    public void setAssetTreeState(AssetTreeState newState, boolean fireUpdate)
    {
        checkOnEDT();
        assetTreeState = newState;
        updateAssetSelection();
        updateRelatedFlags(rootNode);
        if (fireUpdate)
        {
            fireAssetTreeStateChanged();
        }
    }
    
    /**
     * With fireUpdate false nothing is fired, so views keep showing the old columns until some
     * later tree or column event arrives.
     */
    public void setColumns(List<? extends ItemDef> columns, boolean fireUpdate)
    {
        logger.finest("set columns");
        this.columns = columns;
        
        if (fireUpdate)
        {
            fireTreeChanged(rootNode);
            fireColumnsChanged();
        }
    }

    /** All columns show the tree node itself. */
    @Override
    public Class<?> getColumnClass(int col)
    {
        return AssetTreeNode.class;
    }
    
    @Override
    public int getItemDefCount()
    {
        return columns.size();
    }
    
    /**
     * Every column hands the whole node to the renderer; per-column content is derived from the
     * node elsewhere, for example through getCellData with a content provider.
     */
    @Override
    public Object getValueAt(Object node, int col)
    {
        return node;
    }

    @Override
    public Object getRoot()
    {
        return rootNode;
    }
    
    @Override
    public AssetTreeNode getRootNode()
    {
        return rootNode;
    }

    @Override
    public boolean isLeaf(Object node)
    {
        return ((AssetTreeNode) node).isLeaf();
    }

    @Override
    public String getColumnName(int column)
    {
        return "" + column;
    }

    @Override
    public Object getChild(Object parent, int index)
    {
        return ((AssetTreeNode) parent).getChildAt(index);
    }

    @Override
    public int getChildCount(Object parent)
    {
        return ((AssetTreeNode) parent).getChildCount();
    }

    public void setRootNode(AssetTreeNode newRoot)
    {
        setRootNode(newRoot, false);
    }
    
    /**
     * Replaces the whole tree: states and descendants of the old root are disposed, asset refs of
     * the new tree are registered, the selection is usually rebuilt, and a full change is fired. A
     * null newRoot leaves the model without a root, as dispose does.
     */
    public void setRootNode(AssetTreeNode newRoot, boolean disableUpdateAssetSelection)
    {
        logger.fine("New root node");
        // The superclass root changes first, while rootNode still points at the old root until its
        // states and descendants have been disposed below.
        root = newRoot;

        // Expansion and selection entries of the old tree are dropped so the state keeps no
        // entries for discarded nodes.
        assetTreeState.disposeStatesForSubtree((TreeNode) rootNode);
        if (rootNode != null)
        {
            rootNode.disposeDescendants();
            // The old root's asset ref is released only when the new root shows a different asset
            // or none at all; when both show the same asset, the registration is left in place.
            if (rootNode.getAssetRef() != null && (newRoot == null || newRoot.getAssetRef() == null || !newRoot.getAssetRef().isEqual(rootNode.getAssetRef())))
            {
                rootNode.getAssetRef().unregister(this);
                rootNode.setAssetRef(null);
            }
        }
        rootNode = newRoot;
        if (newRoot != null)
        {
            newRoot.registerAssetRefsForTree();
        }
        // Callers pass true when they rebuild the selection themselves afterwards; otherwise the
        // selection is derived from the new tree here, before listeners are told of the change.
        if (!disableUpdateAssetSelection)
        {
            updateAssetSelection();
        }
                
        fireTreeChanged();
    }

    // forces a repaint of the whole tree
    public void fireTreeChanged()
    {
        // Fires both the Swing structure event and the asset-level subtree event, so table views
        // and AssetQueryModelListeners both rebuild from the root.
        fireTreeChanged(rootNode);
        fireAssetSubtreeChanged(rootNode);
    }
    
    /**
     * Remove all existing asset nodes including all relations and asset references.
     */
    public void clear()
    {
        checkOnEDT();
        // Pending query and child query actions are canceled before the query is reset, so none of
        // them keeps working for the cleared results.
        cancelRunningQueryActions();
        
        // With the sentinel in place getQuery returns null, and a later refresh builds an empty
        // root instead of querying.
        query = NO_QUERY;
        assetQueryFilterService.clearFilter();

        fireSearchDefinitionChanged();
        
        // Listeners get the same started and finished pair as for a real query, with the query
        // reported as null.
        fireQueryStarted(query);
        
        clearSearchResults();
        
        // Drops every asset registration this model still holds as owner, after the tree itself
        // has been replaced by an empty root.
        AssetRegistry.unregisterAllAssetsOf(this);
        
        // The filter service is told the query finished, with an empty data element as the result.
        assetQueryFilterService.queryFinished(query, AXml.createElement("data"));
        fireQueryFinished(query, null);
    }
    
    /**
     * Removes all child nodes of the node.
     */
    public void disposeDescendants(AssetTreeNode node)
    {
        // Tree states are disposed child by child while the children are still attached; once
        // node.disposeDescendants has run they are no longer reachable from node.
        for (int i=0;i<node.getChildCount();i++)
        {
            assetTreeState.disposeStatesForSubtree((TreeNode) (AssetTreeNode) node.getChildAt(i));    
        }
        node.disposeDescendants();
        // Asset refs are registered again from the root for the entire remaining tree, not only
        // below node, before the selection is rebuilt.
        rootNode.registerAssetRefsForTree();
        updateAssetSelection();
        fireSubtreeChanged(node);
        fireAssetSubtreeChanged(node);
    }
    
    public SortingState getSorting()
    {
        return sorting;
    }

    @Override
    public SortOrder getPrimarySortOrder()
    {
        return sorting != null ? sorting.getPrimarySortOrder() : null;
    }

    @Override
    public SortOrder getSecondarySortOrder()
    {
        return sorting != null ? sorting.getSecondarySortOrder() : null;
    }
    
    /**
     * Changes one of the two orders and keeps the other. Example: with primary name ascending and
     * secondary date descending, a call with key "size", isAscending false and changePrimary false
     * gives primary name ascending and secondary size descending.
     */
    public void setSortOrderByUser(String sortingKey, boolean isAscending, boolean changePrimary)
    {
        SortOrder newPrimarySortOrder = getPrimarySortOrder();
        SortOrder newSecondarySortOrder = getSecondarySortOrder();
        if (changePrimary)
        {
            newPrimarySortOrder = new SortOrder(sortingKey, isAscending);
        }
        else
        {
            newSecondarySortOrder = new SortOrder(sortingKey, isAscending);
        }

        if (query != null)
        {
            // A user-chosen order turns user sorting on again for the current query.
            query.setUserSortingDisabled(false);
        }
 
        setSortOrders(newPrimarySortOrder, newSecondarySortOrder);
    }

    /**
     * Does nothing when both orders equal the current ones, so sortingChanged reaches listeners
     * only on a real change. A null primary discards the secondary as well: (null, date ascending)
     * leaves sorting null. It marks needsRefresh but never re-queries by itself.
     */
    @Override
    public void setSortOrders(SortOrder primarySortOrder, SortOrder secondarySortOrder)
    {
        boolean change = !MiscUtil.isEqual(primarySortOrder, getPrimarySortOrder()) || !MiscUtil.isEqual(secondarySortOrder, getSecondarySortOrder());
        if (!change) return;

        if (primarySortOrder == null)
        {
            sorting = null;
        }
        else
        {
            sorting = new SortingState(primarySortOrder, secondarySortOrder);
        }
        needsRefresh = true;
        for (AssetQueryModelListener listener : assetQueryModelListeners)
        {
            listener.sortingChanged();
        }
    }

    public void clearSorting()
    {
        setSortOrders(null, null);
    }
    
    public int getQueryType()
    {
        return queryType;
    }
    
    @Override
    public AssetQuery getQuery()
    {
        return query != NO_QUERY ? query : null;
    }
    
    /**
     * With no query set this reads the id of the shared empty sentinel query.
     */
    public int getQueryId()
    {
        return query.getId();
    }
    
    /**
     * Only an XMLAssetQuery has a settable id; any other query type is left unchanged.
     */
    public void clearQueryId() 
    {
        if (query instanceof XMLAssetQuery)
        {
            ((XMLAssetQuery)query).setId(-1);
        }
    }

    public AXml getSearchXml()
    {
        return query.getSearchXml();
    }
    
    /**
     * Executes the query. Running query actions are canceled first.
     * Query activity ends with queryStarted() / queryFinished().
     *
     * @param query Query containing search query, filter and/or query parameters. If null the results are cleared.
     * @param pw Progress Window to be used to display status. See ActionManager.execute. Optional.
     * @param actionStateListener Action state listener which is called on running actions. See ActionManager.execute. Optional.
     * @param observer Call back to be called when query results are returned. May be null.
     */
    public void executeQuery(AssetQuery query, ProgressWindow pw, ActionStateListener actionStateListener, AssetQueryInterface.QueryObserver observer)
    {
        executeQuery(query, pw, actionStateListener, observer, null);
    }
    
    /**
     * Executes the query using the model's default action state listener.
     */
    public void executeQuery(AssetQuery query)
    {
        executeQuery(query, null, modelActionStateListener, null, null);
    }


    /**
     * Executes the query using the model's default action state listener.
     */
    public void executeQuery(AssetQuery query, AssetRef selectAssetRefOpt)
    {
        executeQuery(query, null, modelActionStateListener, null, selectAssetRefOpt);
    }

    /**
     * Common path of the public executeQuery overloads; selectAssetRefOpt is handed to the query
     * action as an asset to select and may be null.
     */
    private void executeQuery(AssetQuery query, ProgressWindow pw, ActionStateListener actionStateListener, AssetQueryInterface.QueryObserver observer, AssetRef selectAssetRefOpt)
    {
        checkOnEDT();
        // Running query and child query actions are canceled before the query field is replaced.
        cancelRunningQueryActions();

        logger.fine("New search: " + query);

        if (query == null) query = NO_QUERY;

        // An identity comparison, so executing the same query object again does not count as a new
        // query.
        boolean isNewQuery = this.query != query;
        this.query = query;
        if (query != NO_QUERY)
        {
            query.preprocessQueryCondition();
            // A query that disables sorting also clears the model's sort orders, which fires
            // sortingChanged if an order was set.
            if (query.isSortingDisabled())
            {
                clearSorting();
            }
        }
        // Cleared after clearSorting, which would otherwise leave it set, because the execution
        // starting here already uses the current sorting and options.
        needsRefresh = false;
        
        // Filter conditions are reset on every execution. For an empty query the alternative
        // results are replaced as well, either by a flat mutable copy of the existing ones or by a
        // fresh altresults element.
        AssetQueryFilter filter = assetQueryFilterService.getFilter();
        if (filter != null)
        {
            boolean altResultsChanged = false;
            boolean filterChanged = filter.clearFilter();
            if (query == NO_QUERY)
            {
                // Clear results if empty query is set
                AXml altResults = filter.getAltResults();
                if (altResults != null)
                {
                    altResults = altResults.cloneMutableFlat();
                }
                else 
                {
                    altResults = AXml.createElement("altresults");
                }
                filter.updateAltResults(altResults);
                altResultsChanged = true;
            }
            // Events are fired only for what actually changed, the filter first and then the
            // alternative results.
            if (filterChanged) assetQueryFilterService.fireFilterChanged(filter);
            if (altResultsChanged) assetQueryFilterService.fireAltResultsChanged(filter);
        }
        
        // Listeners see searchDefinitionChanged, then queryStarted, and later a finish, cancel or
        // error event once the action reaches a complete state.
        fireSearchDefinitionChanged();
        
        fireQueryStarted(query);

        // Copied into a final local so the anonymous listeners report this query even if the field
        // changes before the action ends.
        final AssetQuery theQuery = query;
        if (theQuery != NO_QUERY)
        {
            final QueryAction action = createQueryAction(isNewQuery, false, selectAssetRefOpt);
            if (observer != null)
            {
                action.addStateListener(createActionStateListenerForObserver(theQuery, observer));
            }
            action.addStateListener(new AbstractActionStateListener(true, false)
            {
                @Override
                public void stateChanged(Action action, Action.ActionState newState)
                {
                    if (newState.isCompleteState())
                    {
                        fireQueryFinished(theQuery, action);
                    }
                }
            });
            
            startQueryAction(action, pw, actionStateListener);
        }
        else
        {
            // null query, delete
            clearSearchResults();
            if (observer != null)
            {
                observer.queryFinished(theQuery, AXml.createElement("empty"));
            }
            assetQueryFilterService.queryFinished(query, AXml.createElement("data"));
            fireQueryFinished(theQuery, null);
        }
    }
        
    /**
     * Unlike executeQuery, this stores the query without canceling actions or running anything and
     * reports it as finished at once; a null argument is stored as null, not as the sentinel.
     */
    public void setQuery(AssetQuery query)
    {
        this.query = query;
        fireQueryFinished(query, null);
    }
    
    /**
     * Maps action states to observer callbacks: COMPLETED passes the action's result, CANCELED
     * reports a cancel, ERROR passes the last exception, and any other state is ignored.
     */
    private ActionStateListener createActionStateListenerForObserver(final AssetQuery query, final AssetQueryInterface.QueryObserver observer)
    {
        return new AbstractActionStateListener(true, false)
        {
            @Override
            public void stateChanged(Action action, Action.ActionState state)
            {
                if (state == Action.ActionState.COMPLETED)
                {
                    observer.queryFinished(query, ((QueryAction) action).getResult());
                }
                else if (state == Action.ActionState.CANCELED)
                {
                    observer.queryCanceled(query);
                }
                else if (state == Action.ActionState.ERROR)
                {
                    observer.queryError(query, action.lastException());
                }                
            }
        };
    }
    
    /**
     * Accepted search XML is either absent or a root element named query with type="asset";
     * anything else fails the Check before an action is created. The refresh flag and the optional
     * asset to select are handed to the new action.
     */
    private QueryAssetsAction4 createQueryAction(boolean isNewQuery, boolean refresh, AssetRef selectAssetRefOpt)
    {
        // reject the old 3.x query syntax
        AXml searchXml = query.getSearchXml();
        Check.isTrue(
                searchXml == null || ("query".equals(searchXml.getNodeName()) && "asset".equals(searchXml.getAttr("type"))),
                "old 3.x query syntax is no longer allowed");
        
        return new QueryAssetsAction4(this, refresh, false, selectAssetRefOpt);
    }
    
    /**
     * Removes all results from model. 
     * Normally use executeQuery(...) instead to remove and reload search results based on a query.
     */
    public void clearSearchResults()
    {
        // Goes through setRootNode, so the old tree's states and registrations are released and
        // the selection is rebuilt from the empty tree.
        setRootNode(new AssetTreeNode(this, null, null, new AssetTreeNode[0]));
    }
    
    public ItemDef getItemDef(int index)
    {
        return columns.get(index);
    }

    /**
     * Refreshes all nodes showing the given asset.
     */
    public void refreshNode(AssetRef assetRef)
    {
        logger.finest("refreshNode: rootNode is " + rootNode);
        logger.finest("refreshNode assetRef="+assetRef);
        AssetTreeNode[] nodes = rootNode.findNodes(assetRef);
        for (int i=0;i<nodes.length;i++)
        {
            if (assetTreeState.isExpanded((TreeNode) nodes[i])) queryChildren(nodes[i], false, true);
            nodes[i].invalidateAssetInfo();
            cellDataCache.clear(nodes[i]);
            
            fireTreeNodeChanged(nodes[i]);
            fireAssetNodeChanged(nodes[i]);
        }
    }
    
    /** Re-query results, as set by the query before. */
    public void refresh(ProgressWindow pw, ActionStateListener actionStateListener, AssetQueryInterface.QueryObserver observer)
    {
        checkOnEDT();
        needsRefresh = false;
        cancelRunningQueryActions();
        final AssetQuery theQuery = query;
        fireQueryStarted(theQuery);

        if (theQuery != NO_QUERY)
        {
            final QueryAction action = createQueryAction(false, true, null);
            if (observer != null)
            {
                action.addStateListener(createActionStateListenerForObserver(theQuery, observer));
            }
            action.addStateListener(new AbstractActionStateListener(true, false)
            {
                @Override
                public void stateChanged(Action action, Action.ActionState newState)
                {
                    if (newState.isCompleteState())
                    {
                        fireQueryFinished(theQuery, action);
                    }
                }
            });
            
            startQueryAction(action, pw, actionStateListener);
        }
        else
        {
            setRootNode(new AssetTreeNode(this, null, null, null));
            if (observer != null)
            {
                observer.queryFinished(theQuery, AXml.createElement("empty"));
            }
            assetQueryFilterService.queryFinished(theQuery, AXml.createElement("data"));
            fireQueryFinished(theQuery, null);
        }
    }
    
    /** Re-query results, as set by the query before. */
    public void refresh()
    {
        refresh(null, modelActionStateListener, null);
    }

    public void refresh(AssetQueryInterface.QueryObserver observer)
    {
        refresh(null, modelActionStateListener, observer);
    }

    /**
     * Nodes without an asset ref, and nodes whose children already match the asset's child
     * relations, finish at once and still go through queryChildrenComplete. At most one child
     * query runs per node: an existing action is canceled and replaced.
     */
    @Override
    public void queryChildren(AssetTreeNode node, boolean isRecursive, boolean isRefresh)
    {
        checkOnEDT();
        if (node.getAssetRef() == null)
        {
            queryChildrenComplete(node, isRefresh);
            return;
        }
        
        if (!isQueryChildrenNecessary(node))
        {
            logger.fine("############# Querying children not necessary for node "+node); 
            queryChildrenComplete(node, isRefresh);
            return;
        }
        
        logger.finest("Query children of: " + node);

        if (node.getQueryChildrenAction() != null)
        {
            logger.fine("############# No parallel query children actions -> cancel running action, node: "+node);
            node.getQueryChildrenAction().cancelExecution();
        }
        QueryAction action = new QueryAssetChildrenAction(this, node, isRecursive, isRefresh, false);
        action.addStateListener(queryChildrenStateListener);

        if (node.getChildCount() == 0)
        {   // no children yet, display a special node in the first column to show that we're loading some data
            AssetTreeNode tmpAssetTreeNode = new AssetTreeNode(this,"[...]");
            
            node.add(tmpAssetTreeNode);
            fireSubtreeChanged(node);
            
            // The placeholder is flagged only after the structure event has been fired for it.
            tmpAssetTreeNode.setPlaceholderNode(true);
        }

        // The action is kept on the node so a later call can cancel it, and startQueryAction adds
        // it to runningQueryActions so executeQuery, refresh and clear cancel it too.
        node.setQueryChildrenAction(action);                
        startQueryAction(action);
    }
    
    /** Called when the children of a node have been queried; may be overridden by subclasses. */
    protected void queryChildrenComplete(AssetTreeNode node, boolean isRefresh)
    {
        // Refresh completions stay silent, so expansion listeners react only to a first load of a
        // node's children.
        if (!isRefresh)
        {
            fireNodeFullyExpanded(node);
        }
    }
    
    /**
     * Returns false only when the node's children match the asset's child relations whose child
     * currversion is 0: counts must be equal and every child with an asset ref must appear among
     * the relation targets. Children without an asset ref count toward the total but are not
     * checked by id. Example: 3 children against 4 such relations gives true.
     */
    private boolean isQueryChildrenNecessary(AssetTreeNode node)
    {
        int childCount = node.getChildCount();
        if (childCount <= 0)
        {
            return true;
        }
        
        // The node has an asset ref here, because queryChildren returns earlier for nodes without
        // one.
        Asset asset = node.getAssetRef().getAsset();
        int childrenAssetCount = 0;
        
        for(AssetRel<?> childRel : asset.struct().getChildAssetRelIter())
        {
            if (childRel.getChildCurrversion() == 0) childrenAssetCount++;
        }
        if (childCount != childrenAssetCount)
        {
            logger.fine("############# isQueryChildrenNecessary: wrong child count ("+childCount+", "+childrenAssetCount+" childrels)"); 
            return true;
        }
        
        for (int i=0; i < childCount; i++)
        {
            AssetTreeNode childNode = (AssetTreeNode) node.getChildAt(i);
            AssetRef childAssetRef = childNode.getAssetRef();
            if (childAssetRef != null)
            {
                long childAssetID = childAssetRef.getAsset().getId();
                boolean found = false;
                for(AssetRel<?> childRel : asset.struct().getChildAssetRelIter())
                {
                    if (childRel.getChildCurrversion() == 0 && childRel.getChildAsset() == childAssetID)
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    logger.fine("############# isQueryChildrenNecessary: child asset not found: "+childAssetID);
                    return true;
                }
            }
        }                
        return false;
    }

    /**
     * The event path holds only the given node, not its path from the top; a null node fires
     * nothing.
     */
    public void fireTreeChanged(AssetTreeNode root)
    {
        logger.finest("fireTreeChanged");
        if (root == null) return;
        fireTreeStructureChanged(this, new Object[] {root}, null, null);
    }
    
    /**
     * For a node without parent the event carries the node's own path and no indices; otherwise it
     * carries the parent's path and the node's index within that parent.
     */
    @Override
    public void fireTreeNodeChanged(AssetTreeNode node)
    {
        logger.finest("fireTreeNodeChanged");
        AssetTreeNode parent = node.getParent();
        if (parent == null)
        {
            fireTreeNodesChanged(this, getTreePath(node), null, null);
        }
        else
        {
            fireTreeNodesChanged(this, getTreePath(parent), new int[]{parent.getIndex(node)}, new Object[] {node});
        }
        
    }

    /** 
        Fires tree structure changed, for the supplied tree node. 
    */

    public void fireSubtreeChanged(AssetTreeNode node)
    {
        logger.finest("SubtreeChanged: on node:"+node);
        if (node == null) return;
        
        // Unlike fireTreeChanged(AssetTreeNode), the event carries the full path from the top, as
        // Swing tree model events require for a node below the root.
        Object[] path = getTreePath(node);
        fireTreeStructureChanged(this, path, null, null);
    }
    
    /**
        Get the path from the rootNode, to the given TreeNode.
    */
    
    private Object[] getTreePath(AssetTreeNode node)
    {
        List<AssetTreeNode> reverse_path = new ArrayList<AssetTreeNode>();
        // Walks parent links up to the top and then reverses them; a node C under B under A yields
        // [A, B, C].
        for (; node != null; node = node.getParent())
        {
            reverse_path.add(node);
        }
        Object[] result = new Object[reverse_path.size()];
        for (int i=0; i < result.length; i++)
        {
            result[i] = reverse_path.get(result.length - 1 - i);
        }
        return result;
    }
    
    /**
     * Only task queries react, with a full refresh; the assigned asset and party ids themselves
     * are not inspected.
     */
    @Override
    public void assetsAssigned(long[] assetIDs, int[] partyIDs)
    {
        checkOnEDT();
        logger.fine("*** assetsAssigned");
        
        if (query.isMyTaskQuery())
        {
            refresh();
        }
    }

    // Returns true if an asset with the given id is shown in the subtree
    private boolean isShown(long assetId, AssetTreeNode node)
    {
        // Depth-first search that stops at the first match; it compares asset ids only, while the
        // AssetRef overload below compares with isEqual.
        AssetRef assetRef = node.getAssetRef();
        if (assetRef != null && assetRef.getAsset().getId() == assetId)
            return true;

        for (int i=0; i < node.getChildCount(); i++)
        {
            if (isShown(assetId, (AssetTreeNode) node.getChildAt(i)))
                return true;
        }
        return false;
    }
    
    // Returns true if the given asset ref is shown in the subtree
    private boolean isShown(AssetRef assetRef, AssetTreeNode node)
    {
        if (node == null) return false;
        
        AssetRef nodeAssetRef = node.getAssetRef();
        if (nodeAssetRef != null && nodeAssetRef.isEqual(assetRef))
            return true;

        for (int i=0; i < node.getChildCount(); i++)
        {
            if (isShown(assetRef, (AssetTreeNode) node.getChildAt(i)))
                return true;
        }
        return false;
    }
    
    /**
     * Chooses between one full refresh and per-node refreshes of the changed assets, then tells
     * selection listeners if a selected asset is among the changes.
     */
    @Override
    public void assetsChanged(AssetRef[] assetRefs)
    {
        checkOnEDT();
        logger.fine("*** assetsChanged");
        
        // query type 0 always does a complete refresh
        boolean complete_refresh = getQueryType() == 0;

        // Query type 3 refreshes completely as soon as any changed asset id appears anywhere in
        // the tree.
        if (!complete_refresh && getQueryType() == 3) 
        {
            for (int i=0; i < assetRefs.length; i++)
            {
                if (isShown(assetRefs[i].getAsset().getId(), rootNode)) 
                {
                    complete_refresh = true;
                    break;
                }
            }
        }
        
        // Subclasses can opt out of this rule through isCompleteRefreshIfRootAssetChanges.
        if (!complete_refresh && rootAssetRef != null && isCompleteRefreshIfRootAssetChanges())  // reload everything if root asset changes
        {
            for (int i=0; i < assetRefs.length; i++)
            {
                if (assetRefs[i].getAsset().getId() == rootAssetRef.getAsset().getId()) 
                {
                    complete_refresh = true;
                    break;
                }
            }
        }

        if (!complete_refresh && query.isMyTaskQuery())
        {   // reload everything if shown assets are tasks or task assets changed
            for (int i=0; i < assetRefs.length; i++)
            {
                if (isShown(assetRefs[i].getAsset().getId(), rootNode)) 
                {
                    complete_refresh = true;
                    break;
                }
            }
        }
        
        if (!complete_refresh)
        {   // Check, if quite a few of the assets are shown already.
            // Counting stops at 10 matches. Example: 12 changed assets of which 10 are shown
            // trigger a full refresh, while only 9 shown ones are refreshed node by node.
            int count = 0;
            for (int i=0; i < assetRefs.length && count < 10; i++)
            {
                if (isShown(assetRefs[i], rootNode)) count++;
            }
            if (count >= 10)
            {
                complete_refresh = true;
            }
        }
        
        if (complete_refresh)
        {
            logger.fine("*** assetsChanged(): Will do complete refresh!");
            refresh();
        }
        else
        {
            logger.fine("*** assetsChanged(): Refresh of changed assets");
            for (int i=0; i < assetRefs.length; i++)
            {
                AssetRef assetRef = assetRefs[i];
                logger.finest("- asset.id="+assetRef.getAsset().getId());
                
                refreshNode(assetRef);
            }
        }
        
        // Refresh status bar in case selected asset has changed
        if (!assetSelection.isEmpty())
        {
            // The labeled break ends both loops at the first selected asset found among the
            // changes, so selection listeners are notified at most once.
            SEARCH_TEST:
            for (AssetRef assetRef : assetSelection.getSelectedItems())
            {
                for (AssetRef changedAssetRef : assetRefs)
                {
                    if (changedAssetRef.isEqual(assetRef))
                    {
                        assetSelection.fireSelectionChanged();
                        break SEARCH_TEST;
                    }
                }
            }
        }
    }
    
    /**
     * Hook for subclasses; returning false lets changes to the root asset take the per-node
     * refresh path unless another rule asks for a full refresh.
     */
    protected boolean isCompleteRefreshIfRootAssetChanges()
    {
        return true;
    }
    
    @Override
    public void assetsNew(AssetRef[] assetRefs)
    {
    }
    
    /**
     * Every node showing a removed asset is detached with its states disposed; structure events
     * are fired only for parents without an asset ref or whose asset has search XML, and the total
     * row count is lowered for removed top-level nodes.
     */
    @Override
    public void assetsRemoved(AssetRef[] assetRefs)
    {
        checkOnEDT();
        logger.finest("*** assetsRemoved");
        
        int topLevelCount = 0;
        
        for (int i=0; i < assetRefs.length; i++)
        {
            AssetRef assetRef = assetRefs[i];
            logger.finest("- asset.id="+assetRef.getAsset().getId());

            AssetTreeNode[] nodes = rootNode.findNodes(assetRef);
            for (int j=0;j<nodes.length;j++)
            {
                AssetTreeNode parent = nodes[j].getParent();
                assetTreeState.disposeStatesForSubtree((TreeNode) nodes[j]);
                nodes[j].removeFromParent();
                // nodeDisposed is reported after the node has been removed and its subtree states
                // disposed.
                assetTreeState.nodeDisposed(this, (TreeNode) nodes[j]);

                AssetRef parentAssetRef = parent.getAssetRef();
                if (parentAssetRef == null || parentAssetRef.getAsset().getSearchXml() != null)
                { // firing subtree changed is costly, so only for top level nodes and search nodes
                    fireSubtreeChanged(parent);
                    fireAssetSubtreeChanged(parent);
                }
                
                // A parent without an asset ref marks the removed node as top level, which counts
                // toward the total row count adjustment.
                if (parentAssetRef == null) topLevelCount++;
            }
        }        
        
        updateAssetSelection();
        
        // adjust the total row count for removed top level nodes
        if (topLevelCount > 0 && query != NO_QUERY && query.getTotalRowCount() > 0)
        {
            // Clamped at 0: a total of 2 with 3 removed top-level nodes becomes 0, not -1.
            query.setTotalRowCount(Math.max(query.getTotalRowCount() - topLevelCount, 0));
            fireInfoDataChanged();
        }
        
        fireAssetTreeStateChanged();
        
        // Registrations are released last, once the tree no longer contains nodes for these
        // assets.
        for (AssetRef assetRef : assetRefs)
        {
            assetRef.ensureUnregistered(this);
        }
        
        
    }
    
    /** Set selection to given asset ids. May be called from EDT only. */
    public void setSelection(Collection<Long> selectedAssetIds)
    {
        checkOnEDT();
        setSelectionInTreeState(selectedAssetIds);
        updateAssetSelection();
        updateRelatedFlags(rootNode);
        fireAssetTreeStateChanged();
    }

    /**
     * Clears the selection first, so a null or empty id list deselects everything. Ids of 0 or
     * less are skipped, and every node showing a given id is selected.
     */
    private void setSelectionInTreeState(Collection<Long> selectedAssetIds)
    {
        assetTreeState.clearSelection();
        if ((selectedAssetIds == null) || selectedAssetIds.isEmpty())
        {
            return;
        }
        if (rootNode == null || rootNode.getChildCount() == 0)
           return;
        
        for (Long assetId: selectedAssetIds)
        {
            if (assetId > 0)
            { // TODO (performance): searches the whole tree for each asset id
                AssetTreeNode []nodes = find(assetId);
                for(int j=0;j<nodes.length;j++)
                {
                    assetTreeState.setSelectedState((TreeNode) nodes[j], true);
                }
            }
        }       
    }
    
    /**
     * A plain HashSet used only by methods that expect the event dispatch thread; it holds both
     * full query actions and child query actions.
     */
    private final Set<QueryAction> runningQueryActions = new HashSet<QueryAction>();
    
    private void startQueryAction(QueryAction action)
    {
        startQueryAction(action, null, modelActionStateListener);
    }
    
    /**
     * The action is registered before execution, so a cancel that follows at once still reaches
     * it. A given progress window supplies the progress listener for this action.
     */
    private void startQueryAction(QueryAction action, ProgressWindow pw, ActionStateListener actionStateListener)
    {
        checkOnEDT();
        logger.fine("############# Start query action");
        runningQueryActions.add(action);
        
        Progress progressListener = null;
        if (pw != null)
        {
            progressListener = pw.getProgressListener(action, false);
        }
        ActionManager.execute(action, progressListener, actionStateListener);            
    }
    
    /**
     * Asks each action to cancel its query and forgets all of them at once, without waiting for
     * any of them to stop.
     */
    private void cancelRunningQueryActions()
    {
        checkOnEDT();
        Iterator<QueryAction> iterator = runningQueryActions.iterator();
        while (iterator.hasNext())
        {
            QueryAction action = iterator.next();
            logger.info("cancel running background task: " + action);
            action.cancelQuery();
        }
        runningQueryActions.clear();
    }

    public void unregisterRunningAction(QueryAction a)
    {
        checkOnEDT();
        // Removing an action that is not in the set has no effect.
        runningQueryActions.remove(a);
    }

    public boolean hasRunningQueryActions()
    {
        checkOnEDT();
        return runningQueryActions.size() > 0;
    }
    
    /**
     * Searches for nodes having the assetID
     */
    public AssetTreeNode[] find(long assetId)
    {
        // Full depth-first search of the tree; the result is an empty array when there is no root
        // or no node shows the asset.
        List<AssetTreeNode> l = new ArrayList<AssetTreeNode>();
        if (rootNode != null)
           collect(assetId, rootNode, l);
        return l.toArray(new AssetTreeNode[l.size()]);
    }    
    
    private void collect(long assetId, AssetTreeNode currentNode, List<AssetTreeNode> l)
    {
        // Pre-order: a node is added before its descendants, so matches appear in tree order.
        if (currentNode.getAssetRef() != null && currentNode.getAssetRef().getAsset().getId() == assetId)
           l.add(currentNode);
        for (int i=0; i<currentNode.getChildCount(); i++)
        {
            AssetTreeNode child = (AssetTreeNode) currentNode.getChildAt(i);
            collect(assetId, child, l);
        }
    }

    private final ThreadSafeListeners<AssetQueryModelListener> assetQueryModelListeners = 
        new ThreadSafeListeners<AssetQueryModelListener>("AssetQueryModelListener");
    
    @Override
    public void addAssetQueryModelListener(AssetQueryModelListener listener)
    {
        assetQueryModelListeners.addListener(listener);
    }     

    @Override
    public void removeAssetQueryModelListener(AssetQueryModelListener listener)
    {
        assetQueryModelListeners.removeListener(listener);
    }     
 
    public void fireAssetSubtreeChanged(AssetTreeNode node)
    {
        // A null node notifies no one, which keeps setRootNode(null) quiet here.
        if (node == null) return;
        Iterator<AssetQueryModelListener> iter = assetQueryModelListeners.iterator();
        while (iter.hasNext())
        {
            iter.next().assetSubtreeChanged(this, node);
        }
    }
    
    public void fireAssetTreeStateChanged()
    {
        Iterator<AssetQueryModelListener> iter = assetQueryModelListeners.iterator();
        while (iter.hasNext())
        {
            iter.next().assetTreeStateChanged(this);
        }
    }

    @Override
    public void fireColumnsChanged()
    {
        Iterator<AssetQueryModelListener> iter = assetQueryModelListeners.iterator();
        while (iter.hasNext())
        {
            iter.next().columnsChanged(this);
        }
    }
    
    private void fireSearchDefinitionChanged()
    {
        Iterator<AssetQueryModelListener> iter = assetQueryModelListeners.iterator();
        while (iter.hasNext())
        {
            iter.next().searchDefinitionChanged(this);
        }
    }    
    
    private void fireQueryStarted(AssetQuery query)
    {
        // Listeners receive null instead of the sentinel.
        final AssetQuery q = (query != NO_QUERY) ? query : null;
        Iterator<AssetQueryModelListener> iter = assetQueryModelListeners.iterator();
        while (iter.hasNext())
        {
            iter.next().queryStarted(q);
        }
    }
    
    /**
     * A null action counts as completed. Otherwise the action's state selects queryFinished,
     * queryCanceled, or, for any other state, queryError with the action's last exception.
     */
    private void fireQueryFinished(final AssetQuery query, Action action)
    {
        final AssetQuery q = (query != NO_QUERY) ? query : null;
        Iterator<AssetQueryModelListener> iter = assetQueryModelListeners.iterator();
        if (action == null || action.getState() == Action.ActionState.COMPLETED)
        {
            while (iter.hasNext())
            {
                iter.next().queryFinished(q);
            }
        }
        else if (action.getState() == Action.ActionState.CANCELED)
        {
            while (iter.hasNext())
            {
                iter.next().queryCanceled(q);
            }
        }
        else
        {
            while (iter.hasNext())
            {
                iter.next().queryError(q, action.lastException());
            }
        }
    }    

    public void fireTasksAssigned(int[] assetIDs)
    {
        Iterator<AssetQueryModelListener> iter = assetQueryModelListeners.iterator();
        while (iter.hasNext())
        {
            iter.next().tasksAssigned(this, assetIDs);
        }
    }
    
    public void fireAssetNodeChanged(AssetTreeNode node)
    {
        Iterator<AssetQueryModelListener> iter = assetQueryModelListeners.iterator();
        while (iter.hasNext())
        {
            iter.next().assetNodeChanged(this, node);
        }
    }
    
    /**
     * Fired by assetsRemoved after the total row count of the query has been lowered.
     */
    public void fireInfoDataChanged()
    {
        Iterator<AssetQueryModelListener> iter = assetQueryModelListeners.iterator();
        while (iter.hasNext())
        {
            iter.next().infoDataChanged(this);
        }
    }
    
    @Override
    public String getSortColumnKey()
    {
        SortOrder sortOrder = getPrimarySortOrder();
        if (sortOrder == null) return null;
        return sortOrder.key;
    }    

    @Override
    public String getSecondarySortColumnKey()
    {
        SortOrder secondarySortOrder = getSecondarySortOrder();
        if (secondarySortOrder == null) return null;
        return secondarySortOrder.key;
    }

    @Override
    public boolean isSortable()
    {
        return true;
    }

    @Override
    public boolean isSortOrderAscending()
    {
        SortOrder sortOrder = getPrimarySortOrder();
        // With no primary order this reports ascending.
        return sortOrder == null || sortOrder.isAscending;
    }
    
    @Override
    public boolean isSecondarySortOrderAscending()
    {
        if (getSecondarySortOrder() == null) return true;
        return getSecondarySortOrder().isAscending;
    }
    
    @Override
    public void setSorting(String sortColumnKey, boolean isAscending)
    {
        logger.warning("setSorting: not supported");
    }
    
    /** Sorts the direct children of the given node by their sorting attribute. */
    public void setCollectionSorting(AssetTreeNode rootNode, final boolean isAscending, ApplicationSession appSession)
    {
        // The children are copied out, sorted, and re-added after removeAllChildren;
        // Collections.sort is stable, so equal nodes keep their previous relative order. No tree
        // event is fired here.
        Enumeration<javax.swing.tree.TreeNode> children = rootNode.children();
        ArrayList<AssetTreeNode> nodeList = new ArrayList<AssetTreeNode>();
        while (children.hasMoreElements())
        {
            AssetTreeNode child = (AssetTreeNode) children.nextElement();
            nodeList.add(child);
        }
        if (isAscending)
        {
            Collections.sort(nodeList, new CollectionNodeCompareAsc());
        }
        else
        {
            Collections.sort(nodeList, new CollectionNodeCompareDesc());
        }
        
        rootNode.removeAllChildren();
        for (AssetTreeNode child: nodeList)
        {
            rootNode.add(child);
        }
    }
    
    public void addSortedTableListener(SortedTableListener listener)
    {
        throw new UnsupportedOperationException();
    }
    
    public void removeSortedTableListener(SortedTableListener listener)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Releases listeners, executor, filter services and asset registrations, then detaches from
     * the asset manager; setRootNode(null) finally disposes the tree states and descendants, and
     * its change events are skipped for the null root.
     */
    public void dispose()
    {
        expansionListeners.clear();
        
        AssetQueryExecutor executor = getAssetQueryExecutor();
        if (executor != null)
        {
            executor.dispose();
        }
        expandFilterService.dispose();
        assetQueryFilterService.dispose();
        AssetRegistry.unregisterAllAssetsOf(this);
        AbstractApplication.getInstance().getAssetManager().removeListener(this);
        setRootNode(null);
    }

    @Override
    public String toString()
    {
        return "AssetQueryModel#" + hashCode();
    }
    
    // logs a warning if not called on the EDT
    private void checkOnEDT()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            // Logging a new Throwable records the caller's stack trace without interrupting the
            // call.
            logger.log(Level.WARNING, "Not on Event Dispatcher Thread", new Throwable());
        }
    }

    /**
     * Dumps the tree as nested node elements with the node's text and, for nodes with an asset
     * ref, id, version and currversion attributes.
     */
    public AXml toDebugTree()
    {
        if (rootNode == null)
        {
            return AXml.createElement("no-root");
        }
        return toDebugTree(rootNode);
    }
    
    public AXml toDebugTree(AssetTreeNode node)
    {
        AXml xml = AXml.createElement("node");
        xml.setAttr("name", node.toString());
        
        AssetRef assetRef = node.getAssetRef();
        if (assetRef != null)
        {
            xml.setAttr("asset-id", assetRef.getId());
            xml.setAttr("asset-version", assetRef.getVersion());
            xml.setAttr("asset-currversion", assetRef.getCurrversion());
        }
        
        int n = node.getChildCount();
        for (int i=0;i<n;i++)
        {
            AssetTreeNode child = (AssetTreeNode) node.getChildAt(i);
            xml.appendChild(toDebugTree(child));
        }
        return xml;
    }
    
    public void setFlatQuery(boolean flat)
    {
        isFlatQuery = flat;
    }
    
    public boolean isFlatQuery()
    {
        return isFlatQuery;
    }
    
    public CellDataCache getCellDataCache()
    {
        return cellDataCache;
    }

    @Override
    public CellData getCellData(AssetTreeNode node, LabelContentProvider contentProvider, ColumnDef column)
    {
        // The cache key is the node and content provider only, so data stored for one column is
        // returned for any other column that uses the same provider.
        CellData cellData = cellDataCache.get(node, contentProvider);
        if (cellData == null)
        {
            cellData = contentProvider.getCellData(node, column);
            if (cellDataCache != null)
            {
                cellDataCache.put(node, contentProvider, cellData);
            }
        }
        return cellData;
    }

    
    
    /**
     * Return the asset which is target for relationship operations.
     */
    public AssetRef getTargetAssetRef()
    {
        return targetAssetRef;
    }
    
    /**
     * Set the asset which is target for relationship operations.
     */
    public void setTargetAssetRef(AssetRef assetRef)
    {
        targetAssetRef = assetRef;
    }
    
    public void setIsRelatedAssetHandlingDisabled(boolean f)
    {
        isRelatedAssetHandlingDisabled = f;
    }
    
    /**
     * Collects the cache keys of the selected nodes, then walks the tree below node; the given
     * node itself is never flagged, only its descendants.
     */
    public void updateRelatedFlags(AssetTreeNode node)
    {
        if (isRelatedAssetHandlingDisabled || node == null) return;

        Set<AssetCacheKey> selectedAssetKeys = new HashSet<AssetCacheKey>();
        AssetTreeNode[] selectedAssetRefNodes = assetTreeState.getSelectedDataNodes();
        for (AssetTreeNode sn: selectedAssetRefNodes)
        {
            selectedAssetKeys.add(sn.getAssetRef().getAsset().getCacheKey());
        }
        updateRelatedFlags(node, selectedAssetKeys);
    }
    
    private void updateRelatedFlags(AssetTreeNode node, Set<AssetCacheKey> selectedAssetKeys)
    {
        for (int i=0; i < node.getChildCount(); i++)
        {
            AssetTreeNode child = (AssetTreeNode) node.getChildAt(i);
            AssetRef childAssetRef = child.getAssetRef();
            // Both flags are reset first, so marks from an earlier selection disappear.
            child.setIsRelatedToSelectedAsset(false);
            child.setIsVariantOfSelectedAsset(false);

            if (childAssetRef != null)
            {
                if (selectedAssetKeys.contains(childAssetRef.getAsset().getCacheKey()))
                {
                    child.setIsRelatedToSelectedAsset(true);
                }
                
                // A child is a variant when any of its VARIANT child relations points to a
                // selected asset, matched by AssetCacheKey(id, 0, 0) built from the relation's
                // child asset id.
                for(AssetRel<?> rel : childAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.VARIANT))
                {
                    AssetCacheKey relChildKey = new AssetCacheKey(rel.getChildAsset(), 0, 0);
                    if (selectedAssetKeys.contains(relChildKey))
                    {
                        child.setIsVariantOfSelectedAsset(true);
                    }
                }
            }
            updateRelatedFlags(child, selectedAssetKeys);
        }
    }

    public void modelUpdateFinished(AssetTreeState newAssetTreeState, boolean isRefresh)
    {
        // Always fires assetTreeStateChanged, for refreshes as well as first loads.
        setAssetTreeState(newAssetTreeState, true);
    }    
    
    public AssetSelection getAssetSelection()
    {
        return assetSelection;
    }

    /**
     * Set selected nodes in asset selection.
     */
    public void getAssetSelection(WritableAssetSelection assetSelection)
    {
        AssetTreeNode[] selectedNodes = getSelectedAssetRefNodesSorted();
        AssetSelectionNode[] assetSelectionNodes = createAssetSelectionNodes(selectedNodes);
        // The selection is set together with the session's online state.
        assetSelection.setSelection(assetSelectionNodes, appSession.isOnline());
    }
        
    /**
     * Updates the asset selection from the selected nodes of the tree.
     */
    public void updateAssetSelection()
    {
        getAssetSelection(assetSelection);
        updateRelatedFlags(rootNode);
    }
    
    /**
     * Pre-order traversal, so selected nodes come in tree order, each parent before its
     * descendants.
     */
    private AssetTreeNode[] getSelectedAssetRefNodesSorted()
    {
        List<AssetTreeNode> l = new ArrayList<AssetTreeNode>();
        collectSelectedAssetRefNodes(getRootNode(), l, getAssetTreeState());
        return l.toArray(new AssetTreeNode[l.size()]);
    }

    private void collectSelectedAssetRefNodes(AssetTreeNode node, List<AssetTreeNode> list, AssetTreeState state)
    {
        if (node == null) return;

        if (node.getAssetRef() != null && state.isSelected((TreeNode) node))
        {
            list.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++)
        {
            AssetTreeNode child = (AssetTreeNode) node.getChildAt(i);
            collectSelectedAssetRefNodes(child, list, state);
        }
    }

    /**
     * Builds one selection node per selected tree node and links it to selection nodes for its
     * ancestors with asset refs, sharing ancestors through the visited list. Ancestors created on
     * the way are unselected; if the input lists B before its parent A, A is created unselected
     * for B and is later found, reused and marked selected.
     */
    private static AssetSelectionNode[] createAssetSelectionNodes(AssetTreeNode[] selectedNodes)
    {
        int nSelected = selectedNodes.length;
        ArrayList<VisitedNode> visitedNodes = new ArrayList<VisitedNode>(nSelected + 20);
        AssetSelectionNode[] result = new AssetSelectionNode[nSelected];
        for (int i = 0; i < nSelected; i++)
        {
            AssetTreeNode node = selectedNodes[i];
            VisitedNode visitedNode;
            // Only nodes with children are ever added to the visited list, so a childless node is
            // never looked up.
            if (node.getChildCount() > 0 && (visitedNode = findVisitedNode(node, visitedNodes)) != null)
            { // node was visited before so don't create a new AssetSelectionNode
                AssetSelectionNode assetSelectionNode = visitedNode.assetSelectionNode;
                assetSelectionNode.setSelected(true);
                result[i] = assetSelectionNode;
            }
            else
            { // Create a new selection node if unvisited
                AssetSelectionNode assetSelectionNode = new AssetSelectionNode(node.getAssetRef(), null, true);
                if (node.getChildCount() > 0) visitedNodes.add(new VisitedNode(node, assetSelectionNode));
                AssetTreeNode parentNode = node.getParent();
                if (parentNode != null && parentNode.getAssetRef() != null)
                {
                    createParentAssetSelectionNode(visitedNodes, parentNode, assetSelectionNode);
                }
                result[i] = assetSelectionNode;
            }
        }
        return result;
    }

    /**
     * Climbs parent links until it reaches a visited ancestor, a node without an asset ref, or the
     * top; each step creates at most one new unselected selection node.
     */
    private static void createParentAssetSelectionNode(ArrayList<VisitedNode> visitedNodes, AssetTreeNode node, AssetSelectionNode childNode)
    {
        VisitedNode visitedNode = findVisitedNode(node, visitedNodes);
        if (visitedNode != null)
        {
            childNode.setParent(visitedNode.assetSelectionNode);
            return;
        }
        else
        {   // Unvisited
            AssetSelectionNode thisNode = new AssetSelectionNode(node.getAssetRef(), null, false);
            childNode.setParent(thisNode);
            visitedNode = new VisitedNode(node, thisNode);
            visitedNodes.add(visitedNode);
            
            AssetTreeNode parentNode = node.getParent();
            if (parentNode != null && parentNode.getAssetRef() != null)
            {
                createParentAssetSelectionNode(visitedNodes, parentNode, thisNode);
            }
        }
    }
    
    /**
     * Linear identity search over the nodes visited so far.
     */
    private static VisitedNode findVisitedNode(AssetTreeNode node, ArrayList<VisitedNode> visitedNodes)
    {
        int n = visitedNodes.size();
        for (int i = 0; i < n; i++)
        {
            VisitedNode visitedNode = visitedNodes.get(i);
            if (visitedNode.treeNode == node)
            {
                return visitedNode;
            }
        }
        return null;
    }
 
    /**
     * Pairs a tree node with the selection node created for it, so an ancestor shared by several
     * selected nodes gets a single selection node.
     */
    private static final class VisitedNode
    {
        AssetTreeNode treeNode;
        AssetSelectionNode assetSelectionNode;

        VisitedNode(AssetTreeNode treeNode, AssetSelectionNode assetSelectionNode)
        {
            this.treeNode = treeNode;
            this.assetSelectionNode = assetSelectionNode;
        }
    }

    public boolean isLocalFolderQuery()
    {
        return false;
    }

    public void setRootAssetRef(AssetRef rootAssetRef)
    {
        this.rootAssetRef = rootAssetRef;
    }
    
    /**
     * Return asset which is root node of the results.
     */
    public AssetRef getRootAssetRef()
    {
        return rootAssetRef;
    }

    /**
     * Decides whether a node can be expanded. A set executor decides alone. Otherwise the top node
     * is never a leaf, every other node is a leaf in a flat query, and an asset node is expandable
     * when it has search XML, any child relation, a unidirected parent relation while online, or
     * any parent relation with queryParents set.
     */
    public boolean isLeafNode(AssetTreeNode node)
    {
        if (queryExecutor != null)
        {
            return queryExecutor.isLeafNode(node);
        }
        
        if (node.getParent() == null) return false;
        
        if (isFlatQuery()) return true;
        
        AssetRef assetRef = node.getAssetRef();
        if (assetRef != null)
        {
            if (assetRef.getAsset().getSearchXml() != null) return false;
            
            if (assetRef.getAsset().struct().getChildAssetRelIter().exists())
            {   // has asset references to children
                return false;
            }
            
            if (assetRef.getAsset().struct().getParentAssetRelIter().addFilter(new DataObjectIterable.Filter<ParentAssetRel>()
                {
                    @Override
                    public boolean filter(ParentAssetRel o)
                    {
                        if (!appSession.isOnline())
                        { // If offline, ignore parent relations
                            return false;
                        }
                        // The relation type is looked up in the session's cached type table; if
                        // any step of that lookup is missing, the relation does not count.
                        if (appSession.getCachedTables() != null && appSession.getCachedTables().getTable(AssetRelTypedef.class) != null && o.getType() != null && o.getType().getDBValue() != null && AssetRelTypedef.newPk(o.getType().getDBValue()) != null)
                        {
                            AssetRelTypedef relTypeDef = (AssetRelTypedef) (Object) appSession.getCachedTables().getTable(AssetRelTypedef.class).getEntry(AssetRelTypedef.newPk(o.getType().getDBValue()));
                            return (relTypeDef != null && relTypeDef.getKind() == AssetRelTypedefBase.AssetTypeDefKinds.UNIDIRECTED);
                        }
                        return false;
                    }
                }).exists())  // has unidirected asset references to parents
            {
                return false;
            }

            if (queryOptions != null && queryOptions.queryParents)
            {
                if (assetRef.getAsset().struct().getParentAssetRelIter().exists())
                {   // has asset references to parents
                    return false;
                }
            }
            return true;
        }
        else
        {
            // Nodes without an asset ref are leaves only while they have no children.
            return node.getChildCount() == 0;
        }
    }

    public QueryOptions getQueryOptions()
    {
        return queryOptions;
    }
    
    @Override
    public void setQueryOptions(QueryOptions queryMode)
    {
        // Equal options are ignored; a change only marks needsRefresh and does not re-query.
        if (MiscUtil.isEqual(queryMode, queryOptions))
        {   
            return;
        }
        queryOptions = queryMode;
        needsRefresh = true;
    }
    
    public boolean isRefreshNecessary()
    {
        return needsRefresh;
    }    
    
    public List<? extends ItemDef> getColumns()
    {
        return columns;
    }

    public void setEvaluationContext(ExprEvaluator evaluator, AssetTreeNode node)
    {
        // not supported
    }
    
    public boolean isSpecialSorting()
    {
        // True only for query type 5 with primary sort key "sorting", the same case that sort
        // handles.
        SortOrder sortOrder = getPrimarySortOrder();
        if (sortOrder == null) return false;
        return getQueryType() == 5 && "sorting".equals(sortOrder.key);
    }

    /**
     * Only for query type 5 with primary key "sorting" are the direct children of newRootNode
     * reordered, in the primary order's direction; in every other case the node is left unchanged.
     */
    public void sort(AssetTreeNode newRootNode)
    {
        if (getQueryType() == 5) 
        { // Collection supports sorting
            SortOrder sortOrder = getPrimarySortOrder();
            if (sortOrder != null && "sorting".equals(sortOrder.key))
            {
                setCollectionSorting(newRootNode, sortOrder.isAscending, getAppSession());
            }
        }
    }
}
