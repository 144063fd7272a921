package com.evtator.client.support.asset.data;

import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset cache implemented as Hashtable, one instance per database.
 * Optimized for quick lookups of current asset versions, less optimal for lookup of other versions.
 */
public final class AssetRegistry {
	private static final Logger logger = Logger.getLogger(AssetRegistry.class.getName());

	/** maps asset id to RegistryEntry */
	private Hashtable<Long, RegistryEntry> assetRegistry;
	private int count = 0;

	private static Hashtable<String, AssetRegistry> instances = new Hashtable<String, AssetRegistry>();

	private String dbName = null;

	/**
	 * @param dbName the database name
	 */
	public AssetRegistry(String dbName) {
		this.dbName = dbName;
		assetRegistry = new Hashtable<Long, RegistryEntry>();
		logger.info("AssetRegistry created: db=" + dbName);
	}

	/**
	 * @param asset the asset
	 * @return the AssetRegistry instance for given asset's database connection
	 */
	public static AssetRegistry getInstance(Asset asset) {
		return getInstance(asset.getDBName());
	}

	/**
	 * @param dbName the database name
	 * @return the AssetRegistry instance for given database connection
	 */
	public static synchronized AssetRegistry getInstance(String dbName) {
		AssetRegistry instance = instances.get(dbName);
		if (instance == null) {
			instance = new AssetRegistry(dbName);
			instances.put(dbName, instance);
		}
		return instance;
	}

	/**
	 * @return the number of Asset instances in registry
	 */
	public int getAssetCount() {
		return count;
	}

	/**
	 * @return the dbName
	 */
	public String getDBName() {
		return dbName;
	}

	/**
	 * @param owner the owner object that uses the AssetRef
	 * @param assetRef the AssetRef to add to registry
	 */
	private void registryAdd(AssetOwner owner, AssetRef assetRef) {
		// Accepts 0 (current version) and -2 (checked out); -1 and other negatives are rejected.
		// Any positive currversion passes and is stored as a history entry.
		int currVersion = assetRef.getAsset().getCurrversion();
		// -2 marks a checked out version
		if (currVersion < 0 && currVersion != -2)
			throw new IllegalArgumentException("Can't register asset without current version: "
					+ assetRef.getAsset().xml().cloneMutableFlat());
		if (assetRef.getAsset().getVersion() < 1)
			throw new IllegalArgumentException("Can't register asset without version: "
					+ assetRef.getAsset().xml().cloneMutableFlat());
		logger.finer("AssetRegistry - add:" + assetRef);

		// Registered assets carry no ref id; register and updateRegisteredAsset clear it again on
		// every path that returns the registered instance.
		assetRef.getAsset().setRefId(null);
		Long id = assetRef.getAsset().getIdO();
		// Creates the per-id entry on first use, so an id gets a map slot as soon as any version
		// of it is added.
		RegistryEntry registryEntry = getEntry(id, true);
		registryEntry.add(owner, assetRef);
		// Counts AssetEntry instances, not owners; unregister decrements only when the last owner
		// of a version is gone, so the two stay paired.
		count++;
	}

	/**
	 * Registers the given AssetRef, unless another instance is already registered with the same version as given Asset.
	 * In that case an update on the registered copy with data from given asset is performed if doUpdate is true and the
	 * given AssetRef has a higher ccn. The given AssetRef becomes detached from the registry and garbage collected if
	 * doUpdate is false.
	 * In any case: if a registry entry is found, its asset is returned (there should be only one asset desc for id & version).
	 * If not found in registry, the given assetRef is added and returned.
	 * @param owner the owner object registers the asset
	 * @param assetRef the AssetRef to register
	 * @param doUpdate whether to update the registered copy with data from given AssetRef
	 * @param allowMulti if owner may already be registered (may be false if this should be detected)
	 * @return the registered AssetRef
	 */
	public synchronized AssetRef register(AssetOwner owner, AssetRef assetRef, boolean doUpdate, boolean allowMulti) {
		// Checked before the null check on assetRef, so a null assetRef fails here with a
		// NullPointerException rather than the notNull message.
		Check.isEqual(dbName, assetRef.getDBName(), "register called on wrong AssetRegistry", new Object[0]);
		Check.notNull(assetRef, "no assetRef given in register", new Object[0]);
		Check.notNull(owner, "no owner given in register of asset {0}", new Object[] {assetRef});
		Check.isTrue(assetRef.getAsset().isTransactional(), "register called with non-transactional asset", new Object[0]);
		if (assetRef.xml().getParentNode() != null) {
			logger.log(Level.WARNING, "Registering asset with non-orphan asset node: " + assetRef
					+ ", parent=" + assetRef.xml().getParentNode().cloneMutableFlat(), new IllegalStateException(
					"Non-orphan asset node"));
		}
		// Lookup is by id and version, not instance identity: a different AssetRef for the same id
		// and version finds the existing entry.
		AssetEntry assetEntry = getAssetEntry(assetRef);
		if (assetEntry == null) {
			// first occurrence of asset id
			cleanupAsset(assetRef);
			registryAdd(owner, assetRef);
			return assetRef;
		}
		// An owner is listed at most once per version; a repeated register by the same owner adds
		// nothing and only warns when allowMulti is false.
		if (!assetEntry.owners.contains(owner)) {
			assetEntry.owners.add(owner);
		} else if (!allowMulti) {
			logger.warning("owner is already registered for assetRef " + assetRef + ": " + owner);
		}
		if (assetEntry.assetRef == assetRef) {
			// same instance is asset desc for id and version
		}
		else if (doUpdate) {
			// replace/update previously registered instance.
			if (assetRef.getCcn() <= assetEntry.assetRef.getCcn()) {
				return assetEntry.assetRef;
			}
			cleanupAsset(assetRef);
			// The registered AssetRef instance stays the same object for all owners; only its
			// asset content is swapped for a deep copy, so later changes to the caller's asset do
			// not leak in.
			Asset asset = assetRef.getAsset().cloneDeep();
			assetEntry.assetRef.setAsset(asset); // replace content of existing assetDesc
		}
		else {
			// leave previously registered instance and let given assetRef become garbage
		}
		assetEntry.assetRef.getAsset().setRefId(null);
		return assetEntry.assetRef;
	}

	/**
	 * Updates the registered instance (using ccn numbers).
	 *
	 * @param assetRef the AssetRef to augment a registered AssetRef instance with
	 * @return the registered AssetRef, or null if no previous registration was found or if given assetRef
	 *         has lower ccn than registered assetRef (nothing updated)
	 */
	public synchronized AssetRef updateRegisteredAsset(AssetRef assetRef) {
		Check.isEqual(dbName, assetRef.getDBName(), "updateRegisteredAsset called on wrong AssetRegistry", new Object[0]);
		Check.notNull(assetRef, "no assetRef given in updateRegisteredAsset", new Object[0]);
		Check.isTrue(assetRef.getAsset().isTransactional(), "updateRegisteredAsset called with non-transactional asset", new Object[0]);
		if (assetRef.xml().getParentNode() != null) {
			logger.log(Level.WARNING, "Registering asset with non-orphan asset node: " + assetRef
					+ ": parent=" + assetRef.xml().getParentNode().cloneMutableFlat(), new IllegalStateException(
					"Non-orphan asset node"));
		}
		AssetEntry assetEntry = getAssetEntry(assetRef);
		// Unlike register, this never adds a new entry; unknown id and version yields null.
		if (assetEntry == null) {
			return null;
		}
		if (assetEntry.assetRef == assetRef) {
			// same instance is asset desc for id and version
		}
		else {
			// a registered current version is not updated from a non-current version
			if (assetEntry.assetRef.getCurrversion() == 0 && assetRef.getCurrversion() != 0) {
				return null;
			}

			// Equal ccn is treated as stale here too, so a caller gets null for "nothing updated"
			// even when the data matches.
			if (assetRef.getCcn() <= assetEntry.assetRef.getCcn()) {
				return null;
			}
			cleanupAsset(assetRef);
			Asset asset = assetRef.getAsset().cloneDeep();
			assetEntry.assetRef.setAsset(asset); // replace content of existing assetDesc
		}
		assetEntry.assetRef.getAsset().setRefId(null);
		return assetEntry.assetRef;
	}

	/**
	 * Remove transient attributes from the given AssetRef, keeping its dirty flag
	 * @param assetRef
	 */
	private void cleanupAsset(AssetRef assetRef) {
		// clearTransientFields may reset the dirty flag, so it is saved and restored around the
		// call.
		boolean wasDirty = assetRef.getAsset().isDirty();
		assetRef.clearTransientFields();
		assetRef.getAsset().setDirty(wasDirty);
	}

	/**
	 * @param assetRef the given AssetRef
	 * @return the AssetEntry that is registered for given AssetRef (but not necessarily the given AssetRef instance)
	 */
	private AssetEntry getAssetEntry(AssetRef assetRef) {
		return getAssetEntry(assetRef.getAsset());
	}

	/**
	 * @param asset the Asset
	 * @return the AssetEntry that is registered for given Asset (but not necessarily the registered AssetRef instance)
	 */
	private AssetEntry getAssetEntry(Asset asset) {
		int currVersion = asset.getCurrversion();
		// -1 means no currversion, so the lookup falls back to the plain version number; 0 and -2
		// are passed through as markers to RegistryEntry.get.
		if (currVersion == -1) {
			currVersion = asset.getVersion();
		}
		return getAssetEntry(asset.getId(), currVersion);
	}

	/**
	 * @param id the asset ID
	 * @param currVersion the current version or the version of the checked out asset
	 * @return the AssetEntry for given asset ID and version (currentversion or version if currversion is negative)
	 */
	private AssetEntry getAssetEntry(long id, int currVersion) {
		RegistryEntry registryEntry = getEntry(id, false);
		if (registryEntry == null)
			return null;
		return registryEntry.get(currVersion);
	}

	/**
	 * @param id the asset ID
	 * @param create whether to create a new RegistryEntry if none exists for the asset ID
	 * @return the RegistryEntry for given asset ID or null if not exists and create is false
	 */
	private RegistryEntry getEntry(Long id, boolean create) {
		RegistryEntry registryEntry = assetRegistry.get(id);
		if (registryEntry == null && create) {
			registryEntry = new RegistryEntry(id);
			assetRegistry.put(id, registryEntry);
		}
		return registryEntry;
	}

	/**
	 * Removes the given AssetRef instance from registry if registered for given version.
	 * Logs warning otherwise.
	 * Registry should not be used any longer by the owners of this assetRef.
	 * @param owner the owner registers the asset
	 * @param assetRef the AssetRef to unregister
	 * @param allowMulti if unregistration to allow w/o warning if owner was not registered
	 */
	public synchronized void unregister(AssetOwner owner, AssetRef assetRef, boolean allowMulti) {
		logger.finer("AssetRegistry - remove:" + assetRef);

		// Only the id is looked up here; the version is matched inside RegistryEntry.remove by
		// currversion.
		Long id = assetRef.getAsset().getIdO();
		RegistryEntry registryEntry = getEntry(id, false);
		if (registryEntry == null) {
			if (!allowMulti)
				logger.warning("trying to unregister assetRef " + assetRef + ", which is not in registry");
			return;
		}
		// True only when the last owner of that version was removed; the empty per-id entry is
		// then dropped so the map does not keep dead ids.
		if (registryEntry.remove(owner, assetRef, allowMulti)) {
			count--;
			if (registryEntry.isEmpty())
				assetRegistry.remove(id);
		}
	}

	/**
	 * Removes given AssetRef instance from registry ignoring registered owners.
	 * @param assetRef the AssetRef to unregister
	 */
	public synchronized void forceUnregister(AssetRef assetRef) {
		logger.finer("AssetRegistry - remove:" + assetRef);

		Long id = assetRef.getAsset().getIdO();
		RegistryEntry registryEntry = getEntry(id, false);
		if (registryEntry == null) {
			logger.warning("trying to unregister assetRef " + assetRef + ", which is not in registry");
			return;
		}
		// Drops the version entry even if owners remain, so those owners then hold an unregistered
		// AssetRef.
		if (registryEntry.forceRemove(assetRef)) {
			count--;
			if (registryEntry.isEmpty())
				assetRegistry.remove(id);
		}
	}

	/**
	 * @param owner the owner uses the AssetRef
	 * @param assetRef the AssetRef to check
	 * @return whether given AssetRef is registered by the given owner
	 */
	public synchronized boolean isRegistered(AssetOwner owner, AssetRef assetRef) {
		AssetEntry assetEntry = getAssetEntry(assetRef);
		if (assetEntry == null)
			return false;
		return assetEntry.owners.contains(owner);
	}

	/**
	 * @param assetRef the AssetRef to check
	 * @return whether given AssetRef is a temporary AssetRef that is not registered
	 */
	public synchronized boolean isTempAssetRef(AssetRef assetRef) {
		return !isRegistered(assetRef);
	}

	/**
	 * @param assetRef the given AssetRef instance
	 * @return whether the given assetRef instance is registered in this registry
	 */
	synchronized boolean isRegistered(AssetRef assetRef) {
		// Negative ids are never in the registry, so they are reported unregistered without a
		// lookup.
		if (assetRef.getAsset().getId() < 0L)
			return false;
		AssetEntry entry = getAssetEntry(assetRef);
		// Identity check: an equal but distinct AssetRef for the same id and version is not
		// registered.
		return entry != null && entry.assetRef == assetRef;
	}

	/**
	 * @param asset
	 * @return if the specific asset instance is registered
	 */
	private synchronized boolean isRegisteredI(Asset asset) {
		if (asset.getId() < 0L)
			return false;

		AssetEntry entry = getAssetEntry(asset);
		return entry != null && entry.assetRef.getAsset() == asset;
	}

	/**
	 * @param asset
	 * @return whether the given asset instance is the registered Asset instance for asset ID and version
	 */
	public static boolean isRegistered(Asset asset) {
		return getInstance(asset.getDBName()).isRegisteredI(asset);
	}

	/**
	 * Removes all AssetRefs for owner.
	 * @param owner
	 */
	private synchronized void _unregisterAllAssetsOf(AssetOwner owner) {
		// Collects first and unregisters afterwards, because unregister changes the map and its
		// entries while getAssetsOf is iterating them.
		List<AssetRef> assetRefs = getAssetsOf(owner);
		for (AssetRef assetRef : assetRefs) {
			unregister(owner, assetRef, false);
		}
	}

	/**
	 * Copy taken under the class lock so new registries created by getInstance during the loop
	 * cannot disturb iteration.
	 */
	private static synchronized Collection<AssetRegistry> getAllRegistriesCopy() {
		return new ArrayList<AssetRegistry>(instances.values());
	}

	/**
	 * Removes all AssetRefs of the given owner for all asset registries.
	 * @param owner
	 */
	public static void unregisterAllAssetsOf(AssetOwner owner) {
		// get copy for concurrent modification
		for (AssetRegistry registry : getAllRegistriesCopy()) {
			// Each registry locks itself; no two registry locks are held at once.
			registry._unregisterAllAssetsOf(owner);
		}
	}

	/**
	 * @param owner
	 * @return all AssetRefs of the given owner in this registry
	 */
	private List<AssetRef> getAssetsOf(AssetOwner owner) {
		List<AssetRef> result = new ArrayList<AssetRef>(100);
		for (RegistryEntry entry : assetRegistry.values()) {
			if (entry.currentVersion != null && entry.currentVersion.owners.contains(owner)) {
				result.add(entry.currentVersion.assetRef);
			}
			if (entry.historyVersions != null) {
				for (AssetEntry ae : entry.historyVersions) {
					if (ae.owners.contains(owner)) {
						result.add(ae.assetRef);
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param id of asset
	 * @param currVersion of asset
	 * @return local copy of asset (= live data) or null, if asset is not registered.
	 */
	public synchronized AssetRef getRegAsset(long id, int currVersion) {
		RegistryEntry registryEntry = getEntry(id, false);
		if (registryEntry == null) {
			return null;
		}
		AssetEntry assetEntry = registryEntry.get(currVersion);
		if (assetEntry == null) {
			return null;
		}
		return assetEntry.assetRef;
	}

	/**
	 * @param asset
	 * @return local copy of asset (= live data) or null, if asset is not registered.
	 */
	public AssetRef getRegAsset(Asset asset) {
		int currVersion = asset.getCurrversion();
		if (currVersion == -1) {
			currVersion = asset.getVersion();
		}
		return getRegAsset(asset.getId(), currVersion);
	}

	/**
	 * @param assetRef
	 * @return local copy of asset (= live data) or null, if asset is not registered.
	 */
	public AssetRef getRegAsset(AssetRef assetRef) {
		Asset asset = assetRef.getAsset();
		int currVersion = asset.getCurrversion();
		if (currVersion == -1) {
			currVersion = asset.getVersion();
		}
		return getRegAsset(asset.getId(), currVersion);
	}

	public AssetRef getRegAsset(AssetCacheKey assetKey) {
		// A positive version wins; otherwise the currversion marker (0 or -2) is used, matching
		// the codes RegistryEntry.get understands.
		int currVersion = (assetKey.version > 0) ? assetKey.version : assetKey.currversion;
		return getRegAsset(assetKey.id, currVersion);
	}

	/**
	 * Return the current version of the asset with the ID id.
	 * @param assetId
	 * @return assetRef
	 */
	public AssetRef getCurrentVersion(long assetId) {
		return getRegAsset(assetId, 0);
	}

	/**
	 * Return the checked out version of the asset with the ID id.
	 * @param assetId
	 * @return assetRef
	 */
	public AssetRef getCheckedoutVersion(long assetId) {
		return getRegAsset(assetId, -2);
	}

	@Override
	public String toString() {
		return toXml().toStringPretty();
	}

	/**
	 * @return the registered assets as xml tree
	 */
	public synchronized AXml toXml() {
		AXml rootNd = AXml.createElement("asset-registry");
		rootNd.put("@entries", assetRegistry.size());
		List<RegistryEntry> sortedEntries = new ArrayList<RegistryEntry>(assetRegistry.values());
		Collections.sort(sortedEntries, new RegistryEntryComparator());
		for (int i = 0; i < sortedEntries.size(); ++i) {
			RegistryEntry entry = sortedEntries.get(i);
			entry.addAssetsXml(rootNd);
		}
		return rootNd;
	}

	/**
	 * Orders registry entries by asset ID.
	 */
	private static class RegistryEntryComparator implements Comparator<RegistryEntry> {

		@Override
		public int compare(RegistryEntry e1, RegistryEntry e2) {
			// Explicit comparison instead of subtracting longs, which could overflow for ids far
			// apart.
			return (e1.id < e2.id) ? -1 : ((e1.id == e2.id) ? 0 : 1);
		}

	}

	/**
	 * @param assetRefs the assetRefs to dump
	 * @return the debugging info for given assetRefs
	 */
	public synchronized AXml debugEntries(AssetRef[] assetRefs) {
		AXml rootNd = AXml.createElement("asset-registry");
		rootNd.put("@entries", assetRegistry.size());
		for (int i = 0; i < assetRefs.length; ++i) {
			AssetEntry assetEntry = getAssetEntry(assetRefs[i]);
			if (assetEntry == null)
				continue;
			rootNd.appendChild(toAssetXml(assetEntry));
		}
		return rootNd;
	}

	/**
	 * Creates the xml representation of the given AssetEntry.
	 *
	 * @param assetEntry the AssetEntry
	 * @return the xml representation of the given AssetEntry
	 */
	private static AXml toAssetXml(AssetEntry assetEntry) {
		Asset asset = assetEntry.assetRef.getAsset();
		AXml assetNd = AXml.createElement("entry");
		assetNd.put("@asset", asset.toString());
		assetNd.put("@ownercount", assetEntry.owners.size());
		assetNd.put("@owners", assetEntry.owners);
		return assetNd;
	}

	/**
	 * Entry instances mapped to Asset instances
	 */
	private final static class AssetEntry {
		/** Reference to asset and/or links to its fragments */
		AssetRef assetRef;

		/** Owners of this Asset instance */
		List<AssetOwner> owners;

		/**
		 * Constructs an AssetEntry instance for given assetRef and its owner.
		 *
		 * @param owner the AssetOwner to register the assetRef
		 * @param assetRef the registered AssetRef
		 */
		AssetEntry(AssetOwner owner, AssetRef assetRef) {
			owners = new ArrayList<AssetOwner>(2);
			this.assetRef = assetRef;
			owners.add(owner);
		}

		/**
		 * @return the current version
		 */
		int getCurrVersion() {
			return assetRef.getAsset().getCurrversion();
		}

		/**
		 * @return the asset version
		 */
		int getVersion() {
			return assetRef.getAsset().getVersion();
		}
	}

	// entries for one asset id: the current version and all other registered versions.
	private final static class RegistryEntry {
		private long id;

		private AssetEntry currentVersion;

		private ArrayList<AssetEntry> historyVersions = null;

		RegistryEntry(long id) {
			this.id = id;
		}

		void add(AssetOwner owner, AssetRef assetRef) {
			if (assetRef.getAsset().getId() != id)
				throw new IllegalStateException("internal error: wrong asset ID (" + id + " != "
						+ assetRef.getAsset().getId() + ")");

			AssetEntry assetEntry = new AssetEntry(owner, assetRef);
			// A second current version for the same id replaces the first entry without adjusting
			// count.
			if (assetRef.getAsset().getCurrversion() == 0)
				currentVersion = assetEntry;
			else {
				if (historyVersions == null)
					historyVersions = new ArrayList<AssetEntry>(5);
				historyVersions.add(assetEntry);
			}
		}

		boolean remove(AssetOwner owner, AssetRef assetRef, boolean allowMulti) {
			if (assetRef.getAsset().getId() != id)
				throw new IllegalStateException("internal error: wrong asset ID (" + id + " != "
						+ assetRef.getAsset().getId() + ")");

			AssetEntry assetEntry = null;
			if (assetRef.getAsset().getCurrversion() == 0) {
				assetEntry = currentVersion;
			} else if (historyVersions != null) {
				int currVersion = assetRef.getAsset().getCurrversion();
				for (int i = 0; i < historyVersions.size(); ++i) {
					AssetEntry historyEntry = historyVersions.get(i);
					// History entries are matched by currversion here, whereas get looks them up
					// by version number.
					if (historyEntry.getCurrVersion() != currVersion)
						continue;
					assetEntry = historyEntry;
					break;
				}
			}

			if (assetEntry == null)
				return false;

			if (!assetEntry.owners.remove(owner)) {
				if (!allowMulti)
					logger.warning("attempt to unregister assetRef " + assetRef + ", which is not registered for owner: " + owner);
				return false;
			}
			// Entry stays while other owners remain; false tells the caller not to decrement
			// count.
			if (!assetEntry.owners.isEmpty()) {
				return false;
			}

			if (assetRef.getAsset().getCurrversion() == 0)
				currentVersion = null;
			else {
				historyVersions.remove(assetEntry);
				// Reset to null so isEmpty, which tests for null, sees the id as unused.
				if (historyVersions.isEmpty())
					historyVersions = null;
			}
			return true;
		}

		/**
		 * Removes regardless of remaining owners.
		 * @param assetRef
		 * @return removal successful
		 */
		boolean forceRemove(AssetRef assetRef) {
			if (assetRef.getAsset().getId() != id)
				throw new IllegalStateException("internal error: wrong asset ID (" + id + " != "
						+ assetRef.getAsset().getId() + ")");

			AssetEntry assetEntry = null;
			if (assetRef.getAsset().getCurrversion() == 0) {
				assetEntry = currentVersion;
			} else if (historyVersions != null) {
				int currVersion = assetRef.getAsset().getCurrversion();
				for (int i = 0; i < historyVersions.size(); ++i) {
					AssetEntry historyEntry = historyVersions.get(i);
					if (historyEntry.getCurrVersion() != currVersion)
						continue;
					assetEntry = historyEntry;
					break;
				}
			}

			if (assetEntry == null)
				return false;

			if (assetRef.getAsset().getCurrversion() == 0)
				currentVersion = null;
			else {
				historyVersions.remove(assetEntry);
				if (historyVersions.isEmpty())
					historyVersions = null;
			}
			return true;
		}

		boolean isEmpty() {
			return currentVersion == null && historyVersions == null;
		}

		AssetEntry get(int currVersion) {
			if (currVersion == 0) {
				return currentVersion;
			} else if (currVersion == -2) {
				return getCheckedoutVersion();
			}
			// A positive number is a version: the current entry is returned when its version
			// matches, otherwise history is searched by version.
			if (currentVersion != null && currentVersion.getVersion() == currVersion)
				return currentVersion;
			else
				return getVersion(currVersion);
		}

		private AssetEntry getVersion(int version) {
			if (historyVersions != null) {
				for (int i = 0; i < historyVersions.size(); ++i) {
					AssetEntry historyEntry = historyVersions.get(i);
					if (historyEntry.getVersion() != version)
						continue;
					return historyEntry;
				}
			}
			return null;
		}

		private AssetEntry getCheckedoutVersion() {
			if (historyVersions != null) {
				for (int i = 0; i < historyVersions.size(); ++i) {
					AssetEntry historyEntry = historyVersions.get(i);
					if (historyEntry.getCurrVersion() != -2)
						continue;
					return historyEntry;
				}
			}
			return null;
		}

		/**
		 * Adds this AssetEntry's xml representation to given parent node.
		 *
		 * @param rootNd the parent node to receive entries
		 */
		void addAssetsXml(AXml rootNd) {
			if (currentVersion != null) {
				rootNd.appendChild(toAssetXml(currentVersion));
			}
			if (historyVersions != null) {
				Iterator<AssetEntry> iter = historyVersions.iterator();
				while (iter.hasNext()) {
					AssetEntry assetEntry = iter.next();
					rootNd.appendChild(toAssetXml(assetEntry));
				}
			}
		}
	}

	/**
	 * Updates the registered assets with the data of the given AssetRefs where these have a higher ccn.
	 *
	 * @param assetRefs collection of AssetRefs
	 * @return the collection of AssetRefs from asset registry that were updated
	 */
	public static Collection<AssetRef> updateAssetRegistryFromAssetRefs(Collection<AssetRef> assetRefs) {
		ArrayList<AssetRef> updatedAssets = new ArrayList<AssetRef>(assetRefs.size());
		for (AssetRef assetRef : assetRefs) {
			if (assetRef == null || assetRef.getAsset().getState() == AssetBase.AssetState.UNDEFINED || assetRef.getAsset().isDirty())
				continue;
			AssetRegistry registry = AssetRegistry.getInstance(assetRef.getAsset());
			AssetRef registeredAssetRef = registry.updateRegisteredAsset(assetRef);
			if (registeredAssetRef != null) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("updated asset from (temp)AssetRef: " + registeredAssetRef);
				}
				updatedAssets.add(registeredAssetRef);
			}
		}
		if (!updatedAssets.isEmpty()) {
			logger.info("updated " + updatedAssets.size() + " registered assets from (temp)AssetRefs");
		}
		return updatedAssets;
	}

}
