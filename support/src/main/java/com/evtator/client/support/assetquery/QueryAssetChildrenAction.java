/*
 * Loads the children of one asset tree node and applies them to the tree model. The constructor
 * builds an expand-only XML query with its parameter XML: filter, sorting, expand target, and row
 * and relation limits. execute sends it through the model's executor, or through this class
 * itself, and builds child nodes from the returned "expand-assets-<description>" elements,
 * recursing when requested. updateModel then applies those nodes inside doSynchronized and
 * unregisters the action from the model. Four of the AssetQueryExecutor methods throw
 * IllegalStateException, so this class serves only expand queries.
 */
package com.evtator.client.support.assetquery;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.filter.QueryFilter;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

public class QueryAssetChildrenAction extends QueryAction implements AssetQueryExecutor {

	/**
	 * Command name that executeExpandQuery passes to executeQueryCommand.
	 */
	public final static String QUERY_CMD = "asset.query";

	private AssetTreeNode node;
	private boolean isRefresh;
	private boolean isRecursive;
	/**
	 * Captured once at construction and used by executeExpandQuery, where 2 selects checked-out
	 * mode and 3 selects history mode; isSameAsset reads the model's query type again instead.
	 */
	private int queryType;
	private volatile XMLAssetQuery query;
	private volatile XMLQueryParameter parameter;
	/**
	 * Volatile, so a result written by execute is visible to any thread that later calls
	 * getResult.
	 */
	private volatile AXml resultXml;

	public QueryAssetChildrenAction(AssetQueryModelInterface model, AssetTreeNode node, boolean isWebClient) {
		// Defaults to a non-recursive, non-refresh expand.
		this(model, node, false, false, isWebClient);
	}

    /**
     * @param model Asset query model
     * @param node Node whose children are searched
     * @param isRecursive If true, recursively load all children
     */
	public QueryAssetChildrenAction(AssetQueryModelInterface model, AssetTreeNode node, boolean isRecursive, boolean isRefresh, boolean isWebClient) {
		super(model, isWebClient);
		this.node = node;
		this.isRefresh = isRefresh;
		this.isRecursive = isRecursive;
		this.queryType = model.getQueryType();

		query = new XMLAssetQuery();
		parameter = new XMLQueryParameter();

		// Only expand children
		query.setExpandOnly(true);

		QueryFilter filter = model.getExpandFilterService().getFilter();
		if (filter != null) {
		    AXml filterXml = filter.getFilterXml();
		    // A filter without XML only logs a warning, and the query then runs unfiltered.
		    if (filterXml == null) {
		        logger.warning("Expand filter defined on query has no filterXml");		        
		    } else {
		        QueryCommandXmlUtil.setupFilterAssetsXml(parameter.getParameterXml(), filterXml);
		    }
		}

		// Add sorting unless sorting is disabled on the expand query
		if (!query.isSortingDisabled()) {
		    QueryCommandXmlUtil.setupSortingXml(parameter.getParameterXml(), model, model.getSorting());
		}

		// Names this node's asset as the expand target and passes the recursive flag, so the
		// server can return nested expand-assets sections that getChildNodes walks.
		QueryCommandXmlUtil.setupExpandAssetXml(parameter.getParameterXml(), node.getAssetRef(), queryType,
		    isRecursive, model.getQueryOptions());

		// The expand limit of the model's query is used if set, otherwise the user preference
		AssetQuery modelQuery = model.getQuery();
		AXml prefsXml = appSession.getUserPreferences().getXml();
		// A model query limit of 0 or more is used as is. A negative limit, or no model query,
		// falls back to the preference clamped to 1..10000: a preference of 0 gives 1, 50000 gives
		// 10000, and an absent key gives 1000.
		int maxQueryRowsExpanded = modelQuery != null ? modelQuery.getExpandRowLimit() : -1;
		if (maxQueryRowsExpanded < 0) {
		    maxQueryRowsExpanded = Math.min(Math.max(prefsXml.getInt("application@max-query-rows-expanded", 1000), 1), 10000);
		}
		query.setExpandRowLimit(maxQueryRowsExpanded);
		
        // Same fallback as the row limit, but only the lower bound 1 applies; an absent key gives
        // 100.
        int maxQueryRelations = modelQuery != null ? modelQuery.getRelLimit() : -1;
        if (maxQueryRelations < 0) {
            maxQueryRelations = Math.max(prefsXml.getInt("application@max-query-rows-relations", 100), 1);
        }
        query.setRelLimit(maxQueryRelations);
	}
	
	public AssetTreeNode getNode() {
	    return node;
	}

	@Override
	public AXml getResult() {
	    return resultXml;
	}

	@Override
	public void execute() throws Exception {
		try {
			setIndeterminateProgress(true);
			progressLog("assetquery-progress0");
			progressLog("assetquery-progress1");

			// Uses the model's executor when it has one, otherwise this object's
			// executeExpandQuery.
			AXml dataXml = getAssetQueryExecutor().executeExpandQuery(this, node, query, parameter);
			// Stored before the null check, so getResult reports null when nothing came back; a
			// null result leaves execute without calling updateModel.
			resultXml = dataXml;
			if (dataXml == null) {
				return;
			}
			progressLog("assetquery-progress2");
			checkResultForOutdatedData(dataXml);

			// The top-level more-rows flag is passed to updateModel unchanged.
			boolean hasMoreRows = dataXml.getBoolean("assets.asset@corpus:has-more-rows");

			// A cancelled action returns without updating the model; the finally block still runs.
			if (isCanceled()) {
				return;
			}

			String db_name = getModel().getAppSession().getDatabaseName();
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Query result: " + dataXml);
			}

			// This node's children sit under the element named after its description for the
			// current query type.
			String assetKey = node.getAssetDescription(model.getQueryType());
			List<AssetTreeNode> childNodeList = getChildNodes(assetKey, dataXml, db_name);

			updateModel(childNodeList, dataXml, hasMoreRows);
			setIndeterminateProgress(false);
			progress(1.0f);
		} catch (Exception e) {
			// On failure the model is updated with no children and no data, which clears the
			// node's pending action and unregisters this action before the exception is rethrown.
			updateModel(Collections.<AssetTreeNode>emptyList(), null, false);
			throw e;
		} finally {
			// Server event processing resumes on every exit path: success, cancellation, null
			// result or exception.
			continueServerEventProcessing();
		}
	}

	@Override
	public AXml executeExpandQuery(Action action, AssetTreeNode node, AssetQuery query, QueryParameter params) throws Exception {
	    // The force-sql-query preference switches the query to SQL mode before its search XML is
	    // built.
	    if (appSession.getUserPreferencesXml().getBoolean("application@force-sql-query", false)) {
	        query.setSQLMode(true);
	    }
        AXml searchXml = query.getSearchXmlForExecute();
        Check.notNull(searchXml, "no search XML given");
        AXml paramXml = params.getParameterXml();
        // The parameter XML built in the constructor is merged into the search XML sent to the
        // server.
        searchXml.appendChildren(paramXml);
        // query type 2: checked out, 3: history
        if (queryType == 2) {
            searchXml.setAttr("query-mode", "checkedout");
        } else if (queryType == 3) {
            searchXml.setAttr("query-mode", "history");
        }

        // Returning null here makes execute stop before any result handling.
        if (isCanceled()) {
            return null;
        }

        return executeQueryCommand(QUERY_CMD, searchXml);
    }

    @Override
    public AXml executeAssetQuery(Action action, AssetQuery query, QueryParameter params) throws Exception {
        throw new IllegalStateException();
    }

    @Override
    public void addAssetToExpand(AssetCacheKey key) {
        throw new IllegalStateException();
    }

    @Override
    public void addAssetToExpand(AssetRef assetRef) {
        throw new IllegalStateException();
    }
    
    private AssetQueryExecutor getAssetQueryExecutor() {
        AssetQueryExecutor executor = model.getAssetQueryExecutor();
        // Falls back to this object when the model has no executor.
        return executor == null ? this : executor;
    }

	private List<AssetTreeNode> getChildNodes(String asset_descr, AXml dataXml, String db_name) {
		return getChildNodes(asset_descr, new ArrayList<String>(), dataXml, db_name);
	}

	private List<AssetTreeNode> getChildNodes(String asset_descr, List<String> parentDescrPath, AXml dataXml,
			String db_name) {
	    
        // parentDescrPath holds the descriptions of the ancestors being walked. If A lists B and B
        // lists A again, the walk into A's second occurrence returns an empty list instead of
        // recursing forever.
        if (parentDescrPath.contains(asset_descr)) {
            // prevent recursion into endless loop, which quickly leads to stack overflow
            return Collections.emptyList();
        }
        
		String assetsElementName = "expand-assets-" + asset_descr;
		List<AssetTreeNode> node_list = new ArrayList<AssetTreeNode>();
		for (AXml assetXml : dataXml.findAll(assetsElementName + ".asset")) {
			try {
				AssetRef assetRef = AbstractApplication.getInstance().getAssetManager().createTempAsset(
				    db_name, assetXml.cloneMutableDeep());
				// Registration uses the executor's flag; this class returns true from
				// updateRegistryWithQueryResult.
				assetRef = assetRef.ensureRegistered(getModel(), getAssetQueryExecutor().updateRegistryWithQueryResult());
				AssetTreeNode new_node = new AssetTreeNode(getModel(), assetRef);
				// The relation counts as parent-directed only when asset-rel-mode is exactly
				// "parent"; a missing rel type gives a null subtype.
				new_node.setAssetRelInfo(new DirectedAssetRelType(getAssetRelType(assetXml), "parent".equals(assetXml.get("@asset-rel-mode"))));
				logger.fine("Found child node: " + new_node);
				node_list.add(new_node);

				if (isRecursive) {
					String asset_descr_2 = new_node.getAssetDescription(model.getQueryType());
					// Pushes the current description before recursing and pops it after, so the
					// path always holds exactly the chain of ancestors and not earlier siblings.
					parentDescrPath.add(asset_descr);
                    List<AssetTreeNode> sub_node_list = getChildNodes(asset_descr_2, parentDescrPath, dataXml, db_name);
                    parentDescrPath.remove(parentDescrPath.size() - 1);
					for (AssetTreeNode sub_node : sub_node_list) {
						new_node.add(sub_node);
					}
				}
			} catch (Exception e) {
				// A failure for one asset is logged and that asset is skipped; the remaining
				// siblings are still built.
				logger.log(Level.WARNING, "Asset creation failed", e);
			}
		}
		return node_list;
	}

	private AssetTyping.AssetRelSubType getAssetRelType(AXml assetXml) {
		String typeStr = assetXml.get("@asset-rel-type");
		if (typeStr == null) {
			return null;
		}
		return AssetTyping.AssetRelSubType.dbValueOf(typeStr);
	}

	/**
	 * Set new sub nodes to this node and update model/views (event dispatch thread)
	 */
	private void updateModel(final List<AssetTreeNode> childNodeList, final AXml dataXml, final boolean hasMoreRows) {
		doSynchronized(new Runnable() {

			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				// The node's pending action is cleared first, even when the action was cancelled.
				node.setQueryChildrenAction(null);
				if (isCanceled()) {
				    getModel().unregisterRunningAction(QueryAssetChildrenAction.this);
					return;
				}

				AssetQueryModelInterface model = getModel();

				// save all expanded states (e.g. for parent nodes that were removed an a new root query)
				AssetTreeState savedAssetTreeState = model.getAssetTreeState().cloneState();

				// Remove previous placeholder nodes (if any)
				for (int i = node.getChildCount() - 1; i >= 0; i--) {
					AssetTreeNode child = (AssetTreeNode)node.getChildAt(i);
					if (child.isPlaceholderNode()) {
					    savedAssetTreeState.disposeStatesForSubtree(child);
						child.setPlaceholderNode(false);
						node.remove(i);
					}
				}

				boolean ensureRegisteredForCompleteTree = false;

				// If an existing child is missing from the new result, the asset refs
				// of the complete tree are registered again
				for (int i = node.getChildCount() - 1; i >= 0; i--) {
				    AssetTreeNode child = (AssetTreeNode)node.getChildAt(i);
				    if (child.getAssetRef() != null) {
				    	boolean found = false;
						for (AssetTreeNode childNode : childNodeList) {
						    if (childNode.getAssetRef() != null && isSameAsset(childNode.getAssetRef(), child.getAssetRef())) {
						        found = true;
						        break;
						    }
						}
						if (!found) {
						    ensureRegisteredForCompleteTree = true;
						}
					}
				}

				// Keep existing child nodes that match new ones
				for (int i = 0; i < childNodeList.size(); i++) {
				    if (childNodeList.get(i).getAssetRef() != null) {
	                    for (int j = 0; j < node.getChildCount(); j++) {
	                        AssetTreeNode existingChild = (AssetTreeNode)node.getChild(j);
	                        if (existingChild.getAssetRef() != null && isSameNode(existingChild, childNodeList.get(i))) {
	                            childNodeList.set(i, existingChild);
	                        }
	                    }
				    }
                }

				// Insert new child nodes
				node.setChildren(childNodeList);
                if (ensureRegisteredForCompleteTree) {
                    model.getRootNode().registerAssetRefsForTree();
                } else {
                    node.registerAssetRefsForTree();
                }
				model.fireSubtreeChanged(node);
				model.fireAssetSubtreeChanged(node);

				// All nodes get expanded if this is a recursive expand nodes action
				if (isRecursive) {
				    expandRecursive(node, dataXml, savedAssetTreeState);
				}

				model.setAssetTreeState(savedAssetTreeState, true);

				getModel().unregisterRunningAction(QueryAssetChildrenAction.this);
			}
        });
	}
	
	private void expandRecursive(AssetTreeNode node, AXml dataXml, AssetTreeState assetTreeState) {
		// Leaves stop the walk. A node whose expand-assets element reports has-more-rows is not
		// marked expanded, and neither are its descendants.
		if (node.isLeaf()) {
			return;
		}
		if (dataXml != null) {
		    String expandStr = "expand-assets-" + node.getAssetDescription(model.getQueryType());
		    AXml expandAssetsNode = dataXml.find(expandStr);
		    if (expandAssetsNode != null && expandAssetsNode.getAttrBoolean("has-more-rows", false)) {
		        return; // don't expand further (expand limit reached)
		    }
		}
		assetTreeState.setExpandedState(node, true);
		for (int i = 0; i < node.getChildCount(); i++) {
			AssetTreeNode child = (AssetTreeNode)node.getChildAt(i);
			expandRecursive(child, dataXml, assetTreeState);
		}
	}
	
    private boolean isSameAsset(AssetRef ref1, AssetRef ref2) {
        // query type 3: history
        if (model.getQueryType() == 3) {
            return ref1.isEqual(ref2);
        } else {
            return ref1.isEqualID(ref2);
        }
    }

    private boolean isSameNode(AssetTreeNode node1, AssetTreeNode node2) {
        if (node1.getAssetRef() == null || node2.getAssetRef() == null) {
            return false; // one is a placeholder node
        }
        if (!isSameAsset(node1.getAssetRef(), node2.getAssetRef()))  {
            return false;
        }
        // The same asset with a different relation type or direction counts as a different node.
        return MiscUtil.isEqual(node1.getAssetRelInfo(), node2.getAssetRelInfo());
    }

    @Override
    public boolean updateRegistryWithQueryResult() {
        // Makes getChildNodes register each created asset ref with the query results.
        return true;
    }

    @Override
    public boolean isLeafNode(AssetTreeNode node) {
        throw new IllegalStateException();
    }

    @Override
    public void dispose() {
    }
    
    /**
     * Reports the refresh flag given to the constructor.
     */
    public boolean isRefresh() {
        return isRefresh;
    }

}
