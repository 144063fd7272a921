/*
 * Implements every AssetEventListener callback with an empty body, so a subclass overrides only
 * the events it cares about.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.asset.data.AssetRef;

public class AssetEventListenerAdapter implements AssetEventListener
{
	public AssetEventListenerAdapter()
	{
	}

	public void assetsAssigned(long[] assetIDs, int[] assetPartIDs)
	{
	}

	public void assetsChanged(AssetRef[] assets)
	{
	}

	public void assetsNew(AssetRef[] assets)
	{
	}
	
	public void assetsRemoved(AssetRef[] assets)
	{
	}

}
