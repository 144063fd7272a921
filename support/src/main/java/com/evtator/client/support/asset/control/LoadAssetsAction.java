/*
 * Makes sure a set of assets is present and current on the client, taking each one either as a
 * copy from the session's asset registry or from one batched server read. Callers build an
 * instance from cache keys, which yields new AssetRef objects in getResultAssetRefs, or from
 * unregistered AssetRef objects, whose assets are replaced in place. Flags such as forceLoad and
 * loadOnlyDirtyAssets must be set before the action runs. execute drives loadAssetAttributes,
 * which decides per key whether to read, sends all reads through executeReadAssets, then writes
 * results back and adds local attributes for assets the current user has checked out. The static
 * helpers run this as the next step of a caller's action and turn any non-Exception throwable into
 * an Exception.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Ensures that asset objects are loaded.
 */
public class LoadAssetsAction extends Action {

    /**
     * Server command run by executeReadAssets; the request carries one data slot and the same slot
     * is expected back.
     */
    static final String CMD_READ = "asset.read-attributes-cached";

    /**
     * Keys to load, in result order; loadAssetAttributes may raise a key's ccn in place, so the
     * caller's key objects can change.
     */
    protected AssetCacheKey[] uniqueKeys;

    // assetRefs filled with null where assets are deleted
    private AssetRef[] resultAssetRefs;

    /**
     * True when built from AssetRef objects: results are then written into those refs rather than
     * into new ones.
     */
    private boolean isInline;

    /**
     * When true every key is read from the server, even if the registry holds a current, clean
     * copy; the static helpers set it directly before execution.
     */
    private boolean forceLoad = false;

    // in inline mode load only assets which are dirty or incomplete
    private boolean loadOnlyDirtyAssets = false;

    /**
     * Key mode: the result array starts full of nulls and keeps a null wherever no asset comes
     * back.
     */
    public LoadAssetsAction(ApplicationSession appSession, AssetCacheKey[] uniqueKeys) {
        super(appSession);
        this.uniqueKeys = uniqueKeys;
        resultAssetRefs = new AssetRef[uniqueKeys.length];
    }

    public LoadAssetsAction(ApplicationSession appSession, AssetCacheKey uniqueKey) {
        this(appSession, new AssetCacheKey[] { uniqueKey });
    }

    /**
     * Inline mode accepts only unregistered refs and throws on the first registered one; the given
     * array itself becomes the result array, so the caller sees updates in its own array.
     */
    public LoadAssetsAction(ApplicationSession appSession, AssetRef[] assetRefs) {
        super(appSession);
        for (int i = 0; i < assetRefs.length; i++) {
            if (assetRefs[i].isRegistered()) {
                throw new IllegalArgumentException("assetRef " + assetRefs[i]
                        + " is not a temp assetRef - it is already registered");
            }
        }
        this.uniqueKeys = AssetUtil.getCacheKeys(assetRefs);
        this.resultAssetRefs = assetRefs;
        this.isInline = true;
    }

    public LoadAssetsAction(ApplicationSession appSession, AssetRef assetRef) {
        this(appSession, new AssetRef[] { assetRef });
    }

    /**
     * Same checks as the array form, but the results go into a new array copied from the
     * collection in iteration order, while the refs inside are the caller's own objects.
     */
    public LoadAssetsAction(ApplicationSession appSession, Collection<AssetRef> assetRefs) {
        super(appSession);
        Iterator<AssetRef> iter = assetRefs.iterator();
        while (iter.hasNext()) {
            AssetRef assetRef = iter.next();
            if (assetRef.isRegistered()) {
                throw new IllegalArgumentException("assetRef " + assetRef
                        + " is not a temp assetRef - it is already registered");
            }
        }
        this.uniqueKeys = AssetUtil.getCacheKeys(assetRefs);
        this.resultAssetRefs = assetRefs.toArray(new AssetRef[assetRefs.size()]);
        this.isInline = true;
    }

    public void setForceLoad(boolean forceLoad) {
        this.forceLoad = forceLoad;
    }

    /**
     * Failures are logged as severe unless the action was canceled, then rethrown unchanged so the
     * caller's handling still applies.
     */
    @Override
    public void execute() throws Throwable {
        try {
            loadAssetAttributes();
        } catch (Throwable e) {
            if (!isCanceled()) {
                logger.log(Level.SEVERE, "Can't load asset attributes of assets " + Arrays.asList(uniqueKeys), e);
            }
            throw e;
        }
    }

    /**
     * readKeys and resultAssets are parallel to uniqueKeys: a non-null readKeys slot means that
     * index goes to the server, and a non-null resultAssets slot is the asset to hand back.
     */
    private void loadAssetAttributes() throws Throwable {
        int n = uniqueKeys.length;
        AssetCacheKey[] readKeys = new AssetCacheKey[n];
        Asset[] resultAssets = new Asset[n];

        boolean mustLoadSomeAssets = false;

        if (logger.isLoggable(Level.INFO)) {
            // Only short key lists are printed in full, so large loads don't flood the log.
            if (uniqueKeys.length < 20) {
                logger.info("load assets (#" + uniqueKeys.length + "): " + Arrays.toString(uniqueKeys));
            } else {
                logger.info("load assets: (#" + uniqueKeys.length + ")");
            }
        }

        for (int i = 0; i < n; i++) {
            AssetCacheKey key = uniqueKeys[i];
            // With completeAssets, a ref that is clean and complete is skipped, leaving
            // readKeys[i] null and keeping its own asset as the result.
            if (isInline && !forceLoad && loadOnlyDirtyAssets) {
                if (!resultAssetRefs[i].getAsset().isDirty() && isComplete(resultAssetRefs[i].getAsset())) {
                    resultAssets[i] = resultAssetRefs[i].getAsset();
                    continue;
                }
            }
            AssetRef assetRef = appSession.getAssetRegistry().getRegAsset(key);
            // A server read is needed when forced, when the registry lacks the asset, when the
            // registry copy has an older ccn than requested, or when the registry copy is dirty;
            // otherwise the registry copy is reused.
            if (forceLoad || assetRef == null || assetRef.getCcn() < key.ccn || assetRef.getAsset().isDirty()) {
                mustLoadSomeAssets = true;
                // If the registry already knows a newer ccn, the key is raised to it: key ccn 3
                // with registry ccn 5 makes the read go out with ccn 5 rather than 3.
                if ((assetRef != null) && (assetRef.getCcn() > key.ccn)) {
                    key.ccn = assetRef.getCcn();
                }

                readKeys[i] = key;
            } else {
                // In multi-user mode the registry copy is passed through the permission filter; a
                // null from it leaves the slot empty, which the later loop treats like a missing
                // asset.
                if (AppEnvironment.isMultiUser()) {
                    assetRef = AssetPermissionManager.filter(assetRef);
                }
                if (assetRef != null) {
                    // The registry's asset is cloned rather than handed out, so the result is a
                    // separate object from the one the registry holds.
                    resultAssets[i] = assetRef.getAsset().cloneDeep();
                }
            }
        }
        // All pending keys go out in one request; if nothing needs reading, no server call is
        // made.
        if (mustLoadSomeAssets) {
            executeReadAssets(readKeys, resultAssets);
        }
        for (int i = 0; i < n; i++) {
            Asset asset = resultAssets[i];
            // Inline refs are never replaced: a missing result marks the ref's own asset UNDEFINED
            // without a transaction, otherwise the ref receives the new asset. In key mode a
            // missing result leaves the null from the constructor.
            if (isInline) {
                if (asset == null) {
                    resultAssetRefs[i].getAsset().setAttributeNonTransactional("state", AssetBase.AssetState.UNDEFINED);
                } else {
                    resultAssetRefs[i].setAsset(asset);
                }
            } else if (asset != null) {
                resultAssetRefs[i] = new AssetRef(asset);
            }
        }

        // For refs at currversion -2 whose asset is checked out by the session user and is not
        // UNDEFINED, the asset application for that asset adds its local attributes to the ref
        // after loading.
        for (AssetRef assetRef : resultAssetRefs) {
            if (assetRef != null && assetRef.getAsset().getState() != AssetBase.AssetState.UNDEFINED
                    && assetRef.getCurrversion() == -2
                    && assetRef.getAsset().getCheckedOutBy() == appSession.getUserID()) {
                AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(
                        assetRef.getAsset());
                assetApplication.addLocalAssetAttributes(appSession, assetRef);
            }
        }
    }

    /** Check if asset has some simple fields, which must have valid content. */
    private static boolean isComplete(Asset asset) {
        // An asset counts as complete only with a positive id and version, a currversion other
        // than -1, a non-null name, and getTcn(-1) returning something other than -1; any failure
        // forces a server read in completeAssets mode.
        if (asset.getId() > 0 && asset.getCurrversion() != -1
                && asset.getVersion() > 0) {
            if (asset.getName() == null) {
                return false;
            }
            if (asset.getTcn(-1) == -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("action-assets-load");
    }

    public AssetRef[] getResultAssetRefs() {
        return resultAssetRefs;
    }

    /**
     * Load an asset object for the given action and uniqueKey
     *
     * @param action
     *            the action to execute the load with
     * @param uniqueKey
     *            the unique key to load
     */
    public static com.evtator.client.support.asset.data.AssetRef loadAsset(Action action, AssetCacheKey uniqueKey)
            throws UserCancelledException, Exception {
        // Returns the ref for the single key, or null if the server returned nothing for it.
        return loadAsset(action, uniqueKey, false);
    }

    public static com.evtator.client.support.asset.data.AssetRef forceLoadAsset(Action action,
            AssetCacheKey uniqueKey) throws UserCancelledException, Exception {
        return loadAsset(action, uniqueKey, true);
    }

    /** Same as forceLoadAsset(Action, AssetCacheKey), but accept AssetRef as parameter. */
    public static void forceLoadAsset(Action action, AssetRef assetRef) throws UserCancelledException, Exception {
        // Forced inline load: the given ref's asset is replaced even if the registry copy is
        // current.
        try {
            LoadAssetsAction loadAction = new LoadAssetsAction(action.getSession(), assetRef);
            loadAction.forceLoad = true;
            action.executeNextEx(loadAction);
        } catch (Throwable e) {
            // Exceptions, including UserCancelledException, pass through unchanged; other
            // throwables such as errors are wrapped so the declared signature holds. Every helper
            // below follows the same pattern.
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new Exception(e);
        }
    }

    private static com.evtator.client.support.asset.data.AssetRef loadAsset(Action action,
            AssetCacheKey uniqueKey, boolean force) throws UserCancelledException, Exception {
        try {
            // A one-key action is run as the next step of the caller's action, and element 0 of
            // its results is the loaded ref.
            LoadAssetsAction loadAction = new LoadAssetsAction(action.getSession(), uniqueKey);
            loadAction.forceLoad = force;
            action.executeNextEx(loadAction);
            com.evtator.client.support.asset.data.AssetRef assetRef =
                    loadAction.getResultAssetRefs()[0];
            return assetRef;
        } catch (Throwable e) {
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new Exception(e);
        }
    }

    /** Same as loadAsset(Action, AssetCacheKey), but accept AssetRef as parameter. */
    public static void loadAsset(Action action, AssetRef assetRef) throws UserCancelledException, Exception {
        try {
            LoadAssetsAction loadAction = new LoadAssetsAction(action.getSession(), assetRef);
            action.executeNextEx(loadAction);
        } catch (Throwable e) {
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new Exception(e);
        }
    }

    public static com.evtator.client.support.asset.data.AssetRef loadAssetVersion(Action action, long id,
            int version) throws UserCancelledException, Exception {
        // With a positive version the request sends the version attribute; otherwise
        // executeReadAssets sends the key's currversion instead.
        AssetCacheKey uniqueKey = new AssetCacheKey(id, version, -1);
        return loadAsset(action, uniqueKey);
    }

    public static com.evtator.client.support.asset.data.AssetRef loadAssetCurrVersion(Action action, long id,
            int currVersion) throws UserCancelledException, Exception {
        AssetCacheKey uniqueKey;
        // A positive value is used as the version, e.g. 7 gives key (id, 7, -1); zero or less goes
        // into the third argument with version 0, which makes executeReadAssets send currversion
        // instead of version.
        if (currVersion > 0) {
            uniqueKey = new AssetCacheKey(id, currVersion, -1);
        } else {
            uniqueKey = new AssetCacheKey(id, 0, currVersion);
        }
        com.evtator.client.support.asset.data.AssetRef assetRef =
                loadAsset(action, uniqueKey);
        return assetRef;
    }

    /** @return data of the loaded assets, never null; the array is ordered like the given keys but might contain
     *         null values for those target-keys that couldn't be loaded (e.g. deleted) */
    public static com.evtator.client.support.asset.data.AssetRef[] loadAssets(Action action,
            AssetCacheKey[] uniqueKeys) throws UserCancelledException, Exception {
        return loadAssets(action, uniqueKeys, false);
    }

    private static com.evtator.client.support.asset.data.AssetRef[] loadAssets(Action action,
            AssetCacheKey[] uniqueKeys, boolean force) throws UserCancelledException, Exception {
        try {
            // Key mode: the returned array is the action's own result array, parallel to
            // uniqueKeys, with nulls for keys not returned.
            LoadAssetsAction loadAction = new LoadAssetsAction(action.getSession(), uniqueKeys);
            loadAction.forceLoad = force;
            action.executeNextEx(loadAction);
            return loadAction.getResultAssetRefs();
        } catch (Throwable e) {
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new Exception(e);
        }
    }

    public static com.evtator.client.support.asset.data.AssetRef[] loadAssetsByKeys(Action action,
            Collection<AssetCacheKey> uniqueKeys) throws UserCancelledException, Exception {
        // Collection iteration order decides the order of the returned array.
        return loadAssets(action, uniqueKeys.toArray(new AssetCacheKey[uniqueKeys.size()]), false);
    }

    public static com.evtator.client.support.asset.data.AssetRef[] forceLoadAssets(Action action,
            Collection<AssetCacheKey> uniqueKeys) throws UserCancelledException, Exception {
        return loadAssets(action, uniqueKeys.toArray(new AssetCacheKey[uniqueKeys.size()]), true);
    }

    /**
     * Same as forceLoadAssets(Action, Collection<AssetCacheKey>) but accept Collection<AssetRef> as parameter.
     */
    public static void forceLoadAssetsByAssetRefs(Action action, Collection<AssetRef> assetRefs)
            throws UserCancelledException, Exception {
        try {
            LoadAssetsAction loadAction = new LoadAssetsAction(action.getSession(), assetRefs);
            loadAction.forceLoad = true;
            action.executeNextEx(loadAction);
        } catch (Throwable e) {
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new Exception(e);
        }
    }

    /**
     * Same as loadAssets(Action, AssetCacheKey[]) but accept AssetRef[] as parameter.
     */
    public static void loadAssets(Action action, AssetRef[] assetRefs) throws UserCancelledException,
            Exception {
        try {
            LoadAssetsAction loadAction = new LoadAssetsAction(action.getSession(), assetRefs);
            action.executeNextEx(loadAction);
        } catch (Throwable e) {
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new Exception(e);
        }
    }

    /**
     * Same as loadAssets(Action, AssetCacheKey[]) but accept Collection<AssetRef> as parameter.
     */
    public static void loadAssetsByAssetRefs(Action action, Collection<AssetRef> assetRefs)
            throws UserCancelledException, Exception {
        try {
            LoadAssetsAction loadAction = new LoadAssetsAction(action.getSession(), assetRefs);
            action.executeNextEx(loadAction);
        } catch (Throwable e) {
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new Exception(e);
        }
    }

    /** Load assets, but load only those which are dirty or incomplete. */
    public static void completeAssets(Action action, AssetRef[] assetRefs) throws UserCancelledException,
            Exception {
        try {
            LoadAssetsAction loadAction = new LoadAssetsAction(action.getSession(), assetRefs);
            // Only dirty or incomplete assets are read; clean, complete ones keep their current
            // asset.
            loadAction.loadOnlyDirtyAssets = true;
            action.executeNextEx(loadAction);
        } catch (Throwable e) {
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new Exception(e);
        }
    }

    /** Load assets, but load only those which are dirty or incomplete. */
    public static void completeAssets(Action action, Collection<AssetRef> assetRefs)
            throws UserCancelledException, Exception {
        try {
            LoadAssetsAction loadAction = new LoadAssetsAction(action.getSession(), assetRefs);
            loadAction.loadOnlyDirtyAssets = true;
            action.executeNextEx(loadAction);
        } catch (Throwable e) {
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new Exception(e);
        }
    }

    private void executeReadAssets(AssetCacheKey[] keys, Asset[] result) throws Exception {
        // keys and result must be index-aligned because the index doubles as the request's refId.
        assert (keys.length == result.length);
        progressLog("readasset-progress0");
        logger.info("execute asset query (read assets)");
        AXml dataXml = AXml.createElement("data");
        AXml assetsXml = dataXml.create("assets");

        for (int index = 0; index < keys.length; index++) {
            AssetCacheKey key = keys[index];
            // Null keys are slots already resolved, so they are left out of the request.
            if (key != null) {
                AXml assetXml = assetsXml.appendNewChild("asset");
                DXml.setRefId(assetXml, index);
                assetXml.setAttr("id", key.id);
                // The request names either a concrete version or, when version is zero or less,
                // the currversion.
                if (key.version > 0) {
                    assetXml.setAttr("version", key.version);
                } else {
                    assetXml.setAttr("currversion", key.currversion);
                }
                // A positive ccn is sent as is, zero is sent as 1, and a negative ccn is left out,
                // e.g. ccn 0 goes out as ccn 1.
                if (key.ccn > 0) {
                    assetXml.setAttr("ccn", key.ccn);
                } else if (key.ccn == 0) {
                    assetXml.setAttr("ccn", 1);
                }
            }
        }
        progressLog("readasset-progress1");
        RMIRequest request = new RMIRequest();
        request.setSlot("data", dataXml);
        request.expectResultSlots(new String[] { "data" });
        // The call blocks until the server answers; a CancelerImpl for this action is handed to it
        // along with the request.
        request = appSession.executeSyncRmiCommand(CMD_READ, request, new CancelerImpl(this)).getRequest();
        String dbName = appSession.getDatabaseName();
        progressLog("readasset-progress2");
        dataXml = request.getXmlSlot("data");
        // Each returned asset carries the refId set above, which picks its slot; keys without a
        // returned asset keep a null slot.
        for (AXml assetXml : dataXml.findAll("assets.asset")) {
            int index = DXml.getRefId(assetXml, -1);
            // A result without refId can't be placed, so the whole read fails.
            if (index < 0) {
                throw new IllegalStateException("refID not found in result asset");
            }
            // The refId is cleared and the element detached before the asset is built from it.
            DXml.setRefId(assetXml, null);

            assetXml.remove();
            Asset asset;
            result[index] = asset = AssetFactory.createAsset(dbName, assetXml);
            // Assets fresh from the server are marked clean, so a later load does not treat them
            // as dirty and read them again.
            asset.setDirty(false);
        }
    }

}
