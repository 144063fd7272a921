package com.evtator.client.support.asset.data;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.CategorySet;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.generated.AssetRelBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static methods to deal with {@link AssetRef}s.
 *
 * @see com.evtator.model.corpus.impl.Asset
 */
public final class AssetUtil {

    /**
     * Instances must not exist. The assert fails only when assertions are enabled.
     */
    private AssetUtil() {
        assert false;
    }


    /**
     * Joins display names with ", ". Null entries become "null", and an empty input gives "".
     */
    public static String toDialog(Collection<AssetRef> assetRefs) {
        StringBuilder buf = new StringBuilder();
        for (AssetRef assetRef : assetRefs) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(assetRef != null ? assetRef.getDisplayName() : "null");
        }
        return buf.toString();
    }
    public static String toDialog(AssetRef[] assetRefs) {
        StringBuilder buf = new StringBuilder();
        for (AssetRef assetRef : assetRefs) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(assetRef != null ? assetRef.getDisplayName() : "null");
        }
        return buf.toString();
    }


    public static AssetRef[] createTempAssetRefs(AssetRef[] assetRefs) {
        // Keeps positions, so null inputs stay null at the same index.
        AssetRef[] tempAssetRefs = new AssetRef[assetRefs.length];
        for (int i = 0; i < assetRefs.length; i++) {
            if (assetRefs[i] != null) {
                tempAssetRefs[i] = assetRefs[i].createTempAssetRef();
            }
        }
        return tempAssetRefs;
    }
    /**
     * The array is sized to the collection, but null entries are skipped without advancing i. With
     * [a, null, b] the result is [tempA, tempB, null], so nulls gather at the end.
     */
    public static AssetRef[] createTempAssetRefs(Collection<AssetRef> assetRefs) {
        AssetRef[] tempAssetRefs = new AssetRef[assetRefs.size()];
        int i = 0;
        for (AssetRef assetRef : assetRefs) {
            if (assetRef != null) {
                tempAssetRefs[i++] = assetRef.createTempAssetRef();
            }
        }
        return tempAssetRefs;
    }

    /**
     * Convert a list of asset references into a list of cache keys,
     * which are unique across the application for identifying an arbitrary version of an Asset.
     *
     * @param assetRefs list of asset references to create cache keys from.
     *
     * @return array of same length containing the cache keys corresponding to the list of asset references.
     */
    public static AssetCacheKey[] getCacheKeys(AssetRef[] assetRefs) {
        // Every element must be non-null; there is no null check, unlike the find methods.
        AssetCacheKey[] result = new AssetCacheKey[assetRefs.length];
        for (int i = 0; i < assetRefs.length; i++) {
            Asset asset = assetRefs[i].getAsset();
            result[i] = asset.getCacheKey();
        }
        return result;
    }

    /**
     * Convert a list of asset references into a list of cache keys,
     * which are unique across the application for identifying an arbitrary version of an Asset.
     *
     * @param assetRefs list of asset references to create cache keys from.
     *
     * @return array of same length containing the cache keys corresponding to the list of asset references.
     */
    public static AssetCacheKey[] getCacheKeys(Collection<AssetRef> assetRefs) {
        AssetCacheKey[] result = new AssetCacheKey[assetRefs.size()];
        int i = 0;
        Iterator<AssetRef> iter = assetRefs.iterator();
        while (iter.hasNext()) {
            Asset asset = iter.next().getAsset();
            result[i] = asset.getCacheKey();
            i++;
        }
        return result;
    }


    /**
     * Returns a unique array of asset references, all with distinct asset identifiers, including version.
     * The order of the returned array is the same as the order of the input array.<br>
     * In case <b>assetRefs</b> has at most one element the original <b>assetRefs</b> is returned.
     *
     * @param assetRefs the input array of asset reference
     * @return a new array containing only unique asset references
     */
    public static AssetRef[] getUniqueAssetRefs(AssetRef[] assetRefs) {
        // Arrays of length 0 or 1 are returned as the same instance, not a copy. Callers must not
        // assume the result is a new array.
        if (assetRefs.length <= 1) {
            return assetRefs;   // empty or single never contains duplicates
        }
        ArrayList<AssetRef> result = new ArrayList<AssetRef>(assetRefs.length);
        for (int i = 0; i < assetRefs.length; i++) {
            AssetRef assetRef = assetRefs[i];
            // Keeps the first occurrence by isEqual and preserves order. This is O(n²) over the
            // input length.
            if (!containsAssetRef(result, assetRef)) {
                result.add(assetRef);
            }
        }
        return result.toArray(new AssetRef[result.size()]);
    }

    /** Returns true if <b>list</b> contains an asset ref which is equal to <b>assetRef</b>. */
    static boolean containsAssetRef(ArrayList<?> list, AssetRef assetRef) {
        for (int i = 0; i < list.size(); i++) {
            // Every list element is cast to AssetRef, so the list must hold only AssetRefs.
            if (((AssetRef)list.get(i)).isEqual(assetRef)) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if <b>collection</b> contains exactly the argument <b>assetRef</b> itself. */
    public static boolean containsSameAssetRef(Collection<AssetRef> collection, AssetRef assetRef) {
        // Checks identity (==), not isEqual, so an equal but different ref does not match.
        for (AssetRef ar : collection) {
            if (ar == assetRef) {
                return true;
            }
        }
        return false;
    }
    /** Returns true if <b>array</b> contains exactly the argument <b>assetRef</b> itself. */
    public static boolean containsSameAssetRef(AssetRef[] array, AssetRef assetRef) {
        for (AssetRef ar : array) {
            if (ar == assetRef) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the asset reference <b>assetRef</b> if <b>assetRefs</b> does not contain an asset reference pointing to
     * an asset with same identifier, including version.
     * Otherwise, the asset reference element of <b>assetRefs</b> pointing to the same identifier including version
     * is returned.
     *
     * @param assetRef a asset reference object
     * @param assetRefs array of zero, one or several asset reference objects
     */
    public static AssetRef makeUnique(AssetRef assetRef, AssetRef[] assetRefs) {
        // Arrays.asList wraps the array without copying it. Null array entries are skipped by the
        // collection overload.
        return makeUnique(assetRef, Arrays.asList(assetRefs));
    }

    /**
     * Returns the asset reference <b>assetRef</b> if <b>assetRefs</b> does not contain an asset reference pointing to
     * an asset with same identifier, including version.
     * Otherwise, the asset reference element of <b>assetRefs</b> pointing to the same identifier including version
     * is returned.
     *
     * @param assetRef a asset reference object
     * @param assetRefs collection of zero, one or several asset reference objects
     */
    public static AssetRef makeUnique(AssetRef assetRef, Collection<AssetRef> assetRefs) {
        for (Iterator<AssetRef> iter = assetRefs.iterator(); iter.hasNext(); ) {
            AssetRef element = iter.next();
            // The argument assetRef must not be null, since isEqual is called on it. Null elements
            // in the collection are skipped.
            if (element != null && assetRef.isEqual(element)) {
                return element;
            }
        }
        return assetRef;
    }

    /**
     * Adds the asset reference <b>assetRef</b> if <b>assetRefs</b> does not contain an asset reference pointing to
     * an asset with same identifier, including version, and returns it.
     * Otherwise, the asset reference element of <b>assetRefs</b> pointing to the same identifier including version
     * is returned.
     *
     * @param assetRef a asset reference object
     * @param assetRefs collection of zero, one or several asset reference objects
     */
    public static AssetRef addToUniqueCollection(AssetRef assetRef, Collection<AssetRef> assetRefs) {
        for (AssetRef element : assetRefs) {
            if (element != null && assetRef.isEqual(element)) {
                return element;
            }
        }
        // Adds the ref only when no equal element exists, so the collection keeps at most one ref
        // per identifier and version if it is filled only through this method.
        assetRefs.add(assetRef);
        return assetRef;
    }


    /**
     * Get a Comparator that orders asset references ascending or descending by asset name.
     * It obtains the locale to compare from the {@link ApplicationSession}.
     *
     * @param ascending true to get ascending order, else descending order.
     * @return Comparator for asset references.
     */
    public static Comparator<AssetRef> getAssetNameComparator(boolean ascending) {
        // The locale is read once from the current session when the comparator is created, not on
        // each compare.
        return getAssetNameComparator(ApplicationSession.getSession().getLocale(), ascending);
    }
    /**
     * Get a Comparator that orders asset references ascending or descending by asset name,
     * using the given locale.
     *
     * @param locale the locale to compare with.
     * @param ascending true to get ascending order, else descending order.
     * @return Comparator for asset references.
     */
    public static Comparator<AssetRef> getAssetNameComparator(final Locale locale, final boolean ascending) {
        return new Comparator<AssetRef>() {
            // Each comparator owns its own Collator, because Collator is not thread-safe. A single
            // comparator instance should still not be shared across threads.
            private final Collator collator = Collator.getInstance(locale);     // Collator is not thread-safe
            @Override
            public int compare(AssetRef r1, AssetRef r2) {
                // Compares asset names by locale collation. Descending order negates the result; a
                // null ref or null asset name is not handled.
                int res = collator.compare(r1.getAsset().getName(), r2.getAsset().getName());
                return ascending ? res : -res;
            }
        };
    }

    /**
     * Finds the asset reference for the specified asset identified by <i>id</i> and <i>version</i>.
     *
     * @param assetRefs asset reference collection to search in for the specified asset <b>id</b> and version >= 0
     * @param id asset identifier to search for
     * @param version asset version to search for
     * @return the found asset reference or {@code null}
     */
    public static AssetRef findByIdAndVersion(Iterable<AssetRef> assetRefs, long id, int version) {
        for (AssetRef assetRef : assetRefs) {
            // The id and version are compared exactly. Null entries are skipped and the first
            // match wins.
            if (assetRef != null && assetRef.getAsset().getId() == id && assetRef.getAsset().getVersion() == version) {
                return assetRef;
            }
        }
        return null;
    }
    /**
     * Finds the asset reference for the specified asset identified by <i>id</i> and <i>version</i>.
     *
     * @param assetRefs asset reference collection to search in for the specified asset <b>id</b> and version >= 0
     * @param id asset identifier to search for
     * @param version asset version to search for
     * @return the found asset reference or {@code null}
     */
    public static AssetRef findByIdAndVersion(AssetRef[] assetRefs, long id, int version) {
        for (AssetRef assetRef : assetRefs) {
            if (assetRef != null && assetRef.getAsset().getId() == id && assetRef.getAsset().getVersion() == version) {
                return assetRef;
            }
        }
        return null;
    }

    /**
     * Finds the asset reference for the specified asset identified by <i>id</i> and <i>currversion</i>.
     *
     * @param assetRefs asset reference collection to search in for the specified asset <b>id</b> and <b>currversion</b>:
     *                  <ul>
     *                    <li>currversion = -1, if workflow manual start asset, -2 for checked out and modified asset</li>
     *                    <li>otherwise: currversion = version (only >= 0 currversion = version can be
     *                    searched here) for static staged asset</li>
     *                  </ul>
     * @param id asset identifier
     * @param currversion currversion = -2, if checked out and modified asset, -1 for a workflow manual start asset,
     *                    otherwise currversion = version
     * @return the found asset reference or {@code null}
     */
    public static AssetRef findByIdAndCurrversion(Iterable<AssetRef> assetRefs, long id, int currversion) {
        for (AssetRef assetRef : assetRefs) {
            // The -1 and -2 currversion values can be found only by this method, not by
            // findByIdAndVersion.
            if (assetRef != null && assetRef.getAsset().getId() == id
                            && assetRef.getAsset().getCurrversion() == currversion) {
                return assetRef;
            }
        }
        return null;
    }
    /**
     * Finds the asset reference for the specified asset identified by <i>id</i> and <i>currversion</i>.
     *
     * @param assetRefs asset reference collection to search in for the specified asset <b>id</b> and <b>currversion</b>:
     *                  <ul>
     *                    <li>currversion = -1, if workflow manual start asset, -2 for checked out and modified asset</li>
     *                    <li>otherwise: currversion = version (only >= 0 currversion = version can be
     *                    searched here) for static staged asset</li>
     *                  </ul>
     * @param id asset identifier
     * @param currversion currversion = -2, if checked out and modified asset, -1 for a workflow manual start asset,
     *                    otherwise currversion = version
     * @return the found asset reference or {@code null}
     */
    public static AssetRef findByIdAndCurrversion(AssetRef[] assetRefs, long id, int currversion) {
        for (AssetRef assetRef : assetRefs) {
            if (assetRef != null && assetRef.getAsset().getId() == id
                            && assetRef.getAsset().getCurrversion() == currversion) {
                return assetRef;
            }
        }
        return null;
    }


    /**
     * Finds the first asset reference for the specified asset identified by <i>id</i>.
     *
     * @param assetRefs asset reference collection to search in for the specified asset <b>id</b>.
     * @param id asset identifier.
     * @return the first asset reference found with the specified id or {@code null}
     */
    public static AssetRef findById(Iterable<AssetRef> assetRefs, long id) {
        for (AssetRef assetRef : assetRefs) {
            if (assetRef != null && assetRef.getAsset().getId() == id) {
                return assetRef;
            }
        }
        return null;
    }
    /**
     * Finds the first asset reference for the specified asset identified by <i>id</i>.
     *
     * @param assetRefs asset reference collection to search in for the specified asset <b>id</b>.
     * @param id asset identifier.
     * @return the first asset reference found with the specified id or {@code null}
     */
    public static AssetRef findById(AssetRef[] assetRefs, long id) {
        for (AssetRef assetRef : assetRefs) {
            if (assetRef != null && assetRef.getAsset().getId() == id) {
                return assetRef;
            }
        }
        return null;
    }
    /**
     * Finds the first index for the specified asset identified by <i>id</i>.
     *
     * @param assetRefs asset reference collection to search in for the specified asset <b>id</b>.
     * @param id asset identifier.
     * @return the first asset reference index found with the specified id.
     *         {@code -1} if no element for the id found.
     */
    public static int findIndexById(AssetRef[] assetRefs, long id) {
        // Returns the index of the first non-null match, or -1 when there is none, including for
        // an empty array.
        int index = -1;
        for (int i = 0; i < assetRefs.length; i++) {
            if (assetRefs[i] != null && assetRefs[i].getAsset().getId() == id) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Finds the asset reference for the specified asset identified by key.
     * If key.version is 0 the asset is searched by id and currversion, otherwise by id and version.
     *
     * @param assetRefs asset reference collection to search in for the specified asset <b>key</b>
     * @param key asset identifier, key.currversion = -2, if checked out and modified asset, -1 for a workflow manual start asset,
     *            otherwise key.currversion = key.version
     * @return the found asset reference or {@code null}
     */
    public static AssetRef findByCacheKey(Iterable<AssetRef> assetRefs, AssetCacheKey key) {
        // A key version of 0 marks an asset that is not checked in (staged, checked out or
        // workflow start). Such assets are identified by currversion; all others are identified by
        // version.
        if (key.version == 0) {
            return findByIdAndCurrversion(assetRefs, key.id, key.currversion);
        }
        return findByIdAndVersion(assetRefs, key.id, key.version);
    }
    /**
     * Finds the asset reference for the specified asset identified by key.
     * If key.version is 0 the asset is searched by id and currversion, otherwise by id and version.
     *
     * @param assetRefs asset reference collection to search in for the specified asset <b>key</b>
     * @param key asset identifier, key.currversion = -2, if checked out and modified asset, -1 for a workflow manual start asset,
     *            otherwise key.currversion = key.version
     * @return the found asset reference or {@code null}
     */
    public static AssetRef findByCacheKey(AssetRef[] assetRefs, AssetCacheKey key) {
        // Same rule as the Iterable overload: version 0 selects lookup by currversion.
        if (key.version == 0) {
            return findByIdAndCurrversion(assetRefs, key.id, key.currversion);
        }
        return findByIdAndVersion(assetRefs, key.id, key.version);
    }


    public static CategorySet getCategories(Asset asset) {
        return getCategories(asset.xml());
    }
    public static CategorySet getCategories(AXml assetXml) {
        ArrayList<String> result = new ArrayList<String>();
        // iterate over all asset_feature nodes
        for (AXml assetFeatureNd = assetXml.find("asset_feature"); assetFeatureNd != null; assetFeatureNd = assetFeatureNd.findNext()) {
            // skip deleted features
            if (DXml.isDeleted(assetFeatureNd)) {
                continue;
            }
            // only get categories
            if (!(assetFeatureNd.getAttr("feature", "").equals("evtator:category"))) {
                continue;
            }
            // only get category key values starting with "root."
            String value_key = assetFeatureNd.getAttr("value_key");
            if (value_key != null && value_key.startsWith("root.")) {
                result.add(assetFeatureNd.getAttr("value_key"));
            }
        }
        return CategorySet.create(result);
    }


    /** For given array of asset refs (any versions) returns array of contained domain accesses (without duplicates) in the same order. */
    public static DomainAccess[] getUniqueDomains(AssetRef[] assets) {
        List<DomainAccess> result = new ArrayList<DomainAccess>();
        for (AssetRef asset : assets) {
            DomainAccess domainAccess = asset.getAsset().getDomainAccess();
            // Uniqueness uses DomainAccess equals and keeps first-seen order. Entries must not be
            // null, because getAsset is called on each.
            if (!result.contains(domainAccess)) {
                result.add(domainAccess);
            }
        }
        return result.toArray(new DomainAccess[result.size()]);
    }
    /** For given asset refs (any versions) returns array of contained domain accesses (without duplicates) in the same order. */
    public static DomainAccess[] getUniqueDomains(Iterable<AssetRef> assets) {
        List<DomainAccess> result = new ArrayList<DomainAccess>();
        for (AssetRef asset : assets) {
            DomainAccess domainAccess = asset.getAsset().getDomainAccess();
            if (!result.contains(domainAccess)) {
                result.add(domainAccess);
            }
        }
        return result.toArray(new DomainAccess[result.size()]);
    }


    /** Returns true if attribute can be modified by user directly in xml (for import/export objects). */
    public static boolean isAttrModifiableByUser(String attrName) {
        // These attributes hold keys, versions, state and change tracking, so they cannot be
        // edited in user XML. Any other name, including null, counts as modifiable.
        return    !"corpus:dto_flags".equals(attrName)
               && !"id".equals(attrName)
               && !"version".equals(attrName)
               && !"currversion".equals(attrName)
               && !"id_extern".equals(attrName)
               && !"content_version".equals(attrName)
               && !"state".equals(attrName)
               && !"checked_out_by".equals(attrName)
               && !"modified_by".equals(attrName)
               && !"modified_date".equals(attrName)
               && !"has_master_file".equals(attrName)
               && !"rowid".equals(attrName)
               && !"tcn".equals(attrName)
               && !"ccn".equals(attrName);
    }


    public static Comparator<ScheduleStep> getScheduleStepComparatorStepNo() {
        return new Comparator<ScheduleStep>() {
            @Override
            public int compare(ScheduleStep o1, ScheduleStep o2) {
                // Subtracting step numbers gives ascending order by step. The result is correct
                // only while the difference fits in an int.
                return o1.getStep() - o2.getStep();
            }
        };
    }


    /**
     * Returns the workflow state id of the current workflow step of the given asset.
     *
     * @param asset given asset
     * @return workflow state id, or -1 if the asset has no workflow step or the step is unknown
     */
    public static int getWorkflowState(Asset asset) {
        // A workflow step of -1 means no step, so -1 is returned. -1 is also returned when the
        // step is not in the cached table for the asset's database.
        int rX = -1, wfStepId = asset.getWfStep();
        if (wfStepId != -1) {
            WorkflowStep wfStep = CachedTables.getInstance(asset.getDBName()).getEntry(WorkflowStep.newPk(asset.getWfId(), wfStepId));
            if (wfStep != null) {
                rX = wfStep.getWfStateId();
            }
        }
        return rX;
    }


    /** Returns feature value of selected feature. Returns first value if feature is a list. Use getFeatureValues for more values. */
    public static Object getFeatureValue(Asset asset, String featureKey) {
        // The feature definition comes from the asset's database tables and supplies the value
        // type. An unknown feature key returns null rather than throwing.
        Feature feature = CachedTables.getInstance(asset.getDBName()).getEntry(Feature.newPk(featureKey));
        if (feature == null) {
            return null;
        }
        return asset.struct().getFeatureValue(featureKey, feature.getValueType());
    }

    /** Returns Feature value of selected asset and feature. */
    public static List<Object> getFeatureValues(Asset asset, String featureKey) {
        Feature feature = CachedTables.getInstance(asset.getDBName()).getEntry(Feature.newPk(featureKey));
        if (feature == null) {
            return Collections.emptyList();
        }
        return getFeatureValues(asset, feature);
    }
    /** Returns Feature value of selected asset and feature. */
    public static List<Object> getFeatureValues(Asset asset, String featureKey, Locale locale) {
        // Unlike the other overload, the feature definition is looked up in the locale-specific
        // tables instead of the asset's database. An unknown key gives an empty list.
        Feature feature = CachedTables.getInstanceEx(locale).getEntry(Feature.newPk(featureKey));
        if (feature == null) {
            return Collections.emptyList();
        }
        return getFeatureValues(asset, feature);
    }

    public static List<Object> getFeatureValues(Asset asset, Feature feature) {
        return asset.struct().getFeatureValues(feature.getKey(), feature.getValueType());
    }


    public static AssetFormat getAssetFormat(AssetElement assetElement) {
        if (assetElement == null) {
            return null;
        }
        String id = assetElement.getAssetFormat();
        if (id == null) {
            return null;
        }
        // The format is looked up in the tables of the element's own asset database. Null is
        // returned for a null element, a null format id, or an unknown format.
        return CachedTables.getInstance(assetElement.getAssetDTO().getDBName()).getEntry(AssetFormat.newPk(id));
    }


    /** If no other element refers to assetRel, then the assetRel is deleted. */
    public static void deleteWithAssetRel(ChildAssetElementRel elmRel) {
        // Parent asset and asset rel are read before the element rel is deleted, because after
        // delete() these lookups may no longer be valid.
        Asset asset = elmRel.getParentAssetDTO();
        ChildAssetRel assetRel = elmRel.getAssetRel();
        elmRel.delete();
        // A LOCKED asset rel is never deleted here, even if no element rel refers to it any more.
        if (asset != null && assetRel != null && assetRel.getDeletion() != AssetRelBase.AssetRelDeletionState.LOCKED) {
            // Checks whether any other element rel with the same child, child currversion and type
            // remains. The asset rel is deleted only if none is left.
            if (!asset.struct().getChildAssetElementRelIter(elmRel.getChildAsset(), elmRel.getChildCurrversion(0), elmRel.getType()).exists()) {
                assetRel.delete();
            }
        }
    }
    /** If no other element refers to assetRel, then the assetRel is deleted. */
    public static void deleteWithAssetRel(ParentAssetElementRel elmRel) {
        // Mirror of the child case: reads the child asset and parent asset rel before deleting,
        // and keeps LOCKED rels.
        Asset asset = elmRel.getChildAssetDTO();
        ParentAssetRel assetRel = elmRel.getAssetRel();
        elmRel.delete();
        if (asset != null && assetRel != null && assetRel.getDeletion() != AssetRelBase.AssetRelDeletionState.LOCKED) {
            if (!asset.struct().getParentAssetElementRelIter(elmRel.getParentAsset(), elmRel.getParentCurrversion(0), elmRel.getType()).exists()) {
                assetRel.delete();
            }
        }
    }


    /**
     * Finds the ParentAssetElementRel
     */
    public static ParentAssetElementRel getParentAssetElementRel(Asset asset, final int childElementIndex, final long parentAssetID, final int parentCurrVersion, final int parentElementIndex, final AssetTyping.AssetRelType type, final int index) {
        // Returns the first element rel matching all given indices and type. The parent
        // currversion is compared only for versioned rels; unversioned rels match any currversion.
        // Returns null-equivalent first() when nothing matches.
        return asset.struct().getParentAssetElementRelIter().addFilter(new DataObjectIterable.Filter<ParentAssetElementRel>() {
            @Override
            public boolean filter(ParentAssetElementRel parentElementRel) {
                return parentElementRel.getChildIdx() == childElementIndex
                        && parentElementRel.getParentAsset() == parentAssetID
                        && (!parentElementRel.isVersioned() || parentElementRel.getParentCurrversion() == parentCurrVersion)
                        && parentElementRel.getParentIdx() == parentElementIndex
                        && parentElementRel.getType() == type
                        && parentElementRel.getRelIdx() == index;
            }
        }).first();
    }


    /**
     * Finds the ChildAssetElementRel
     */
    public static ChildAssetElementRel getChildAssetElementRel(Asset asset, final int parentElementIndex, final long childAssetID, final int childCurrVersion, final int childElementIndex, final AssetTyping.AssetRelType type, final int index) {
        // Same matching as getParentAssetElementRel, but for child element rels. The child
        // currversion is compared only for versioned rels.
        return asset.struct().getChildAssetElementRelIter().addFilter(new DataObjectIterable.Filter<ChildAssetElementRel>() {
            @Override
            public boolean filter(ChildAssetElementRel childElementRel) {
                return childElementRel.getChildIdx() == childElementIndex
                        && childElementRel.getChildAsset() == childAssetID
                        && (!childElementRel.isVersioned() || childElementRel.getChildCurrversion() == childCurrVersion)
                        && childElementRel.getParentIdx() == parentElementIndex
                        && childElementRel.getType() == type
                        && childElementRel.getRelIdx() == index;
            }
        }).first();
    }


    /**
     * Returns the ParentElementRel between childAsset and parentAsset
     * If the instance of childAsset is versioned then the version of the parentAsset is taken from parentAsset
     * If the instance of childAsset is not versioned then the most recent version of parentAsset version is searched
     */
    public static DataObjectIterable<ParentAssetElementRel> getParentAssetElementRelIter(Asset childAsset, Asset parentAsset, AssetTyping.AssetRelType relType){
        // If the child is currversion 0 or checked out (-2), the parent is searched with
        // currversion 0 unless the parent is itself checked out (-2). So child 0 with parent
        // currversion 7 searches parent currversion 0.
        int parentAssetCurrVersion = parentAsset.getCurrversion();
        if (childAsset.getCurrversion() == 0 || childAsset.getCurrversion() == -2) {
            if (parentAssetCurrVersion != -2) {
                parentAssetCurrVersion = 0;
            }
        }
        return childAsset.struct().getParentAssetElementRelIter(parentAsset.getId(), parentAssetCurrVersion, relType);

    }


    /**
     * Returns the ChildElementRel between parentAsset and childAsset
     */
    public static DataObjectIterable<ChildAssetElementRel> getChildAssetElementRelIter(Asset parentAsset, Asset childAsset, AssetTyping.AssetRelType relType){

        // Same mapping as the parent variant, with roles swapped: an unversioned or checked-out
        // parent searches the child with currversion 0 unless the child is -2.
        int childAssetCurrVersion = childAsset.getCurrversion();
        if (parentAsset.getCurrversion() == 0 || parentAsset.getCurrversion() == -2) {
            if (childAssetCurrVersion != -2) {
                childAssetCurrVersion = 0;
            }
        }
        return parentAsset.struct().getChildAssetElementRelIter(childAsset.getId(), childAssetCurrVersion, relType);

    }


    /**
     * Returns the parent element rel iter of an asset. Instead of the asset struct based parent element rel iter, this direct access iter
     * will return all element rels independent of their deletion state
     * @param childIndex if childIndex is less than 0 then no check for childIndex is done
     */
    public static DataObjectIterable<ParentAssetElementRel> getParentAssetElementRelIter(Asset asset,
                                                                                          final long parentAssetID, final int parentAssetCurrVersion, final int childIndex, final AssetTyping.AssetRelType relType) {
        // Reads every row through getAll, including deleted ones, unlike the struct iterators. A
        // negative childIndex disables the child index check.
        return asset.getAll(ParentAssetElementRel.class).addFilter(new DataObjectIterable.Filter<ParentAssetElementRel>() {
            @Override
            public boolean filter(ParentAssetElementRel parentElementRel) {
                return parentElementRel.getParentAsset() == parentAssetID
                        && (!parentElementRel.isVersioned() || parentElementRel.getParentCurrversion() == parentAssetCurrVersion)
                        && (childIndex < 0 || parentElementRel.getChildIdx() == childIndex)
                        && parentElementRel.getType() == relType;
            }
        });
    }

    /**
     * Returns the child element rel iter of an asset. Instead of the asset struct based child element rel iter, this direct access iter
     * will return all element rels independent of their deletion state
     * @param parentIndex if parentIndex is less than 0 then no check for parentIndex is done
     */
    public static DataObjectIterable<ChildAssetElementRel> getChildAssetElementRelIter(Asset asset,
                                                                                          final long childAssetID, final int childAssetCurrVersion, final int parentIndex, final AssetTyping.AssetRelType relType) {
        // Like the parent variant: includes deleted rows, and a negative parentIndex disables the
        // parent index check.
        return asset.getAll(ChildAssetElementRel.class).addFilter(new DataObjectIterable.Filter<ChildAssetElementRel>() {
            @Override
            public boolean filter(ChildAssetElementRel childElementRel) {
                return childElementRel.getChildAsset() == childAssetID
                        && (!childElementRel.isVersioned() || childElementRel.getChildCurrversion() == childAssetCurrVersion)
                        && (parentIndex < 0 || childElementRel.getParentIdx() == parentIndex)
                        && childElementRel.getType() == relType;
            }
        });
    }

    /** Finds the parent asset rel with the given subtype. Returns null if the asset has no parent asset rel with that subtype.
     * @throws RuntimeException if asset has more than one parent asset rel of relationSubType */
    public static ParentAssetRel getParentRelVariant(Asset asset, AssetTyping.AssetRelSubType relationSubType) {
        // At most one parent rel of the subtype is allowed. A second match throws instead of
        // silently choosing one.
        ParentAssetRel result = null;
        for (ParentAssetRel parentRel : asset.struct().getParentAssetRelIter()) {
            if (parentRel.getSubtype() == relationSubType) {
                if (result != null) {
                    throw new RuntimeException("More than one variant parent relation of subtype " + relationSubType + " found for asset " + asset);
                } else {
                    result = parentRel;
                }
            }
        }
        return result;
    }


    /** Returns true if any actual child asset rel of the asset has HasUpdateContent set. */
    public static boolean hasUpdateContent(Asset asset) {
        // For a checked-out asset (-2), checked-out child rels are examined first, and their child
        // ids are remembered. The second loop then skips currversion-0 rels to those same
        // children, so the checked-out rel's flag takes precedence over the unversioned one.
        Map<Long, ChildAssetRel> checkedoutRelMap = null;
        if (asset.getCurrversion() == -2) { // for checked out, first look for own modif flag
            for (ChildAssetRel childRel : asset.struct().getChildAssetRelIter(AssetRelType.ACTUAL)) {
                if (childRel.getChildCurrversion() == -2) {
                    if (childRel.isHasUpdateContent()) {
                        return true;
                    } else {
                        if (checkedoutRelMap == null) {
                            checkedoutRelMap = new HashMap<Long, ChildAssetRel>();
                        }
                        checkedoutRelMap.put(childRel.getChildAsset(), childRel);
                    }
                }
            }
        }
        for (ChildAssetRel childRel : asset.struct().getChildAssetRelIter(AssetRelType.ACTUAL)) {
            // ignore checked out child if above loop already looked for checked out
            if (childRel.getChildCurrversion() == 0 && (checkedoutRelMap == null || checkedoutRelMap.get(childRel.getChildAsset()) == null)) {
                if (childRel.isHasUpdateContent()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns true if any parent variant asset rel has the HasUpdateContent flag. */
    public static boolean hasUpdateGeometryVariant(Asset asset) {
        for (ParentAssetRel parentRel : asset.struct().getParentAssetRelIter(AssetRelType.VARIANT)) {
            if (parentRel.isHasUpdateContent()) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if any child actual or target asset rel has set HasUpdateChildGeometry.  */
    public static boolean hasUpdateGeometryChildTarget(Asset asset) {
        for (ChildAssetRel childRel : asset.struct().getChildAssetRelIter()) { // all types
            if (childRel.getType() == AssetRelType.TARGET || childRel.getType() == AssetRelType.ACTUAL) {
                if (childRel.isHasUpdateChildGeometry()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns true if any child variant asset rel has set HasUpdateContent. */
    public static boolean hasUpdateGeometryChildVariant(Asset asset) {
        for (ChildAssetRel childRel : asset.struct().getChildAssetRelIter(AssetRelType.VARIANT)) {
            if (childRel.isHasUpdateContent()) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if any parent actual or target asset rel has set HasUpdateChildGeometry.  */
    public static boolean hasUpdateGeometryParentTarget(Asset asset) {
        for (ParentAssetRel parentRel : asset.struct().getParentAssetRelIter()) {       // all types
            if (parentRel.getType() == AssetRelType.TARGET || parentRel.getType() == AssetRelType.ACTUAL) {
                if (parentRel.isHasUpdateChildGeometry()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns true if any parent variant asset rel has set HasUpdateContent. */
    public static boolean hasUpdateGeometryParentVariant(Asset asset) {
        for (ParentAssetRel parentRel : asset.struct().getParentAssetRelIter(AssetRelType.VARIANT)) {
            if (parentRel.isHasUpdateContent()) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if the asset or its asset rel to the parent asset is cancelled, or all its root element rels to the parent are cancelled. */
    public static boolean isCancelled(Asset childAsset, long parentAssetID, int parentAssetCurrVersion, AssetRelType reltype) {
        if (childAsset.isCancellation()) {
            return true;
        }
        boolean isCancellation = false;
        // Applies the same currversion mapping as getParentAssetElementRelIter before the parent
        // rel lookup, so both resolve the same parent version.
        if (childAsset.getCurrversion() == 0 || childAsset.getCurrversion() == -2) {
            if (parentAssetCurrVersion != -2) {
                parentAssetCurrVersion = 0;
            }
        }
        ParentAssetRel parentRel = childAsset.struct().getParentAssetRel(parentAssetID, parentAssetCurrVersion, reltype);
        if (parentRel != null && parentRel.isCancellation()) {
            isCancellation = true;
        }
        else {
            // otherwise cancelled only if all root element rels to the parent are cancelled
            boolean allRootElementRelsCancelled = false;
            for (ParentAssetElementRel rootElementRel : childAsset.struct().getParentAssetElementRelIter(reltype)) {
                if (rootElementRel.getParentAsset() == parentAssetID && rootElementRel.getParentIdx() == 0) {
                    allRootElementRelsCancelled = rootElementRel.isCancellation();
                    if (!allRootElementRelsCancelled) {
                        break;
                    }
                }
            }
            isCancellation = allRootElementRelsCancelled;
        }
        return isCancellation;
    }
    /** Returns true if the asset or its relation to the given parent asset is cancelled. */
    public static boolean isCancelled(Asset childAsset, Asset parentAsset, AssetRelType relType) {
        return isCancelled(childAsset, parentAsset.getId(), parentAsset.getCurrversion(), relType);
    }


    /** Gets paging of current element or his target element and checks page number is odd number, then return true.
     *
     * @param actualElement given element
     * @param assetFormat passed asset format may be preloaded format, or default/empty format. If passed format is null,
     * it is treated as double sided.
     * @return false if page number is negative or even number, or the format is single sided
     */
    public static boolean isRightSide(AssetElement actualElement, AssetFormat assetFormat) {
        // A negative paging means no page number of its own, so the target element's paging is
        // used if there is one. Pages stay negative when neither has a number.
        int paging = actualElement.getPaging();
        if (paging < 0) {
            AssetElement targetElement = actualElement.struct().getTargetElement();
            if (targetElement != null) { paging = targetElement.getPaging(); }
        }
        // Odd page numbers are right-hand pages only in double-sided formats. A null format counts
        // as double sided. For example, paging 3 gives true and paging 4 gives false.
        if (paging >= 0 && (assetFormat == null || assetFormat.isDoublesided())) {
            return (paging % 2) != 0;
        } else {
            return false;
        }
    }

    /**
     * Gets paging of current asset element or his target element and checks page number is odd number.
     *
     * @param actualElement given element
     * @return false if page number is negative or even number, or the format is single sided
     */
    public static boolean isRightSide(AssetElement actualElement) {
        // The element's own format and paging win. The target element supplies the format only
        // when the element has none, and supplies paging only when the element's paging is
        // negative.
        AssetElement targetElement = actualElement.struct().getTargetElement();
        int paging = actualElement.getPaging();
        AssetFormat assetFormat = getAssetFormat(actualElement);
        if (targetElement != null) {
            if (assetFormat == null) {
                assetFormat = getAssetFormat(targetElement);
            }
            if (paging < 0) {
                paging = targetElement.getPaging();
            }
        }
        if (paging >= 0 && (assetFormat == null || assetFormat.isDoublesided())) {
            return (paging % 2) != 0;
        } else {
            return false;
        }
    }


    public static void setTemplateAssetID(Asset asset, String templateFeatureKey, long templateAssetID){
        // Does nothing if the template id is already among the feature values. Otherwise it reuses
        // the first existing feature with that key, or creates one, so any earlier template id in
        // that feature is overwritten.
        if(hasTemplate(asset, templateFeatureKey, templateAssetID)){
            return;
        }
        AssetFeature af = asset.struct().getAssetFeature(templateFeatureKey);
        if(af == null){
            af = asset.struct().createAssetFeature(templateFeatureKey);
        }
        af.setValueAssetId(templateAssetID);
        // The second long value is reset to 0 whenever a new template asset id is stored.
        af.setValueLong2(0L);
    }

    /**
     * Returns one id per feature with the key, in iteration order. The result is empty if there
     * are none.
     */
    public static long[] getTemplateAssetIDs(Asset asset, String templateFeatureKey){ //TODO use AssetElementStruct cache
        List<AssetFeature> afs = asset.struct().getAssetFeatureIter(templateFeatureKey).toList();
        long[] result = new long[afs.size()];
        for(int i=0; i<afs.size(); i++){
            result[i] = afs.get(i).getValueAssetId();
        }
        return result;
    }

    /**
     * Gets first template asset ID for {@code templateFeatureKey} in {@code asset}.
     * This method is normally only needed, if there should be only at most one template feature with
     * {@code templateFeatureKey}.
     *
     * @return the first template asset ID, or -1 if there is none
     */
    public static long getTemplateAssetID(Asset asset, String templateFeatureKey){
        long[] templateAssetIDs = getTemplateAssetIDs(asset, templateFeatureKey);
        if (templateAssetIDs.length > 0) {
            return templateAssetIDs[0];
        } else {
            // -1 is returned when the asset has no template feature with this key.
            return -1;
        }
    }

    public static boolean hasTemplate(Asset asset, String templateFeatureKey, long templateAssetID){
        long[] templateAssetIDs = getTemplateAssetIDs(asset, templateFeatureKey);
        for(long id : templateAssetIDs){
            if(id == templateAssetID){
                return true;
            }
        }
        return false;
    }


    public static boolean isServerAutoVariant(Asset asset) {
        if (asset.struct().getParentAssetRelIter(AssetTyping.AssetRelSubType.VARIANT_SERVER_AUTO).exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isClientAutoVariant(Asset asset) {
        if (asset.struct().getParentAssetRelIter(AssetTyping.AssetRelSubType.VARIANT_CLIENT_AUTO).exists()) {
            return true;
        } else {
            return false;
        }
    }

    /** Returns true if given asset has a parent asset rel of a client or server auto variant subtype. */
    public static boolean isAutoVariant(Asset asset) {
        // Scans every ParentAssetRel row through getAll, including deleted ones.
        // isServerAutoVariant and isClientAutoVariant use the struct iterator instead.
        return asset.getAll(ParentAssetRel.class).addFilter(new DataObjectIterable.Filter<ParentAssetRel>() {
            @Override
            public boolean filter(ParentAssetRel rel) {
                AssetTyping.AssetRelSubType type = rel.getSubtype();
                return type == AssetTyping.AssetRelSubType.VARIANT_CLIENT_AUTO || type == AssetTyping.AssetRelSubType.VARIANT_SERVER_AUTO;
            }
        }).exists();
    }


    /**
     * Synchronizes target element structure to current actual elements (sorted flat by sequence).
     * Either creates target elements (keeps them if source is same size) or deletes excess target elements at end of list.<br>
     *
     * @param asset with valid actual elements only iff it has target elements
     */
    public static void syncTargetFromActualElements(Asset asset) {
        // Syncs target elements by position. Actual child i is paired with target child i from the
        // sequence, missing targets are appended, and the same index links both ways through the
        // target index and version.
        AssetElementStruct struct = asset.struct();
        AssetElement actualRootElement = struct.getRootAssetElement(AssetRelType.ACTUAL);
        // Without an actual root, all target elements are removed and no target root is created.
        if (actualRootElement == null) {
            struct.getAssetElementIter(AssetRelType.TARGET).removeAll(); // just cleanup
            return;
        }

        List<AssetElement> actualElements = actualRootElement.struct().getChildElementsIter().toList();
        // An actual root with no children is treated as a single page, so one target child is
        // still created for it.
        if (actualElements.size() == 0) {
            actualElements = Collections.singletonList(actualRootElement); // just one root element
        }

        AssetElement targetRootElement = struct.createOrGetRootAssetElement(AssetRelType.TARGET);
        List<AssetElement> targetElements = targetRootElement.struct().getChildSequenceIter().toList();

        // sync target elements
        for (int i = 0; i < actualElements.size(); i++) {
            AssetElement targetChildElement;
            AssetElement actualElement = actualElements.get(i);
            // Creates a new target child in the sequence when there are more actual elements than
            // targets. The local list is grown as well, so the excess-removal loop below counts
            // it.
            if (i >= targetElements.size()) {
                AssetElement rootElement = struct.createOrGetRootAssetElement(AssetRelType.TARGET);
                AssetElement assetElement = struct.createChildElement(rootElement);
                struct.addToSequence(assetElement);
                targetChildElement = assetElement;
                targetElements.add(targetChildElement);
            } else {
                targetChildElement = targetElements.get(i);
            }

            // sync geometry of actual to target
            targetChildElement.setWidthMm(actualElement.getWidthMmO());
            targetChildElement.setHeightMm(actualElement.getHeightMmO());
            // The target version is raised before the actual element copies it, so the actual
            // element carries the target's new version.
            targetChildElement.increaseVersion();
            // update refs
            actualElement.setTargetIdx(targetChildElement.getIdx());
            actualElement.setVersion(targetChildElement.getVersion());
        }

        // Walks backwards so the indices still to be visited stay valid while removing. With 5
        // targets and 3 actuals, indices 4 and then 3 are removed.
        for (int i = targetElements.size() - 1; i >= actualElements.size(); i--) {
            // The element is removed from the local list from toList() and deleted from the asset
            // struct, leaving the target sequence.
            targetElements.remove(i).struct().deleteElementTree(); // remove excess target elements
        }
    }


    /**
     * Sets the primary key attributes of the asset non-transactionally.
     *
     * @param id asset identifier
     * @param version of current database checked in version, or 0 if currversion is staged
     * @param currVersion currversion / possible staging version or -2 for checked out
     */
    public static void setPrimaryKey(Asset asset, long id, int version, int currVersion) {
        // Version values of 0 or less are stored as null. For currversion, negative values are
        // stored as null except -2 (checked out), which is kept.
        asset.setAttributeNonTransactional("id", id);
        if (version <= 0) {
            asset.setAttributeNonTransactional("version", null);
        } else {
            asset.setAttributeNonTransactional("version", version);
        }
        if (currVersion < 0 && currVersion != -2) {
            asset.setAttributeNonTransactional("currversion", null);
        } else {
            asset.setAttributeNonTransactional("currversion", currVersion);
        }
    }


    /**
     * Mark first page, i.e. actual and target first child elements.
     */
    public static void markFirstPages(Asset asset) {
        // The element struct cache is invalidated first so that the lookups below see the current
        // element rows rather than a stale structure.
        asset.invalidateElementStructCache();
        AssetElement firstChildElement = findFirstPage(asset, AssetTyping.AssetRelType.ACTUAL);
        if (firstChildElement != null) {
            firstChildElement.setAttributeNonTransactional("corpus:first_child_type", firstChildElement.getType().getDBValue());
        }
        firstChildElement = findFirstPage(asset, AssetTyping.AssetRelType.TARGET);
        if (firstChildElement != null) {
            firstChildElement.setAttributeNonTransactional("corpus:first_child_type", firstChildElement.getType().getDBValue());
        }
    }

    /**
     * Finds the first page among the child elements of the root element of the given type by
     * following the next links: the first page is the only child that no sibling's next index
     * points to. Returns null if there is no root element. For ACTUAL the root is returned when
     * there are no children or no start child is found; for TARGET null is returned in those
     * cases.
     */
    private static AssetElement findFirstPage(Asset asset, AssetRelType type) {
        AssetElement rootElement = null;
        boolean haveSubElements = false;
        DataObjectIterable<AssetElement> iter = asset.struct().getAssetElementIter(type);
        // One pass finds the root element (parent index -1) and notes whether any other element
        // exists. It stops as soon as both are known.
        for (AssetElement element : iter) {
            if (element.getParentIdx() == -1) {
                rootElement = element;
            } else {
                haveSubElements = true;
            }
            if (rootElement != null && haveSubElements) {
                break;
            }
        }
        if (rootElement == null) {
            return null;
        } else if (!haveSubElements) {
            // root element is only element and thus must be first element
            return type == AssetRelType.ACTUAL ? rootElement : null; // no need to track target just for root
        }
        // Collects every next index of the root's children. For children 3 -> 5 -> 4 with next
        // indices {5, 4, -1}, child 3 is the one not in the set and so is the first page.
        int rootIndex = rootElement.getIdx();
        Set<Integer> nextIndices = new HashSet<Integer>(); // next indices
        for (AssetElement element : iter) {
            if (element.getParentIdx() == rootIndex) {
                nextIndices.add(element.getNextIdx());
            }
        }
        // now find element which is not in the set and is not root element itself
        for (AssetElement element : iter) {
            if (element.getParentIdx() == rootIndex) {
                if (!nextIndices.contains(element.getIdx())) {
                    return element;
                }
            }
        }
        return type == AssetRelType.ACTUAL ? rootElement : null; // no need to track target just for root
    }


    public static Set<String> getInputFormProductionFlags() {
        // A TreeSet is used, so the flags are returned in sorted order and a new mutable set is
        // built on each call.
        Set<String> productionFlagOptions = new TreeSet<String>();
        productionFlagOptions.add("is-input-form-xe");
        productionFlagOptions.add("is-input-form");
        return productionFlagOptions;
    }


    public static Iterable<Asset> toAssetIterable(Iterable<AssetRef> iter) {
        // The view is mapped lazily, and null refs map to null assets instead of being dropped.
        return IterableFj.map(iter, new FunctionalJava.F<AssetRef, Asset>(){ @Override public Asset f(AssetRef a) { return a != null ? a.getAsset() : null; } });
    }
}
