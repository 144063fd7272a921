/*
 * Reads the asset trees below one or more root assets by running a recursive child-tree query for
 * each root and merging all returned assets into one result array. The constructors turn the roots
 * into cache keys, and for versioned reads they replace the relation filter with ACTUAL alone.
 * execute either queries every root directly, or first loads the roots, adds them to the result,
 * and queries only roots that have a child relation of a requested type. Each query runs as a
 * nested QueryAssetsAction whose raw XML is turned into temporary assets and stored in a map keyed
 * by id and current version, so an asset reached from several roots is kept once.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.util.XMLAssetQueryBase.TreeQuery;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ReadAssetTreeAction extends Action {

	private AssetCacheKey[] rootAssetKeys = null;
	private boolean includeRootAsset;	 
	private boolean versioned;
	private AssetRef[] resultAssetRefs = null;
	/**
	 * A later put with an equal key replaces the earlier entry, so the last asset added for a key
	 * is the one returned.
	 */
	private Map<AssetCacheKey, AssetRef> resultSet = new HashMap<AssetCacheKey, AssetRef>();
	private Collection<AssetRelType> assetRelTypes;

	public ReadAssetTreeAction(ApplicationSession appSession, AssetCacheKey rootAssetKey, boolean includeRootAsset, boolean versioned, Collection<AssetRelType> assetRelTypes) {
		this(appSession, new AssetCacheKey[] { rootAssetKey }, includeRootAsset, versioned, assetRelTypes);
	}
	
	public ReadAssetTreeAction(ApplicationSession appSession, AssetCacheKey[] rootAssetKeys, boolean includeRootAsset, boolean versioned, Collection<AssetRelType> assetRelTypes) {
		super(appSession);
		if (rootAssetKeys == null || rootAssetKeys.length == 0) { throw new IllegalArgumentException("rootAssetRefs not set"); }
		// A versioned read may pass null relation types, because the constructor replaces them
		// with ACTUAL anyway; the static helpers rely on this.
		if (!versioned && (assetRelTypes == null || assetRelTypes.isEmpty())) { throw new IllegalArgumentException("parameter assetRelTypes not set"); }
		this.rootAssetKeys = rootAssetKeys;
		this.includeRootAsset = includeRootAsset;
		this.versioned = versioned;
		if (versioned) {
			// versioned actual tree queries work only for actual asset relations
			this.assetRelTypes = new LinkedList<AssetTyping.AssetRelType>();
			this.assetRelTypes.add(AssetRelType.ACTUAL);
		
		} else {
			this.assetRelTypes = assetRelTypes;
		}
	}
	
	public ReadAssetTreeAction(ApplicationSession appSession, AssetRef rootAssetRef, boolean includeRootAsset, boolean versioned, Collection<AssetRelType> assetRelTypes) {
		this(appSession, new AssetRef[] { rootAssetRef }, includeRootAsset, versioned, assetRelTypes);
	}

	public ReadAssetTreeAction(ApplicationSession appSession, AssetRef[] rootAssetRefs, boolean includeRootAsset, boolean versioned, Collection<AssetRelType> assetRelTypes) {
		super(appSession);
		if (rootAssetRefs == null || rootAssetRefs.length == 0) { throw new IllegalArgumentException("rootAssetRefs not set"); }
		if (!versioned && (assetRelTypes == null || assetRelTypes.isEmpty())) { throw new IllegalArgumentException("parameter assetRelTypes not set"); }
		rootAssetKeys = new AssetCacheKey[rootAssetRefs.length];
		for (int i=0; i < rootAssetRefs.length; i++) {			
			Asset asset = rootAssetRefs[i].getAsset(); 
			// The key is built from id, version and ccn(0), with 0 as the third argument, matching
			// the key that execute builds for a loaded root before querying it.
			rootAssetKeys[i] = new AssetCacheKey(asset.getId(), asset.getVersion(), 0, asset.getCcn(0));
		}
		this.includeRootAsset = includeRootAsset;
		this.versioned = versioned;
		if (versioned) {
			// versioned actual tree queries work only for actual asset relations
			this.assetRelTypes = new LinkedList<AssetTyping.AssetRelType>();
			this.assetRelTypes.add(AssetRelType.ACTUAL);
		
		} else {
			this.assetRelTypes = assetRelTypes;
		}
	}
	
	@Override
	public void execute() throws Throwable {
		logger.info("read asset tree started: rootAssets=" + Arrays.toString(rootAssetKeys) + ", versioned=" + versioned + ", includeRoots=" + includeRootAsset);
		
		// Returning here leaves resultAssetRefs null, so callers of getResultAssetRefs must handle
		// null when the session is offline.
		if (!appSession.isOnline()) { return; }

		if (!includeRootAsset) {
			for (AssetCacheKey assetKey : rootAssetKeys) {
				executeOneTreeQuery(assetKey);
			}
			
		} else {
			// Entries of the loaded array can be null; addToResultSet skips them and the loop
			// below checks them.
			AssetRef[] rootAssetRefs = LoadAssetsAction.loadAssets(this, rootAssetKeys);
			for (AssetRef assetRef : rootAssetRefs) {
				addToResultSet(assetRef);
			}
			
			for (int i=0; i < rootAssetRefs.length; i++) {
				if (rootAssetRefs[i] != null) {
					Asset rootAsset = rootAssetRefs[i].getAsset();
					
					// query the tree only if the root asset has a child relation of a requested type
					for (ChildAssetRel childRel : rootAsset.struct().getChildAssetRelIter()) {
						// The break limits each root to a single tree query, even when several of
						// its child relations match a requested type.
						if (assetRelTypes.contains(childRel.getType())) {
							executeOneTreeQuery(new AssetCacheKey(rootAsset.getId(), rootAsset.getVersion(), 0, rootAsset.getCcn(0)));
							break;
						}
					}
				}
			}
		}
		
		// The array follows the HashMap iteration order, not the order in which the queries
		// returned the assets.
		this.resultAssetRefs = new AssetRef[resultSet.size()];
		resultSet.values().toArray(this.resultAssetRefs);
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("read asset tree finished: " + Arrays.toString(this.resultAssetRefs));
		}
		logger.info("read asset tree finished: #assets " + resultSet.size());
	}
	
	/** Add an asset to the result set.
	 * The result set is actually a map with the key (id, 0, currversion).
	 */
	private void addToResultSet(AssetRef assetRef) {
		if (assetRef != null) {
			Asset asset = assetRef.getAsset();
			// Example: a root added before its tree query is replaced by the copy returned from
			// that query, because the query includes the start asset and produces an equal key.
			AssetCacheKey key = new AssetCacheKey(asset.getId(), 0, asset.getCurrversion());
			resultSet.put(key, assetRef);
		}
	}
	
	private void executeOneTreeQuery(AssetCacheKey rootAssetKey) throws Exception {
		logger.info("query asset tree for root asset " + rootAssetKey);
		
		progressLog("readasset-progress0");
		setIndeterminateProgress(true);
		
		XMLAssetQuery query = new XMLAssetQuery();
		// With Integer.MAX_VALUE as the row limit, large trees are not cut off by a row count.
		query.setRowLimit(Integer.MAX_VALUE);
		TreeQuery treeQuery = query.createChildTreeQuery();
		treeQuery.setRecursive(true);
		if (versioned) {
			// versioned actual tree
			treeQuery.addStartAsset(rootAssetKey.id, rootAssetKey.version);
		} else {
			treeQuery.addStartAsset(rootAssetKey.id);
		}
		// Because the start asset is always requested, the root reaches the result set through
		// this query on both branches of execute.
		treeQuery.setIncludeStartAsset(true);
		for (AssetRelType elementType : assetRelTypes) {
			// One relation filter is added per requested type, so only edges of those types are
			// followed during the recursion.
			treeQuery.addRelFilter(elementType.getDBValue());
		}
		if (versioned) {
			query.setQueryMode(XMLAssetQueryBase.QueryMode.HISTORY);
		}
		
		progressLog("readasset-progress1");
		QueryAssetsAction queryAction = new QueryAssetsAction(query);
		// The query action only returns XML; the assets are built here through AssetFactory
		// instead.
		queryAction.setCreateResultAssets(false);
		executeNextEx(queryAction);
		
		progressLog("readasset-progress2");
		AXml resultXml = queryAction.getResultXml();
		List<AssetRef> resultAssetRefs = new ArrayList<AssetRef>();
		for (AXml assetXml : resultXml.findAll("assets.asset")) {
			// Each asset element is detached from the result document before it is turned into a
			// temporary asset.
			assetXml.remove();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Found asset: " + assetXml.get("@id") + " --> " + assetXml.get("@name"));
			}
			handleResultAssetXml(rootAssetKey.id, assetXml, resultAssetRefs);
		}
		
		for (AssetRef assetRef : resultAssetRefs) {
			addToResultSet(assetRef);
		}
	}
	
	private void handleResultAssetXml(long rootAssetId, AXml assetXml, List<AssetRef> assetRefList) {
		// create the asset
		AssetRef assetRef = AssetFactory.createTempAsset(appSession.getDatabaseName(), assetXml);
		// Within one query's list the root is placed first and all other assets keep the order of
		// the XML; the map in addToResultSet later discards this order.
		if (assetRef.getId() != rootAssetId) {
			// other assets are appended
			assetRefList.add(assetRef);
		
		} else {
			// root asset goes to the front
			assetRefList.add(0, assetRef);
		}
	}

	/**
	 * Returns null until execute has completed, and also after an offline run.
	 */
	public AssetRef[] getResultAssetRefs() {
		return resultAssetRefs;
	}
	
	@Override
	public String getDescription() {
		return appSession.getLocalizedString("readasset-description");
	}

	
	// static helper methods

	public static AssetRef[] readVersionedActualTree(Action action, AssetRef rootAssetRef, boolean includeRootAsset) throws UserCancelledException, Throwable {
		ReadAssetTreeAction loadAction = new ReadAssetTreeAction(action.getSession(), rootAssetRef, includeRootAsset, true, null);
		action.executeNextEx(loadAction);
		return loadAction.getResultAssetRefs();
	}

	public static AssetRef[] readVersionedActualTree(Action action, AssetRef[] rootAssetRefs, boolean includeRootAsset) throws UserCancelledException, Throwable {
		ReadAssetTreeAction loadAction = new ReadAssetTreeAction(action.getSession(), rootAssetRefs, includeRootAsset, true, null);
		action.executeNextEx(loadAction);
		return loadAction.getResultAssetRefs();
	}

	public static AssetRef[] readVersionedActualTree(Action action, AssetCacheKey rootAssetKey, boolean includeRootAsset) throws UserCancelledException, Throwable {
		// Only id and version are copied, with -1 as the third argument, so any other fields of
		// the caller's key are not passed to the query.
		AssetCacheKey key = new AssetCacheKey(rootAssetKey.id, rootAssetKey.version, -1);
		ReadAssetTreeAction loadAction = new ReadAssetTreeAction(action.getSession(), key, includeRootAsset, true, null);
		action.executeNextEx(loadAction);
		return loadAction.getResultAssetRefs();
	}

	public static AssetRef[] readVersionedActualTree(Action action, AssetCacheKey[] rootAssetKeys, boolean includeRootAsset) throws UserCancelledException, Throwable {
		AssetCacheKey[] keys = new AssetCacheKey[rootAssetKeys.length];
		for (int i=0; i < rootAssetKeys.length; i++) {
			keys[i] = new AssetCacheKey(rootAssetKeys[i].id, rootAssetKeys[i].version, -1);
		}
		ReadAssetTreeAction loadAction = new ReadAssetTreeAction(action.getSession(), keys, includeRootAsset, true, null);
		action.executeNextEx(loadAction);
		return loadAction.getResultAssetRefs();
	}
}
