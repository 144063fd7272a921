/*
 * Supplies the default behaviour for an asset application: fixed policy answers that subclasses
 * override, in-memory creation of new assets, deep copies of an asset as a duplicate, a template
 * instance or a variant, copying a template's content onto a target asset, and downloading stored
 * files from the server into local or temporary files. The three copy methods share one pipeline.
 * They clone the tree, give each object except XML attributes a new ref ID, and rewrite
 * `source_sid`/`target_sid` to negated ref IDs. Then they persist the clone, strip relations and
 * no-duplication tables, append a name suffix, and set `idOrg` values. The download methods share
 * `getChildCopyProgress`, delete a partial target file on failure and end the progress in a
 * `finally` block.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.mac.MacPathUtil;
import com.evtator.client.support.rmi.FileConversionOption;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.template.ApplyTemplateAction;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.model.corpus.generated.AssetBase.AssetDeletionState;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.Asset.AssetType;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelSubType;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectXmlAttr;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.model.SchemaDefinition.TableDefinition;
import com.evtator.support.util.Check;
import com.evtator.support.util.UUIDGenerator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a default implementation of an asset application.
 */
public abstract class AbstractAssetApplication implements AssetApplication {
    /**
     * Used at finer level for creation and copying, info for server downloads and exports, and
     * finest for XML dumps in `applyTemplateOn`.
     */
    private static final Logger logger = Logger.getLogger(AbstractAssetApplication.class.getName());

    /**
     * Only subclasses can create instances; they provide `getID`, which `createAsset` stamps on
     * every new asset.
     */
    protected AbstractAssetApplication() {
    }

    /** Shortcut for AbstractApplication.getInstance().getAssetManager(). */
    public DefaultAssetManager getAssetManager() {
    	// Looks up the application singleton on each call, so the result follows whatever manager
    	// that singleton holds at the time.
    	return AbstractApplication.getInstance().getAssetManager();
    }

    // --- some specific methods collected ---

    /**
     * Whether an asset element may be checked out inside a complete checkout of its parent.
     * Not possible by default.
     * @param parentAssetRef
     * @param childAssetRef
     */
    @Override
    public boolean isCheckoutInsidePossible(AssetRef parentAssetRef, AssetRef childAssetRef) {
    	return false;
    }
    /**
     * Subclasses override these defaults to skip storage at checkout, the local folder or the
     * check-in dialog.
     */
    @Override
    public boolean needStorageAtCheckout() {
        return true;
    }
	@Override
	public boolean needLocalFolder() {
		return true;
	}
    @Override
    public boolean needDialogOnCheckIn() {
    	return true;
    }
    /**
     * Because `hasPermissionCheckout` ends with this call, a subclass that narrows it also narrows
     * checkout.
     */
    @Override
    public boolean hasPermission(AssetRef assetRef) {
        return true;
    }
    @Override
    public boolean hasPermissionCheckout(AssetRef assetRef, boolean readOnlyAllowed) {
        // A ref with current version zero or below is checked against the plain checkout
        // permissions, and a positive version against the version permissions. Example: version 0,
        // `readOnlyAllowed` false and only `asset_checkout_readonly` granted gives false.
        if (assetRef.getCurrversion() <= 0) {
            if (!AssetPermissionManager.hasAssetPermission("asset_checkout", assetRef) &&
                    !(readOnlyAllowed && AssetPermissionManager.hasAssetPermission("asset_checkout_readonly", assetRef))) {
                return false;
            }
        } else {
            // For a version, either `asset_version_all` or `asset_version_checkout` is enough; the
            // read-only version permission counts only when `readOnlyAllowed` is true.
            if (!AssetPermissionManager.hasAssetPermission("asset_version_all", assetRef) &&
                    !AssetPermissionManager.hasAssetPermission("asset_version_checkout", assetRef) &&
                    !(readOnlyAllowed && AssetPermissionManager.hasAssetPermission("asset_version_checkout_readonly", assetRef))) {
                return false;
            }
        }
        // Passing the named permission checks is not enough: `hasPermission` must also agree.
        return hasPermission(assetRef);
    }

    @Override
    public boolean hasPermissionReorderElements(AssetRef assetRef) {
        return false;
    }

    /**
     * Matches the empty `lockApplication` and `unlockApplication` below; a subclass returning true
     * would need to supply both.
     */
    @Override
    public boolean needLock() {
        return false;
    }

    @Override
    public void lockApplication(Action action) throws UserCancelledException {}

    @Override
    public void unlockApplication(Action action) {}

    @Override
    public boolean isOfflineCheckoutPossible(Asset asset) {
    	return true;
    }
    @Override
    public boolean isCheckoutPlacedTextAllowed(AssetRef parentAssetRef, AssetRef elementRef) {
    	return false;
    }

    /**
     * Creates a new AssetAction for the given action id.
     */
    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int nAssetActionID) {
    	// Passes null as the fourth argument of the wider overload.
    	return createAssetAction(appSession, assetRef, nAssetActionID, null);
    }

    /** Creates a new asset with the given type and name. */
    @Override
    public AssetRef createAsset(String type, String name) {
        // The asset exists only in memory, marked new and tagged with this application's ID;
        // nothing is stored on the server here.
        logger.finer("createAsset dbName=" + name + ", type=" + type);
        Asset asset = new Asset().setDBName(name);
        asset.setNew(true);
        asset.setApplication(getID());
        asset.setAttributeNonTransactional("type", type);
        return new AssetRef(asset);
    }

    /** Creates a new asset with the given type and name and the file as `master`. */
    @Override
    public AssetRef createAsset(String type, String name, FileBase file, String mimetype) {
    	AssetRef assetRef = createAsset(type, name);
		String newName = file.getName();
		// On a Mac desktop client the file name is converted to precomposed Unicode before it
		// becomes the asset name; web clients keep it unchanged.
		if (AppEnvironment.isMacintosh() && !AppEnvironment.isWeb())
			newName = MacPathUtil.toPrecomposedUnicode(newName);
    	assetRef.getAsset().setName(newName);
		// Group-type assets get no element or storage. Every other type gets one actual element
		// with a `master` storage item that points at the local file and copies its file
		// attributes.
		if (!AssetType.GROUP.hasMainType(type)) {
			AssetElement element = assetRef.getAsset().struct().createAssetElement(AssetRelType.ACTUAL);
			StorageItem storage = element.struct().createOrGetStorageItem("master", mimetype);
			storage.setLocalFile(file);
			storage.setOriginalFileAttributes(file);
    	}
        return assetRef;
    }

    /** Creates a memory duplicate of given asset. */
    @Override
    public AssetRef createDuplicate(AssetRef assetOrgRef, boolean addParentAssetRel) {
        logger.finer("createDuplicate " + assetOrgRef);
        // The deep clone still carries the original's ref IDs and sids; the steps below make it
        // independent.
        Asset assetDup = assetOrgRef.getAsset().cloneDeep();
        // xml attribute objects keep their ref id
        for (DataObject<?> o : assetDup.getAllRecursive()) {
            if (!(o instanceof DataObjectXmlAttr))
                o.setRefId(DataObject.nextRefID());
        }
        // Only child element relations are fixed here; parent element relations are removed a few
        // lines below anyway.
        for (ChildAssetElementRel rel : assetDup.struct().getChildAssetElementRelIter()) {
            fixSourceOrTargetSid(assetDup, rel, "source_sid");
            fixSourceOrTargetSid(assetDup, rel, "target_sid");
        }
		// The clone tree is made persistent before the relation and table cleanup that follows.
		assetDup.getPersistenceManagerEx().makePersistentRecursive(assetDup);
        // The duplicate loses its links to the original's parents (user, target, actual), all
        // parent element relations and its variant children. Actual child relations are kept.
        assetDup.struct().getParentAssetRelIter(AssetRelType.USER).removeAll();
        assetDup.struct().getParentAssetRelIter(AssetRelType.TARGET).removeAll();
        assetDup.struct().getParentAssetRelIter(AssetRelType.ACTUAL).removeAll();
        assetDup.struct().getParentAssetElementRelIter().removeAll();
        assetDup.struct().getChildAssetRelIter(AssetRelType.VARIANT).removeAll();
        removeSpecialTableElements(assetDup);
        DefaultAssetManager assetMgr = getAssetManager();
        assert assetMgr != null;
        // The name gets the manager's duplicate extension appended; the assertion documents that a
        // manager is expected here.
        assetDup.setName(assetDup.getName() + assetMgr.getDuplicateExtension());
        // orgid is usual id from the cloned original, for server sided orgids
        long idOrg = assetOrgRef.getAsset().getIdOrg();
        if (idOrg <= 0)
        	idOrg = assetOrgRef.getAsset().getId();
        assetDup.setIdOrg(idOrg);
        // Runs after `idOrg` is set and uses the original's id for actual and variant relations
        // that have no original yet.
        setOriginalIdsOfRelations(assetOrgRef.getAsset(), assetDup);
        // A user relation back to the original is added only when the caller asks for it and the
        // manager is configured for it.
        if (addParentAssetRel && assetMgr.getIsCreateUserRelAtDuplicate()) {
            assetDup.struct().createOrGetParentAssetRel(assetOrgRef.getAsset(), AssetRelType.USER);
    	}
        return new AssetRef(assetDup);
    }

    /**
     * Replaces the sid stored in the given attribute by the negated ref id of the matching element relation.
     * @param assetDup
     * @param rel
     * @param attrName
     */
    private static void fixSourceOrTargetSid(Asset assetDup, AssetElementRel<?> rel, String attrName) {
       // If the attribute is absent or no relation in the clone has that sid, the attribute is
       // left as it was. Example: `source_sid` 500 matches a relation whose ref ID is 73, so the
       // attribute becomes -73.
       Long targetSid = rel.xml().getAttrLong(attrName);
        if (targetSid != null) {
            AssetElementRel<?> targetRel = findElementRelBySid(assetDup, targetSid);
            if (targetRel != null) {
                rel.xml().setAttr(attrName, -targetRel.getRefId(0));
            }
        }
    }

    /**
     * Searches child element relations first, then parent ones, and returns the first match. It
     * returns null when neither list holds the sid.
     */
    private static AssetElementRel<?> findElementRelBySid(Asset asset, Long sid) {
        for (ChildAssetElementRel childRel : asset.struct().getChildAssetElementRelIter()) {
            if (childRel.getSid() == sid) {
                return childRel;
            }
        }
        for (ParentAssetElementRel parentRel : asset.struct().getParentAssetElementRelIter()) {
            if (parentRel.getSid() == sid) {
                return parentRel;
            }
        }
        return null;
    }

    /**
     * Setting idOrg of relations to orgAsset id. This is done for duplicates and variants.
     * @param assetOrg
     * @param assetDup
     */
    private void setOriginalIdsOfRelations(Asset assetOrg, Asset assetDup) {
        // Only actual or variant relations whose original field is negative are set; zero or
        // positive values are kept. Example: a child relation with `parentAssetOrg` -1 and an
        // original with id 42 gets 42.
        for (ChildAssetRel rel : assetDup.struct().getChildAssetRelIter()) {
            if ((AssetRelType.ACTUAL == rel.getType() || AssetRelType.VARIANT == rel.getType()) && rel.getParentAssetOrg() < 0) {
                rel.setParentAssetOrg(assetOrg.getId());
            }
        }
        // On the parent side the child's original id is set, using the same rule.
        for (ParentAssetRel rel : assetDup.struct().getParentAssetRelIter()) {
            if ((AssetRelType.ACTUAL == rel.getType() || AssetRelType.VARIANT == rel.getType()) && rel.getChildAssetOrg() < 0) {
                rel.setChildAssetOrg(assetOrg.getId());
            }
        }
    }

    /**
     * Creates a memory duplicate of given template asset.
     */
    @Override
    public AssetRef createTemplateInstance(AssetRef assetOrgRef) {
        // Unlike `createDuplicate`, this fixes sids on parent element relations too and keeps all
        // parent and variant relations. It never adds a user relation back to the template.
        logger.finer("createTemplateInstance " + assetOrgRef);
        Asset assetDup = assetOrgRef.getAsset().cloneDeep();
        // xml attribute objects keep their ref id
        for (DataObject<?> o : assetDup.getAllRecursive()) {
            if (!(o instanceof DataObjectXmlAttr))
                o.setRefId(DataObject.nextRefID());
        }
        for (ChildAssetElementRel rel : assetDup.struct().getChildAssetElementRelIter()) {
            fixSourceOrTargetSid(assetDup, rel, "source_sid");
            fixSourceOrTargetSid(assetDup, rel, "target_sid");
        }
        // Needed here because parent element relations survive in a template instance.
        for (ParentAssetElementRel rel : assetDup.struct().getParentAssetElementRelIter()) {
            fixSourceOrTargetSid(assetDup, rel, "source_sid");
            fixSourceOrTargetSid(assetDup, rel, "target_sid");
        }

		assetDup.getPersistenceManagerEx().makePersistentRecursive(assetDup);
        removeSpecialTableElements(assetDup);
        DefaultAssetManager assetMgr = getAssetManager();
        assert assetMgr != null;
        // Template instances get the same duplicate extension as ordinary duplicates.
        assetDup.setName(assetDup.getName() + assetMgr.getDuplicateExtension());
        // orgid is usual id from the cloned original, for server sided orgids
        long idOrg = assetOrgRef.getAsset().getIdOrg();
        if (idOrg <= 0)
        	idOrg = assetOrgRef.getAsset().getId();
        assetDup.setIdOrg(idOrg);

        setOriginalIdsOfRelations(assetOrgRef.getAsset(), assetDup);
        return new AssetRef(assetDup);
    }

    /**
     * Collects the ids of child assets, skipping relations that point back to the asset itself;
     * the set removes repeated children. It loads those assets and returns true as soon as one is
     * a copy template. With no children it returns false without loading anything.
     */
    private boolean hasTemplateChildren(AssetRef assetOrgRef, Action action) throws UserCancelledException, Exception {
        // load the child assets to know if we have template compositions
        HashSet<AssetCacheKey> keys = new HashSet<AssetCacheKey>();
        for (ChildAssetRel rel: assetOrgRef.getAsset().struct().getChildAssetRelIter()) {
            long assetId = rel.getChildAsset();
            if (assetOrgRef.getId() != assetId) {
                keys.add(new AssetCacheKey(assetId, 0, 0));
            }
        }

        if (!keys.isEmpty()) {
            // Entries that could not be loaded come back as null and are skipped.
            AssetRef[] assets = LoadAssetsAction.loadAssetsByKeys(action, keys);
            for (AssetRef asset: assets) {
                if (asset != null && TemplateUtil.isCopyTemplate(asset)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void applyTemplateOn(Action action, AssetRef templateAssetRef, AssetRef targetAssetRef) {
    	// The template's actual application must resolve to this very instance, or the method
    	// refuses to run.
    	if (AssetApplicationManager.getInstance().getAssetApplication(templateAssetRef.getAsset().getActualApplication()) != this) {
    		throw new IllegalStateException("applyTemplateOn called on wrong asset application (must be same as given template)");
    	}

    	boolean hasTemplateChildren = false;

        // a template composed of other templates is duplicated first before it is applied to the target
        try {
            // A template built from other copy templates is reloaded from the database and run
            // through `ApplyTemplateAction` without a dialog. The first result replaces
            // `templateAssetRef` and is physically deleted at the end.
            hasTemplateChildren = hasTemplateChildren(templateAssetRef, action);
            if (hasTemplateChildren) {
                // the duplicate is a temporary asset which is deleted at the end
                templateAssetRef = LoadAssetsAction.loadAsset(action, templateAssetRef.getAsset().getCacheKey());
                Check.notNull(templateAssetRef, "template asset not found in database: {0}", templateAssetRef);

                ApplyTemplateAction atan = new ApplyTemplateAction(ApplicationSession.getSession(), templateAssetRef, null, null);
                atan.setShowDialog(false);
                action.executeNextEx(atan);
                templateAssetRef = atan.getResultAssetRefs()[0];
            }
        } catch (Exception e) {
            // Any failure, including while loading children, is wrapped as
            // `IllegalStateException`, and nothing on the target has been changed yet.
            throw new IllegalStateException("Could not duplicate Template " + templateAssetRef.getId(), e);
        }

        Asset assetTo = targetAssetRef.getAsset();
        Asset assetFrom = templateAssetRef.getAsset();
        // Read before the storage items are replaced below, since that replacement decides whether
        // a `master` exists afterwards. This value controls whether the target's actual child
        // asset relations are cleared.
        boolean hasMaster = targetAssetRef.struct().getStorageItem("master") != null;
        // --- first set attributes ---
        String actualApplicationID = assetFrom.getActualApplication();
        // The target takes the template's application only when the two differ.
        if (!assetTo.getActualApplication().equals(actualApplicationID)) {
        	assetTo.setApplication(actualApplicationID);
        }
        // --- set actualChildren ---
        assetTo.struct().getAssetElementIter(AssetRelType.ACTUAL).removeAll();
        for (AssetElement elementFrom : assetFrom.struct().getAssetElementIter(AssetRelType.ACTUAL)) {
        	AssetElement elementTo = assetTo.struct().createNewChildFromTemplate(elementFrom);
        	elementTo.removeTargetIndex();
        }
        // Invalidated after the element set changed and before the sequences below are read.
        assetTo.invalidateElementStructCache();
        // --- set targetChildren ---
        AssetUtil.markFirstPages(assetTo);
        // Pairs by position: the i-th actual element gets the index of the i-th target element.
        // Example: 3 actual and 2 target elements means the first two are paired and the third
        // keeps no target index.
        List<AssetElement> targetSeqTo = assetTo.struct().getTargetChildSequenceIter().toList();
        if (targetSeqTo.size() > 0) {
        	List<AssetElement> actualSeqTo = assetTo.struct().getActualChildSequenceIter().toList();
        	int n = Math.min(actualSeqTo.size(), targetSeqTo.size());
        	for (int i = 0; i < n; i++) {
        		actualSeqTo.get(i).setTargetIdx(targetSeqTo.get(i).getIdx());
        	}
        }
        // --- storage items ---
        assetTo.getAll(StorageItem.class).removeAll();
        for (StorageItem storage : assetFrom.getAll(StorageItem.class)) {
        	assetTo.struct().createStorageItem(storage);
        }
        // --- children ---
        if (hasMaster) {
        	assetTo.struct().getChildAssetRelIter(AssetRelType.ACTUAL).removeAll();
        }
        // Actual child element relations are always cleared and rebuilt from the template.
        assetTo.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL).removeAll();
        for (ChildAssetRel childRel : assetFrom.struct().getChildAssetRelIter(AssetRelType.ACTUAL)) {
        	ChildAssetRel assetRel = assetTo.struct().getChildAssetRel(childRel.getChildAsset(), childRel.getChildCurrversion(), childRel.getSubtype());
        	if (assetRel == null) {
        		assetRel = assetTo.struct().createNewChildFromTemplate(childRel);
        	}
        }
        for (ChildAssetElementRel elemRel : assetFrom.struct().getChildAssetElementRelIter()) {
            if (AssetRelType.ACTUAL == elemRel.getType()) {
                assetTo.struct().createNewChildFromTemplate(elemRel);
            }
        }
    	// --- features like forms ---
        for (String key: Arrays.asList("evtator:input-form", "evtator:output-form")) {
            // now we unset the forms of the dup document
            for(AssetFeature af: assetTo.struct().getAssetFeatureIter(key)) {
                af.delete();
            }
            for (long templateID: AssetUtil.getTemplateAssetIDs(assetFrom, key)) {
                AssetUtil.setTemplateAssetID(assetTo, key, templateID);
            }
        }
        // Dumps both XML trees only when finest logging is on.
        if (logger.isLoggable(Level.FINEST)) {
        	logger.log(Level.FINEST, "template asset", assetFrom.xml());
        	logger.log(Level.FINEST, "template applied", assetTo.xml());
        }

        // Deleting the temporary duplicate is best effort: a failure is only logged, and the
        // template stays applied.
        if (hasTemplateChildren) {
            try {
                // delete the temporary template duplicate
                AssetDeleteAction ada =
                	AssetDeleteAction.createInstance(ApplicationSession.getSession(), new AssetRef[]{templateAssetRef}, false, AssetDeletionState.PHYSICAL);
                action.executeNextEx(ada);
            } catch (Exception e){
                logger.warning("Failed to delete duplicated template " + templateAssetRef + ": " + e);
            }
        }
    }

    /**
     * Creates a memory duplicate of given asset ref as a variant.
     * @param assetOrgRef with elements copied before removing all elements
     * @param assetRef asset ref of the element where the copy is genereated from
     */
    @Override
    public AssetRef createVariant(AssetRef assetOrgRef, AssetRef assetRef, AssetRelSubType subType) {
        // Follows the duplicate pipeline but also drops variant parent relations. It then attaches
        // exactly one variant parent relation to the original, carrying `subType`.
        logger.finer("createVariant " + assetOrgRef);
        Asset assetDup = assetOrgRef.getAsset().cloneDeep();
        // xml attribute objects keep their ref id
        for (DataObject<?> o : assetDup.getAllRecursive()) {
            if (!(o instanceof DataObjectXmlAttr))
                o.setRefId(DataObject.nextRefID());
        }
        for (ChildAssetElementRel rel : assetDup.struct().getChildAssetElementRelIter()) {
            fixSourceOrTargetSid(assetDup, rel, "source_sid");
            fixSourceOrTargetSid(assetDup, rel, "target_sid");
        }
        assetDup.getPersistenceManagerEx().makePersistentRecursive(assetDup);

        assetDup.struct().getParentAssetRelIter(AssetRelType.USER).removeAll();
        assetDup.struct().getParentAssetRelIter(AssetRelType.TARGET).removeAll();
        assetDup.struct().getParentAssetRelIter(AssetRelType.ACTUAL).removeAll();
        assetDup.struct().getParentAssetRelIter(AssetRelType.VARIANT).removeAll();
        assetDup.struct().getParentAssetElementRelIter().removeAll();
        assetDup.struct().getChildAssetRelIter(AssetRelType.VARIANT).removeAll();

        // For any subtype whose DB value starts with the transformation value, storage, actual
        // elements and actual child relations are removed, so the variant keeps no content of its
        // own.
        if (subType != null && subType.getDBValue().startsWith(AssetRelSubType.VARIANT_TRANSFORMATION.getDBValue())) {
            assetDup.getAll(StorageItem.class).removeAll();
            assetDup.struct().getAssetElementIter(AssetRelType.ACTUAL).removeAll();
            assetDup.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL).removeAll();
            assetDup.struct().getChildAssetRelIter(AssetRelType.ACTUAL).removeAll();
        }

        // Remaining actual child element relations lose manual placement.
        for (AssetElementRel<?> childRel : assetDup.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL)) {
    		childRel.setIsManualPlacement(false);
        }

        removeSpecialTableElements(assetDup);

        DefaultAssetManager assetMgr = getAssetManager();
        // Falls back to the suffix " V" when no asset manager is available.
        String extension = assetMgr != null ? assetMgr.getVariantExtension() : " V";
        assetDup.setName(assetDup.getName() + extension);
        // orgid is usual id from the cloned original, for server sided orgids
        long idOrg = assetOrgRef.getAsset().getIdOrg();
        if (idOrg <= 0) {
        	idOrg = assetOrgRef.getAsset().getId();
        }
        assetDup.setIdOrg(idOrg);
        ParentAssetRel parentRel = assetDup.struct().createOrGetParentAssetRel(assetOrgRef.getAsset(), AssetRelType.VARIANT);
        parentRel.setSubtype(subType);

        setOriginalIdsOfRelations(assetOrgRef.getAsset(), assetDup);

        // Manual and both auto subtypes record the original's content version, and server-auto
        // also sets the `variant-alias-sync` action. Transformation records the ref's version
        // instead. Any other value, including null, throws after the clone has been built.
        int contentVersion = assetOrgRef.getAsset().getContentVersion();
        if (subType == AssetRelSubType.VARIANT_MANUAL) {
            parentRel.setParentContentVersion(contentVersion);
        } else if (subType == AssetRelSubType.VARIANT_CLIENT_AUTO) {
            parentRel.setParentContentVersion(contentVersion);
        } else if (subType == AssetRelSubType.VARIANT_SERVER_AUTO) {
            parentRel.setParentContentVersion(contentVersion);
            parentRel.setAction("variant-alias-sync");
        } else if (subType == AssetRelSubType.VARIANT_MANUAL_NO_CONTENT_UPDATE) {
            // parent content version is left unset
        } else if (subType == AssetRelSubType.VARIANT_TRANSFORMATION) {
            parentRel.setParentContentVersion(assetOrgRef.getVersion());
        } else if (subType == AssetRelSubType.VARIANT_RESOURCE_REPLACE) {
            // remove deletion if we replace the resource
            String delStr = assetDup.xml().getAttr("deletion");
            // A missing or non-numeric deletion attribute counts as 0 and is left untouched; only
            // a non-zero value is reset.
            int deletion = 0;
            try {
                deletion = Integer.valueOf(delStr);
            } catch (NumberFormatException nfe) {
                // do nothing
            }
            if (deletion != 0) {
                assetDup.xml().setAttr("deletion", 0);
            }

            // give the variant a new uuid and resource key
            AssetFeature orgUUIDFeature = assetRef.struct().getAssetFeature("evtator:resource-key");
            if (orgUUIDFeature != null) {
                String newUuid = UUIDGenerator.createType1UUID().toString();
                AssetFeature uuidFeature = assetDup.struct().createAssetFeature("evtator:uuid");
                uuidFeature.setValueString(newUuid);
                AssetFeature resourceKeyFeature = assetDup.struct().createAssetFeature("evtator:resource-key");
                resourceKeyFeature.setValueString(newUuid);
            }
        } else {
            throw new IllegalArgumentException("unsupported AssetRelSubType: " + subType);
        }
        // force child relations to reevaluate their content if transformation
        for (ChildAssetElementRel rel : assetDup.getAll(ChildAssetElementRel.class)) {
            if (AssetTransformationUtil.isTransformation(rel)) {
                ChildAssetRel childRel = rel.getAssetRelEx();
                childRel.setForceUpdateContent(true);
            }
        }
        return new AssetRef(assetDup);
    }

    /**
     * Remove all objects which should NOT be duplicated like tables in DB.
     * @param asset
     */
    private void removeSpecialTableElements(Asset asset) {
        // Looks up each object's table by its XML node name in the schema. Objects without a table
        // definition are kept; those flagged no-duplication are removed.
        SchemaDefinition schemaDef = QSchemaDef.SCHEMA_DEF;
        for (DataObject<?> obj : asset.getAll()) {
            TableDefinition tableDef = schemaDef.getTableDefinition(obj.xml().getNodeName());
            if (tableDef != null && tableDef.isNoDuplication()) {
                obj.xml().remove();
            }
        }
    }

    @Override
    public boolean isBookAsset(AssetRef assetRef) {
        return false;
    }

    @Override
    public boolean mustShowContentUpdateWarningOnCheckin(AssetRef assetRef) {
        return false;
    }

    @Override
    public boolean mustShowGeometryUpdateWarningOnCheckin(AssetRef assetRef) {
        return false;
    }

    @Override
    public boolean addLocalAssetAttributes(ApplicationSession appSession, AssetRef assetRef) throws Exception {
        return false;
    }

    /**
     * Deletes the given file without throwing exception.
     * @param file
     * @param logWarning
     */
    public void deleteFileNoEx(FileBase file, boolean logWarning) {
        // A null or missing file does nothing. An `IOException` is swallowed and logged only when
        // `logWarning` is true.
        if (file != null && file.exists()) {
            logger.fine("delete file: " + file);
            try {
                file.deleteEx();
            } catch (IOException e) {
                if (logWarning)
                    logger.log(Level.WARNING, "Can't delete file: " + file, e);
            }
        }
    }

    /**
     * Deletes the given files without throwing exception.
     * @param files
     */
    public void deleteFilesNoEx(Collection<FileBase> files) {
        // Each file is deleted independently, so one failure does not stop the rest, and every
        // failure is logged.
        if (files.isEmpty()) {
            return;
        }
        for (FileBase file : files) {
            deleteFileNoEx(file, true);
        }
    }

    @Override
    public boolean canHandleGeometryUpdate() {
        return false;
    }

    @Override
    public AssetRelType getDefaultChildRelationType() {
    	return AssetRelType.USER;
    }

	public static void copyFromServerIntoFile(Action action, StorageItem storage, FileBase targetFile) throws Exception, UserCancelledException {
        // A directory target is rejected before any connection or progress is created.
        if (targetFile.isDirectory()) {
            throw new IllegalArgumentException("directory given as targetFile parameter in copyFromServerIntoFile");
        }
        if (storage.getAsset() != null) {
			logger.info("copy file from server: " + storage.getAsset() + " - " + storage.getKey() + " --> " + targetFile.getAbsolutePath());
        } else {
            logger.info("copy file from server: " + storage.getKey() + " --> " + targetFile.getAbsolutePath());
        }
		// The child progress is created before the `try` so that `finally` ends it on both success
		// and failure.
		Progress progressMonitor = getChildCopyProgress(action, targetFile);
    	try {
    		RMIClientConnection conn = action.getSession().getRMIConnection();
            FileLocator fileLocator = conn.createFileLocatorForDownload(storage);
            // The conversion option and the expected length both come from the storage item.
            FileConversionOption conversion = FileConversionOption.forReadFrom(storage);
    		conn.getFileEx(fileLocator, targetFile, storage.getFilelength(), progressMonitor, conversion);

	    	// A transfer that returns without producing the file is treated as a failure and goes
	    	// through the cleanup below.
	    	if (!targetFile.exists()) {
	    		throw new IOException("copy from server failed: target file does not exist: " + targetFile);
	    	}
    	} catch (Exception e) {
    		// remove the partial file on failure
    		if (targetFile.exists()) {
	    		targetFile.delete();
    		}
    		throw e;
    	} finally {
            progressMonitor.progressEnd();
    	}
    }

    /**
     * Same flow, but addressed by filesystem and relative path: the length is passed as -1 and no
     * conversion option is given.
     */
    public static void copyFromServerIntoFile(Action action, String filesystem, String relPath, FileBase targetFile) throws Exception, UserCancelledException {
        if (targetFile.isDirectory()) {
            throw new IllegalArgumentException("directory given as targetFile parameter in copyFromServerIntoFile");
        }
        logger.info("copy file from server: " + filesystem + ":" + relPath + " - " + targetFile.getAbsolutePath());
        Progress progressMonitor = getChildCopyProgress(action, targetFile);
        try {
            RMIClientConnection conn = action.getSession().getRMIConnection();
            FileLocator fileLocator = conn.createFileLocatorForDownload(filesystem, relPath);
            conn.getFileEx(fileLocator, targetFile, -1, progressMonitor);

            if (!targetFile.exists()) {
                throw new IOException("copy from server failed: target file does not exist: " + targetFile);
            }
        } catch (Exception e) {
            // remove the partial file on failure
            if (targetFile.exists()) {
                targetFile.delete();
            }
            throw e;
        } finally {
            progressMonitor.progressEnd();
        }
    }

    public static FileBase copyFromServerIntoTempFile(Action action, StorageItem storage) throws Exception, UserCancelledException {
		// The temp file is created by the asset manager from the storage item; on failure the copy
		// removes it and the exception reaches the caller.
		FileBase tempFile = AbstractApplication.getInstance().getAssetManager().createTempFile(storage);
		copyFromServerIntoFile(action, storage, tempFile);
    	return tempFile;
    }

    public static FileBase copyFromServerIntoTempFile(Action action, String filesystem, String relPath, String extension) throws Exception, UserCancelledException {
        // take the extension from the file name of the server path
        if (extension == null) {
            // The file name is the part after the last '/', or the whole path when there is none.
            // Example: "docs/report.pdf" gives "report.pdf", whose extension names the temp file.
            int i = relPath.lastIndexOf('/');
            String filename = relPath.substring(i + 1);
            extension = FileBase.getFileExtension(filename);
        }
        FileBase tempFile = AbstractApplication.getInstance().getAssetManager().createTempFile("tmp", extension);
        copyFromServerIntoFile(action, filesystem, relPath, tempFile);
        return tempFile;
    }

    public static Progress getChildCopyProgress(Action action, FileBase file) {
    	// Creates a child of the action's progress listener, labelled with the file name, and
    	// makes it determinate so the download can report a fraction.
    	Progress progressMonitor = action.getProgressListener();
		progressMonitor = progressMonitor.createChildProgress("assettransaction-loading-file", file.getName());
		progressMonitor.setIndeterminate(false);
		return progressMonitor;
    }

    @Override
    public void export(ApplicationSession appSession, AssetRef assetRef, StorageItem storage, FileBase targetFile, Object exportParam, Action action) throws Exception, UserCancelledException {
        // `appSession` and `exportParam` are not used; metadata mapping and the download are
        // delegated together.
        logger.info("export " + assetRef + " - " + storage.getKey() + " --> " + targetFile);
        AssetMetadataMappingAction.setMetaDataAndCopyFromServer(action, storage, targetFile);
    }

    @Override
    public FileBase getLocalFileFromFilename(Asset asset, String filename) {
		// Returns null when the manager has no local file access. Lookup errors are logged and
		// wrapped, and a null folder fails the check. Otherwise the child file is returned without
		// checking that it exists.
		DefaultAssetManager assetMgr = AbstractApplication.getInstance().getAssetManager();
		if (!assetMgr.supportsLocalFileAccess()) {
			return null;
		}

		FileBase localAssetFolder;
	    try {
			localAssetFolder = assetMgr.getLocalAssetFolder(asset, false);
		} catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage(), e);
            throw new IllegalStateException("failed to get local folder: " + e.getMessage(), e);
		}
		Check.notNull(localAssetFolder, "local folder does not exist for asset {0}", asset);
		return localAssetFolder.getChildFile(filename);
    }
}
