/*
 * Checks out a batch of assets as one action. The constructor reads settings from the ActionData.
 * execute then rebuilds each asset (reloading server assets by cache key, or making temporary
 * copies for offline or other-database assets), resolves server variants and validates every
 * asset. It may pause for a dialog, then puts one asset action per asset, plus one per collected
 * parent, into a single AssetTransaction and runs it. Shared state links the steps: tempAssetRefs
 * replaces the input refs once built, allParentAssetRefs is filled by the remote checkout path and
 * read afterwards, and actionOptions is handed to every created asset action.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CheckOut action.
 */
public class CheckoutAction extends Action {

    public static final String prop_showDialog = "showDialog";              // ActionData
    public static final String prop_forcedAssetApp = "forcedAssetApp";      // ActionData
    /**
     * Used as a suffix on per-asset result keys; an asset with id 42 gets the key
     * "42:assetApp2use".
     */
    public static final String prop_assetApp2use = "assetApp2use";          // resultData
    public static final String prop_pageId = "pageId";                      // ActionData
    /**
     * Set to true, under "<id>:checkoutLocal", only for assets that went through the local
     * checkout path in addAssetActions.
     */
    public static final String prop_checkout_local = "checkoutLocal";       // resultData

    /**
     * Reached on every execute run, whether or not the checkout dialog was shown.
     */
    public static final String INTERCEPTOR_POINT_AFTER_CHECKOUT_DIALOG = "afterCheckoutDialog";

    /**
     * Taken from the session's application; used for local folder and info-file checks, variant
     * resolution, template selection and parent lookup.
     */
    private final DefaultAssetManager assetManager;
    /**
     * The refs as passed in; lockObjects and unlockObjects always work on these, never on
     * tempAssetRefs.
     */
    private final AssetRef[] assetRefs;
    /**
     * Null until execute builds it, after which getAssetRefs returns it instead of assetRefs.
     */
    private AssetRef[] tempAssetRefs;
    private final boolean showDialog;
    /**
     * Set through setParentAssetRef before execution; when non-null, remote checkouts use it
     * instead of searching for a checked-out parent.
     */
    private AssetRef forcedParentAssetRef;
    /**
     * Filled during addAssetActions with unique parent refs; each entry gets one extra asset
     * action once all assets are processed.
     */
    private final List<AssetRef> allParentAssetRefs = new ArrayList<AssetRef>();
    /**
     * Created lazily; while null, no options are set on the created asset actions.
     */
    private Map<Integer, Object> actionOptions;
    /**
     * When set, it replaces the per-asset mapping, suppresses the parent selection and is passed
     * to the permission check.
     */
    private AssetApplication forcedAssetApplication;

    public CheckoutAction(ApplicationSession appSession, ActionData data) {
        super(appSession, data);
        this.assetManager = appSession.getApplication().getAssetManager();
        // The action is flagged to fetch server events once it ends.
        setFetchServerEventsAtEndOfAction(true);
        this.assetRefs = data.getAssetRefs();
        this.showDialog = data.getPropertyBoolean(prop_showDialog, false);

        // The forced application arrives as an ID string and is looked back up, so the ActionData
        // carries only plain values.
        String forcedAssetApplicationID = (String) data.getProperty(prop_forcedAssetApp);
        String pageId = data.getPropertyString(prop_pageId);
        if (pageId != null) {
            // The page id is stored as option 15 so it travels to every asset action through
            // setOptions.
            setAssetActionOption(15, pageId);
        }
        if (forcedAssetApplicationID != null) {
            this.forcedAssetApplication = AssetApplicationManager.getInstance().getAssetApplication(forcedAssetApplicationID);
        }
    }

    /**
     * Shared by both factory methods; showDialog is always stored, the forced application only
     * when non-null.
     */
    protected static ActionData createInitalActionData(AssetRef[] assetRefs, boolean showDialog, AssetApplication forcedAssetApplication) {
        ActionData data = new ActionData();
        data.setAssetRefs(assetRefs);
        data.setProperty(prop_showDialog, showDialog);
        if (forcedAssetApplication != null) {
            data.setProperty(prop_forcedAssetApp, forcedAssetApplication.getID());
        }
        return data;
    }

    public static CheckoutAction createInstance(ApplicationSession appSession, AssetRef[] assetRefs,
            boolean showDialog, AssetApplication forcedAssetApplication) {
        return new CheckoutAction(appSession, createInitalActionData(assetRefs, showDialog, forcedAssetApplication));
    }

    /**
     * Before execute builds its list this returns the input refs; afterwards it returns the loaded
     * or temporary refs in their new order.
     */
    public AssetRef[] getAssetRefs() {
        if (tempAssetRefs != null) {
            return tempAssetRefs;
        }
        return assetRefs;
    }

    public void setAssetActionOption(int key, Object option) {
        // A repeated key replaces the earlier option.
        if (actionOptions == null) {
            actionOptions = new HashMap<Integer, Object>();
        }
        actionOptions.put(key, option);
    }

    public boolean isAssetActionOptionSet(int key) {
        // Tells a key mapped to null apart from an absent key, which getAssetActionOption cannot
        // do.
        return actionOptions != null && actionOptions.containsKey(key);
    }

    public Object getAssetActionOption(int key) {
        if (actionOptions == null) {
            return null;
        }
        return actionOptions.get(key);
    }

    /**
     * If the unique parent is known by the action caller, the parent may be forced here.
     * @param parentAssetRef forced parent, null otherwise
     */
    public void setParentAssetRef(AssetRef parentAssetRef) {
        // Only read by the remote checkout path; a ref whose current version is not -2 is reloaded
        // with -2 there.
        this.forcedParentAssetRef = parentAssetRef;
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        // With local file access but no local folder, the action ends as a user cancellation
        // rather than an error.
        if (assetManager.supportsLocalFileAccess()) {
            if (!assetManager.existsLocalFolder()) {
                throw new UserCancelledException();  // no local folder available
            }
        }

        // check the assets and resolve variants
        setIndeterminateProgress(true);
        progressLog("action-checkout-progress1");

        // Temporary copies are added as they are met and loaded refs only after the batch load, so
        // the final order can differ from the input order.
        List<AssetRef> tempAssetRefList = new ArrayList<AssetRef>();
        List<AssetCacheKey> loadKeys = new ArrayList<AssetCacheKey>();
        // Stays true unless some online same-database asset is not yet checked out; with no such
        // assets at all the dialog is skipped.
        boolean isOnlyLocalCheckout = true;
        for (AssetRef assetRef: assetRefs) {
            // Null entries in the input are skipped.
            if (assetRef != null) {
                Asset asset = assetRef.getAsset();
                // Only assets of the session's database are reloaded from the server while online;
                // all others become temporary copies.
                if (appSession.isOnline() && appSession.getDatabaseName().equals(asset.getDBName())) {
                    if (asset.getState() == AssetBase.AssetState.CHECKED_OUT || asset.getState() == AssetBase.AssetState.CHECKED_OUT_VERSION) {
                        // asset already checked out, load it by a dedicated cache key
                        loadKeys.add(new AssetCacheKey(asset.getId(), 0, -2, -1));

                    } else {
                        // add a normal asset, which will be loaded by using its cache key
                        loadKeys.add(asset.getCacheKey());
                        isOnlyLocalCheckout = false;
                    }

                } else {
                    // The copy is enriched with local attributes by the application named in its
                    // actual application.
                    AssetRef tempAssetRef = assetRef.createTempAssetRef();
                    AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef.getAsset().getActualApplication())
                        .addLocalAssetAttributes(appSession, tempAssetRef);
                    tempAssetRefList.add(tempAssetRef);
                }
            }
        }
        if (!loadKeys.isEmpty()) {
            // Results line up with loadKeys by index, which the error message relies on; one
            // missing asset aborts the whole action.
            AssetRef[] loadedAssets = LoadAssetsAction.loadAssetsByKeys(this, loadKeys);
            for (int i = 0; i < loadedAssets.length; i++) {
                if (loadedAssets[i] == null) {
                    throw new Exception("asset with key " + loadKeys.get(i) + " does not exist");
                }
                tempAssetRefList.add(loadedAssets[i]);
            }
        }
        // From here on every step and getAssetRefs work on these refs.
        tempAssetRefs = tempAssetRefList.toArray(new AssetRef[tempAssetRefList.size()]);

        List<AssetRef> assetRefsToResolve = new ArrayList<AssetRef>();
        for (AssetRef assetRef: tempAssetRefs) {
            AssetApplication assetApp = getMappedAssetApplication(assetRef);
            // Only assets mapped to the "metadata" application are left out of variant resolution;
            // a null mapping keeps the asset in.
            if (assetApp == null || !assetApp.getID().equals("metadata")) {
                assetRefsToResolve.add(assetRef);
            }
        }
        // Resolution needs the server, so it is skipped offline.
        if (appSession.isOnline() && assetRefsToResolve.size() > 0) {
            assetManager.resolveAutoServerVariantAssetRefs(this, assetRefsToResolve.toArray(new AssetRef[assetRefsToResolve.size()]));
        }
        // Every asset is validated before any dialog or transaction; the first failure stops the
        // whole checkout.
        for (int i = 0; i < tempAssetRefs.length; i++) {
            checkAsset(tempAssetRefs[i]);
        }

        // show the dialog
        if (showDialog && !isOnlyLocalCheckout) {
            showCheckoutDialog(tempAssetRefs);
        }

        // Called after the optional dialog and before any asset action is built.
        interceptorPoint(INTERCEPTOR_POINT_AFTER_CHECKOUT_DIALOG);

        // All asset actions go into this one transaction and are sent together by executeNextEx.
        AssetTransaction assetTransaction = new AssetTransaction(appSession);
        ActionData data = new ActionData();

        // add an asset action for each asset
        for (int i = 0; i < tempAssetRefs.length; i++) {
            // Besides adding actions, this fills allParentAssetRefs and marks local checkouts in
            // data.
            addAssetActions(tempAssetRefs[i], assetTransaction, data);
        }

        // add an action for each collected parent asset
        for (AssetRef parentAssetRef: allParentAssetRefs) {
            AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(parentAssetRef);
            AssetAction assetAction = assetApplication.createAssetAction(appSession, parentAssetRef, 8);
            assetTransaction.add(assetAction);
        }

        // send the asset actions...
        progressLog("action-checkout-progress2");
        executeNextEx(assetTransaction);

        // The result carries the processed refs, not the refs passed in.
        data.setAssetRefs(tempAssetRefs);

        // we support multiple assets, so add a property "AssetApp2use" for each in order to let edit/browse or checkin
        // know which AssetApplication is used to the edit the asset.
        String assetApp2use = null;
        if(tempAssetRefs.length > 0) {
            for (int i = 0; i < tempAssetRefs.length; i++) {
                // The application comes from getMappedAssetApplication, so a forced application is
                // reported for every asset.
                assetApp2use = getMappedAssetApplication(tempAssetRefs[i]).getID();
                data.setProperty(tempAssetRefs[i].getId() + ":" + prop_assetApp2use, assetApp2use);
            }
        }

        setResultData(data);
    }

    /**
     * The dialog receives refs made by createTempAssetRef instead of the refs later placed in the
     * transaction.
     */
    private ActionData showCheckoutDialog(AssetRef[] tempAssetRefs) throws UserCancelledException {

        AssetRef[] clonedAssetRefs = new AssetRef[tempAssetRefs.length];
        for (int i = 0; i < tempAssetRefs.length; i++) {
            clonedAssetRefs[i] = tempAssetRefs[i].createTempAssetRef();
        }
        ActionData data = new ActionData();
        data.setAssetRefs(clonedAssetRefs);
        data.setXmlEditorDialog("dialog-asset-check-out");
        // pauseAction suspends this action until the dialog returns its data; a cancel becomes a
        // UserCancelledException.
        data = pauseAction(data);
        if (data.isCanceled()) {
            throw new UserCancelledException();
        }
        return data;
    }

    /**
     * Checks if user is allowed to check out the asset. Checks permission and assets state.
     */
    private void checkAsset(AssetRef assetRef)
            throws Exception, UserCancelledException
    {
        Asset asset = assetRef.getAsset();
        AssetBase.AssetState state = asset.getState();
        AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(asset);

        // Available assets need the server; the permission is checked on the current version when
        // one exists.
        if (state == AssetBase.AssetState.AVAILABLE) {
            if (!appSession.isOnline()) {
                throw new IllegalStateException("Not connected to server");            }
            AssetRef checkPermissionsFor = assetRef;
            if (asset.getCurrversion() > 0) {
                AssetRef currAsset = LoadAssetsAction.loadAssetCurrVersion(this, asset.getId(), 0);
                if (currAsset == null) {
                    throw new IllegalStateException("current version of asset " + assetRef + " not found");
                }
                checkPermissionsFor = currAsset;
            }
            // The forced application and the archived-access hook both feed the permission check,
            // so subclasses can widen it.
            if (!AssetPermissionManager.getPermissionCheckout(checkPermissionsFor, this.forcedAssetApplication, isAccessingArchivedAssets())) {
                throw new MessageException("action-checkout-no-permission", asset.getDisplayName());
            }
        } else if (state == AssetBase.AssetState.CHECK_OUT_DISABLED) {
            // Disabled assets are always rejected.
            throw new MessageException("action-checkout-not-allowed", asset.getDisplayName());
        } else if (state == AssetBase.AssetState.CHECKED_OUT || state == AssetBase.AssetState.CHECKED_OUT_VERSION) {
            int checkedoutBy = asset.getCheckedOutBy();
            int currUser = this.appSession.getUserID();
            String assetDBName = asset.getDBName();
            String sessDBName = this.appSession.getDatabaseName();
            // Checked-out assets are examined further only when local file access is supported.
            if (assetManager.supportsLocalFileAccess()) {
                // Another user's checkout blocks only for the session's own database while online;
                // the message includes that user's id.
                if (checkedoutBy != currUser && assetDBName.equals(sessDBName) && appSession.isOnline()) {
                    throw new MessageException("action-checkout-other-user", asset.getDisplayName(),
                            String.valueOf(checkedoutBy));
                }
                // check the local info file
                if (assetManager.existsLocalInfoFile(asset)) {
                    // Offline or for another database, the local info file is read into the ref
                    // before the checks below use the asset's fields.
                    if (!appSession.isOnline() || !assetDBName.equals(sessDBName)) {
                        assetManager.readLocalInfoFile(assetRef);
                    }
                    if (asset.isOnlyAttributes()) {
                        appSession.throwDetailedException("action-checkout-only-attributes", asset.getDisplayName());
                    }

                    // An asset checked out inside a parent also needs the parent's local info file
                    // on this computer.
                    if (asset.getCheckedOutInsideId() > -1) {
                        AssetRef parentAssetRef = AssetFactory.createTempAsset(asset.getDBName(), asset.getCheckedOutInsideId(), -1, -2);
                        if (!assetManager.existsLocalInfoFile(parentAssetRef.getAsset())) {
                            appSession.throwDetailedException("asset-no-local-file", parentAssetRef.getAsset().getDisplayName());
                        }
                    }

                } else {
                    // A missing info file is an error only for applications that need a local
                    // folder.
                    if (assetApp.needLocalFolder()) {
                        // checked out, but the local info file is not on this computer
                        throw new MessageException("action-checkout-other-pc", asset.getDisplayName());
                    }
                }
            }
        }

        // Applies to every asset that passed the checks above, whatever its state.
        if (!appSession.isOnline()) {
            if (!assetApp.isOfflineCheckoutPossible(asset)) {
                throw new MessageException("action-checkout-offline-checkout-not-allowed", asset.getDisplayName());
            }
        }
    }

    /**
     * Hook for subclasses; the base action does not access archived assets in its permission
     * check.
     */
    protected boolean isAccessingArchivedAssets() {
        return false;
    }

    /**
     * Adds the asset actions for the given asset to the transaction, depending on the asset state.
     */
    private void addAssetActions(AssetRef assetRef, AssetTransaction assetTransaction, ActionData data)
            throws Throwable, UserCancelledException
    {
        // Available assets take the remote path, disabled ones raise an error, and all other
        // states take the local path and get the checkoutLocal flag.
        AssetBase.AssetState state = assetRef.getAsset().getState();
        if (state == AssetBase.AssetState.AVAILABLE) {
            // checkout remote
            addAssetActionCheckoutRemote(assetRef, assetTransaction);
        } else if (state == AssetBase.AssetState.CHECK_OUT_DISABLED) {
            appSession.throwDetailedException("action-checkout-not-allowed", assetRef.getAsset().getDisplayName());
        } else {
            // checkout local
            addAssetActionCheckoutLocal(assetRef, assetTransaction);
            data.setProperty(assetRef.getId() + ":" + prop_checkout_local, true);
        }
    }

    private void addAssetActionCheckoutRemote(AssetRef assetRef, AssetTransaction assetTransaction) throws Throwable, UserCancelledException {
        AssetApplication assetApplication = getMappedAssetApplication(assetRef);
        Asset asset = assetRef.getAsset();

        AssetRef parentAssetRef = null;
        AssetAction assetAction = null;
        AssetRef templateAssetRef = null;
        AssetApplication parentApplication = null;

        // A template is needed only when the application needs storage at checkout and the asset
        // has no "master" storage item yet.
        if (assetApplication.needStorageAtCheckout() && asset.struct().getStorageItem("master") == null) {
            // select a copy template for the asset
            logger.info("search copy template for asset " + assetRef);
            {
                String title = appSession.getLocalizedString("select-template-dialog-title");
                String message = appSession.getLocalizedString("select-template-dialog-message", assetRef.getDisplayName());
                // Pauses the action for a template selection; no selection ends the checkout with
                // an error.
                templateAssetRef = assetManager.selectTemplateAssetRefPausing(this, assetRef,
                        "evtator:copy-template",
                        Collections.singleton("is-template"),
                        true, true, title, message);
            }
            if (templateAssetRef == null) {
                appSession.throwDetailedException("action-checkout-no-template-found", asset.getDisplayName());
            }
            logger.info("using template " + templateAssetRef + " to checkout asset " + assetRef);
            // From here the template's application builds the action, and the asset's application
            // is updated when it differs.
            assetApplication = AssetApplicationManager.getInstance().getAssetApplication(templateAssetRef);
            if (!assetApplication.getID().equals(asset.getActualApplication())) {
                asset.setApplication(assetApplication.getID());
            }
        }

        // A forced parent wins; without one, a parent is searched only when no application is
        // forced; with a forced application but no forced parent, the asset is checked out on its
        // own.
        if (this.forcedParentAssetRef != null) {
            parentAssetRef = this.forcedParentAssetRef;
            if (parentAssetRef.getCurrversion() != -2) {
                parentAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, parentAssetRef.getId(), -2);
            }

        } else if (this.forcedAssetApplication == null) {
            // select the checked out parent asset
            String title = appSession.getLocalizedString("select-checkedout-parent-dialog-title");
            String message = appSession.getLocalizedString("select-checkedout-parent-dialog-message", assetRef.getDisplayName());
            parentAssetRef = selectParentAssetForCheckoutInside(assetRef, assetTransaction, title, message);
        }

        // send checkout action
        if (parentAssetRef != null) {
            // asset is contained inside some checked out parent asset
            parentAssetRef = AssetUtil.addToUniqueCollection(parentAssetRef, allParentAssetRefs);
            parentApplication = AssetApplicationManager.getInstance().getAssetApplication(parentAssetRef);
            // The parent's application builds the action with code 2 and the inside-checkout
            // history function, and the asset records the parent id.
            assetAction = parentApplication.createAssetAction(appSession, assetRef, 2, Asset.HistoryFunction.CHECKOUT_INSIDE);
            asset.setTempCheckoutInsideId(parentAssetRef.getId());
            assetAction.setParentAssetRef(parentAssetRef);

        } else {
            assetAction = assetApplication.createAssetAction(appSession, assetRef, 2, Asset.HistoryFunction.CHECKOUT);
        }
        if (templateAssetRef != null) {
            assetAction.setTemplateAssetRef(templateAssetRef);
        }
        // The same options map is given to every action this checkout creates.
        if (actionOptions != null) {
            assetAction.setOptions(actionOptions);
        }
        assetTransaction.add(assetAction);
    }

    /**
     * Gets the checked out parents of the asset.
     * If no parent is found null will be returned. Exactly one parent will be selected directly without interaction.
     * More than one parent will require an interaction by presenting a dialog to select exactly one parent.
     *
     * @return selected asset ref
     */
    private AssetRef selectParentAssetForCheckoutInside(AssetRef assetRef, AssetTransaction assetTransaction, String title, String message) throws Exception {
        // Zero parents give null, one is taken without asking, and several need the selection
        // dialog, where a cancel also gives null.
        AssetRef[] parentAssetRefs = assetManager.getCheckedoutParentAssetRefs(this, assetRef);
        if (parentAssetRefs.length == 0) {
            return null;
        }

        boolean mustShowDialog = parentAssetRefs.length > 1;

        AssetRef parentAssetRef = null;
        if (!mustShowDialog) {
            parentAssetRef = parentAssetRefs[0];
        } else {
            parentAssetRef = DefaultAssetManager.showSelectAssetDialog(this, parentAssetRefs, title, message);
            if (parentAssetRef == null) {
                return null;
            }
        }
        logger.info("selected checkedout parent asset for asset " + assetRef + ": " + parentAssetRef);

        // When another top-level action holds a lock on the parent, this waits for the unlock, and
        // the parent's state may have changed meanwhile.
        boolean wasLocked = false;
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            Action action = lockManager.getLockedBy(parentAssetRef);
            if (action != null && action.getTopLevelAction() != getTopLevelAction()) {
                wasLocked = true;
                lockManager.waitForUnlock(parentAssetRef);
            }
        }

        // After a wait or a dialog the parent is force-loaded again; it stays valid only if the
        // current user still holds it and its local info file exists.
        if (wasLocked || mustShowDialog) {
            // reload the selected parent asset to check whether it is still checked out by the current user
            AssetRef oldParentAssetRef = parentAssetRef;
            parentAssetRef = LoadAssetsAction.forceLoadAsset(this,
                    parentAssetRef.getAsset().getCacheKey());
            boolean isValid = parentAssetRef != null
                        && parentAssetRef.getAsset().getCheckedOutBy() == getSession().getUserID()
                        && assetManager.existsLocalInfoFile(parentAssetRef.getAsset());
            if (!isValid) {
                logger.info("parent asset is no longer checkedout: " + parentAssetRef);
                // A parent chosen in the dialog that became invalid is an error, but a single
                // found parent that became invalid just gives null, so the asset is checked out on
                // its own.
                if (mustShowDialog) {
                    // the selected parent is no longer checked out
                    throw new MessageException("parent-asset-no-longer-checkedout", oldParentAssetRef.getDisplayName());
                } else {
                    // the only parent found is no longer checked out
                    parentAssetRef = null;
                }
            }
        }
        return parentAssetRef;
    }

    private void addAssetActionCheckoutLocal(AssetRef assetRef, AssetTransaction assetTransaction) throws Exception {
        AssetApplicationManager assetApplicationManager = AssetApplicationManager.getInstance();
        Asset asset = assetRef.getAsset();
        AssetAction assetAction = null;

        // For an asset checked out inside a parent, the local checkout is normally done through
        // the parent.
        if (asset.getCheckedOutInsideId() > -1) {
            AssetRef parentAssetRef = AssetFactory.createTempAsset(asset.getDBName(), asset.getCheckedOutInsideId(), -1, -2);
            if (assetManager.supportsLocalFileAccess()) {
                // check the local info file
                if (!assetManager.existsLocalInfoFile(parentAssetRef.getAsset())) {
                    appSession.throwDetailedException("asset-no-local-file", parentAssetRef.getAsset().getDisplayName());
                }
                // Offline the parent's state can only come from its local info file.
                if (!appSession.isOnline()) {
                    assetManager.readLocalInfoFile(parentAssetRef);
                }
            }
            // Online and in the same database, the parent is loaded from the server.
            if (appSession.isOnline() && appSession.getDatabaseName().equals(parentAssetRef.getDBName())) {
                // load the parent asset
                LoadAssetsAction.loadAsset(this, parentAssetRef);
            }
            AssetApplication parentApplication = assetApplicationManager.getAssetApplication(parentAssetRef);
            // For a parent that is not a book asset, one action with code 4 is built for the
            // parent instead of the asset; a book asset parent leaves the asset to get its own
            // action.
            if (!parentApplication.isBookAsset(parentAssetRef)) {
                // if the parent asset already has an action in the transaction it is not necessary to add a second one
                for (AssetAction action: assetTransaction.getAssetActions(4)) {
                    if (action.getAssetRef().getId() == parentAssetRef.getId()) {
                        // The parent already has an action in this transaction, so nothing is
                        // added for this asset.
                        return;
                    }
                }
                assetAction = parentApplication.createAssetAction(appSession, parentAssetRef, 4);
            }
        }

        // Reached for assets without a parent, or whose parent is a book asset.
        if (assetAction == null) {
            AssetApplication assetApplication = assetApplicationManager.getAssetApplication(assetRef);
            assetAction = assetApplication.createAssetAction(appSession, assetRef, 4);
        }
        if (actionOptions != null) {
            assetAction.setOptions(actionOptions);
        }
        assetTransaction.add(assetAction);
    }

    private AssetApplication getMappedAssetApplication(AssetRef assetRef) {
        // A forced application overrides the mapping for every asset.
        if (forcedAssetApplication != null) {
            return forcedAssetApplication;
        }
        return AssetApplicationManager.getInstance().mapAssetApplication(appSession, assetRef);
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("action-checkout-description");
    }

    @Override
    public void lockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            // Locks the input refs, matching unlockObjects, so the locked set does not depend on
            // how far execute got.
            lockManager.lockObjects(this, assetRefs);
            lockManager.notifyObservers();
        }
    }

    public void setModifierAlt(boolean modifierSet) {
        // Stores the flag in the input data under "modAlt"; the two setters below do the same for
        // "modShift" and "modCtrl".
        getInputData().setProperty("modAlt", modifierSet);
    }

    public void setModifierShift(boolean modifierSet) {
        getInputData().setProperty("modShift", modifierSet);
    }

    public void setModifierControl(boolean modifierSet) {
        getInputData().setProperty("modCtrl", modifierSet);
    }

    @Override
    public void unlockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            // Releases the same input refs that lockObjects locked and notifies observers of the
            // change.
            lockManager.unlockObjects(this, assetRefs);
            lockManager.notifyObservers();
        }
    }
}
