package com.evtator.support.util.tdd.aggregate.asset;

/**
 * The assets of a container.
 */
public interface AssetRepository {
}
