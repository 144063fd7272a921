package com.evtator.client.support.assetquery;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.filter.QueryFilter;
import com.evtator.client.support.misc.ListSet;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Perform one asset query command ("asset.query") in a single server call.
 *
 * The query parameters are determined from the query object and the underlying model.
 *
 * The assets of all nodes in the current tree which are expanded are added to the request,
 * so that their children are returned in the same response.  The row-limit and rel-limit
 * parameters limit the scope of the response.
 *
 * This action applies the filters of the model to the parameters, and can use the
 * AssetQueryExecutor of the model to perform the actual server call.
 *
 */
public class QueryAssetsAction4 extends QueryAction implements AssetQueryExecutor {

    public static final String QUERY_CMD = "asset.query";

    protected final boolean isRefresh;
    protected final AssetRef selectAssetRefOpt;

    // inputs
    protected AssetQuery query;
    protected XMLQueryParameter parameters;

    // internal
    protected AssetTreeState assetTreeState;
    @SuppressWarnings("checkstyle:VisibilityModifier")
    private volatile AXml resultXml;
    private final Set<AssetRef> assetsToExpand = new ListSet<>();

    public QueryAssetsAction4(AssetQueryModelInterface model, boolean isRefresh, boolean isWebClient, AssetRef selectAssetRefOpt) {
        super(model, isWebClient);
        if (!isWebClient) CSSwingUtilities.checkOnEDTEx();
        this.isRefresh = isRefresh;
        this.selectAssetRefOpt = selectAssetRefOpt;

        query = model.getQuery();
        Check.notNull(this.query, "no query given");

        // The tree state is cloned at construction so that process() can compare it with the
        // model's live state afterwards; nodes expanded meanwhile show up as the difference and
        // get their own child queries.
        assetTreeState = model.getAssetTreeState().cloneState();
        parameters = new XMLQueryParameter();
        QueryFilter filter = model.getAssetQueryFilterService().getFilter();
        if (filter != null) {
            AXml filterXml = filter.getFilterXml();
            if (filterXml == null) {
                logger.warning("Filter defined on query has no filterXml");
            } else {
                // The filter XML is deep-cloned before it is appended, so the filter object's own
                // XML is never moved or changed by the request.
                filterXml = filterXml.cloneMutableDeep();
                parameters.getParameterXml().appendChildren(filterXml);
            }
        }
        filter = model.getExpandFilterService().getFilter();
        if (filter != null) {
            AXml filterXml = filter.getFilterXml();
            if (filterXml == null) {
                logger.warning("Expand filter defined on query has no filterXml");
            } else {
                QueryCommandXmlUtil.setupFilterAssetsXml(parameters.getParameterXml(), filterXml);
            }
        }
        // setup sortings
        if (!query.isSortingDisabled() && !model.isSpecialSorting()) { // use special sorting mechanism or skip them
            QueryCommandXmlUtil.setupSortingXml(parameters.getParameterXml(), model, model.getSorting());
        }

        // apply some default values to query, if necessary
        // (defaults are the view menu settings)
        AXml prefsXml = appSession.getUserPreferences().getXml();
        // User preference limits are clamped to at least 1, so a zero or negative stored value
        // never turns into a request for no rows; 200, 1000 and 100 are the defaults when the
        // preference is absent.
        int maxQueryRowsDefault = Math.max(prefsXml.getInt("application@max-query-rows", 200), 1);
        int maxQueryRowsExpandedDefault = Math.max(prefsXml.getInt("application@max-query-rows-expanded", 1000), 1);
        int maxQueryRelations = Math.max(prefsXml.getInt("application@max-query-relations", 100), 1);
        boolean showTotalRowCountDefault = prefsXml.getBoolean("application@show-total-row-count", false);
        // A negative limit on the query means "unset"; only then is the preference default
        // applied, so explicit limits set on the query win.
        if (query.getExpandRowLimit() < 0) {
            query.setExpandRowLimit(maxQueryRowsExpandedDefault);
        }
        if (query.getRelLimit() < 0) {
            query.setRelLimit(maxQueryRelations);
        }
        if (query.getRowLimit() < 0) {
            query.setRowLimit(maxQueryRowsDefault);
        }
        // A null count-rows flag means "unset" and takes the user preference; an explicit true or
        // false is kept.
        if (query.isCountRows() == null) {
            query.setCountRows(showTotalRowCountDefault);
        }
        // add asset nodes to expand
        List<AssetCacheKey> expandKeys = query.getExpandKeys();
        if (!expandKeys.isEmpty()) {
            for (AssetCacheKey key : expandKeys) {
                addAssetToExpand(key);
            }
        }
        // collect expanded nodes if refresh
        if (isRefresh) {
            // On refresh every node that is currently expanded is added to the request, so its
            // children come back in the same response and the tree can be rebuilt without further
            // calls.
            collectExpandedNodesAssetRefs(model.getRootNode());
        }
    }

    /**
     * Recursion stops at the first collapsed node, so children of a collapsed node are never
     * collected, even if they were expanded earlier.
     */
    private void collectExpandedNodesAssetRefs(AssetTreeNode node) {
        if (node == null) return;
        if (!assetTreeState.isExpanded(node)) return;
        if (node.getAssetRef() != null) {
            addAssetToExpand(node.getAssetRef());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collectExpandedNodesAssetRefs((AssetTreeNode) node.getChildAt(i));
        }
    }

    public AXml getResult() {
        return resultXml;
    }

    public String getDescription() {
        return appSession.getLocalizedString("assetquery-description");
    }

    public void addAssetToExpand(AssetRef assetRef) {
        // The set keeps expand requests unique, so an asset given both as an expand key and as an
        // expanded node is put into the parameter XML once.
        if (assetsToExpand.add(assetRef)) { // add returns true only when it wasn't added before
            QueryCommandXmlUtil.setupExpandAssetXml(parameters.getParameterXml(), assetRef, model.getQueryType(), false, model.getQueryOptions());
        }
    }

    public void addAssetToExpand(AssetCacheKey key) {
        // The key is turned into a temporary asset reference in the current database; only id,
        // version and current version are carried over.
        AssetRef assetRef = AssetFactory.createTempAsset(appSession.getDatabaseName(), key.id, key.version, key.currversion);
        addAssetToExpand(assetRef);
    }

    public void execute() throws UserCancelledException, Throwable {
        try {
            // STEP 1: get query data
            setIndeterminateProgress(true); // total duration is unknown
            debugProgress("query-assets-prepare");
            AssetQueryExecutor executor = model.getAssetQueryExecutor();
            // The model's executor takes precedence; this action runs the query itself only when
            // the model supplies none.
            if (executor == null) executor = this;
            // get data
            progressLog("assetquery-progress1");
            AXml dataXml = executor.executeAssetQuery(this, query, parameters);
            if (dataXml!=null) {
                if (logger.isLoggable(Level.FINER)) {
                    AXml assetsXml = dataXml.find("assets");
                    AXml altResults = dataXml.find("altresults");
                    if (assetsXml != null) logger.log(Level.FINER, "result assets", assetsXml);
                    if (altResults != null) logger.log(Level.FINER, "altresults", altResults);
                }
            }
            // The raw result is stored before processing because process() detaches the asset
            // elements from dataXml, so getResult() may see a reduced document once processing has
            // run.
            resultXml = dataXml;
            progressLog("assetquery-progress2");

            // STEP 2: process data
            debugProgress("query-assets-handle-result");
            // The finally block resumes server event processing even when the query or the
            // processing throws.
            process(dataXml, executor.updateRegistryWithQueryResult());
        } finally {
            // continue event processing if stopped
            continueServerEventProcessing();
        }
    }

    protected void process(AXml dataXml, final boolean updateRegistryWithQueryResult) throws Exception {
        // A cancelled query or an empty result still unregisters this action from the model,
        // otherwise it would stay in the model's list of running actions.
        if (isQueryCancelled || isCanceled() || dataXml == null) {
            unregisterFromModel();
            return;
        }
        boolean hasMoreRows = dataXml.getBoolean("assets@has-more-rows", false);
        // The total row count is read only when counting was requested; -1 means "not known".
        int totalRowCount = ((query.isCountRows() == Boolean.TRUE) ? dataXml.getInt("assets@row-count", -1) : -1);
        String dbName = model.getAppSession().getDatabaseName();

        // check the result for oudated data
        // send a message to the user if the data is outdated
        checkResultForOutdatedData(dataXml);

        // STEP 1 : create root node ancestors
        // create children nodes of root node

        List<AssetTreeNode> node_list = new ArrayList<AssetTreeNode>();
        AssetTreeNode new_root_node;
        int assetCount = 0;

        for (AXml assetXml : dataXml.findAll("assets.asset")) {
            assetCount++;
            try {
                // Each asset element is removed from dataXml after being read, so the result
                // document does not keep the asset data; the count is written back later as
                // assets@count.
                assetXml.remove(); // remove all from dataXml, to avoid storing it.
                AssetRef assetRef = AbstractApplication.getInstance().getAssetManager().createTempAsset(dbName, assetXml);
                // The registered reference replaces the temporary one; whether the registry is
                // updated with the query data depends on the executor.
                assetRef = assetRef.ensureRegistered(model, updateRegistryWithQueryResult);
                AssetTreeNode assetTreeNode = new AssetTreeNode(model, assetRef);
                assetTreeNode.setRelevance(assetXml.getAttrDouble("relevance"));
                assetTreeNode.setAssetRelInfo(new DirectedAssetRelType(getAssetRelType(assetXml), "parent".equals(assetXml.get("@asset-rel-mode"))));
                node_list.add(assetTreeNode);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Asset creation failed", e);
            }
        }
        // Server event processing is resumed here as well as in execute(), before the slower model
        // update.
        continueServerEventProcessing();

        AssetTreeNode[] children = node_list.toArray(new AssetTreeNode[node_list.size()]);
        new_root_node = new AssetTreeNode(model, model.getRootAssetRef(), null, children);
        // With special sorting the server sorting was not requested in the constructor, so the
        // children are sorted on the client instead.
        if (model.isSpecialSorting()) {
            model.sort(new_root_node);
        }

        // STEP 2: create children nodes of expanded nodes
        debugProgress("query-assets-update-model");
        // Nodes the user expanded while the query ran are found by comparing the live tree state
        // with the clone taken at construction.
        AssetTreeState possibleChangedState = model.getAssetTreeState().cloneState();
        AssetTreeNode[] expandOld = assetTreeState.getExpandedNodes();
        AssetTreeNode[] expandNew = possibleChangedState.getExpandedNodes();
        List<AssetTreeNode> expandOldList = Arrays.asList(expandOld);
        ArrayList<AssetTreeNode> difList = new ArrayList<AssetTreeNode>();
        // get list of expanded assets which not expanded yet in the previous query
        for (int i = 0; i < expandNew.length; i++) {
            if (expandNew[i] != null && !expandOldList.contains(expandNew[i])) {
                difList.add(expandNew[i]);
            }
        }
        Map<AssetTreeNode, AXml> childrenDataMap = new HashMap();
        if (!difList.isEmpty()) {
            // query children data for new expanded assets
            assetTreeState = possibleChangedState;
            for (AssetTreeNode node : difList) {
                // Each newly expanded node gets its own child query, run synchronously in this
                // thread; a failure is logged and that node simply has no entry in the map.
                QueryAction action = new QueryAssetChildrenAction(model, node, false, isRefresh, false);
                try {
                    action.execute();
                    AXml childQueryResultData = action.getResult();
                    childrenDataMap.put(node, childQueryResultData);
                    logger.finer("child query data result is here");
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Asset child query failed", e);                    
                }
            }
        }

        // set new data to model
        updateModel(new_root_node, hasMoreRows, totalRowCount, dataXml, childrenDataMap);
        // Written after updateModel() has been handed dataXml; the filter service below sees the
        // count.
        dataXml.put("assets@count", assetCount); // put count back to assets node

        // notify filter service
        model.getAssetQueryFilterService().queryFinished(query, dataXml);
        // done
        setIndeterminateProgress(false);
        progress(1.0f);
        debugProgress("query-assets-finished");
    }

    /**
     * If the query was cancelled, we need to notify the model on the edt, so the action
     * can be removed from the runningQueryActionList.
     */
    protected void unregisterFromModel() {
        // The model is told on the edt through doSynchronized, as in updateModel().
        doSynchronized(new Runnable() {

            public void run() {
                model.unregisterRunningAction(QueryAssetsAction4.this);
            }
        });
    }

    /**
     * This method with parameters is needed as some of them are not yet set into model. Best here
     * calculate at first all following nodes and than set to model.
     *
     * @param newRootNode
     * @param hasMoreRows
     * @param totalRowCount
     * @param dataXml
     * @param childrenDataMap
     */
    public void updateModel(final AssetTreeNode newRootNode, final boolean hasMoreRows, final int totalRowCount, final AXml dataXml,
            final Map<AssetTreeNode, AXml> childrenDataMap) {
        doSynchronized(new Runnable() {

            public void run() {
                // Cancellation is checked again on the edt because the query may have been
                // cancelled after process() checked it.
                if (isQueryCancelled || isCanceled()) {
                    // If the query was cancelled, we need to notify the model, so the action
                    // can be removed from the runningQueryActionList.
                    model.unregisterRunningAction(QueryAssetsAction4.this);;
                    return;
                }

                // create complete new AssetTreeState and set all selected nodes restored
                AssetTreeState newAssetTreeState = new AssetTreeState(model);

                // A refresh rebuilds selection and expansion from the old tree; a new query
                // instead selects only matching ids and expands what the server returned.
                if (isRefresh) {
                    AssetTreeNode old_root_node = model.getRootNode();
                    restoreNodeStates(old_root_node, newRootNode, dataXml, newAssetTreeState, childrenDataMap);
                    newAssetTreeState.restoreSelectionOrder(assetTreeState);
                } else {
                    if (selectAssetRefOpt != null) {
                        for (AssetTreeNode newChildNode : newRootNode.getChildren()) {
                            // Only direct children of the new root are compared, and only by id,
                            // so every version with that id is selected.
                            if (newChildNode.getAssetRef() != null && newChildNode.getAssetRef().getId() == selectAssetRefOpt.getId()) {
                                newAssetTreeState.setSelectedState(newChildNode, true);
                            }
                        }
                    }

                    expandNodesOfNewQuery(newRootNode, dataXml, newAssetTreeState);
                }
                query.setRowCount(newRootNode.getChildCount());
                query.setHasMoreRows(hasMoreRows);
                query.setTotalRowCount(totalRowCount);
                // The second argument is true when states are restored or a selection is set, so
                // the model can keep them.
                model.setRootNode(newRootNode, isRefresh || selectAssetRefOpt != null);
                model.modelUpdateFinished(newAssetTreeState, isRefresh);
                if (query.isGenerateTitle()) {
                    String title = dataXml.get("assets@title");
                    if (title != null) {
                        query.setName(title);
                    }
                    // The title is generated once; the flag is cleared even when the server sent
                    // no title.
                    query.setGenerateTitle(false);
                }
                // The action is unregistered last, after the model holds the new root and state.
                model.unregisterRunningAction(QueryAssetsAction4.this);
            }
        });
    }    
    
    /**
     * This should be invoked on the edt!
     *
     * @param old_node
     * @param new_node
     * @param dataXml
     * @param newAssetTreeState
     * @param childrenDataMap - map of new expanded asset tree nodes to their queried children data, used where
     *            dataXml has no children for a node
     */
    private void restoreNodeStates(AssetTreeNode old_node, AssetTreeNode new_node, AXml dataXml, AssetTreeState newAssetTreeState,
            Map<AssetTreeNode, AXml> childrenDataMap) {
        logger.finest("expandNewNodes(): old_node=" + old_node + ", new_node=" + new_node);
        if (old_node == null || new_node == null)
            return;

        // Only subtrees expanded both before and in the new state are walked; children of
        // collapsed nodes keep no restored state.
        if (assetTreeState.isExpanded(old_node) && newAssetTreeState.isExpanded(new_node)) {
            Set<AssetTreeNode> newExpandNodesSet = childrenDataMap.keySet();
            for (int i = 0; i < old_node.getChildCount(); i++) {
                // restore selection and expansion of child node
                AssetTreeNode old_child = (AssetTreeNode) old_node.getChildAt(i);
                logger.fine("restoreNodeStates(): old_child: "+old_child);
                // Old children without a peer in the new tree are dropped, together with their
                // selection and expansion.
                AssetTreeNode new_child = new_node.findPeerNode(old_child);
                logger.fine("found peer node: "+new_child);
                if (new_child != null) {
                    // restore selection
                    if (assetTreeState.isSelected(old_child)) {
                        newAssetTreeState.setSelectedState(new_child, true);
                    }
                    if (assetTreeState.isExpanded(old_child)) {
                        List<AssetTreeNode> new_child_children = createNewChildChildren(old_child, dataXml);
                        // The separate child query result is used only when the main response had
                        // no children for a node the user expanded during the query.
                        if (new_child_children.isEmpty() && newExpandNodesSet.contains(old_child)) {
                            logger.finer("children are not in query resuls for node= "+(new_child.getInfo()!=null?new_child.getInfo().toString():"null"));
                            AXml childrenDataResultXml = childrenDataMap.get(old_child);
                            new_child_children = createNewChildChildren(old_child, childrenDataResultXml);
                        }
                        new_child.setChildren(new_child_children);
                        logger.fine("expandNewNodes: expand " + new_child);
                        newAssetTreeState.setExpandedState(new_child, true);
                    }
                    restoreNodeStates(old_child, new_child, dataXml, newAssetTreeState, childrenDataMap);
                }
            }
        }
    }

    /**
     * Create children AssetTreeNodes for an parent node.
     *
     * @param old_child - the parent node for whom children will be created
     * @param dataXml
     */
    private List<AssetTreeNode> createNewChildChildren(AssetTreeNode old_child, AXml dataXml) {
        List<AssetTreeNode> new_child_children = new ArrayList<AssetTreeNode>();
        // A null result, e.g. from a failed child query, gives an empty list and the node is
        // expanded with no children.
        if (dataXml == null) return new_child_children;

        String asset_descr = old_child.getAssetDescription(model.getQueryType());
        logger.fine("Looking for expand-assets-"+asset_descr);
        // Children are found under an element named after the parent's asset description for the
        // current query type.
        for (AXml assetXml = dataXml.find("expand-assets-"+asset_descr+".asset"); assetXml != null; assetXml = assetXml.findNext("asset")) {
            String db_name = model.getAppSession().getDatabaseName();
            AssetRef assetRef = null;
            try {
                assetRef = AbstractApplication.getInstance().getAssetManager().createTempAsset(db_name, assetXml.cloneMutableDeep());
                assetRef = assetRef.ensureRegistered(model, true);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Asset creation failed", e);
            }
            logger.fine("Found child asset: "+assetRef);
            if (assetRef != null) {
                AssetTreeNode new_child_node = new AssetTreeNode(model, assetRef, null, null);
                new_child_node.setRelevance(assetXml.getAttrDouble("relevance"));
                new_child_node.setAssetRelInfo(new DirectedAssetRelType(getAssetRelType(assetXml), "parent".equals(assetXml.get("@asset-rel-mode"))));
                new_child_children.add(new_child_node);
            }
        }
        return new_child_children;
    }

    /**
     * If the whole tree is expanded, the result xml contains sub-results with the
     * expanded assets. We set the nodes for the expanded
     * assets in a query and add the children to the current tree model. The successive
     * operations, first query for children of the roots, then expand children,
     * use now the children in the model and does not need another query.
     *
     * This is a recursive process for the whole tree.
     *
     * @param newNode - root node for expansion
     * @param dataXml - xml with expanded nodes info
     * @param treeState - asset state which will be filled with expanded states
     */
    private void expandNodesOfNewQuery(AssetTreeNode newNode, AXml dataXml, AssetTreeState treeState) {
        // skip when there is no [expand-assets-X] node in result data
        boolean haveExpandedAssets = false;
        // Any expand-assets element anywhere in the result is enough to go on; without one the
        // whole recursive walk is skipped.
        for (AXml xml: dataXml.findAll()) {
            if (xml.getNodeName().startsWith("expand-assets-")) {
                haveExpandedAssets = true;
                break;
            }
        }
        if (!haveExpandedAssets) return;
        int queryType = model.getQueryType();
        String asset_descr = newNode.getAssetDescription(model.getQueryType());
        AXml assetXml = dataXml.find("expand-assets-"+asset_descr+".asset");
        // try with view asset description if first returns null and query is for 'checked out' or 'history' assets
        if (assetXml == null && (queryType == 3 || queryType == 2)) {
            asset_descr = newNode.getAssetDescription(1);
            assetXml = dataXml.find("expand-assets-"+asset_descr+".asset");
        }

        if (assetXml!=null) { // just when there is something to expand
            expandNode(newNode, assetXml, treeState);
        }
        // Recursion only goes below nodes that were expanded here, so depth is bounded by the
        // expand elements in the response.
        if (treeState.isExpanded(newNode)) {
            int n = newNode.getChildCount();
            for (int i = 0; i < n; i++) {
                expandNodesOfNewQuery((AssetTreeNode) newNode.getChildAt(i), dataXml, treeState);
            }
        }
    }

    /**
     * Expand one asset node with all its childen from dataXml
     *
     * @param node - the node to expand
     * @param childAssetXml - first child asset xml of the node; its following siblings are the other children
     * @param treeState - all nodes which are expanded (etc.) will be marked into treeState
     */
    private void expandNode(AssetTreeNode node, AXml childAssetXml, AssetTreeState treeState) {
        List<AssetTreeNode> childrens = new ArrayList<AssetTreeNode>();
        String db_name = model.getAppSession().getDatabaseName();
        while (childAssetXml != null) {
            AssetRef assetRef = null;
            try {
                assetRef = AbstractApplication.getInstance().getAssetManager().createTempAsset(db_name, childAssetXml.cloneMutableDeep());
                assetRef = assetRef.ensureRegistered(model, true);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Asset creation failed", e);
            }
            if (assetRef != null) {
                AssetTreeNode childNode = new AssetTreeNode(model, assetRef, null, null);
                childNode.setRelevance(childAssetXml.getAttrDouble("relevance"));
                childNode.setAssetRelInfo(new DirectedAssetRelType(getAssetRelType(childAssetXml), "parent".equals(childAssetXml.get("@asset-rel-mode"))));
                childrens.add(childNode);
            }
            // Every following sibling counts as a child, so the given element must be the first
            // asset under its expand-assets element.
            childAssetXml = childAssetXml.findNext();
        }
        // We suppose that node is not expanded and has no children, no needs to check it.
        node.setChildren(childrens);
        treeState.setExpandedState(node, true);
    }

    /**
     * The asset-rel-type node provides the type to invert to get from the parent to the child relation.
     * 
     * @return the asset-rel-type or null
     */
    private AssetTyping.AssetRelSubType getAssetRelType(AXml assetXml) {
        String typeStr = assetXml.get("@asset-rel-type");
        if (typeStr == null) {
            return null;
        }
        // Converts the stored database value into the sub type; a missing attribute gives null.
        return AssetTyping.AssetRelSubType.dbValueOf(typeStr);
    }
    /**
     * Perform one database query using the "asset.query" command.  We set up the searchXml
     * from the query object, and param object.  Sortorders defined in the parameters replace
     * the sortorders of the query.
     */
    public AXml executeAssetQuery(Action action, AssetQuery query, QueryParameter params) throws Exception {
        // This preference forces SQL mode on the query object itself, so the setting stays on the
        // query after this call.
        if (appSession.getUserPreferencesXml().getBoolean("application@force-sql-query", false)) {
            query.setSQLMode(true);
        }

        AXml searchXml = query.getSearchXmlForExecute();
        Check.notNull(searchXml, "no search XML given");
        if (query.isGenerateTitle()) {
            searchXml.setAttr("generate-title", true);
        }
        // Query type 2 is sent as query-mode checkedout and 3 as history; other types send no
        // query-mode.
        if (model.getQueryType()==2) {
            searchXml.setAttr("query-mode", "checkedout");
        } else if (model.getQueryType()==3) {
            searchXml.setAttr("query-mode", "history");
        }

        AXml paramXml = params.getParameterXml();
        // Sort orders in the parameters replace those of the search XML, so the request never
        // holds two sortorders elements.
        if (paramXml.find("sortorders") != null) {
            AXml searchSortOrdersXml = searchXml.find("sortorders");
            if (searchSortOrdersXml != null) {
                searchSortOrdersXml.remove();
            }
        }
        // The parameter children, with filters, sortings and expand requests, are appended to the
        // search XML sent with the command.
        searchXml.appendChildren(paramXml);
        return executeQueryCommand(QUERY_CMD, searchXml);
    }

    /**
     * @throws IllegalStateException never called, as we have already expanded all nodes
     */
    public AXml executeExpandQuery(Action action, AssetTreeNode node, AssetQuery query, QueryParameter params) throws Exception {
        throw new IllegalStateException(); // never called, as we have already expanded all nodes
    }

    public boolean isLeafNode(AssetTreeNode node) {
        throw new IllegalStateException(); // never called, as we have already expanded all nodes
    }

    public void dispose() {
    }

    public boolean updateRegistryWithQueryResult() {
        return true;
    }

}
