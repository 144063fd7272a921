/*
 * Re-aligns a page-based layout document with the planned (target) layer of its asset, and
 * separately rebuilds an automatically derived variant document from its master. The static
 * updateGeometry entry builds a single-use instance that collects target placeholders and resets
 * variant flags. It then fires before-scripts, adds pages and paging sections to match the target
 * page elements, and creates, moves or removes frames for placed assets, collections and snippets.
 * updateClientAutoVariant replaces the variant's file with the master's, copies master elements
 * and relations, swaps placed assets for their variants and restores unlocked text, manual
 * placements and variant-specific boxes. Instance maps filled by early steps are read by later
 * ones, so call order matters.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.LayoutApplication.BoxLocking;
import com.evtator.client.javaclient.layout.LayoutApplication.PlacementInfo;
import com.evtator.client.javaclient.layout.SnippetPlacementHandler.SnippetPlaceTarget;
import com.evtator.client.javaclient.layout.SnippetPlacementHandler.SnippetPlacementJob;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBoxContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSet;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSpread;
import com.evtator.client.javaclient.layout.docmodel.LayoutPathQueryElement;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.collection.CollectionSupport;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationDef;
import com.evtator.client.support.util.CheckL;
import com.evtator.client.support.util.FileUtil;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.generated.AssetElementBase.PageNumberFormat;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRelFeature;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelSubType;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset.Event;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances are only created by the two static entry points, so each update run starts with empty
 * maps and its own state; nothing in an instance is meant to outlive one call.
 */
public class UpdateGeometryUtil
{
    /**
     * Most branches below log their decision at INFO, so the log shows which placed assets were
     * kept, moved, re-placed or removed during a run.
     */
    private static final Logger logger = Logger.getLogger(UpdateGeometryUtil.class.getName());

    /** Name of a box flag indicating that a box is a "master box". */
    private static final String BOXKEY_MASTERBOX = "masterbox";

    /**
     * Passed through to every server round trip made here: asset loading, placeholder preview
     * creation, storage selection dialogs and copying the master file from the server.
     */
    private final Action action;
    /**
     * Drives all document operations: executing batched changes and messages, running scripts,
     * creating and placing boxes, and reading application settings that switch behaviour in
     * several steps.
     */
    private final LayoutApplication layoutApplication;

    /**
     * The asset whose layers are compared and written; in the auto variant path this is the
     * variant asset, not the master.
     */
    private final AssetRef documentAssetRef;
    /**
     * The open layout document being changed; in the auto variant path it is the old variant
     * document, which is closed and replaced by a newly opened one.
     */
    private final PageBasedDocument document;
    /**
     * Null for a plain geometry update. When set, masterAssetMap is loaded and level-one
     * placements try to reuse a frame position from the master or from the old variant copy before
     * falling back to the target offsets.
     */
    private final LayoutGeometryVariantInfo variantInfo;
    /**
     * When true, every target child relation is processed and page-level geometry is applied even
     * if neither the asset nor the relation carries an update-geometry flag.
     */
    private final boolean force;
    /**
     * Read only by the failure handler of updateClientAutoVariant, which closes this document
     * without saving if it is non-null.
     */
    private LayoutDocument tempDocument;
    /**
     * Deleted in the finally block of updateClientAutoVariant whenever the list is not empty,
     * whether the update succeeded or failed.
     */
    private List<FileBase> tempFiles = new LinkedList<FileBase>();

    /**
     * Target-layer placeholder elements keyed by their external id, which is a box uid. Filled
     * once at the start of updateGeometry; filterBoxGroup uses it to drop boxes planned for a
     * different asset. If two elements share an id, the later one wins.
     */
    private Map<String,AssetElement> targetPlaceholderElementsMap = new HashMap<String,AssetElement>();
    /**
     * Maps a layout group id to the first collection placed into it during this run.
     * placeCollection consults it so a group is filled only once; a second, different collection
     * for the same group is skipped with a warning.
     */
    private Map<Integer,AssetRef> doneGroups = new HashMap<Integer,AssetRef>();

    /**
     * Maps a placed variant asset id to the loaded ref of its master. Assigned only when
     * variantInfo is set, and read by findSimilarTargetRelationsInMaster, which is reached only on
     * that same variant path.
     */
    private Map<Long,AssetRef> masterAssetMap;

    /** Tells if variant specific content of the old variant document is restored after updating an auto client variant. */
    private boolean variantSpecificContentEnabled;

    /**
     * Only stores its arguments; all work happens in updateGeometry or doUpdateClientAutoVariant,
     * so the maps and the temp state begin empty for each run.
     */
    private UpdateGeometryUtil(Action action,
                               LayoutApplication layoutApplication,
                               AssetRef documentAssetRef,
                               PageBasedDocument document,
                               LayoutGeometryVariantInfo variantInfo,
                               boolean force)
    {
        this.action = action;
        this.layoutApplication = layoutApplication;
        this.documentAssetRef = documentAssetRef;
        this.document = document;
        this.variantInfo = variantInfo;
        this.force = force;
    }

    /** Information on the variant part of a geometry update operation
        @see UpdateGeometryUtil
     */
    public static class LayoutGeometryVariantInfo
    {
        /** The master asset of the variant */
        public AssetRef masterAsset;

        /** The variant asset */
        public AssetRef variantAsset;

        /** The document of the variant asset */
        public PageBasedDocument variantDocument;

        /** The copy of the original variant asset just before the update geometry operation */
        public AssetRef orgVariantAssetCopy;

        /** The copy of the document of the original variant just before the update geometry operation */
        public PageBasedDocument orgVariantDocumentCopy;
    }

    /**
     * Updates the geometry of the document based on its target geometry
     * @param action the Action to use
     * @param layoutApplication the current layout application to use
     * @param documentAssetRef the asset ref of the document's asset
     * @param document the document
     * @param variantInfo information on the variant part of the geometry update operation; may be null
     * @param force if true, it will be checked and updated if necessary even if the update geometry flag
     *                 of the asset or the asset relation is not set
     *
     * @throws UserCancelledException
     * @throws Exception
     *
     */
    public static void updateGeometry(Action action,
                                      LayoutApplication layoutApplication,
                                      AssetRef documentAssetRef,
                                      PageBasedDocument document,
                                      LayoutGeometryVariantInfo variantInfo,
                                      boolean force)
    throws UserCancelledException, Exception
    {
        // A fresh instance per call keeps the placeholder map, the done-groups map and the master
        // map from leaking between documents.
        UpdateGeometryUtil instance = new UpdateGeometryUtil(action, layoutApplication, documentAssetRef, document, variantInfo, force);
        instance.updateGeometry();
    }

    /**
     * Fixed sequence: index target placeholders, reset variant parent flags, run before-scripts,
     * sync the actual element structure from the document, align pages and paging, then align
     * placed frames, then run done-scripts. Page alignment has to come before frame alignment
     * because level-one placements look up pages by sequence index and need those pages to exist.
     */
    private void updateGeometry()
    throws UserCancelledException, Exception
    {
        logger.info("update geometry of " + documentAssetRef.getDisplayName());

        // collect the placeholder elements of the target layer by their external id (box uid)
        for (AssetElement element : documentAssetRef.getAsset().struct().getAssetElementIter(AssetRelType.TARGET))
        {
            // Elements with an empty external id cannot be matched to a box uid, so they are left
            // out of the lookup used by filterBoxGroup.
            if (element.isPlaceholder() && element.getIdExtern().length() > 0)
            {
                targetPlaceholderElementsMap.put(element.getIdExtern(), element);
            }
        }

        // Runs before any document change so that non-auto variant relations pointing at masters
        // already record the masters' current content version when the scripts and updates below
        // run.
        resetUpdateContentFlagOfVariantParentRels(documentAssetRef);

        // Scripts get a chance to modify the document before the actual element structure is read
        // from it on the next line.
        layoutApplication.executeScriptsOnEvent(document, documentAssetRef, Event.UPDATE_GEOMETRY_BEFORE, true);

        // Rebuilds the actual layer of the asset from the current document, so the page and frame
        // comparisons that follow see the document as it is now.
        layoutApplication.updateAssetElementStructure(documentAssetRef, document, false);

        // Adds missing pages, copies versions and applies paging; frames are handled only
        // afterwards so that every target page index refers to an existing page.
        updateFromTargetAssetElements();

        // Creates, moves, re-places or removes frames for placed assets, collections and snippets
        // according to the target child relations.
        updateFromTargetPlacedAssetElements();

        layoutApplication.executeScriptsOnEvent(document, documentAssetRef, Event.UPDATE_GEOMETRY_DONE, true);
    }

    /**
     * For every variant parent relation except auto client ones, loads the master's current
     * version and stores its content version on the relation while clearing the force flag, so the
     * relation reads as in sync. Auto client relations are skipped because
     * doUpdateClientAutoVariant compares and sets that version itself when it rebuilds such a
     * variant.
     */
    private void resetUpdateContentFlagOfVariantParentRels(AssetRef assetRef)
        throws UserCancelledException, Exception
    {
        for (ParentAssetRel parentVariantRel : assetRef.getAsset().struct().getParentAssetRelIter(AssetRelType.VARIANT))
        {
            if (parentVariantRel.getSubtype() != AssetRelSubType.VARIANT_CLIENT_AUTO)
            {
                // Loads the master by its id each time; with several variant parents this makes
                // one load per relation.
                AssetRef parentAssetRef = LoadAssetsAction.loadAssetCurrVersion(action, parentVariantRel.getParentAsset(), 0);
                int contentVersion = parentAssetRef.getAsset().getContentVersion();
                logger.info("reset UpdateContentFlag: variant=" + assetRef + ", master=" + parentAssetRef + ", contentVersion=" + contentVersion);
                parentVariantRel.setParentContentVersion(contentVersion);
                parentVariantRel.setForceUpdateContent(false);
            }
        }
    }

    /**
     * Updates the geometry of the document based on its asset elements set in target mode.
     * Creates more pages in the layout document if necessary.
     *
     * @throws LayoutException
     * @throws UserCancelledException
     *
     */
    private void updateFromTargetAssetElements()
    throws LayoutException, UserCancelledException
    {
        // Sequence: drop unused snippet elements, make the page counts match, apply paging, then
        // copy versions from target to actual elements and clear target indexes that point
        // nowhere.
        Asset asset = documentAssetRef.getAsset();

        // Done before the two layers are read so that snippet target elements no longer referenced
        // by any relation do not take part in the comparison.
        removeObsoleteSnippetElements(asset);

        // Both lists hold the page-level child sequence of their layer in order; matching below is
        // purely positional, so the i-th actual element pairs with the i-th target element.
        List<AssetElement> actualElements = asset.struct().getActualChildSequenceIter().toList();
        List<AssetElement> targetElements = asset.struct().getTargetChildSequenceIter().toList();
        // Without target elements there is nothing to align, but stale target indexes are still
        // cleared on the actual elements before returning.
        if (targetElements.size() == 0)
        {
            // there are no target asset elements => nothing to do
            removeObsoleteTargetIndexes(asset);
            return;
        }

        // Example: 3 actual and 5 target elements give a difference of -2, so 2 pages are appended
        // and the structure is rebuilt so the actual layer also holds 5 elements.
        int difference = actualElements.size() - targetElements.size();
        if (difference != 0)
        {
            if (difference < 0) // more target than actual elements => add the missing pages to the document
            {
                appendPages(document, -difference);

                // Re-reading the document is needed so the appended pages appear as actual
                // elements before paging and versions are applied to them.
                layoutApplication.updateAssetElementStructure(documentAssetRef, document, false);
            }
            else
            {
                // More actual than target pages is not resolved here: no page is removed, the user
                // is warned or, in server mode, an exception is thrown, and versions and target
                // indexes are left untouched.
                errorMoreActualThanTargetElements(documentAssetRef, actualElements, targetElements);
                return; // do not reach the rest of this method
            }
        }

        // Applies section starts, numbers, prefixes, formats and markers from the target elements
        // to the document pages.
        checkPaging(document, documentAssetRef);

        AssetElement targetRootElement = asset.struct().getRootAssetElement(AssetRelType.TARGET);
        AssetElement actualRootElement = asset.struct().getRootAssetElement(AssetRelType.ACTUAL);
        // The root versions are copied only when both layers have a root element; otherwise the
        // root is left as it is.
        if (targetRootElement != null && actualRootElement != null)
        {
            actualRootElement.setVersion(targetRootElement.getVersion());
        }

        // copy versions from target to actual layer
        actualElements = asset.struct().getActualChildSequenceIter().toList();
        // The actual list is re-read because pages may have been appended; taking the minimum
        // still avoids an index error if the counts differ after the rebuild.
        int n = Math.min(targetElements.size(), actualElements.size());
        for (int i=0; i<n; i++)
        {
            // Example: target versions [1, 4, 2] give the first three actual elements versions 1,
            // 4 and 2 in that order.
            actualElements.get(i).setVersion(targetElements.get(i).getVersion());
        }

        // set the version of the actual layout group elements and their snippet element to the highest version of them
        Map<AssetElement, AssetElementList> snippetElementMap = new HashMap<AssetElement, AssetElementList>();

        // Groups actual layout-group elements by the target snippet element they point to. Since
        // the snippet element itself starts each list, it is raised too: a snippet at version 3
        // with groups at 2 and 5 ends with all three at 5.
        for (AssetElement assetElement : asset.struct().getAssetElementIter(AssetRelType.ACTUAL))
        {
            if ("layout-group".equals(assetElement.getKind()))
            {
                AssetElement snippetElement = assetElement.struct().getTargetElement();
                if (snippetElement == null)
                {
                    // Layout groups not linked to a snippet element keep their own version.
                    continue;
                }

                AssetElementList assetElementList = snippetElementMap.get(snippetElement);
                if (assetElementList == null)
                {
                    assetElementList = new AssetElementList(snippetElement);
                    snippetElementMap.put(snippetElement, assetElementList);
                }
                assetElementList.add(assetElement);
            }
        }

        for (AssetElementList assetElementList : snippetElementMap.values())
        {
            for (AssetElement assetElement : assetElementList)
            {
                // maxVersion never drops below 1, so a list whose versions are all 0 is raised to
                // 1.
                assetElement.setVersion(assetElementList.maxVersion);
            }
        }

        // remove obsolete target indexes from actual elements
        removeObsoleteTargetIndexes(asset);
    }

    /**
     * Collects elements that must share one version and keeps their highest version while they are
     * added, so no second pass is needed to find the maximum.
     */
    private static final class AssetElementList implements Iterable<AssetElement>
    {
        private List<AssetElement> assetElementList = new ArrayList<AssetElement>();
        /**
         * Starts at 1, which acts as a floor for the shared version.
         */
        private int maxVersion = 1;

        /**
         * The first element added is the snippet element in the only shown use, so the snippet's
         * own version takes part in the maximum.
         */
        public AssetElementList(AssetElement assetElement)
        {
            add(assetElement);
        }

        @Override
        public Iterator<AssetElement> iterator()
        {
            return assetElementList.iterator();
        }

        public void add(AssetElement assetElement)
        {
            assetElementList.add(assetElement);
            // Updated on every add, so maxVersion is correct as soon as the last element is in.
            maxVersion = Math.max(maxVersion, assetElement.getVersion());
        }
    }

    /**
     * An actual element's target index of -1 means it has no link. Any other index whose target
     * element can no longer be found is reset, which is what lets later checks treat the element
     * as unplanned.
     */
    private void removeObsoleteTargetIndexes(Asset asset)
    {
        AssetElementStruct as = asset.struct();
        for (AssetElement actualElement : as.getAssetElementIter(AssetRelType.ACTUAL))
        {
            if (actualElement.getTargetIdx() != -1)
            {
                if (as.getTargetElement(actualElement) == null)
                {
                    actualElement.setTargetIdx(null);
                }
            }
        }
    }

    /**
     * A target snippet element with no child element relations is no longer referenced by any
     * placement and is deleted together with its subtree; referenced snippets are kept.
     */
    private void removeObsoleteSnippetElements(Asset asset)
    {
        for (AssetElement assetElement : asset.struct().getAssetElementIter(AssetRelType.TARGET))
        {
            if ("snippet".equals(assetElement.getKind()))
            {
                if (assetElement.struct().getChildAssetElementRelIter().exists())
                {
                    // snippet still in use => ok
                }
                else
                {
                    // no more element referring to the snippet element => remove this snippet element
                    assetElement.deleteRecursive();
                }
            }
        }
    }

    /**
     * Two message variants exist: with one target element, the arguments are the asset name and
     * the actual count; otherwise they are the name, the target count and the actual count. In
     * server mode the problem is thrown as a runtime exception; on a client it is a warning and
     * the caller returns.
     */
    private void errorMoreActualThanTargetElements(AssetRef assetRef, List<AssetElement> actualElements, List<AssetElement> targetElements)
    {
        // not expected => error
        if (targetElements.size() == 1)
        {
            // Server mode has no one to show a dialog to, so the condition becomes an exception
            // that stops the whole update.
            if (layoutApplication.isServerMode())
            {
                throw new LayoutRTException("update-geometry-more-actual-than-target-elements1",
                        "more actual than target elements exist for asset {0}", assetRef.getDisplayName(), actualElements.size());
            }

            LayoutUtil.showWarningDialog(layoutApplication, "update-geometry-more-actual-than-target-elements1", assetRef.getDisplayName(), actualElements.size());
        }
        else
        {
            if (layoutApplication.isServerMode())
            {
                throw new LayoutRTException("update-geometry-more-actual-than-target-elements2",
                        "more actual than target elements exist for asset {0}", assetRef.getDisplayName(), targetElements.size(), actualElements.size());
            }
            LayoutUtil.showWarningDialog(layoutApplication, "update-geometry-more-actual-than-target-elements2", assetRef.getDisplayName(), targetElements.size(), actualElements.size());
        }
    }

    /**
     * Appends new pages to a document.
     * @param document the document
     * @param countPages the number of page to append
     * @throws LayoutException
     * @throws UserCancelledException
     */
    private void appendPages(PageBasedDocument document, int countPages)
    throws LayoutException, UserCancelledException
    {
        // Works in two phases: page elements are first appended to the local document model, then
        // one message executes them in the layout application and the returned XML supplies each
        // new page's real uid and attributes. Example: countPages 2 appends two pages, sends one
        // command and updates both pages from the two returned elements.
        try
        {
            logger.info("must append " + countPages + " pages to the document " + document.getUid());
            LayoutElementSet<LayoutElementPage> pageSet = new LayoutElementSet<LayoutElementPage>();
            // One message carries all the new pages, so the layout application is called once
            // whatever the page count.
            LayoutMessage message = layoutApplication.createMessage();

            for (int i=0; i<countPages; i++)
            {
                // appendPageElement only extends the local model; the page exists in the layout
                // document only after the message runs.
                LayoutElementPage page = document.appendPageElement();
                pageSet.add(page);
                logger.fine("appended page element " + page.getUid());
            }

            // The document key identifies this document's section in the message output, which is
            // read back after execution.
            String documentKey = message.appendCmdExecuteWithDocumentKey(pageSet).getDocumentKey();
            layoutApplication.executeMessage(message);

            // now we have to read the uids of the new pages from the message result
            AXml documentXml = message.getOutputXml().findEx("documents.document@key", documentKey);
            // Iterates the returned element nodes; each one must belong to a page appended above.
            for (AXml elementXml = documentXml.findEx("element"); elementXml != null; elementXml = elementXml.findNext("element"))
            {
                // The command attributes are stripped from the returned node before the page reads
                // its attributes from it.
                LayoutPathQueryElement.removeCmdAttr(elementXml);
                String uid = elementXml.getAttr("uid");
                // The page set is searched by the returned uid, so a uid that was not in this
                // batch is an error rather than being silently ignored.
                LayoutElementPage page = pageSet.getByUid(uid);
                if (page == null)
                {
                    throw new LayoutRTException("UpdateGeometry.20", "page with uid {0} not found", uid);
                }
                page.updateMeFromXml(elementXml);
            }
        }
        catch (CXmlException e)
        {
            // XML errors while reading the result are rethrown unchecked, so the method only
            // declares layout and cancel exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Set the section and paginations as specified in the asset target elements
     * @param document the current document object
     * @param assetRef the current asset ref
     * @throws LayoutException
     * @throws UserCancelledException
     */
    private void checkPaging(PageBasedDocument document, AssetRef assetRef)
    throws LayoutException, UserCancelledException
    {
        // Reads the target page elements fresh, so pages appended by appendPages are already
        // counted.
        List<AssetElement> targetElements =  assetRef.getAsset().struct().getTargetChildSequenceIter().toList();
        if (targetElements.size() == 0)
        {
            return; // nothing to do
        }

        // collect all paging values from the asset elements
        boolean isPagingDefined = false;
        // This array is filled only to detect whether any target page defines a paging number
        // above 0.
        int[] targetPagings = new int[targetElements.size()];
        for (int i=0; i < targetElements.size(); i++)
        {
            targetPagings[i] = targetElements.get(i).getPaging();
            if (targetPagings[i] > 0)
            {
                isPagingDefined = true;
            }
        }

        // If no target element sets a positive paging, sections in the document are not touched
        // and no changes are committed.
        if (!isPagingDefined)
        {
            return; // no paging defined at all => nothing to do
        }

        List<LayoutElementPage> pages = new ArrayList<LayoutElementPage>();
        document.getPages(pages);

        // A document without pages has nothing to compare, so the method returns before reading
        // the first page.
        if(pages.isEmpty()) return;

        // The running section state (expected page number, prefix, format, marker) is seeded from
        // the first page and then carried forward page by page; a missing format is treated as
        // numeric.
        int actualPaging = pages.get(0).getPaging();
        String actualSectionPrefix  = pages.get(0).getSectionPrefix();
        PageNumberFormat actualPageNumberFormat = pages.get(0).getSectionFormat();
        if (actualPageNumberFormat == null) {
            actualPageNumberFormat = PageNumberFormat.NUMERIC;
        }
        String actualSectionMarker = pages.get(0).getSectionMarker();

        // Walks pages and target elements in parallel; pages beyond the last target element are
        // left as they are.
        for (int i=0; i < pages.size(); i++)
        {
            LayoutElementPage page = pages.get(i);
            boolean isNewPageSection = false;

            if (i >= targetElements.size())
            {
                break; // no more target pages
            }

            int targetPaging = targetElements.get(i).getPaging();
            String targetSectionPrefix = targetElements.get(i).getPagingPrefix();
            PageNumberFormat targetPageNumberFormat = targetElements.get(i).getPagingFormat();
            // A format set on the page itself replaces the running format, so a format change made
            // earlier in the document keeps applying to the pages that follow.
            PageNumberFormat f = page.getSectionFormat();
            if (f != null) {
                actualPageNumberFormat = f;
            }
            // A missing target prefix counts as an empty prefix, so it compares equal to a page
            // section whose prefix is empty.
            if (targetSectionPrefix == null) {
                targetSectionPrefix = "";
            }
            // keep track of the section marker of the current section
            if(page.getSectionMarker() != null) {
                actualSectionMarker = page.getSectionMarker();
            } else if (page.isSectionStart()) {
                actualSectionMarker = null;
            }

            // Pages whose target paging is 0 or less are not changed but still advance the running
            // page counter.
            if (targetPaging > 0)
            {
                // start a new section where the target paging differs from the actual one
                boolean mustStartNewSection = false;
                // A new section starts when the expected number, the prefix or a defined format
                // differs. Example: the running counter is 5 on this page and the target says 5
                // with the same prefix, so nothing changes; if the target says 9, the page starts
                // a section numbered 9 and the next page expects 10.
                if (actualPaging != targetPaging || !actualSectionPrefix.equals(targetSectionPrefix) || // are paging or prefix different
                    (targetPageNumberFormat != PageNumberFormat.UNDEFINED && actualPageNumberFormat != targetPageNumberFormat))
                {
                    mustStartNewSection = true;
                }
                else
                {
                    // Even when nothing differs, the first page may be forced to start a section
                    // by an application setting.
                    if (i==0)
                    {
                        if (layoutApplication.isSectionStartAtFirstPage())
                        {
                            mustStartNewSection = true;
                        }
                    }
                }

                // Forces a section start on any page that carries its own section marker, whatever
                // the number and prefix comparison gave.
                if (page.getSectionMarker() != null) {
                    // always start a new section at a page with a section marker
                    mustStartNewSection = true;
                }

                // start a new section if necessary
                if (mustStartNewSection)
                {
                    // The page becomes a section start with the target number and prefix; the
                    // format is set only when the target defines one, and a running marker is
                    // copied onto the page.
                    page.setSectionStart(true);
                    page.setSectionNumber(targetPaging);
                    page.setSectionPrefix(targetSectionPrefix);
                    if (targetPageNumberFormat != PageNumberFormat.UNDEFINED) {
                        page.setSectionFormat(targetPageNumberFormat);
                        actualPageNumberFormat = targetPageNumberFormat;    // only change if targetPageNumberFormat was defined
                    }
                    if(actualSectionMarker != null) {
                        page.setSectionMarker(actualSectionMarker);
                    }


                    // The running counter and prefix are reset to the new section, so the
                    // increment at the end of the loop yields the number expected for the next
                    // page.
                    actualPaging = targetPaging;
                    actualSectionPrefix = targetSectionPrefix;
                    isNewPageSection = true;
                }
                else
                {
                    // Pages that continue a section have their section start flag cleared,
                    // removing starts that no longer match the target paging.
                    page.setSectionStart(false);
                }

                if (isNewPageSection)
                {
                    logger.info("new start of page section: page " + i + " (uid " + page.getUid() + ") - sectionNumber=" + page.getSectionNumber() +
                            ", sectionPrefix=" + page.getSectionPrefix() + " (old pagination=" + page.getPaging() + ")");
                }
            }
            // The running counter now holds the page number expected for the next page in the
            // current section.
            actualPaging++;
        }

        // commit the section changes
        layoutApplication.executeDocumentChanges(document);
    }

    /**
     * Frame alignment in three stages: plan placement jobs and queue obsolete elements while
     * walking the target child relations, run the collected jobs in one batch, then remove frames
     * whose source target relation vanished and delete everything queued.
     */
    private void updateFromTargetPlacedAssetElements()
    throws UserCancelledException, Exception
    {
        Asset asset = documentAssetRef.getAsset();


        // Child refs are gathered in a list for one batched load and in a map by asset id for
        // lookups in the main loop.
        List<AssetRef> childAssetRefs = new ArrayList<AssetRef>();
        Map<Long,AssetRef> childAssetMap = new HashMap<Long,AssetRef>();


        // Obsolete boxes are only queued here and deleted at the end, so steps in between can
        // still find them by uid or element relation.
        List<LayoutElement> removedElements = new ArrayList<LayoutElement>();

        // collect the root elements of the document
        ArrayList<LayoutElement> rootElements = new ArrayList<LayoutElement>();
        // Root elements are indexed by page sequence index; level-one placements take their page
        // from this list.
        document.getRootElementsOfDocument(rootElements, documentAssetRef);

        List<ChildAssetRel> targetChildRels = new ArrayList<ChildAssetRel>();
        boolean assetHasUpdateGeometry = asset.isHasUpdateGeometry();
        for (ChildAssetRel targetChildRel : asset.struct().getChildAssetRelIter(AssetRelType.TARGET))
        {
            // A relation is processed when forced, when it has its own geometry flag, or when the
            // asset has the flag and the relation places into a snippet; all other target
            // relations are ignored in this run.
            if (force || targetChildRel.isHasUpdateChildGeometry() ||
                (assetHasUpdateGeometry && isSnippetAssetRelation(targetChildRel)))
            {
                targetChildRels.add(targetChildRel);
                long childAssetID = targetChildRel.getChildAsset();
                // Placeholder refs carrying only database name and id; they become usable after
                // the batched load below.
                AssetRef childAssetRef = AssetFactory.createTempAsset(documentAssetRef.getAsset().getDBName(), childAssetID, -1, 0);
                childAssetRefs.add(childAssetRef);
                childAssetMap.put(childAssetID, childAssetRef);
            }
        }

        // Loads all selected child assets in one call before any of them is inspected.
        LoadAssetsAction.loadAssetsByAssetRefs(action, childAssetRefs);

        if (variantInfo != null)
        {
            // Only variant runs need the masters of placed variants, for the reference search in
            // findSimilarTargetRelationsInMaster.
            masterAssetMap = loadMastersOfVariants(childAssetRefs);
        }

        for (AssetElement actualElement : asset.struct().getAssetElementIter(AssetRelType.ACTUAL))
        {
            // An actual layout group whose target snippet element is gone has all boxes of its
            // group queued for removal.
            if ("layout-group".equals(actualElement.getKind()) && actualElement.struct().getTargetElement() == null)
            {
                int groupId = LayoutSupport.getGroupIdFromExternalIdEx(actualElement.getIdExtern());
                removedElements.addAll(document.getBoxesByGroupId(groupId));
            }
        }

        // Collected jobs are executed together in placeAssets after the document changes made in
        // the loop have been committed.
        List<PlacementInfo> placementJobs = new ArrayList<PlacementInfo>(50);

        for (ChildAssetRel targetChildRel : targetChildRels)
        {
            long childAssetID = targetChildRel.getChildAsset();
            AssetRef childAssetRef = childAssetMap.get(childAssetID);
            // Collections are placed through a layout group transformation; other assets go
            // through the frame or snippet paths below.
            boolean isCollection = CollectionSupport.isCollection(childAssetRef);

            List<ChildAssetElementRel> targetChildElementRels = new ArrayList<ChildAssetElementRel>();

            for (ChildAssetElementRel targetChildElementRel : targetChildRel.getAssetElementRelIter())
            {
                // Element relations whose parent index is 0 are not used for geometry and are left
                // out.
                if (targetChildElementRel.getParentIdx() != 0)
                {
                    targetChildElementRels.add(targetChildElementRel);
                }
            }

            // A relation without usable element relations needs no work.
            if (targetChildElementRels.isEmpty())
            {
                continue;
            }

            if (!isCollection)
            {
                // Non-collection assets holding only dummy storage may get placeholder previews
                // first, so they have something placeable.
                checkAssetForPlaceholderPreviews(childAssetRef);
            }

            // Looked up here only when the relation's geometry is to be applied; otherwise it is
            // created lazily for the first page-level placement below.
            ChildAssetRel actualChildRel = null; // will be set on demand only

            boolean forceOrRelHasGeoFlag = force || targetChildRel.isHasUpdateChildGeometry();
            // On the geometry path the actual relation, if present, takes the child's current
            // content version and the target relation's version.
            if (forceOrRelHasGeoFlag)
            {
                actualChildRel = documentAssetRef.getAsset().struct().getChildAssetRel(childAssetID, 0, AssetRelType.ACTUAL);
                if (actualChildRel != null)
                {
                    actualChildRel.resetHasUpdateContent(childAssetRef.getAsset().getContentVersion());
                    actualChildRel.setVersion(targetChildRel.getVersionO());
                }
            }

            for (ChildAssetElementRel targetChildElementRel : targetChildElementRels)
            {
                AssetElement targetParentElement = documentAssetRef.getAsset().struct().getAssetElementByIndexEx(AssetRelType.TARGET, targetChildElementRel.getParentIdx());

                boolean isSnippetElement = "snippet".equals(targetParentElement.getKind());

                // Page-level and box placements are skipped unless forced or flagged, while
                // snippet placements continue on the asset-level flag alone.
                if (isSnippetElement == false)
                {
                    if (forceOrRelHasGeoFlag == false)
                    {
                        // we are not using the geometry of the page level element
                        continue;
                    }

                    // Created at most once per child relation, on the first element relation that
                    // needs it.
                    if (actualChildRel == null)
                    {
                        actualChildRel = documentAssetRef.getAsset().struct().createOrGetChildAssetRel(childAssetRef.getAsset(), AssetRelType.ACTUAL);
                        actualChildRel.setVersion(targetChildRel.getVersionO());
                    }
                }

                AssetElement targetChildElement = childAssetRef.getAsset().struct().
                        getAssetElementByIndexEx(AssetRelType.TARGET, targetChildElementRel.getChildIdx());
                // Hierarchy level 0 or 1 is treated as page level, where the asset gets a free
                // frame on a page; deeper parents are boxes or snippets.
                if (targetParentElement.struct().getHierarchyLevel() <= 1)
                {
                    // page level: a collection cannot be placed on a page
                    Check.isFalse(isCollection, "a collection asset cannot be placed (planned) on a page: {0}", childAssetRef);

                    // Decides whether the existing frame stays, is moved or resized, or is removed
                    // and replaced by a new placement job.
                    updatePlacedLevel1AssetElement(childAssetRef, targetChildElementRel, targetParentElement, targetChildElement, rootElements, removedElements, placementJobs);
                }
                else
                {
                    // not page level
                    if (isCollection)
                    {
                        // parent element must be a layout group snippet node
                        Check.isTrue(targetChildElement.getParentIdx() == -1, "root element of planned collection must be connected via elementRel: ", childAssetRef);

                        // we must end the open batch before a collection is placed
                        layoutApplication.executeDocumentChanges(document);
                        // Collections are placed immediately rather than queued, which is why the
                        // open change batch is committed just before.
                        placeCollection(childAssetRef, targetChildElementRel, targetParentElement);
                    }
                    else
                    {
                        if (isSnippetElement)
                        {
                            // Snippet parents move or refill existing layout groups, or queue a
                            // new snippet placement job.
                            updatePlacedLayoutGroupAssetElement(childAssetRef, targetChildElementRel, targetParentElement, targetChildElement, placementJobs, removedElements);
                        }
                        else
                        {
                            // Other box-level parents place the asset into the existing box named
                            // by the parent's external id.
                            updatePlacedPIMBoxAssetElement(childAssetRef, targetChildElementRel, targetParentElement, targetChildElement, placementJobs);
                        }
                    }
                }
            }
        }

        // end open batch before placing the assets
        layoutApplication.executeDocumentChanges(document);

        if (placementJobs.isEmpty() == false)
        {
            // Placement runs only if at least one job was collected.
            placeAssets(placementJobs);
        }

        // now remove obsolete frames of the document
        for (ChildAssetElementRel actualChildElementRel : asset.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL))
        {
            // An actual relation whose source target relation was deleted is obsolete: its frame
            // is queued for removal or cleared if it is a placeholder, and the relation is deleted
            // along with its asset relation. Relations without a source sid are untouched.
            if (actualChildElementRel.getSourceSid() != -1 && actualChildElementRel.getSourceAssetElementRel() == null)
            {
                LayoutElementBox targetFrame = document.getBoxByElementRel(actualChildElementRel);
                // Multi-state objects keep their frame; only the relation below is deleted.
                if (targetFrame != null && targetFrame.isMultiStateObject() == false)
                {
                    if (targetFrame.isPlaceholderBox() == false)
                    {
                        removedElements.add(targetFrame);
                        logger.info("remove frame '" + targetFrame.getUid() + "' for placed asset " + actualChildElementRel.getChildAsset() +
                                " (sourceSeqID " + actualChildElementRel.getSourceSid() + " not found)");
                    }
                    else
                    {
                        // placeholder frames are cleared instead of removed
                        LayoutUtil.removeFrame(targetFrame, false);
                        logger.info("clear placeholder frame '" + targetFrame.getUid() + "' for placed asset " + actualChildElementRel.getChildAsset() +
                                " (sourceSeqID " + actualChildElementRel.getSourceSid() + " not found)");
                    }
                }

                // The relation is removed even when no frame was found for it in the document.
                AssetUtil.deleteWithAssetRel(actualChildElementRel);
                logger.info("remove actualChildElementRel " + actualChildElementRel);
            }
        }

        // remove all collected obsolete layout elements
        for (LayoutElement removedElement : removedElements)
        {
            // Boxes are looked up again by uid because earlier steps may have removed or replaced
            // them; missing or already deleted boxes are skipped. Frames are removed with the
            // frame helper, other boxes are deleted directly, and non-box elements such as box
            // contents are deleted as they are.
            if (removedElement.getType() == LayoutElementBox.TYPE)
            {
                LayoutElement removedBox = document.getBoxByUid(removedElement.getUid());
                if (removedBox != null && !removedBox.isDeleted())
                {
                    if (removedBox.isFrame())
                    {
                        LayoutUtil.removeFrame((LayoutElementBox)removedBox, true);
                    }
                    else
                    {
                        removedBox.delete();
                    }
                }
            }
            else
            {
                removedElement.delete();
            }
        }

        // Commits the removals made above to the document.
        layoutApplication.executeDocumentChanges(document);
    }

    /**
     * True as soon as any element relation of the child relation has a snippet element as its
     * parent in the document asset, looked up in the layer given by the relation's own type.
     */
    private boolean isSnippetAssetRelation(ChildAssetRel assetRel)
    {
        AssetElementStruct assetStruct = documentAssetRef.getAsset().struct();
        for (ChildAssetElementRel elementRel : assetRel.getAssetElementRelIter())
        {
            AssetElement targetParentElement = assetStruct.getAssetElementByIndexEx(assetRel.getType(), elementRel.getParentIdx());
            if ("snippet".equals(targetParentElement.getKind()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Place a list of assets into their target frames.
     * @param placementJobs the list of asset placements to place
     * @throws Exception
     * @throws UserCancelledException
     */
    private void placeAssets(List<PlacementInfo> placementJobs)
    throws Exception, UserCancelledException
    {
        // first, create all missing target boxes and set them in the related PlacementInfo objects
        int nNewBoxes = 0;
        // Jobs without a frame are counted first so all missing boxes can be created in one call.
        for (PlacementInfo pj : placementJobs)
        {
            if (pj.hasToCreateNewTargetFrame())
            {
                nNewBoxes++;
            }
        }

        if (nNewBoxes > 0)
        {
            List<LayoutRectangle> rectangles = new ArrayList<LayoutRectangle>(nNewBoxes);
            List<LayoutElementPage> pages = new ArrayList<LayoutElementPage>(nNewBoxes);

            // Pages and rectangles are collected in job order, which is the order the new boxes
            // are assigned back in.
            for (PlacementInfo pj : placementJobs)
            {
                if (pj.hasToCreateNewTargetFrame())
                {
                    rectangles.add(pj.newBoxRectangle);
                    pages.add(pj.pageElement);
                }
            }

            // add more frames if necessary
            if (rectangles.isEmpty() == false)
            {
                List<LayoutElementBox> newBoxes = new ArrayList<LayoutElementBox>(rectangles.size());
                // All missing frames are created together; the i-th new box belongs to the i-th
                // job that needed a frame.
                LayoutUtil.createNewBoxes(document, pages, rectangles, "none", null, newBoxes);

                int i = 0;
                for (PlacementInfo pj : placementJobs)
                {
                    if (pj.hasToCreateNewTargetFrame())
                    {
                        // Assumes createNewBoxes returns the boxes in the order of the given
                        // rectangles, since that is the only link back to the jobs.
                        pj.setTargetFrame(newBoxes.get(i++));
                    }
                }
            }
        }

        // Places contents into all frames of all jobs in one call.
        layoutApplication.placeAssetContents(document, documentAssetRef, placementJobs);

        for (PlacementInfo pj : placementJobs)
        {
            // Placements done here count as automatic, so the manual placement flag of each placed
            // relation is cleared.
            if (pj.actualAssetElementRel != null)
            {
                // reset the "manual placement" flag of the placed relations
                pj.actualAssetElementRel.setIsManualPlacement(false);
            }
        }
    }

    /**
     * Loads the related master assets of the given variant assets.
     * @param assetRefs the assets to load
     * @return a map mapping an asset id to the related master asset ref if any master is found
     * @throws UserCancelledException
     * @throws Exception
     */
    private Map<Long,AssetRef> loadMastersOfVariants(Collection<AssetRef> assetRefs) throws UserCancelledException, Exception
    {
        // Loads only masters that the master document itself plans; the result maps variant id to
        // master ref and is empty when no such master exists.
        Set<AssetCacheKey> loadKeys = new HashSet<AssetCacheKey>();

        Set<Long> childAssetsOfMaster = new HashSet<Long>();
        // The ids of all assets the master document plans in its target layer.
        for (ChildAssetRel rel : variantInfo.masterAsset.struct().getChildAssetRelIter(AssetRelType.TARGET))
        {
            childAssetsOfMaster.add(rel.getChildAssetO());
        }

        for (AssetRef assetRef : assetRefs)
        {
            ParentAssetRel variantRel = assetRef.struct().getParentAssetRelIter(AssetRelType.VARIANT).first();
            // A variant's master is loaded only if the master document also plans that master,
            // because only then can a similar master relation exist.
            if (variantRel != null && childAssetsOfMaster.contains(variantRel.getParentAsset()))
            {
                loadKeys.add(new AssetCacheKey(variantRel.getParentAsset(), 0, 0));
            }
        }

        if (loadKeys.isEmpty())
        {
            // The empty map is never added to; later code only calls get on it, which then returns
            // null.
            return Collections.emptyMap();
        }

        Map<Long,AssetRef> masterMap = new HashMap<Long,AssetRef>();

        for (AssetRef assetRef : LoadAssetsAction.loadAssetsByKeys(action, loadKeys))
        {
            // Keyed by master id for the second pass, which resolves each variant to its master.
            masterMap.put(assetRef.getId(), assetRef);
        }

        Map<Long,AssetRef> result = new HashMap<Long,AssetRef>();
        for (AssetRef assetRef : assetRefs)
        {
            final ParentAssetRel variantRel = assetRef.struct().getParentAssetRelIter(AssetRelType.VARIANT).first();
            if (variantRel != null)
            {
                AssetRef master = masterMap.get(variantRel.getParentAssetO());
                if (master != null)
                {
                    // Example: variant 42 whose variant parent is master 7, and 7 is loaded, gives
                    // the entry 42 to the ref of 7.
                    result.put(assetRef.getId(), master);
                }
            }
        }

        return result;
    }

    /**
     * Updates the geometry of an already placed static asset.
     * @param childAssetRef the asset already placed at the given target element
     * @param targetChildElementRel the asset element rel in the target layer to update
     * @param targetParentElement the parent asset element of targetChildElementRel in the target layer specifying the location, i.e. pages[0]
     * @param targetChildElement the asset element of that child asset, e.g. element[2]
     * @param rootElements the list of page elements of the document
     * @param removedElements the list of obsolete frames which must be removed from the document
     * @param placementJobs the list of frame placements which must be placed into the document
     * @throws LayoutException
     */
    private void updatePlacedLevel1AssetElement(AssetRef childAssetRef,
                                                ChildAssetElementRel targetChildElementRel, AssetElement targetParentElement,
                                                AssetElement targetChildElement, ArrayList<LayoutElement> rootElements,
                                                List<LayoutElement> removedElements, List<PlacementInfo> placementJobs)
    throws LayoutException
    {
        // Overall: find the actual child element and storage to place, work out the frame bounds
        // and page index (from a reference placement on the variant path, else from the target
        // offsets), keep or adjust an existing frame when page and version still match, and
        // otherwise queue a new placement job.
        Asset asset = documentAssetRef.getAsset();

        int targetChildSequenceIndex = targetChildElement.struct().getSequenceIndex();
        // The actual element is found by walking the child's actual sequence to the target
        // element's sequence index; error messages give that index as a 1-based count.
        AssetElement actualChildElement = childAssetRef.getAsset().struct().getFirstInChildSequence(AssetRelType.ACTUAL);
        if(actualChildElement == null)
        {
            throw new LayoutException("UpdateGeometry.no-actual-element-found-for-target-element",
                    "asset {0} has no placeable element at the {1}. target element", childAssetRef, 1);
        }

        actualChildElement = actualChildElement.getAssetDTO().struct().getElementBySequenceIndex(actualChildElement, targetChildSequenceIndex);
        if(actualChildElement == null)
        {
            throw new LayoutException("UpdateGeometry.no-actual-element-found-for-target-element",
                    "asset {0} has no placeable element at the {1}. target element", childAssetRef, targetChildSequenceIndex + 1);
        }

        // Selects the storage to place for the application's mimetype; without one the asset
        // cannot be placed at all.
        StorageItem childStorage = LayoutUtil.getAssetStorageForTargetPlacements(layoutApplication, childAssetRef, actualChildElement, layoutApplication.getMimetypeID());
        if (childStorage == null)
        {
            throw new LayoutException("UpdateGeometry.no-storage-found-for-target-element",
                    "asset {0} has no placeable file at the {1}. element", childAssetRef, targetChildSequenceIndex + 1);
        }

        // If the chosen storage belongs to another element and is not a placed frame asset, the
        // element attached to the storage is used instead.
        if (childStorage.getElementIdx() != actualChildElement.getIdx() && !layoutApplication.isPlacedFrameAsset(childStorage))
        {
            // select actualChildElement which is attached to this storage
            actualChildElement = childAssetRef.getAsset().struct().getAssetElementByIndexEx(AssetRelType.ACTUAL, childStorage.getElementIdx());
        }

        ChildAssetElementRel useActualChildElementRel = null;
        if (variantInfo != null)
        {
            // check if we have a corresponding relation in the master asset which is already placed and can be used as reference
            useActualChildElementRel = findActualElementRelToUseForVariant(childAssetRef, targetChildElementRel, targetParentElement);

            if (logger.isLoggable(Level.INFO))
            {
                if (useActualChildElementRel == null)
                {
                    logger.info("geoVariant: no \"master\" actual relation found for placed asset " + childAssetRef);
                }
                else
                {
                    logger.info("geoVariant: \"master\" actual relation found for placed asset " + childAssetRef + "\n  " +
                            useActualChildElementRel.xml().cloneMutableFlat() + "\n  asset: " + useActualChildElementRel.getParentAssetDTOEx());
                }
            }
        }

        final LayoutRectangle frameBounds;
        final int targetPageIndex;

        // Master reference: bounds come from the master's actual frame element in millimetres
        // converted to points, and the page index from its parent page element. Variant reference:
        // the same values are read from the copy of the old variant document, by box uid.
        if (useActualChildElementRel != null)
        {
            AssetElement frameElement = useActualChildElementRel.getParentAssetDTOEx().struct().getAssetElementByIndex(AssetRelType.ACTUAL, useActualChildElementRel.getParentIdx());
            assert frameElement != null;

            if (useActualChildElementRel.getParentAsset() == variantInfo.masterAsset.getId())
            {
                // reference is placed in master => use the reference's frame bounds and the page index in the master
                frameBounds = new LayoutRectangle(Units.mm2point(frameElement.getXoffsmm()), Units.mm2point(frameElement.getYoffsmm()), Units.mm2point(frameElement.getWidthMm()), Units.mm2point(frameElement.getHeightMm()));

                AssetElement pageElement = frameElement.struct().getParent();
                assert pageElement != null;
                assert pageElement.struct().getHierarchyLevel() == 1 : "not a page element: " + pageElement.xml().toStringPretty() + "\nframe element:" + frameElement.xml().toStringPretty();
                targetPageIndex = pageElement.struct().getSequenceIndex();
            }
            else
            {
                // reference must be placed in variant => we need to get the info from the document copy of the old variant
                assert useActualChildElementRel.getParentAsset() == asset.getId();

                String uid = useActualChildElementRel.getIdExtern();
                LayoutElementBox targetFrame = variantInfo.orgVariantDocumentCopy.getBoxByUidEx(uid);
                frameBounds = new LayoutRectangle(Units.mm2point(targetFrame.getPageXMm()), Units.mm2point(targetFrame.getPageYMm()), Units.mm2point(targetFrame.getWidthMm()), Units.mm2point(targetFrame.getHeightMm()));
                targetPageIndex = targetFrame.getPageIndex();
            }
        }
        else
        {
            // Default bounds: offsets from the target element relation and size from the target
            // child element, or from the actual element when the application setting is on and
            // both its dimensions are positive. Example: target 50 by 30 mm, actual 60 by 40 mm,
            // setting on, gives a 60 by 40 mm frame.
            AssetElement frameElement = null;

            frameElement = targetChildElement;

            if (layoutApplication.isUseActualSizeAtTargetPlacements() && actualChildElement.getWidthMm() > 0 && actualChildElement.getHeightMm() > 0)
            {
                // use the size of the actual asset element for the size of the target frame
                frameElement = actualChildElement;
            }

            frameBounds = new LayoutRectangle(Units.mm2point(targetChildElementRel.getXoffsmm()),
                                              Units.mm2point(targetChildElementRel.getYoffsmm()),
                                              Units.mm2point(frameElement.getWidthMm()),
                                              Units.mm2point(frameElement.getHeightMm()));

            targetPageIndex = targetParentElement.struct().getSequenceIndex();
        }

        boolean isPlacementOK = false;
        LayoutElementBox targetFrame = null;
        // An actual relation means the asset was placed before; its frame is checked instead of
        // creating a new one.
        ChildAssetElementRel actualChildElementRel = targetChildElementRel.getActualAssetElementRel();

        if (actualChildElementRel == null)
        {
            // the placed child asset is not yet represented as a box in the document => we have to place it
            logger.info("child is not yet placed: " + childAssetRef);
        }

        if (actualChildElementRel != null)
        {
            targetFrame = document.getBoxByElementRel(actualChildElementRel);
            // An actual relation without a frame in the document stops the update.
            Check.notNull(targetFrame, "Target box not found for actual element relation {0}", actualChildElementRel);

            //  child is already placed => check page, version, position and size
            String pageUid = "p" + targetPageIndex;

            // The frame is kept only if it is on page "p" plus the target index, e.g. "p2" for
            // index 2, and still holds the child's current content version.
            if (pageUid.equals(targetFrame.getPageUid()) &&
                    actualChildElementRel.getChildVersion() == childAssetRef.getAsset().getContentVersion())
            {
                // we just adjust the frames placed on the correct page and containing also the correct asset version
                isPlacementOK = true;

                // Compares to a tenth of a millimetre via equals, so tiny rounding differences do
                // not move the frame.
                if (   equals(targetFrame.getPageXMm(),    frameBounds.getXmm()   )
                    && equals(targetFrame.getPageYMm(),    frameBounds.getYmm()   )
                    && equals(targetFrame.getWidthMm(),  frameBounds.getWidthMm() )
                    && equals(targetFrame.getHeightMm(), frameBounds.getHeightMm())
                   )
                {
                    // position and size are the same => ok
                    logger.info("child is already placed: " + childAssetRef + " --> size and position ok");
                }
                else
                {
                    // Same page and version but different geometry: the existing frame is moved
                    // and resized in place instead of being re-placed.
                    targetFrame.setPageRectangle(frameBounds);

                    logger.info("child is already placed: " + childAssetRef + " --> size and/or position not correct");
                }
            }
            else
            {
                logger.info("child is already placed: " + childAssetRef + " --> must detach and place again (wrong page or wrong version)");

                // Wrong page or outdated content: the relation is deleted and the frame queued for
                // removal, so the code below builds a new placement.
                actualChildElementRel.delete();
                removedElements.add(targetFrame);
            }
        }

        if (isPlacementOK == false)
        {
            // Bounds below 1 point in either dimension cannot be placed and abort the update.
            if (frameBounds.getWidth() < 1 || frameBounds.getHeight() < 1)
            {
                throw new LayoutException("UpdateGeometry.size-too-small",
                        "asset {0} can't be placed, because its size is smaller than the minimal size of 1 point", childAssetRef);
            }

            // The page index must exist among the root elements; pages are appended earlier, so a
            // failure here means target and document still disagree.
            Check.isTrue(targetPageIndex < rootElements.size(),
                         "sequenceIndex of targetParentElement is {0}, but number of root elements is {1}",
                         targetPageIndex, rootElements.size());

            LayoutElement rootElement = rootElements.get(targetPageIndex);
            LayoutElementPage pageElement = rootElement.getPageElementEx();
            AssetPlacement placement = AssetPlacementUtil.createAssetPlacement(childAssetRef, actualChildElement, childStorage);

            // With a known frame the new relation is tied to that frame; otherwise it is created
            // without a box, which placeAssets creates later.
            if (targetFrame != null)
            {
                actualChildElementRel = LayoutUtil.createChildElementRelForPlacement(documentAssetRef, targetFrame, placement, LayoutUtil.ALLOW_CONTENT_UPDATE);
            }
            else
            {
                // frame is still to be created
                actualChildElementRel = LayoutUtil.createChildElementRelForPlacement(documentAssetRef, placement, LayoutUtil.ALLOW_CONTENT_UPDATE);
            }

            // The source sid links the actual relation back to its target relation; the cleanup in
            // updateFromTargetPlacedAssetElements removes actual relations whose source relation
            // has disappeared.
            actualChildElementRel.setSourceSid(targetChildElementRel.getSid());
            // No frame is given here; placeAssets creates a frame for jobs that report they need
            // one, using the page and rectangle set next.
            PlacementInfo pj = new PlacementInfo(placement, null);
            pj.pageElement = pageElement;
            pj.newBoxRectangle = frameBounds;
            pj.actualAssetElementRel = actualChildElementRel;
            pj.targetAssetElementRel = targetChildElementRel;
            pj.deleteContent = true;
            pj.setLocking(layoutApplication.getDefaultLockingForBoxWithPlacement());
            pj.autoAdjustPicture(layoutApplication.getPlacementRuleAuto());
            pj.executeScripts = true;

            placementJobs.add(pj);
        }
    }

    /**
     * Two searches in order: first a master target relation for the same element, with equal
     * offsets to a tenth of a millimetre and the same page position, that already has an actual
     * relation; then the old variant copy's relation with the same sid, used only if its actual
     * and target asset relations have the same version.
     */
    private ChildAssetElementRel findActualElementRelToUseForVariant(AssetRef placedAsset, ChildAssetElementRel targetChildElementRel, AssetElement targetParentElement)
    {
        ChildAssetElementRel useActualChildElementRel = null;
        Collection<ChildAssetElementRel> masterTargetChildElementRels = findSimilarTargetRelationsInMaster(placedAsset, targetChildElementRel);
        for (ChildAssetElementRel elemRel : masterTargetChildElementRels)
        {
            AssetElement masterTargetParentElement = variantInfo.masterAsset.struct().getAssetElementByIndex(AssetRelType.TARGET, elemRel.getParentIdx());
            assert masterTargetParentElement != null;

            if (equals(elemRel.getXoffsmm(), targetChildElementRel.getXoffsmm()) &&
                equals(elemRel.getYoffsmm(), targetChildElementRel.getYoffsmm()) &&
                isSamePageIndex(masterTargetParentElement, targetParentElement))
            {
                // Candidates without an actual relation are passed over and the search continues.
                useActualChildElementRel = elemRel.getActualAssetElementRel();
                if (useActualChildElementRel != null)
                {
                    break;
                }
            }
        }

        if (useActualChildElementRel == null)
        {
            // check if the old variant has a reference placed in the same version => if so, use this relation

            long sid = targetChildElementRel.getSid();
            // The old variant copy is searched by the sid of the current target relation, so the
            // two relations refer to the same planned placement.
            ChildAssetElementRel orgTargetElementRel = variantInfo.orgVariantAssetCopy.getAsset().getFirst(new ChildAssetElementRel().setSid(sid));
            assert orgTargetElementRel != null;
            ChildAssetElementRel orgActualChildElementRel = orgTargetElementRel.getActualAssetElementRel();
            if (orgActualChildElementRel != null)
            {
                ChildAssetRel actualRel = orgActualChildElementRel.getAssetRelEx();
                ChildAssetRel targetRel = orgTargetElementRel.getAssetRelEx();
                // A differing version means the old placement was made for other content, so it is
                // not reused.
                if (actualRel.getVersion() == targetRel.getVersion())
                {
                    useActualChildElementRel = orgActualChildElementRel;
                }
            }
        }

        return useActualChildElementRel;
    }

    /**
     * Two parents match when both their position in the sequence and their hierarchy level agree,
     * which compares pages across the master and the variant.
     */
    private static boolean isSamePageIndex(AssetElement p1, AssetElement p2)
    {
        return p1.struct().getSequenceIndex() == p2.struct().getSequenceIndex() &&
              p1.struct().getHierarchyLevel() == p2.struct().getHierarchyLevel();
    }

    /**
     * Collects master target relations that place either the same element of the placed asset or
     * the corresponding element of that asset's master, so a variant still matches the master
     * placement of its master asset.
     */
    private Collection<ChildAssetElementRel> findSimilarTargetRelationsInMaster(AssetRef placedAsset, ChildAssetElementRel targetChildElementRel)
    {
        AssetElement placedTargetElement = placedAsset.struct().getAssetElementByIndexEx(AssetRelType.TARGET, targetChildElementRel.getChildIdx());

        List<ChildAssetElementRel> result = new ArrayList<ChildAssetElementRel>(2);

        // get master version of placed target element
        AssetRef masterOfPlacedAsset = masterAssetMap.get(placedAsset.getId());
        AssetElement placedMasterTargetElement = null;
        if (masterOfPlacedAsset != null)
        {
            // A parent index of -1 marks the root element; otherwise the master page at the same
            // sequence index is taken, with the master's root as fallback when that page is
            // missing.
            if (placedTargetElement.getParentIdx() != -1)
            {
                int sequenceIndex = placedTargetElement.struct().getSequenceIndex();
                placedMasterTargetElement = masterOfPlacedAsset.struct().getPage(sequenceIndex, AssetRelType.TARGET);

                if (placedMasterTargetElement == null)
                {
                    logger.warning("Placed target element with sequenceIndex=" + sequenceIndex + " of asset " + placedAsset +
                                       " not found in master " + masterOfPlacedAsset + " - using root element instead");
                }
            }

            if (placedMasterTargetElement == null)
            {
                placedMasterTargetElement = masterOfPlacedAsset.struct().getRootAssetElement(AssetRelType.TARGET);
            }
        }

        // look for relations referencing the placed asset element or its master element
        for (ChildAssetElementRel childElemRel : variantInfo.masterAsset.struct().getChildAssetElementRelIter(AssetRelType.TARGET))
        {
            long childId = childElemRel.getChildAsset();
            int childIdx = childElemRel.getChildIdx();

            // Matches by child asset id and element index against the placed element or its master
            // counterpart.
            if ((childId == placedTargetElement.getAssetId()     && childIdx == placedTargetElement.getIdx()   ) ||
                (placedMasterTargetElement != null &&
                 childId == placedMasterTargetElement.getAssetId() && childIdx == placedMasterTargetElement.getIdx())
               )
            {
                result.add(childElemRel);
            }
        }

        return result;
    }

    /**
     * Place a collection into groups of the document.
     * @param collectionAssetRef the asset ref of the collection to place
     * @param targetChildElementRel the asset element rel in the target layer to update
     * @param targetParentElement the parent asset element of targetChildElementRel in the target layer specifying the location, i.e. snippet
     * @throws UserCancelledException
     * @throws Exception
     */
    private void placeCollection(AssetRef collectionAssetRef,
                                 ChildAssetElementRel targetChildElementRel,
                                 AssetElement targetParentElement)
        throws UserCancelledException, Exception
    {
        // Collection placement starts from the box named by the target snippet element's external
        // id; both id and box must exist.
        String targetParentBoxUid = targetParentElement.getIdExtern();
        Check.notEmpty(targetParentBoxUid, "Target element {0} has no external id (box uid) set", targetParentElement);

        LayoutElementBox targetFrame = document.getBoxByUid(targetParentBoxUid);
        Check.notNull(targetFrame, "Box with uid {0} of target element {1} not found in document", targetParentBoxUid, targetParentElement);

        int groupId = targetFrame.getGroupId();
        // Boxes outside any group (group id -1) are not tracked, so such a box is placed each time
        // it is reached.
        if (groupId != -1)
        {
            AssetRef otherCollection = doneGroups.get(groupId);
            if (otherCollection != null)
            {
                // The same collection reached again in its group is skipped silently; a different
                // one is skipped with a warning, so the first collection keeps the group.
                if (otherCollection.getId() != collectionAssetRef.getId())
                {
                    logger.warning("more than one collection is planned in group " + targetFrame.getGroupName() + " (" + groupId + "): " +
                            otherCollection.getDisplayName() + " and " + collectionAssetRef.getDisplayName());
                }

                return;
            }

            doneGroups.put(groupId, collectionAssetRef);
        }

        if (logger.isLoggable(Level.INFO))
        {
            if (groupId != -1)
            {
                logger.info("place collection " + collectionAssetRef.getDisplayName() + " into group " + targetFrame.getGroupName() + " (" + groupId + ") - box " + targetFrame.getUid());
            }
            else
            {
                logger.info("place collection " + collectionAssetRef.getDisplayName() + " into box " + targetFrame.getUid());
            }
        }

        // All boxes of the group form the placement target, minus boxes whose placeholders are
        // planned for another asset.
        List<LayoutElementBox> targetBoxes = document.getBoxesOfSameGroup(targetFrame);
        filterBoxGroup(targetBoxes, collectionAssetRef);

        AssetTransformation transformation = getTransformation(collectionAssetRef, documentAssetRef, targetChildElementRel);
        if (transformation == null)
        {
            // Without a layout group transformation a collection cannot be placed, and the update
            // stops.
            throw new Exception("No layout group transformation found for planned collection " + collectionAssetRef);
        }

        if (!transformation.isForLayoutGroup())
        {
            throw new Exception("Not a layout group transformation: " + transformation);
        }


        AssetPlacement assetPlacement = AssetPlacementUtil.createForTransformation(collectionAssetRef, transformation);
        // Placed right away with the automatic placement rule; the returned infos describe the
        // actual relations that were created.
        List<PlacementInfo> pInfos = layoutApplication.place(assetPlacement, documentAssetRef, document, layoutApplication.getPlacementRuleAuto(), targetBoxes, null);

        // set source sid and "manual placement" in the actual relations
        boolean isManualPlacement = targetChildElementRel.isManualPlacement();
        long sourceSid = targetChildElementRel.getSid();
        for (PlacementInfo pi : pInfos)
        {
            if (pi.actualAssetElementRel != null)
            {
                pi.actualAssetElementRel.setSourceSid(sourceSid);
                // The manual flag is copied only when set; otherwise the value set by the
                // placement stays.
                if (isManualPlacement)
                {
                    pi.actualAssetElementRel.setIsManualPlacement(isManualPlacement);
                }
            }
        }

        // set the version of the target relation at the actual relations
        ChildAssetRel targetRel = targetChildElementRel.getAssetRelEx();
        // All actual relations of the collection take the version of the target asset relation,
        // marking them as up to date with the plan.
        Integer targetVersion = targetRel.getVersionO();

        for (PlacementInfo pi : pInfos)
        {
            if (pi.actualAssetElementRel != null)
            {
                ChildAssetRel actualRel = pi.actualAssetElementRel.getAssetRelEx();
                actualRel.setVersion(targetVersion);
            }
        }
    }

    /** Returns the layout group transformation to use for the given collection and document.
        If the targetChildElementRel contains an URL of a transformation definition, this
        transformation is used, otherwise the first applicable layout group transformation
        definition is used. Returns null if none is found.
     */
    private AssetTransformation getTransformation(AssetRef collectionAssetRef,
                                                  AssetRef documentAssetRef,
                                                  ChildAssetElementRel targetChildElementRel)
    {
        // A transformation URL on the relation wins; otherwise the first definition for the fixed
        // usage key that is applicable to the collection and document is used, and null is
        // returned when none applies.
        String url = targetChildElementRel.getGroupTransformationUrl();

        AssetTransformation transformation;
        if (url == null)
        {
            TransformationDef transformationDef = null;
            for (TransformationDef tr : TransformationDef.getTransformationDefsByUsage("evtator:indesign-layout-group-transformation"))
            {
                if (tr.isApplicable(collectionAssetRef, documentAssetRef))
                {
                    transformationDef = tr;
                    break;
                }
            }

            if (transformationDef == null)
            {
                return null;
            }

            transformation = AssetTransformationUtil.createTransformationImpl(transformationDef, null);
        }
        else
        {
            transformation = AssetTransformationUtil.getTransformationByUrl(url);
        }

        return transformation;
    }

    /**
     * Removes those boxes from the list whose placeholder target element references
     * an asset other than the collection to place.
     * @param targetBoxes the list of boxes to filter
     * @param collectionAssetRef the collection which is to place
     */
    private void filterBoxGroup(List<LayoutElementBox> targetBoxes, AssetRef collectionAssetRef)
    {
        // A box is dropped when its placeholder target element has any element relation to another
        // asset; boxes without a placeholder element, or planned only for this collection, stay.
        // Example: a group of three boxes, one planned for another asset, leaves two targets.
        long collectionId = collectionAssetRef.getId();

        Iterator<LayoutElementBox> iter = targetBoxes.iterator();
        while (iter.hasNext())
        {
            String boxUid = iter.next().getUidEx();

            AssetElement targetElement = targetPlaceholderElementsMap.get(boxUid);
            if (targetElement != null)
            {
                for (ChildAssetElementRel childElementRel : targetElement.struct().getChildAssetElementRelIter())
                {
                    if (childElementRel.getChildAsset() != collectionId)
                    {
                        iter.remove();
                        // One foreign relation is enough, so checking stops at the first.
                        break;
                    }
                }
            }
        }
    }

    private void updatePlacedPIMBoxAssetElement(AssetRef childAssetRef,
                                                ChildAssetElementRel targetChildElementRel,
                                                AssetElement targetParentElement,
                                                AssetElement targetChildElement,
                                                List<PlacementInfo> placementJobs)
    throws LayoutException
    {
        // Only used in the error message below, as a 1-based element number.
        int targetChildSequenceIndex = targetChildElement.struct().getSequenceIndex();

        String targetParentBoxUid = targetParentElement.getIdExtern();
        Check.notEmpty(targetParentBoxUid, "Target element {0} has no external id (box uid) set", targetParentElement);

        LayoutElementBox targetFrame = document.getBoxByUid(targetParentBoxUid);
        Check.notNull(targetFrame, "Box with uid {0} of target element {1} not found in document", targetParentBoxUid, targetParentElement);

        AssetElement actualChildElement = childAssetRef.getAsset().struct().getFirstInChildSequence(AssetRelType.ACTUAL);
        if(actualChildElement == null)
        {
            throw new LayoutException("UpdateGeometry.no-actual-element-found-for-target-element",
                    "asset {0} has no placeable element at the {1}. target element", childAssetRef, 1);
        }

        StorageItem childStorage = LayoutUtil.getAssetStorageForTargetPlacements(layoutApplication, childAssetRef, actualChildElement, layoutApplication.getMimetypeID());
        if (childStorage == null)
        {
            throw new LayoutException("UpdateGeometry.no-storage-found-for-target-element",
                    "asset {0} has no placeable file at the {1}. element (layout mimetype={2})",
                    childAssetRef, targetChildSequenceIndex + 1, layoutApplication.getMimetypeID());
        }

        // If the storage belongs to another element and is not a placed frame asset, the storage's
        // own element is placed.
        if (childStorage.getElementIdx() != actualChildElement.getIdx() && !layoutApplication.isPlacedFrameAsset(childStorage))
        {
            // select actualChildElement which is attached to this storage
            actualChildElement = childStorage.getElementEx();
        }

        // An existing actual relation for this target relation means the box is already filled, so
        // nothing is done.
        boolean isPlacementOK = targetChildElementRel.getActualAssetElementRel() != null;
        if (isPlacementOK == false)
        {
            int childElementIndex = childStorage.getElementIdx();

            logger.info("update placeholder frame '" + targetFrame.getUid() + "', placed asset: " + childAssetRef.getDisplayName() + ", element index: " + childElementIndex);

            // remove the actual element relation attached to this box before a new placement is done
            if (targetFrame.getSlug().isNull() == false)
            {
                // The relation currently tied to the box's slug is cleared first; for the same
                // asset only the element relation goes, for another asset its asset relation goes
                // too.
                ChildAssetElementRel actualChildElementRel = LayoutUtil.getActualChildElementRel(documentAssetRef, targetFrame.getSlug(), 0);
                if (actualChildElementRel != null)
                {
                    if (actualChildElementRel.getChildAsset() == childAssetRef.getId())
                    {
                        // same asset => simply delete the existing asset element rel
                        actualChildElementRel.delete();
                    }
                    else
                    {
                        // different asset => delete it together with its asset relation
                        AssetUtil.deleteWithAssetRel(actualChildElementRel);
                    }
                }
            }

            AssetPlacement placement = AssetPlacementUtil.createAssetPlacement(childAssetRef, actualChildElement, childStorage);
            ChildAssetElementRel actualChildElementRel =
                    LayoutUtil.createChildElementRelForPlacement(documentAssetRef, targetFrame, placement, LayoutUtil.ALLOW_CONTENT_UPDATE);
            actualChildElementRel.setSourceSid(targetChildElementRel.getSid());

            // Unlike page-level jobs, this one names the existing box, so placeAssets creates no
            // frame for it.
            PlacementInfo pj = new PlacementInfo(placement, targetFrame);
            pj.actualAssetElementRel = actualChildElementRel;
            pj.targetAssetElementRel = targetChildElementRel;
            pj.deleteContent = true;
            pj.setLocking(layoutApplication.getDefaultLockingForBoxWithPlacement());
            pj.autoAdjustPicture(layoutApplication.getPlacementRuleAuto());
            pj.executeScripts = true;

            placementJobs.add(pj);
        }
    }

    private void updatePlacedLayoutGroupAssetElement(AssetRef childAssetRef,
                                                     ChildAssetElementRel targetChildElementRel,
                                                     AssetElement targetParentElement,
                                                     AssetElement targetChildElement,
                                                     List<PlacementInfo> placementJobs,
                                                     List<LayoutElement> layoutElementsToRemove)
    throws Exception
    {
        // The optional snippet content asset, read from an element relation feature; it stays null
        // when not planned, which later removes collection content from the snippet.
        Long snippetContentAssetId = null;
        AssetElementRelFeature elementRelFeature = targetChildElementRel.getFeature("evtator:snippet-content-asset");
        if (elementRelFeature != null)
        {
            snippetContentAssetId = elementRelFeature.getValueAssetIdO();
        }

        // determine action for this target layout group snippet
        AssetElement targetPageElement = targetParentElement.struct().getParent();
        // A snippet's target parent must be a page whose actual counterpart exists, because the
        // page uid is taken from the actual element.
        if (targetPageElement == null || "page".equals(targetPageElement.getKind()) == false)
        {
            throw new LayoutException("Parent of snippet element " + targetParentElement + " is no page element: " + targetPageElement);
        }

        AssetElement actualPageElement = targetPageElement.struct().getActualElement();
        if (actualPageElement == null || "page".equals(actualPageElement.getKind()) == false)
        {
            throw new LayoutException("Actual page element corresponding to target page element " + targetPageElement + " was not found: " + actualPageElement);
        }

        String pageUid = actualPageElement.getIdExtern();

        LayoutElement layoutElement = document.getElementByUidEx(pageUid);
        if (layoutElement instanceof LayoutElementPage == false)
        {
            throw new LayoutException("No page with uid " + pageUid + " found in document " + document);
        }

        LayoutElementPage page = (LayoutElementPage)layoutElement;

        // The snippet's offsets default to 0 when missing and are converted from millimetres to
        // points.
        double pageX = Units.mm2point(targetParentElement.getXoffsmm(0.0));
        double pageY = Units.mm2point(targetParentElement.getYoffsmm(0.0));

        final int targetParentElementIndex = targetParentElement.getIdx();
        DataObjectIterable<AssetElement> actualParentElements = documentAssetRef.struct().getAssetElementIter(AssetRelType.ACTUAL)
            .addFilter(new DataObjectIterable.Filter<AssetElement>()
            {
                @Override
                public boolean filter(AssetElement assetElement)
                {
                    // Selects actual elements pointing at this snippet; any such element that is
                    // not a layout group is treated as inconsistent and throws.
                    boolean result = assetElement.getTargetIdx() == targetParentElementIndex;
                    if (result && "layout-group".equals(assetElement.getKind()) == false)
                    {
                        throw new LayoutRTException("Actual element " + assetElement + " pointing to target snippet element " +
                                                       targetParentElement + " is not of kind layout-group");
                    }
                    return result;
                }
            });

        // Existing groups for the snippet are refilled and moved; otherwise a new snippet
        // placement is queued.
        if (actualParentElements.exists())
        {
            // group(s) already exist(s) => update them

            updatePlacedSnippet(actualParentElements, placementJobs, layoutElementsToRemove, snippetContentAssetId, page, pageX, pageY);
        }
        else
        {
            placeNewSnippet(childAssetRef, targetParentElement, targetChildElement, placementJobs, snippetContentAssetId, page, pageX, pageY);
        }
    }

    private void updatePlacedSnippet(DataObjectIterable<AssetElement> actualLayoutGroupElements,
                                     List<PlacementInfo> placementJobs,
                                     List<LayoutElement> layoutElementsToRemove,
                                     Long snippetContentAssetId,
                                     LayoutElementPage page,
                                     double pageX,
                                     double pageY)
    throws Exception
    {
        // Content is handled first because it also returns the boxes of all groups, which the
        // position update then moves together.
        List<LayoutElementBox> snippetBoxes = updateSnippetContentAsset(snippetContentAssetId, actualLayoutGroupElements, placementJobs, layoutElementsToRemove);
        updateSnippetPosition(snippetBoxes, page, pageX, pageY);
    }

    /** Updates the content asset of placed snippets.
     * If no content asset is planned anymore, the placed collection contents are added to the list of elements to remove.
     * If a different content asset is planned, new placement jobs are added for the affected groups.
     * @param snippetContentAssetId the id of the asset placed into the snippet according to
     *                              the target snippet. May be null if no asset should be placed.
     * @param actualLayoutGroupElements the layout group elements of the snippet (specified in the actual layer of the asset)
     * @param placementJobs the list where any new asset placement jobs must be added
     * @param layoutElementsToRemove list where obsolete box contents are added for later removal
     * @return the list of the boxes of all groups of the snippet
     * @throws Exception
     */
    private List<LayoutElementBox> updateSnippetContentAsset(Long snippetContentAssetId,
                                                             DataObjectIterable<AssetElement> actualLayoutGroupElements,
                                                             List<PlacementInfo> placementJobs,
                                                             List<LayoutElement> layoutElementsToRemove)
    throws Exception
    {
        // Boxes of every group of the snippet are returned whatever happens to their content.
        List<LayoutElementBox> snippetBoxes = new ArrayList<LayoutElementBox>();

        List<Integer> groupIdsForContentAssetPlacements = new ArrayList<Integer>();
        for (AssetElement actualLayoutGroupElement : actualLayoutGroupElements)
        {
            int groupId = LayoutSupport.getGroupIdFromExternalIdEx(actualLayoutGroupElement.getIdExtern());
            List<LayoutElementBox> groupBoxes = document.getBoxesByGroupId(groupId);
            snippetBoxes.addAll(groupBoxes);

            // With no planned content asset, collection content is removed from every group box;
            // non-collection relations are kept.
            if (snippetContentAssetId == null)
            {
                // target group snippet has no content anymore => delete content from page
                for (LayoutElementBox box : groupBoxes)
                {
                    for (ChildAssetElementRel elementRel : LayoutUtil.getActualChildElementRelsByBox(documentAssetRef, box, 0))
                    {
                        // delete the content of the frame if the existing placed asset is a collection only
                        if (elementRel.getChildCollectionIdO() == null)
                        {
                            continue;
                        }

                        // The relation is deleted only when the box has content, and each content
                        // element is queued once even if several relations point to it.
                        LayoutElementBoxContent boxContent = box.getContentElement();
                        if (boxContent != null)
                        {
                            AssetUtil.deleteWithAssetRel(elementRel);

                            if (layoutElementsToRemove.contains(boxContent) == false)
                            {
                                layoutElementsToRemove.add(boxContent);
                            }
                        }
                    }
                }
            }
            else // target group snippet has a content asset planned => place it if it differs from the placed one
            {
                // Finds the first collection id placed in the group; a group with no collection
                // gives null and is always queued.
                Long groupChildCollectionId = null;
                for (LayoutElementBox box : groupBoxes)
                {
                    for (ChildAssetElementRel elementRel : LayoutUtil.getActualChildElementRelsByBox(documentAssetRef, box, 0))
                    {
                        groupChildCollectionId = elementRel.getChildCollectionIdO();
                        if (groupChildCollectionId != null)
                        {
                            break;
                        }
                    }

                    if (groupChildCollectionId != null)
                    {
                        break;
                    }
                }

                assert snippetContentAssetId != null;
                // Example: planned content 17 with collection 17 already placed leaves the group
                // alone; 17 against 12 or none queues the group.
                if (snippetContentAssetId.equals(groupChildCollectionId) == false)
                {
                    groupIdsForContentAssetPlacements.add(groupId);
                }
            }
        }

        if (groupIdsForContentAssetPlacements.isEmpty() == false)
        {
            assert snippetContentAssetId != null;
            // Placement jobs for all queued groups are built in one call and run with the other
            // jobs later.
            placementJobs.addAll(new SnippetPlacementHandler(layoutApplication).createSnippetContentAssetPlacementJobs(groupIdsForContentAssetPlacements,
                                                                                                                      snippetContentAssetId, document, documentAssetRef));
        }

        return snippetBoxes;
    }

    /** Move all elements in a spread by an offset defined from the bounding box of the snippet content to
     *  the position specified by the newSnippet* arguments. If the target spread is a different spread,
     *  the items are also moved to the new spread.
     * @param snippetBoxes the list of boxes inside the snippet which are to position
     * @param newSnippetPage the (new) page of the snippet origin
     * @param newSnippetPageX the x position where the origin of the bounding box spanned by all boxes must point to
     * @param newSnippetPageY the y position where the origin of the bounding box spanned by all boxes must point to
     */
    private void updateSnippetPosition(List<LayoutElementBox> snippetBoxes,
                                       LayoutElementPage newSnippetPage,
                                       double newSnippetPageX,
                                       double newSnippetPageY)
    throws Exception
    {
        // determine the old bounding box and distances to the new bounding box
        List<LayoutElementBox> snippetMainBoxes = LayoutAssetElementStructure.getBoxesOfMainSpread(snippetBoxes);
        // Only boxes on the main spread define the snippet's bounding box and are moved.
        BoundingBox snippetBoundingBox = LayoutElement.getBoundingBox(snippetMainBoxes);

        LayoutElementPage snippetPage = snippetBoundingBox.getReferencePage();
        double snippetPageX = snippetBoundingBox.getX();
        double snippetPageY = snippetBoundingBox.getY();

        // Both origins are converted to spread coordinates so boxes can be moved across pages and
        // spreads.
        double snippetSpreadX = snippetPage.toSpreadX(snippetPageX);
        double snippetSpreadY = snippetPage.toSpreadY(snippetPageY);

        LayoutElementSpread newSnippetSpread = newSnippetPage.getSpreadElement();
        double newSnippetSpreadX = newSnippetPage.toSpreadX(newSnippetPageX);
        double newSnippetSpreadY = newSnippetPage.toSpreadY(newSnippetPageY);

        // only update positions if page or position has changed
        if (!snippetPage.getUidEx().equals(newSnippetPage.getUidEx()) ||
                !isEqual(snippetPageX, newSnippetPageX, 0.01) ||
                !isEqual(snippetPageY, newSnippetPageY, 0.01))
        {
            // Each box keeps its offset to the snippet origin. Example: old origin (100, 50), box
            // at (120, 80), new origin (200, 60) gives a box at (220, 90).
            for (LayoutElementBox box : snippetMainBoxes)
            {
                double oldDistBoxToSnippetOriginX = box.getSpreadX() - snippetSpreadX;
                double newBoxSpreadX = newSnippetSpreadX + oldDistBoxToSnippetOriginX;

                double oldDistBoxToSnippetOriginY = box.getSpreadY() - snippetSpreadY;
                double newBoxSpreadY = newSnippetSpreadY + oldDistBoxToSnippetOriginY;

                // Only the box origin is checked against the target spread's width and height; a
                // box whose origin would fall beyond them stops the update.
                if (newBoxSpreadX > newSnippetSpread.getSpreadWidth() || newBoxSpreadY > newSnippetSpread.getSpreadHeight())
                {
                    throw new LayoutException("Snippet cannot be updated: box " + box + " would be moved outside of the spread.");
                }

                PageareaUtil.moveBoxToSpread(box, newSnippetSpread, newBoxSpreadX, newBoxSpreadY);
            }
        }
    }

    /**
     * Tells if the difference of the two numbers is smaller than epsilon.
     */
    private static boolean isEqual(double d1, double d2, double epsilon)
    {
        // Strict comparison: a difference equal to epsilon counts as not equal.
        return Math.abs(d1 - d2) < epsilon;
    }

    /**
     * Place a new snippet into a page
     * @throws Exception
     */
    private void placeNewSnippet(AssetRef childAssetRef,
                                 AssetElement targetParentElement,
                                 AssetElement targetChildElement,
                                 List<PlacementInfo> placementJobs,
                                 Long snippetContentAssetId,
                                 LayoutElementPage layoutPage, double pageX, double pageY)
    throws Exception
    {
        // The actual element is the target element's own actual element, or else the one at the
        // same sequence index in the child's actual sequence; the storage comes from it.
        int targetChildSequenceIndex = targetChildElement.struct().getSequenceIndex();

        AssetElement actualChildElement = targetChildElement.struct().getActualElement();
        if (actualChildElement == null)
        {
            // use the actual element at the sequence index of the target element
            AssetElementStruct childAssetStruct = childAssetRef.struct();
            actualChildElement = childAssetStruct.getFirstInChildSequence(AssetRelType.ACTUAL);
            if (actualChildElement == null)
            {
                throw new LayoutException("UpdateGeometry.no-actual-element-found-for-target-element",
                                             "asset {0} has no placeable element at the {1}. target element", childAssetRef, 1);
            }

            actualChildElement = childAssetStruct.getElementBySequenceIndex(actualChildElement, targetChildSequenceIndex);

            if(actualChildElement == null)
            {
                throw new LayoutException("UpdateGeometry.no-actual-element-found-for-target-element",
                                             "asset {0} has no placeable element at the {1}. target element", childAssetRef, targetChildSequenceIndex+1);
            }
        }

        StorageItem childStorage = LayoutUtil.getAssetStorageForTargetPlacements(layoutApplication, childAssetRef, actualChildElement, layoutApplication.getMimetypeID());
        if(childStorage == null)
        {
            throw new LayoutException("UpdateGeometry.no-storage-found-for-target-element",
                                         "asset {0} has no placeable file at the {1}. element", childAssetRef, targetChildSequenceIndex+1);
        }

        AssetPlacement snippetPlacement = AssetPlacementUtil.createAssetPlacement(childAssetRef, actualChildElement, childStorage);
        // Placed at the snippet's page and point offsets taken from the target snippet element.
        SnippetPlaceTarget snippetPlaceTarget = new SnippetPlaceTarget(layoutPage, pageX, pageY);
        SnippetPlacementJob snippetPlacementJob = new SnippetPlacementJob(snippetPlacement, snippetPlaceTarget);
        // The placement creates a layout group element that gets the snippet's target element
        // index, the value updatePlacedLayoutGroupAssetElement compares with target indexes of
        // actual layout groups.
        snippetPlacementJob.setCreateLayoutGroupElement(true);
        snippetPlacementJob.setTargetElementIndex(targetParentElement.getIdx()); // element index of the target snippet element
        if(snippetContentAssetId != null) {
            snippetPlacementJob.setSnippetContentAssetId(snippetContentAssetId);
        }
        // Added to the shared job list, so it is placed together with the other jobs.
        placementJobs.add(snippetPlacementJob);
    }

    /**
     * Creates placeholder previews for an asset having only dummy storage items if its actual elements
     * are missing, have no storage items or differ in size from the target elements.
     * @param assetRef the asset to check
     * @throws UserCancelledException
     * @throws RMIClientCommandException
     */
    public void checkAssetForPlaceholderPreviews(AssetRef assetRef)
    throws UserCancelledException, RMIClientCommandException
    {
        // nothing to do if the asset has any storage item other than a dummy
        for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class))
        {
            // Any storage with a key other than "dummy" ends the check; an asset with no storage
            // at all is still checked.
            if (!storage.getKey().equals("dummy"))
            {
                return;
            }
        }

        boolean mustCreatePlaceholderPreviews = false;
        // Previews are needed if any target element lacks an actual element, lacks storage, or
        // differs in size by more than the tenth-millimetre rounding.
        for (AssetElement targetElement : assetRef.getAsset().struct().getTargetChildSequenceIter())
        {
            AssetElement actualElement = targetElement.struct().getActualElement();
            if (actualElement == null)
            {
                mustCreatePlaceholderPreviews = true;
                break;
            }

            if (actualElement.struct().getStorageItemIter().exists() == false)
            {
                mustCreatePlaceholderPreviews = true;
                break;
            }

            if (equals(targetElement.getWidthMm(), actualElement.getWidthMm()) == false ||
                equals(targetElement.getHeightMm(), actualElement.getHeightMm()) == false)
            {
                mustCreatePlaceholderPreviews = true;
                break;
            }
        }

        if (mustCreatePlaceholderPreviews)
        {
            logger.info("must create placeholder preview for asset " + assetRef.getAsset());
            // Creates previews through the application's asset manager for just this asset.
            AbstractApplication.getInstance().getAssetManager().createPlaceholderPreviews(action, new AssetRef[] { assetRef });
        }
    }

    /**
     * Equal when both values round to the same tenth. Example: 10.04 and 10.01 both give 100 and
     * match; 10.04 and 10.12 give 100 and 101 and do not. Also used here on point values from
     * boxes.
     */
    private boolean equals(double number1, double number2)
    {
        return Math.round(number1 * 10) == Math.round(number2 * 10);
    }

    /** Update a variant created with AutoClientUpdate from the corresponding master,
        if the content version of the master has changed since the last update.
    */
    public static void updateClientAutoVariant(Action action, LayoutGeometryVariantInfo variantInfo)
    throws UserCancelledException, LayoutException
    {
        // Builds an instance for the variant with force off; the variant document supplies the
        // layout application.
        UpdateGeometryUtil util = new UpdateGeometryUtil(action,
                variantInfo.variantDocument.getLayoutApplication(),
                variantInfo.variantAsset,
                variantInfo.variantDocument,
                variantInfo,
                false);

        try
        {
            util.doUpdateClientAutoVariant();
        }
        catch (Throwable e)
        {
            // On any failure a temp document, if set, is closed without saving; close errors are
            // only logged so the original failure is kept.
            if (util.tempDocument != null)
            {
                try
                {
                    util.layoutApplication.closeDocument(util.tempDocument, false, null);
                }
                catch (Exception ex)
                {
                    logger.log(Level.WARNING, "Can't close document " + util.tempDocument, ex);
                }
            }
            // Layout and cancel exceptions pass through unchanged; everything else is wrapped in a
            // LayoutException.
            if (e instanceof LayoutException)
            {
                throw (LayoutException)e;
            }
            else if (e instanceof UserCancelledException)
            {
                throw (UserCancelledException)e;
            }
            throw new LayoutException(e);
        }
        finally
        {
            // Temp files are deleted on success and failure alike.
            if (!util.tempFiles.isEmpty())
            {
                LayoutApplication.deleteFilesNoEx(util.tempFiles);
            }
        }
    }

    /**
     * Holds what is needed to restore an unlocked text box after the document is replaced: its
     * uid, the exported text file, the text filter and the actual element relation.
     */
    private static final class UnlockedBoxInfo
    {
        public String uid;
        public FileBase tempFile;
        public String textFilter;
        public ChildAssetElementRel childElemRel;
    }

    /**
     * Rebuilds the variant from the master: save what must survive (unlocked texts, a copy of the
     * old document), overwrite the variant's file with the master's and reopen it, copy master
     * layers into the variant asset, replace placed assets by their variants, restore
     * transformations, collections, manual placements, unlocked texts and variant-specific boxes,
     * then align versions and update the parent relation.
     */
    private void doUpdateClientAutoVariant() throws UserCancelledException, Throwable
    {
        final AssetRef originalAssetRef = variantInfo.masterAsset;
        final Asset originalAsset = variantInfo.masterAsset.getAsset();

        final AssetRef variantAssetRef = variantInfo.variantAsset;
        final Asset variantAsset = variantInfo.variantAsset.getAsset();

        final PageBasedDocument oldVariantDocument = variantInfo.variantDocument;

        ParentAssetRel autoVariantParentRel = AssetUtil.getParentRelVariant(variantAsset, AssetRelSubType.VARIANT_CLIENT_AUTO);
        // A client auto variant must have its master relation; if the recorded content version
        // equals the master's, the variant is in sync and nothing is done.
        CheckL.notNull(autoVariantParentRel, "UpdateGeometry.30", "no master found for client-auto-variant {0}", variantAssetRef);
        if (autoVariantParentRel.getParentContentVersion() == originalAssetRef.getAsset().getContentVersion())
        {
            // nothing to do as asset is still in sync with the master version
            return;
        }

        logger.info("update auto-client-variant: master=" + originalAssetRef + ", variant=" + variantAssetRef);

        LayoutMessage.ReportOptions report = new LayoutMessage.ReportOptions();
        report.structureMode = "minimal";
        // A minimal report refreshes the document model before boxes are read from it.
        layoutApplication.reportDocument(oldVariantDocument, report);

        variantSpecificContentEnabled = layoutApplication.isVariantSpecificContentEnabled();
        FileBase tempFile = null;
        if (variantSpecificContentEnabled)
        {
            // A copy of the old variant file is needed to restore variant-specific boxes after the
            // file is overwritten.
            tempFile = saveACopy(oldVariantDocument);
        }

        layoutApplication.executeScriptsOnEvent(document, variantAssetRef, Event.LAYOUT_GEOMETRY_VARIANT_UPDATE_BEFORE, true);

        // load child assets
        final Map<Long,AssetRef> childAssetsOfOriginal = new HashMap<Long,AssetRef>();
        // Child assets of both master and variant are loaded before the document is closed, since
        // later steps look them up by id.
        final Map<Long,AssetRef> childAssetsOfVariant = new HashMap<Long,AssetRef>();
        loadChildAssets(originalAsset, variantAsset, childAssetsOfOriginal, childAssetsOfVariant);

        // save the text content of unlocked boxes before closing the variant document
        List<UnlockedBoxInfo> unlockedBoxesInfo = saveUnlockedBoxes(oldVariantDocument, variantAssetRef);

        // the unlocked boxes need no further processing
        Set<String> unlockedContentBoxes = new HashSet<String>();
        // Unlocked boxes start as done, so the other replacement steps leave their restored text
        // alone.
        for (UnlockedBoxInfo bi : unlockedBoxesInfo) unlockedContentBoxes.add(bi.uid);
        Set<String> doneBoxUids = new HashSet<String>(unlockedContentBoxes);

        // copy master file from server into the variant file and open document again
        FileBase variantDocumentFile = oldVariantDocument.getFileEx();
        // The old document is closed before its file is overwritten with the master file below.
        layoutApplication.closeDocument(oldVariantDocument, false, null);

        logger.info("copy master document file from the server (master " + originalAssetRef + ") --> " + variantDocumentFile);
        // The master's document storage under the "master" key is copied into the variant's local
        // file.
        StorageItem originalStorage = LayoutUtil.getDocumentAssetStorageEx(originalAssetRef, "master", layoutApplication .getMimetypeIDs());
        AbstractAssetApplication.copyFromServerIntoFile(action, originalStorage, variantDocumentFile);

        // Reopens the overwritten file, hidden only in server mode when the application allows it.
        PageBasedDocument newDocument = PageBasedDocument.cast(layoutApplication.openDocument(variantDocumentFile, true, layoutApplication.isServerMode() && layoutApplication.isHiddenDocumentAllowed()).document);
        logger.info("opened master document: " + newDocument);

        // let the restore document refer to the new document
        LayoutDocumentRestore restoreDocument = layoutApplication.getRestoreDocument(oldVariantDocument);
        if (restoreDocument != null)
        {
            // The restore document is pointed at the new document so it keeps working after the
            // swap.
            restoreDocument.setDocument(newDocument);
        }
        else
        {
            logger.warning("no restoreDocument for document " + oldVariantDocument);
        }

        // Ties the reopened master content to the variant asset.
        newDocument.setSlug(variantAssetRef);

        // update asset ID
        List<LayoutElementBox> childFrames = new ArrayList<LayoutElementBox>();
        // Frames carrying the master asset id are moved to the variant asset id.
        newDocument.getSubFrames(childFrames, originalAsset.getId());
        for (LayoutElementBox box : childFrames)
        {
            box.setAssetID(variantAsset.getId());
        }

        layoutApplication.executeDocumentChanges(newDocument);

        // Lets the validator check the newly opened master content against the variant asset.
        layoutApplication.getDocumentValidator().checkMasterDocumentOfLayoutGeometryVariant(newDocument, variantAssetRef);

        Set<String> masterBoxUidSet = new HashSet<String>();
        // Snapshot of every box uid in the master content before variant changes; used to tell
        // master boxes from variant-specific ones.
        for (LayoutElementBox box : newDocument.getAllBoxes())
        {
            masterBoxUidSet.add(box.getUid());
        }

        // Empty group boxes are recorded before placements so collection repositioning can skip
        // them.
        Set<String> emptyBoxes = getUidsOfEmptyLayoutGroupBoxes(newDocument);


        // reset and fill content of the actual layer (copy from master)
        List<AssetElement> oldActualChildElements = variantInfo.orgVariantAssetCopy.struct().getActualChildSequenceIter().toList();
        // Taken from the copy of the old variant, because the live variant's actual layer is
        // replaced next.
        List<ChildAssetElementRel> oldActualChildElementRels = variantInfo.orgVariantAssetCopy.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL).toList();

        // The variant's actual elements are replaced by copies of the master's while keeping the
        // old annotations and descriptions.
        copyElementsToVariant(originalAsset, variantAsset, oldActualChildElements);

        // transfer storage items and connect them with the element
        if (!layoutApplication.isServerMode())
        {
            variantAsset.getAll(StorageItem.class).removeAll();
            StorageItem storage = variantAsset.struct().createStorageItem(originalStorage);
            storage.setLocalFile(variantDocumentFile);
        }

        Iterable<ChildAssetRel> actualChildRelsOfOriginal = copyRelationsToVariant(originalAsset, variantAsset);

        // replace the placed assets of the master by their variants if existent
        Collection<AssetRef> variantChildList = childAssetsOfVariant.values();
        // Jobs for variant replacements are collected here and placed together.
        List<PlacementInfo> placementJobs = new ArrayList<PlacementInfo>();
        for (ChildAssetRel originalChildAssetRel : actualChildRelsOfOriginal)
        {
            AssetRef originalChildAssetRef = childAssetsOfOriginal.get(originalChildAssetRel.getChildAsset());
            assert originalChildAssetRef != null;

            // Looks for a variant of the master's placed child among the variant's own child
            // assets.
            AssetRef variantChildAssetRef = layoutApplication.getAssetManager().getRelatedChildAssetRef(originalChildAssetRef, variantChildList, AssetRelType.VARIANT);
            if (variantChildAssetRef != null)
            {
                logger.info("check placed asset " + originalChildAssetRef.getDisplayName() + " --> found variant " + variantChildAssetRef.getDisplayName());

                // check if the variant is already placed anywhere in master and if so, do not place/replace it
                boolean replace = true;
                // If the variant is already placed in the master, the master's placement is kept
                // and not replaced.
                for (ChildAssetRel otherOriginalChildAssetRel : actualChildRelsOfOriginal)
                {
                    if (otherOriginalChildAssetRel.getChildAsset() == variantChildAssetRef.getId())
                    {
                        replace = false;
                        break;
                    }
                }

                if (replace)
                {
                    logger.info("replace asset " + originalChildAssetRef.getDisplayName() + " by its variant " + variantChildAssetRef.getDisplayName());

                    placeVariantAsset(newDocument, oldVariantDocument, originalAssetRef, originalChildAssetRef, originalChildAssetRel, variantAssetRef, variantChildAssetRef, oldActualChildElementRels, doneBoxUids, unlockedBoxesInfo, placementJobs);
                }
                else
                {
                    logger.info("no replacing of asset " + originalChildAssetRef.getDisplayName()
                            + " by its variant " + variantChildAssetRef.getDisplayName()
                            + " because variant is placed in master layout, too");
                }
            }
            else
            {
                logger.info("check placed asset " + originalChildAssetRef.getDisplayName() + " --> no variant found");
            }
        }

        // a set of those master boxes where variant specific content shall not be restored
        Set<String> nonVariantSpecificContentBoxUids = null;
        if (variantSpecificContentEnabled)
        {
            // Master boxes plus the previous targets of placed layout documents are excluded when
            // variant-specific boxes are restored.
            nonVariantSpecificContentBoxUids = new HashSet<String>(masterBoxUidSet); // all master boxes and the previous targets of placed layout documents
            String layoutMimetype = layoutApplication.getMimetypeID();
            for (PlacementInfo pi : placementJobs)
            {
                if (pi.getSourceAssetStorage() != null && pi.getSourceAssetStorage().getMimetype().equals(layoutMimetype))
                {
                    LayoutElementBox box = pi.previousVariantTarget == null ? null : pi.previousVariantTarget.getBox();
                    if (box != null)
                    {
                        nonVariantSpecificContentBoxUids.add(box.getUidEx());
                    }
                }
            }
        }

        // Placements through a transformation not yet handled are re-run in the new document.
        handleTransformationPlacements(newDocument, variantAssetRef, childAssetsOfOriginal, childAssetsOfVariant, doneBoxUids, placementJobs);


        // place the collected assets
        if (placementJobs.isEmpty())
        {
            // With no jobs the document is reported so the model stays current.
            layoutApplication.reportDocument(newDocument, new LayoutMessage.ReportOptions());
        }
        else
        {
            layoutApplication.placeAssetContents(newDocument, variantAssetRef, placementJobs);
            // Cleared because the same list collects the manual placement jobs next.
            placementJobs.clear();
        }

        // update the position of the collections
        Set<String> skipBoxes = new HashSet<String>(unlockedContentBoxes);
        // Unlocked boxes and empty group boxes are left out of collection repositioning.
        skipBoxes.addAll(emptyBoxes);

        PlacementRule placementRule = layoutApplication.getPlacementRuleAuto();
        String ruleStr = layoutApplication.getPreferencesXml().getAttr("placement-collection-repositioning", null);
        if (ruleStr != null)
        {
            // A preference value overrides the automatic placement rule for repositioning.
            placementRule = PlacementRule.fromString(ruleStr);
        }
        CollectionUtil.repositionCollection(action, variantAssetRef, newDocument, placementRule, skipBoxes, logger);

        // handle manual placements after the collections have been repositioned
        handleManualPlacedChildAssets(newDocument, oldVariantDocument, variantAssetRef, oldActualChildElementRels, childAssetsOfVariant, doneBoxUids, masterBoxUidSet, placementJobs);
        // Manual placements run only after collections are repositioned so that repositioning does
        // not overwrite them.
        if (!placementJobs.isEmpty())
        {
            layoutApplication.placeAssetContents(newDocument, variantAssetRef, placementJobs);
        }

        // restore the transformation content of unlocked boxes
        restoreUnlockedTransformationBoxes(unlockedBoxesInfo, newDocument, variantAssetRef, childAssetsOfVariant);

        if (variantSpecificContentEnabled)
        {
            // Restores variant-specific boxes from the temp copy, then aligns child versions and
            // syncs element relations from the placements.
            restoreVariantSpecificBoxes(newDocument, variantAssetRef, tempFile, nonVariantSpecificContentBoxUids, oldActualChildElementRels);

            fixChildVersionsOfRelations(variantAssetRef);

            layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(newDocument, variantAssetRef);
        }

        // Story link text boxes are locked again except those that were unlocked before the
        // update.
        restoreContentLockOfStoryLinkBoxes(newDocument, unlockedBoxesInfo);

        if (variantSpecificContentEnabled)
        {
            // tag all master boxes afterwards
            for (LayoutElementBox box : newDocument.getAllBoxes())
            {
                if (masterBoxUidSet.contains(box.getUid()))
                {
                    // Master boxes get a key-value flag and the document slug gets a tag, then the
                    // changes are committed.
                    box.setKeyValue(BOXKEY_MASTERBOX, "true");
                }
            }

            newDocument.getSlug().addTag("auto_variant");
            layoutApplication.executeDocumentChanges(newDocument);
        }

        layoutApplication.executeScriptsOnEvent(newDocument, variantAssetRef, Event.LAYOUT_GEOMETRY_VARIANT_UPDATE_DONE, true);

        // Child versions are aligned once more after the done-scripts, which may have changed
        // relations.
        fixChildVersionsOfRelations(variantAssetRef);

        // transfer the properties of deleted actual child relations with child version 0
        // to the current actual child relations of the same child asset with child version 0
        List<ChildAssetRel> deletedRels = new ArrayList<ChildAssetRel>();
        // Includes deleted relations so properties of removed actual relations with child version
        // 0 can be carried over.
        for (ChildAssetRel rel : variantAsset.getAll(ChildAssetRel.class).setFilterDeleted(false))
        {
            if (rel.isDeleted() && rel.getType() == AssetRelType.ACTUAL && rel.getChildCurrversion() == 0)
            {
                deletedRels.add(rel);
            }
        }

        for (ChildAssetRel deletedRel : deletedRels)
        {
            for (ChildAssetRel rel : variantAsset.struct().getChildAssetRelIter(AssetRelType.ACTUAL))
            {
                if (rel.getChildAsset() == deletedRel.getChildAsset() && rel.getChildCurrversion() == 0)
                {
                    // Copies origin ids and update flags onto the first live actual relation of
                    // the same child with version 0.
                    rel.setParentAssetOrg(deletedRel.getParentAssetOrgO());
                    rel.setChildAssetOrg(deletedRel.getChildAssetOrgO());
                    rel.setForceUpdateContent(deletedRel.isForceUpdateContentO());
                    rel.setHasUpdateChildGeometry(deletedRel.isHasUpdateChildGeometryO());
                    rel.setHasUpdateContent(deletedRel.isHasUpdateContentO());
                    break;
                }
            }
        }

        // store the new content version of the master in the variant parent rel and reset the force-content-flag
        autoVariantParentRel.setParentContentVersion(originalAsset.getContentVersion());
        // The master's content version is stored so the next call sees the variant as in sync; the
        // force flag is cleared.
        autoVariantParentRel.setForceUpdateContent(false);

        // The caller receives the new document and the closed old document as the copy.
        variantInfo.orgVariantDocumentCopy = oldVariantDocument;
        variantInfo.variantDocument = newDocument;
    }

    /**
     * With unlocked boxes, every story link text box is locked except those uids and the changes
     * are committed; without, every such box is locked and the commit is left to later calls.
     */
    private void restoreContentLockOfStoryLinkBoxes(PageBasedDocument document, List<UnlockedBoxInfo> unlockedBoxesInfo)
        throws PluginException, UserCancelledException
    {
        if (!unlockedBoxesInfo.isEmpty()) // lock all story link text boxes except the unlocked ones
        {
            Set<String> unlockedUids = new HashSet<String>();
            for (UnlockedBoxInfo boxInfo : unlockedBoxesInfo)
            {
                unlockedUids.add(boxInfo.uid);
            }

            for (LayoutElementBox box : document.getAllAssetBoxes())
            {
                if (box.isTextBox() && box.hasStoryLinkContent())
                {
                    box.setContentLock(!unlockedUids.contains(box.getUid()));
                }
            }

            layoutApplication.executeDocumentChanges(document);
        }
        else // lock all story link text boxes
        {
            for (LayoutElementBox box : document.getAllAssetBoxes())
            {
                if (box.isTextBox() && box.hasStoryLinkContent())
                {
                    box.setContentLock(true);
                }
            }
        }

    }

    /**
     * Group boxes without a placed asset, returned as uids.
     */
    private Set<String> getUidsOfEmptyLayoutGroupBoxes(PageBasedDocument document)
    {
        Set<String> result = new HashSet<String>();
        for (LayoutElementBox box : document.getAllBoxes())
        {
            if (box.getGroupId() != -1 && box.hasPlacedAsset() == false)
            {
                result.add(box.getUid());
            }
        }
        return result;
    }

    /**
     * Saves the document, then copies its file next to it with "_tmp" inserted before the
     * extension under a unique name; the copy is registered as a temp file with the application.
     */
    private FileBase saveACopy(PageBasedDocument document) throws IOException, LayoutException, UserCancelledException
    {
        // save the current document to be able to re-open and compare it
        layoutApplication.saveDocument(document, null, true, false);
        FileBase originalDocumentFile = document.getFile();
        if (originalDocumentFile == null)
        {
            // A document without a file cannot be copied, so the update stops.
            throw new IllegalStateException("document has no file");
        }

        // store a copy to be able to compare the old document to the new one after
        String fileName = originalDocumentFile.getName();
        String extension = FileBase.getFileExtension(fileName);
        fileName = fileName.substring(0, fileName.length()-extension.length());
        FileBase tempFile = FileUtil.getUniqueFile(originalDocumentFile.getParentFile().getChildFile(fileName + "_tmp" + extension), FileUtil.getMaxFilenameLength());
        layoutApplication.addTempFile(tempFile);
        logger.info("make temp copy of document file: " + tempFile);
        FileUtil.copy(originalDocumentFile, tempFile);
        return tempFile;
    }

    /** Sets the child version of all actual relations of a child asset to the highest child version
        of the actual element relations of this child asset.
     */
    private void fixChildVersionsOfRelations(AssetRef variantAssetRef)
    {
        // Finds the highest child version per child asset over all actual element relations and
        // writes it back to them and to the asset relations. Example: child 5 with element
        // relations at 2 and 3 ends with all at 3, and its asset relation at 3.
        Map<Long, Integer> childVersionMap = new HashMap<Long, Integer>();
        for (ChildAssetElementRel childElemRel : variantAssetRef.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL))
        {
            Integer childVersion = childVersionMap.get(childElemRel.getChildAsset());
            if (childVersion == null)
            {
                childVersion = childElemRel.getChildVersionO();
            }
            else
            {
                childVersion = Math.max(childVersion.intValue(), childElemRel.getChildVersion());
            }
            childVersionMap.put(childElemRel.getChildAsset(), childVersion);
        }
        for (ChildAssetElementRel childElemRel : variantAssetRef.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL))
        {
            Integer childVersion = childVersionMap.get(childElemRel.getChildAsset());
            childElemRel.setChildVersion(childVersion);
        }
        for (ChildAssetRel childRel : variantAssetRef.struct().getChildAssetRelIter(AssetRelType.ACTUAL))
        {
            Integer childVersion = childVersionMap.get(childRel.getChildAsset());
            // Asset relations without element relations keep their version.
            if (childVersion != null)
            {
                childRel.setChildVersion(childVersion);
            }
        }
    }

    private List<UnlockedBoxInfo> saveUnlockedBoxes(PageBasedDocument oldVariantDocument, AssetRef variantAssetRef)
    throws LayoutException, UserCancelledException
    {
        // Uses the application's text mimetype to pick the export file extension and the text
        // filter.
        List<UnlockedBoxInfo> result = new ArrayList<UnlockedBoxInfo>();

        String mimetypeName = layoutApplication.getMimetypeText();
        Mimetype mimetype = layoutApplication.getSession().getCachedTablesEx().getEntry(Mimetype.newPk(mimetypeName));
        String extension = mimetype.getExtension();
        String textFilterName = layoutApplication.getTextFilterName(mimetypeName);

        LayoutMessage message = layoutApplication.createMessage();

        int i = 0;
        for (LayoutElementBox box : oldVariantDocument.getAllAssetBoxes())
        {
            // Only unlocked story link text boxes whose actual relation is a transformation are
            // exported; boxes without a relation are skipped with a warning.
            if (box.hasStoryLinkContent() && box.isTextBox() && !box.getContentLock())
            {
                UnlockedBoxInfo boxInfo = new UnlockedBoxInfo();
                boxInfo.uid = box.getUid();

                // get the actual element relation of the box
                boxInfo.childElemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByBox(variantAssetRef, box, 0));
                if (boxInfo.childElemRel == null)
                {
                    logger.warning("Child element relation not found for box: " + box);
                    continue;
                }

                if (AssetTransformationUtil.isTransformation(boxInfo.childElemRel))
                {
                    // Each box is exported to its own temp file with the text filter.
                    FileBase tempFile = layoutApplication.createTempFile("tmp", extension);
                    message.appendCmdExport(box, tempFile, textFilterName);
                    boxInfo.tempFile = tempFile;
                    boxInfo.textFilter = textFilterName;
                    result.add(boxInfo);

                    logger.info("Saving text content of unlocked box " + box + " into temp file " + tempFile);
                    i++;
                    // Exports are sent in batches of ten commands, with the rest sent after the
                    // loop.
                    if (i % 10 == 0)
                    {
                        layoutApplication.executeMessage(message);
                        message.clear();
                    }
                }
            }
        }

        if (message.existsCmds())
        {
            layoutApplication.executeMessage(message);
        }

        return result;
    }

    /** Restore the text contents of unlocked boxes using the backup made before making the new variant document.
     */
    private void restoreUnlockedTransformationBoxes(List<UnlockedBoxInfo> unlockedBoxesInfo, PageBasedDocument newDocument, AssetRef variantAssetRef, Map<Long, AssetRef> childAssetsOfVariant)
    throws PluginException, UserCancelledException
    {
        // Nothing to restore without unlocked boxes.
        if (unlockedBoxesInfo.isEmpty())
        {
            return;
        }

        // Snapshot of the relations before any are deleted in the loop.
        List<ChildAssetElementRel> allChildElementRels = IterableFj.toList(variantAssetRef.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL));
        LayoutMessage message = layoutApplication.createMessage();
        int i = 0;
        for (UnlockedBoxInfo boxInfo : unlockedBoxesInfo)
        {
            long childAssetId = boxInfo.childElemRel.getChildAsset();
            AssetRef childAsset = childAssetsOfVariant.get(childAssetId);

            LayoutElementBox frame = newDocument.getBoxByUid(boxInfo.uid);
            // Boxes missing in the new document, or whose child asset was not loaded, lose their
            // relation and are not restored.
            if (frame == null)
            {
                logger.warning("Unlocked text box " + boxInfo.uid + " no longer exists in the master document");
                boxInfo.childElemRel.delete();
                continue;
            }

            if (childAsset == null)
            {
                logger.warning("Child asset " + childAssetId + " placed in box " + boxInfo.uid + " not found");
                boxInfo.childElemRel.delete();
                continue;
            }

            logger.info("Restoring text content of unlocked box " + frame);

            // Re-imports the saved text without a file link, passing the old relation to the story
            // link handler.
            layoutApplication.importTextWithoutFileLink(frame, boxInfo.tempFile, boxInfo.textFilter, message, new LayoutApplication.StoryLinkUpdateHandler(false, boxInfo.childElemRel));

            // create a new ChildAssetElementRel and delete all previous ChildAssetElementRels belonging to the box
            ChildAssetElementRel newElemRel = boxInfo.childElemRel.cloneAndMakeTransient(true);
            // The clone replaces the relation; every old relation on the box is deleted, with its
            // asset relation when it points to another asset.
            newElemRel.setNewRecursive(true);
            for (ChildAssetElementRel r : allChildElementRels)
            {
                if (boxInfo.uid.equals(r.getIdExtern()))
                {
                    if (r.getChildAsset() != childAssetId)
                    {
                        AssetUtil.deleteWithAssetRel(r);
                    }
                    else
                    {
                        r.delete();
                    }
                }
            }

            // The new relation is persisted and attached, and an actual asset relation to the
            // child is ensured.
            variantAssetRef.getAsset().getPersistenceManager().makePersistent(newElemRel);
            variantAssetRef.getAsset().addChild(newElemRel);
            variantAssetRef.struct().createOrGetChildAssetRel(childAsset.getAsset(), AssetRelType.ACTUAL);

            i++;
            // Imports are sent in batches of ten, like the exports.
            if (i % 10 == 0)
            {
                layoutApplication.executeMessage(message);
                message.clear();
            }
        }

        if (message.existsCmds())
        {
            layoutApplication.executeMessage(message);
        }

        layoutApplication.executeDocumentChanges(newDocument);
    }

    /**
     * One container per spread and layer: its uid, layer, spread, page, bounds and the uids of the
     * boxes it holds.
     */
    private static final class ContainerBoxInfo
    {
        public String uid;
        public String layerUid;
        public LayoutElementSpread spread;
        public LayoutElementPage page;
        public LayoutRectangle bounds;
        public List<String> childBoxUids; // the boxes inside this "container" box
    }

    /** Restores variant specific boxes in the current variant document.
        @param newVariantDocument the current variant document after "updating" the variant from the current master.
        @param variantAssetRef the variant asset
        @param tempFile the file of a backup copy of the old variant document
        @param nonVariantSpecificContentBoxUids a set of those master boxes where variant specific content shall not be restored
        @param oldActualChildElementRels the ChildAssetElementRels of the old variant (where the asset element is in the actual layer)
     */
    private void restoreVariantSpecificBoxes(PageBasedDocument newVariantDocument,
                                             AssetRef variantAssetRef,
                                             FileBase tempFile,
                                             Set<String> nonVariantSpecificContentBoxUids,
                                             List<ChildAssetElementRel> oldActualChildElementRels)
    throws LayoutException, UserCancelledException
    {
        // Opens the temp copy and always closes it forcibly and deletes the temp file afterwards.
        PageBasedDocument oldVariantDocument = (PageBasedDocument)layoutApplication.openDocument(tempFile, true, true).document;
        try
        {
            restoreVariantSpecificBoxes(oldVariantDocument, newVariantDocument, variantAssetRef, nonVariantSpecificContentBoxUids, oldActualChildElementRels);
        }
        finally
        {
            if (oldVariantDocument != null)
            {
                layoutApplication.closeDocumentForce(oldVariantDocument);
            }
            if (tempFile != null)
            {
                tempFile.delete();
            }
        }
    }

    /** Restores variant specific boxes in the current variant document.
        @param oldVariantDocument the old variant document copied before "updating" the variant
        @param newVariantDocument the current variant document after "updating" the variant from the current master
        @param variantAssetRef the variant asset
        @param nonVariantSpecificContentBoxUids a set of those master boxes where variant specific content shall not be restored
        @param oldActualChildElementRels the ChildAssetElementRels of the old variant (where the asset element is in the actual layer)
     */
    private void restoreVariantSpecificBoxes(PageBasedDocument oldVariantDocument,
                                             PageBasedDocument newVariantDocument,
                                             AssetRef variantAssetRef,
                                             Set<String> nonVariantSpecificContentBoxUids,
                                             List<ChildAssetElementRel> oldActualChildElementRels)
    throws LayoutException, UserCancelledException
    {
        // collect the top level variant specific boxes of every spread of the old variant and
        // put them into one container box per spread and layer

        ArrayList<LayoutElementSpread> spreads = new ArrayList<LayoutElementSpread>();
        // Builds one container box per spread and layer holding the old variant-specific boxes,
        // copies the containers into the new document at their top-left corners, then revives the
        // old element relations of copied boxes with the new uids.
        oldVariantDocument.getElementsByType(LayoutElementSpread.TYPE, spreads);

        List<ContainerBoxInfo> containerBoxInfos = new ArrayList<ContainerBoxInfo>();

        for (LayoutElementSpread spread : spreads)
        {
            List<LayoutElementBox> variantBoxesOfSpread = new ArrayList<LayoutElementBox>();

            for (LayoutElementBox box : spread.getBoxes())
            {
                // Skips boxes that are master content, excluded, anchored or already children, so
                // only top-level variant-specific boxes are gathered.
                if (nonVariantSpecificContentBoxUids.contains(box.getUid()) ||
                    box.isMasterBox() ||
                    box.isAnchoredBox() ||
                    box.getParentUid() != null)
                {
                    // master, anchored or child box => skip it
                    continue;
                }

                variantBoxesOfSpread.add(box);
            }

            if (variantBoxesOfSpread.isEmpty())
            {
                // nothing to do => go to next spread
                continue;
            }

            // get all layer uids of the variant specific boxes and create one new container box for every layer
            Set<String> layerUids = new HashSet<String>();
            for (LayoutElementBox box : variantBoxesOfSpread)
            {
                String layerUid = box.getLayerUid();
                if (layerUid == null)
                {
                    // The default layer has no uid and is keyed as an empty string.
                    layerUid = ""; // default layer has no uid
                }

                layerUids.add(layerUid);
            }

            List<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>(variantBoxesOfSpread.size());

            for (String layerUid : layerUids)
            {
                boxes.clear();
                filterBoxesByLayer(variantBoxesOfSpread, layerUid, boxes);
                assert boxes.isEmpty() == false : "No box on layer " + layerUid;

                // The bounding box of a spread's boxes on one layer gives the container's page and
                // bounds.
                BoundingBox bounds = LayoutElement.getBoundingBox(boxes);

                ContainerBoxInfo info = new ContainerBoxInfo();
                info.layerUid = layerUid;
                info.spread = spread;
                info.page = bounds.getReferencePage();
                info.bounds = bounds;
                info.childBoxUids = new ArrayList<String>(boxes.size());
                for (LayoutElementBox box : boxes)
                {
                    info.childBoxUids.add(box.getUid());
                }

                containerBoxInfos.add(info);
            }
        }

        if (containerBoxInfos.isEmpty() == false)
        {
            // create the container boxes
            List<LayoutElementPage> targetPages = new ArrayList<LayoutElementPage>(containerBoxInfos.size());
            List<LayoutRectangle> targetBounds = new ArrayList<LayoutRectangle>(containerBoxInfos.size());
            List<String> targetLayerUids = new ArrayList<String>(containerBoxInfos.size());

            // Null z-orders for every container.
            List<Integer> targetZOrders = Collections.nCopies(containerBoxInfos.size(), null);

            for (ContainerBoxInfo info : containerBoxInfos)
            {
                targetPages.add(info.page);
                targetBounds.add(info.bounds);
                targetLayerUids.add(info.layerUid);
            }

            List<LayoutElementBox> newBoxes = new ArrayList<LayoutElementBox>(containerBoxInfos.size());
            LayoutUtil.createNewBoxes(oldVariantDocument, targetPages, targetBounds, targetLayerUids, targetZOrders, "none", null, newBoxes);

            for (int i=0; i<containerBoxInfos.size(); i++)
            {
                // New boxes are assumed to come back in the order of the container infos.
                containerBoxInfos.get(i).uid = newBoxes.get(i).getUidEx();
            }

            // make sure that the variant specific boxes are children of the container box

            for (ContainerBoxInfo info : containerBoxInfos)
            {
                for (String uid : info.childBoxUids)
                {
                    LayoutElementBox box = oldVariantDocument.getBoxByUidEx(uid);
                    // Boxes that already have a parent keep it; the rest become children of the
                    // container.
                    if (box.getParentUid() == null) // already child? otherwise move it inside the container box
                    {
                        box.setParentUidIfPossible(info.uid);
                    }
                }
            }

            // commit the new boxes and their new parents to the document
            layoutApplication.executeDocumentChanges(oldVariantDocument);


            // create anchor boxes for the container boxes in the new variant document
            List<LayoutElementBox> anchorBoxes = new ArrayList<LayoutElementBox>(containerBoxInfos.size());

            targetPages.clear();
            targetBounds.clear();
            for (ContainerBoxInfo info : containerBoxInfos)
            {
                LayoutElementPage targetPage = (LayoutElementPage)newVariantDocument.getElementByUidEx(info.page.getUidEx());
                targetPages.add(targetPage);
                // 10 by 10 anchors at the container's top-left, on the page with the same uid in
                // the new document.
                targetBounds.add(new LayoutRectangle(info.bounds.x, info.bounds.y, 10, 10)); // use topleft corner as reference point
            }

            LayoutUtil.createNewBoxes(newVariantDocument, targetPages, targetBounds, targetLayerUids, targetZOrders, "none", null, anchorBoxes);

            // copy the variant specific boxes from old to new variant
            LayoutMessage message = layoutApplication.createMessage();
            int n = containerBoxInfos.size();
            for (int i=0; i<n; i++)
            {
                ContainerBoxInfo info = containerBoxInfos.get(i);
                LayoutElementBox anchorBox = anchorBoxes.get(i);
                LayoutElementBox sourceBox = oldVariantDocument.getBoxByUidEx(info.uid);

                // Each container with its children is copied onto its anchor in one message.
                message.appendCmdCopy(sourceBox, anchorBox, false, false);
            }

            layoutApplication.executeMessage(message);

            Map<String,String> uidMap = new HashMap<String,String>();
            // Maps old box uids to the new uids from the copy result.
            for (AXml boxElement : message.getOutputXml().findAllX("//element[@type='box']"))
            {
                String oldUid = boxElement.getAttr("old_uid");
                if (oldUid != null)
                {
                    uidMap.put(oldUid, boxElement.getAttr("uid"));
                }
            }

            for (LayoutElementBox anchorBox : anchorBoxes)
            {
                // Anchors are only reference points and are deleted after the copy.
                anchorBox.delete();
            }

            layoutApplication.executeDocumentChanges(newVariantDocument);

            // collect the sids of the old element relations whose boxes have been copied
            Set<Long> undeleteSidSet = new HashSet<Long>();
            // Relations of copied non-master boxes whose new box exists are revived by sid.
            for (ChildAssetElementRel elemRel : oldActualChildElementRels)
            {
                String boxUid = elemRel.getIdExtern();
                if (boxUid != null)
                {
                    if (nonVariantSpecificContentBoxUids.contains(boxUid) == false)
                    {
                        String newUid = uidMap.get(boxUid);
                        if (newUid != null)
                        {
                            LayoutElementBox box = newVariantDocument.getBoxByUid(newUid);
                            if (box != null)
                            {
                                undeleteSidSet.add(elemRel.getSidO());
                            }
                        }
                    }
                }
            }

            // undelete these element relations, move them to the first page and set the uid of the new box
            if (undeleteSidSet.isEmpty() == false)
            {
                // Revived relations are moved to the first actual page and point to the new box
                // uid; an actual asset relation is created if missing.
                int firstPageIndex = variantAssetRef.struct().getFirstPage(AssetRelType.ACTUAL).getIdx();
                for (ChildAssetElementRel elemRel : variantAssetRef.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL).setFilterDeleted(false))
                {
                    if (elemRel.isDeleted() == true)
                    {
                        if (undeleteSidSet.contains(elemRel.getSidO()))
                        {
                            String newBoxUid = uidMap.get(elemRel.getIdExtern());
                            elemRel.setDeleted(false);
                            elemRel.setTransactional(true);
                            elemRel.setParentIdx(firstPageIndex);
                            elemRel.setIdExtern(newBoxUid);

                            if (variantAssetRef.struct().getChildAssetRel(elemRel.getChildAsset(), 0, AssetRelType.ACTUAL) == null)
                            {
                                AssetRef childAssetRef = AssetFactory.createTempAsset(ApplicationSession.getSession().getDatabaseName(), elemRel.getChildAsset(), elemRel.getChildVersion(), 0);
                                variantAssetRef.struct().createChildAssetRel(childAssetRef.getAsset(), AssetRelType.ACTUAL);
                            }

                            // keep the slug in sync with the element relation
                            LayoutElementBox box = newVariantDocument.getBoxByUid(newBoxUid);
                            // The slug of a placed frame is updated to match its revived relation.
                            if (box != null && box.isPlacedAssetFrame())
                            {
                                box.getSlug().setActualAssetElementRelAttributes(elemRel);
                            }
                        }
                    }
                }

                layoutApplication.executeDocumentChanges(newVariantDocument);
            }
        }
    }

    /**
     * A null layer uid counts as the empty string, matching the keys used for containers.
     */
    private void filterBoxesByLayer(List<LayoutElementBox> boxes, String layerUid, Collection<LayoutElementBox> result)
    {
        for (LayoutElementBox box : boxes)
        {
            String uid = box.getLayerUid();
            if (uid == null)
            {
                uid = ""; // default layer
            }

            if (uid.equals(layerUid))
            {
                result.add(box);
            }
        }
    }

    /** "manual relations" should be kept (instead of using the relations to the page location as the master denotes) */
    private void handleManualPlacedChildAssets(PageBasedDocument newDocument,
                                               PageBasedDocument oldDocument,
                                               AssetRef variantAssetRef,
                                               Collection<ChildAssetElementRel> oldVariantChildElementRels,
                                               Map<Long,AssetRef> childAssetsOfVariant,
                                               Set<String> doneBoxUids,
                                               Set<String> masterBoxUidSet,
                                               Collection<PlacementInfo> placementJobs)
    throws UserCancelledException, LayoutException
    {
        // Only runs when the application setting is on; otherwise master placements win.
        if (!layoutApplication.isUseManualPlacementsForAutoClientVariantUpdate())
        {
            return;
        }

        List<ChildAssetElementRel> childElementRels = variantAssetRef.getAsset().struct().getChildAssetElementRelIter(AssetRelType.ACTUAL).toList();

        // Keeps manual placements of the old variant that sit in master boxes still present and
        // not yet done.
        for (ChildAssetElementRel oldChildElementRel : oldVariantChildElementRels)
        {
            if (oldChildElementRel.isManualPlacement() == false)
            {
                continue;
            }

            String oldBoxUid = oldChildElementRel.getIdExtern();
            if (oldBoxUid == null)
            {
                continue;
            }

            if (!masterBoxUidSet.contains(oldBoxUid))
            {
                continue; // not a master box
            }

            if (doneBoxUids.contains(oldBoxUid))
            {
                continue; // already examined
            }

            LayoutElementBox newFrame = newDocument.getBoxByUid(oldBoxUid);
            if (newFrame == null)
            {
                continue; // the box doesn't exist in the new document
            }

            LayoutElementBox oldFrame = oldDocument.getBoxByUid(oldBoxUid);
            doneBoxUids.add(oldBoxUid);

            AssetRef childAssetRef = childAssetsOfVariant.get(oldChildElementRel.getChildAsset());
            assert childAssetRef != null : "placed child asset with id " + oldChildElementRel.getChildAsset() + " not found";

            // The storage is checked and may be reselected if the old one is gone.
            AssetElement childElement = childAssetRef.getAsset().struct().getAssetElementByIndexEx(AssetRelType.ACTUAL, oldChildElementRel.getChildIdx());

            // check if the storage item is still available
            ChildStorage cs = getChildAssetStorage(childAssetRef, childElement, oldChildElementRel);
            childElement = cs.assetElement;

            // remove the element relation currently attached to the box
            for (ChildAssetElementRel elemRel : childElementRels)
            {
                // The relation copied from the master onto this box is removed with its asset
                // relation.
                if (elemRel.isDeleted() == false && oldBoxUid.equals(elemRel.getIdExtern()))
                {
                    assert elemRel.isNew();
                    AssetUtil.deleteWithAssetRel(elemRel);
                    break;
                }
            }

            ChildAssetRel oldChildRel = oldChildElementRel.getAssetRelEx();
            ChildAssetRel childRel = variantAssetRef.getAsset().struct().getChildAssetRel(childAssetRef.getAsset(), AssetRelType.ACTUAL);
            // Reuses an actual asset relation for the child or creates one from the old relation.
            if (childRel == null)
            {
                childRel = variantAssetRef.getAsset().struct().getChildAssetRel(oldChildRel.getChildAsset(), oldChildRel.getChildCurrversion(), oldChildRel.getSubtype());
                if (childRel == null)
                {
                    // create new asset rel in the actual layer of the variant
                    childRel = variantAssetRef.getAsset().struct().createNewChildFromTemplate(oldChildRel);
                }
            }

            ChildAssetElementRel childElementRel = variantAssetRef.getAsset().struct().createNewChildFromTemplate(oldChildElementRel);
            childElementRel.setIsManualPlacement(true);

            // A changed storage updates the child index and storage attributes; otherwise only the
            // placed attributes flag is set.
            if (cs.storageHasChanged)
            {
                childElementRel.setChildIdx(cs.assetElement.getIdx());
                childElementRel.setStorageAttributes(cs.storage, newFrame.canPlaceAttributes());
            }
            else
            {
                childElementRel.setHasPlacedAttributes(newFrame.canPlaceAttributes());
            }

            logger.info("found manual placement for child asset " + childAssetRef.getDisplayName() + ", element index=" + childElement.getIdx() + ", target box=" + oldBoxUid);
            placeVariantChildAsset(newDocument, childAssetRef, cs.storage, newFrame, oldFrame, childElementRel, placementJobs);
        }
    }

    /** Re-apply transformations on changed variant document. */
    private void handleTransformationPlacements(PageBasedDocument newDocument,
                                                AssetRef variantAssetRef,
                                                Map<Long,AssetRef> childAssetsOfOriginal,
                                                Map<Long,AssetRef> childAssetsOfVariant,
                                                Set<String> doneBoxUids,
                                                List<PlacementInfo> placementJobs)
    {
        // Transformation relations on boxes not yet done are re-run; the child is looked up in
        // master then variant children.
        for (ChildAssetElementRel childElemRel : variantAssetRef.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL))
        {
            String boxUid = childElemRel.getIdExtern();
            if (boxUid != null && !doneBoxUids.contains(boxUid) && AssetTransformationUtil.isTransformation(childElemRel))
            {
                LayoutElementBox targetBox = newDocument.getBoxByUid(boxUid);
                if (targetBox == null)
                {
                    continue;
                }

                AssetRef childAssetRef = childAssetsOfOriginal.get(childElemRel.getChildAsset());
                if (childAssetRef == null)
                {
                    childAssetRef = childAssetsOfVariant.get(childElemRel.getChildAsset());
                }
                assert childAssetRef != null : "placed child asset with id " + childElemRel.getChildAsset() + " not found";

                logger.info("Re-executing transformation for child asset " + childAssetRef.getDisplayName() + ", target box=" + boxUid);
                placeVariantChildAsset(newDocument, childAssetRef, null, targetBox, null, childElemRel, placementJobs);
            }
        }
    }

    private Iterable<ChildAssetRel> copyRelationsToVariant(final Asset originalAsset, final Asset variantAsset)
    {
        // replace the actual relations of the variant by copies of the actual relations of the master

        variantAsset.struct().getChildAssetRelIter(AssetRelType.ACTUAL).removeAll();
        // Actual asset and element relations are cleared, then refilled from the master.
        variantAsset.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL).removeAll();

        // copy child asset relations of original to variant

        List<ChildAssetRel> actualChildRelsOfOriginal = originalAsset.struct().getChildAssetRelIter(AssetRelType.ACTUAL).toList();

        for (ChildAssetRel childRel : actualChildRelsOfOriginal)
        {
            ChildAssetRel variantChildRel = variantAsset.struct().getChildAssetRel(childRel.getChildAsset(), childRel.getChildCurrversion(), childRel.getSubtype());
            if (variantChildRel == null)
            {
                variantChildRel = variantAsset.struct().createNewChildFromTemplate(childRel);
            }

            // Origin ids are reset to -1 on every copied relation.
            variantChildRel.setParentAssetOrg(-1L);
            variantChildRel.setChildAssetOrg(-1L);
        }

        // copy child asset element relations of original to variant

        for (ChildAssetElementRel childElementRel : originalAsset.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL))
        {
            ChildAssetElementRel variantChildElementRel = variantAsset.struct().createNewChildFromTemplate(childElementRel);
            // Copied element relations start as non-manual.
            variantChildElementRel.setIsManualPlacement(false);
        }

        // restore "sourceSid" references
        Map<Integer,Integer> originalPageIndexMap = new HashMap<Integer,Integer>();
        Map<Integer,Integer> variantPageIndexMap  = new HashMap<Integer,Integer>();

        // map the element index of the target pages to their sequence index
        for (AssetElement pageElement : originalAsset.struct().getPagesIter(AssetRelType.TARGET))
        {
            // Target pages keyed by element index to sequence index, for comparing positions
            // across master and variant.
            originalPageIndexMap.put(pageElement.getIdxO(), Integer.valueOf(pageElement.struct().getSequenceIndex()));
        }

        for (AssetElement pageElement : variantAsset.struct().getPagesIter(AssetRelType.TARGET))
        {
            variantPageIndexMap.put(pageElement.getIdxO(), Integer.valueOf(pageElement.struct().getSequenceIndex()));
        }

        // set the source sid to the variant's target relation on the same page referencing the same child element
        for (ChildAssetElementRel variantActualElementRel : variantAsset.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL))
        {
            // Relations without a source sid are not relinked.
            final long sourceSid = variantActualElementRel.getSourceSid();
            if (sourceSid == -1) // not set => not relevant for variant updates
            {
                continue;
            }

            ChildAssetElementRel originalTargetElementRel = originalAsset.struct().getChildAssetElementRelIter().addFilter(new DataObjectIterable.Filter<ChildAssetElementRel>()
                                                                                                                {
                                                                                                                    @Override
                                                                                                                    public boolean filter(ChildAssetElementRel rel)
                                                                                                                    {
                                                                                                                        return rel.getSid() == sourceSid;
                                                                                                                    }
                                                                                                                }).first();
            if (originalTargetElementRel != null)
            {
                // The variant's target relation on the same page for the same child element
                // becomes the new source, only if exactly one matches.
                final Integer page1 = originalPageIndexMap.get(originalTargetElementRel.getParentIdxO());

                DataObjectIterable<ChildAssetElementRel> variantTargetElementRels = variantAsset.struct()
                        .getChildAssetElementRelIter(AssetRelType.TARGET)
                        .addFilter(new DataObjectIterable.Filter<ChildAssetElementRel>()
                                   {
                                        @Override
                                        public boolean filter(ChildAssetElementRel rel)
                                        {
                                            Integer page2 = variantPageIndexMap.get(rel.getParentIdxO());
                                            return page1 != null && page2 != null && page2.equals(page1) &&
                                                   rel.getChildAsset()  == originalTargetElementRel.getChildAsset() &&
                                                   rel.getChildIdx()    == originalTargetElementRel.getChildIdx();
                                        }
                                   });
                if (variantTargetElementRels.count() == 1)
                {
                    // a unique relation found => set sourceSid
                    variantActualElementRel.setSourceSid(variantTargetElementRels.first().getSid());
                }
            }
        }

        // Returns the master's actual relations, used to find placed children to replace.
        return actualChildRelsOfOriginal;
    }

    private void copyElementsToVariant(Asset originalAsset, Asset variantAsset, List<AssetElement> oldActualChildElements)
    {
        // Actual elements are replaced by copies of the master's; the struct cache is invalidated
        // before reading them.
        variantAsset.struct().getAssetElementIter(AssetRelType.ACTUAL).removeAll();

        // copy the actual elements of the master
        for (AssetElement element : originalAsset.struct().getAssetElementIter(AssetRelType.ACTUAL))
        {
            variantAsset.struct().createNewChildFromTemplate(element);
        }

        variantAsset.invalidateElementStructCache();

        // Marks first pages on the new elements.
        AssetUtil.markFirstPages(variantAsset);

        // restore annotation, description and target references
        List<AssetElement> actualPageElementsOfVariant = variantAsset.struct().getActualChildSequenceIter().toList();
        List<AssetElement> targetPageElementsOfVariant = variantAsset.struct().getTargetChildSequenceIter().toList();

        for (int i=0; i<actualPageElementsOfVariant.size(); i++)
        {
            // link the actual element to the target element at the same position
            AssetElement childActualElement = actualPageElementsOfVariant.get(i);
            // Each actual page is linked to the target page at the same position when it exists
            // and has a parent.
            if (targetPageElementsOfVariant.size() > i && childActualElement.struct().getParent() != null)
            {
                childActualElement.setTargetIdx(targetPageElementsOfVariant.get(i).getIdx());
            }
            else
            {
                childActualElement.removeTargetIndex();
            }

            // Annotation and description come from the old variant page at the same position, or
            // are cleared.
            if (oldActualChildElements.size() > i) // take annotation and description of the old variant
            {
                childActualElement.setAnnotation(oldActualChildElements.get(i).getAnnotation());
                childActualElement.setDescription(oldActualChildElements.get(i).getDescription());
            }
            else
            {
                childActualElement.setAnnotation(null);
                childActualElement.setDescription(null);
            }
        }
    }

    private void loadChildAssets(Asset originalAsset, Asset variantAsset, Map<Long,AssetRef> childAssetsOfOriginal, Map<Long,AssetRef> childAssetsOfVariant)
    throws UserCancelledException, Exception
    {
        // load all assets actually placed in master and variant

        Set<AssetCacheKey> loadKeys = new HashSet<AssetCacheKey>(64);

        List<AssetCacheKey> childKeysOfVariant = new ArrayList<AssetCacheKey>(50);
        for (ChildAssetRel actualChildRel : variantAsset.struct().getChildAssetRelIter(AssetRelType.ACTUAL))
        {
            AssetCacheKey key;
            // With content update enabled the variant's children load at current version;
            // otherwise at their placed version.
            if (layoutApplication.isContentUpdateAtAutoVariantUpdateEnabled() == true)
            {
                // current version of the child asset
                key = new AssetCacheKey(actualChildRel.getChildAsset(), 0, 0);
            }
            else
            {
                // placed version of the child asset
                key = new AssetCacheKey(actualChildRel.getChildAsset(), actualChildRel.getChildVersion(), -1);
            }

            childKeysOfVariant.add(key);
            loadKeys.add(key);
        }

        List<AssetCacheKey> childKeysOfOriginal = new ArrayList<AssetCacheKey>(50);
        for (ChildAssetRel actualChildRel : originalAsset.struct().getChildAssetRelIter(AssetRelType.ACTUAL))
        {
            // Master children always load at current version.
            AssetCacheKey key = new AssetCacheKey(actualChildRel.getChildAsset(), 0, 0); // always current version of child asset
            childKeysOfOriginal.add(key);
            loadKeys.add(key);
        }

        // All children load in one batch; a missing one throws an access-denied error.
        AssetRef[] childAssetRefs = LoadAssetsAction.loadAssetsByKeys(action, loadKeys);

        // get assets of original asset
        for (AssetCacheKey key : childKeysOfOriginal)
        {
            AssetRef childAssetRef = AssetUtil.findByCacheKey(childAssetRefs, key);
            if (childAssetRef == null)
            {
                String message = layoutApplication.appSession.getLocalizedString("update-geometry-access-denied", key);
                throw new LayoutRTException("UpdateGeometry.10", message);
            }

            childAssetsOfOriginal.put(key.id, childAssetRef);
        }

        // get assets of variant asset
        for (AssetCacheKey key : childKeysOfVariant)
        {
            AssetRef childAssetRef = AssetUtil.findByCacheKey(childAssetRefs, key);
            if (childAssetRef == null)
            {
                String message = layoutApplication.appSession.getLocalizedString("update-geometry-access-denied", key);
                throw new LayoutRTException("UpdateGeometry.10", message);
            }

            childAssetsOfVariant.put(key.id, childAssetRef);
        }
    }

    private void placeVariantAsset(PageBasedDocument newDocument,
                                   PageBasedDocument oldDocument,
                                   AssetRef originalAssetRef,
                                   AssetRef originalChildAssetRef,
                                   ChildAssetRel originalChildAssetRel,
                                   AssetRef variantAssetRef,
                                   AssetRef variantChildAssetRef,
                                   Collection<ChildAssetElementRel> oldVariantChildElementRels,
                                   Set<String> doneBoxUids,
                                   List<UnlockedBoxInfo> unlockedBoxesInfos,
                                   Collection<PlacementInfo> placementJobs)
    throws UserCancelledException, LayoutException
    {
        final Asset variantAsset = variantAssetRef.getAsset();
        final Asset originalAsset = originalAssetRef.getAsset();

        // The actual relation to the master child is redirected to the variant child with its
        // content version.
        ChildAssetRel childAssetRel = variantAsset.struct().getChildAssetRelEx(originalChildAssetRel.getChildAsset(), 0, AssetRelType.ACTUAL);
        childAssetRel.setChildAsset(variantChildAssetRef.getAsset().getId());
        childAssetRel.setChildVersion(variantChildAssetRef.getAsset().getContentVersion());
        childAssetRel.setForceUpdateContent(false);

        DataObjectIterable<ChildAssetElementRel> originalChildAssetElementRels = originalAsset.struct().
                getChildAssetElementRelIter(originalChildAssetRef.getAsset().getId(), 0, AssetRelType.ACTUAL);

        boolean hasPlacedAttributes = false;

        // Each master element relation for that child is matched to the copied variant relation.
        for (ChildAssetElementRel originalChildAssetElementRel : originalChildAssetElementRels)
        {
            ChildAssetElementRel variantChildElementRel = AssetUtil.getChildAssetElementRel(variantAsset,
                                                                                originalChildAssetElementRel.getParentIdx(),
                                                                                originalChildAssetElementRel.getChildAsset(),
                                                                                0,
                                                                                originalChildAssetElementRel.getChildIdx(),
                                                                                originalChildAssetElementRel.getType(),
                                                                                originalChildAssetElementRel.getRelIdx());
            assert variantChildElementRel != null;

            String uid = originalChildAssetElementRel.getIdExtern();
            // For a done box, the relation is only redirected, unless the box is unlocked with
            // another asset, whose relation then becomes this one.
            if (doneBoxUids.contains(uid))
            {
                UnlockedBoxInfo unlockedBoxWithDifferentAsset = null;
                for (UnlockedBoxInfo unlockedBoxInfo : unlockedBoxesInfos)
                {
                    if (!unlockedBoxInfo.uid.equals(uid))
                    {
                        continue;
                    }

                    if (unlockedBoxInfo.childElemRel.getChildAsset() != variantChildAssetRef.getId())
                    {
                        unlockedBoxWithDifferentAsset = unlockedBoxInfo;
                    }

                    break;
                }

                if (unlockedBoxWithDifferentAsset == null)
                {
                    // already processed an element for this box
                    variantChildElementRel.setChildAsset(variantChildAssetRef.getId());
                    variantChildElementRel.setChildVersion(variantChildAssetRef.getAsset().getContentVersion());

                    continue;
                }

                unlockedBoxWithDifferentAsset.childElemRel = variantChildElementRel;
            }

            AssetElement variantChildElement = variantChildAssetRef.getAsset().struct().getAssetElementByIndex(AssetRelType.ACTUAL, originalChildAssetElementRel.getChildIdx());
            // Variant children without an element at that index have the relation deleted.
            if (variantChildElement == null)
            {
                // the variant child asset has no element with this index
                logger.info("Ignore child asset element rel of master: master=" + originalChildAssetRef.getDisplayName() + ", variant=" +
                                     variantChildAssetRef.getDisplayName() + ", element index=" + originalChildAssetElementRel.getChildIdx());
                variantChildElementRel.delete();
                continue;
            }

            handlePlacedVariantChild(newDocument,
                                     oldDocument,
                                     originalChildAssetRef,
                                     variantAssetRef,
                                     variantChildAssetRef,
                                     originalChildAssetElementRel,
                                     variantChildElementRel,
                                     oldVariantChildElementRels,
                                     placementJobs);

            String boxUid = variantChildElementRel.getIdExtern();
            Check.notNull(boxUid, "External ID not set for elementRel {0}", variantChildElementRel);

            // Boxes handled are marked done.
            doneBoxUids.add(boxUid);

            if (LayoutUtil.hasPlacedAttributes(variantChildElementRel))
            {
                hasPlacedAttributes = true;
            }
        }

        // set the highest placed version at all relations to the variant child asset
        int placedVersion = hasPlacedAttributes ? variantChildAssetRef.getVersion() : variantChildAssetRef.getAsset().getContentVersion();
        // All relations to the variant child get the highest version, starting from its version or
        // content version.
        for (ChildAssetElementRel elemRel : variantAssetRef.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL))
        {
            if (elemRel.getChildAsset() == variantChildAssetRef.getId())
            {
                placedVersion = Math.max(placedVersion, elemRel.getChildVersion());
            }
        }

        for (ChildAssetElementRel elemRel : variantAssetRef.struct().getChildAssetElementRelIter(AssetRelType.ACTUAL))
        {
            if (elemRel.getChildAsset() == variantChildAssetRef.getId())
            {
                elemRel.setChildVersion(placedVersion);
            }
        }
        childAssetRel.setChildVersion(placedVersion);
    }

    private void handlePlacedVariantChild(PageBasedDocument newDocument,
                                          PageBasedDocument oldDocument,
                                          AssetRef originalChildAssetRef,
                                          AssetRef variantAssetRef,
                                          AssetRef variantChildAssetRef,
                                          ChildAssetElementRel originalChildElementRel,
                                          ChildAssetElementRel variantChildElementRel,
                                          Collection<ChildAssetElementRel> oldVariantChildElementRels,
                                          Collection<PlacementInfo> placementJobs)
               throws UserCancelledException, LayoutException
    {
        // Redirects the relation, finds the old frame by uid or first match, checks storage and
        // queues placement.
        variantChildElementRel.setChildAsset(variantChildAssetRef.getAsset().getId());
        variantChildElementRel.setChildVersion(variantChildAssetRef.getAsset().getContentVersion());

        AssetElement variantChildElement = variantChildAssetRef.getAsset().struct().getAssetElementByIndexEx(AssetRelType.ACTUAL, originalChildElementRel.getChildIdx());

        // find the frame of the variant child element in the old variant document

        String originalFrameUid = originalChildElementRel.getIdExtern();
        Check.notNull(originalFrameUid, "External ID not set for elementRel {0}", originalChildElementRel);

        ChildAssetElementRel oldVariantChildElementRel = null;
        for (ChildAssetElementRel elemRel : oldVariantChildElementRels)
        {
            // Relations for another child or element are skipped; one on the same frame wins.
            if (elemRel.getChildAsset() != variantChildAssetRef.getId() || elemRel.getChildIdx() != variantChildElement.getIdx())
            {
                continue;
            }

            if (originalFrameUid.equals(elemRel.getIdExtern()))
            {
                oldVariantChildElementRel = elemRel;
                break;
            }

            if (oldVariantChildElementRel == null)
            {
                oldVariantChildElementRel = elemRel; // use the first match unless one with the same frame uid is found
            }
        }

        LayoutElementBox oldFrame = null;
        if (oldVariantChildElementRel != null)
        {
            oldFrame = oldDocument.getBoxByUid(oldVariantChildElementRel.getIdExtern());
        }

        String targetFrameUid = originalChildElementRel.getIdExtern();
        LayoutElementBox newTargetFrame = newDocument.getBoxByUidEx(targetFrameUid);

        ChildStorage cs = getChildAssetStorage(variantChildAssetRef, variantChildElement, originalChildElementRel);
        variantChildElement = cs.assetElement;
        StorageItem variantChildStorage = cs.storage;

        // Like manual placements: storage change updates index and attributes.
        if (cs.storageHasChanged)
        {
            variantChildElementRel.setChildIdx(variantChildElement.getIdx());
            variantChildElementRel.setStorageAttributes(variantChildStorage, newTargetFrame.canPlaceAttributes());
        }
        else
        {
            variantChildElementRel.setHasPlacedAttributes(newTargetFrame.canPlaceAttributes());
        }

        logger.info("replace variant child asset: master=" + originalChildAssetRef.getDisplayName() + ", variant=" +
                             variantChildAssetRef.getDisplayName() + ", element index=" + variantChildElement.getIdx()
                             + ", target box=" + targetFrameUid);

        placeVariantChildAsset(newDocument, variantChildAssetRef, variantChildStorage, newTargetFrame, oldFrame, variantChildElementRel, placementJobs);
    }

    /**
     * Storage result; storage is null for attribute-only relations.
     */
    private static final class ChildStorage
    {
        public StorageItem storage;
        public AssetElement assetElement;
        public boolean storageHasChanged;
    }

    private ChildStorage getChildAssetStorage(AssetRef assetRef, AssetElement assetElement, ChildAssetElementRel childElementRel)
    throws UserCancelledException, LayoutException
    {
        // Attribute-only relations need no storage.
        if (childElementRel.isPlacedAttributesOnly())
        {
            ChildStorage result = new ChildStorage();
            result.assetElement = assetElement;
            return result;
        }

        String mimetypeID = childElementRel.getChildStorageMimetype();

        // layout documents have their storage at the root element
        AssetElement storageElement = assetElement;
        // Layout documents keep their storage at the root element.
        if (mimetypeID.equals(layoutApplication.getMimetypeID()))
        {
            storageElement = assetElement.struct().getRoot();
        }

        StorageItem childStorage = storageElement.struct().getStorageItem(childElementRel.getChildStorageKey(), mimetypeID);

        boolean storageHasChanged = childStorage == null;

        // Missing storage lets the user or server pick another; none aborts.
        if (childStorage == null)
        {
            // changed placed storage => let the storage be selected
            ApplicationSession appSession = layoutApplication.getSession();
            String title = appSession.getLocalizedString("layout-application-select-changed-placed-storage-title", assetRef.getDisplayName());
            String caption = appSession.getLocalizedString("layout-application-select-changed-placed-storage-message", assetRef.getDisplayName());
            AssetPlacement assetPlacement = LayoutUtil.selectAssetPlacement(action, layoutApplication, assetRef, null, assetElement, !layoutApplication.isServerMode(), title, caption);
            if(assetPlacement == null)
            {
                throw new LayoutException("Layout.no-elements-for-placement-found",
                        "Asset {0} has no placeable storage items attached", assetRef);
            }
            assetElement = assetPlacement.getAssetElement();
            childStorage = assetPlacement.getStorage();
        }

        ChildStorage result = new ChildStorage();
        result.storage = childStorage;
        result.assetElement = assetElement;
        result.storageHasChanged = storageHasChanged;
        return result;
    }

    private void placeVariantChildAsset(PageBasedDocument document,
                                        AssetRef childAssetRef,
                                        StorageItem storage,
                                        LayoutElementBox newFrame,
                                        LayoutElementBox oldFrame,
                                        ChildAssetElementRel actualElementRel,
                                        Collection<PlacementInfo> placementJobs)
    {
        // Picture attributes are restored when old and new picture frames match in rounded size;
        // otherwise picture frames are centered proportionally.
        boolean restoreOldPictureAttributes = false;
        boolean adjustPicturePlacement = false;
        if (storage != null)
        {
            if (newFrame.isPictureBox() && oldFrame != null && equals(oldFrame.getWidth(), newFrame.getWidth()) && equals(oldFrame.getHeight(), newFrame.getHeight()))
            {
                restoreOldPictureAttributes = true;
            }

            adjustPicturePlacement = ! restoreOldPictureAttributes && newFrame.isPictureBox();
        }

        AssetTransformation transformation = AssetTransformationUtil.getTransformationByElementRel(actualElementRel);
        AssetPlacement placement;
        // Transformation wins over storage; without either only attributes are placed.
        if (transformation != null)
        {
            logger.info("import content of child asset " + childAssetRef.getDisplayName() + ", box=" + newFrame.getUid() + ", transformation=" + transformation);

            placement = AssetPlacementUtil.createForTransformation(childAssetRef, transformation);
        }
        else if (storage != null)
        {
            logger.info("import content of child asset " + childAssetRef.getDisplayName() + ", box=" + newFrame.getUid() + ", storageSid=" + storage.getSid() + ", " +
                                 "storageKey=" + storage.getKey() + ", mimetype=" + storage.getMimetype());

            placement = AssetPlacementUtil.createAssetPlacement(childAssetRef, storage.getElementEx(), storage);
        }
        else
        {
            logger.info("place attributes of child asset " + childAssetRef.getDisplayName() + ", box=" + newFrame.getUid());
            placement = AssetPlacementUtil.createForAttributesOnly(childAssetRef);
        }

        PlacementInfo pi = new PlacementInfo(placement, newFrame);
        pi.actualAssetElementRel = actualElementRel;
        pi.deleteContent = true;
        pi.previousVariantTarget = oldFrame;

        // Every replaced variant box is locked for geometry, delete, content and children.
        BoxLocking locking = new BoxLocking();
        locking.geometryLock = true;
        locking.deleteLock = true;
        locking.contentLock = true;
        locking.childLock = true;

        pi.setLocking(locking);

        if (adjustPicturePlacement)
        {
            pi.autoAdjustPicture(PlacementRule.CENTERED_PROPORTIONAL);
        }
        else if (restoreOldPictureAttributes)
        {
            assert oldFrame != null;
            LayoutElementImage oldContentElement = LayoutElementImage.saveCast(oldFrame.getContentElement());
            if (oldContentElement != null)
            {
                pi.scalePicture(oldContentElement.getScaleX(), oldContentElement.getScaleY());
                pi.translatePicture(oldContentElement.getX(), oldContentElement.getY());
                pi.rotatePicture(oldContentElement.getRotationAngle());
            }
        }

        // Locked content boxes keep their content elements.
        pi.updateContentElements = !newFrame.getContentLock();
        placementJobs.add(pi);
    }

}
