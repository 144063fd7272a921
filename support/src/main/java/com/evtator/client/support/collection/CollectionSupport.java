package com.evtator.client.support.collection;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection support.
 *
 */
public final class CollectionSupport {

	/** The application ID for this support. */
	public static final String APPLICATION_ID = "collection";

	/**
	 * Returns <code>true</code> for collection assets.
	 *
	 * @param asset asset to check
	 * @return <code>true</code> if asset is a collection
	 */
	public static boolean isCollection(final AssetRef asset) {
		// Comparison is against the asset's actual application; a null application yields false
		// instead of throwing.
		return APPLICATION_ID.equals(asset.getAsset().getActualApplication());
	}

	/**
	 * Returns <code>true</code> for collection assets.
	 *
	 * @param asset asset to check
	 * @return <code>true</code> if asset is a collection
	 */
	public static boolean isCollection(final Asset asset) {
		return APPLICATION_ID.equals(asset.getActualApplication());
	}

	/**
	 * Sorts child assets of assetRef.
	 *
	 * @param collectionAssetRef the collection asset
	 * @param childAssets child assets of collection asset
	 * @param ascending in which order
	 */
	public static void sortCollectionMembers(final AssetRef collectionAssetRef, final List<AssetRef> childAssets, final boolean ascending) {
		// The comparator reads sort values from the collection's target relations, so members not
		// related to it get Integer.MAX_VALUE and sort to the end when ascending.
		Collections.sort(childAssets, new CollectionComparator(collectionAssetRef, ascending, childAssets.size()));
	}

	/**
	 * Sorts child assets of assetRef.
	 *
	 * @param collectionAssetRef the collection asset
	 * @param childAssets child assets of collection asset
	 * @param ascending in which order
	 */
	public static void sortCollectionMembers(final AssetRef collectionAssetRef, final AssetRef[] childAssets, final boolean ascending) {
		Arrays.sort(childAssets, new CollectionComparator(collectionAssetRef, ascending, childAssets.length));
	}

	/**
	 * Comparator implementation.
	 */
	private static final class CollectionComparator implements Comparator<AssetRef> {
		private final Map<Long, Integer> sortingMap;
		private final boolean ascending;

		CollectionComparator(final AssetRef collectionAssetRef, final boolean ascending, final int childAssetsCount) {
			this.sortingMap = new HashMap<Long, Integer>(childAssetsCount);
			// Relations with sorting -1 carry no position and are omitted, giving those children
			// the default MAX_VALUE.
			for (final ChildAssetRel childRel : collectionAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.TARGET)) {
				final int sorting = childRel.getSorting();
				if (sorting != -1) {
					this.sortingMap.put(childRel.getChildAsset(), sorting);
				}
			}
			this.ascending = ascending;
		}

		@Override
		public int compare(AssetRef a1, AssetRef a2) {
			final Integer s1 = getSorting(a1);
			final Integer s2 = getSorting(a2);
			// Subtraction can overflow when MAX_VALUE meets a negative sort value, flipping the
			// sign of the result.
			final int result = s1.intValue() - s2.intValue();
			return this.ascending ? result : -result;
		}

		private final Integer getSorting(AssetRef a) {
			Integer result = this.sortingMap.get(a.getId());
			return result != null ? result.intValue() : Integer.MAX_VALUE;
		}
	}

}
