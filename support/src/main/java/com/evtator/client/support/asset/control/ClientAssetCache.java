package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Cache for AssetRef objects.
 */
public final class ClientAssetCache implements AssetOwner {

	/**
	 * ClientAssetCache: size-bounded, access-ordered cache of AssetRefs, keyed per database, that
	 * registers itself as owner of every ref it holds.
	 */
	public static final int DEFAULT_SIZE = 500;

	private static final Logger logger = Logger.getLogger(ClientAssetCache.class.getName());
	
	@SuppressWarnings("serial")
	private static final class DBAssetCacheKey extends AssetCacheKey {
		public final String dbName = ApplicationSession.getSession().getDatabaseName();
		
		DBAssetCacheKey(AssetCacheKey key) {
			super(key.id, key.version, key.currversion, key.ccn);
			if (dbName == null) {
				//just a safety check, stop if dbName is null
				throw new NullPointerException("database name not set in current session");
			}
		}
		
		DBAssetCacheKey(long id, int version, int currversion, int ccn) {
			super(id, version, currversion, ccn);
			if (dbName == null) {
				//just a safety check, stop if dbName is null
				throw new NullPointerException("database name not set in current session");
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (!super.equals(obj)) {
				return false;
			}
			if (!(obj instanceof DBAssetCacheKey)) {
				return false;			
			}
			return dbName.equals(((DBAssetCacheKey)obj).dbName);
		}

		@Override
		public String toString() {
			if (dbName == null) {
				return super.toString();
			}
			return super.toString() + "@" + dbName;
		}

	}
	
	
	public static interface CacheCallback {
		
		void assetsAvailable(AssetCacheKey[] keys, AssetRef[] assetRefs);
		
		void cacheLoadException(AssetCacheKey[] keys, Throwable t);
		
	}

	private static volatile ClientAssetCache instance;
	private final Map<DBAssetCacheKey, AssetRef> cache;
	private int maxSize;

	private final boolean isAwtApplication;
	private final List<CacheLoadActionMulti> activeLoadActions = Collections.synchronizedList(new ArrayList<CacheLoadActionMulti>());
	private AssetEventListener eventListener;

	/**
	 * Initialize asset cache with given maximum size and initial capacity, load factor 0.75 and order by access.
	 * 
	 * Do not forget to setInstance().
	 * 
	 * @param sizeLimit maximum entry count before oldest access is evicted
	 * @param initialSize initial capacity
	 */
	public ClientAssetCache(int sizeLimit, int initialSize) {
		// Access order means get() also reorders entries, so even reads mutate the map and must
		// hold its lock when iterating.
		cache = Collections.synchronizedMap(new LinkedHashMap<DBAssetCacheKey , AssetRef>(initialSize, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<DBAssetCacheKey, AssetRef> eldest) {
				// Evicts only once size exceeds maxSize, so the map holds at most maxSize entries
				// after each put.
				if (size() <= maxSize) {
					return false;
				}
				logger.info("remove eldest entry from cache: " + eldest.getValue());
				unregisterAsset(eldest.getKey(), eldest.getValue());
				return true;
			}
		});
		this.maxSize = sizeLimit;
		this.isAwtApplication = !AppEnvironment.isHeadless() && !AppEnvironment.isWeb();
	}
	
	public static void setInstance(ClientAssetCache cache) {
		instance = cache;
	}

	public static ClientAssetCache getInstance() {
		return instance;
	}
	
	/**
	 * @return number of asset refs currently in cache
	 */
	public int getEntryCount() {
		return cache.size();
	}

	/**
	 * Automatically remove AssetRefs if they get deleted.
	 */
	public void attachAssetEventListener() {
		if (eventListener != null) {
			return;
		}
		eventListener = new AssetEventListener() {
			@Override
			public void assetsRemoved(AssetRef[] assetRefs) {
				boolean cachedAssetDeleted = false;
				for (AssetRef assetRef : assetRefs) {
					// Scans the cache only when at least one removed asset is registered to this
					// cache, so unrelated deletions cost no iteration.
					if (AssetRegistry.getInstance(assetRef.getAsset()).isRegistered(ClientAssetCache.this, assetRef)) {
						cachedAssetDeleted = true;
						break;
					}
				}
				if (cachedAssetDeleted) {
					// Manual iteration over a synchronized map needs the map's own lock.
					synchronized(cache) {
						for (Iterator<Map.Entry<DBAssetCacheKey, AssetRef>> iter = cache.entrySet().iterator(); iter.hasNext();) {
							AssetRef assetRef = iter.next().getValue();
							if (AssetUtil.containsSameAssetRef(assetRefs, assetRef)) {
								logger.info("remove deleted asset from cache: " + assetRef);
								iter.remove();
								assetRef.ensureUnregistered(ClientAssetCache.this);
							}
						}
					}
				}
			}
			@Override
			public void assetsChanged(AssetRef[] assetRefs) {
			}
			@Override
			public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
			}
			@Override
			public void assetsNew(AssetRef[] assetRefs) {
			}
		};
		AbstractApplication.getInstance().getAssetManager().addListener(eventListener);
	}
	
	/**
	 * Stop listening to change/delete events of assets.
	 */
	public void detachAssetEventListener() {
		if (eventListener != null) {
			AbstractApplication.getInstance().getAssetManager().removeListener(eventListener);
			eventListener = null;
		}
	}

	/**
	 * Clear the cache.
	 */
	public void clear() {
		logger.info("clear cache");
		synchronized(cache) {
			AssetRegistry.unregisterAllAssetsOf(this);
			cache.clear();
		}
	}

	/**
	 * Set new size limit and remove items exceeding this limit from cache. If the new size is the same as the current limit, the method does nothing
	 * 
	 * @param sizeLimit new size limit
	 */
	public void setSizeLimit(int sizeLimit) {
		logger.info("set cache size limit to " + sizeLimit);
		synchronized(cache) {
			// Walks in access order and drops everything past the first maxSize entries, i.e. the
			// least recently used ones are kept; with a limit of 2 and 5 entries, the three
			// entries touched most recently go.
			if (maxSize == sizeLimit) {
				return;
			}
			maxSize = sizeLimit;
			if (cache.size() <= maxSize) {
				return;
			}
			Iterator<Map.Entry<DBAssetCacheKey, AssetRef>> iter = cache.entrySet().iterator();
			int i = 1;
			while (iter.hasNext()) {
				Map.Entry<DBAssetCacheKey, AssetRef> entry = iter.next();
				if (i > maxSize) {
					iter.remove();
					unregisterAsset(entry.getKey(), entry.getValue());
				}
				i++;
			}
		}
	}

	public int getSizeLimit() {
		return maxSize;
	}

	/**
	 * Remove given entry from device cache.
	 */
	public void remove(AssetCacheKey key) {
		synchronized(cache) {
			DBAssetCacheKey internalKey = new DBAssetCacheKey(key);
			AssetRef assetRef = cache.remove(internalKey);
			if (assetRef != null) {
				logger.info("remove from cache: " + assetRef);
				unregisterAsset(internalKey, assetRef);
			}
		}
	}

	/**
	 * The same AssetRef can sit under several keys, e.g. exact version and version 0; it is
	 * unregistered only when no other key still refers to it.
	 */
	private void unregisterAsset(DBAssetCacheKey key, AssetRef assetRef) {
		for (Map.Entry<DBAssetCacheKey, AssetRef> entry : cache.entrySet()) {
			if (entry.getValue() == assetRef && !entry.getKey().equals(key)) {
				return;
			}
		}
		assetRef.unregister(this);
	}

	/**
	 * Try to get AssetRef from device cache.
	 * @return AssetRef or null.
	 */
	public AssetRef getIfAvailable(AssetCacheKey key) {
		return filter(getInternal(key));
	}

	private AssetRef getInternal(AssetCacheKey key) {
		DBAssetCacheKey internalKey = new DBAssetCacheKey(key);
		AssetRef assetRef = cache.get(internalKey);
		if (assetRef != null) {
			return assetRef;
		}
		// Fallback for a versioned key: an entry stored with version 0 is accepted when its ref
		// reports the requested version.
		if (key.version > 0) {
			internalKey = new DBAssetCacheKey(key.id, 0, 0, key.ccn);
			assetRef = cache.get(internalKey);
			if (assetRef != null && assetRef.getVersion() == key.version) {
				return assetRef;
			}
		}
		return null;
	}

	/**
	 * Get AssetRef from device cache. On cache miss the action will be blocked and the AssetRef will be loaded from server (or
	 * asp blob repository).
	 * 
	 * @throws UserCancelledException when user cancels running load action
	 * @throws Exception when asset loading throws an exception 
	 */
	public AssetRef getSync(Action action, AssetCacheKey key) throws UserCancelledException, Exception {
		AssetCacheKey[] keyArr = new AssetCacheKey[] {key};
		AssetRef[] result = new AssetRef[1];
		if (getInternal(keyArr, result)) {
			return filter(result[0]);
		}
		// All keys are missing here, so the load keys equal the keys.
		CacheLoadActionMulti loadAction = new CacheLoadActionMulti(keyArr, result, keyArr, null);
		if (action == null) {
			action = Action.getCurrentThreadAction();
		}
		if (action != null) {
			action.executeNextEx(loadAction);
		} else {
			loadAction.startExecution();
		}
		// The load action fills result[0] in place; the returned ref passes the permission filter.
		return filter(result[0]);
	}

	/**
	 * Get AssetRef from device cache. On cache miss the action will be blocked and the AssetRef will be loaded from server (or
	 * asp blob repository).
	 * 
	 * @see {@link #getSync(Action, AssetCacheKey)}
	 */
	public AssetRef getSync(AssetCacheKey key) throws UserCancelledException, Exception {
		return getSync(null, key);
	}

	/**
	 * Get AssetRefs from device cache. On cache miss the action will be blocked and the AssetRefs will be loaded from server (or
	 * asp blob repository).
	 * 
	 * @see {@link #getSync(Action, AssetCacheKey)}
	 */
	public List<AssetRef> getSync(Collection<AssetCacheKey> keys) throws UserCancelledException, Exception {
		return getSync(null, keys);
	}
	
	/**
	 * Get AssetRefs from device cache. On cache miss the action will be blocked and the AssetRefs will be loaded from server (or
	 * asp blob repository).
	 * 
	 * @see {@link #getSync(Action, AssetCacheKey)}
	 */
	public List<AssetRef> getSync(Action action, Collection<AssetCacheKey> keys) throws UserCancelledException, Exception {
		AssetCacheKey[] keyArr = keys.toArray(new AssetCacheKey[keys.size()]);
		AssetRef[] assetRefArr = new AssetRef[keys.size()];
		if (!getInternal(keyArr, assetRefArr)) {
			AssetCacheKey[] loadKeys = missingKeys(keyArr, assetRefArr);
			CacheLoadActionMulti loadAction = new CacheLoadActionMulti(keyArr, assetRefArr, loadKeys, null);
			if (action == null) {
				action = Action.getCurrentThreadAction();
			}
			if (action != null) {
				action.executeNextEx(loadAction);
			} else {
				loadAction.startExecution();
			}
		}
		return Arrays.asList(filter(assetRefArr));
	}

	/**
	 * Get AssetRef from device cache. On cache miss an action will be started in a background thread and callback.assetsAvailable()
	 * will be called after successful load.
	 * 
	 * @return AssetRef or null
	 */
	public AssetRef getAsync(AssetCacheKey key, CacheCallback callback) {
		AssetCacheKey[] keyArr = new AssetCacheKey[] {key};
		AssetRef[] result = new AssetRef[1];
		if (getInternal(keyArr, result)) {
			return filter(result[0]);
		}
		CacheLoadActionMulti loadAction = new CacheLoadActionMulti(keyArr, result, keyArr, callback);
		loadAction.setBackgroundAction(true);
		ActionManager.execute(loadAction);
		return null;
	}

	/**
	 * Get AssetRefs from device cache. If all AssetRefs could be retrieved from cache they are returned. Otherwise 'null' is
	 * returned, the missing AssetRefs are loaded in the background (by a new or an already active load action) and
	 * callback.assetsAvailable() will be called after successful load.
	 */
	public List<AssetRef> getAsync(Collection<AssetCacheKey> keys, final CacheCallback callback) {
		final AssetCacheKey[] keyArr = keys.toArray(new AssetCacheKey[keys.size()]);
		final AssetRef[] assetRefs = new AssetRef[keys.size()];
		if (getInternal(keyArr, assetRefs)) {
			return Arrays.asList(filter(assetRefs));
		}

		final AssetCacheKey[] loadKeys = missingKeys(keyArr, assetRefs);
		final CacheLoadActionMulti loadAction = new CacheLoadActionMulti(keyArr, assetRefs, loadKeys, callback);
		loadAction.setBackgroundAction(true);
		
		// first try to delegate to an active load action that already loads all needed keys
		synchronized (activeLoadActions) {
			for (CacheLoadActionMulti action : activeLoadActions) {
				if (action.delegate(loadAction)) {
					return null;
				}
			}
			activeLoadActions.add(loadAction);
		}
		ActionManager.execute(loadAction);
		return null;
	}

	/**
	 * Tries to fill empty 'assetRefArr' slots from cache or asset registry.
	 */
	private boolean getInternal(AssetCacheKey[] keyArr, AssetRef[] assetRefArr) {
		// Fills only null slots and keeps existing ones, so repeat calls after a partial load just
		// top up.
		int nMissing = 0;
		for (int i = 0; i < keyArr.length; i++) {
			if (assetRefArr[i] == null) {
				AssetCacheKey key = keyArr[i];
				AssetRef cachedAssetRef = getInternal(key);
				// A cached ref counts only if its ccn is at least the key's ccn, so stale entries
				// are reloaded.
				if (cachedAssetRef != null && key.ccn <= cachedAssetRef.getCcn()) {
					assetRefArr[i] = cachedAssetRef;
				}
				else {
					nMissing++;
				}
			}
		}
		if (nMissing == 0) {
			return true;
		}
		AssetRegistry registry = ApplicationSession.getSession().getAssetRegistry();
		if (registry != null) {
			for (int i = 0; i < keyArr.length; i++) {
				AssetCacheKey key = keyArr[i];
				if (assetRefArr[i] == null) {
					AssetRef assetRef = registry.getRegAsset(key);
					if (assetRef != null && assetRef.getCcn() >= key.ccn) {
						// Registry refs with unsaved changes are not cached.
						if (!assetRef.getAsset().isDirty()) {
							// accept asset from registry
							logger.info("add to cache: " + assetRef);
							synchronized(cache) {
								assetRef = assetRef.ensureRegistered(this, false);
								cache.put(new DBAssetCacheKey(key), assetRef);
								assetRefArr[i] = assetRef;
								nMissing--;
							}
						}
					}
				}
			}
		}
		return nMissing == 0;
	}

	/**
	 * The load action which does the background load.
	 */
	private final class CacheLoadActionMulti extends LoadAssetsAction {

		private final AssetCacheKey[] keys;
		private final AssetRef[] assetRefs;
		private final AssetCacheKey[] loadKeys;
		private final CacheCallback callback;
		private final List<CacheLoadActionMulti> waitingActions = new ArrayList();

		CacheLoadActionMulti(AssetCacheKey[] keys, AssetRef[] assetRefs, AssetCacheKey[] loadKeys, CacheCallback callback) {
			super(ApplicationSession.getSession(), loadKeys);
			this.keys = keys;
			this.assetRefs = assetRefs;
			this.loadKeys = loadKeys;
			this.callback = callback;
		}

		@Override
		protected void actionFinished() {
			try {
				actionFinishedInternal();
			}
			finally {
				List<CacheLoadActionMulti> copy = null;
				synchronized (activeLoadActions) {
					activeLoadActions.remove(this);
					if (!waitingActions.isEmpty()) {
						copy = new ArrayList(waitingActions);
						waitingActions.clear();
					}
				}
				// Waiting actions are handled outside the lock because they may add themselves to
				// activeLoadActions and start loading.
				if (copy != null) {
					for (CacheLoadActionMulti action : copy) {
						handleWaitingAction(action);
					}
				}
			}
		}

		private void actionFinishedInternal() {
			ActionState state = getState();
			if (state != ActionState.COMPLETED) {
				callCacheLoadException(keys, callback, lastException());
				return;
			}
			AssetCacheKey[] loadedKeys = uniqueKeys;
			AssetRef[] loadedAssets = getResultAssetRefs();
			// n starts at the count of slots already filled, so an overflowing batch stops caching
			// at maxSize yet still returns every loaded ref to the caller.
			int n = keys.length - loadKeys.length;
			for (int i = 0, cursor = 0; i < loadedKeys.length; i++) {
				AssetRef assetRef = loadedAssets[i];
				if (assetRef == null) {
					// deleted or inaccessible
					remove(loadedKeys[i]);
				}
				else {
					logger.info("add to cache: " + assetRef);
					synchronized (cache) {
						assetRef = assetRef.ensureRegistered(ClientAssetCache.this, true);
						if (n++ < maxSize) {
							cache.put(new DBAssetCacheKey(loadedKeys[i]), assetRef);
						}
					}
				}
				// since uniqueKeys.length is <= assetRefs.length there will always be a slot where to place 'assetRef'
				for (; assetRefs[cursor] != null; cursor++) ;
				assetRefs[cursor++] = assetRef;
			}
			callAssetsAvailable(keys, callback, assetRefs);
		}

		public boolean delegate(CacheLoadActionMulti action) {
			// Loads from different sessions may target different databases, so they are never
			// shared.
			if (appSession != action.appSession) {
				return false;
			}
			loadKeysCheck:
			for (int i = 0; i < action.loadKeys.length; i++) {
				AssetCacheKey key1 = action.loadKeys[i];
				for (AssetCacheKey key2 : keys) {
					if (key1.equals(key2)) {
						continue loadKeysCheck;
					}
				}
				return false;
			}
			waitingActions.add(action);
			return true;
		}

		private void handleWaitingAction(CacheLoadActionMulti otherAction) {
			try {
				AssetCacheKey[] keys = otherAction.keys;
				AssetRef[] assetRefs = otherAction.assetRefs;
				CacheCallback callback = otherAction.callback;
				// Results of the finished load normally satisfy this from cache; otherwise the
				// waiting action loads on its own.
				if (getInternal(keys, assetRefs)) {
					// got them all
					if (callback != null) {
						callAssetsAvailable(keys, callback, filter(assetRefs));
					}
					return;
				}
				synchronized (activeLoadActions) {
					activeLoadActions.add(otherAction);
				}
				otherAction.startExecution();
			}
			catch (Throwable e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	private static AssetCacheKey[] missingKeys(AssetCacheKey[] keys, AssetRef[] assetRefs) {
		int nMissing = 0;
		for (AssetRef assetRef : assetRefs) {
			if (assetRef == null) {
				nMissing++;
			}
		}
		AssetCacheKey[] result = new AssetCacheKey[nMissing];
		for (int i = 0, j = 0; i < keys.length; i++) {
			if (assetRefs[i] == null) {
				result[j++] = keys[i];
			}
		}
		return result;
	}

	private void callCacheLoadException(final AssetCacheKey[] keys, final CacheCallback callback, final Throwable ex) {
		if (callback != null) {
			if (!isAwtApplication) {
				// no EDT when headless or in the web version
				callback.cacheLoadException(keys, ex);
			}
			else if (SwingUtilities.isEventDispatchThread()) {
				callback.cacheLoadException(keys, ex);
			}
			else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						callback.cacheLoadException(keys, ex);
					}
				});
			}
		}
	}

	private void callAssetsAvailable(final AssetCacheKey[] keys, final CacheCallback callback, final AssetRef[] assetRefs) {
		if (callback != null) {
			if (!isAwtApplication) {
				// no EDT when headless or in the web version
				callback.assetsAvailable(keys, assetRefs);
			}
			else if (SwingUtilities.isEventDispatchThread()) {
				callback.assetsAvailable(keys, assetRefs);
			}
			else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						callback.assetsAvailable(keys, assetRefs);
					}
				});
			}
		}
	}
	
	/**
	 * Filter asset according to asset permission.
	 * 
	 * @param assetRef
	 * @return either NULL or assetRef
	 */
	private AssetRef filter(AssetRef assetRef) {
		// Permission filtering applies only in multi-user mode.
		if (AppEnvironment.isMultiUser()) {
			return AssetPermissionManager.filter(assetRef);
		}
		return assetRef;
	}
	
	/**
	 * Filter asset according to asset permission.
	 * 
	 * @param assetRefs
	 * @return array with filtered assets in original order
	 */
	private AssetRef[] filter(AssetRef[] assetRefs) {
		if (AppEnvironment.isMultiUser()) {
			for (int i = 0; i < assetRefs.length; i++) {
				if (AssetPermissionManager.filter(assetRefs[i]) == null) {
					assetRefs[i] = null;
				}
			}
		}
		return assetRefs;
	}
	
	@Override
	public String toString() {
		return "AssetCache";
	}

	public AXml toDebugXml() {
		synchronized(cache) {
			AXml xml = AXml.createElement("asset-cache");
			xml.setAttr("entries", cache.size());
			xml.setAttr("size-limit", maxSize);
			for (Map.Entry<DBAssetCacheKey, AssetRef> entry : cache.entrySet()) {
				AXml entryXml = xml.appendNewChild("entry");
				entryXml.setAttr("key", entry.getKey());
				entryXml.setAttr("asset-ref", entry.getValue().toString());
			}
			return xml;
		}
	}

}
