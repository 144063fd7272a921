package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.actions.FixPicturePathsImplVFS;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutPathQueryElement;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationDef;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Contains methods to place a layout snippet into a page of a layout.
 * Methods to place assets into boxes are reused.
 */
public class SnippetPlacementHandler
{
    private static final Logger logger = Logger.getLogger(SnippetPlacementHandler.class.getName());
    
    private final LayoutApplication layoutApplication;
    
    // inner classes ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public static final class SnippetPlacementJob extends LayoutApplication.PlacementInfo
    {    
        // extended members ------------------------------------------------------------------------------------------------
        
        private final SnippetPlaceTarget snippetPlaceTarget;
        private boolean createLayoutGroupElement;
        /**
         * -1 means the index is unknown or unsupported; it is copied into SnippetPlaceResult
         * unchanged.
         */
        private int targetElementIndex = -1;
        private Long snippetContentAssetId;
        
        public SnippetPlacementJob(AssetPlacement placement, SnippetPlaceTarget snippetPlaceTarget)
        {
            super(placement, snippetPlaceTarget);
            
            this.snippetPlaceTarget = snippetPlaceTarget;
        }
        
        public SnippetPlaceTarget getSnippetPlaceTarget()
        {
            return snippetPlaceTarget;
        }
        
        /**
         * Returns the 0-based index of the target asset element relation the snippet is located on.
         * @returns index value or -1 if the index is not supported or it's yet unknown
         */
        public int getTargetElementIndex()
        {
            return targetElementIndex;
        }
        
        /**
         * Sets the 0-based index of the target asset element relation the snippet is located on.
         * @param targetElementIndex index value or -1
         */
        public void setTargetElementIndex(int targetElementIndex)
        {
            this.targetElementIndex = targetElementIndex;
        }
        
        /**
         * Returns if a layout group element must be created for the placed snippet.
         * Default is false.
         */
        public boolean isCreateLayoutGroupElement()
        {
            return createLayoutGroupElement;
        }
        
        /**
         * Must be set if a layout group element must be created for the placed snippet.
         * Asset element relations are then created for the imported groups after the
         * snippets are placed.
         */
        public void setCreateLayoutGroupElement(boolean createLayoutGroupElement)
        {
            this.createLayoutGroupElement = createLayoutGroupElement;
        }
        
        /**
         * Returns the internal snippet content asset ID or null, if no 
         * asset must be placed automatically into the snippet.
         */
        public Long getSnippetContentAssetId() 
        {
            return snippetContentAssetId;
        }
        
        /**
         * Sets the ID of an asset to be placed automatically into the groups of the snippet, or null.
         */
        public void setSnippetContentAssetId(Long snippetContentAssetId) 
        {
            this.snippetContentAssetId = snippetContentAssetId;
        }
    }
    
    /**
     * This place target can be used to place e.g. a page snippet at an exact page position,
     * without a target layout element like a box.
     */
    public static final class SnippetPlaceTarget implements PlaceTarget
    {
        private final LayoutElementPage layoutPage;
        private final double pageX;
        private final double pageY;
        
        /**
         * Coordinates are taken as given; no range check is done here.
         */
        public SnippetPlaceTarget(LayoutElementPage layoutPage, double pageX, double pageY)
        {
            this.layoutPage = layoutPage;
            this.pageX = pageX;
            this.pageY = pageY;
        }

        @Override
        public LayoutDocument getDocument()
        {
            return layoutPage.getDocument();
        }

        @Override
        public FileLink getFileLink()
        {
            // This target has no file link, box or element; callers get null or an empty iterable
            // and must not expect a box.
            return null;
        }

        @Override
        public LayoutElementBox getBox()
        {
            return null;
        }

        @Override
        public Iterable<LayoutElementBox> getBoxes()
        {
            return IterableFj.empty();
        }

        @Override
        public <T extends LayoutPathQueryElement> T saveCast(Class<T> c)
        {
            return null;
        }        
        
        public LayoutElementPage getLayoutPage()
        {
            return layoutPage;
        }
        
        public double getPageX()
        {
            return pageX;
        }
        
        public double getPageY()
        {
            return pageY;
        }
    }
    
    /**
     * The snippet import methods collect the group IDs of all imported layout groups,
     * to support the creation of these group as asset element relations. 
     * Currently 0, 1 or more IDs are possible.
     */
    public static final class SnippetPlaceResult
    {
        /**
         * Filled without duplicates by placeSnippets; may stay empty when the snippet has no
         * grouped boxes.
         */
        public List<Integer> groupIds = new ArrayList(1);
        public int targetElementIndex = -1;
    }
    
    // methods //////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public SnippetPlacementHandler(LayoutApplication layoutApplication)
    {
        this.layoutApplication = layoutApplication;
    }
    
    /**
     * Imports a layout snippet into the page snippet target given by page and x/y position 
     * and places assets into groups of the snippet.
     * 
     * @throws Exception if snippet import fails
     */
    public void placeSnippet(PageBasedDocument targetDocument, AssetRef targetAssetRef, SnippetPlacementJob snippetPlacementJob) throws Exception
    {
        placeSnippets(targetDocument, targetAssetRef, Arrays.asList(snippetPlacementJob));
    }
    
    /**
     * Imports layout snippets into pages. It currently only supports the import
     * of page content into page, not content of named spreads etc.
     * 
     * @throws Exception if snippet import fails
     */
    public void placeSnippets(PageBasedDocument targetDocument, AssetRef targetAssetRef, List<SnippetPlacementJob> snippetPlacementJobs) throws Exception
    {
        // Captured before the import so that endnotes brought in by a snippet can be told apart
        // from endnotes the document already had.
        boolean hadEndNotes = targetDocument.usesEndnoteFeature();
        
        // URIs of the links that existed before the import; only links added by the snippets are
        // later checked and rewritten by fixVfsFilePaths, so existing links stay untouched.
        Set<String> originalFileLinks = new HashSet();
        for(DataLink dataLink: targetDocument.getDataLinks())
        {
            originalFileLinks.add(dataLink.getUri());
        }
        
        // all snippet imports are appended to one layout message
        
        Map<SnippetPlacementJob, LayoutMessage.LayoutCommand> importSnippetCommands = new HashMap();
        // One message carries every import plus a final report command, so the application is
        // called once for the whole batch and reports the document after all snippets are in.
        LayoutMessage message = layoutApplication.createMessage();
        
        for(SnippetPlacementJob snippetPlacementJob: snippetPlacementJobs)
        {
            AssetPlacement snippetPlacement = snippetPlacementJob.getPlacement();
            TransformationInput input = new TransformationInput(snippetPlacement.getAssetRef(), targetAssetRef, snippetPlacementJob.getTargetFrame());
            
            // VFS is used only when both the application runs in VFS mode and this placement
            // supports it.
            boolean isVFS = layoutApplication.isVFSMode() && snippetPlacement.canUseVFS();
            // New assets resolve with no option; existing ones pass ResolveOption.register.
            FileBase snippetFile = snippetPlacement.getContentAsFile(input, isVFS, snippetPlacementJob.actualAssetElementRel,
                snippetPlacementJob.isNewAsset ? null : VirtualFs.ResolveOption.register);

            SnippetPlaceTarget snippetPlaceTarget = snippetPlacementJob.getSnippetPlaceTarget();
            LayoutMessage.LayoutCommand importSnippetCommand = message.appendCmdImportSnippet(snippetFile, 
                snippetPlaceTarget.getLayoutPage(), snippetPlaceTarget.getPageX(), snippetPlaceTarget.getPageY());

            importSnippetCommands.put(snippetPlacementJob, importSnippetCommand);
        }
        
        // The report command is appended after all imports, so its output reflects the document
        // with every snippet placed; the key identifies that report in the output XML.
        String documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions())
            .getDocumentKey();
        
        layoutApplication.executeMessage(message);
        
        // update local model with document data from message output
        
        AXml messageOutputXml = message.getOutputXml();
        // The local model must be refreshed before endnotes, data links or group boxes are read,
        // since all of them come from this updated state.
        targetDocument.updateDocument(messageOutputXml, documentKey);

        // snippets may bring endnotes into a document that had none before
        if (!hadEndNotes && targetDocument.usesEndnoteFeature())
        {
            // Depending on configuration, new endnotes either abort with a user error after the
            // import has already run, or are only logged.
            if (layoutApplication.isCancelDocumentWithEndnotes()) 
            {
                throw new UserErrorException(ApplicationSession.getSession().getLocalizedString("error-snippet-contains-endnotes"), null);
            }
            else
            {
                logger.warning("The document " + targetDocument.toDialog() + " contains endnotes which are not fully supported yet.");
            }
        }
        
        // Runs after updateDocument so that the data links added by the snippets are visible.
        fixVfsFilePaths(targetDocument, originalFileLinks);
        
        List<SnippetPlaceResult> snippetPlaceResultsForLayoutGroup = new ArrayList();
        // HashMap iteration order is unspecified, so jobs are processed in no particular order,
        // not in the order of the input list.
        Set<Map.Entry<SnippetPlacementJob, LayoutMessage.LayoutCommand>> value = importSnippetCommands.entrySet();
        
        for(Map.Entry<SnippetPlacementJob, LayoutMessage.LayoutCommand> entry: value)
        {
            SnippetPlacementJob snippetPlacementJob = entry.getKey();
            
            // Jobs needing neither a layout group element nor content placement need no group IDs
            // and are skipped.
            if (!snippetPlacementJob.isCreateLayoutGroupElement() && 
                snippetPlacementJob.getSnippetContentAssetId() == null)
            {
                continue;
            }
            
            SnippetPlaceResult snippetPlaceResult = new SnippetPlaceResult();
            snippetPlaceResult.targetElementIndex = snippetPlacementJob.getTargetElementIndex();

            if (snippetPlacementJob.isCreateLayoutGroupElement())
            {
                // Added before its group IDs are filled; the same object is filled below, so the
                // list sees the final IDs.
                snippetPlaceResultsForLayoutGroup.add(snippetPlaceResult);
            }
            
            // collect all IDs of groups imported from a snippet
            
            AXml importCommandXml = entry.getValue().getOutputCommandXml();
            AXml snippetContentXml = importCommandXml.find("document.element@content", "snippet");
            
            if (snippetContentXml == null)
            {
                // Every job that reaches this point expects a snippet element in its import
                // command output; its absence is treated as a failed import.
                throw new Exception("Snippet content not found in message output after executing import method on snippet.");
            }
            
            Iterable<AXml> snippetElementXmls = snippetContentXml.findAll("element");

            for(AXml snippetElementXml: snippetElementXmls)
            {
                Integer groupId = snippetElementXml.getAttrInt("groupid");

                // Only box elements with a group ID count, and each ID is kept once even if
                // several boxes share it.
                if (groupId != null && !snippetPlaceResult.groupIds.contains(groupId) && "box".equals(snippetElementXml.getAttr("type")))
                {
                    snippetPlaceResult.groupIds.add(groupId);
                }
            }

            // place an internal asset given by ID into all groups of the snippet 

            Long snippetContentAssetId = snippetPlacementJob.getSnippetContentAssetId();

            if (snippetContentAssetId != null)
            {
                placeAssetOnSnippet(snippetContentAssetId, snippetPlaceResult, targetDocument, targetAssetRef, snippetPlacementJob.getPlacement().getAssetRef());
            }
        }
        
        // create asset element relations for imported layout groups
        
        if (!snippetPlaceResultsForLayoutGroup.isEmpty())
        {
            // Called once for all collected results after every job has been processed, and only
            // if at least one job asked for a layout group element.
            LayoutAssetElementStructure.createAssetElements(targetDocument, targetAssetRef, snippetPlaceResultsForLayoutGroup);
        }
    }
    
    /**
     * Places the asset into all groups of the given snippet located in the target document.
     */
    private void placeAssetOnSnippet(long placeAssetId, SnippetPlaceResult snippetPlaceResult, 
        PageBasedDocument document, AssetRef documentAssetRef, AssetRef snippetAssetRef) throws Exception
    {
        List<Integer> groupIds = snippetPlaceResult.groupIds;

        // A snippet without grouped boxes is not an error; it is logged and nothing is placed.
        if (groupIds.isEmpty())
        {
            logger.info("No groups imported with snippet " + snippetAssetRef.getDisplayName());
            return;
        }
        
        logger.info("Placing asset with ID " + placeAssetId + " into groups of imported snippet " + snippetAssetRef.getDisplayName());
        
        List<LayoutApplication.PlacementInfo> placementJobs = createSnippetContentAssetPlacementJobs(groupIds, placeAssetId, document, documentAssetRef);
        layoutApplication.placeAssetContents(document, documentAssetRef, placementJobs);
    }
    
    /**
     * Gets the asset matching the given asset ID from the asset cache and returns 
     * placement jobs for all given group IDs of a document. The first transformation
     * with usage evtator:indesign-layout-group-transformation that is applicable
     * to the asset and the documentAssetRef is used.
     */
    public List<LayoutApplication.PlacementInfo> createSnippetContentAssetPlacementJobs(List<Integer> groupIds, long placeAssetId, 
        PageBasedDocument document, AssetRef documentAssetRef) throws Exception
    {
        // Synchronous cache lookup; a null result means the ID is unknown and stops the placement
        // with an exception.
        AssetRef placeAssetRef = ClientAssetCache.getInstance().getSync(layoutApplication.getCurrentAction(), new AssetCacheKey(placeAssetId));
        
        if (placeAssetRef == null)
        {
            throw new Exception("Asset with id " + placeAssetId + " not found.");
        }
        
        TransformationDef transformationDef = null;
        
        // The first applicable transformation in the returned order wins; later matches are
        // ignored.
        for(TransformationDef tr: TransformationDef.getTransformationDefsByUsage("evtator:indesign-layout-group-transformation"))
        {
            if (tr.isApplicable(placeAssetRef, documentAssetRef))
            {
                transformationDef = tr;
                break;
            }
        }
        
        if (transformationDef == null)
        {
            throw new Exception("No matching layout group transformation found for source asset " + placeAssetRef + " and target asset " + documentAssetRef);
        }

        AssetTransformation transformation = AssetTransformationUtil.createTransformationImpl(transformationDef, null);
        
        AssetPlacement assetPlacement = AssetPlacementUtil.createForTransformation(placeAssetRef, transformation);
        List<LayoutApplication.PlacementInfo> placementJobs = new ArrayList(); 
        
        // One asset placement is shared by all groups; each group adds one job per box in that
        // group, placed centered and proportional.
        for(int groupId: groupIds)
        {
            logger.info("Placing asset " + placeAssetRef + " into snippet group with id " + groupId); 
            List<LayoutElementBox> groupBoxes = document.getBoxesByGroupId(groupId);
            placementJobs.addAll(layoutApplication.createPlacementJobs(assetPlacement, documentAssetRef, document, PlacementRule.CENTERED_PROPORTIONAL, groupBoxes, null));
        }
        
        return placementJobs;
    }
    
    private void fixVfsFilePaths(PageBasedDocument document, Set<String> originalFileLinks) throws Exception
    {
        // Without a virtual file system there is no mount point to compare against, so links are
        // left unchanged.
        VirtualFs vfs = VFileSystemFactory.getOrCreateVirtualFs();
        
        if (vfs == null)
        {
            return;
        }
        
        String mountPointUrl = FixPicturePathsImplVFS.normalizeFileURL(vfs.getPhysicalURL());

        // A trailing slash is enforced so the prefix test in mustFixDataLink matches only paths
        // below the mount point, e.g. "/mnt/vfs/" does not match "/mnt/vfs2/a.jpg".
        if (!mountPointUrl.endsWith("/"))
        {
            mountPointUrl += "/";
        }

        List<DataLink> invalidDataLinks = new ArrayList();

        for(DataLink dataLink: document.getDataLinks())
        {
            // Links present before the import are excluded even if they would fail the mount point
            // test.
            if (!originalFileLinks.contains(dataLink.getUri()) && mustFixDataLink(dataLink, mountPointUrl))
            {
                invalidDataLinks.add(dataLink);
            }
        }

        if (!invalidDataLinks.isEmpty())
        {
            FixPicturePathsImplVFS.fixDataLinks(invalidDataLinks, mountPointUrl, document, false);
        }
    }
    
    /**
     * True only for a VFS path whose normalized URI lies outside the current mount point; all
     * non-VFS links are kept as they are.
     */
    private static boolean mustFixDataLink(DataLink dataLink, String mountPointUrl)
    {
        if (dataLink.isVirtualFileSystemPath())
        {
            String uri = FixPicturePathsImplVFS.normalizeFileURL(dataLink.getUri());
            return !uri.startsWith(mountPointUrl);
        }

        return false;
    }
}
