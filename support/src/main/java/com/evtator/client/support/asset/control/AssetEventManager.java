package com.evtator.client.support.asset.control;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.data.PParty;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset event handler.
 */
public class AssetEventManager
{
	private static final Logger logger = Logger.getLogger(AssetEventManager.class.getName());

	public static final String TYPE_ASSET_CHANGED = "change-asset";

	public static final String TYPE_ASSET_DELETE = "delete";
	
	public static final String TYPE_ASSET_WF_TARGET_CHANGED = "wf-target-changed";

	public static final String TYPE_FORCE_ASSET_REFRESH = "forceAssetRefresh";

	/**
	 * Contains the ccns of assets we are interested in, keyed by their asset cache key.
	 */
	private final LinkedHashMap<AssetCacheKey, AssetCacheKey> ccnCache = new LinkedHashMap<AssetCacheKey, AssetCacheKey>(1024);

	/**
	 * Timestamp of last entry written to {@link #ccnCache}. Used to determine whether the cache should be cleared or not.
	 */
	private long lastCCNCacheEntryTS;

	/**
	 * Notification listeners.
	 */
	protected ThreadSafeListeners<AssetEventListener> listeners =
		new ThreadSafeListeners<AssetEventListener>(AssetEventListener.class.getSimpleName());

	/**
	 * Maximum number of entries in {@link #ccnCache}.
	 */
	private static final int CCN_CACHE_SIZE = 1000;


	//--------------------------------------------------------------------------------
	// Proxy to AbstractApplication.getSession()
	public ApplicationSession getSession()
	{
		return AbstractApplication.getInstance().getSession();
	}

	//--------------------------------------------------------------------------------
	void addListener(AssetEventListener l)
	{
		logger.finer("add AssetEventListener: " + l.getClass().getName() + " (" + l.hashCode() + ")");

		listeners.addListener(l);
	}

	//--------------------------------------------------------------------------------
	void removeListener(AssetEventListener l)
	{
		logger.finer("remove AssetEventListener: " + l.getClass().getName() + " (" + l.hashCode() + ")");

		listeners.removeListener(l);
	}

	//--------------------------------------------------------------------------------
	protected void iFireAssetsAssignedEvent(long[] assetIDs, int[] assetPartIDs)
	{
		for (AssetEventListener listener : listeners)
		{
			listener.assetsAssigned(assetIDs, assetPartIDs);
		}
	}

	//--------------------------------------------------------------------------------
	void fireAssetsChangedEvent(final AssetRef[] assetRefs)
	{
		try
		{
			// execute on EDT
			AbstractApplication.getInstance().invokeOnEDTNoWait(new Task<Void>()
			{
				public Void run() throws Exception
				{
					iFireAssetsChangedEvent(assetRefs);
					return null;
				}
			});
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "error in event notification", ex);
		}
	}

	//--------------------------------------------------------------------------------
	protected void iFireAssetsChangedEvent(AssetRef[] assetRefs)
	{
		long t1 = System.currentTimeMillis();

		for (AssetEventListener listener : listeners)
		{
			listener.assetsChanged(assetRefs);
		}

		long t2 = System.currentTimeMillis();
		if (t2-t1 > 1000)
		{
			final Level level = t2 - t1 < 2000 ? Level.INFO : Level.WARNING;
			logger.log(level, "#### assetsChanged notification took "
					+ (t2-t1) + "ms: #assets=" + assetRefs.length + ", #listeners=" + listeners.size());
		}
	}

	//--------------------------------------------------------------------------------
	protected void iFireAssetsRemovedEvent(AssetRef[] assetRefs)
	{
		for (AssetEventListener listener : listeners)
		{
			listener.assetsRemoved(assetRefs);
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * Handles an array of server events.
	 * @param events
	 */
	public void handleServerEvents(ServerEvent[] events)
	{
		final ArrayList<AssetRef> changedAssets = new ArrayList<AssetRef>();
		final ArrayList<Integer> changedCcns = new ArrayList<Integer>();
		final HashSet<AssetCacheKey> changedKeys = new HashSet<AssetCacheKey>();

		// deleted assets
		final HashSet<AssetRef> removedAssets = new HashSet<AssetRef>();

		// assets assigned to the current user
		final HashMap<Long, Integer> assignedAssets = new HashMap<Long, Integer>();
				
		HashSet<AssetCacheKey> assetKeys = new HashSet<AssetCacheKey>(events.length);

		try
		{
			logger.fine("handleServerEvents #events " + events.length);

			AssetRegistry assetRegistry = getSession().getAssetRegistry();

			for (int i = 0; i < events.length; i++)
			{
				ServerEvent serverEvent = events[i];
				final String eventMethod = serverEvent.getMethod();
				final boolean isForce = TYPE_FORCE_ASSET_REFRESH.equals(eventMethod);

				long id = serverEvent.getParamLong(0, -1);
				int currVersion = serverEvent.getParamInt(2, -1);
				// Param 2 (currversion) takes priority; param 1 (version) is the fallback.
				if (currVersion == -1)
				{
					currVersion = serverEvent.getParamInt(1, -1);
				}
				final int ccn = serverEvent.getCCN();

				// checks..
				if (id <= 0)
				{
					throw new IllegalArgumentException("illegal asset id: " + id);
				}
				// A forced refresh may carry no version, so it falls back to currversion 0 instead
				// of failing.
				if (currVersion == -1 && isForce) // not set for force refresh event
				{
					currVersion = 0;
				}
				if (currVersion == -1)
				{
					throw new IllegalArgumentException("neither version nor currversion set in asset event");
				}

				if (TYPE_ASSET_WF_TARGET_CHANGED.equals(eventMethod))
				{
					// Evaluate asset's workflow target.
					handleWorkflowTargetChangedEvent(id, serverEvent, assignedAssets);
				}
				else
				{
					final AssetRef assetRef = assetRegistry.getRegAsset(id, currVersion);

					if (TYPE_ASSET_CHANGED.equals(eventMethod) || isForce)
					{
						// A changed event is applied only when the server ccn is newer than the
						// local one, so late or duplicate events are ignored; a forced refresh
						// skips this check.
						if (assetRef != null && (assetRef.getAsset().getCcn() < ccn || isForce))
						{
							final AssetCacheKey key;
							// A currversion of zero or below marks a working or checked-out copy,
							// keyed by id and currversion with version 0; otherwise the key is id
							// and version.
							if (assetRef.getCurrversion() <= 0)
							{
								key = new AssetCacheKey(assetRef.getId(), 0, assetRef.getCurrversion());
							}
							else
							{
								key = new AssetCacheKey(assetRef.getId(), assetRef.getVersion());
							}
							// Several events in one batch for the same asset lead to a single
							// read; the first event's ccn is the one kept.
							if (changedKeys.add(key)) // omit doubles
							{
								if (logger.isLoggable(Level.FINE))
								{
									logger.fine("AssetChangedEvent: [" + id + ", c" + currVersion + "]");
								}

								changedAssets.add(assetRef);
								changedCcns.add(ccn);
							}
						}

						// Only events that carry a ccn add a key that will be cached; a ccn of -1
						// is treated as "remove only".
						if (ccn > 0)
						{
							if (currVersion <= 0)
							{
								assetKeys.add(new AssetCacheKey(id, 0, currVersion, ccn));
							}
							else
							{
								assetKeys.add(new AssetCacheKey(id, currVersion, -1, ccn));
							}
						}
					}
					else if (TYPE_ASSET_DELETE.equals(eventMethod))
					{
						// Unlike changes, a delete event with an equal ccn still counts, so a
						// removal is not lost when the ccn did not advance.
						if (assetRef != null && assetRef.getAsset().getCcn() <= ccn)
						{
							if (logger.isLoggable(Level.FINE))
							{
								logger.fine("AssetDeletedEvent: [" + id + ", c" + currVersion + "]");
							}

							removedAssets.add(assetRef);
						}

						// just make sure we drop correct ccn from ccn cache
						if (currVersion <= 0)
						{
							assetKeys.add(new AssetCacheKey(id, 0, currVersion, -1));
						}
						else
						{
							assetKeys.add(new AssetCacheKey(id, currVersion, -1, -1));
						}
					}
				}
			}

			// The cache is updated before the attributes are read, so lookups already see the new
			// ccns while the read is running.
			addOrRemoveInCCNCache(assetKeys);

			if (!changedAssets.isEmpty())
			{
				// The assets are read and updated on this thread; listeners are told only
				// afterwards, on the EDT.
				readAndUpdateChangedAssets(changedAssets, changedCcns);
			}

			if (!changedAssets.isEmpty() || !removedAssets.isEmpty() || !assignedAssets.isEmpty())
			{
				// asset manager events have to be fired on the EDT
				notifyListeners(changedAssets, removedAssets, assignedAssets);
			}
		}
		catch (Throwable th)
		{
			logger.log(Level.SEVERE, "Exception in asset event handler", th);
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * Adds the given <code>assetKeys</code> to {@link #ccnCache} if the <code>ccn</code> of such asset key is set (i.e. {@link
	 * AssetCacheKey#ccn} &gt; -1) and removes all ccn pairs from the cache existing in the given collection. Additionally drops all
	 * entries from the cache if no entry was written for more than 1 minute.
	 *
	 * @param  assetKeys  Never {@code null}.
	 */
	private void addOrRemoveInCCNCache(Set<AssetCacheKey> assetKeys)
	{
		if (assetKeys.isEmpty()) return;

		synchronized (ccnCache)
		{
			final long ts = System.currentTimeMillis();

			// If nothing was written for over 60 seconds, the cache is cleared completely instead
			// of removing single keys.
			if (lastCCNCacheEntryTS + 60000 < ts)
			{
				ccnCache.clear();
			}
			else
			{
				// remove pairs
				for (AssetCacheKey key : assetKeys)
				{
					ccnCache.remove(key);
				}
			}

			// check if we have enough space left for new entries
			int insertCount = 0;
			for (AssetCacheKey key : assetKeys)
			{
				if (key.ccn >= 0)
				{
					insertCount++;
				}
			}
			// Eviction makes room for the inserts. Example: size 950 with 80 inserts exceeds 1000,
			// so max(100, 80) = 100 of the oldest entries in insertion order are dropped, leaving
			// 850 + 80 = 930.
			if (ccnCache.size() + insertCount > CCN_CACHE_SIZE)
			{
				// When the inserts are at least as many as the current entries, clearing is
				// cheaper, and it avoids iterating past the end of the map.
				if (insertCount >= ccnCache.size())
				{
					ccnCache.clear();
				}
				else
				{
					Iterator<Map.Entry<AssetCacheKey, AssetCacheKey>> iter = ccnCache.entrySet().iterator();
					final int n = Math.max(100, insertCount);
					for (int i = 0; i < n; i++)
					{
						iter.next();
						iter.remove();
					}
				}
			}

			// add assets
			for (AssetCacheKey key : assetKeys)
			{
				if (key.ccn >= 0)
				{
					ccnCache.put(key, key);
				}
			}

			// Set even when nothing was inserted, so pure removals also keep the 60-second timeout
			// from expiring.
			lastCCNCacheEntryTS = ts;
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * Returns the object whose lock is hold while accessing the private member {@link #ccnCache}, which is needed to ensure a valid
	 * result of {@link #lookupCCN(int, int, int)}.
	 *
	 * @return  Returns lock object of {@link #ccnCache}. Never {@code null}.
	 */
	public Object getCCNCacheLockObject()
	{
		// Callers that lock on this object exclude the updates in addOrRemoveInCCNCache and
		// removeFromCCNCache.
		return ccnCache;
	}

	//--------------------------------------------------------------------------------
	/**
	 * Looks up the given asset parameters in the CCN cache.
	 *
	 * <p><em>Synchronization note: </em><code>synchronized (</code><em>the result of {@link #getCCNCacheLockObject()}</em><code>)
	 * {</code><em>code using this method</em><code>}</code><em> is required to ensure the returned {@link AssetCacheKey} is still
	 * valid.</em>
	 *
	 * @param   id            ID of asset.
	 * @param   version       Version of asset.
	 * @param   currversion   Current version of asset.
	 *
	 * @return  Returns {@link AssetCacheKey} for the given parameters if in cache or {@code null} otherwise.
	 */
	public AssetCacheKey lookupCCN(int id, int version, int currversion)
	{
		// The lookup is not synchronized itself; callers have to hold the lock object.
		return ccnCache.get(new AssetCacheKey(id, version, currversion));
	}

	//--------------------------------------------------------------------------------
	/**
	 * Looks up the given <code>assetKey</code> in the CCN cache. See {@link #lookupCCN(int, int, int)}.
	 *
	 * @param   assetKey  {@link AssetCacheKey} to lookup.
	 *
	 * @return  {@link AssetCacheKey} from CCN cache.
	 */
	public AssetCacheKey lookupCCN(AssetCacheKey assetKey)
	{
		return ccnCache.get(assetKey);
	}

	//--------------------------------------------------------------------------------
	/**
	 * Removes the given <code>keys</code> from {@link #ccnCache}.
	 *
	 * @param  keys  Collection of {@link AssetCacheKey}s to remove from cache.
	 */
	public void removeFromCCNCache(Collection<AssetCacheKey> keys)
	{
		synchronized (ccnCache)
		{
			for (AssetCacheKey key : keys)
			{
				ccnCache.remove(key);
			}
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * Notifies listeners about asset events. The listeners are called on the EDT in a {@link Task}.
	 *
	 * @param changedAssets
	 * @param removedAssets
	 * @param assignedAssets
	 */
	protected void notifyListeners(final List<AssetRef> changedAssets, final HashSet<AssetRef> removedAssets,
			final HashMap<Long, Integer> assignedAssets)
	{
		final Task<Void> task = new Task<Void>()
		{
			public Void run()
			{
				try
				{
					if (changedAssets.size() > 0)
					{
						final AssetRef[] assetRefs = changedAssets.toArray(new AssetRef[changedAssets.size()]);
						iFireAssetsChangedEvent(assetRefs);
					}
					if (removedAssets.size() > 0)
					{
						final AssetRef[] assetRefs = removedAssets.toArray(new AssetRef[removedAssets.size()]);
						iFireAssetsRemovedEvent(assetRefs);
					}
					if (assignedAssets.size() > 0)
					{
						final long[] assetIDs = new long[assignedAssets.size()];
						final int[] partIds = new int[assignedAssets.size()];
						final Iterator<Map.Entry<Long, Integer>> iter = assignedAssets.entrySet().iterator();
						int i = 0;
						while (iter.hasNext())
						{
							final Map.Entry<Long, Integer> entry = iter.next();
							assetIDs[i] = entry.getKey();
							partIds[i] = entry.getValue();
							i++;
						}
						iFireAssetsAssignedEvent(assetIDs, partIds);
					}
				}
				catch (Throwable th)
				{
					logger.log(Level.SEVERE, "Exception during asset event notification", th);
				}

				return null;
			}
		};

		// asset manager events have to be fired on the EDT
		AbstractApplication.getInstance().invokeOnEDTNoWait(task);
	}

	//--------------------------------------------------------------------------------
	/**
	 * Refreshes the given {@link AssetRef}s by reading their attributes from the server for the given <code>changedCcns</code>.
	 *
	 * @param  changedAssets  List of asset references to update. Never {@code null}.
	 * @param  changedCcns    List of read ccns. Never {@code null}.
	 */
	private void readAndUpdateChangedAssets(List<AssetRef> changedAssets, List<Integer> changedCcns) throws RMIClientCommandException
	{
		final AXml dataXml = AXml.createElement("data");
		final AXml assetsNd = dataXml.create("assets");

		for (int i = 0; i < changedAssets.size(); i++)
		{
			final AXml assetNd = AXml.createElement("asset");
			keyToXml(changedAssets.get(i).getAsset().getCacheKey(), assetNd);
			// The ccn from the event is sent along so the server can return attributes that are
			// cached for that state.
			assetNd.setAttr("ccn", changedCcns.get(i));

			// The ref id is the list index, used to match each result node to its AssetRef
			// whatever order the server returns them in.
			DXml.setRefId(assetNd, i);

			assetsNd.appendChild(assetNd);
		}

		RMIRequest request = new RMIRequest();
		request.setSlot("data", dataXml);
		request.expectResultSlots(new String[] { "data" });
		request = getSession().executeSyncRmiCommand("asset.read-attributes-cached", request, null).getRequest();

		for (AXml assetXml : request.getXmlSlot("data").findAll("assets.asset"))
		{
			final int refId = DXml.getRefId(assetXml, -1);
			Check.isTrue(refId >= 0, "refId is missing in result");

			// The node is detached from the response before it is handed to updateAsset.
			assetXml.remove();

			updateAsset(changedAssets.get(refId), assetXml);
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * Sets the given {@link AssetCacheKey}'s <code>id</code>, <code>currversion</code>, <code>version</code> & {@code ccn} to the
	 * given {@link AXml assetXml}.
	 *
	 * @param  key       {@link AssetCacheKey} to publish in XML. Never {@code null}.
	 * @param  assetXml  XML to fill. Never {@code null}.
	 */
	private static void keyToXml(AssetCacheKey key, AXml assetXml)
	{
		assetXml.setAttr("id", key.id);
		// A version of 0 means the key names a currversion; only one of the two attributes is
		// sent, the other is cleared.
		if (key.version == 0)
		{
			assetXml.setAttr("version", null);
			assetXml.setAttr("currversion", key.currversion);
		}
		else
		{
			assetXml.setAttr("version", key.version);
			assetXml.setAttr("currversion", null);
		}
		
		if (key.ccn > 0)
		{
			assetXml.setAttr("ccn", key.ccn);
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param  assetRef   Reference to update.
	 * @param  assetXml   Attribute XML to use for update.
	 */
	private void updateAsset(AssetRef assetRef, AXml assetXml)
	{
		assetRef.updateFromXml(assetXml);

		final Asset asset = assetRef.getAsset();
		// The data now matches the server, so the asset is not dirty; the ref id is removed so it
		// does not stay in the stored XML.
		asset.setDirty(false);
		DXml.setRefId(assetXml, null);

		// Update local asset info if asset is checked out by this user.
		if (asset.getCurrversion() == -2 && asset.getCheckedOutBy() == getSession().getUserID())
		{
			try
			{
				AssetApplicationManager.getInstance()
						.getAssetApplication(asset.getActualApplication())
						.addLocalAssetAttributes(getSession(), assetRef);
			}
			catch (Throwable th)
			{
				logger.log(Level.WARNING, "can't read local info file for asset " + assetRef, th);
			}
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * Adds the workflow target ID of the given <code>serverEvent</code> to <code>assignedAssets</code> if it is related to the current
	 * users party.
	 *
	 * @param assetID
	 * @param serverEvent
	 * @param assignedAssets
	 */
	private void handleWorkflowTargetChangedEvent(
			long assetID, ServerEvent serverEvent, Map<Long, Integer> assignedAssets)
	{
		final int wfTargetID = serverEvent.getParamInt(3, -1);
		final ApplicationSession appSession = getSession();

		handleWorkflowTargetChangedEvent(appSession, assetID, wfTargetID, assignedAssets);
	}

	//--------------------------------------------------------------------------------
	/**
	 * Checks whether the given <code>wfTargetID</code> is related to the current user and adds it to <code>workflowTargets</code> if
	 * this is the case.
	 *
	 * @param appSession
	 * @param affectedAssetID
	 * @param wfTargetID
	 * @param workflowTargets A map using the asset ID as key and the parties ID as value.
	 */
	protected void handleWorkflowTargetChangedEvent(
			final ApplicationSession appSession, final long affectedAssetID, int wfTargetID, Map<Long, Integer> workflowTargets)
	{
		logger.fine("WorkflowTargetChangedEvent: " + affectedAssetID);

		// A negative target means the event parameter was missing, so it is ignored.
		if (wfTargetID < 0)
		{
			return;
		}

		// Determine based on current user whether asset affects ourself.

		final PParty pParty = appSession.getPParty();
		if (pParty != null && pParty.isRelated(wfTargetID))
		{
			// A later event for the same asset replaces the earlier target in the map.
			workflowTargets.put(Long.valueOf(affectedAssetID), wfTargetID);

			logger.info("WorkflowTargetChangedEvent ---> asset " + affectedAssetID
					+ " is assigned to me (wfTarget=" + wfTargetID + ")");
		}
	}
}
