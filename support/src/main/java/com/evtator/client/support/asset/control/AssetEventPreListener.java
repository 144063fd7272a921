package com.evtator.client.support.asset.control;

import com.evtator.client.support.asset.data.AssetRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Takes another AssetEventListener, controls its notifications to decide which notifications
 * to call or not to call at all.
 */
public abstract class AssetEventPreListener implements AssetEventListener
{
	/**
	 * Describes what asset-event.
	 */
	public enum TypeOfInterest
	{
		/**
		 * change of asset.
		 */
		CHANGED
		{
			@Override
			void call(AssetEventListener listener, AssetRef[] assetRefs)
			{
				listener.assetsChanged(assetRefs);
			}
		},
		/**
		 * new asset, was created.
		 */
		NEW
		{
			@Override
			void call(AssetEventListener listener, AssetRef[] assetRefs)
			{
				listener.assetsNew(assetRefs);
			}
		},
		/**
		 * asset was removed.
		 */
		REMOVED
		{
			@Override
			void call(AssetEventListener listener, AssetRef[] assetRefs)
			{
				listener.assetsRemoved(assetRefs);
			}
		};
		
		abstract void call(AssetEventListener listener, AssetRef[] assetRefs);
	};
	
	private static class OrderedAssetRef implements Comparable<OrderedAssetRef>
	{
		final int orderOfInterest;
		final AssetRef assetRef;
		
		OrderedAssetRef(int orderOfInterest, AssetRef assetRef)
		{
			this.orderOfInterest = orderOfInterest;
			this.assetRef = assetRef;
		}

		@Override
		public int compareTo(OrderedAssetRef arg)
		{
			// Sorting is descending. Example: interests 0, 4 and MAX_VALUE sort as MAX_VALUE, 4,
			// 0. The subtraction cannot overflow because all values are at least 0 here.
			return arg.orderOfInterest - orderOfInterest;
		}
		
	}

	private final AssetEventListener listener;

	/**
	 * Constructor.
	 *
	 * @param listener The listener whose notification will be controled. 
	 */
	public AssetEventPreListener(AssetEventListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void assetsAssigned(long[] assetIDs, int[] assetPartIDs)
	{
		listener.assetsAssigned(assetIDs, assetPartIDs);
	}

	@Override
	public final void assetsChanged(AssetRef[] assets)
	{
		callListener(TypeOfInterest.CHANGED, assets);
	}

	@Override
	public final void assetsNew(AssetRef[] assets)
	{
		callListener(TypeOfInterest.NEW, assets);
	}
	
	@Override
	public final void assetsRemoved(AssetRef[] assets)
	{
		callListener(TypeOfInterest.REMOVED, assets);
	}
	
	private void callListener(TypeOfInterest typeOfInterest, AssetRef[] assets)
	{
		final List<OrderedAssetRef> preResult = new ArrayList<OrderedAssetRef>();
		
		boolean callListener = false;

		for (int ii = 0; ii < assets.length; ++ii)
		{
			// The interest is multiplied by 3 so the version bonus (+1 checked out, +2 other
			// nonzero currversion) ranks copies within one level without crossing into the next.
			// Example: interest 1 with currversion -2 gives 4.
			int interest = 3*getOrderOfInterestIn(assets[ii], typeOfInterest);
			if (interest >= 0)
			{
				callListener = true;
				
				if (assets[ii].getAsset().getCurrversion() == -2)
				{
					interest += 1;
				}
				else
				if (assets[ii].getAsset().getCurrversion() != 0)
				{
					interest += 2;
				}
			}
			else
			{
				// Uninteresting assets get MAX_VALUE, so the descending sort puts them first.
				interest = Integer.MAX_VALUE;
			}
			
			preResult.add(new OrderedAssetRef(interest, assets[ii]));
		}

		// The listener is called only if at least one asset has a non-negative interest; then all
		// assets are passed on, not just those.
		if (!callListener)
		{
			return;
		}
		
		Collections.sort(preResult);
	
		final AssetRef[] result = new AssetRef[preResult.size()];
		for (int ii = 0; ii < result.length; ++ii)
		{
			result[ii] = preResult.get(ii).assetRef;
		}
		
		typeOfInterest.call(listener, result);
	}
	
	/**
	 * Gets the order of interest of <tt>assetRef</tt> when <tt>typeOfInterest</tt> occurs.
	 * 
	 * The listener is only notified if at least one asset has a non-negative order of interest.
	 * The assets are passed in descending order of interest; assets with a negative order
	 * of interest come first.
	 *
	 * @param assetRef
	 * @param typeOfInterest
	 * 
	 * @return The order of interest.
	 */
	protected abstract int getOrderOfInterestIn(AssetRef assetRef, TypeOfInterest typeOfInterest);
	
	
	/**
	 * Selects the asset references with the given order of interest.
	 * 
	 * As a side effect the order of <tt>assetRefs</tt> is kept.
	 *  
	 * @param assetRefs
	 * @param typeOfInterestToFilterOut
	 * @param orderOfInterestToFilterOut
	 * 
	 * @return Part of <tt>assetRefs</tt> whose order of interest equals <tt>orderOfInterestToFilterOut</tt>
	 *         (any negative order matches a negative <tt>orderOfInterestToFilterOut</tt>).
	 */
	public final AssetRef[] filter(AssetRef[] assetRefs, TypeOfInterest typeOfInterestToFilterOut, int orderOfInterestToFilterOut)
	{
		final List<AssetRef> preResult = new ArrayList<AssetRef>();
		
		for (int ii = 0; ii < assetRefs.length; ++ii)
		{
			int interest = getOrderOfInterestIn(assetRefs[ii], typeOfInterestToFilterOut);

			// The && binds tighter than ||, so this reads: an exact match, or both values
			// negative.
			if (interest == orderOfInterestToFilterOut
			||	interest < 0 // any negative value matches a negative filter value
				 && orderOfInterestToFilterOut < 0 
			)
			{
				preResult.add(assetRefs[ii]);
			}
		}

		return preResult.toArray(new AssetRef[0]);
	}
}
