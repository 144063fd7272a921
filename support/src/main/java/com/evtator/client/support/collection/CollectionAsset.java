package com.evtator.client.support.collection;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides content of corresponding collection asset.
 */
public class CollectionAsset implements Cloneable {

	/**
	 * The associated collection asset.
	 */
	private final AssetRef collectionAssetRef;

	/**
	 * Sorting criteria.
	 */
	private Boolean sortedAscending = Boolean.TRUE;

	/**
	 * Indicates that the collection is hierarchical (sub collection content is part of the asset content).
	 */
	private boolean hierarchical = true;

	/**
	 * Hide sub collections or not.
	 */
	private boolean hideSubCollections = true;

	/**
	 * Whether this instance is loaded.
	 */
	private boolean loaded;

	/**
	 * Whether this instance has at least one child collection.
	 */
	private boolean hasChildCollections;

	/**
	 * Child assets of this instance.
	 */
	private List<AssetRef> childAssets = new ArrayList<AssetRef>(100);

	/**
	 * CTR: Creates new instance of CollectionAsset.
	 *
	 * @param collectionAssetRef the associated collection asset.
	 */
	public CollectionAsset(AssetRef collectionAssetRef) {
		this.collectionAssetRef = collectionAssetRef;
	}

	/**
	 * Sorts this collection asset content.
	 *
	 * @param sorted whether sorted or not
	 * @param ascending in which order if sorted
	 **/
	public final void setSorted(final boolean sorted, final boolean ascending) {
		if (!sorted) {
			// A null value means unsorted; loadContent then keeps the order returned by the asset
			// load instead of relation order.
			this.sortedAscending = null;
		} else {
			this.sortedAscending = ascending;
		}
	}

	/**
	 * Whether this collection has been loaded.
	 *
	 * @return whether this collection has been loaded
	 * @see #loadContent(Action)
	 */
	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns status relating to sorting.
	 *
	 * @return true when sorted, false otherwise.
	 */
	public final boolean isSorted() {
		return sortedAscending != null;
	}

	/**
	 * Sets this collection as hierarchical/non-hierarchical (only affecting for this instance).
	 *
	 * @param hierarchical true hierarchical, false else
	 */
	public final void setHierarchical(final boolean hierarchical) {
		this.hierarchical = hierarchical;
	}

	/**
	 * Return status relating to hierarchy.
	 *
	 * @return true when hierarchical, false otherwise.
	 */
	public final boolean isHierarchical() {
		return hierarchical;
	}

	/**
	 * Sets this collection as sub collection hiding/sub collection not hiding (only affecting for this instance).
	 *
	 * @param hideSubCollections true hide sub collections, false show sub collections.
	 */
	public final void setHideSubCollections(final boolean hideSubCollections) {
		this.hideSubCollections = hideSubCollections;
	}

	/**
	 * Return status relating to sub collection hiding.
	 *
	 * @return true hide sub collections, false show sub collections.
	 */
	public final boolean isHideSubCollections() {
		return hideSubCollections;
	}

	/**
	 * Whether this collection has child collections.
	 *
	 * @return whether this collection has child collections
	 */
	public boolean hasChildCollections() {
		return hasChildCollections;
	}

	/**
	 * Returns the assigned collection asset.
	 *
	 * @return the assigned collection asset.
	 */
	public final AssetRef getAssetRef() {
		return this.collectionAssetRef;
	}

	/**
	 * Returns all child assets of this collection.
	 *
	 * @return all child assets of this collection
	 */
	public final List<AssetRef> getChildAssets() {
		return this.childAssets;
	}

	/**
	 * Returns size of this instance in terms of number of child assets
	 *
	 * @return number of child assets
	 * @see #getChildAssets()
	 */
	public int size() {
		return this.childAssets.size();
	}

	/**
	 * Loads collection content.
	 *
	 * @param action the issuing action, must not be null
	 */
	public void loadContent(final Action action) throws Exception {
		loadContent(action, false);
	}

	/**
	 * Reloads collection content.
	 *
	 * @param action the issuing action.
	 */
	public void reloadContent(final Action action) throws Exception {
		loadContent(action, true);
	}

	private void loadContent(final Action action, final boolean force) throws Exception {
		// A plain load is skipped once loaded; only reloadContent passes force and rebuilds the
		// child list.
		if (this.loaded && !force)
			return;

		// The cache is shared across all recursion levels, so an asset reached through several sub
		// collections is loaded and added only once.
		final Map<Long, AssetRef> assetCache = new HashMap<Long, AssetRef>();
		this.childAssets.clear();

		loadContent(action, Collections.singleton(this.collectionAssetRef), assetCache, this.childAssets);

		// Scans the final result, so with hideSubCollections set no collection is in the list and
		// this flag stays false.
		for (final AssetRef child : this.childAssets) {
			if (CollectionSupport.isCollection(child)) {
				this.hasChildCollections = true;
				break;
			}
		}

		this.loaded = true;
	}

	/**
	 * Loads the child assets of the given collections and, if hierarchical, of their sub collections.
	 *
	 * @param action the issuing action
	 * @param collectionAssetRefs collections whose children are loaded
	 * @param assetCache already loaded assets by id
	 * @param result receives the loaded child assets
	 * @throws Exception if loading fails
	 */
	private void loadContent(final Action action, final Collection<AssetRef> collectionAssetRefs, final Map<Long, AssetRef> assetCache,
			final Collection<AssetRef> result) throws Exception {

		// Removes duplicate child ids across the given collections, so each missing asset is
		// requested only once in the batch.
		final Set<Long> knownIds = new HashSet<Long>();

		final ArrayList<AssetCacheKey> keys = new ArrayList<AssetCacheKey>();
		for (final AssetRef collectionAssetRef : collectionAssetRefs) {
			for (final ChildAssetRel childRel : collectionAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.TARGET)) {
				final long childId = childRel.getChildAsset();
				// Children already in the cache were added at an earlier level and are skipped,
				// which also stops cycles between collections from recursing forever.
				if (!assetCache.containsKey(childId)) {
					if (knownIds.add(childId)) {
						keys.add(new AssetCacheKey(childId, 0, 0));
					}
				}
			}
		}

		// Ends the recursion when every child is already cached or no collection has children.
		if (keys.isEmpty())
			return;

		// Assets the user may not see are filtered out; null entries in the returned array are
		// skipped below.
		final AssetRef[] assets = AssetPermissionManager.filter(LoadAssetsAction.loadAssetsByKeys(action, keys));
		for (final AssetRef assetRef : assets) {
			if (assetRef != null) {
				assetCache.put(assetRef.getId(), assetRef);
			}
		}

		final LinkedList<AssetRef> subCollections = new LinkedList<AssetRef>();
		if (this.sortedAscending != null) {
			final ArrayList<AssetRef> listToSort = new ArrayList<AssetRef>(assets.length);
			final Map<Long, Integer> sortingMap = new HashMap<Long, Integer>(assets.length);

			// Holds the ids loaded at this level; each is removed at its first relation, so a
			// child appears only once and cached assets from earlier levels are not added again.
			for (final AssetRef collectionAssetRef : collectionAssetRefs) {
				for (final ChildAssetRel childRel : collectionAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.TARGET)) {
					final long childId = childRel.getChildAsset();
					if (knownIds.remove(childId)) {
						final AssetRef childAssetRef = assetCache.get(childId);
						if (childAssetRef != null) {
							listToSort.add(childAssetRef);
							final int sorting = childRel.getSorting();
							// A sorting of -1 is left out of the map, so the comparator puts such
							// children last in ascending order.
							if (sorting != -1) {
								sortingMap.put(childId, sorting);
							}
						}
					}
				}
				// Sorting runs per parent collection, so children stay grouped by parent in the
				// order the parents are listed.
				Collections.sort(listToSort, new CollectionComparator(sortingMap, sortedAscending.booleanValue()));

				addAll(listToSort, result);
				for (final AssetRef assetRef : listToSort) {
					if (CollectionSupport.isCollection(assetRef)) {
						subCollections.add(assetRef);
					}
				}

				// Both are cleared so the next parent starts with empty sort input.
				sortingMap.clear();
				listToSort.clear();
			}
		} else {
			addAll(assets, result);
			for (final AssetRef assetRef : assets) {
				if (assetRef != null && CollectionSupport.isCollection(assetRef)) {
					subCollections.add(assetRef);
				}
			}
		}

		// Sub collections are expanded one level at a time, giving breadth-first order: all
		// children of this level come before any grandchildren.
		if (this.hierarchical && !subCollections.isEmpty()) {
			loadContent(action, subCollections, assetCache, result);
		}
	}

	/**
	 * Adds all asset refs to the result.
	 *
	 * @param assetRefs assetRefs
	 * @param result result
	 */
	private void addAll(final Collection<AssetRef> assetRefs, final Collection<AssetRef> result) {
		// Collections are still recorded as sub collections by the caller even when hidden here,
		// so their content is loaded.
		if (!this.hideSubCollections) {
			result.addAll(assetRefs);
		} else {
			for (final AssetRef assetRef : assetRefs) {
				if (!CollectionSupport.isCollection(assetRef)) {
					result.add(assetRef);
				}
			}
		}
	}

	/**
	 * Adds all asset refs to the result.
	 *
	 * @param assetRefs assetRefs
	 * @param result result
	 */
	private void addAll(final AssetRef[] assetRefs, final Collection<AssetRef> result) {
		for (final AssetRef assetRef : assetRefs) {
			if (assetRef != null && !(this.hideSubCollections && CollectionSupport.isCollection(assetRef))) {
				result.add(assetRef);
			}
		}
	}

	/**
	 * Comparator implementation.
	 */
	private static final class CollectionComparator implements Comparator<AssetRef> {
		private final Map<Long, Integer> sortingMap;
		private final boolean ascending;

		CollectionComparator(Map<Long, Integer> sortingMap, boolean ascending) {
			this.sortingMap = sortingMap;
			this.ascending = ascending;
		}

		@Override
		public int compare(AssetRef a1, AssetRef a2) {
			Integer s1 = getSorting(a1);
			Integer s2 = getSorting(a2);
			// Plain subtraction; with a missing sort value of Integer.MAX_VALUE against a negative
			// value it overflows, e.g. MAX_VALUE - (-1) gives Integer.MIN_VALUE.
			final int result = s1.intValue() - s2.intValue();
			return ascending ? result : -result;
		}

		private final Integer getSorting(AssetRef a) {
			Integer result = this.sortingMap.get(a.getId());
			// Children without a sort value sort after all with one when ascending, before them
			// when descending.
			return result != null ? result.intValue() : Integer.MAX_VALUE;
		}
	}

	/**
	 * Creates a cloned instance of this.
	 *
	 * @return cloned instance
	 */
	@Override
	public CollectionAsset clone() {
		try {
			final CollectionAsset clone = (CollectionAsset) super.clone();
			// The child list is copied so changes to the clone's list do not affect this instance;
			// the asset refs themselves are shared.
			clone.childAssets = new ArrayList<AssetRef>(this.childAssets);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}

	@Override
	public String toString() {
		return this.collectionAssetRef.getDisplayName();
	}

	/**
	 * Returns whether a child asset with the given id exists.
	 *
	 * @param assetId id to search for
	 * @return <code>true</code> if id was found
	 */
	public boolean contains(final long assetId) {
		return AssetUtil.findById(this.childAssets, assetId) != null;
	}
}
