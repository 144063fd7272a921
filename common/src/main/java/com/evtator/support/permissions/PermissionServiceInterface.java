package com.evtator.support.permissions;

import com.evtator.model.corpus.impl.Asset;

/**
 * Checks the permissions of the current user on assets.
 */
public interface PermissionServiceInterface {

    /** Whether the user has all (or any) of the permissions on every one of the assets. */
    boolean checkPermissionsByAssetIds(PermissionCheckType type, Iterable<Long> assetIds,
            Iterable<String> permissionKeys);

    /**
     * The same check as checkPermissionsByAssetIds, taking Asset objects.
     */
    boolean checkPermissionsByLegacyAssets(PermissionCheckType type, Iterable<Asset> assets,
            Iterable<String> permissionKeys);
}
