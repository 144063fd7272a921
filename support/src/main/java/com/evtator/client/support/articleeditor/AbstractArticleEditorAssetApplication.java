/*
 * Base asset application for the article editor. It reports a fixed ID, switches off storage at
 * checkout, offline checkout and the check-in dialog, and grants access based on two editor
 * permissions plus non-owner access flags. Transformations are resolved in a chain.
 * getSearchTransformationResourceAssets picks search transformations for a root asset. For a
 * chosen search transformation, getDialogTransformationKey and getXmlContentTransformation each
 * load that asset over RMI, collect its user-relation child asset IDs, and return the first
 * domain-filtered transformation of a given usage whose ID is among those children. Every lookup
 * goes through the current ApplicationSession.
 */
package com.evtator.client.support.articleeditor;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.data.PersistenceManagerClient;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.support.transformation.TransformationDef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Abstract base asset application for all modules handling article editor api
 */
public abstract class AbstractArticleEditorAssetApplication extends AbstractAssetApplication {

    private static final Logger logger = Logger.getLogger(AbstractArticleEditorAssetApplication.class.getName());

    /**
     * Returned by getID and written to the log when an instance is created.
     */
    public static final String APPLICATION_ID = "articleeditor";

    protected AbstractArticleEditorAssetApplication() {
        logger.info("ArticleEditorAssetApplication (" + APPLICATION_ID + ") created");
    }

    @Override
    public String getID() {
        return APPLICATION_ID;
    }

    /**
     * The three flags below hold for every asset: nothing is stored at checkout, offline checkout
     * is refused and check-in shows no dialog.
     */
    @Override
    public boolean needStorageAtCheckout() {
        return false;
    }

    @Override
    public boolean isOfflineCheckoutPossible(Asset asset) {
        return false;
    }

    @Override
    public boolean needDialogOnCheckIn() {
        return false;
    }

    /**
     * True in two cases: the user has the readonly editor permission but not the full one on this
     * asset, or the asset grants read-only non-owner access without full non-owner access. For
     * example, readonly=true and all=false gives true; readonly=true and all=true falls through to
     * the non-owner check.
     */
    public static boolean hasPermissionReadonlyOnly(AssetRef assetRef) {
        if (AssetPermissionManager.hasAssetPermission("app_articleeditor_readonly", assetRef)
            && !AssetPermissionManager.hasAssetPermission("app_articleeditor_all", assetRef)) {
            return true;
        }
        if (!AssetPermissionManager.hasNonOwnerAccess(assetRef.getAsset())
            && AssetPermissionManager.hasNonOwnerAccessReadOnly(assetRef.getAsset())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasPermission(AssetRef assetRef) {
        // Either editor permission is enough to use the application; hasPermissionReadonlyOnly
        // then limits what can be checked out.
        return AssetPermissionManager.hasAssetPermission("app_articleeditor_all", assetRef)
            || AssetPermissionManager.hasAssetPermission("app_articleeditor_readonly", assetRef);
    }

    @Override
    public boolean hasPermissionCheckout(AssetRef assetRef, boolean checkoutReadonly) {
        // A writable checkout is refused for read-only-only users, while a read-only checkout is
        // always passed to the base class check.
        if (!checkoutReadonly && hasPermissionReadonlyOnly(assetRef)) {
            return false;
        }
        return super.hasPermissionCheckout(assetRef, checkoutReadonly);
    }

    public boolean canOpen(AssetRef assetRef) {
        // dialogs are mandatory
        if (!IterableFj.exists(TransformationDef.getTransformationDefsByUsage("evtator:article-editor-dialog-transformation"))) {
            return false;
        }
        // Returns true at the first search transformation that applies to the asset; the second
        // argument is passed as null.
        for (TransformationDef td : TransformationDef.getTransformationDefsByUsage("evtator:article-editor-asset-search")) {
            if (td.isApplicable(assetRef, null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a single transformation when the root asset names a template for the given feature
     * key, otherwise every matching search transformation; it throws instead of returning an empty
     * collection.
     */
    public Collection<ResourceAsset> getSearchTransformationResourceAssets(AssetRef rootAsset, String inputFormFeatureKey) throws Exception {
        // Check for assigned feature
        long templateAssetID = AssetUtil.getTemplateAssetID(rootAsset.getAsset(), inputFormFeatureKey);
        // A template ID greater than zero means a resource is assigned explicitly; zero or a
        // negative value falls through to the usage-based search.
        if (templateAssetID > 0) {
            DataObjectKey<ResourceAsset> pk = ResourceAsset.newPk(templateAssetID);
            ResourceAsset ra = ApplicationSession.getSession().getCachedTables().getEntry(pk);
            // A cache miss is reported in one of two ways: a second lookup through the asset cache
            // tells "not visible to the user" apart from "visible but not a resource asset".
            if (ra == null) {
                AssetRef templateAsset = ClientAssetCache.getInstance().getSync(new AssetCacheKey(templateAssetID));
                if (templateAsset == null) {
                    throw new Exception("Assigned input form resource (ID " + templateAssetID + ") is not visible for the current user");
                } else {
                    throw new Exception("Assigned input form resource (" + templateAsset.getDisplayName() + ") is not a resource asset");
                }
            } else if (!ra.getType().startsWith(Asset.AssetSubtype.MODULE_TRANSFORMATION.getDBValue())) {
                // The type must begin with the transformation subtype's database value, so any
                // type sharing that prefix is accepted.
                throw new Exception("Assigned input form resource (" + ra.getDisplayName() + ") is not a transformation");
            }
            return Collections.singleton(ra);
        } else {
            // Use any resource with correct usage assigned to asset (domain aware)
            List<ResourceAsset> result = new ArrayList<ResourceAsset>();
            ResourceAsset.ResourceAssetFilter<ResourceAsset> filter = ResourceAsset.createFilter();
            filter.setSourceAsset(rootAsset.getAsset());
            filter.setCheckDomainOnSourceAsset(true);
            // The filter is limited to transformations with the search usage, checked against the
            // root asset's domain.
            filter.setType(Asset.AssetSubtype.MODULE_TRANSFORMATION.getDBValue());
            filter.setResourceUsage("evtator:article-editor-asset-search");
            FilteredCachedTables tables = ApplicationSession.getSession().getFilteredCachedTableGenerator(false, true);
            result.addAll(IterableFj.toList(filter.filter(tables.getRecords(ResourceAsset.class))));
            // An empty result becomes an exception that names the article, so callers never
            // receive an empty list.
            if (result.isEmpty()) {
                throw new Exception("No transformation with usage \"evtator:article-editor-asset-search\" found for article "
                    + rootAsset.getDisplayName());
            }
            return result;
        }
    }

    /**
     * Returns the key of a dialog transformation that is both a user child of the search
     * transformation and available to the root asset's domain; it throws if no such transformation
     * exists.
     */
    public String getDialogTransformationKey(AssetRef rootAsset, ResourceAsset searchTransformationAsset) throws Exception {
        // load the search transformation asset
        AXml dialogXml;
        try {
            String url = "evtator:///service/assets/asset/key/" + searchTransformationAsset.getKey();
            dialogXml = ((AXml) ApplicationSession.getSession().getRMIConnection().getResourceAs(RMIResultType.XML, url).getResult());
        } catch (FileNotFoundException e) {
            throw new Exception("No transformation with usage \"evtator:article-editor-asset-search\" found for article "
                + rootAsset.getDisplayName(), e);
        }
        // The fetched XML is mapped to a full Asset graph so that its child relations can be read.
        Asset asset = (Asset) new PersistenceManagerClient().mapRecursive(dialogXml);
        // find dialog transformation
        Set<Long> childIds = new ListSet<Long>();
        // Only USER-type child relations count; the set collects their child asset IDs for the
        // membership test below.
        for (ChildAssetRel rel : asset.struct().getChildAssetRelIter(AssetTyping.AssetRelType.USER)) {
            childIds.add(rel.getChildAssetO());
        }
        ResourceAsset.ResourceAssetFilter<ResourceAsset> filter = ResourceAsset.createFilter();
        filter.setSourceAsset(rootAsset.getAsset());
        filter.setCheckDomainOnSourceAsset(true);
        filter.setType(Asset.AssetSubtype.MODULE_TRANSFORMATION.getDBValue());
        filter.setResourceUsage("evtator:article-editor-dialog-transformation");
        FilteredCachedTables tables = ApplicationSession.getSession().getFilteredCachedTableGenerator(false, true);
        // Candidates are checked in the filter's iteration order, and the first one whose ID is
        // among the children wins.
        for (ResourceAsset ra : filter.filter(tables.getRecords(ResourceAsset.class))) {
            if (childIds.contains(ra.getAssetIdO())) {
                return ra.getKey();
            }
        }
        throw new Exception("No transformation with usage \"evtator:article-editor-dialog-transformation\" found for article "
            + rootAsset.getDisplayName());
    }

    /**
     * Uses the same child-matching scheme as getDialogTransformationKey but with the
     * content-transformation usage. Unlike that method, it returns the matching transformation's
     * stored XML file, gives null when nothing matches, and passes a FileNotFoundException through
     * unchanged.
     */
    public AXml getXmlContentTransformation(AssetRef rootAsset, ResourceAsset searchTransformationRAsset) throws Exception {
        String url = "evtator:///service/assets/asset/key/" + searchTransformationRAsset.getKey();
        AXml searchTransformationAssetXml = ((AXml) ApplicationSession.getSession().getRMIConnection().getResourceAs(RMIResultType.XML, url).getResult());
        Asset searchTransformationAsset = (Asset) new PersistenceManagerClient().mapRecursive(searchTransformationAssetXml);
        // find xml transformation
        Set<Long> childIds = new ListSet<Long>();
        for (ChildAssetRel rel : searchTransformationAsset.struct().getChildAssetRelIter(AssetTyping.AssetRelType.USER)) {
            childIds.add(rel.getChildAssetO());
        }
        ResourceAsset.ResourceAssetFilter<ResourceAsset> filter = ResourceAsset.createFilter();
        filter.setSourceAsset(rootAsset.getAsset());
        filter.setCheckDomainOnSourceAsset(true);
        filter.setType(Asset.AssetSubtype.MODULE_TRANSFORMATION.getDBValue());
        filter.setResourceUsage("evtator:content-transformation");
        FilteredCachedTables tables = ApplicationSession.getSession().getFilteredCachedTableGenerator(false, true);
        for (ResourceAsset ra : filter.filter(tables.getRecords(ResourceAsset.class))) {
            if (childIds.contains(ra.getAssetIdO())) {
                // Fetches the master storage file of the matched transformation rather than its
                // asset description.
                String curl = "evtator:///service/assets/asset/key/" + ra.getKey() + "/storage/master/file";
                return ((AXml) ApplicationSession.getSession().getRMIConnection().getResourceAs(RMIResultType.XML, curl).getResult());
            }
        }
        // Null means the search transformation has no user child with the content-transformation
        // usage in the root asset's domain.
        return null;
    }

}
