/*
 * Checks out, for each selected layout asset, the text assets placed in it, as one transaction per
 * layout. The constructor computes layoutUsed from the registered incopy application and
 * subscribes to preference changes so the flag stays current, and dispose unsubscribes.
 * calculateEnabledState requires every selected asset to be an indesign layout with a master file,
 * not checked out by the current user, with at least one placed text that can be checked out
 * inside another. uiActionPerformed passes the selection to scheduleAsync, and doAsync reads it
 * back and processes each layout: it collects distinct texts, filters them by permission,
 * validates the layout version and executes the transaction.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetApplication;
import com.evtator.client.javaclient.layout.incopy.InCopyApplication;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * asset UIAction for check out all placed text assets
 */
public class CheckoutPlacedTextsUIAction extends AssetUIAction implements UserPreferencesListener {

    /** whether support of layout is enabled */
    private boolean layoutUsed;

    public CheckoutPlacedTextsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // The flag is computed once here, and userPreferencesChanged refreshes it later.
        checkLayoutUsed();
        // This registration is paired with the removal in dispose, so the listener does not
        // outlive the action.
        getApplication().addUserPreferencesListener(this);
    }

    /** Check whether user added InCopy support
     */
    private void checkLayoutUsed() {
        // layoutUsed is assigned only when an incopy application is registered. Otherwise it keeps
        // its previous value, which is false at construction.
        AssetApplicationManager appManager = AssetApplicationManager.getInstance();
        if (appManager.isRegisteredApplication("incopy")) {
            // The cast chain requires the incopy registration to be a LayoutAssetApplication
            // wrapping an InCopyApplication. Any other type throws ClassCastException.
            InCopyApplication incopyApplication =
                    (InCopyApplication)((LayoutAssetApplication)appManager.getAssetApplication("incopy")).
                    getLayoutApplication();
            layoutUsed = incopyApplication.useTemplate();
        }
    }

    @Override
    public void dispose() {
        getApplication().removeUserPreferencesListener(this);
        super.dispose();
    }

    @Override
    public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs,
            AXml prefsXml) {
        // Only a real change of the flag triggers doUpdate, so unrelated preference edits do not
        // recompute the state.
        boolean wasLayoutUsed = layoutUsed;
        checkLayoutUsed();
        if (layoutUsed != wasLayoutUsed) {
            /* state calculation may be affected */
            doUpdate();
        }
    }

    @Override
    public void uiActionPerformed(ActionEvent ae) throws Exception {
        logger.finer("uiActionPerformed");
        // The full enabled check runs again before scheduling. If it fails, nothing is scheduled.
        if (!calculateEnabledState()) { // should not happen
            return;
        }
        AssetRef[] assets = getAssetSelection().getAssets();
        // The selection array becomes the user parameter that doAsync reads back through
        // getUserParam.
        scheduleAsync("checkout placed texts", assets);
    }

    @Override
    public void doAsync(Action action) throws Throwable {
        // Progress is shown as indeterminate. Layouts are handled in selection order, and an
        // exception from one layout skips the rest.
        action.setIndeterminateProgress(true);
        for (AssetRef parentAssetRef : (AssetRef[])action.getUserParam()) {
            checkoutChildAssets(action, parentAssetRef);
        }
    }

    /** Create tmp assets and get locks for all placed asset that are not checked-out
     * But take care that frames inside other text are treated as one text.
     */
    private void checkoutChildAssets(Action action, AssetRef layoutAssetRef) throws Throwable {
        // use application specific for evaluate placed asset support
        LayoutAssetApplication parentApplication = (LayoutAssetApplication)AssetApplicationManager.getInstance().getAssetApplication(layoutAssetRef.getAsset().getActualApplication());

        // Holds one temp asset per distinct child asset id. A text spread over several frames
        // gives several relations with the same child id, and findById keeps only the first.
        List<AssetRef> childAssetRefs = new ArrayList<AssetRef>();
        for (ChildAssetElementRel childElementRel :
                layoutAssetRef.getAsset().struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            // Relations marked as placed-attributes-only never contribute a text.
            if (childElementRel.isPlacedAttributesOnly()) {
                continue;
            }

            // take first "placed asset" reference of frames of common child asset / common text
            if (AssetUtil.findById(childAssetRefs, childElementRel.getChildAsset()) == null) {
                // only text assets that supports check out inside other text
                String mimetype = childElementRel.getChildStorageMimetype();
                // Both layout-application tests use the child storage mimetype. A text mimetype
                // that cannot be checked out inside another is left out.
                if (parentApplication.getLayoutApplication().isTextMimetype(mimetype) &&
                        parentApplication.getLayoutApplication().isCheckoutInsidePossible(mimetype)) {
                    // Only a temp reference by id is created here. completeAssets below fills in
                    // its data.
                    childAssetRefs.add(AssetFactory.createTempAsset(
                            appSession.getDatabaseName(), childElementRel.getChildAsset(), -1, 0));
                }
            }
        }

        // Loads the data of the collected refs, which the permission and layout checks below read.
        LoadAssetsAction.completeAssets(action, childAssetRefs);

        // An explicit iterator allows removal during the loop, where list.remove inside a for-each
        // would throw ConcurrentModificationException.
        for (Iterator<AssetRef> iter = childAssetRefs.iterator(); iter.hasNext();) {
            AssetRef childAssetRef = iter.next();
            if (!AssetPermissionManager.getPermissionCheckout(childAssetRef) ||
                    !parentApplication.isCheckoutPlacedTextAllowed(layoutAssetRef, childAssetRef)) {
                iter.remove();
            }
        }
        // If nothing is left for this layout, doAsync moves on to the next one.
        if (childAssetRefs.isEmpty()) {
            return; // no assets for text check out
        }

        logger.info("checkout all placed text assets of layout " + layoutAssetRef + ": " + childAssetRefs);

        // check can place checkout assets to current layout template
        checkCanUseLayout(layoutAssetRef, childAssetRefs);

        // The transaction is built only after checkCanUseLayout has passed, so a rejected layout
        // starts no check out at all.
        AssetTransaction assetTransaction = new AssetTransaction(appSession);
        AssetRef[] tempChildAssetRefs = AssetUtil.createTempAssetRefs(childAssetRefs);
        // The first text becomes the parent. For texts A, B and C, the transaction holds three
        // checkout actions: B and C get A's id as tempCheckoutInsideId and A as parent ref, while
        // A gets neither.
        AssetRef parentAssetRef = tempChildAssetRefs[0];
        for (AssetRef childAssetRef : tempChildAssetRefs) {
            AssetAction assetAction = AssetApplicationManager.getInstance().
                    getAssetApplication(childAssetRef.getAsset().getActualApplication()).
                            createAssetAction(appSession, childAssetRef, 2, Asset.HistoryFunction.CHECKOUT);
            // Every action, the parent's included, carries the layout as an option asset ref.
            assetAction.setOptionAssetRef(13, layoutAssetRef);
            // A reference comparison suffices because parentAssetRef is the array's first element
            // itself.
            if (childAssetRef != parentAssetRef) {
                // set check out inside
                childAssetRef.getAsset().setTempCheckoutInsideId(parentAssetRef.getId());
                assetAction.setParentAssetRef(parentAssetRef);
            }

            assetTransaction.add(assetAction);
        }
        // Any exception thrown here leaves doAsync and skips the remaining layouts.
        action.executeNextEx(assetTransaction);
    }

    /** Reject placed assets stored in InCopy interchange format when the layout has application version 7 or newer
     */
    private void checkCanUseLayout(AssetRef layoutAssetRef, List<AssetRef> assetRefs) {
        // With no master storage, there is nothing to reject.
        StorageItem layoutStorage = layoutAssetRef.getAsset().struct().getStorageItem("master");
        if (layoutStorage == null) {
            return;
        }
        // A null result from an unparsable version is treated like an old version and lets the
        // texts through.
        VersionNumber layoutVersion = VersionNumber.fromStringNoEx(layoutStorage.getAppVersion());
        // For example, layout version 6.x returns here, while 7.0 or later goes on to the storage
        // scan.
        if (layoutVersion == null || layoutVersion.major < 7) {
            return;
        }

        // Every master storage of every text is examined. The first interchange-format storage
        // aborts with a message naming that asset.
        for (AssetRef assetRef : assetRefs) {
            for (StorageItem storage : assetRef.getAsset().struct().getStorageItemIter("master")) {
                if ("application/x-incopy-interchange".equals(storage.getMimetype())) {
                    // The MessageException passes up through checkoutChildAssets and doAsync
                    // before any transaction exists for this layout.
                    throw new MessageException("incopy-cs5-incx-format-and-multiple-text-assets",
                            new Object[] {assetRef.getDisplayName()});
                }
            }
        }
    }

    @Override
    public boolean calculateEnabledState() {
        // Global conditions are checked first. A read-only window is tolerated only when a
        // PlanningModel service exists.
        if (!layoutUsed || !appSession.isOnline() ||
                getAssetSelection() == null || !getAssetSelection().isEnabled() ||
                getAssetSelection().isEmpty() || isLocked() ||
                (window.isReadOnly() && getService(PlanningModel.class) == null)) {
            return false;
        }

        // check all selected assets for placed text assets
        for (AssetRef assetRef : getAssetSelection().getAssets()) {
            Asset asset = assetRef.getAsset();
            // Every selected asset must pass all checks, and a single failure disables the action.
            if (!"indesign".equals(asset.getActualApplication())) { // next check ensures has master
                return false;
            }
            // check has main storage asset layout
            if (!asset.isHasMasterFile()) {
                return false;
            }
            // not already checked-out to me
            if (asset.isCheckedout() && asset.getCheckedOutBy() == appSession.getUserID()) {
                return false;
            }

            // get first placed text asset
            LayoutApplication layoutApplication = ((LayoutAssetApplication)
                    AssetApplicationManager.getInstance().getAssetApplication(asset.getActualApplication())).getLayoutApplication();
            // elementIndexes is allocated once and cleared for each candidate. It holds the child
            // indexes seen for that child asset.
            boolean foundOneText = false;
            ArrayList<Integer> elementIndexes = null;
            // skip placed elements that have "attributes only" or perhaps unknown mimetype
            List<ChildAssetElementRel> tmpList = asset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL).toList();
            if (!tmpList.isEmpty()) {
                ChildAssetElementRel[] childElementRels = tmpList.toArray(
                        new ChildAssetElementRel[tmpList.size()]);
                nextElement:
                for (ChildAssetElementRel childElementRel : childElementRels) {
                    String mimetype = childElementRel.getChildStorageMimetype();
                    if (!childElementRel.isPlacedAttributesOnly() &&
                            layoutApplication.isTextMimetype(mimetype) &&
                            layoutApplication.isCheckoutInsidePossible(mimetype)) {
                        long childAssetId = childElementRel.getChildAsset();
                        if (elementIndexes == null) {
                            elementIndexes = new ArrayList<Integer>();
                        }
                        else {
                            elementIndexes.clear();
                        }
                        // Collects the child index of every relation to the candidate's child id.
                        // A repeated index rejects the candidate, and the outer loop moves on. For
                        // example, (child 5, idx 0) and (5, idx 1) accept child 5, while (5, 0)
                        // and (5, 0) reject it.
                        for (ChildAssetElementRel childElementRel2 : childElementRels) {
                            if (childElementRel2.getChildAsset() == childAssetId) {
                                // duplicate element index: try the next placed element
                                if (elementIndexes.contains(childElementRel2.getChildIdx())) {
                                    continue nextElement;
                                }
                                elementIndexes.add(childElementRel2.getChildIdx());
                            }
                        }
                        // ok
                        foundOneText = true;
                        break;
                    }
                }
            }
            // If no text qualified for this asset, the whole action is disabled.
            if (!foundOneText) {
                return false;
            }
        }
        // This point is reached only when every selected asset yielded a text.
        return true;
    }
}
