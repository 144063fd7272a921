package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Checks in an asset by using an appropriate AssetAction
 * <p>
 * Besides the input asset the application may also checkin assets which are checked-out on the input asset e.g. assets placed into a InCopy/InDesign/Indesign layout asset.
 *
 * @see AssetAction
 */
public class CheckinAction extends Action {

    /** Indicates that the client shall present a 'save and close' dialog. Value: boolean. */
    public static final String prop_showSaveAndCloseDialog = "showSaveAndCloseDialog";
    /** Indicates that the client shall present a 'save version' dialog. Value: boolean. */
    public static final String prop_showSaveVersionDialog = "showSaveVersionDialog";
    /** Indicates that the asset transaction shall be executed with a keep open option. Value: boolean. */
    public static final String prop_keepOpen = "keepOpen";
    /** Forces a specific AssetApplication. Value: AssetApplication ID. */
    public static final String prop_forcedAssetApp = "forcedAssetApp";
    /** If set this token is used as parameter to upload the file. Value: String. */
    public static final String prop_uploadToken = "uploadToken";
    /** If set this string is used as the userParam data. */
    public static final String prop_userParam = "userParam";
    /** Id of the selected page when check in and unlock articles in ARE. Value: String. */
    public static final String prop_pageId = "pageId";


    protected final DefaultAssetManager assetManager;
    protected AssetRef[] assetRefs;
    protected boolean keepOpen;
    protected final boolean showSaveAndCloseDialog;
    protected final boolean showSaveVersionDialog;
    private String uploadToken;
    protected String userParam;
    protected String pageId;

    private final Component focusComponent;
    protected AssetApplication forcedAssetApplication = null;


    /**
     * @param appSession
     * @param data ActionData with at least AssetRef[]
     */
    public CheckinAction(ApplicationSession appSession, ActionData data) {
        this(appSession, data, null);
    }

    private CheckinAction(ApplicationSession appSession, ActionData data, Component focus) {
        super(appSession);
        this.assetRefs = data.getAssetRefs();
        this.keepOpen = data.getPropertyBoolean(CheckinAction.prop_keepOpen, false);
        this.showSaveAndCloseDialog = data.getPropertyBoolean(CheckinAction.prop_showSaveAndCloseDialog, false);
        this.showSaveVersionDialog = data.getPropertyBoolean(CheckinAction.prop_showSaveVersionDialog, false);
        String forcedAssetAppID = data.getPropertyString(CheckinAction.prop_forcedAssetApp, "");
        // An empty id means no forced application and the lookup is skipped.
        if (!"".equals(forcedAssetAppID)) {
            this.forcedAssetApplication = AssetApplicationManager.getInstance().getAssetApplication(forcedAssetAppID);
        }
        this.uploadToken = data.getPropertyString(CheckinAction.prop_uploadToken);
        this.userParam = data.getPropertyString(CheckinAction.prop_userParam);
        this.pageId = data.getPropertyString(CheckinAction.prop_pageId);
        this.assetManager = appSession.getApplication().getAssetManager();
        // Server events are fetched once the action ends, so the client sees the state produced by
        // the check-in.
        this.setFetchServerEventsAtEndOfAction(true);
        this.focusComponent = focus;
    }

    /**
     * General helper factory without a focus component. Same as createInstance(appSession, assetRefs, keepOpen, showSaveAndCloseDialog, showSaveVersionDialog, forcedAssetApplication, null)
     * @param appSession
     * @param assetRefs
     * @param keepOpen
     * @param showSaveAndCloseDialog
     * @param showSaveVersionDialog
     * @param forcedAssetApplication
     * @return checkin action for passed asset refs
     */
    public static CheckinAction createInstance(final ApplicationSession appSession, final AssetRef[] assetRefs, final boolean keepOpen, final boolean showSaveAndCloseDialog, final boolean showSaveVersionDialog, final AssetApplication forcedAssetApplication) {
        return createInstance(appSession, assetRefs, keepOpen, showSaveAndCloseDialog, showSaveVersionDialog, forcedAssetApplication, null);
    }

    public static CheckinAction createInstance(final ApplicationSession appSession, final AssetRef[] assetRefs, final boolean keepOpen, final boolean showSaveAndCloseDialog, final boolean showSaveVersionDialog, final AssetApplication forcedAssetApplication, Component focus) {
        ActionData data = new ActionData();
        data.setAssetRefs(assetRefs);
        data.setProperty(CheckinAction.prop_keepOpen, keepOpen);
        data.setProperty(CheckinAction.prop_showSaveAndCloseDialog, showSaveAndCloseDialog);
        data.setProperty(CheckinAction.prop_showSaveVersionDialog, showSaveVersionDialog);
        if (forcedAssetApplication != null) {
            data.setProperty(CheckinAction.prop_forcedAssetApp, forcedAssetApplication.getID());
        }

        return new CheckinAction(appSession, data, focus);
    }


    @Override
    protected void execute() throws UserCancelledException, Throwable {
        // With local file access but no local folder the action ends as a user cancel rather than
        // as an error.
        if (this.assetManager.supportsLocalFileAccess() && !this.assetManager.existsLocalFolder()) {
            throw new UserCancelledException();
        }

        setIndeterminateProgress(true);

        progressLog("action-checkin-progress1");

        // 1. load assets
        AssetCacheKey[] keys = new AssetCacheKey[this.assetRefs.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new AssetCacheKey(this.assetRefs[i].getId(), 0, -2, -1);
        }
        // The returned array lines up with keys by index, so a null entry identifies which
        // requested key could not be loaded, as the loop below reports.
        this.assetRefs = LoadAssetsAction.loadAssets(this, keys);
        for (int i = 0; i < this.assetRefs.length; i++) {
            if (this.assetRefs[i] == null) {
                throw new Exception("asset with key " + keys[i] + " does not exist");
            }

            Asset asset = this.assetRefs[i].getAsset();
            if (asset.isOnlyAttributes()) {
                appSession.throwDetailedException("action-checkout-only-attributes", asset.getDisplayName());
            }
            // The asset must be checked out and by the current session user; otherwise a detailed
            // exception stops the whole action.
            if (!asset.isCheckedout() || asset.getCheckedOutBy() != appSession.getUserID()) {
                appSession.throwDetailedException("action-checkout-asset-not-checkedout", asset.getDisplayName());
            }
            // Missing local info is only an error for applications that need a local folder;
            // others can be checked in without it.
            if (this.assetManager.supportsLocalFileAccess() && !this.assetManager.existsLocalInfoFile(asset)) {
                AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(asset);
                if (assetApp.needLocalFolder()) { // user requested checkin from other pc?
                    appSession.throwDetailedException("action-checkout-other-pc", asset.getDisplayName());
                }
            }
        }

        // 2. load child assets if needed
        ArrayList<AssetRef> assetRefList = new ArrayList<AssetRef>(Arrays.asList(this.assetRefs));
        // 2.1 add assets which are already checked-out on the input assets and also will be checked-in in the same asset transaction
        checkCheckedoutInsideAssets(this, assetRefList);

        // 2.2 load assets which are CHECKED-OUT INSIDE the input asset and which will not be checked-in in the same asset transaction (because the application does not support it, e.g. e.g. InCopy/InDesign)
        checkinInsideChildAssets(assetRefList);

        // When no entries were added or removed, toArray writes back into the existing field
        // array; otherwise a new array of the list's size is allocated, so the field always ends
        // up with exactly the list's entries.
        AssetRef[] newAssetArray = assetRefList.size() == this.assetRefs.length ? this.assetRefs : new AssetRef[assetRefList.size()];
        this.assetRefs = assetRefList.toArray(newAssetArray);

        // 2.5.a. make sure that all assets are loaded
        LoadAssetsAction.forceLoadAssetsByAssetRefs(this, assetRefList); // load all assets in one roundtrip

        // 2.5.b. put CHECKED-OUT INSIDE parents in target assets in front of the child assets (needed for asset action checks)
        if (! this.keepOpen) {
            // Only a real check-in is reordered; with keep open the assets keep their current
            // order.
            sortParentAssetsBeforeChildren(this.assetRefs);
        }

        progressLog("action-checkin-progress3");

        AssetTransaction assetTransaction = createAssetTransaction();
        assetTransaction.addTransactionCallback(new AssetTransaction.TransactionCallback() {

            @Override
            public void beforeActions(AssetTransaction transaction, int cmdState) throws Exception {
                if (cmdState == 2) {
                    // check-in dialog
                    if (((showSaveAndCloseDialog && keepOpen == false) || (showSaveVersionDialog && keepOpen == true))) {
                        List<AssetRef> dialogAssetRefs = new ArrayList<AssetRef>();
                        AssetApplicationManager appManager = AssetApplicationManager.getInstance();
                        for (AssetAction assetAction : transaction.getAssetActions(0)) {
                            AssetRef assetRef = assetAction.getAssetRef();
                            AssetApplication assetApp = appManager.getAssetApplication(assetRef);
                            if (assetApp.needDialogOnCheckIn()) {
                                dialogAssetRefs.add(assetRef);
                            }
                        }
                        if (!dialogAssetRefs.isEmpty()) {
                            ActionData data = new ActionData();
                            AssetRef[] dialogAssetRefsArr = dialogAssetRefs.toArray(new AssetRef[dialogAssetRefs.size()]);
                            data.setAssetRefs(dialogAssetRefsArr);
                            String dialogKey = keepOpen ? "dialog-asset-save-version" : "dialog-asset-check-in";
                            data.setXmlEditorDialog(dialogKey);
                            data.setXmlEditorValidating(true);
                            boolean modal = appSession.getUserPreferencesXml().getBoolean("application@check-in-dialog-modal", false);
                            data.setModalDialog(modal);
                            data.setPermissionKey("asset_checkin");
                            data = pauseAction(data);
                            if (data.isCanceled()) {
                                throw new UserCancelledException();
                            }
                            // The dialog is expected to return its refs in the same order as
                            // dialogAssetRefsArr, since entries are paired by index.
                            for (int i = 0; i < data.getAssetRefs().length; i++) {
                                AXml newAssetXml = data.getAssetRefs()[i].getAsset().xml();
                                // When the dialog hands back a different AssetRef, its xml is
                                // deep-copied first so the original ref does not share mutable xml
                                // with the dialog's ref.
                                if (dialogAssetRefsArr[i] != data.getAssetRefs()[i]) {
                                    newAssetXml = newAssetXml.cloneMutableDeep();
                                }
                                dialogAssetRefsArr[i].updateFromXml(newAssetXml);
                            }
                        }
                    }
                    // Runs for every check-in state pass regardless of whether a dialog was shown,
                    // and uses the final, sorted asset array.
                    assetManager.checkFileSystemAccessEx(assetRefs, true);
                }
            }

            @Override
            public void afterActions(AssetTransaction transaction, int cmdState) throws Exception {
                if (cmdState == 3) {
                    // delete all target element rels after geo update
                    LayoutSupport.deleteTargetElementRelsAfterGeoUpdate(Arrays.asList(assetRefs), false);
                }
            }

        });

        // 3. add asset action for each input asset
        boolean mustShowContentUpdateWarning = false;
        boolean mustShowGeometUpdateWarning = false;
        for (AssetRef assetRef : this.assetRefs) {
            assetRef.getAsset().setKeepOpen(this.keepOpen);
            // A parent found here takes over the choice of asset application and is set on the
            // asset action; update warnings are only raised for assets without such a parent.
            AssetRef parentAssetRef = this.assetManager.getCheckedoutParentAssetRef(this, assetRef, true); // check if there is a input parent asset to add asset action into this asset
            // if update content and no parent rel -> we have updated content on a main asset -> throw warning
            if (parentAssetRef == null && AssetUtil.hasUpdateContent(assetRef.getAsset())) {
                //check if show warning on update content, using the actual asset application
                if (AssetApplicationManager.getInstance().getAssetApplication(assetRef.getAsset().getActualApplication()).mustShowContentUpdateWarningOnCheckin(assetRef)) {
                    mustShowContentUpdateWarning = true;
                }
            }

            if (parentAssetRef == null && checkForGeoUpdate(assetRef.getAsset())) {
                //check if show warning on geometry update, using the actual asset application
                if (AssetApplicationManager.getInstance().getAssetApplication(assetRef.getAsset().getActualApplication()).mustShowGeometryUpdateWarningOnCheckin(assetRef)) {
                    mustShowGeometUpdateWarning = true;
                }
            }

            AssetApplication assetApplication = getAssetApplication(parentAssetRef, assetRef);
            Asset.HistoryFunction function = getHistoryFunction(assetRef);
            AssetAction assetAction = assetApplication.createAssetAction(this.appSession, assetRef, 0, function);
            if (parentAssetRef != null) {
                assetAction.setParentAssetRef(parentAssetRef);
            }
            if (uploadToken != null) {
                assetAction.setOption(16, uploadToken);
            }
            if (userParam != null) {
                // The user parameter is set on this action, not on the asset action, so repeating
                // it per asset has the same effect as setting it once.
                setUserParam(userParam);
            }
            if (pageId != null) {
                assetAction.setOption(15, pageId);
            }
            assetTransaction.add(assetAction); // add to asset transaction for this action
        }

        // Both warnings are shown only after all asset actions are built and before the
        // transaction runs; cancelling either one stops the check-in with nothing executed.
        if (mustShowGeometUpdateWarning) {
            ActionData data = new ActionData();
            String title = appSession.getLocalizedString("warning");
            String message = appSession.getLocalizedString("action-checkin-not-updated-geometry");
            data.setConfirmDialog(title, message);
            data = pauseAction(data);
            if (data.isCanceled()) {
                throw new UserCancelledException();
            }
        }

        if (mustShowContentUpdateWarning) {
            ActionData data = new ActionData();
            String title  = appSession.getLocalizedString("warning");
            // The singular text is used only when exactly one asset is being checked in, counting
            // added parents and children.
            String message = (assetRefs.length == 1 ? appSession.getLocalizedString("action-checkin-not-updated-asset") : appSession.getLocalizedString("action-checkin-not-updated-assets"));
            data.setConfirmDialog(title, message);
            data = pauseAction(data);
            if (data.isCanceled()) {
                throw new UserCancelledException();
            }
        }

        // 4. create server command for the asset actions add(s)
        progressLog("action-checkin-progress4");

        executeAssetTransaction(assetTransaction);

        // Focus is restored only after the transaction ran without an exception; a cancel or
        // failure leaves focus unchanged.
        if (focusComponent != null) {
            focusComponent.requestFocusInWindow();
        }
    }

    /**
     * Check if the asset has an update with updated geometry.
     * @param asset
     * @return if the asset has an update with updated geometry
     */
    private static boolean checkForGeoUpdate(Asset asset) {
        // A missing has_update_geometry attribute reads as 0, which means no geometry update; a
        // null asset also yields false.
        return (asset != null && asset.xml().getAttrInt("has_update_geometry", 0) != 0);
    }

    /** Create the AssetTransaction. Override and change implementation to support special behavior. */
    protected AssetTransaction createAssetTransaction() {
        return new AssetTransaction(this.appSession);
    }

    /**
     * Execution of the asset transaction. Override and change implementation to support special behavior.
     * @param assetTransaction
     * @throws UserCancelledException
     * @throws Exception
     */
    protected void executeAssetTransaction(AssetTransaction assetTransaction) throws UserCancelledException, Exception {
        executeNextEx(assetTransaction);
    }

    private AssetApplication getAssetApplication(AssetRef parentAssetRef, AssetRef assetRef) {
        if (this.forcedAssetApplication != null) {
            return this.forcedAssetApplication;
        }

        // A checked-out parent decides the application, so children are handled by the parent's
        // application unless one is forced.
        assetRef = (parentAssetRef == null ? assetRef : parentAssetRef); // take input parent asset as asset ref if found
        return AssetApplicationManager.getInstance().getAssetApplication(assetRef.getAsset());
    }

    /**
     * Returns true if the checked-on asset and the checked-out inside child asset shall be check-in/out in the save asset transaction.
     * Example child: article in layout, child element in simple document, page in book, tree element in tree document
     * @param assetRef checked-out asset
     * @return true if the checked-on asset and the checked-out inside child asset shall be check-in/out in the save asset transaction.
     */
    public static boolean isSameTransactionForCheckedoutInsideAssets(AssetRef assetRef) {
        String assetApp = assetRef.getAsset().getActualApplication();
        return "incopy".equals(assetApp) || "articleeditor".equals(assetApp);
    }

    /** Loads all assets which are checked-out on the input asset e.g. child assets and also will be checked-in in the same asset transaction. */
    protected static ArrayList<AssetRef> checkCheckedoutInsideAssets(Action action, ArrayList<AssetRef> assetRefList) throws Exception {
        // iterate over all assetrefs and add all assets which are marked as checkedoutinside also
        // only the original entries are iterated because assets will be added to the list
        // if a checked out inside asset is currently in the list then no need to redo it
        int n = assetRefList.size();
        AssetRef currentParentAsset = null; // in Articles often multiple assets are from the same layout. This saves several roundtrips
        for (int i = 0; i < n; i++) {
            AssetRef assetRef = assetRefList.get(i);
            long checkedOutInsideID = assetRef.getAsset().getCheckedOutInsideId();
            if (checkedOutInsideID > 0L && AssetUtil.findByIdAndCurrversion(assetRefList, checkedOutInsideID, -2) == null) {
                // got an asset checked out inside a parent, and we haven't got the parent loaded
                if (currentParentAsset == null || currentParentAsset.getId() != checkedOutInsideID) {
                    currentParentAsset = LoadAssetsAction.loadAssetCurrVersion(action, checkedOutInsideID, -2); // if the parent asset is not already in assetRefs, then load its current version
                }
                // A parent whose application does not check in its inside children in the same
                // transaction is not added; those children are handled by checkinInsideChildAssets
                // instead.
                if (CheckinAction.isSameTransactionForCheckedoutInsideAssets(currentParentAsset)) {
                    // add to asset list, so the application specific asset actions can be generated
                    assetRefList.add(currentParentAsset);
                }
            }
        }
        return assetRefList;
    }

    /**
     * keepOpen chooses check-in versus save version, and a positive checked-out-inside id chooses
     * the inside variant, giving four outcomes.
     */
    protected Asset.HistoryFunction getHistoryFunction(AssetRef assetRef){
        boolean isInside = (assetRef.getAsset().getCheckedOutInsideId() > 0);
        if(!isInside && !keepOpen){
            return Asset.HistoryFunction.CHECKIN;
        } else if(isInside && !keepOpen) {
            return Asset.HistoryFunction.CHECKIN_INSIDE;
        } else if(!isInside && keepOpen) {
            return Asset.HistoryFunction.SAVE_VERSION;
        }
        return Asset.HistoryFunction.SAVE_VERSION_INSIDE;
    }

    /** Loads all assets which are checked-out inside the input asset and which will not be checked-in in the same asset transaction. */
    protected void checkinInsideChildAssets(ArrayList<AssetRef> assetRefList) throws DetailedException, UserCancelledException, Throwable {
        // Iterates over a snapshot because the list is changed inside the loop by additions and
        // removals. Children added here are therefore not scanned for their own inside children.
        AssetRef[] assetRefs = assetRefList.toArray(new AssetRef[assetRefList.size()]);
        for (AssetRef assetRef : assetRefs) {
            AssetRef[] childAssetRefs = this.assetManager.getCheckedoutInsideAssetRefs(this, assetRef);
            if (childAssetRefs.length > 0) {
                if (CheckinAction.isSameTransactionForCheckedoutInsideAssets(assetRef)) {
                    // add to asset list, so the application specific asset actions can be generated
                    for (AssetRef childAssetRef : childAssetRefs) {
                        AssetUtil.addToUniqueCollection(childAssetRef, assetRefList);
                    }

                } else {
                    if (keepOpen) {

                        // save version and children checked out: show info window
                        ActionData data = new ActionData();
                        String title = appSession.getLocalizedString("info");
                        StringBuilder childNames = new StringBuilder();
                        for (AssetRef child : childAssetRefs) {
                            childNames.append(child.getDisplayName()).append(", ");
                        }
                        // childAssetRefs is non-empty inside this branch, so the builder ends with
                        // ", " and the substring drops exactly those two characters.
                        String message = appSession.getLocalizedString("action-checkin-save-version-checkedout-inside", assetRef.getDisplayName(), childNames.substring(0, childNames.length() - 2));
                        data.setConfirmDialog(title, message);
                        data = pauseAction(data);
                        if (data.isCanceled()) {
                            throw new UserCancelledException();
                        }
                    }

                    // Removed children are also unlocked, since this action no longer checks them
                    // in; the separate sub action below checks them in without keep open.
                    removeAssetRefs(assetRefList, childAssetRefs);
                    logger.info("checkin child assets of asset " + assetRef + ": " + Arrays.asList(childAssetRefs));

                    // checkin all CHECKED-OUT INSIDE assets which won't be checked in in the same asset transaction of the input asset e.g. incopy/indesign
                    CheckinAction subAction = CheckinAction.createInstance(this.appSession, childAssetRefs, false, this.showSaveAndCloseDialog, this.showSaveVersionDialog, null);

                    executeNextEx(subAction);

                    // The parent is marked dirty after the children are checked in so its part
                    // records are written again in its own check-in.
                    assetRef.getAsset().setDirty(true); // make sure that part status in parent asset is updated for the case that part records needs an update after child element checkin
                }
            }
        }

        checkCanceled();
    }


    /**
     * Checks if the locations of asset element rels have changed for the given assets. This will be the case if asset element rels or location of the child is changed
     *
     * @param parentAssetRef
     * @param childAssetRef
     */
    public boolean hasActualChildElementRelChanged(AssetRef parentAssetRef, AssetRef childAssetRef) {
        ChildAssetRel oldChildRel = parentAssetRef.getAsset().struct().getChildAssetRelEx(childAssetRef.getId(), 0, AssetTyping.AssetRelType.ACTUAL);
        ChildAssetRel newChildRel = parentAssetRef.getAsset().struct().getChildAssetRelEx(childAssetRef.getId(), -2, AssetTyping.AssetRelType.ACTUAL);
        return !areAssetElementRelsIdentical(oldChildRel, newChildRel);
    }

    /**
     * Compare if the assetElementRel between both childRels are identical. Asset Element Rels may be changed in three ways:
     *
     * - When the location of the child asset in the parent asset changes e.g. the x,y position or scaling,
     * - All childs with relIdx > parentIdx are shifted, which happens when multiple pages are inserted / deleted to / from a book or a book part. Then for each page the location must be updated.
     * - All childs maybe completely new (after import) and the assetElementRelIter was empty
     *
     * @param assetRel1
     * @param assetRel2
     * @return true when the two dataRels are identical, false otherwise.
     */
    private boolean areAssetElementRelsIdentical(ChildAssetRel assetRel1, ChildAssetRel assetRel2) {
        // Sets with different existence or different counts are unequal at once. Otherwise each
        // rel of the first set must have a match in the second on parent, child and rel index;
        // duplicates are not counted, so two rels matching the same one still pass.
        final DataObjectIterable<ChildAssetElementRel> elementRels1 = assetRel1.getAssetElementRelIter();
        final DataObjectIterable<ChildAssetElementRel> elementRels2 = assetRel2.getAssetElementRelIter();
        if (elementRels1.exists() != elementRels2.exists() || elementRels1.count() != elementRels2.count()) {
            return false;
        }
        for (ChildAssetElementRel elementRel1 : assetRel1.getAssetElementRelIter()) {
            boolean equal = false;
            for (ChildAssetElementRel elementRel2 : assetRel2.getAssetElementRelIter()) {
                if (elementRel2.getParentIdx() == elementRel1.getParentIdx() &&
                    elementRel2.getChildIdx() == elementRel1.getChildIdx() &&
                    elementRel2.getRelIdx() == elementRel1.getRelIdx()) {
                    equal = true;
                    break;
                }
            }
            if (!equal) {
                return false;
            }
        }
        return true;
    }

    private void removeAssetRefs(Collection<AssetRef> assetRefs, AssetRef[] removeRefs) {
        Iterator<AssetRef> iter = assetRefs.iterator();
        while (iter.hasNext()) {
            AssetRef assetRef = iter.next();
            for (AssetRef removeRef : removeRefs) {
                // Entries are matched by id only, so every list entry with a child's id is
                // removed, whatever version it refers to.
                if (assetRef.getId() == removeRef.getAsset().getId()) {
                    iter.remove();
                    unlockAsset(assetRef);
                    break;
                }
            }
        }
    }

    /**
     * Sort in this way that the parent assets will always listed before the childs at the list. This is necessary when e.g. a layout is checked out
     * together with the assets in the layout. Then the parent must be checked in first and the childs after the parent.
     * <p>
     * If assets stand in no relation to each other, the order as in the array will be preserved.
     *
     * @param assetRefs
     */
    public static void sortParentAssetsBeforeChildren(AssetRef[] assetRefs) {
        int n = assetRefs.length;

        // do not sort one element
        if (n <= 1) {
            return;
        }

        // temporary array where a list of the parents is set for each array entry
        @SuppressWarnings("unchecked")
        List<Integer>[] parents = new LinkedList[n];
        for (int i = 0; i < n; i++) {
            parents[i] = new LinkedList<Integer>();
        }

        // find the parent of each array entry
        for (int i = 0; i < n; i++) {
            AssetRef assetRef = assetRefs[i];
            for (int j = 0; j < n; j++) {
                // An entry counts as a parent either through the checked-out-inside id or through
                // an actual parent relation, so one asset can collect several parents and its
                // depth is taken over the longest chain.
                if (i != j && (assetRef.getAsset().getCheckedOutInsideId() == assetRefs[j].getId() ||
                               assetRef.getAsset().struct().getParentAssetRel(assetRefs[j].getAsset(), AssetTyping.AssetRelType.ACTUAL) != null)) {
                    parents[i].add(j);
                }
            }
        }

        // calculate depth of tree from root asset to leaf asset
        // root asset has level 0, first child level 1, second level 2 and so forth
        int[] level = new int[n];
        for (int i = 0; i < n; i++) {
            level[i] = getTreeDepth(i, parents);
        }

        // sort ascending (low level = highest in the tree hierarchy)
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {

                if (level[i] > level[j]) {
                    // swap level
                    int tmp = level[i];
                    level[i] = level[j];
                    level[j] = tmp;

                    // swap asset array entries
                    AssetRef assetRef = assetRefs[i];
                    assetRefs[i] = assetRefs[j];
                    assetRefs[j] = assetRef;
                }
            }
        }
    }

    /**
     * Recursion follows the parent lists, so the relations found in the array must not form a
     * cycle; a cycle would recurse until the stack overflows. Parent depths are recomputed on
     * every call rather than cached.
     */
    private static int getTreeDepth(int index, List<Integer>[] parents) {
        List<Integer> myParents = parents[index];
        if (myParents.isEmpty()) {
            return 0;
        }

        int maxParentLevel = 0;
        for (int i = 0; i < myParents.size(); i++) {
            int parentIndex = myParents.get(i);
            int parentLevel = getTreeDepth(parentIndex, parents);
            if (parentLevel > maxParentLevel) {
                maxParentLevel = parentLevel;
            }
        }
        return maxParentLevel + 1;
    }

    @Override
    public String getDescription() {
        // The description follows keepOpen, so a save version is shown as such instead of as a
        // check-in.
        return appSession.getLocalizedString(keepOpen ? "save-version" : "action-checkin-description");
    }

    @Override
    public void lockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.lockObjects(this, assetRefs);
            lockManager.notifyObservers();
        }
    }

    @Override
    public void unlockObjects() {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.unlockObjects(this, assetRefs);
            lockManager.notifyObservers();
        }
    }

    private void unlockAsset(AssetRef assetRef) {
        LockedObjects lockManager = getLockManager();
        if (lockManager != null) {
            lockManager.unlockObject(this, assetRef);
        }
    }
}
