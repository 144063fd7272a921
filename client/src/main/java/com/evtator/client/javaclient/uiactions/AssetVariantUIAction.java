package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUpdate;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelSubType;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.util.UUIDGenerator;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UI action for variant management: create variants, change the variant type, reset the update flag
 * and show the original asset of a variant.
 */
public class AssetVariantUIAction extends AssetUIAction  {

    // server command that duplicates the selected assets
    private static final String CLEANUP_CMD = "asset.asset-duplicate";

    /**
     * Raw type attribute from the action XML; besides feeding variantSubType, it is compared
     * directly in calculateEnabledState for the "replace-resource" case.
     */
    private String type;
    /**
     * Derived from type in the constructor; null when type matches none of the six known names,
     * for example when the attribute is missing.
     */
    private AssetRelSubType variantSubType;
    /**
     * Any value other than create, change, reset or show-original leaves the action disabled,
     * because calculateEnabledState then falls through to false.
     */
    private String mode;
    /**
     * In change mode, true makes the action edit the variant relations of the selected assets'
     * children rather than the selection's own parent relations.
     */
    private boolean isChildren;

    /**
     * Reads all configuration once from the action XML, so these fields stay fixed for the
     * action's lifetime; updateEnabledState runs last, after every field is set.
     */
    public AssetVariantUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);

        type = actionXml.get("@type");          // variant sub type
        mode = actionXml.get("@mode");          // create | change | reset | show-original
        isChildren = actionXml.getBoolean("@is-children", false);

        // Exact, case-sensitive match: "manual-noupdateflag" gives
        // VARIANT_MANUAL_NO_CONTENT_UPDATE, while "Manual" falls through to null.
        if ("client-auto".equals(type)) {
            variantSubType = AssetRelSubType.VARIANT_CLIENT_AUTO;
        }
        else if ("server-auto".equals(type)) {
            variantSubType = AssetRelSubType.VARIANT_SERVER_AUTO;
        }
        else if ("manual".equals(type)) {
            variantSubType = AssetRelSubType.VARIANT_MANUAL;
        }
        else if ("manual-noupdateflag".equals(type)) {
            variantSubType = AssetRelSubType.VARIANT_MANUAL_NO_CONTENT_UPDATE;
        }
        else if ("transformation".equals(type)) {
            variantSubType = AssetRelSubType.VARIANT_TRANSFORMATION;
        }
        else if ("replace-resource".equals(type)) {
            variantSubType = AssetRelSubType.VARIANT_RESOURCE_REPLACE;
        }
        else {
            variantSubType = null;
        }

        updateEnabledState();
    }

    /**
     * Checks run in a fixed order and the first failure returns false: selection present, enabled,
     * online and non-empty; not locked; same database as the session; then mode-specific rules.
     * The null test comes first, so the short-circuiting || keeps the later getAssetSelection()
     * calls in the same condition from running on a null selection.
     */
    @Override
    public boolean calculateEnabledState() {
        //disable if no assets are selected
        if ((getAssetSelection() == null || !getAssetSelection().isEnabled())
            // Offline
            || !getAssetSelection().isOnline() || getAssetSelection().isEmpty()) {
            return false;
        }

        //disable if assets are(is) locked
        if (isLocked()) {
          return false;
        }

        //disable if assets belong to another database than the session
        AssetRef[] assetRefs = getAssetSelection().getAssets();
        String sessionDBName = appSession.getDatabaseName();
        // Every selected asset must come from the session's database; a single mismatch, as in a
        // selection that mixes two databases, disables the action.
        for (int ii = 0; ii < assetRefs.length; ii++) {
            Asset asset = assetRefs[ii].getAsset();
            if (!asset.getDBName().equals(sessionDBName)) {
                return false;
            }
        }

        // disable on resource replacement variants in general
        if ("replace-resource".equals(type) && AssetRelSubType.VARIANT_RESOURCE_REPLACE.equals(variantSubType)
                && assetRefs[0].getAsset().struct().getParentAssetRelIter(AssetRelSubType.VARIANT_RESOURCE_REPLACE).exists()) {
            // Only the first selected asset is inspected here. When it already has a
            // resource-replace parent relation, a replace-resource action is disabled whatever its
            // mode.
            return false;
        }

        if ("show-original".equals(mode)) {
            // Show-original needs exactly one asset, because executeUIAction opens only the first
            // entry. It is enabled only when that asset has at least one variant parent relation,
            // and it skips the permission checks below.
            if (assetRefs.length != 1) {
                return false;
            }
            // <disable> if asset is no variant
            return (assetRefs[0]).getAsset().struct().getParentAssetRelIter(AssetRelType.VARIANT).exists();
        }

        // no variant permission ?
        if (!AssetPermissionManager.getPermissionAssetRelVariant(assetRefs)) {
            // Applies to create, change and reset alike; show-original has already returned above.
            return false;
        }

        // Create needs permission to check in new assets, either kind of checkout permission
        // (read-only or normal), and a true hasNonOwnerAccess result for the selection.
        if ("create".equals(mode)) {
            // no checkin_new,  state not readonly
            return AssetPermissionManager.getPermissionCheckinNew()
                       && (AssetPermissionManager.getPermissionCheckoutReadonly(assetRefs)
                             || AssetPermissionManager.getPermissionCheckout(assetRefs))
                       // no non-owner access !
                       && AssetPermissionManager.hasNonOwnerAccess(assetRefs);
        }

        if ("change".equals(mode)) {
            // valid variant relations ?
            if (!isChildren) {
                // For the selection's own parent relations, the rel-type check and the subtype
                // permission are called with true; the isChildren branch below repeats both calls
                // with false.
                if (!assetManager.existsAssetRelType(assetRefs, AssetRelType.VARIANT, true, false)) {
                    return false;
                }

                // no change variant permission ?
                if (!AssetPermissionManager.getPermissionChangeVariantSubType(assetRefs, variantSubType, true)) {
                    return false;
                }
            }
            else {
                // valid variant relations ?
                if (!assetManager.existsAssetRelType(assetRefs, AssetRelType.VARIANT, false, false)) {
                    return false;
                }

                // no change variant permission ?
                if (!AssetPermissionManager.getPermissionChangeVariantSubType(assetRefs, variantSubType, false)) {
                    return false;
                }

            }
            return true;
        }

        // Reset uses the same rel-type check as non-children change mode, then its own permission
        // for resetting the manual-variant update flag.
        if ("reset".equals(mode)) {
            // valid variant relations ?
            if (!assetManager.existsAssetRelType(assetRefs, AssetRelType.VARIANT, true, false)) {
                return false;
            }

            // no reset variant update flag permission ?
            if (!AssetPermissionManager.getPermissionResetManualVariantUpdateFlag(assetRefs)) {
                return false;
            }
            return true;
        }
        // Reached for an unknown or missing mode.
        return false;
    }

    /**
     * Lets callers tell create-mode instances apart without reading the mode string.
     */
    public boolean isCreateAction() {
        return "create".equals(mode);
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // StackOverflow: Because popup menu is shown on mouse down this method will be called during release (mouse up). In some cases (special slow PC)
        // scheduleAsync() executes Action.execute() of other thread before windows gets mouse up event. Furthermore shown dialog is immediately closed.
        // --> this is probably a configuration issue, perhaps is OS specific -> So we make a sync check.

        if (!calculateEnabledState()) {
            return;
        }
        // Called without a transaction callback, so a create run started from the UI hands null on
        // to scheduleAsync.
        executeUIAction(null);
    }

    /**
     * Entry point for callers that supply a transaction callback; only create mode forwards it,
     * while change, reset and show-original ignore it. It repeats the enabled check because it can
     * be called directly, not only from uiActionPerformed.
     */
    public void executeUIAction(final AssetTransaction.TransactionCallback transactionCallback) throws Exception {
        // StackOverflow: Because popup menu is shown on mouse down this method will be called during release (mouse up). In some cases (special slow PC)
        // scheduleAsync() executes Action.execute() of other thread before windows gets mouse up event. Furthermore shown dialog is immediately closed.
        // --> this is probably a configuration issue, perhaps is OS specific

        if (!calculateEnabledState()) {
            return;
        }
        if ("create".equals(mode)) {
            // Runs doAsync asynchronously; doAsync casts the action's user parameter to
            // TransactionCallback, so that parameter has to be a callback or null.
            scheduleAsync("create-variant", transactionCallback);
        }
        else if ("change".equals(mode)) {
            Action action = null;
            if (isChildren) {
                // The selection is first resolved to current versions. The negated isForce()
                // becomes showDialog, so the confirmation dialog appears unless force is set.
                action = new ChangeChildVariantTypeAction(appSession, getCurrentVersionsOfSelectedAssets(), variantSubType, !isForce());
            }
            else {
                action = new ChangeParentVariantTypeAction(appSession, getCurrentVersionsOfSelectedAssets(), variantSubType, !isForce());
            }
            // The owner is set before execution, ahead of any confirmation dialog the action may
            // show.
            action.setOwner(window);

            Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
            // Runs with a progress dialog titled by the action's description;
            // defaultActionStateListener is passed along as the state listener.
            ActionManager.execute(action, progressDialog, defaultActionStateListener);
        }
        else if ("reset".equals(mode)) {
            Action action = new ResetVariantUpdateFlagAction(appSession, getCurrentVersionsOfSelectedAssets(), !isForce());
            action.setOwner(window);

            Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
            ActionManager.execute(action, progressDialog, defaultActionStateListener);
        }
        else if ("show-original".equals(mode)) {
            // Reads the boolean new-window attribute of the action XML, defaulting to false.
            boolean openInNewWindow = actionXml.getAttrBoolean("new-window", false);

            // Only index 0 is used, which is enough because calculateEnabledState allows
            // show-original only for exactly one selected asset.
            AssetShowRelationsUIAction.showParentAssets(getCurrentVersionsOfSelectedAssets()[0], false, AssetRelType.VARIANT, window, openInNewWindow);
        }

    }

    /**
     * Re-reads the selection on every call; checked-out entries are replaced by loaded current
     * versions, so this can block on server loads.
     */
    private AssetRef[] getCurrentVersionsOfSelectedAssets() throws Exception {
        AssetRef[] selectedAssets = getAssetSelection().getAssets();
        selectedAssets = replaceCheckedOutAssets(selectedAssets);
        return selectedAssets;
    }

    /**
     * Returns a new array of the same length and order and leaves the input array untouched.
     * Example: for [A (currversion 3), B (currversion -2)] the result is [A, the loaded ref for
     * key (B's id, 0, 0)].
     */
    private AssetRef[] replaceCheckedOutAssets(AssetRef[] assetRefs) throws Exception {
        AssetRef[] newAssetRefs = new AssetRef[assetRefs.length];

        for (int i = 0; i < assetRefs.length; i++) {
            AssetRef assetRef = assetRefs[i];

            // Assets are checked out and have currVersion = -2
            if (assetRef.getCurrversion() == -2) {
                // Load current version
                AssetCacheKey key = new AssetCacheKey(assetRef.getId(), 0, 0);
                // Loads synchronously on the calling thread, and only the first result is used.
                LoadAssetsAction loadAction = new LoadAssetsAction(appSession, key);
                loadAction.startExecution();
                assetRef = loadAction.getResultAssetRefs()[0];
            }

            newAssetRefs[i] = assetRef;
        }

        return newAssetRefs;
    }

    /**
     * Does work only in create mode; every other mode leaves it without effect. It duplicates the
     * current versions on the server, builds a variant from each duplicate against its origin, and
     * checks the variants in as new assets within this same async action.
     */
    @Override
    public void doAsync(Action act) throws Throwable {
        AssetRef[] selectedAssets = getCurrentVersionsOfSelectedAssets();
        if ("create".equals(mode)) {
            // Duplicate the selected assets on the server
            AXml assetsXml = AXml.createElement("assets");
            // Each selected asset becomes one asset element carrying its id and current version,
            // in selection order; the reply is matched back to the selection by that order.
            for (AssetRef assetRef : selectedAssets) {
                AXml assetXml = AXml.createElement("asset");
                assetXml.setAttr("id", assetRef.getAsset().getId());
                assetXml.setAttr("currversion", assetRef.getCurrversion());
                assetsXml.appendChild(assetXml);
            }

            // The command is released in the finally block below, including when executeSync
            // throws.
            RMIClientCommand rmiCommand = act.createRmiCommand(CLEANUP_CMD);
            try {
                // For transformation variants there must the no children taken into for duplication.
                if (variantSubType.equals(AssetRelSubType.VARIANT_TRANSFORMATION)) {
                    // Set on the root assets element, so it covers every asset in the request;
                    // other subtypes leave the attribute unset.
                    assetsXml.put("@recursive", false);
                }
                rmiCommand.setDataSlotXml("data", assetsXml);
                // Blocks until the server replies; the reply is then read from the same data slot
                // just below.
                rmiCommand.executeSync();

                AXml resultXml = rmiCommand.getDataSlotXml("data");
                AXml elementXml = resultXml.getFirstChildElement();

                // Reply elements are paired with selected assets by position, with element n taken
                // as the duplicate of selectedAssets[n]. Example with A and B selected: afterwards
                // originAsset is [A, B], and selectedAssets holds two new Asset objects filled
                // from the reply XML, each keeping its origin's database name.
                int pos = 0;
                AssetRef[] originAsset = new AssetRef[selectedAssets.length];
                while (elementXml!=null) {
                	originAsset[pos] = selectedAssets[pos];
                    selectedAssets[pos] = new AssetRef(new Asset().setDBName(selectedAssets[pos].getDBName()));
                    AssetUpdate.fromXml(selectedAssets[pos].getAsset(), elementXml);
                    elementXml = elementXml.getNextSiblingElement();
                    pos++;
                }
                // Create variant
                AssetRef[] variantAssets = new AssetRef[selectedAssets.length];
                // The duplicate's own asset application creates each variant, given the duplicate,
                // its origin and the configured subtype.
                for (int i = 0; i < selectedAssets.length; i++) {
                    AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(selectedAssets[i]);
                    variantAssets[i] = assetApplication.createVariant(selectedAssets[i], originAsset[i], variantSubType);
                }

              // The user parameter is cast to TransactionCallback and may be null.
              AssetTransaction.TransactionCallback transactionCallback = (AssetTransaction.TransactionCallback) act.getUserParam();
              AssetRef connectToParentAssetRef = null;
              // Checks the variants in within this async action, with no parent asset to connect
              // to. The negated isForce() is passed here as it is to the change and reset actions.
              NewAssetUIAction.checkinNewAssetSync(act, appSession, variantAssets, !isForce(), window, transactionCallback, connectToParentAssetRef, null);

            } finally {
                rmiCommand.release();
            }
        }
    }

    // helper method for actions change variant type and reset update flag
    // ==> transforms a list of asset references with a history function into one asset transaction
    private void executeAssetTransaction(List<AssetRef> assetRefs, Action parentAction, Asset.HistoryFunction assetHistory) throws UserCancelledException, Throwable {
        // Collects one AssetAction per asset into a single transaction. Each one is created by the
        // application registered for the asset's actual application, with the fixed code 11 and
        // the given history function.
        AssetTransaction assetTransaction = new AssetTransaction(appSession);
        for (AssetRef tempAssetRef : assetRefs) {
            AssetApplication application = AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef.getAsset().getActualApplication());
            AssetAction action = application.createAssetAction(appSession, tempAssetRef, 11, assetHistory);
            assetTransaction.add(action);
        }
        // The transaction runs through the calling action's executeNextEx, so it executes inside
        // that action rather than as a separate top-level action.
        parentAction.executeNextEx(assetTransaction);
    }

    // Action to change the variant sub type of one ore more assets, e. g. from "variant.manual" to "variant.server-auto"
    private final class ChangeParentVariantTypeAction extends Action {
        /**
         * Current-version refs of the selection; these are what get locked, while execute builds
         * its edits on refs created from them by createTempAssetRefs.
         */
        private AssetRef[] assetRefs;
        private AssetRelSubType newSubType;
        private boolean showDialog;

        ChangeParentVariantTypeAction(ApplicationSession appSession, AssetRef[] assetRefs, AssetRelSubType newSubType, boolean showDialog) {
            super(appSession);
            this.assetRefs = assetRefs;
            this.newSubType = newSubType;
            this.showDialog = showDialog;
        }

        @Override
        public String getDescription() {
            return appSession.getLocalizedString("action-variant-change-description", new Object[0]);
        }

        /**
         * Locks the selected refs under this action and notifies the lock manager's observers;
         * without a lock manager it does nothing.
         */
        public void lockObjects() {
            LockedObjects lockManager = getLockManager();
            if (lockManager != null) {
                lockManager.lockObjects(this, assetRefs);
                lockManager.notifyObservers();
            }
        }

        /**
         * Releases the same refs that lockObjects locked, under the same owner, and notifies
         * observers again.
         */
        public void unlockObjects() {
            LockedObjects lockManager = getLockManager();
            if (lockManager != null) {
                lockManager.unlockObjects(this, assetRefs);
                lockManager.notifyObservers();
            }
        }

        /**
         * Works on refs from createTempAssetRefs rather than on assetRefs, and the transaction is
         * built from those refs.
         */
        public void execute() throws Throwable {
            setIndeterminateProgress(true);

            AssetRef[] tempAssetRefs = assetManager.createTempAssetRefs(assetRefs);
            // Display name of the target subtype, used in the log lines, the error message and the
            // confirmation text.
            String newSubTypeName = assetManager.getAssetRelSubTypeName(AssetRelType.VARIANT, newSubType);

             List<AssetRef> transactionAssetRefs = new ArrayList<>();

            for (int i = 0; i < tempAssetRefs.length; i++) {
                AssetRef tempAssetRef = tempAssetRefs[i];

                // search variant relation of asset which sub type should be changed
                ParentAssetRel parentRel = null;
                // Takes the first VARIANT parent relation whose subtype differs from the target
                // and changes only that one. Example: with a manual and a server-auto relation and
                // a server-auto target, the manual one is picked; when every relation is already
                // server-auto, the asset is skipped.
                for (ParentAssetRel variantRel : tempAssetRef.getAsset().struct().getParentAssetRelIter(AssetRelType.VARIANT)) {
                    if (variantRel.getSubtype() != newSubType) {
                        parentRel = variantRel;
                        break;
                    }
                }

                if (parentRel != null) {
                    parentRel.changeVariantSubType(newSubType);
                    // resource replacement variants get a new uuid and resource key if the parent has a resource key
                    if (newSubType == AssetRelSubType.VARIANT_RESOURCE_REPLACE) {
                        // Loads the parent synchronously, using the relation's parent version and
                        // current version at index 0, only to see whether it carries a
                        // resource-key feature.
                        long parentAssetId = parentRel.getParentAsset();
                        int currversion = parentRel.getParentCurrversion(0);
                        AssetCacheKey key = new AssetCacheKey(parentAssetId, parentRel.getParentVersion(0), currversion);
                        LoadAssetsAction loadAction = new LoadAssetsAction(appSession, key);
                        loadAction.startExecution();
                        AssetRef parentAssetRef = loadAction.getResultAssetRefs()[0];
                        AssetFeature resourceFeature = parentAssetRef.struct().getAssetFeature("evtator:resource-key");

                        // The same new UUID is written to both evtator:uuid and
                        // evtator:resource-key.
                        if(resourceFeature != null) {
                            // A new type-1 UUID is generated for each changed asset, so no two
                            // variants share a value.
                            String uuid = UUIDGenerator.createType1UUID().toString();
                            tempAssetRef.struct().createAssetFeature("evtator:uuid").setValueString(uuid);
                            tempAssetRef.struct().createAssetFeature("evtator:resource-key").setValueString(uuid);
                        }
                    }
                    // Only assets whose relation was actually changed go into the transaction.
                    transactionAssetRefs.add(tempAssetRef);
                    logger.info("change variant type of asset " + tempAssetRef + " to \"" + newSubTypeName + "\" (" + newSubType + ") - parentRel=" + parentRel);
                }
            }

            // Fails when no selected asset had a relation to change, for example when all
            // relations already use the target subtype.
            if(transactionAssetRefs.isEmpty()) {
                throw new IllegalStateException("no parent variant rel of subtype \"" + newSubTypeName + "\" found for assets " + Arrays.toString(tempAssetRefs));
            }

            // check if the change needs a manually confirmation
            if (showDialog) {
                // The progress display is hidden while the confirmation is open and shown again
                // afterwards. Declining returns before executeAssetTransaction, so the relation
                // changes are never submitted.
                hide();
                String message = appSession.getLocalizedString("action-variant-change-confirm", new Object[] {newSubTypeName});
                if (!DialogFactory.showConfirmDialog("", message, getOwnerWindowComponent())) {
                    return;
                }
                show();

            }
            // execute action to change the variant sub type of the assets
            executeAssetTransaction(transactionAssetRefs, this, Asset.HistoryFunction.VARIANT_UPDATE);
        }
    }

    // Action to change the variant sub type of the variant children of one ore more assets, e. g. from "variant.manual" to "variant.server-auto"
    private final class ChangeChildVariantTypeAction extends Action {
        /**
         * Parents whose variant children get changed; only these parents are locked, not the
         * children.
         */
        private AssetRef[] assetRefs;
        private AssetRelSubType newSubType;
        private boolean showDialog;

        ChangeChildVariantTypeAction(ApplicationSession appSession, AssetRef[] assetRefs, AssetRelSubType newSubType, boolean showDialog) {
            super(appSession);
            this.assetRefs = assetRefs;
            this.newSubType = newSubType;
            this.showDialog = showDialog;
        }

        @Override
        public String getDescription() {
            return appSession.getLocalizedString("action-variant-change-description", new Object[0]);
        }

        public void lockObjects() {
            LockedObjects lockManager = getLockManager();
            if (lockManager != null) {
                lockManager.lockObjects(this, assetRefs);
                lockManager.notifyObservers();
            }
        }

        public void unlockObjects() {
            LockedObjects lockManager = getLockManager();
            if (lockManager != null) {
                lockManager.unlockObjects(this, assetRefs);
                lockManager.notifyObservers();
            }
        }

        /**
         * Makes two passes over the parents' VARIANT child relations. The first builds a temp ref
         * for each child and loads them all in one batch; the second finds each loaded child and
         * edits its relation to that parent.
         */
        public void execute() throws Throwable {
            setIndeterminateProgress(true);

            // for performance load assets in advance
            String newSubTypeName = assetManager.getAssetRelSubTypeName(AssetRelType.VARIANT, newSubType);

            List<AssetRef> transactionAssetRefs = new ArrayList<>();

            List<AssetRef> childAssetRefs = new ArrayList<>();
            for (AssetRef assetRef : assetRefs) {
                
                for (ChildAssetRel rel : assetRef.getAsset().struct().getChildAssetRelIter(AssetRelType.VARIANT)) {
                    
                    long assetID = rel.getChildAsset();
                    //new temp assets from given assets
                    AssetRef tempAssetRef = AssetFactory.createTempAsset(assetRef.getAsset().getDBName(), assetID, -1, 0);
                    
                    // Each temp ref uses the parent's database name and the child id together with
                    // the fixed values -1 and 0.
                    childAssetRefs.add(tempAssetRef);
                }
            }
            //load children
            LoadAssetsAction.loadAssetsByAssetRefs(this, childAssetRefs);

            // collect the assets to be changed in the list
            for(AssetRef parentAssetRef: assetRefs){
                for (ChildAssetRel rel : parentAssetRef.getAsset().struct().getChildAssetRelIter(AssetRelType.VARIANT)) {
                    
                    long assetID = rel.getChildAsset();              
                    
                    // search parent variant relation of asset which sub type should be changed
                    AssetRef childAssetRef = AssetUtil.findByIdAndCurrversion(childAssetRefs, assetID, 0);
                    // The child is looked up by id with currversion 0, then its VARIANT relation
                    // to this particular parent is fetched.
                    ParentAssetRel parentRel = childAssetRef.getAsset().struct().getParentAssetRelEx(parentAssetRef.getAsset(), AssetRelType.VARIANT);

                    // Relations already at the target subtype are skipped, so a rerun on a fully
                    // converted set changes nothing and ends in the exception below.
                    if (parentRel.getSubtype() == newSubType) {
                        continue;
                    }

                    parentRel.changeVariantSubType(newSubType);
                    // resource replacement variants get a new uuid and resource key if the parent has a resource key
                    if (newSubType == AssetRelSubType.VARIANT_RESOURCE_REPLACE) {
                        // Unlike the parent-side action, this reads the resource-key feature from
                        // the parent ref already at hand, with no extra load.
                        AssetFeature resourceFeature = parentAssetRef.struct().getAssetFeature("evtator:resource-key");
                        if(resourceFeature != null) {
                            String uuid = UUIDGenerator.createType1UUID().toString();
                            childAssetRef.struct().createAssetFeature("evtator:uuid").setValueString(uuid);
                            childAssetRef.struct().createAssetFeature("evtator:resource-key").setValueString(uuid);
                       }
                   }
                    transactionAssetRefs.add(childAssetRef);
                    logger.info("change variant type of asset " + childAssetRef + " to \"" + newSubTypeName + "\" (" + newSubType + ") - parentRel=" + parentRel);
                }
            }

            // Raised when every child relation already has the target subtype, or when the parents
            // have no variant children.
            if(transactionAssetRefs.isEmpty()) {
                throw new IllegalStateException("no parent variant rel of subtype \"" + newSubTypeName + "\" found for assets " + childAssetRefs);
            }

            // check if the change needs a manually confirmation
            if (showDialog) {
                // Follows the same hide, confirm and show sequence as the parent-side action, with
                // a children-specific message.
                hide();
                String message = appSession.getLocalizedString("action-variant-change-children-confirm", new Object[] { newSubTypeName });
                if (!DialogFactory.showConfirmDialog("", message, getOwnerWindowComponent())) {
                    return;
                }
                show();

            }
            // execute action to change the variant sub type of the assets
            executeAssetTransaction(transactionAssetRefs, this, Asset.HistoryFunction.VARIANT_UPDATE);
        }
    }

    // Action to reset the update flags of manual variants
    private final class ResetVariantUpdateFlagAction extends Action {
            /**
             * Selection refs that are locked for the run; execute builds the transaction from temp
             * refs created from them.
             */
            private AssetRef[] assetRefs;
        private boolean showDialog;

            ResetVariantUpdateFlagAction(ApplicationSession appSession, AssetRef[] assetRefs, boolean showDialog) {
                super(appSession);
                this.assetRefs = assetRefs;
            this.showDialog = showDialog;
            }

            @Override
            public String getDescription() {
                return appSession.getLocalizedString("action-variant-reset-updateflag-description", new Object[0]);
            }

            public void lockObjects() {
                LockedObjects lockManager = getLockManager();
                if (lockManager != null) {
                    lockManager.lockObjects(this, assetRefs);
                    lockManager.notifyObservers();
                }
            }

            public void unlockObjects() {
                LockedObjects lockManager = getLockManager();
                if (lockManager != null) {
                    lockManager.unlockObjects(this, assetRefs);
                    lockManager.notifyObservers();
                }
            }

            /**
             * Resets every flagged manual variant relation of each asset. An asset with two such
             * relations has both reset but enters the transaction once.
             */
            public void execute() throws Throwable {
                setIndeterminateProgress(true);

                AssetRef[] tempAssetRefs = assetManager.createTempAssetRefs(assetRefs);

                List<AssetRef> transactionAssetRefs = new ArrayList<>();

                for (AssetRef tempAssetRef : tempAssetRefs) {

                    // search variant relation of asset which update flag should be reset
                    boolean assetChanged = false;
                    for (ParentAssetRel variantRel : tempAssetRef.getAsset().struct().getParentAssetRelIter(AssetRelType.VARIANT)) {
                        // Only VARIANT_MANUAL relations carrying the update-content flag qualify;
                        // other subtypes and unflagged relations are left alone.
                        if (variantRel.getSubtype() == AssetRelSubType.VARIANT_MANUAL && variantRel.isHasUpdateContent()) {

                            // reset must set parent_content_version to current version
                            AssetRef tempParentAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, variantRel.getParentAsset(), 0);
                            // Records the content version of the parent's current version, loaded
                            // synchronously once per relation.
                            variantRel.setParentContentVersion(tempParentAssetRef.getAsset().getContentVersion());
                            variantRel.setForceUpdateContent(false);
                            assetChanged = true;
                            logger.info("reset update flag of variant asset " + tempAssetRef + " - parentRel=" + variantRel);
                        }
                    }

                    // The flag ensures that each asset enters the transaction at most once.
                    if (assetChanged) {
                        transactionAssetRefs.add(tempAssetRef);
                    }
                }

                // Fails when no selected asset had a flagged manual variant relation.
                if (transactionAssetRefs.isEmpty()) {
                    throw new IllegalStateException("no parent variant relation found for assets " + Arrays.toString(tempAssetRefs));
                }

                // check if the change needs a manually confirmation
                if (showDialog) {
                    // Declining returns before the transaction runs, so none of the resets are
                    // submitted.
                    hide();
                    String message = appSession.getLocalizedString("action-variant-reset-updateflag-confirm", new Object[0]);
                    if (!DialogFactory.showConfirmDialog("", message, getOwnerWindowComponent())) {
                        return;
                    }
                    show();
                }

                // create and execute update content multi transaction for assets
                executeAssetTransaction(transactionAssetRefs, this, Asset.HistoryFunction.VARIANT_UPDATE);
            }
        }
}
