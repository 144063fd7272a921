/*
 * Decides, for the logged-in party, whether asset operations such as check-in, checkout,
 * versioning, deletion, export, planning, relations and archiving are allowed, and picks which
 * preview or thumbnail storage that party may see. Most grouped checks take one path: a public
 * getPermissionXXX wrapper calls a private permissionXXX method and logs the result at FINER. That
 * method turns down offline sessions and null or empty arrays, then requires every asset to pass
 * state tests and keyed checks. Each keyed check ends in a private hasAssetPermission that matches
 * party-role domain access against the asset. Apart from a fixed map of relation keys, no state is
 * held here; each call reads the current session, so results follow its online flag, database and
 * user.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.data.PParty;
import com.evtator.client.support.data.PPartyRole;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.permissions.PermissionCheckType;
import com.evtator.support.permissions.PermissionServiceInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enhances {@link PermissionManager} with the variable 'asset' or 'assetRef'.
 * <p>
 * You can get the permission with Permission key as paramter to check the permission with min. one asset <br>
 * hasAssetPermission(...)<br>
 * <br>
 * there are also grouped permission checks<br>
 * getPermissionXXX<br>
 * where XXX is a array of asset<br>
 * <p>
 * Grouped permission checks are logged via FINER log level for fast issue analysis.
 */
public final class AssetPermissionManager {

    /**
     * Shared by every check: grouped wrappers log their outcome at FINER and the central keyed
     * check logs denials at FINEST, each guarded by isLoggable so the message strings are only
     * built when that level is enabled.
     */
    private static final Logger logger = Logger.getLogger(AssetPermissionManager.class.getName());

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private AssetPermissionManager() {
    }

    /**
     * Looked up on every call instead of cached, so each check sees the application's session as
     * it is at that moment, including online state, database name, user id and party roles.
     */
    private static ApplicationSession getSession() {
        return AbstractApplication.getInstance().getSession();
    }

    /**
     * @param asset CS asset
     * @return true if the current party is related to an owner of the asset
     */
    private static boolean checkIsOwner(Asset asset) {
        // Ownership is judged against the party of the current session, not against the user id
        // used for checkout tests.
        ApplicationSession appSession = getSession();
        PParty pParty = appSession.getPParty();
        // Each "evtator:owner" feature holds a long value that is narrowed with an int cast to a
        // party id; the first id the session party is related to returns true, and an asset with
        // no owner features is never owned.
        for (AssetFeature feature : asset.struct().getAssetFeatureIter("evtator:owner")) {
            Integer party = (int) feature.getValueLong();
            if (pParty.isRelated(party)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new anonymous adapter on each call; it exposes the keyed checks of this class
     * through PermissionServiceInterface, taking either asset ids or already loaded assets plus a
     * list of permission keys.
     */
    public static PermissionServiceInterface getPermissionServiceInterface() {
        return new PermissionServiceInterface() {

            // Resolves ids to assets through the client asset cache and then delegates to
            // checkPermissionsByLegacyAssets, so both entry points apply the same rules.
            public boolean checkPermissionsByAssetIds(PermissionCheckType type,
                                                      Iterable<Long> assetIds,
                                                      Iterable<String> permissionKeys) {
                try {
                    // The order of the two guards matters: no asset ids gives false even when no
                    // keys are given, while ids with no keys give true without loading anything.
                    if (!IterableFj.exists(assetIds)) {
                        return false;
                    }
                    if (!IterableFj.exists(permissionKeys)) {
                        return true;
                    }
                    // Each id becomes an AssetCacheKey, collected into a list so the cache can be
                    // queried for all of them in one call.
                    Collection<AssetCacheKey> assetKeys = IterableFj.map(assetIds, new FunctionalJava.F<Long, AssetCacheKey>() {
                        @Override
                        public AssetCacheKey f(Long id) {
                            return new AssetCacheKey(id.longValue());
                        }
                    }).toList();
                    // getSync loads the refs synchronously and each is unwrapped to its Asset; the
                    // mapped iterable is consumed later by the per-asset loop.
                    Iterable<Asset> assets = IterableFj.map(ClientAssetCache.getInstance().getSync(assetKeys), new FunctionalJava.F<AssetRef, Asset>() {
                        @Override
                        public Asset f(AssetRef assetRef) {
                            return assetRef.getAsset();
                        }
                    });
                    return checkPermissionsByLegacyAssets(type, assets, permissionKeys);
                } catch (Exception e) {
                    // Any exception while building keys, loading from the cache or checking is
                    // logged at WARNING and turned into a denial, so callers only ever receive a
                    // boolean.
                    logger.log(Level.WARNING, "Failed to check permission:" + e, e);
                    return false;
                }
            }

            // Same guard order as the id-based variant: no assets means false, no keys means true;
            // otherwise every asset has to pass the keys under the given check type.
            public boolean checkPermissionsByLegacyAssets(PermissionCheckType type,
                                                          Iterable<Asset> assets,
                                                          Iterable<String> permissionKeys) {
                if (!IterableFj.exists(assets)) {
                    return false;
                }
                if (!IterableFj.exists(permissionKeys)) {
                    return true;
                }
                for (Asset asset : assets) {
                    // A null entry, for example an id the cache could not resolve, denies the
                    // whole set instead of being skipped.
                    if (asset == null) {
                        return false;
                    }
                    if (!hasAssetPermission(type, asset, permissionKeys)) {
                        return false;
                    }
                }
                return true;
            }

            // Combines keys for one asset. ANY returns true at the first granted key; ALL returns
            // false at the first missing key. Example with keys [a, b] where only b is granted:
            // ANY checks a (denied, continue), then b (granted) and returns true; ALL returns
            // false already at a.
            private boolean hasAssetPermission(PermissionCheckType type, Asset asset, Iterable<String> permissionKeys) {
                for (String permissionKey : permissionKeys) {
                    boolean hasPermission = AssetPermissionManager.hasAssetPermission(permissionKey, asset);
                    if (hasPermission && type == PermissionCheckType.ANY) {
                        return true;
                    }
                    if (!hasPermission && type == PermissionCheckType.ALL) {
                        return false;
                    }
                }
                // Reached only when no early exit fired: for ALL every key was granted, so true;
                // for ANY no key was granted, and for any other type the result is false too.
                return type == PermissionCheckType.ALL;
            }
        };
    }

    /**
     * Overloads for a single asset or ref; each reads the current session and disables workflow
     * target states unless the caller passes the flag.
     */
    public static boolean hasAssetPermission(String permissionKey, Asset asset) {
        return hasAssetPermission(getSession(), permissionKey, asset, false);
    }

    public static boolean hasAssetPermission(String permissionKey, AssetRef assetRef) {
        return hasAssetPermission(getSession(), permissionKey, assetRef.getAsset(), false);
    }

    public static boolean hasAssetPermission(String permissionKey,
                                             AssetRef assetRef,
                                             boolean allowWorkflowTargetState) {
        return hasAssetPermission(getSession(), permissionKey, assetRef.getAsset(), allowWorkflowTargetState);
    }

    /**
     * Array form: every ref must pass the key, checked in order with an early exit at the first
     * denial.
     */
    public static boolean hasAssetPermission(final String permissionKey,
                                             final AssetRef[] assetRefs,
                                             final boolean allowWorkflowTargetState) {
        return hasAssetPermission(getSession(), permissionKey, assetRefs, allowWorkflowTargetState);
    }

    private static boolean hasAssetPermission(final ApplicationSession appSession,
                                              final String permissionKey,
                                              final AssetRef[] assetRefs,
                                              final boolean allowWorkflowTargetState) {
        // An empty array has no ref to deny, so it yields true here; the grouped getPermissionXXX
        // methods do their own empty checks before reaching keyed checks.
        for (AssetRef assetRef : assetRefs) {
            if (!hasAssetPermission(appSession, permissionKey, assetRef.getAsset(), allowWorkflowTargetState)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Internal shortcut used by most grouped checks: one ref, workflow target states not
     * considered.
     */
    private static boolean hasAssetPermission(final ApplicationSession appSession,
                                              final String key,
                                              final AssetRef assetRef) {
        return hasAssetPermission(appSession, key, assetRef.getAsset(), false);
    }

    /**
     * Checks the permission key against the party roles whose domain access matches the asset.
     * Assets of another database only grant the checkout permission.
     *
     * @param appSession               the current session
     * @param key                      permission key to check
     * @param asset                    the asset to check
     * @param allowWorkflowTargetState if {@code true} then workflow target states are considered as well
     * @return true if the permission is granted
     */
    private static boolean hasAssetPermission(final ApplicationSession appSession,
                                              final String key,
                                              final Asset asset,
                                              final boolean allowWorkflowTargetState) {
        // Database comparison comes first, so for an asset from another database no role or domain
        // is consulted at all; "asset_checkout" is granted and every other key denied.
        if (!asset.getDBName().equals(appSession.getDatabaseName())) {
            return "asset_checkout".equals(key);
        }
        // The asset's domain access is read once and compared with each role's domain access
        // below.
        DomainAccess assetAccess = asset.getDomainAccess();
        // Party roles are taken from the application's current session; when there are none, the
        // loop is skipped and the key is denied.
        PPartyRole[] partyRoles = getSession().getPartyRoles();
        if (partyRoles != null) {
            // The workflow state is computed once per call and handed to every role, so a role
            // grants a key only for the asset's state (or target state, if allowed).
            int wfStateID = AssetUtil.getWorkflowState(asset);
            for (PPartyRole partyRole : partyRoles) {
                // A role counts only if its domain matches the asset's domain; the first matching
                // role that holds the key grants it, so roles are combined with OR.
                if (partyRole.getDomainAccess().getMatchDomain(assetAccess, false)) {
                    if (partyRole.getPRole().hasPermission(wfStateID, key, allowWorkflowTargetState)) {
                        return true;
                    }
                }
            }
        }
        // Only denials are logged, and only at FINEST, because this method runs many times per
        // grouped check.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("permission '" + key + "' " + asset + " = false");
        }
        return false;
    }

	/**
	 * Maps the database value of each relation type to the permission key that guards creating
	 * that relation; filled once in the static block and only read afterwards.
	 */
	private static final HashMap<String, String> REL_PERMISSIONS = new HashMap<String, String>();
	static {
		REL_PERMISSIONS.put(AssetTyping.AssetRelType.USER.getDBValue(), "asset_rel_user");
		REL_PERMISSIONS.put(AssetTyping.AssetRelType.ACTUAL.getDBValue(), "asset_rel_actual");
		REL_PERMISSIONS.put(AssetTyping.AssetRelType.TARGET.getDBValue(), "asset_rel_target");
		REL_PERMISSIONS.put(AssetTyping.AssetRelType.VARIANT.getDBValue(), "asset_rel_variant");
	}

    /**
     * Returns null for a relation type with no entry in the map; permissionAssetRel treats that
     * case separately.
     */
    private static String getRelPermissionKey(AssetTyping.AssetRelType relType) {
    	String key = relType.getDBValue();
    	return REL_PERMISSIONS.get(key);
    }

	/**
	 * Single-ref check-in entry: evaluates permissionCheckin and logs the ref with the result at
	 * FINER.
	 */
	public static boolean getPermissionCheckin(AssetRef asset) {
        boolean result = permissionCheckin(asset);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("permissionCheckin " + asset + " : " + result);
        }
        return result;
	}

	public static boolean getPermissionCheckin(AssetRef[] assets) {
		boolean result = permissionCheckin(assets);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("permissionCheckin " + Arrays.asList(assets) + " : " + result);
        }
        return result;
	}

	/**
	 * Grouped check-in: the session must be online, the array non-empty, and every ref must pass
	 * the single check in order.
	 */
	private static boolean permissionCheckin(final AssetRef[] assets) {
        ApplicationSession appSession = getSession();
        if (!appSession.isOnline()) {
            return false;
        }
        // A null or empty selection is never allowed, which keeps a menu action disabled when
        // nothing is selected.
        if (assets == null || assets.length == 0) {
            return false;
        }

        for (int i = 0; i < assets.length; i++) {
            if (!permissionCheckin(assets[i])) {
                return false;
            }
        }
        return true;
	}

	/**
     * Checks if the user has the permission to check in an asset properly.
     *
     * @param assetRef the asset to check the permission from
     * @return true if the user has the permission to checkin
     */
	private static boolean permissionCheckin(final AssetRef assetRef) {
        // The online test is repeated here because the single-ref version can be called directly
        // through getPermissionCheckin(AssetRef).
        ApplicationSession appSession = getSession();
        if (!appSession.isOnline()) {
            return false;
        }

        final Asset asset = assetRef.getAsset();
        final AssetBase.AssetState state = asset.getState();
        // Only an asset checked out (plain or as a version) by this very user can be checked in;
        // an asset checked out by someone else, or not checked out, fails regardless of permission
        // keys.
        if (   (state != AssetBase.AssetState.CHECKED_OUT && state != AssetBase.AssetState.CHECKED_OUT_VERSION)
            || asset.getCheckedOutBy() != appSession.getUserID())
        {
            return false;
        }

        // A checkout held in another database cannot be checked in from this one.
        if (!asset.getDBName().equals(appSession.getDatabaseName())) {
        	return false;
        }
        // The permission key is asked last, after the cheaper state tests have passed.
        if (!hasAssetPermission(appSession, "asset_checkin", assetRef)) {
            return false;
        }

        return true;
    }
	
	/**
	 * Each ref needs either "asset_version_all" or the narrower "asset_version_view"; the first
	 * ref holding neither denies the whole array. No online test is made here.
	 */
	public static boolean getPermissionShowVersions(AssetRef[] assets) {
        if (assets == null || assets.length == 0) {
            return false;
        }
        for (AssetRef assetRef : assets) {
            if (!hasAssetPermission("asset_version_all", assetRef)) {
				if (!hasAssetPermission("asset_version_view", assetRef)) {
					return false;
				}
            }
        }
        return true;
	}

	/**
	 * Every ref in the array must allow restore; the first failure stops the loop.
	 */
	public static boolean getPermissionRestoreVersion(final AssetRef[] assets) {
		if (assets == null || assets.length == 0) {
			return false;
		}
		for (int i = 0; i < assets.length; i++) {
			AssetRef assetRef = assets[i];
			if (!permissionRestoreVersion(assetRef)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Both the selected version and, when there is one, the current version of the asset must pass
	 * the restore checks.
	 */
	private static boolean permissionRestoreVersion(AssetRef assetRef) {
		if (!permissionRestoreVersionI(assetRef)) {
			return false;
		}
		// A positive current-version value marks the ref as a version; for such refs the current
		// version is looked up in the registry and must not be checked out by anyone.
		if (assetRef.getCurrversion() > 0) {
			AssetRef currAsset = AssetRegistry.getInstance(assetRef.getAsset()).getCurrentVersion(assetRef.getId());
			if (currAsset != null) {
				if (currAsset.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT || currAsset.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT_VERSION) {
					return false;
				}
				// If the registry has no current version for this id, only the selected ref's own
				// checks decide.
				if (!permissionRestoreVersionI(currAsset)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Restore needs "asset_version_all" or "asset_version_restore", full non-owner access (or
	 * ownership), and at least one of the asset's own edit permission keys when it declares any.
	 */
	private static boolean permissionRestoreVersionI(AssetRef assetRef) {
		if (   !hasAssetPermission("asset_version_all", assetRef)
            && !hasAssetPermission("asset_version_restore", assetRef)) {
			return false;
		}
		if (!hasNonOwnerAccess(assetRef.getAsset())) {
			return false;
		}
		if (!checkAssetEditPermissionKeys(assetRef.getAsset())) {
			return false;
		}
		return true;
	}

    /**
     * Logs the whole array and the result at FINER after evaluating the storage replacement check.
     */
    public static boolean getPermissionReplaceStorages(AssetRef[] assets) {
        boolean result = permissionReplaceStorages(assets);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("permissionReplaceStorages " + Arrays.asList(assets) + " : " + result);
        }
        return result;
    }

	/**
	 * Replacing storages requires online session, a non-empty selection, and for each ref: storage
	 * state ONLINE, the "asset_replace_storage" key and full non-owner access.
	 */
	private static boolean permissionReplaceStorages(AssetRef[] assets) {
        ApplicationSession appSession = getSession();
        if (!appSession.isOnline()) {
            return false;
        }
        if (assets == null || assets.length == 0) {
            return false;
        }

        for (AssetRef assetRef : assets) {
            // Any storage state other than ONLINE, archived or in transition, denies the
            // replacement for the whole selection.
            if (assetRef.getAsset().getStorageState() != AssetBase.AssetStorageState.ONLINE) {
				return false;
			}
            if (!hasAssetPermission(appSession, "asset_replace_storage", assetRef)) {
                return false;
            }
			if (!hasNonOwnerAccess(assetRef.getAsset())) {
				return false;
			}
        }
        return true;
	}

	public static boolean getPermissionDeletionStorages(AssetRef[] assets) {
		boolean result = permissionDeletionStorages(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionDeletionStorages " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	/**
	 * Same rules as storage replacement with the key "asset_deletion_storages", plus the asset's
	 * edit permission keys.
	 */
	private static boolean permissionDeletionStorages(AssetRef[] assets) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		if (assets == null || assets.length == 0) {
			return false;
		}

		for (AssetRef asset : assets) {
			if (asset.getAsset().getStorageState() != AssetBase.AssetStorageState.ONLINE) {
				return false;
			}
			if (!hasAssetPermission(appSession, "asset_deletion_storages", asset)) {
				return false;
			}
			if (!hasNonOwnerAccess(asset.getAsset())) {
				return false;
			}
			if (!checkAssetEditPermissionKeys(asset.getAsset())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Check-in of new assets without a selection: only the online flag and the session-wide
	 * "asset_checkin_new" permission decide, with no asset domain involved.
	 */
	public static boolean getPermissionCheckinNew() {
		boolean result = permissionCheckinNew();
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionCheckinNew : " + result);
		}
		return result;
	}

	private static boolean permissionCheckinNew() {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		return PermissionManager.getPermission(appSession, "asset_checkin_new");
	}

    public static boolean getPermissionCheckinNew(final AssetRef[] assets) {
        boolean result = permissionCheckinNew(assets);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("permissionCheckinNew " + Arrays.asList(assets) + " : " + result);
        }
        return result;
	}

	/**
	 * With a selection, each ref must be accepted by the asset application mapped to it and must
	 * hold "asset_checkin_new" for its own domain.
	 */
	private static boolean permissionCheckinNew(AssetRef[] assets) {
        ApplicationSession appSession = getSession();
        if (!appSession.isOnline()) {
            return false;
        }
        if (assets == null || assets.length == 0) {
            return false;
        }

        for (int i = 0; i < assets.length; i++) {
            AssetRef assetRef = assets[i];
            // The application is mapped per ref, so a selection mixing asset types can be denied
            // by any one of their applications.
            if (!getAssetApplication(appSession, assetRef).hasPermission(assetRef)) {
                return false;
            }
            if (!hasAssetPermission(appSession, "asset_checkin_new", assetRef)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overloads default to no asset application (mapped from each asset later) and to not
     * accessing archived assets.
     */
    public static boolean getPermissionCheckout(AssetRef[] assets) {
        return getPermissionCheckout(assets, null);
    }

    /**
     * Passing an application forces that application for every ref instead of mapping one per
     * asset.
     */
    public static boolean getPermissionCheckout(AssetRef[] assets, AssetApplication assetApplication) {
        return getPermissionCheckout(assets, assetApplication, false);
    }

    public static boolean getPermissionCheckout(AssetRef[] assets,
                                                AssetApplication assetApplication,
                                                boolean accessArchivedAssets) {
        boolean result = permissionCheckout(assets, assetApplication, accessArchivedAssets);
        if (logger.isLoggable(Level.FINER)) {
        	logger.finer("permissionCheckout " + Arrays.asList(assets) + " : " + result);
        }
        return result;
    }

    /**
     * Single-ref overloads with the same defaults as the array forms.
     */
    public static boolean getPermissionCheckout(AssetRef asset) {
        return getPermissionCheckout(asset, null);
    }

    public static boolean getPermissionCheckout(AssetRef asset, AssetApplication assetApplication) {
        return getPermissionCheckout(asset, assetApplication, false);
    }

    public static boolean getPermissionCheckout(AssetRef asset,
                                                AssetApplication assetApplication,
                                                boolean accessArchivedAssets) {
        boolean result = permissionCheckout(asset, assetApplication, accessArchivedAssets);
        if (logger.isLoggable(Level.FINER)) {
        	logger.finer("permissionCheckout " + asset + " : " + result);
        }
        return result;
    }

    /**
     * Array form of checkout: non-empty selection, and every ref must pass the single-ref check
     * with the same application and archive flag.
     */
    private static boolean permissionCheckout(AssetRef[] assets,
                                              AssetApplication assetApplication,
                                              boolean accessArchivedAssets) {
        if (assets == null || assets.length == 0) {
            return false;
        }
        for (AssetRef assetRef : assets) {
            if (!permissionCheckout(assetRef, assetApplication, accessArchivedAssets)) {
                return false;
            }
        }
        return true;
    }

	/**
     * Checks if the AssetRef has permission to be checked out.
     * If the session is offline or the asset belongs to another database, the asset must not be AVAILABLE and the
     * asset application has to allow an offline checkout.
     * Otherwise the asset and, if it is a version, its current version are checked.
     *
     * @param assetRef             the asset that is checked
     * @param assetApplication     the AssetApplication to check with, or null to map it from the asset
     * @param accessArchivedAssets if true the storage state of the asset is not checked
     * @return true if the current user is allowed to check out the AssetRef, otherwise false
     */
    private static boolean permissionCheckout(AssetRef assetRef,
                                              AssetApplication assetApplication,
                                              boolean accessArchivedAssets) {
        // The session is read here because the online test decides between the offline branch and
        // the full checkout checks.
        ApplicationSession appSession = getSession();
        Asset asset = assetRef.getAsset();
        final AssetBase.AssetState state = asset.getState();
        // Offline sessions and refs from another database take the offline branch, which checks
        // neither permission keys nor domain access, only state and the application.
        if (!appSession.isOnline() || !appSession.getDatabaseName().equals(assetRef.getDBName())) {
            // offline check out permission
            if (state == AssetBase.AssetState.AVAILABLE) {
                return false; // cross checkout not possible when not checked out in own database
            }
            // When no application was passed, one is mapped from the session and this ref.
            if (assetApplication == null) {
                assetApplication = getAssetApplication(appSession, assetRef);
            }
            // The application decides whether this asset may be checked out offline; a denial
            // there ends the check.
            if (!assetApplication.isOfflineCheckoutPossible(asset)) {
                return false;
            }
        } else {
            // Online and in the own database, the full checkout rules run on the selected ref
            // first.
            if (!permissionCheckoutI(assetRef, assetApplication, accessArchivedAssets)) {
                return false;
            }
            // A positive current-version value marks a version: its current version must not be
            // checked out, must pass the same checkout rules, and must carry a version checkout
            // key.
            if (asset.getCurrversion() > 0) {
                final AssetRef currAsset = AssetRegistry.getInstance(asset).getCurrentVersion(asset.getId());
                if (currAsset != null) {
                    if (currAsset.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT || currAsset.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT_VERSION) {
                        return false;
                    }
                    if (!permissionCheckoutI(currAsset, assetApplication, accessArchivedAssets)) {
                        return false;
                    }
                    // Either "asset_version_all" or "asset_version_checkout" on the current
                    // version is enough; lacking both denies checking out the old version.
                    if (!hasAssetPermission("asset_version_all", currAsset)
                        && !hasAssetPermission("asset_version_checkout", currAsset)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks if the AssetRef has permission to be checked out in this database.
     *
     * @param assetRef             the asset that is checked
     * @param assetApplication     the AssetApplication to check with, or null to map it from the asset
     * @param accessArchivedAssets if true the storage state of the asset is not checked
     * @return true if the current user is allowed to check out the AssetRef, otherwise false
     */
    private static boolean permissionCheckoutI(AssetRef assetRef,
                                               AssetApplication assetApplication,
                                               boolean accessArchivedAssets) {
        ApplicationSession appSession = getSession();
        Asset asset = assetRef.getAsset();
        // An asset this user already has checked out passes at once, before storage, deletion and
        // permission tests, so a user can always re-open their own checkout.
        if (asset.isCheckedout() && asset.getCheckedOutBy() == appSession.getUserID()) {
            return true;
        }

        AssetBase.AssetState state = asset.getState();

		// The storage test is skipped when archived assets may be accessed; otherwise any storage
		// state other than ONLINE denies the checkout. After it, a deletion state other than NONE
		// or LOCKED denies it too.
		if (!accessArchivedAssets) {
			if (asset.getStorageState() != AssetBase.AssetStorageState.ONLINE) {
				return false;
			}
		}
		// check delete
		if (   asset.getDeletion() != AssetBase.AssetDeletionState.NONE
			&& asset.getDeletion() != AssetBase.AssetDeletionState.LOCKED)
		{
			return false;
		}

		// CHECK_OUT_DISABLED blocks checkout for everybody, including users that hold the key.
		if (state == AssetBase.AssetState.CHECK_OUT_DISABLED) {
            return false;
        }
        // A checkout by another user blocks only when the asset belongs to this database; the
        // three conditions must all hold to deny.
        if (   (state == AssetBase.AssetState.CHECKED_OUT || state == AssetBase.AssetState.CHECKED_OUT_VERSION)
            && asset.getCheckedOutBy() != appSession.getUserID()
			&& asset.getDBName().equals(appSession.getDatabaseName())) {
            return false;
        }
        // Checkout needs full non-owner access or ownership, the stricter of the two non-owner
        // tests in this class.
        if (!hasNonOwnerAccess(asset)) {
            return false;
        }
        // The application is mapped lazily, only once the cheaper state tests have passed.
        if (assetApplication == null) {
            assetApplication = getAssetApplication(appSession, assetRef);
        }
        // The application's checkout permission is asked for a writable checkout (false); the
        // read-only check below passes true.
        if (!assetApplication.hasPermissionCheckout(assetRef, false)) {
            return false;
        }
        // Edit permission keys declared on the asset come last: if it lists any, the user needs at
        // least one of them.
        if (!checkAssetEditPermissionKeys(asset)) {
            return false;
        }
        return true;
    }

	/**
	 * Single-ref abort entry; logs the ref and result at FINER.
	 */
	public static boolean getPermissionCheckoutAbort(AssetRef asset) {
        boolean result = permissionCheckoutAbort(asset);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("permissionCheckoutAbort " + asset + " : " + result);
        }
        return result;
	}

    public static boolean getPermissionCheckoutAbort(AssetRef[] assets) {
        boolean result = permissionCheckoutAbort(assets);
        if (logger.isLoggable(Level.FINER)) {
        	logger.finer("permissionCheckoutAbort " + Arrays.asList(assets) + " : " + result);
        }
        return result;
    }

	/**
	 * Grouped abort: online, non-empty, and every ref must pass the single-ref abort check.
	 */
	private static boolean permissionCheckoutAbort(AssetRef[] assets) {
        ApplicationSession appSession = getSession();
        if (!appSession.isOnline()) {
            return false;
        }
        if (assets == null || assets.length == 0) {
            return false;
        }

        for (int i = 0; i < assets.length; i++) {
            if (!permissionCheckoutAbort(assets[i])) {
                return false;
            }
        }
        return true;
	}

	private static boolean permissionCheckoutAbort(AssetRef assetRef) {
        ApplicationSession appSession = getSession();
        if (!appSession.isOnline()) {
            return false;
        }

        Asset asset = assetRef.getAsset();
        AssetBase.AssetState state = asset.getState();
        // Only checkouts of this database can be aborted here.
        if (!asset.getDBName().equals(appSession.getDatabaseName())) {
            return false;
        }
        // An asset that is not checked out, plainly or as a version, has nothing to abort.
        if (state != AssetBase.AssetState.CHECKED_OUT && state != AssetBase.AssetState.CHECKED_OUT_VERSION) {
            return false;
        }
        // Aborting one's own checkout needs "asset_checkout_abort"; aborting another user's
        // checkout needs the separate key "asset_checkout_abort_foreign".
        if (asset.getCheckedOutBy() == appSession.getUserID())
        {
            if (!hasAssetPermission(appSession, "asset_checkout_abort", assetRef)) {
				return false;
			}
        } else if (!hasAssetPermission(appSession, "asset_checkout_abort_foreign", assetRef)) {
			return false;
        }

        return true;
	}

	/**
	 * Overload that lets each ref map its own asset application.
	 */
	public static boolean getPermissionCheckoutReadonly(AssetRef[] assets) {
        return getPermissionCheckoutReadonly(assets, null);
    }

    public static boolean getPermissionCheckoutReadonly(AssetRef[] assets, AssetApplication application) {
        boolean result = permissionCheckoutReadonly(assets, application);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("permissionCheckoutReadonly " + Arrays.asList(assets) + " : " + result);
        }
        return result;
    }

    /**
     * Grouped read-only checkout: online, non-empty, each ref passing the single-ref read-only
     * check.
     */
    private static boolean permissionCheckoutReadonly(AssetRef[] assets, AssetApplication assetApplication) {
        ApplicationSession appSession = getSession();
        if (!appSession.isOnline()) {
            return false;
        }
        if (assets == null || assets.length == 0) {
            return false;
        }

        for (int i = 0; i < assets.length; i++) {
            if (!permissionCheckoutReadonly(assets[i], assetApplication)) {
                return false;
            }
        }
        return true;
    }

    private static boolean permissionCheckoutReadonly(AssetRef assetRef, AssetApplication assetApplication) {
        ApplicationSession appSession = getSession();
        Asset asset = assetRef.getAsset();
        // Read-only checkout is limited to assets of this database; no permission key is checked
        // here, the application decides instead.
        if (!asset.getDBName().equals(appSession.getDatabaseName())) {
            return false;
        }
        // The same deletion rule as writable checkout: only NONE or LOCKED deletion states are
        // accepted.
        if (asset.getDeletion() != AssetBase.AssetDeletionState.NONE
            && asset.getDeletion() != AssetBase.AssetDeletionState.LOCKED)
        {
            return false;
        }
        // Read-only access suffices here: any non-owner access other than NONE, or ownership.
        if (!hasNonOwnerAccessReadOnly(asset)) {
            return false;
        }
        if (assetApplication == null) {
            assetApplication = getAssetApplication(appSession, assetRef);
        }
        // The application is asked with the read-only flag set.
        if (!assetApplication.hasPermissionCheckout(assetRef, true)) {
            return false;
        }

        return true;
    }

	/**
	 * Logs the selection, the result and not the version flag; the flag only changes the required
	 * permission key.
	 */
	public static boolean getPermissionEditAttributes(AssetRef[] assets, boolean createNewVersion) {
		boolean result = permissionEditAttributes(assets, createNewVersion);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionEditAttributes " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	/**
	 * Editing attributes requires online session and non-empty selection; every ref must pass all
	 * tests below.
	 */
	private static boolean permissionEditAttributes(AssetRef[] assets, boolean createNewVersion) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		if (assets == null || assets.length == 0) {
			return false;
		}

		for (int i = 0; i < assets.length; i++) {
			Asset asset = assets[i].getAsset();
			final AssetBase.AssetState state = asset.getState();
			// Only AVAILABLE assets qualify, so checked-out assets of any user are excluded.
			if (state != AssetBase.AssetState.AVAILABLE) {
				return false;
			}
			// A current-version value other than zero marks a version, and versions cannot be
			// edited.
			if (asset.getCurrversion() != 0) {
				return false;
			}
			final AssetBase.AssetStorageState storageState = asset.getStorageState();
			// Assets in any archiving or rearchiving transition, marked or running, are locked for
			// editing; other storage states pass this test.
			if (   storageState == AssetBase.AssetStorageState.MARKED_ARCHIVING
				|| storageState == AssetBase.AssetStorageState.ARCHIVING
				|| storageState == AssetBase.AssetStorageState.MARKED_REARCHIVING
				|| storageState == AssetBase.AssetStorageState.REARCHIVING)
			{
				return false;
			}
			// Deletion must be NONE or LOCKED, as for checkout.
			AssetBase.AssetDeletionState deleteState = asset.getDeletion();
			if (   deleteState != AssetBase.AssetDeletionState.NONE
				&& deleteState != AssetBase.AssetDeletionState.LOCKED)
			{
				return false;
			}
			// With createNewVersion the key is "asset_edit_attributes"; without it, the separate
			// key "asset_edit_attributes_no_version".
			String permissionKey = createNewVersion
				? "asset_edit_attributes" : "asset_edit_attributes_no_version";
			if (!hasAssetPermission(appSession, permissionKey, assets[i])) {
				return false;
			}
			// Full non-owner access (or ownership) and the asset's own edit permission keys are
			// both required.
			if (!hasNonOwnerAccess(asset)) {
				return false;
			}
			if (!checkAssetEditPermissionKeys(asset)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * The four deletion operations differ only in the permission key they pass to the shared
	 * deletion check, so the array is logged twice at FINER, once here and once there.
	 */
	public static boolean getPermissionDeletionMark(AssetRef[] assets) {
		boolean result = permissionDeletionMark(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionDeletionMark " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	private static boolean permissionDeletionMark(AssetRef[] assets) {
		return getPermissionDeletion(assets, "asset_deletion_mark");
	}

	public static boolean getPermissionDeletionUnmark(AssetRef[] assets) {
		boolean result = permissionDeletionUnmark(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionDeletionUnmark " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	private static boolean permissionDeletionUnmark(AssetRef[] assets) {
		return getPermissionDeletion(assets, "asset_deletion_unmark");
	}

	public static boolean getPermissionDeletionPhysical(AssetRef[] assets) {
		boolean result = permissionDeletionPhysical(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionDeletionPhysical " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	private static boolean permissionDeletionPhysical(AssetRef[] assets) {
		return getPermissionDeletion(assets, "asset_deletion_phys");
	}

	public static boolean getPermissionDeletionPropose(AssetRef[] assets) {
		boolean result = permissionDeletionPropose(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionDeletionPropose " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	private static boolean permissionDeletionPropose(AssetRef[] assets) {
		return getPermissionDeletion(assets, "asset_deletion_propose");
	}

	/**
	 * Public entry for deletion with any key; also reached from the four named deletion wrappers.
	 */
	public static boolean getPermissionDeletion(AssetRef[] assets, String permissionKey) {
		boolean result = permissionDeletion(assets, permissionKey);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionDeletion " + Arrays.asList(assets) + " " + "'" + permissionKey + "'"+ " : " + result);
		}
		return result;
	}

	/**
	 * Deletion requires online session, non-empty selection and, per ref, the given key plus full
	 * non-owner access and edit permission keys.
	 */
	private static boolean permissionDeletion(AssetRef[] assets, String permissionKey) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		if (assets == null || assets.length == 0) {
			return false;
		}

		for (AssetRef asset : assets) {
			// Unlike checkout, a LOCKED deletion state denies all deletion actions, including
			// marking, unmarking and proposing.
			if (asset.getAsset().getDeletion() == AssetBase.AssetDeletionState.LOCKED) {
				return false;
			}
			if (!hasAssetPermission(appSession, permissionKey, asset)) {
				return false;
			}
			if (!hasNonOwnerAccess(asset.getAsset())) {
				return false;
			}
			if (!checkAssetEditPermissionKeys(asset.getAsset())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the asset's "evtator:asset.edit-permission-key" feature values; a null or empty list
	 * imposes no extra rule.
	 */
	private static boolean checkAssetEditPermissionKeys(Asset asset) {
        List<Object> featureValues = AssetUtil.getFeatureValues(asset, "evtator:asset.edit-permission-key");
        // When values exist, any one granted session-wide permission among them is enough.
        // Example: values ["a", "b"] with only "b" granted returns true at "b"; with neither
        // granted the result is false.
        if (featureValues != null && featureValues.size() > 0) {
			for (Object v : featureValues) {
				// Each value is cast to String and checked as a global permission, not against the
				// asset's domain.
				if (PermissionManager.getPermission((String)v)) {
					return true;
				}
			}
			return false;	// the user does not have a permission in the list of permissions
    	}
		return true;
	}

    /**
     * Logs the selection and its parent with the result at FINER.
     */
    public static boolean getPermissionDetach(AssetRef parentAsset, AssetRef[] assets) {
		boolean result = permissionDetach(parentAsset, assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionDetach " + Arrays.asList(assets) + ", parent=" + parentAsset + " : " + result);
		}
		return result;
    }

    /**
     * Detaching requires online session, a parent, and a non-empty selection; each child is
     * checked in order.
     */
    private static boolean permissionDetach(AssetRef parentAsset, AssetRef[] assets) {
        ApplicationSession appSession = getSession();
        if (!appSession.isOnline()) {
            return false;
        }
        if (parentAsset == null || assets == null || assets.length == 0) {
            return false;
        }

        for (int i = 0; i < assets.length; i++) {
            // detach versions not possible
            if (assets[i].getAsset().getCurrversion() != 0) {
				return false;
	        }
            // detach of checked out asset from its checked out container not possible
            DefaultAssetManager assetManager = getAssetManager();
            // Without an asset manager the checkout relation cannot be checked, so detaching is
            // denied.
            if (assetManager == null) {
            	return false;
            }
            // A child checked out inside this checked-out parent cannot be detached from it.
            if (assetManager.isCheckedoutInside(parentAsset, assets[i])) {
                return false;
            }
            // The key is asked on each child, not on the parent.
            if (!hasAssetPermission(appSession, "asset_rel_actual", assets[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean getPermissionDetachFromBook(AssetRef bookAsset, AssetRef[] assets) {
		boolean result = permissionDetachFromBook(bookAsset, assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionDetachFromBook " + Arrays.asList(assets) + ", parent=" + bookAsset + " : " + result);
		}
		return result;
    }

    /**
     * Same guards as detach, without the checkout-inside test; the key "asset_rel_actual" is again
     * asked on each child.
     */
    private static boolean permissionDetachFromBook(AssetRef bookAsset, AssetRef[] assets) {
        ApplicationSession appSession = getSession();
        if (!appSession.isOnline()) {
            return false;
        }
        if (bookAsset == null || assets == null || assets.length == 0) {
            return false;
        }

        // Besides zero, the current-version value -2 is also accepted here; any other value denies
        // the detach.
        for (int i = 0; i < assets.length; i++) {
            // detach versions not possible
            if (   assets[i].getAsset().getCurrversion() != 0
                && assets[i].getAsset().getCurrversion() != -2
                ) {
				return false;
	        }
            if (!hasAssetPermission(appSession, "asset_rel_actual", assets[i])) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Returns the application's asset manager, which permissionDetach treats as possibly null.
	 */
	private static DefaultAssetManager getAssetManager() {
		return AbstractApplication.getInstance().getAssetManager();
	}

	public static boolean getPermissionExport(AssetRef[] assets) {
		boolean result = permissionExport(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionExport " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	/**
	 * Export is limited to assets of this database and needs any one of the three export keys per
	 * ref.
	 */
	private static boolean permissionExport(AssetRef[] assets) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		if (assets == null || assets.length == 0) {
			return false;
		}

		// The database name is read once and compared with every asset.
		String dbName = appSession.getDatabaseName();
		for (int i = 0; i < assets.length; i++) {
			Asset asset = assets[i].getAsset();
			if (!asset.getDBName().equals(dbName)) {
				return false;
			}
			// Holding any one of the metadata, preview or all-export keys is enough; the narrower
			// exports are decided by the single-ref methods below.
			if (   !hasAssetPermission(appSession, "asset_export_metadata", assets[i])
				&& !hasAssetPermission(appSession, "asset_export_preview", assets[i])
				&& !hasAssetPermission(appSession, "asset_export_all", assets[i]))
			{
				return false;
			}

			// Read-only non-owner access suffices for export.
			if (!hasNonOwnerAccessReadOnly(asset)) {
				return false;
			}
		}
		return true;
	}

	public static boolean getPermissionAssetPlanning(AssetRef[] assets) {
		 boolean result = permissionAssetPlanning(assets);
		 if (logger.isLoggable(Level.FINER)) {
			 logger.finer("permissionAssetPlanning " + Arrays.asList(assets) + " : " + result);
		 }
		 return result;
	}

	/**
	 * Planning access for a selection: online, non-empty, and per ref at least one of seven
	 * planning keys plus some non-owner access.
	 */
	private static boolean permissionAssetPlanning(AssetRef[] assets) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		if (assets == null || assets.length == 0) {
			return false;
		}

		for (int i = 0; i < assets.length; i++) {
			AssetRef asset = assets[i];
			// The seven keys are tried in order and the first granted one stops the chain.
			if (   !hasAssetPermission(appSession, "app_planning_readonly", asset)
				&& !hasAssetPermission(appSession, "app_planning_element", asset)
				&& !hasAssetPermission(appSession, "app_planning_element_ad", asset)
				&& !hasAssetPermission(appSession, "app_planning_element_not_ad", asset)
				&& !hasAssetPermission(appSession, "app_planning_sheets", asset)
				&& !hasAssetPermission(appSession, "app_planning_description", asset)
				&& !hasAssetPermission(appSession, "app_planning_all", asset)) {
				return false;
			}

			// An asset that passes the full-access test also passes the read-only test, so
			// read-only access (not NONE, or ownership) is what this requires.
			if (   !hasNonOwnerAccess(asset.getAsset())
				&& !hasNonOwnerAccessReadOnly(asset.getAsset())) {
				return false;
			}
		}
		return true;
	}

	public static boolean getPermissionAssetPlanningReadOnly(AssetRef asset) {
		boolean result = permissionAssetPlanningReadOnly(asset);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionAssetPlanningReadOnly " + asset + " : " + result);
		}
		return result;
	}

	/**
	 * Read-only planning on a single ref needs only an online session and "app_planning_readonly".
	 */
	private static boolean permissionAssetPlanningReadOnly(AssetRef asset) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline() || asset == null) {
			return false;
		}
		return hasAssetPermission(appSession, "app_planning_readonly", asset);
	}

	public static boolean getPermissionAssetPlanningAll(AssetRef asset) {
		boolean result = permissionAssetPlanningAll(asset);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionAssetPlanningAll " + asset + " : " + result);
		}
		return result;
	}

	/**
	 * Full planning on a single ref needs only an online session and "app_planning_all".
	 */
	private static boolean permissionAssetPlanningAll(AssetRef asset) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline() || asset == null) {
			return false;
		}
		return hasAssetPermission(appSession, "app_planning_all", asset);
	}

	/**
	 * Element planning is granted by "app_planning_element" or by the overall planning key.
	 */
	public static boolean getPermissionAssetPlanningElement(AssetRef asset) {
		boolean result = permissionAssetPlanning(asset, "app_planning_element");
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("getPermissionAssetPlanningElement " + asset + " : " + result);
		}
		return result;
	}

	/**
	 * Shared by the specific planning checks: the given key or "app_planning_all" grants it, so
	 * "all" always includes every specific planning right.
	 */
	private static boolean permissionAssetPlanning(AssetRef asset, String permissionKey) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline() || asset == null) {
			return false;
		}
		return    hasAssetPermission(appSession, permissionKey, asset)
			|| hasAssetPermission(appSession, "app_planning_all", asset);
	}

	/**
	 * Description planning uses the same rule with "app_planning_description".
	 */
	public static boolean getPermissionAssetPlanningDescription(AssetRef asset) {
		boolean result =  permissionAssetPlanning(asset, "app_planning_description");
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionAssetPlanningDescription " + asset + " : " + result);
		}
		return result;
	}

	/**
	 * Ad-element planning uses the same rule with "app_planning_element_ad".
	 */
	public static boolean getPermissionAssetPlanningAds(AssetRef asset) {
		boolean result =  permissionAssetPlanning(asset, "app_planning_element_ad");
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionAssetPlanningAds " + asset + " : " + result);
		}
		return result;
	}

	/**
	 * Non-ad element planning uses the same rule with "app_planning_element_not_ad".
	 */
	public static boolean getPermissionAssetPlanningNotAds(AssetRef asset) {
		boolean result =  permissionAssetPlanning(asset, "app_planning_element_not_ad");
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionAssetPlanningNotAds " + asset + " : " + result);
		}
		return result;
	}

	/**
	 * Sheet planning uses the same rule with "app_planning_sheets"; the log text differs from the
	 * method name.
	 */
	public static boolean getPermissionAssetPlanningSheets(AssetRef asset) {
		boolean result =  permissionAssetPlanning(asset, "app_planning_sheets");
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionAssetPlanningNotSheets " + asset + " : " + result);
		}
		return result;
	}

	public static boolean getPermissionExportAll(AssetRef asset) {
		boolean result = permissionExportAll(asset);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionExportAll " + asset + " : " + result);
		}
		return result;
	}

	/**
	 * Full export of one ref needs the mapped application to accept it, "asset_export_all", and
	 * read-only non-owner access.
	 */
	private static boolean permissionExportAll(AssetRef asset) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline() || asset == null) {
			return false;
		}

		// The application is mapped from this ref; a denial there skips the key check.
		if (!getAssetApplication(appSession, asset).hasPermission(asset)) {
			return false;
		}
		if (!hasAssetPermission(appSession, "asset_export_all", asset)) {
			return false;
		}
		if (!hasNonOwnerAccessReadOnly(asset.getAsset())) {
			return false;
		}
		return true;
	}

	public static boolean getPermissionExportPreview(AssetRef asset) {
		boolean result = permissionExportPreview(asset);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionExportPreview " + asset + " : " + result);
		}
		return result;
	}

	/**
	 * Preview export is granted by its own key or by "asset_export_all"; no non-owner access test
	 * is made here.
	 */
	private static boolean permissionExportPreview(AssetRef asset) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline() || asset == null) {
			return false;
		}
		return hasAssetPermission(appSession, "asset_export_preview", asset)
			|| hasAssetPermission(appSession, "asset_export_all", asset);
	}

	public static boolean getPermissionExportMetadata(AssetRef asset) {
		boolean result = permissionExportMetadata(asset);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionExportMetadata " + asset + " : " + result);
		}
		return result;
	}

	/**
	 * Metadata export follows the same rule as preview export with "asset_export_metadata".
	 */
	private static boolean permissionExportMetadata(AssetRef asset) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline() || asset == null) {
			return false;
		}
		return hasAssetPermission(appSession, "asset_export_metadata", asset)
			|| hasAssetPermission(appSession, "asset_export_all", asset);
	}

	public static boolean getPermissionAssetRelUser(AssetRef parentAsset) {
		boolean result = permissionAssetRelUser(parentAsset);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionAssetRelUser " + parentAsset + " : " + result);
		}
		return result;
	}

	/**
	 * Creating a user relation below a parent needs only an online session, a parent and
	 * "asset_rel_user" on it.
	 */
	private static boolean permissionAssetRelUser(AssetRef parentAsset) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline() || parentAsset == null) {
			return false;
		}
		return hasAssetPermission(appSession, "asset_rel_user", parentAsset);
	}

    /**
     * Logs the relation type, the parent and the result at FINER.
     */
    public static boolean getPermissionAssetRel(AssetRef parentAsset, AssetTyping.AssetRelType relType) {
		boolean result = permissionAssetRel(parentAsset, relType);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionAssetRel(" + relType + ") " + parentAsset + " : " + result);
		}
		return result;
    }

    /**
     * Relation creation is checked against the parent's domain using the key mapped from the
     * relation type.
     */
    private static boolean permissionAssetRel(AssetRef parentAsset, AssetTyping.AssetRelType relType) {
        ApplicationSession appSession = getSession();
        if (!appSession.isOnline() || parentAsset == null) {
            return false;
        }
        String permKey = getRelPermissionKey(relType);
        // For a relation type missing from the map, the session-wide "all" permission alone
        // decides, without looking at the parent's domain.
        if (permKey == null) {
        	if (PermissionManager.getPermission("all")) {
        		return true;
        	}
		    return false;
        }
        return hasAssetPermission(appSession, permKey, parentAsset);
	}

	public static boolean getPermissionAssetRelVariant(AssetRef[] assets) {
		boolean result = permissionAssetRelVariant(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionAssetRelVariant " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	/**
	 * Each ref must hold "asset_rel_variant"; the session is read but not tested for being online,
	 * and there is no guard for a null array.
	 */
	private static boolean permissionAssetRelVariant(AssetRef[] assets) {
		ApplicationSession appSession = getSession();
		for (int i = 0; i < assets.length; i++) {
			if (!hasAssetPermission(appSession, "asset_rel_variant", assets[i])) {
	            return false;
			}
		}
		return true;
	}

    /**
     * Logs the new subtype, the side and the selection with the result at FINER.
     */
    public static boolean getPermissionChangeVariantSubType(AssetRef[] assets, AssetTyping.AssetRelSubType newSubType, boolean isParent) {
		boolean result = permissionChangeVariantSubType(assets, newSubType, isParent);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionChangeVariantSubType(newSubType=" + newSubType + ", isParent=" + isParent + ") "
				+ Arrays.asList(assets) + " : " + result);
		}
		return result;
    }

    /**
     * Returns true as soon as one variant relation on the chosen side differs from the new
     * subtype, so there is something to change. With isParent the asset's parent variant relations
     * are checked, otherwise its child ones; when all already have the subtype, or none exist, the
     * result is false.
     */
    private static <T> boolean permissionChangeVariantSubType(AssetRef[] assets, AssetTyping.AssetRelSubType newSubType, boolean isParent) {
        for (int i = 0; i < assets.length; i++) {
            final AssetRef assetRef = assets[i];
            if (isParent) {
                final DataObjectIterable<ParentAssetRel>
                    variantRels = assetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT);
                for (ParentAssetRel variantRel : variantRels) {
                    // Subtypes are compared by identity, which is exact for enum constants.
                    if (variantRel.getSubtype() != newSubType) {
                        return true;
                    }
                }
            } else {
                final DataObjectIterable<ChildAssetRel>
                    variantRels = assetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.VARIANT);
                for (ChildAssetRel variantRel : variantRels) {
                    if (variantRel.getSubtype() != newSubType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

	/**
	 * Logs the selection with the result at FINER.
	 */
	public static boolean getPermissionResetManualVariantUpdateFlag(AssetRef[] assets) {
		boolean result = permissionResetManualVariantUpdateFlag(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionResetManualVariantUpdateFlag " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	/**
	 * True when at least one ref has a parent variant relation that is a manual variant and is
	 * flagged as having updated content; only then is there a flag to reset.
	 */
	private static boolean permissionResetManualVariantUpdateFlag(AssetRef[] assets) {
		for (int i = 0; i < assets.length; i++) {
			DataObjectIterable<ParentAssetRel>
				iter = assets[i].getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT);
			for (AssetRel<?> parentVariantRel : iter) {
				// Both conditions must hold on the same relation; a manual variant without update
				// content does not count.
				if (   parentVariantRel.getSubtype() == AssetTyping.AssetRelSubType.VARIANT_MANUAL
					&& parentVariantRel.isHasUpdateContent())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Archive and rearchive share one check, told apart by the isArchive flag; only the result is
	 * logged.
	 */
	public static boolean getPermissionArchive(AssetRef[] assets) {
		boolean result = permissionArchiveRearchive(assets, true);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("getPermissionArchive : " + result);
		}
		return result;
	}

	public static boolean getPermissionRearchive(AssetRef[] assets) {
		boolean result = permissionArchiveRearchive(assets, false);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("getPermissionRearchive : " + result);
		}
		return result;
	}

	/**
	 * Each ref must belong to this database, not be checked out, not be a version, be in a storage
	 * state fitting the operation and hold the matching key.
	 */
	private static boolean permissionArchiveRearchive(AssetRef[] assets, boolean isArchive) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}

		for (AssetRef assetRef : assets) {
			Asset asset = assetRef.getAsset();
			if (!asset.getDBName().equals(appSession.getDatabaseName())) {
				return false;
			}
			if (asset.isCheckedout()) {
				return false;
			}
			if (asset.getCurrversion() != 0) {
				return false;
			}
			// ONLINE and PROPOSED_REARCHIVING allow archiving only; OFFLINE and PROPOSED_ARCHIVING
			// allow rearchiving only; any other state, such as a running transition, denies both.
			switch (asset.getStorageState()) {
				case ONLINE:
				case PROPOSED_REARCHIVING:
					if (!isArchive) {
						return false;
					}

				// The break closes the ONLINE and PROPOSED_REARCHIVING case, which falls through
				// from ONLINE on purpose.
				break;
				case OFFLINE:
				case PROPOSED_ARCHIVING:
					if (isArchive) {
						return false;
					}
					break;
				default:
					return false;
			}
			// The key follows the operation: "asset_archive" or "asset_rearchive", asked after the
			// state tests.
			String permissionKey = isArchive ? "asset_archive" : "asset_rearchive";
			if (!hasAssetPermission(appSession, permissionKey, assetRef)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For all assets of <code>assetRefs</code> check if current party has full access (various conditions).
	 *
	 * @param assetRefs asset
	 * @return true if current party has full access to asset
	 */
	public static boolean hasNonOwnerAccess(AssetRef[] assetRefs) {
		// Every ref must pass; the first failure returns false, and an empty array returns true.
		for (AssetRef assetRef : assetRefs) {
			if (!hasNonOwnerAccess(assetRef.getAsset())) {
				return false;
			}
		}
		return true;
     }

	/**
	 * Checks if the current party has full access (various conditions).
	 *
	 * @param asset the asset to check domain access for
	 * @return true if asset full access (nonOwnerAccess==FULL or isOwner)
	 */
	public static boolean hasNonOwnerAccess(Asset asset) {
		// Full access means the asset grants FULL access to non-owners or the current party is
		// related to one of its owners; ownership is only looked up when access is not FULL.
		if (asset.getNonOwnerAccess() != AssetBase.AssetNonOwnerAccess.FULL && !checkIsOwner(asset)) {
			return false;
		}
		return true;
    }

    /**
     * Array form of the read-only access test, with the same early exit and the same empty-array
     * result of true.
     */
    public static boolean hasNonOwnerAccessReadOnly(AssetRef[] assetRefs) {
        for (AssetRef assetRef : assetRefs) {
            if (!hasNonOwnerAccessReadOnly(assetRef.getAsset())) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasNonOwnerAccessReadOnly(Asset asset) {
        // Read-only access fails only when non-owners get NONE and the current party is not an
        // owner; every other access level passes.
        if (asset.getNonOwnerAccess() == AssetBase.AssetNonOwnerAccess.NONE && !checkIsOwner(asset)) {
            return false;
        }
        return true;
    }

	public static boolean getPermissionHistory(AssetRef[] assets) {
		boolean result = permissionHistory(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionHistory " + Arrays.asList(assets) + ": " + result);
		}
		return result;
	}

	/**
	 * History requires online session, non-empty selection and "asset_history" on every ref.
	 */
	private static boolean permissionHistory(AssetRef[] assets) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		if (assets == null || assets.length == 0) {
			return false;
		}

		for (AssetRef assetRef : assets) {
			if (!hasAssetPermission(appSession, "asset_history", assetRef)) {
				return false;
			}
		}
		return true;
	}

	public static boolean getPermissionLayoutEditor(AssetRef[] assets) {
		boolean result = permissionLayoutEditor(assets, false);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionLayoutEditor " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	/**
	 * Opening the layout editor needs, per ref, either a writable or a read-only checkout through
	 * that application.
	 */
	private static boolean permissionLayoutEditor(AssetRef[] assets, boolean accessArchivedAssets) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		if (assets == null || assets.length == 0) {
			return false;
		}

		// The application is fetched once by its name and used for every ref instead of mapping
		// one per asset.
		AssetApplication layoutEditorApp = AssetApplicationManager.getInstance().getAssetApplication("layout-editor");
		for (int i = 0; i < assets.length; i++) {
			AssetRef asset = assets[i];
			// The writable checkout test runs first; only if it fails is the read-only checkout
			// tried.
			if (   !permissionCheckout(asset, layoutEditorApp, accessArchivedAssets)
				&& !permissionCheckoutReadonly(asset, layoutEditorApp))
			{
				return false;
			}
		}
		return true;
	}

	public static boolean getPermissionTranslation(AssetRef[] assets) {
		boolean result = permissionTranslation(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("getPermissionTranslation " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	/**
	 * Translation requires online session, non-empty selection and "app_translation_all" on every
	 * ref.
	 */
	private static boolean permissionTranslation(AssetRef[] assets) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		if (assets == null || assets.length == 0) {
			return false;
		}

		for (int i = 0; i < assets.length; i++) {
			if (!hasAssetPermission(appSession, "app_translation_all", assets[i])) {
				return false;
			}
		}
		return true;
	}

	public static boolean getPermissionPictureEditor(AssetRef[] assets) {
		boolean result = permissionPictureEditor(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("getPermissionPictureEditor " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	/**
	 * The picture editor requires online session, non-empty selection and "app_pictureeditor_all"
	 * on every ref.
	 */
	private static boolean permissionPictureEditor(AssetRef[] assets) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		if (assets == null || assets.length == 0) {
			return false;
		}

		for (int i = 0; i < assets.length; i++) {
			if (!hasAssetPermission(appSession, "app_pictureeditor_all", assets[i])) {
				return false;
			}
		}
		return true;
	}

    /**
     * Maps the application responsible for this ref in this session; the checks here call methods
     * on the result without a null test.
     */
    private static AssetApplication getAssetApplication(final ApplicationSession appSession, final AssetRef assetRef) {
		return AssetApplicationManager.getInstance().mapAssetApplication(appSession, assetRef);
	}

	/**
	 * Returns the storageKey to access the assets storage or null if no permission at all (e.g. watermark storage replacement)
	 * @param storageKey original request
	 * @param asset the asset whose preview permissions are checked
	 * @return key that permits access (watermarked or not) or null
	 */
	public static String resolveStorageKey(String storageKey, Asset asset) {
		// Only the four preview and thumbnail keys are guarded; any other key is returned
		// unchanged.
		if (   "preview".equals(storageKey)
			|| "thumbnail".equals(storageKey)
			|| "watermark-preview".equals(storageKey)
			|| "watermark-thumbnail".equals(storageKey))
		{
			// With "asset_preview" the requested key stays as it is, watermarked or not.
			if (hasAssetPermission("asset_preview", asset)) {
				// okay not adaption required
			} else if (AssetPermissionManager.hasAssetPermission("asset_preview_watermarked", asset)) {
				// With only "asset_preview_watermarked", plain keys are switched to their
				// watermark form: "preview" becomes "watermark-preview", "thumbnail" becomes
				// "watermark-thumbnail"; watermark keys are kept.
				if ("preview".equals(storageKey)) {
					storageKey = "watermark-preview";
				} else if ("thumbnail".equals(storageKey)) {
					storageKey = "watermark-thumbnail";
				}
			} else {
				// Holding neither preview key gives null, which every storage lookup below treats
				// as no access.
				return null;
			}
		}
		return storageKey;
	}

	/**
	 * Shortcuts for the two plain keys; the resolved key may end up as the watermark form.
	 */
	public static StorageItem[] getPreviewStoragesOfAllPages(Asset asset) {
		return getPreviewStoragesOfAllPages(asset, "preview");
	}

	public static StorageItem[] getThumbnailStoragesOfAllPages(Asset asset) {
		return getPreviewStoragesOfAllPages(asset, "thumbnail");
	}

	public static StorageItem getPreviewStorageOfFirstPage(Asset asset) {
		return getPreviewStorageOfFirstPage(asset, "preview");
	}

	public static StorageItem getThumbnailStorageOfFirstPage(Asset asset) {
		return getPreviewStorageOfFirstPage(asset, "thumbnail");
	}

	/**
	 * Returns the storage item for a storageKey if the current user either has non-watermarked or watermarked preview
	 * permission.
	 * Returns the first page preview storage item. This is only a shortcut method for the case that you need only one
	 * preview.
	 *
	 * @param asset the asset to get the storage from
	 * @param storageKey "preview", "thumbnail", "watermark-preview" or "watermark-thumbnail"
	 * @return storage item (null if no permission)
	 */
	public static StorageItem getPreviewStorageOfFirstPage(Asset asset, String storageKey) {
		// The key is resolved first, so the first-page lookup only ever reads a storage the user
		// may see.
		storageKey = resolveStorageKey(storageKey, asset);
		if (storageKey == null) {
			return null;
		}
		return getPreviewStorageOfFirstPageNoResolve(asset, storageKey);
	}

	private static StorageItem getPreviewStorageOfFirstPageNoResolve(Asset asset, String storageKey) {
		// Lookup starts at the actual root element; an asset without one has no preview.
		AssetElement rootElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
		if (rootElement == null) {
			return null;
		}
		// A storage on the root itself wins over any page storage.
		StorageItem si = rootElement.struct().getStorageItemIter(storageKey).first();
		if (si != null) {
			return si;
		}

		// Otherwise the first element of the root's child sequence, taken as the first page, is
		// tried; further pages are not searched.
		AssetElement pageElement = rootElement.struct().getFirstInChildSequence();
		if (pageElement == null) {
			return null;
		}
		si = pageElement.struct().getStorageItemIter(storageKey).first();
		if (si != null) {
			return si;
		}
		return null;
	}

	/**
	 * Returns every page storage item for a storageKey if the current user either has non-watermarked or watermarked
	 * preview permission. Page storage is null if no permission or no preview for the page.
	 *
	 * @param asset the asset to get the storages from
	 * @param storageKey "preview", "thumbnail", "watermark-preview" or "watermark-thumbnail"
	 * @return preview of all child-sequence pages. Value may be null.
	 */
	public static StorageItem[] getPreviewStoragesOfAllPages(Asset asset, String storageKey) {
		// The child sequence defines the pages; the result has one slot per page, each left null
		// when no storage is found.
		final List<AssetElement>
			childElementChain = asset.struct().getActualChildSequenceIter().toList();
		StorageItem[] result = new StorageItem[childElementChain.size()];
		// With no pages, an empty array is returned before any permission is checked.
		if (childElementChain.size() == 0) {
			return result;
		}
		// Without preview permission the array keeps its page count but every slot stays null.
		storageKey = resolveStorageKey(storageKey, asset);
		if (storageKey == null) {
			return result;
		}
		// Having pages implies an actual root element, which the assertion states.
		AssetElement rootElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
		assert rootElement != null;
		// The first storage of the root element, if any, is taken for page one and overrides that
		// page's own storage.
		for (Iterator<StorageItem> storages = rootElement.struct().getStorageItemIter(storageKey).iterator();
				storages.hasNext();)
		{
			result[0] = storages.next();
			break;
		}
		// Each slot still null is filled from its own page element's first storage. Example: three
		// pages and a root storage R give [R, s2, s3], where s2 and s3 are each page's first
		// storage or null.
		for (int i = 0; i < childElementChain.size(); i++) {
			if (result[i] == null) {
				for (Iterator<StorageItem>
						storages = childElementChain.get(i).struct().getStorageItemIter(storageKey).iterator(); storages.hasNext();)
				{
					result[i] = storages.next();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the standard storage item for preview folder if the current user either has non-watermarked or watermarked preview                    
	 * permission or null if no permission.
     * To achieve this, you can iterate up to the asset root element if necessary.
	 * @param element the starting point of the search
	 * @return the preview storage item
	 */
	public static StorageItem getPreviewStorage(AssetElement element) {
		return getPreviewStorage(element, "preview");
	}

	/**
	 * Returns the standard storage item for thumbnail folder if the current user either has non-watermarked or watermarked preview                    
	 * permission or null if no permission.
     * To achieve this, you can iterate up to the asset root element if necessary.
	 * @param element the starting point of the search
	 * @return the thumbnail storage item
	 */
	public static StorageItem getThumbnailStorage(AssetElement element) {
		return getPreviewStorage(element, "thumbnail");
	}

	/**
	 * Returns the storage item for a storageKey if the current user either has non-watermarked or watermarked preview
	 * permission or null if no permission.
	 * To achieve this, you can iterate up to the asset root element if necessary.
     * A target element is replaced by its actual element.
	 * @param element     the starting point of the search
	 * @param storageKey "preview", "thumbnail", "watermark-preview" or "watermark-thumbnail"
	 * @return the storage item, null in case of missing permission or missing preview.
	 */
	public static StorageItem getPreviewStorage(AssetElement element, String storageKey) {
        // A target element has no storage of its own here, so it is replaced by its actual
        // element; without one there is nothing to show.
        if (element.getType() == AssetTyping.AssetRelType.TARGET) {
            element = element.struct().getActualElement();
            if (element == null) {
                return null;
            }
        }
        // Only actual elements are searched; any other type gives null.
        if (element.getType() != AssetTyping.AssetRelType.ACTUAL) {
            return null;
        }
		// The key is resolved against the element's asset, so permissions of that asset decide
		// what is shown.
		storageKey = resolveStorageKey(storageKey, element.getAssetDTO());
		if (storageKey == null) {
			return null;
		}

		// The element's own storage comes first.
		StorageItem storage = element.struct().getStorageItemIter(storageKey).first();
		if (storage == null) {
			// A child element (parent index other than -1) falls back to the storage of its root;
			// the root itself falls back to the first element of its child sequence.
			if (element.getParentIdx() != -1) {
				AssetElement root = element.struct().getRoot();
				storage = root.struct().getStorageItemIter(storageKey).first();
			} else {
				element = element.struct().getFirstInChildSequence();
				if (element != null) {
					storage = element.struct().getStorageItemIter(storageKey).first();
				}
			}
		}
		return storage;
	}
	/**
	 * Returns the standard storage item for preview folder if the current user either has non-watermarked or watermarked preview
    * permission or null if no permission.
	 * @param asset the asset to get the storage from
	 * @return preview storage item, null if no permission or no preview.
	 */
	public static StorageItem getPreviewStorage(Asset asset) {
		return getStorage(asset, "preview");
	}

	/**
	 * Returns the standard storage item for thumbnail folder if the current user either has non-watermarked or watermarked preview
    * permission or null if no permission.
	 * @param asset the asset to get the storage from
	 * @return thumbnail storage item, null if no permission or no preview.
	 */
	public static StorageItem getThumbnailStorage(Asset asset) {
		return getStorage(asset, "thumbnail");
	}

	/**
	 * Returns the storage item for a storageKey if the current user either has non-watermarked or watermarked preview
	 * permission. Returns null if no permission.
	 *
	 * @param asset the asset to get the storage from
	 * @param storageKey "preview", "thumbnail", "watermark-preview" or "watermark-thumbnail"
	 * @return preview storage item, null if no permission or no preview.
	 */
	public static StorageItem getStorage(Asset asset, String storageKey) {
		// Resolving the key first means an asset without preview permission returns null before
		// any storage is read.
		storageKey = resolveStorageKey(storageKey, asset);
		if (storageKey == null) {
			return null;
		}
		// Root or first-page storage is preferred; only if neither exists is the storage item held
		// directly by the asset used.
		StorageItem storage = getPreviewStorageOfFirstPageNoResolve(asset, storageKey);
		if (storage != null) {
			return storage;
		}
		return asset.struct().getStorageItem(storageKey);
	}

	/**
	 * Filter domain access and or non-owner access is checked.
	 *
	 * @param assetRef asset to check
	 * @return the asset, or null if it is filtered out
	 */
	public static AssetRef filter(AssetRef assetRef) {
		// A null ref is filtered out directly; otherwise the list filter decides and its only
		// possible entry is returned.
		if (assetRef == null) {
			return null;
		}
		List<AssetRef> result = filter(Collections.singletonList(assetRef));
		if (result.size() > 0) {
			return result.get(0);
		}
		return null;
	}

	/**
	 * Filter domain access and or non-owner access is checked.
	 *
	 * @param assetRefs assets to check
	 * @return the accessible assets
	 */
	public static AssetRef[] filter(AssetRef[] assetRefs) {
		// Array form: wraps the array as a list, filters it and copies the survivors back in their
		// original order.
		List<AssetRef> result = filter(Arrays.asList(assetRefs));
		return result.toArray(new AssetRef[result.size()]);
	}

	/**
	 * Filter domain access and or non-owner access is checked.
	 *
	 * @param assetRefs assets to check
	 * @return the accessible assets
	 */
	public static List<AssetRef> filter(List<AssetRef> assetRefs) {
		// Keeps refs that have read-only non-owner access and whose domain matches at least one
		// party role; order is kept and each ref appears at most once per input occurrence.
		ArrayList<AssetRef> result = new ArrayList<AssetRef>(assetRefs.size());
		// Roles are read from ApplicationSession.getSession(); without roles nothing passes, so an
		// empty list is returned.
		PPartyRole[] partyRoles = ApplicationSession.getSession().getPartyRoles();
		if (partyRoles == null) {
			return result;
		}
		for (AssetRef assetRef : assetRefs) {
			if (assetRef == null) {
				continue;
			}
			// Null refs and refs without read-only access are skipped before the domain is
			// compared.
			if (!hasNonOwnerAccessReadOnly(assetRef.getAsset())) {
				continue;
			}
			DomainAccess domain = assetRef.getAsset().getDomainAccess();
			// The first role whose domain matches adds the ref; the break prevents adding it again
			// for further matching roles.
			for (PPartyRole partyRole : partyRoles) {
				if (partyRole.getDomainAccess().getMatchDomain(domain, false)) {
					result.add(assetRef);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Precondition is: no selected asset has a master storage and the attributes may be edited with a new version.<br>
	 */
	public static boolean getPermissionAssignPreview(final AssetRef[] assets) {
		boolean result = permissionAssignPreview(assets);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("permissionAssignPreview " + Arrays.asList(assets) + " : " + result);
		}
		return result;
	}

	/**
	 * Online session and a non-empty selection are required before any asset is examined.
	 */
	private static boolean permissionAssignPreview(final AssetRef[] assets) {
		ApplicationSession appSession = getSession();
		if (!appSession.isOnline()) {
			return false;
		}
		if (assets == null || assets.length == 0) {
			return false;
		}
		// Any selected asset that already has a "master" storage item denies assigning a preview
		// to the whole selection.
		for (AssetRef assetRef : assets) {
			if (assetRef.struct().getStorageItem("master") != null) {
				return false;
			}
		}
		// The remaining rules are those of editing attributes with a new version, so
		// "asset_edit_attributes" and its state tests apply to every ref.
		if (!permissionEditAttributes(assets, true)) {
			return false;
		}
		return true;
	}
}
