package com.evtator.client.support.asset.control;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.asset.data.AssetRef;

import java.util.EventListener;

/**
 * AssetManager listener.
 */
public interface AssetEventListener extends EventListener, AppService
{
	//--------------------------------------------------------------------------------
	/**
	 * The workflow target of several assets changed.
	 *
	 * @param assetIDs Asset IDs of the asset that were assigned
	 */
	public void assetsAssigned(long[] assetIDs, int[] assetPartIDs);

	//--------------------------------------------------------------------------------
	/**
	 * An array of Assets changed.
	 *
	 * @param assets Assets with changed doc
	 */
	public void assetsChanged(AssetRef[] assets);
	
	//--------------------------------------------------------------------------------
	/**
	 * An array of Assets newly created.
	 *
	 * @param assets Assets newly created
	 */
	public void assetsNew(AssetRef[] assets);
	
	//--------------------------------------------------------------------------------
	/**
	 * An array of Assets removed.
	 *
	 * @param assets Assets removed
	 */
	public void assetsRemoved(AssetRef[] assets);
}
