package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This action performs a "check in new" on multiple assets in one transaction.
 */
public class CheckinNewAction extends Action {
    public static final String prop_insideOfParentAsset = "parentAsset";
    public static final String prop_connectToParentAsset = "connectToParentAsset";
    public static final String prop_options = "options";
    public static final String prop_canKeepOpen = "canKeepOpen";
    public static final String prop_showDialogFor = "showDialogFor";
    private static final String prop_pageId = "pageId";
    public static final String prop_dialogKey = "dialogKey";

    /**
     * Used for {@link #prop_showDialogFor}.
     */
    public enum ShowDialogFor {
        /**
         * Don't show a dialog.
         */
        NONE,
        /**
         * Show a dialog for all assets.
         */
        ALL,
        /**
         * Show a dialog for all assets except the first one in the list.
         */
        ALL_EXCEPT_FIRST,
        /**
         * Only show a dialog for the first one in the list.
         */
        ONLY_FIRST
    }

    /**
     * Off by default, so names containing '*' keep the literal asterisk unless a caller enables
     * replacement.
     */
    private boolean doWildcardReplacement = false;
    private ImportPreferences importParam;
    private AssetTransaction.TransactionCallback transactionCallback;

    /** true if this action is called from import ui */
    private boolean isImport;

    private final DefaultAssetManager assetManager;

    private AssetRef insideOfParentAsset;

    private AssetRef connectToParentAsset;

    /**
     * List of assets for execute.
     */
    private AssetRef[] assetRefs;
    private boolean canKeepOpen;
    private ShowDialogFor showDialogFor;
    private Map<Integer, Object> options;
    /** use custom dialog key */
    private String dialogKey;
    /** The data portion coming back from the dialog on pause-resume. */
    private ActionData dialogData = null;

    /** Page id passed as option to the asset actions */
    protected String pageId;

    /**
     * Constructor.
     */
    public CheckinNewAction(final ApplicationSession appSession, final ActionData data) {
        super(appSession, data);

        this.assetManager = appSession.getApplication().getAssetManager();
        setFetchServerEventsAtEndOfAction(true);

        // May be null; execute() then returns early without building a transaction or showing a
        // dialog.
        this.assetRefs = data.getAssetRefs();

        this.canKeepOpen = data.getPropertyBoolean(prop_canKeepOpen, false);
        this.insideOfParentAsset = (AssetRef) data.getProperty(prop_insideOfParentAsset);
        this.connectToParentAsset = (AssetRef) data.getProperty(prop_connectToParentAsset);
        this.showDialogFor = (ShowDialogFor) data.getProperty(prop_showDialogFor);
        // A missing property means a dialog is shown for every asset, not none.
        if (this.showDialogFor == null) this.showDialogFor = ShowDialogFor.ALL;
        // Stays null unless given; setOption() creates the map lazily on the first put.
        this.options = (Map<Integer, Object>) data.getProperty(prop_options);
        // may return null :
        this.pageId = data.getPropertyString(prop_pageId);
        this.dialogKey = data.getPropertyString(prop_dialogKey);
    }

    /**
     * Constructor.
     * @param assetRefs assets to check in
     */
    public CheckinNewAction(final Collection<AssetRef> assetRefs) {
        this(ApplicationSession.getSession(), createActionData(assetRefs));
    }

    /**
     * Constructor.
     * @param assetRefs assets to check in
     */
    public CheckinNewAction(final AssetRef[] assetRefs) {
        this(ApplicationSession.getSession(), createActionData(assetRefs));
    }

    /**
     * Create the action data that is to be used in the constructor.
     * @param assetRefs assets to check in
     * @return action data
     */
    private static ActionData createActionData(final AssetRef[] assetRefs) {
        ActionData data = new ActionData();
        data.setAssetRefs(assetRefs);
        return data;
    }

    /**
     * Create the action data that is to be used in the constructor.
     * @param assetRefs assets to check in
     * @return action data
     */
    private static ActionData createActionData(final Collection<AssetRef> assetRefs) {
        // Converts to the array form the rest of the action works with; iteration order of the
        // collection becomes the order in the transaction and the dialog.
        final AssetRef[] assetRefArr = assetRefs.toArray(new AssetRef[assetRefs.size()]);
        ActionData data = new ActionData();
        data.setAssetRefs(assetRefArr);
        return data;
    }

    /**
     * Create a new instance we can execute to check in.
     * @param appSession in which context to execute
     * @param parentAsset the asset the assets will be checked in "inside of"
     * @param assetRefs the assets to check in
     * @param options if set, pass options to assetTransaction
     * @param canKeepOpen whether to use the keep-open variant of the dialog
     * @param showDialog whether to let the user edit the asset in the dialog
     * @return the new action
     */
    public static CheckinNewAction createInstance(ApplicationSession appSession, AssetRef parentAsset, AssetRef[] assetRefs, Map<Integer, ?> options,
                                                  boolean canKeepOpen, boolean showDialog)
    {
        // Maps the boolean onto the enum, so true is ALL and false is NONE; partial variants need
        // the other overload.
        return createInstance(appSession, parentAsset, assetRefs, options, canKeepOpen, showDialog ? ShowDialogFor.ALL : ShowDialogFor.NONE);
    }

    /**
     * Create a new instance we can execute to check in.
     * @param appSession in which context to execute
     * @param parentAsset the asset the assets will be checked in "inside of"
     * @param assetRefs the assets to check in
     * @param options if set, pass options to assetTransaction
     * @param canKeepOpen whether to use the keep-open variant of the dialog
     * @param showDialogFor for which assets to show the dialog
     * @return the new action
     */
    public static CheckinNewAction createInstance(ApplicationSession appSession, AssetRef parentAsset, AssetRef[] assetRefs, Map<Integer, ?> options,
                                                  boolean canKeepOpen, ShowDialogFor showDialogFor)
    {
        ActionData data = new ActionData();
        data.setAssetRefs(assetRefs);
        data.setProperty(prop_insideOfParentAsset, parentAsset);
        data.setProperty(prop_options, options);
        data.setProperty(prop_canKeepOpen, canKeepOpen);
        data.setProperty(prop_showDialogFor, showDialogFor);

        CheckinNewAction oAction = new CheckinNewAction(appSession, data);
        return oAction;
    }

    /**
     * Create new action instance for a file
     * which will be returned to caller to do some configuration.
     * @param assetName name for new asset, or null to use default algorithm (i.e. typically filename)
     * @param connectToParentAsset optional; creates parent rel to this parent asset.
     *          Relation is parent of the new asset and child of connectToParentAsset.
     * @param relType optional; relation type to use for new rel if connectToParentAsset is != null
     * @return CheckinNewAction for File
     */
    public static CheckinNewAction createInstanceForFile(FileBase file, String assetName, AssetRef connectToParentAsset, AssetTyping.AssetRelType relType,
                                                         Map<Integer, ?> options, boolean showDialog)
    {
        final ApplicationSession appSession = AbstractApplication.getInstance().getSession();
        // Permission checks run before the temp asset is created, so a refused call leaves no temp
        // asset behind.
        if (!AssetPermissionManager.getPermissionCheckinNew()) {
            throw new SecurityException("no permission for checkinNew");
        }
        // The relation permission is only checked when a parent is given; relType may then be
        // null.
        if (connectToParentAsset != null && !AssetPermissionManager.getPermissionAssetRel(connectToParentAsset, relType)) {
            throw new SecurityException("no permission to create relation of type " + relType);
        }

        boolean assignNames = DefaultAssetManager.isCreateNewAssetsWithoutFileExtension(appSession);
        AssetRef newAssetRef = AssetFactory.createTempAsset(appSession, file, connectToParentAsset, assignNames);

        // An empty name is treated like null and the name from the temp asset factory is kept.
        if (assetName != null && assetName.length() > 0) {
            newAssetRef.getAsset().setName(assetName);
        }

        if (connectToParentAsset != null) {
            // The relation is built on the new asset itself, so the parent shows up in the
            // check-in dialog's relations, not via prop_connectToParentAsset.
            newAssetRef.getAsset().struct().createOrGetParentAssetRel(connectToParentAsset.getAsset(), relType);
        }

        // No inside-of parent here; the link to connectToParentAsset is only the relation created
        // above.
        final CheckinNewAction action = CheckinNewAction.createInstance(appSession, /*parentAsset*/ null, new AssetRef[] { newAssetRef },
            options, /*canKeepOpen*/ false, showDialog);
        return action;
    }

    /**
     * Set an option on the underlying transaction
     * @param key option number, from some Command.options.oFOO
     * @param value value of option, from some Command.options.oFOO
     */
    public void setOption(Integer key, Object value) {
        if (options == null) {
            options = new HashMap<Integer, Object>();
        }
        options.put(key, value);
    }

    /**
     * Set the parent asset that is passed to the check-in dialog.
     * @param parentAssetRef the parent asset ref to use, or null
     */
    public void setConnectToParentAsset(AssetRef parentAssetRef) {
        connectToParentAsset = parentAssetRef;
        // Written back to the input data as well, so the property and the field stay in step.
        getInputData().setProperty(prop_connectToParentAsset, parentAssetRef);
    }

    /**
     * Specify whether and for which assets we want to show the dialog
     * @param showDialogFor for which assets to show the dialog; null means ALL
     */
    public void setShowDialog(ShowDialogFor showDialogFor) {
        // Same null rule as the constructor: null means ALL.
        if (showDialogFor == null) showDialogFor = ShowDialogFor.ALL;
        this.showDialogFor = showDialogFor;
        getInputData().setProperty(prop_showDialogFor, showDialogFor);
    }

    /**
     * @param dialogKey  the key to use for the dialog, or null to use "dialog-asset-check-in-new" or "dialog-asset-check-in-new-keep-open"
     */
    public void setDialogKey(String dialogKey) {
        this.dialogKey = dialogKey;
    }

    /**
     * Set import preferences that are passed as option to each asset action.
     */
    public void setImportParam(ImportPreferences importParam) {
        this.importParam = importParam;
    }

    /**
     * Enable or disable wildcard replacement.
     * If enabled, one wildcard '*' in asset name gets a sequential number
     * @param doWildcardReplacement whether to do wildcard replacement
     */
    public void setDoWildcardReplacement(boolean doWildcardReplacement) {
        this.doWildcardReplacement = doWildcardReplacement;
    }

    public boolean getDoWildcardReplacement() {
        return doWildcardReplacement;
    }

    /**
     * @return the assetRefs
     */
    public AssetRef[] getResultAssets() {
        return this.assetRefs;
    }

    /**
     * Execute an action.
     *
     * @throws UserCancelledException in case user has cancelled this action
     */
    @Override
    protected void execute() throws UserCancelledException, Throwable {
        setIndeterminateProgress(true);

        // Without a reachable local folder, files of the new assets cannot be written, so the
        // action ends as a user cancel rather than an error.
        if (this.assetManager.supportsLocalFileAccess() && !this.assetManager.existsLocalFolder()) {
            throw new UserCancelledException();
        }
        if (this.assetRefs == null) {
            return;
        }

        AssetTransaction assetTransaction = createAssetTransaction();

        // The wrapper always runs first, so the caller's callback sees the sids already fixed in
        // state 5.
        assetTransaction.setTransactionCallback(new MyTransactionCallback(transactionCallback));

        this.setIndeterminateProgress(true);

        progressLog("action-checkinnew-progress1");

        AssetApplication parentAssetApplication = null;
        // if a parent-asset was provided, use its asset-application instead of the one from the new asset

        // a registered parent asset is replaced by a temp asset ref
        if (insideOfParentAsset != null) {
            if (insideOfParentAsset.isRegistered()) {
                // A registered parent is swapped for a temp ref so the transaction works on a
                // copy; the field now holds the temp ref, which the later identity check relies
                // on.
                insideOfParentAsset = insideOfParentAsset.createTempAssetRef();
            }
            parentAssetApplication = AssetApplicationManager.getInstance().getAssetApplication(insideOfParentAsset);
        }

        // One check-in-new action per asset, in input order; all are committed in a single
        // transaction.
        for (int i = 0; i < this.assetRefs.length; i++) {
            // well, use the passed-in parent asset application, if there is one
            AssetApplication assetApp = (insideOfParentAsset != null) ? parentAssetApplication : AssetApplicationManager.getInstance().getAssetApplication(
                    this.assetRefs[i]);

            /*
             * For checkin new inside, we do not want to change the parent asset.
             * Therefore only apply a command with or without parent asset if there
             * is a parent asset at all.
             */
            Asset.HistoryFunction historyFunction = getHistoryFunction(this.assetRefs[i]);
            // action id 1: check in new
            AssetAction assetAction = assetApp.createAssetAction(this.appSession, this.assetRefs[i], 1, historyFunction);

            // Set even when null, which gives a plain check-in without a parent.
            assetAction.setParentAssetRef(this.insideOfParentAsset);

            // if options are set, pass them on now
            if (this.options != null) {
                // The same map is shared by every asset action, so per-asset options cannot be set
                // here.
                assetAction.setOptions(this.options);
            }

            if (this.importParam != null) {
                assetAction.setOption(10, importParam);
            }

            if (pageId != null) {
                assetAction.setOption(15, pageId);
            }
            assetTransaction.add(assetAction);
        }

        // in case of checkout inside: call struct AM
        if (insideOfParentAsset != null) {
            assert parentAssetApplication != null;
            // Added after all check-in actions so the parent is updated once, with every new child
            // already in the transaction.
            AssetAction assetAction = parentAssetApplication.createAssetAction(this.appSession, insideOfParentAsset, 11);
            assetTransaction.add(assetAction);
        }

        AssetRef[] assetRefs;
        if (insideOfParentAsset != null) {
            // the list of all assetRefs of the transaction
            List<AssetRef> assetRefList = assetTransaction.getAssetRefList();

            // drop the parent asset from the result list
            Iterator<AssetRef> iter = assetRefList.iterator();
            while (iter.hasNext()) {
                AssetRef assetRef = iter.next();
                // Identity comparison on purpose: the temp ref created above is the exact object
                // that was added to the transaction.
                if (assetRef == insideOfParentAsset) {
                    iter.remove();
                    // Only the first match is removed; the parent is added once.
                    break;
                }
            }
            assetRefs = assetRefList.toArray(new AssetRef[assetRefList.size()]);
        }
        else {
            assetRefs = assetTransaction.getAssetRefArray();
        }

        if (isCanceled()) {
            throw new UserCancelledException();
        }
        // When it goes on, the assets are written to filesystem, and any dialog is displayed, which might edit.
        this.assetManager.checkFileSystemAccessEx(assetRefs, /*bRequireWritable*/ true);

        // Runs now for the initial refs and again in the callback, because the dialog may replace
        // asset objects.
        setCheckedOutInsideId(assetRefs);

        assetTransaction.addTransactionCallback(new AssetTransaction.TransactionCallback() {
            @Override
            public void beforeActions(AssetTransaction transaction, int cmdState) throws Exception {
                // only in command state 2
                if (cmdState != 2) {
                    return;
                }

                final List<AssetRef> checkinNewAssetRefs = new ArrayList<AssetRef>();
                // Only actions with id 1, so a parent update action (id 11) is never offered in
                // the dialog.
                for (AssetAction assetAction : transaction.getAssetActions(1)) {
                    checkinNewAssetRefs.add(assetAction.getAssetRef());
                }

                if (showDialogFor != ShowDialogFor.NONE) {
                    String dialogKeyToUse;
                    if (dialogKey == null) {
                        dialogKeyToUse = canKeepOpen ? "dialog-asset-check-in-new-keep-open" : "dialog-asset-check-in-new";
                    }
                    else {
                        dialogKeyToUse = dialogKey;
                    }
                    // The dialog can edit or replace assets, so the file system check is repeated
                    // afterwards on the refs the transaction holds.
                    CheckinNewAction.this.dialogData = showDialog(transaction, showDialogFor, checkinNewAssetRefs, dialogKeyToUse, doWildcardReplacement,
                        connectToParentAsset);
                    // asset-ref objects may be replaced
                }
                assetManager.checkFileSystemAccessEx(checkinNewAssetRefs, /*bRequireWritable*/ true);
                // Uses the result array captured before the dialog, not checkinNewAssetRefs.
                setCheckedOutInsideId(assetRefs);
            }

            @Override
            public void afterActions(AssetTransaction transaction, int cmdState) throws Exception {
            }

        });

        // Hook called after the dialog callback is registered and before execution; subclasses can
        // add more actions here.
        configAssetTransactionForParentUpdate(assetTransaction);

        progressLog("action-checkinnew-progress2");

        executeAssetTransaction(assetTransaction);

        ActionData data = new ActionData();
        data.setAssetRefs(assetRefs);
        setResultData(data);
    }

    public ActionData getDialogData() {
        return dialogData;
    }

    /**
     * Only keep-open assets get the parent's id, and only when checking in inside a parent.
     */
    private void setCheckedOutInsideId(AssetRef[] assetRefs) {
        // Special case to set the checkout inside id in case of keep open
        if (insideOfParentAsset != null) {
            for (int i = 0; i < assetRefs.length; i++) {
                if (assetRefs[i].getAsset().isKeepOpen()) {
                    assetRefs[i].getAsset().setTempCheckoutInsideId(insideOfParentAsset.getId());
                }
            }
        }
    }

    /**
     * Configures the passed assetTransaction to also update the parent asset
     * For example CheckinNewWithParentUpdateAction use this method to update parent assets
     */
    protected void configAssetTransactionForParentUpdate(AssetTransaction assetTransaction) {
    }

    /**
     * Factory method
     * @return asset transaction
     */
    protected AssetTransaction createAssetTransaction() {
        return new AssetTransaction(appSession);
    }

    /**
     * Executes the given transaction as next action.
     */
    protected void executeAssetTransaction(AssetTransaction assetTransaction) throws UserCancelledException, Exception {
        this.executeNextEx(assetTransaction);
    }

    private Asset.HistoryFunction getHistoryFunction(AssetRef assetRef) {
        // A checked-out-inside id above zero selects the inside variant of the history entry.
        boolean isInside = assetRef.getAsset().getCheckedOutInsideId() > 0;
        if (!isInside) {
            return Asset.HistoryFunction.CHECKIN_NEW;
        }
        else {
            return Asset.HistoryFunction.CHECKIN_NEW_INSIDE;
        }
    }

    public static ActionData showDialog(Action action, ShowDialogFor showDialogFor, List<AssetRef> assetRefs, String dialogKey,
                                        boolean doWildcardReplacement, AssetRef connectToParentAsset)
        throws UserCancelledException
    {
        // Returns null, not empty data, when there is nothing to show or the dialog is off.
        if (showDialogFor != ShowDialogFor.NONE && !assetRefs.isEmpty()) {
            if (dialogKey == null) {
                dialogKey = "dialog-asset-check-in-new";
            }
            AssetRef[] tmpAssetRefs;
            switch (showDialogFor) {
                case ALL_EXCEPT_FIRST:
                    // With one asset this sublist is empty; the dialog then gets an empty array.
                    List<AssetRef> subList = assetRefs.subList(1, assetRefs.size());
                    tmpAssetRefs = subList.toArray(new AssetRef[subList.size()]);
                    break;
                case ONLY_FIRST:
                    // Only the first asset goes to the dialog; the others keep their values.
                    tmpAssetRefs = new AssetRef[]{ assetRefs.get(0) };
                    break;
                default:
                    tmpAssetRefs = assetRefs.toArray(new AssetRef[assetRefs.size()]);
                    break;
            }
            ActionData data = new ActionData();
            data.setAssetRefs(tmpAssetRefs);
            data.setXmlEditorDialog(dialogKey);
            if (connectToParentAsset != null) {
                data.setSlotXml("parent-asset", connectToParentAsset.xml());
            }

            data.setXmlEditorValidating(true);
            data.setPermissionKey("asset_checkin_new");

            boolean modal = action.getSession().getUserPreferencesXml().getBoolean("application@check-in-new-dialog-modal", false);
            data.setModalDialog(modal);

            // Pauses this action until the dialog closes; the returned data replaces the one sent.
            data = action.pauseAction(data);

            if (data.isCanceled()) {
                throw new UserCancelledException();
            }

            // update the "real" assets - may be replaced by different asset-ind within command
            for (int i = 0; i < data.getAssetRefs().length; ++i) {
                // update the assets with the value entered in the dialog

                final int idx = (showDialogFor == ShowDialogFor.ALL_EXCEPT_FIRST) ? (i + 1) : i;
                AXml newAssetXml = data.getAssetRefs()[i].xml();
                // Identity check: when the dialog returns a different object, its XML is
                // deep-cloned before updating the original ref.
                if (assetRefs.get(idx) != data.getAssetRefs()[i]) {
                    // Note: caller gets back dialog-data and we need deep clone, as asset-ref of input may be also contained in dialog data,
                    // might make xml editor update asset inside by accident - which should never be allowed :)
                    newAssetXml = newAssetXml.cloneMutableDeep();
                }

                // Updates the original ref in place so the transaction keeps its own objects.
                assetRefs.get(idx).updateFromXml(newAssetXml);
            }

            if (doWildcardReplacement) {
                // Runs after the dialog so names entered there can still hold '*'.
                doWildcardReplacement(assetRefs);
            }
            return data;
        }
        else
            return null;
    }

    /**
     * If enabled, this replaces one wildcard '*' with a sequential number
     */
    private static void doWildcardReplacement(Collection<AssetRef> assetRefs) {
        // The counter only moves on for names that contain '*'; names without one skip a number.
        int index = 1;
        for (AssetRef assetRef : assetRefs) {
            String name = assetRef.getName();
            if (name.indexOf('*') != -1) {
                AXml xml = ApplicationSession.getSession().getUserPreferencesXml();
                int lengthNameWildcard = xml.getInt("application@length_name_wildcard", 2);
                String indexStr = String.valueOf(index++);
                // Pads with zeros up to the preferred width, for example index 3 with width 2
                // becomes "03"; widths above 10 or numbers already long enough stay unpadded.
                if (indexStr.length()<lengthNameWildcard && lengthNameWildcard <= 10){
                    indexStr = "0000000000" + indexStr;
                    indexStr = indexStr.substring(indexStr.length()-lengthNameWildcard);
                }
                // Every '*' in the name gets the same number, not just the first.
                assetRef.getAsset().setName(name.replace("*", indexStr));
            }
        }
    }

    /**
     * Get a short description of this action.
     * @return short description
     */
    @Override
    public String getDescription() {
        return appSession.getLocalizedString("action-checkinnew-description");
    }

    /**
     * Sets a transaction callback to register
     */
    public void setTransactionCallback(AssetTransaction.TransactionCallback callback) {
        this.transactionCallback = callback;
    }

    /**
     * Mark this action as "called from import ui"
     * @param isImport whether action is used for import
     */
    public void setImport(boolean isImport) {
        this.isImport = isImport;
    }

    /**
     * Query whether this action was called in the context of the import ui
     * @return whether action is used for import
     */
    public boolean isImport() {
        return isImport;
    }

    /**
     * Adapter for {@link AssetTransaction.TransactionCallback} that converts sid-references
     * (regadless of positive/negative) pointing to registered assets (i.e. with positive sids)
     * to normal sid-references.
     */
    private final class MyTransactionCallback implements AssetTransaction.TransactionCallback {
        private final AssetTransaction.TransactionCallback delegate;

        MyTransactionCallback(AssetTransaction.TransactionCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void beforeActions(AssetTransaction transaction, int cmdState) throws Exception {
            if (delegate != null) {
                delegate.beforeActions(transaction, cmdState);
            }
        }

        @Override
        public void afterActions(AssetTransaction transaction, int cmdState) throws Exception {
            // only in command state 5, for the check-in-new actions (id 1)
            if (5 == cmdState) {
                for (AssetAction action : transaction.getAssetActions()) {
                    if (action.getActionID() == 1) {
                        AssetRef assetRef = action.getAssetRef();

                        fixSourceAndTargetSids(assetRef);

                        String cmd = assetRef.getAsset().getAssetManagerCmd();
                        // Only an empty or "none" command is upgraded; any other command is kept.
                        if ((cmd == null || "none".equals(cmd))) {
                            // Forces an update when sid fixing or other edits changed the asset,
                            // so the changes reach the server.
                            if (assetRef.getAsset().isNewDeletedOrModifiedRecursive()) {
                                assetRef.getAsset().setAssetManagerCmd("update");
                            }
                        }
                    }
                }
            }
            if (delegate != null) {
                delegate.afterActions(transaction, cmdState);
            }
        }
    }

    /**
     * Resolve any negative SIDs for children/parent relations which refer to assets which
     * are now registered on the server.
     * @param assetRef the asset to work on
     */
    private void fixSourceAndTargetSids(AssetRef assetRef) {
        Asset asset = assetRef.getAsset();
        // index the relations by their ref id
        Map<Integer, AssetElementRel<?>> mapByRefId = new HashMap<Integer, AssetElementRel<?>>();
        // Relations without a ref id (-1) cannot be targets of a negative sid and are left out.
        for (ChildAssetElementRel elemRel : asset.struct().getChildAssetElementRelIter()) {
            int refId = elemRel.getRefId(-1);
            if (refId != -1) {
                mapByRefId.put(Integer.valueOf(refId), elemRel);
            }
        }
        for (ParentAssetElementRel elemRel : asset.struct().getParentAssetElementRelIter()) {
            int refId = elemRel.getRefId(-1);
            if (refId != -1) {
                mapByRefId.put(Integer.valueOf(refId), elemRel);
            }
        }
        // Both child and parent relations can point at either kind through source or target.
        for (ChildAssetElementRel elemRel : asset.struct().getChildAssetElementRelIter()) {
            fixSourceOrTargetSid(elemRel, "source_sid", mapByRefId);
            fixSourceOrTargetSid(elemRel, "target_sid", mapByRefId);
        }
        for (ParentAssetElementRel elemRel : asset.struct().getParentAssetElementRelIter()) {
            fixSourceOrTargetSid(elemRel, "source_sid", mapByRefId);
            fixSourceOrTargetSid(elemRel, "target_sid", mapByRefId);
        }
    }

    /**
     * Replaces a negative sid attribute by the sid of the relation with the matching ref id,
     * or removes it if there is none.
     */
    private void fixSourceOrTargetSid(AssetElementRel<?> elemRel, String attrName, Map<Integer, AssetElementRel<?>> mapByRefId) {
        Long sourceSid = elemRel.xml().getAttrLong(attrName);
        // A negative sid stands for a ref id of the same magnitude, for example -7 means the
        // relation with ref id 7.
        if (sourceSid != null && sourceSid.longValue() < 0) {
            AssetElementRel<?> otherRel = mapByRefId.get(Integer.valueOf((int) -sourceSid.longValue()));
            if (otherRel == null) {
                // Unmatched negative sids are cleared, not kept, so no negative reference is sent
                // on.
                elemRel.xml().setAttr(attrName, null);
            }
            else {
                assert otherRel.getSid() > 0;
                elemRel.xml().setAttr(attrName, Long.valueOf(otherRel.getSid()));
            }
        }
    }
}
