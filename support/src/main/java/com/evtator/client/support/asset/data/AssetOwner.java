package com.evtator.client.support.asset.data;

/**
 * An asset owner can add or remove registrations for an asset or temp asset reference.
 */
public interface AssetOwner {

}
