/*
 * Hooks the content editor into the asset framework and links open editor windows to the asset
 * model. createAssetAction picks an input-form action or a content action, depending on
 * isTemplate. The static helpers find the matching editor window through getContentEditorWindow
 * and read or drive the editor on the Swing thread with invokeAndWait, while model writes run on
 * the calling thread. commitContent is the main save path: it exports the editor XML into a fresh
 * master storage item, then calls updateChildAssetRels. That method reuses or creates asset-level
 * and element-level child relations, deletes stale ones and returns temporary child copies that
 * commitContent saves in one transaction.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.contenteditor.assetplacements.AssetRefContentHandler;
import com.evtator.client.javaclient.contenteditor.assetplacements.ChildAssetRelUpdater;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler.ChildAssetInfo;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.xml.AXml;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class ContentEditorAssetApplication extends DefaultAssetApplication {

    private static final Logger logger = MiscUtil.getLogger();

    /**
     * The same id is returned by getID and used by getInstance for the manager lookup, so the two
     * always agree.
     */
    public static final String APPLICATION_ID = "contenteditor";

    /**
     * Does not construct anything; it returns whatever application the manager holds under
     * APPLICATION_ID.
     */
    public static synchronized AssetApplication getInstance() {
        return AssetApplicationManager.getInstance().getAssetApplication(APPLICATION_ID);
    }

    @Override
    public boolean isOfflineCheckoutPossible(final Asset asset) {
        // Offline checkout is refused for every asset, whatever its content.
        return false;
    }

    @Override
    public boolean hasPermission(final AssetRef assetRef) {
        // Either the full or the read-only content editor permission is enough to grant access.
        return AssetPermissionManager.hasAssetPermission("app_contenteditor_all", assetRef) || AssetPermissionManager.hasAssetPermission("app_contenteditor_readonly", assetRef);
    }

    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction function) {
        // Input forms, as judged by isTemplate (master storage present plus an input-form asset
        // flag), get the input-form action with the session; all other assets get the content
        // action.
        if(isTemplate(assetRef)) {
            return new ContentEditorInputFormAssetAction(appSession, assetRef, actionID, function);
        } else {
            return new ContentEditorContentAssetAction(assetRef, actionID, function);
        }
    }

    @Override
    public String getID() {
        return APPLICATION_ID;
    }

    /**
     * Scans the asset-flag features in iteration order and builds the content type from the first
     * value that is one of the two input-form keys; returns null when none matches. Unlike
     * isTemplate, the master storage is not checked here.
     */
    public static ContentType getContentType(AssetRef inputFormAssetRef) {
        ContentType contentType = null;
        DataObjectIterable<AssetFeature> assetFeatureIter = inputFormAssetRef.getAsset().struct().getAssetFeatureIter("evtator:asset-flag");
        for(AssetFeature assetFeature : assetFeatureIter) {
            FeatureValue featureValue = assetFeature.getFeatureValueKey().get();
            String featureValueKey = featureValue.getValueKey();
            if(featureValueKey.equals("is-input-form-xe") ||
                    featureValueKey.equals("is-input-form")) {
                contentType = ContentTypeFactory.getContentType(featureValueKey);
                break;
            }
        }
        return contentType;
    }

    public static Collection<AssetRef> updateChildAssetRels(AssetRef assetRef, List<CustomContentHandler.ChildAssetInfo> childAssetInfos, Action action) throws Exception {
        // One cache key per child info, in list order, so the loaded array lines up index by index
        // with childAssetInfos.
        AssetCacheKey[] keys = new AssetCacheKey[childAssetInfos.size()];
        for (int i = 0; i < keys.length; i++) {
            CustomContentHandler.ChildAssetInfo childAssetInfo = childAssetInfos.get(i);
            // A non-negative version asks for that exact version: version 3 gives key (id, 3, -1).
            // A negative version gives key (id, 0, 0).
            keys[i] = new AssetCacheKey(childAssetInfo.childAssetId, childAssetInfo.childAssetVersion >= 0 ? childAssetInfo.childAssetVersion : 0, childAssetInfo.childAssetVersion >= 0 ? -1 : 0);
        }
        // Entries that come back null are skipped below and take no sorting position.
        AssetRef[] childAssets = LoadAssetsAction.forceLoadAssets(action, Arrays.asList(keys));

        // Keyed by cache key, so repeated placements of one child that lacks a root element share
        // a single temporary copy; the values of this map are the method's result.
        Map<AssetCacheKey, AssetRef> updateChildAssetRefMap = MiscUtil.newHashMap();
        List<ChildAssetRel> childAssetRels = MiscUtil.newArrayList();
        List<ChildAssetElementRel> childAssetElementRels = MiscUtil.newArrayList();
        // Counts the placements seen so far per child ref; the count becomes the relIdx that tells
        // repeated placements of the same child apart.
        Map<AssetRef, Integer> nextRelIndexMap = new HashMap<>();
        // Every element relation built here hangs off the parent's ACTUAL root element, which is
        // created if missing.
        AssetElement rootElement = assetRef.getAsset().struct().createOrGetRootAssetElement(AssetRelType.ACTUAL);
        // childAssetIdx numbers distinct child assets and placementIdx numbers every placement.
        // For children A, B, A, the asset relations get sorting 1 and 2, and the element relations
        // get (A, relIdx 0, sorting 1), (B, relIdx 0, sorting 2) and (A, relIdx 1, sorting 3).
        int childAssetIdx = 0;
        int placementIdx = 0;
        for (int i = 0; i < childAssets.length; i++) {
            AssetRef childAssetRef = childAssets[i];
            if (childAssetRef != null) {
                placementIdx++;
                AssetElement childRootElement = childAssetRef.getAsset().struct().getRootAssetElement(AssetRelType.ACTUAL);
                if (childRootElement == null) {
                    // child without root element: work on a temporary copy that gets updated afterwards
                    AssetCacheKey k = new AssetCacheKey(childAssetRef.getAsset());
                    // The temp ref replaces childAssetRef for the rest of this iteration, so the
                    // relations and the nextRelIndexMap entry refer to the copy.
                    AssetRef tmpChildAssetRef = updateChildAssetRefMap.get(k);
                    if (tmpChildAssetRef == null) {
                        tmpChildAssetRef = childAssetRef.createTempAssetRef();
                        updateChildAssetRefMap.put(k, tmpChildAssetRef);
                    }
                    childAssetRef = tmpChildAssetRef;
                    childRootElement = childAssetRef.getAsset().struct().createOrGetRootAssetElement(AssetRelType.ACTUAL);
                }
                ChildAssetRel assetRel = getOrCreateChildAssetRel(assetRef.getAsset(), childAssetRef.getAsset(), AssetRelType.ACTUAL);
                // Only the first placement of a child assigns its sorting and adds it to the keep
                // list; later placements reuse the same relation and leave its sorting alone.
                if (!containsAssetRel(childAssetRels, assetRel)) {
                    childAssetIdx++;
                    assetRel.setSorting(childAssetIdx);
                    childAssetRels.add(assetRel);
                }

                Integer nextRelIndex = nextRelIndexMap.get(childAssetRef);
                if (nextRelIndex == null) {
                    nextRelIndex = 0;
                }
                int parentElementIndex = rootElement.getIdx();
                int childElementIndex = childRootElement.getIdx();

                // Matching on relIdx as well lets the second placement of a child find or create
                // its own element relation instead of reusing the first one.
                ChildAssetElementRel childElemRel = getOrCreateChildAssetElementRel(assetRef.getAsset(), parentElementIndex, childAssetRef.getAsset(), childElementIndex, AssetRelType.ACTUAL, nextRelIndex);
                childElemRel.setSorting(placementIdx);
                // The element relation takes its child version from the asset-level relation, so
                // both stay on the same version.
                childElemRel.setChildVersion(assetRel.getChildVersion());
                // Sorting and the placed-attributes flag are set even on reused relations, so
                // their order follows the current placements.
                childElemRel.setHasPlacedAttributes(true);
                if (!containsAssetElementRel(childAssetElementRels, childElemRel)) {
                    childAssetElementRels.add(childElemRel);
                }
                nextRelIndexMap.put(childAssetRef, nextRelIndex + 1);
            }
        }
        // Any existing element relation not equal, by the isSameAssetElementRel fields, to one in
        // the keep list is deleted. Element relations are removed before asset relations.
        DataObjectIterable<ChildAssetElementRel> childAssetElementRelIter = assetRef.getAsset().struct().getChildAssetElementRelIter(AssetRelType.ACTUAL);
        for (ChildAssetElementRel r : childAssetElementRelIter) {
            if (!containsAssetElementRel(childAssetElementRels, r)) {
                r.delete();
            }
        }
        // Asset-level relations no longer referenced by any placement are deleted in the same way.
        DataObjectIterable<ChildAssetRel> childAssetRelIter = assetRef.getAsset().struct().getChildAssetRelIter(AssetRelType.ACTUAL);
        for (ChildAssetRel r : childAssetRelIter) {
            if (!containsAssetRel(childAssetRels, r)) {
                r.delete();
            }
        }
        // A fresh iterator is taken for this pass. Relations whose child current version is 0,
        // which includes every one created by getOrCreateChildAssetRel, get the
        // force-update-content flag cleared.
        childAssetRelIter = assetRef.getAsset().struct().getChildAssetRelIter(AssetRelType.ACTUAL);
        for (ChildAssetRel r : childAssetRelIter) {
            if (r.getChildCurrversion() == 0) {
                r.setForceUpdateContent(Boolean.FALSE);
            }
        }
        return updateChildAssetRefMap.values();
    }

    /**
     * Searches all child relations of the parent, of any type. A match needs the same child id,
     * the same version when the relation is versioned, the same type, and a subtype that is null
     * or has the same DB value as relType. Otherwise it creates a relation with relType as subtype
     * and current version 0, and makes it persistent before attaching it to the parent.
     */
    private static ChildAssetRel getOrCreateChildAssetRel(Asset parentAsset, Asset childAsset, AssetRelType relType) {
        for (ChildAssetRel childRel : parentAsset.struct().getChildAssetRelIter()) {
            boolean sameChildAsset = check(childRel.getChildAsset() == childAsset.getId(), "sameChildAsset");
            // An unversioned relation matches any version of the child; only versioned relations
            // compare version numbers.
            boolean sameVersion = check(!Boolean.valueOf(childRel.isVersioned()) || childRel.getChildVersion() == childAsset.getVersion(), "sameVersion {0}/{1}", childRel.getChildVersion(), childAsset.getVersion());
            boolean sameRelType = check(childRel.getType() == relType, "sameRelType");
            boolean noRelSubType = check(childRel.getSubtype() == null || childRel.getSubtype().getDBValue().equals(relType.getDBValue()), "noRelSubType");

            if (sameChildAsset && sameVersion && sameRelType && noRelSubType) {
                return childRel;
            }
        }
        ChildAssetRel childRel = ChildAssetRel.newInstance(childAsset, relType.asSubType());
        childRel.setChildCurrversion(0);
        parentAsset.getPersistenceManagerEx().makePersistent((DataObject) childRel);
        parentAsset.addChild((DataObject) childRel);
        return childRel;
    }

    /**
     * A match needs all six criteria, including parent and child element index and relIdx. A new
     * relation is created through the parent's struct with current version 0 and the given relIdx.
     */
    private static ChildAssetElementRel getOrCreateChildAssetElementRel(Asset parentAsset, int parentElementIndex, Asset childAsset, int childElementIndex, AssetRelType relType, int nextRelIndex) {
        for(ChildAssetElementRel childElementRel : parentAsset.struct().getChildAssetElementRelIter()) {
            boolean sameChildElemIdx = check(childElementRel.getChildIdx() == childElementIndex, "sameChildElemIdx");
            boolean sameChildAsset = check(childElementRel.getChildAsset() == childAsset.getId(), "sameChildAsset");
            boolean sameVersion = check(!Boolean.valueOf(childElementRel.isVersioned()) || childElementRel.getChildVersion() == childAsset.getVersion(), "sameVersion {0}/{1}", childElementRel.getChildVersion(), childAsset.getVersion());
            boolean sameParentElemIdx = check(childElementRel.getParentIdx() == parentElementIndex, "sameParentElemIdx");
            boolean sameRelType = check(childElementRel.getType() == relType, "sameRelType");
            boolean sameRelIdx = check(childElementRel.getRelIdx() == nextRelIndex, "sameRelIdx");
            if (sameChildElemIdx && sameChildAsset && sameVersion && sameParentElemIdx && sameRelType && sameRelIdx) {
                return childElementRel;
            }
        }
        ChildAssetElementRel childAssetElementRel = parentAsset.struct().createChildAssetElementRel(parentElementIndex, childAsset, childElementIndex, relType);
        childAssetElementRel.setChildCurrversion(0);
        childAssetElementRel.setRelIdx(nextRelIndex);
        return childAssetElementRel;
    }

    /**
     * Linear scan using isSameAssetRel; list entries are passed as r1, so their versioned flag
     * decides whether versions are compared.
     */
    private static boolean containsAssetRel(Collection<ChildAssetRel> childAssetRels, ChildAssetRel r) {
        for (ChildAssetRel r2 : childAssetRels) {
            if (isSameAssetRel(r2, r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan using isSameAssetElementRel, with list entries as r1.
     */
    private static boolean containsAssetElementRel(Collection<ChildAssetElementRel> childAssetElementRels, ChildAssetElementRel r) {
        for (ChildAssetElementRel r2 : childAssetElementRels) {
            if (isSameAssetElementRel(r2, r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The relation is not symmetric: only r1's versioned flag decides whether child versions must
     * be equal.
     */
    private static boolean isSameAssetRel(ChildAssetRel r1, ChildAssetRel r2) {
        boolean sameChildAsset = check(r1.getChildAsset() == r2.getChildAsset(), "sameChildAsset");
        boolean sameVersion = check(!Boolean.valueOf(r1.isVersioned()) || r1.getChildVersion() == r2.getChildVersion(), "sameVersion {0}/{1}", r1.getChildVersion(), r2.getChildVersion());
        boolean sameRelType = check(r1.getType() == r2.getType(), "sameRelType");
        return sameChildAsset && sameVersion && sameRelType;
    }

    /**
     * Same comparison as the lookup in getOrCreateChildAssetElementRel, but between two relations;
     * again r1's versioned flag governs the version test.
     */
    private static boolean isSameAssetElementRel(ChildAssetElementRel r1, ChildAssetElementRel r2) {
        boolean sameChildElemIdx = check(r1.getChildIdx() == r2.getChildIdx(), "sameChildElemIdx");
        boolean sameChildAsset = check(r1.getChildAsset() == r2.getChildAsset(), "sameChildAsset");
        boolean sameVersion = check(!Boolean.valueOf(r1.isVersioned()) || r1.getChildVersion() == r2.getChildVersion(), "sameVersion {0}/{1}", r1.getChildVersion(), r2.getChildVersion());
        boolean sameParentElemIdx = check(r1.getParentIdx() == r2.getParentIdx(), "sameParentElemIdx");
        boolean sameRelType = check(r1.getType() == r2.getType(), "sameRelType");
        boolean sameRelIdx = check(r1.getRelIdx() == r2.getRelIdx(), "sameRelIdx");
        return sameChildElemIdx && sameChildAsset && sameVersion && sameParentElemIdx && sameRelType && sameRelIdx;
    }

    protected static boolean check(boolean cond, String description, Object... args) {
        return cond;
    }

    /**
     * @param placements Changes to asset placement depending to a changed o_org field.
     */
    public static void fixAssetPlacements(StructuredDocument document, List<CustomContentHandler.Placement> placements, AssetRef contentAssetRef) {
        // For each placement, looks up the relation whose original child id equals the placement's
        // child id. If one is found, the node's reference is rewritten to that relation's current
        // child id and version, keeping the transform and format keys.
        Asset contentAsset = contentAssetRef.getAsset();
        Set<ChildAssetRel> assetRelsToReset = new HashSet<>();
        for(CustomContentHandler.Placement p : placements) {
            ChildAssetRel matchingRel = findChildAssetRelWithOrgID(contentAsset, p.childAssetInfo.childAssetId);
            if (matchingRel != null) {
                ChildAssetInfo newChildAssetInfo = new ChildAssetInfo(matchingRel.getChildAsset(), matchingRel.getChildVersion(), p.childAssetInfo.transformKey, p.childAssetInfo.formatKey);
                logger.info("Update asset placement from original id " + p.childAssetInfo.childAssetId + " to new id " + newChildAssetInfo.childAssetId);
                AssetRelSupport.setRefAssetId(document, p.node, newChildAssetInfo);
                assetRelsToReset.add(matchingRel);
            }
        }
        // The original ids are cleared only after every placement is processed, so several
        // placements pointing to the same original id all get rewritten first; the set clears each
        // relation once.
        for(ChildAssetRel assetRel : assetRelsToReset) {
            assetRel.setChildAssetOrg(null);
            assetRel.setParentAssetOrg(null);
        }
    }

    /**
     * Only ACTUAL relations are searched, and the first whose original child id equals
     * childAssetId is returned; fixAssetPlacements treats a null result as no match.
     */
    public static ChildAssetRel findChildAssetRelWithOrgID(Asset contentAsset, final long childAssetId) {
        // search for the asset rel whose original child asset id matches
        return contentAsset.struct().getChildAssetRelIter(AssetRelType.ACTUAL).addFilter(new DataObjectIterable.Filter<ChildAssetRel>() {
            @Override
            public boolean filter(ChildAssetRel o) {
                return o.getChildAssetOrg() == childAssetId;
            }
        }).first();
    }

    public static void handleVersionSaved(final AssetRef assetRef) throws Exception {

        // Blocks until the Swing thread has run the body. Only a non-read-only window for this
        // asset is used. The editor commits first, then a new temporary asset ref is made from the
        // saved assetRef.
        UIUtilities.invokeAndWaitEx(new UIUtilities.RunnableEx() {
            @Override
            public void run() throws Exception {
                final ContentEditorWindow contentAppWindow = getContentEditorWindow(assetRef, false);
                ContentEditorComponent contentAppComponent = null;
                if (contentAppWindow != null) {
                    contentAppComponent = contentAppWindow.getDockableComponentsController().getComponentByClass(ContentEditorComponent.class);
                    contentAppComponent.getEditingComponent().handleCommit();
                    contentAppComponent.getEditingComponent().createTempAssetRef(assetRef);
                }
            }
        });
    }

    /**
     * Merges the changed metadata of the editor's temporary asset into the given assetRef.
     */
    public static void commitMetaData(final AssetRef assetRef) throws Exception {

        // Runs on the Swing thread and does nothing when no non-read-only editor window or
        // component exists, or when the editor holds no temporary asset. The temp asset's data
        // objects are created recursively before its changes are merged into assetRef's asset.
        UIUtilities.invokeAndWaitEx(new UIUtilities.RunnableEx() {
            @Override
            public void run() throws Exception {
                final ContentEditorWindow w = getContentEditorWindow(assetRef, false);
                ContentEditorComponent c = null;
                if (w != null) {
                    c = w.getDockableComponentsController().getComponentByClass(ContentEditorComponent.class);
                }
                if (c == null) {
                    return;
                }
                EditingComponent editingComponent = c.getEditingComponent();
                AssetRef tempAssetRefOpt = editingComponent.getTempAssetRefOpt();
                if (tempAssetRefOpt != null) {
                    DataObjectUtil.createDataObjectsRec((DataObject) tempAssetRefOpt.getAsset(), true);
                    DataObjectUtil.mergeChangesRec((DataObject) tempAssetRefOpt.getAsset(), (DataObject) assetRef.getAsset());
                }
            }

        });
    }

    /**
     * @return true if the content is valid
     */
    public static boolean checkContent(final AssetRef assetRef, final Action action) throws Exception {
        // Returns true when no editor for the asset is open or when it allows invalid content. A
        // failed check shows a localized error dialog over the action's owner window and returns
        // false. The whole check runs on the Swing thread.
        return MiscUtil.dflt(CSSwingUtilities.invokeAndWait(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final ContentEditorWindow contentAppWindow = getContentEditorWindow(assetRef, false);
                ContentEditorComponent contentAppComponent = null;
                if (contentAppWindow != null) {
                    contentAppComponent = contentAppWindow.getDockableComponentsController().getComponentByClass(ContentEditorComponent.class);
                }
                if(contentAppComponent != null) {
                    if (contentAppComponent.getEditingComponent().isAllowInvalidContent()) {
                        return Boolean.TRUE;
                    }
                    boolean checkContent = contentAppComponent.getEditingComponent().checkContent();
                    if(!checkContent) {
                        ApplicationSession appSession = ApplicationSession.getSession();
                        String title = appSession.getLocalizedString("error");
                        String message = appSession.getLocalizedString("content-editor-invalid-desc");
                        DialogFactory.showErrorDialog(title, message, action.getOwnerWindowComponent());
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }
        }), false);
    }

    public static void commitContent(final AssetRef assetRef, final Action action) throws Exception {
        final Asset asset = assetRef.getAsset();
        final Ref<ContentEditorComponent> contentEditorComponentRef = Ref.create();
        // The first Swing pass only locates the editor component; without one the method returns
        // before any storage is touched.
        UIUtilities.invokeAndWaitEx(new UIUtilities.RunnableEx() {
            @Override
            public void run() throws Exception {
                final ContentEditorWindow w = getContentEditorWindow(assetRef, false);
                ContentEditorComponent c = null;
                if (w != null) {
                    c = w.getDockableComponentsController().getComponentByClass(ContentEditorComponent.class);
                }
                contentEditorComponentRef.set(c);
            }
        });
        if (contentEditorComponentRef.get() == null) {
            return;
        }

        // Every storage item of the asset is removed, then a single master text/xml item is
        // recreated under the root element, so any other storage items are dropped.
        asset.getAll(StorageItem.class).removeAll();
        AssetElement element = asset.struct().createOrGetRootAssetElement(AssetRelType.ACTUAL);
        StorageItem xmlStorage = element.struct().createOrGetStorageItem("master", "text/xml");
        // The editor XML is written to this local file of the new master storage.
        FileBase localFile = JavaClientApplication.getInstance().getAssetManager().createLocalFile(asset, xmlStorage);

        final Ref<AXml> content = Ref.create();
        final Ref<List<ChildAssetInfo>> childAssetInfos = Ref.create();
        final Ref<StatisticsInfo> statisticsInfo = Ref.create();
        // The second Swing pass records the input form as template id and stops editing so pending
        // edits reach the content. It then deep-clones the content, so the export below, off the
        // Swing thread, works on a copy. If the content is null the refs stay empty, and nothing
        // is exported or relinked.
        UIUtilities.invokeAndWaitEx(new UIUtilities.RunnableEx() {
            @Override
            public void run() throws Exception {
                ContentEditorComponent c = contentEditorComponentRef.get();
                AssetRef inputForm = c.getModel().getInputForm();
                if(inputForm != null) {
                    AssetUtil.setTemplateAssetID(asset, "evtator:input-form", inputForm.getId());
                }
                EditingComponent editingComponent = c.getEditingComponent();
                if (editingComponent.getContent(false) == null) {
                    return;
                }
                editingComponent.stopEditing();

                content.set(editingComponent.getContent(false).cloneMutableDeep());
                childAssetInfos.set(editingComponent.getChildAssetInfos());
                statisticsInfo.set(editingComponent.getStatisticsInfo());
            }
        });
        if (content.get() != null) {
            content.get().exportXml(localFile, "UTF-8");
        }
        // Child relations are rebuilt only when the editor supplied child infos; the returned
        // temporary children are saved as one transaction of update actions under the default
        // asset application.
        if (childAssetInfos.get() != null) {
            Collection<AssetRef> updateChildAssetRefs = updateChildAssetRels(assetRef, childAssetInfos.get(), action);

            if (!updateChildAssetRefs.isEmpty()) {
                ApplicationSession appSession = ApplicationSession.getSession();
                AssetTransaction assetTransaction = new AssetTransaction(appSession);
                for (AssetRef tmpChildAssetRef : updateChildAssetRefs) {
                    AssetAction updateAssetAction = new DefaultAssetAction(appSession, DefaultAssetApplication.getInstance(), tmpChildAssetRef, 11);
                    assetTransaction.add(updateAssetAction);
                }
                assetTransaction.startExecution();
            }
        }
        // Word and character counts come from the editor statistics; the line count is stored as
        // -1.
        if (statisticsInfo.get() != null) {
            xmlStorage.setWordcount(statisticsInfo.get().getWordCount());
            xmlStorage.setCharcount(statisticsInfo.get().getCharCount());
            xmlStorage.setLinecount(-1);
        }
    }

    /**
     * An asset counts as a template only if it has a master storage item and its asset-flag values
     * include one of the two input-form keys.
     */
    public static boolean isTemplate(AssetRef assetRef) {
        StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
        if (storage == null) {
            return false;
        }
        List<Object> featureValues = AssetUtil.getFeatureValues(assetRef.getAsset(), "evtator:asset-flag");
        boolean isTemplate = featureValues.contains("is-input-form") || featureValues.contains("is-input-form-xe");
        return isTemplate;
    }

    /**
     * Returns the first registered editor window whose component has the requested read-only flag
     * and an asset with the same id. Windows without a component are skipped, and a null assetRef
     * never matches.
     */
    public static ContentEditorWindow getContentEditorWindow(final AssetRef assetRef, final boolean readOnly) {
        List<ContentEditorWindow> windows = WindowRegistry.getWindows(ContentEditorWindow.class);
        for (ContentEditorWindow contentEditorWindow : windows) {
            ContentEditorComponent contentEditorComponent = contentEditorWindow.getDockableComponentsController().getComponentByClass(ContentEditorComponent.class);
            if (contentEditorComponent != null) {
                if (contentEditorComponent.getModel().isReadOnly() != readOnly) {
                    continue;
                }
                if (assetRef != null && assetRef.isEqualID(contentEditorComponent.getModel().getAssetRef())) {
                    return contentEditorWindow;
                }
            }
        }
        return null;
    }

    public static void closeContentAppWindow(final AssetRef assetRef, final boolean readonly, final boolean isCancel) {
        // Blocks until the Swing thread has force-closed the matching window, then passes the
        // asset and the cancel flag to handleWindowClosed; nothing happens when no window matches.
        UIUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                ContentEditorWindow contentEditorWindow = getContentEditorWindow(assetRef, readonly);

                if (contentEditorWindow != null) {
                    AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
                    closeParameters.force = true;
                    contentEditorWindow.close(closeParameters);
                    contentEditorWindow.handleWindowClosed(assetRef, isCancel);
                }
            }
        });
    }

    /**
     * Three handlers: "asset" as a custom component, "asset-link" with preview, and
     * "asset-link-nopreview" without. The optional updater and preferences are passed unchanged to
     * each.
     */
    public static CustomContentHandler[] createContentHandlers(TransformationDefs transformationDefs, ChildAssetRelUpdater childAssetRelUpdaterOpt, ElementTreeNode prefsOpt) {
        return new CustomContentHandler[] {
                AssetRefContentHandler.createCustomComponentAssetRefHandler("asset", transformationDefs, childAssetRelUpdaterOpt, prefsOpt),
                AssetRefContentHandler.createTagsAssetRefHandler("asset-link", true, transformationDefs, childAssetRelUpdaterOpt, prefsOpt),
                AssetRefContentHandler.createTagsAssetRefHandler("asset-link-nopreview", false, transformationDefs, childAssetRelUpdaterOpt, prefsOpt) };
    }

    /**
     * Accepted only when the asset's main type is text and its master storage item has the
     * text/xml mime type.
     */
    public static boolean canHandleAsset(Asset asset) {
        if (!Asset.AssetType.TEXT.hasMainType(asset.getType())) {
            return false;
        }
        StorageItem masterStorage = asset.struct().getStorageItem("master");
        if (masterStorage != null && "text/xml".equals(masterStorage.getMimetype())) {
            return true;
        }
        return false;
    }

}
