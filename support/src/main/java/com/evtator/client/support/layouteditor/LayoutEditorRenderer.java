/*
 * Builds XML command scripts for a remote layout renderer and folds the renderer's reply back into
 * the client-side document asset. Each public entry point picks a RenderJob, which writes a
 * "renderer" list of commands (open, edits, scripts, save, export, close) and an "assets" list
 * into the RMI command's data slot. callRenderer sends the slot and reads the reply from the same
 * slot. callRendererForJob or the caller then updates the document asset from the returned asset
 * XML, attaches temporary storage files named by the answered save, preview, text-content and idml
 * commands, and rebuilds or recreates the editor Document. Except in createPagePreviews, the RMI
 * command is released only on failure; on success it travels inside the returned RenderResult.
 */
package com.evtator.client.support.layouteditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.layouteditor.model.Snippet;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileLocator;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Call renderer service from DTP layout editor. 
 */
final class LayoutEditorRenderer {

    private final static Logger logger = Logger.getLogger(LayoutEditorRenderer.class.getName());
    
    // ------------------------------------------------------------------------
    // Main data structures
    // ------------------------------------------------------------------------

    private final LayoutEditorModel model;
    
    
    /**
     * Keeps the editor model, which this renderer uses to look up placed child assets, to read the
     * text-content preference and to build the placeholder document after a template is applied.
     */
    LayoutEditorRenderer(LayoutEditorModel model) {
        this.model = model;
    }


    // ------------------------------------------------------------------------
    // Render management
    // ------------------------------------------------------------------------
    
    private interface RenderJob {
        /**
         * Appends a "renderer" child holding the ordered command list, and an "assets" child, to
         * commandXml. previewDpi is the resolution sent with preview commands. Every job gives
         * each command a document_ref_id, and later commands act on the document opened under that
         * id.
         */
        public void prepareRendererCommands(
                Document document, AssetRef documentAssetRef, AXml commandXml, final int previewDpi) throws Exception;
    }

    
    /**
     * Commit changes job.
     */
    private class CommitChangesJob implements RenderJob {

        /**
         * Set only by PreviewJob. When true, the document check, asset element sync, save and
         * export commands are left out, and per-page preview commands are written instead.
         */
        protected boolean previewOnly;
        private final Iterable<AssetRef> scriptAssets;
        /**
         * Holds the group ids already given a rename-group command in this job. Set.add returns
         * false for an id already present, so many boxes in one renamed group still produce a
         * single rename command.
         */
        private Set<Integer> renamedGroups = new ListSet<Integer>();
        /**
         * Filled at the start of prepareRendererCommands and read later by
         * appendRenderCommandForBox and by the asset list at the end, so it must be assigned
         * before any box command is built.
         */
        private List<AssetRef> assetsForRenderer;

        CommitChangesJob(Iterable<AssetRef> scriptAssets) {
            this.scriptAssets = scriptAssets;
        }

        /**
         * Turns the model's pending edits into renderer commands in this order: open, optional
         * correct-document, component edits with parents before children, components in state 3,
         * update-placeholder, box-modified scripts, selected scripts, preview event scripts, then
         * save and export, or page previews, and finally close.
         */
        public void prepareRendererCommands(
                Document document, AssetRef documentAssetRef, AXml commandXml, final int previewDpi)
                throws Exception
        {
            // Must run before the component loop, because the place branch looks up placed assets
            // in this list.
            assetsForRenderer = createTempAssetsForRenderer(document);

            AXml rendererXml = commandXml.create("renderer");
            AXml renderCmdXml;

            // check if document must be opened in geometry mode
            boolean needGeometryReport = false;            
            
            // Components that must be rendered are split into two groups: those in state 3 wait
            // until the end, and all others are ordered through pendingComponents and
            // doneComponents.
            Set<DocumentComponent> doneComponents = new HashSet<DocumentComponent>();
            LinkedList<DocumentComponent> pendingComponents = new LinkedList<DocumentComponent>();
            LinkedList<DocumentComponent> detachedComponents = new LinkedList<DocumentComponent>();
            for (DocumentComponent component: document.getComponents()) {
                if (mustRenderComponent(component)) {
                    // The assert at the end of the deferred loop expects every component held back
                    // here to be a pagearea.
                    if (component.hasState(3)) { // must render detached components separately later
                        detachedComponents.add(component);
                    } else {
                        pendingComponents.add(component);
                        // A pagearea, a snippet, or a component in state 4 or 7 makes the open
                        // command ask for a geometry report. Components in state 3 never set this
                        // flag.
                        if (component.isPageareaBox() || 
                                component.isSnippet()
                                || component.hasState(4) 
                                || component.hasState(7)) {
                            needGeometryReport = true;                            
                        }
                    }
                }
            }
            
            // open document
            boolean mustCheckDocument = !previewOnly && (documentAssetRef.getAsset().getIdOrg()> 0);
            if (mustCheckDocument) {
                needGeometryReport = true;                                            
            }
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "open");
            renderCmdXml.setAttr("asset_id", documentAssetRef.getId());
            // Every later command in this job uses reference id 1, which ties it to the document
            // opened here. This one attribute is set as a string, while the later ones are set as
            // numbers.
            renderCmdXml.setAttr("document_ref_id", "1");
            if (needGeometryReport) {
                renderCmdXml.setAttr("report_mode", "geometry");
            }
            
            // check document for inconsistencies
            if (mustCheckDocument) {
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("method", "correct-document");
                renderCmdXml.setAttr("document_ref_id", 1);
            }
            
            // process all remaining components in the right order
            List<Box> allModifiedBoxes = new ArrayList<Box>();
            // Runs in passes until every pending component has been emitted. On each pass, a
            // component is taken only when canRenderComponentNow allows it. For example, a box
            // whose parent pagearea is in state 1 and must itself be rendered waits until that
            // pagearea sits in doneComponents, so its command follows the pagearea's.
            while (!pendingComponents.isEmpty()) {
                int size = pendingComponents.size();
                for (Iterator<DocumentComponent> iter = pendingComponents.iterator(); iter.hasNext(); ) {
                    DocumentComponent component = iter.next();
                    if (canRenderComponentNow(component, doneComponents)) {
                        doneComponents.add(component);
                        // Removing through the iterator keeps the pass going. The same pass can
                        // then emit children whose parent was emitted just before them in list
                        // order.
                        iter.remove();
                        
                        if (component.isBox()) {
                            appendRenderCommandForBox((Box)component, rendererXml);
                            allModifiedBoxes.add((Box)component);
                        } else if (component.isPageareaBox()) {
                            appendRenderCommandForPagearea((Pagearea)component, rendererXml);
                        } else if (component.isSnippet()) {
                            appendRenderCommandForSnippet((Snippet)component, rendererXml);
                        }
                    }
                }
                // Each pass must emit at least one component. If no pending component can be
                // rendered, the list would never shrink, and with assertions enabled this check
                // stops that.
                assert size > pendingComponents.size() : "endless loop detected";
            }
            // Components held back for state 3 go last, after all placements and moves, and each
            // one becomes a detach-pagearea command through appendRenderCommandForPagearea.
            for (DocumentComponent component: detachedComponents) {
                assert component.isPageareaBox() : "only pageareas can be detached";
                appendRenderCommandForPagearea((Pagearea)component, rendererXml);
            }
            
            // update placeholders to new content
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "update-placeholder");
            renderCmdXml.setAttr("document_ref_id", 1);

            // run box modified scripts
            allModifiedBoxes = IterableFj.filter(allModifiedBoxes, new FunctionalJava.F<Box, Boolean>() {
                @Override
                public Boolean f(Box box) {
                    return !box.hasAnyState(3, 13, 10);
                }
            }).toList();
            // Each SCRIPT_INDESIGN resource asset registered for BOX_MODIFIED and matching the
            // document's domain gets its own script command, and each such command carries the uid
            // list of all remaining modified boxes.
            if (!allModifiedBoxes.isEmpty()) {
                ScriptResourceAsset.ScriptResourceAssetFilter filter = ScriptResourceAsset.createFilter();
                filter.setType(ResourceAsset.ResourceType.SCRIPT_INDESIGN);
                filter.setTargetAsset(documentAssetRef.getAsset());
                filter.setCheckDomainOnTargetAsset(true);
                filter.setOnEvent(ScriptResourceAsset.Event.BOX_MODIFIED);
                Iterable<ResourceAsset> records = ApplicationSession.getSession().getCachedTables().getTable(ResourceAsset.class).getRecords();
                for (ScriptResourceAsset resourceAsset : filter.filter(records)) {
                    // command: run script
                    renderCmdXml = rendererXml.appendNewChild("command");
                    renderCmdXml.setAttr("method", "script");
                    renderCmdXml.setAttr("document_ref_id", 1);
                    renderCmdXml.setAttr("script_asset_id", resourceAsset.getAssetId());
                    AXml boxesNd = renderCmdXml.create("boxes");
                    for (Box box : allModifiedBoxes) {
                        boxesNd.appendNewChild("box").setAttr("uid", box.getUid());
                    }
                }
            }

            // run selected scripts
            if (scriptAssets != null) {
                for (AssetRef scriptAssetRef: scriptAssets) {
                    if (scriptAssetRef != null) {
                        // command: run script
                        renderCmdXml = rendererXml.appendNewChild("command");
                        renderCmdXml.setAttr("method", "script");
                        renderCmdXml.setAttr("document_ref_id", 1);
                        renderCmdXml.setAttr("script_asset_id", scriptAssetRef.getId());
                    }
                }
            }

            // run preview scripts
            appendEventScripts(ScriptResourceAsset.Event.LAYOUT_EDITOR_PREVIEW, documentAssetRef, rendererXml);            
            
            // synchronize asset elements
            if (!previewOnly) {
                // Asset element sync and save are left out in preview mode, so a preview never
                // writes the document back.
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("method", "update-asset-element-structure");
                renderCmdXml.setAttr("document_ref_id", 1);
                renderCmdXml.setAttr("force", true);
                renderCmdXml.setAttr("sync-target-elements", false);
                renderCmdXml.setAttr("delete-target-elements", false);
    
                // save document
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("method", "save");
                renderCmdXml.setAttr("document_ref_id", 1);
            }

            // A commit asks for the document-wide preview, optional text content and IDML export.
            // A preview asks for one preview per page that holds at least one box, at the
            // resolution taken from the preview storage.
            if (!previewOnly) {
                appendExportCommands(documentAssetRef, rendererXml, 1, previewDpi);                
            } else {
                // save previews
                for (Page page: document.getPages()) {
                    // A page with no boxes gets no preview command, so createPagePreviews returns
                    // no image for it.
                    if (page.getCountBoxes() > 0) {
                        renderCmdXml = rendererXml.appendNewChild("command");
                        renderCmdXml.setAttr("method", "preview");
                        renderCmdXml.setAttr("document_ref_id", 1);
                        renderCmdXml.setAttr("asset_element_id", page.getAssetElementIndex());
                        renderCmdXml.setAttr("resolution", previewDpi);
                    }
                }                
            }
            
            // end edits
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "close");
            renderCmdXml.setAttr("document_ref_id", 1);

            // send assets
            AXml assetsXml = commandXml.create("assets");
            // The assets sent are the document asset first, then the selected script assets
            // without nulls, then the child assets gathered by createTempAssetsForRenderer.
            assetsXml.appendChild(documentAssetRef.getAsset().xml().cloneMutableDeep());

            // send scripts
            if (scriptAssets != null) {
                for (AssetRef scriptAssetRef: scriptAssets) {
                    if (scriptAssetRef != null) {
                        assetsXml.appendChild(scriptAssetRef.xml().cloneMutableDeep());
                    }
                }
            }

            // send child assets for renderer
            for (AssetRef childAssetRef : assetsForRenderer) {
                assetsXml.appendChild(childAssetRef.xml().cloneMutableDeep());
            }
        }

        /**
         * A component whose parent is not in state 1 can be emitted at any time. Otherwise it
         * climbs to the nearest ancestor that must be rendered and waits until that ancestor has
         * been emitted. The climb starts at the direct parent, which may itself be that ancestor.
         */
        private boolean canRenderComponentNow(DocumentComponent component, Set<DocumentComponent> doneComponents) {
            if (!component.getParent().hasState(1)) {
                return true;
            }
            Container parent = component.getParent();
            while (!mustRenderComponent(parent)) {
                parent = parent.getParent();
                // The climb relies on some ancestor in the chain satisfying mustRenderComponent.
                // With assertions disabled, running past the root would lead to a null parent on
                // the next check.
                assert (parent != null) : "no parent found that must be rendered: " + component;
            }
            return doneComponents.contains(parent);
        }

        /**
         * The commands for a box follow a fixed order: an optional rename-group, then at most one
         * of place, edit-placement, detach or update-content, then an optional move-box. The
         * else-if chain means state 10 wins over 12, 12 over 11, and 11 over 13.
         */
        private void appendRenderCommandForBox(Box box, AXml rendererXml) {
            AXml renderCmdXml = null;
            String boxUid = box.getUid();            
            Placement placement = box.getPlacement();
            
            // rename group
            Box.GroupSlug groupSlug = box.getGroupSlug();                        
            // The short-circuit means renamedGroups.add is only reached when the group name was
            // modified, so an unmodified group never uses up its single rename slot.
            if (groupSlug != null && groupSlug.isGroupNameModified() && renamedGroups.add(groupSlug.getGroupId())) {
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("document_ref_id", 1);
                renderCmdXml.setAttr("method", "rename-group");
                renderCmdXml.setAttr("group_id", groupSlug.getGroupId());
                renderCmdXml.setAttr("group_name", groupSlug.getGroupName());
            }
            
            // place
            if (box.hasState(10)) {
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("document_ref_id", 1);
                renderCmdXml.setAttr("method", "place");
                renderCmdXml.setAttr("uid", boxUid);

                // place asset XML
                renderCmdXml.setAttr("place_asset_id", placement.getAssetRef().getId());
                AssetPlacement assetPlacement = placement.getAssetPlacement(); 
                // There are three ways to describe what is placed. A transformation XML from the
                // asset placement is attached as a child node. An attributes-only placement points
                // at the placed asset's actual root element. Anything else names a storage file by
                // element index and storage key.
                AXml transformationXml = AssetPlacementUtil.toRendererXml(assetPlacement);
                if (transformationXml != null) {
                    renderCmdXml.appendChild(transformationXml);
                } else if (AssetPlacementUtil.isOnlyAttributes(assetPlacement)) {
                    // place root asset element with actual attributes
                    // (find actual root element using asset struct to be sure it comes from the actual rel)
                    AssetRef placedAsset = AssetUtil.findById(assetsForRenderer, placement.getAssetRef().getId());
                    assert placedAsset != null : "placed child asset not found";
                    AssetElement actualRootElement = placedAsset.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
                    assert actualRootElement != null : "actual root element not found for placed asset";
                    renderCmdXml.setAttr("place_asset_element_id", actualRootElement.getIdx());
                } else {
                    // place from storage file
                    renderCmdXml.setAttr("place_asset_element_id", placement.getElementIndex());
                    renderCmdXml.setAttr("place_storage_key", placement.getStorageKey());
                }
                
                renderCmdXml.setAttr("group_transformation_url", placement.getGroupTransformationUrl());
                renderCmdXml.setAttr("is_manual_placement", box.hasManualPlacement());
                
                // A transformed picture box gets an edit-placement right after its place command,
                // so the scale, offsets and rotation are applied to the new content.
                if (box.isPictureBox() && placement.isTransformed()) {
                    appendEditPlacementCommand(rendererXml, boxUid, placement);
                }
            } else if (box.hasState(12)) {
                appendEditPlacementCommand(rendererXml, boxUid, placement);
            } else if (box.hasState(11)) {
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("document_ref_id", 1);
                renderCmdXml.setAttr("method", "detach");                
                renderCmdXml.setAttr("uid", boxUid);                
            } else if (box.hasState(13)) {
                // modification of asset on box
                long childAssetId = placement.getAssetRef().getId();
                               
                // find existing update content for this asset
                for (AXml cmdXml : rendererXml.findAll("command")) {
                    if ("update-content".equals(cmdXml.getAttr("method")) && 
                            childAssetId == cmdXml.getAttrInt("asset_id", -1)) {
                        renderCmdXml = cmdXml;
                        break;
                    }
                }
                
                // create new update content command if not already existing
                if (renderCmdXml == null) {
                    renderCmdXml = rendererXml.appendNewChild("command");
                    renderCmdXml.setAttr("document_ref_id", 1);
                    renderCmdXml.setAttr("method", "update-content");
                    renderCmdXml.setAttr("asset_id", childAssetId);
                    renderCmdXml.setAttr("force", true);
                }                
                
                // add target element
                AssetPlacement assetPlacement = placement.getAssetPlacement();
                AXml transformationXml = AssetPlacementUtil.toRendererXml(assetPlacement);
                // A target node for this box is added only when the placement yields
                // transformation XML. Without it, the shared command still updates the asset but
                // carries no target entry for this box.
                if (transformationXml != null) {
                    AXml targetXml = renderCmdXml.create("target<*>");
                    targetXml.setAttr("uid", boxUid);
                    targetXml.appendChild(transformationXml);
                }
            }
            
            // move/resize box
            if (box.hasState(4) || box.hasState(7)) {
                Container parentContainer = box.getParent();
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("method", "move-box");
                renderCmdXml.setAttr("document_ref_id", 1);
                renderCmdXml.setAttr("uid", box.getUid());
                renderCmdXml.setAttr("parent_uid", parentContainer.getUid());
                renderCmdXml.setAttr("xoffset", box.getBounds().x);
                renderCmdXml.setAttr("yoffset", box.getBounds().y);
                if (box.hasState(7)) {
                    renderCmdXml.setAttr("width", box.getBounds().width);
                    renderCmdXml.setAttr("height", box.getBounds().height);                
                }
            }        
        }

        /**
         * Snippets are always inserted as new content. The command names the parent container, the
         * snippet's x/y bounds and the asset id and element index of the snippet source.
         */
        private void appendRenderCommandForSnippet(Snippet snippet, AXml rendererXml) {
            AXml renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("document_ref_id", 1);
            renderCmdXml.setAttr("uid", snippet.getUid());
            renderCmdXml.setAttr("method", "place-snippet");
            renderCmdXml.setAttr("parent_uid", snippet.getParent().getUid());
            renderCmdXml.setAttr("xoffset", snippet.getBounds().x);
            renderCmdXml.setAttr("yoffset", snippet.getBounds().y);
            AssetElement snippetAssetElement = snippet.getAssetElement();
            renderCmdXml.setAttr("snippet_asset_id", snippetAssetElement.getAssetId());
            renderCmdXml.setAttr("snippet_asset_element_id", snippetAssetElement.getIdx());
        }

        /**
         * The method is chosen in order. State 3 gives detach-pagearea with only the uid. State 1
         * on a copy root gives copy-pagearea-asset with position, optional size, source element
         * and uid mappings. Every other case must be a move or resize in state 4 or 7.
         */
        private void appendRenderCommandForPagearea(Pagearea pagearea, AXml rendererXml) {
            Container parentContainer = pagearea.getParent();
            AXml renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("document_ref_id", 1);
            renderCmdXml.setAttr("uid", pagearea.getUid());
            if (pagearea.hasState(3)) {
                // detach pagearea
                renderCmdXml.setAttr("method", "detach-pagearea");
            } else if (pagearea.hasState(1) && pagearea.isCopyRoot()) {
                // place pagearea
                renderCmdXml.setAttr("method", "copy-pagearea-asset");
                renderCmdXml.setAttr("parent_uid", parentContainer.getUid());
                renderCmdXml.setAttr("xoffset", pagearea.getBounds().x);
                renderCmdXml.setAttr("yoffset", pagearea.getBounds().y);
                if (pagearea.hasState(7)) {
                    renderCmdXml.setAttr("width", pagearea.getBounds().width);
                    renderCmdXml.setAttr("height", pagearea.getBounds().height);                
                }
                
                // placed asset element details
                AssetElement placedElement = pagearea.getAssetElement();
                renderCmdXml.setAttr("place_asset_id", placedElement.getAssetId());
                renderCmdXml.setAttr("place_asset_element_id", placedElement.getIdx());                

                // uid-mapping for this placed pagearea (only for added or copied components)
                Map<String, String> uidMap = new HashMap<String, String>();
                for (DocumentComponent component : pagearea.getChildComponentsRecursive()) {
                    if (mustRenderComponent(component) && 
                            (component.hasState(1) || 
                             component.getParent().hasState(1))) {
                        DocumentComponent parent = component.getParent();
                        Pagearea copyRoot = component.getCopyRoot();
                        if (copyRoot == pagearea) {
                            // map component and its parent
                            uidMap.put(component.getOriginalUid(), component.getUid());
                            if (parent != pagearea) {
                                uidMap.put(parent.getOriginalUid(), parent.getUid());
                            }
                        } else if (parent != pagearea) {
                            copyRoot = parent.getCopyRoot();
                            if (copyRoot == pagearea) {
                                // map parent only
                                uidMap.put(parent.getOriginalUid(), parent.getUid());
                            }
                        }
                    }
                }
                // HashMap iteration order is unspecified, so the uid-mapping children may appear
                // in any order.
                for (Map.Entry<String, String> entry : uidMap.entrySet()) {
                    AXml mappingNd = AXml.createElement("uid-mapping");
                    mappingNd.setAttr("from", entry.getKey());
                    mappingNd.setAttr("to", entry.getValue());
                    renderCmdXml.appendChild(mappingNd);
                }
            } else {
                // move/resize pagearea
                assert pagearea.hasState(4) || 
                       pagearea.hasState(7);
                renderCmdXml.setAttr("method", "move-pagearea");
                renderCmdXml.setAttr("parent_uid", parentContainer.getUid());
                renderCmdXml.setAttr("xoffset", pagearea.getBounds().x);
                renderCmdXml.setAttr("yoffset", pagearea.getBounds().y);
                if (pagearea.hasState(7)) {
                    renderCmdXml.setAttr("width", pagearea.getBounds().width);
                    renderCmdXml.setAttr("height", pagearea.getBounds().height);                
                }
            }
        }
    }


    /**
     * Adds one script command for each SCRIPT_INDESIGN resource asset bound to the given event and
     * matching the document's domain. The match uses the same filter as the box-modified scripts
     * but attaches no box list. Records come from the session's cached ResourceAsset table, so
     * newly added scripts appear only once that cache holds them.
     */
    private static void appendEventScripts(ScriptResourceAsset.Event event, AssetRef documentAssetRef, AXml rendererXml) {
        // run event scripts
        ScriptResourceAsset.ScriptResourceAssetFilter filter = ScriptResourceAsset.createFilter();
        filter.setType(ResourceAsset.ResourceType.SCRIPT_INDESIGN);
        filter.setTargetAsset(documentAssetRef.getAsset());
        filter.setCheckDomainOnTargetAsset(true);
        filter.setOnEvent(event);
        Iterable<ResourceAsset> records = ApplicationSession.getSession().getCachedTables().getTable(ResourceAsset.class).getRecords();        
        for (ScriptResourceAsset resourceAsset : filter.filter(records)) {
            // command: run script
            AXml renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "script");
            renderCmdXml.setAttr("document_ref_id", 1);
            renderCmdXml.setAttr("script_asset_id", resourceAsset.getAssetId());
        }
    }

    /**
     * Reuses the commit command sequence with no selected scripts and previewOnly set. The result
     * is the same edits and scripts, but no save and a preview per page.
     */
    private final class PreviewJob extends CommitChangesJob {
        
        PreviewJob() {
            super(null);
            this.previewOnly = true;
        }
        
    }

    /**
     * Opens two documents in one renderer session, the template source read-only and the target
     * writable. It copies the source's top-level pageareas onto matching target pages and then
     * saves and exports the target. Both ref ids are supplied by the caller and double as the
     * asset reference ids.
     */
    private final class ApplyDocumentTemplateJob implements RenderJob {
        private final int sourceRefId;
        private final int targetRefId;
        private final AssetRef targetDocumentAssetRef;

        ApplyDocumentTemplateJob(int sourceRefId, int targetRefId,
                AssetRef targetDocumentAssetRef)
        {
            this.sourceRefId = sourceRefId;
            this.targetRefId = targetRefId;
            this.targetDocumentAssetRef = targetDocumentAssetRef;
        }

        public void prepareRendererCommands(
                Document document, AssetRef documentAssetRef, AXml commandXml, final int previewDpi)
                throws Exception
        {
            AXml rendererXml = commandXml.create("renderer");
            AXml renderCmdXml;
            
            // open source document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "open");
            // This open uses asset_ref_id instead of asset_id, so the renderer resolves the
            // document among the sent assets, which are tagged with the same ref id below.
            renderCmdXml.setAttr("asset_ref_id", sourceRefId);
            renderCmdXml.setAttr("document_ref_id", sourceRefId);
            renderCmdXml.setAttr("report_mode", "geometry");
            renderCmdXml.setAttr("readonly", "true");

            // open target document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "open");
            renderCmdXml.setAttr("asset_ref_id", targetRefId);
            renderCmdXml.setAttr("document_ref_id", targetRefId);
            renderCmdXml.setAttr("report_mode", "geometry");

            // correct target document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "correct-document");
            renderCmdXml.setAttr("document_ref_id", targetRefId);

            // copy pagearea assets from source document
            List<AssetElement> targetPageAssetElements = targetDocumentAssetRef.getAsset().struct().getActualChildSequenceIter().toList();
            for (DocumentComponent component: document.getComponents()) {
                // Only pageareas directly at level 1 and not in state 1 are copied, which leaves
                // out nested pageareas and those added in the editor.
                if (component.isPageareaBox()
                        && !component.hasState(1)
                        && component.getLevel() == 1) {
                    Pagearea pagearea = (Pagearea)component;
                    int pageSequenceIndex = pagearea.getPage().getSequenceIndex();
                    // A source page with no counterpart in the target, for example page index 5
                    // when the target has 4 pages, is skipped without error.
                    if (pageSequenceIndex < targetPageAssetElements.size()) {
                        String parentUid = targetPageAssetElements.get(pageSequenceIndex).getIdExtern();

                        // command: copy pagearea
                        renderCmdXml = rendererXml.appendNewChild("command");
                        renderCmdXml.setAttr("method", "copy-pagearea");
                        renderCmdXml.setAttr("source_document_ref_id", sourceRefId);
                        renderCmdXml.setAttr("source_uid", pagearea.getUid());
                        renderCmdXml.setAttr("document_ref_id", targetRefId);
                        renderCmdXml.setAttr("parent_uid", parentUid);
                        // Each copy gets a fresh temporary uid from the source document model, so
                        // repeated copies never collide on uid.
                        renderCmdXml.setAttr("uid", document.nextTempUid());
                        renderCmdXml.setAttr("xoffset", pagearea.getPageOffsetX());
                        renderCmdXml.setAttr("yoffset", pagearea.getPageOffsetY());
                    }
                }            
            }
            
            // command: update-placeholder
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "update-placeholder");
            renderCmdXml.setAttr("document_ref_id", targetRefId);

            // command: update-asset-element-structure
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "update-asset-element-structure");
            renderCmdXml.setAttr("document_ref_id", targetRefId);
            renderCmdXml.setAttr("force", true);
            renderCmdXml.setAttr("sync-target-elements", false);
            renderCmdXml.setAttr("delete-target-elements", false);

            // command: save
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "save");
            renderCmdXml.setAttr("document_ref_id", targetRefId);

            // Export runs on the target only. The source was opened read-only and is neither saved
            // nor exported.
            appendExportCommands(targetDocumentAssetRef, rendererXml, targetRefId, previewDpi);
            
            // command: close source document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "close");
            renderCmdXml.setAttr("document_ref_id", sourceRefId);

            // command: close target document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "close");
            renderCmdXml.setAttr("document_ref_id", targetRefId);

            // send document and template
            AXml assetsXml = commandXml.create("assets");
            // The ref id written on each asset's XML must match the asset_ref_id of its open
            // command: the source document gets sourceRefId and the target gets targetRefId.
            AXml assetXml = documentAssetRef.getAsset().xml().cloneMutableDeep();
            DXml.setRefId(assetXml, sourceRefId);
            assetsXml.appendChild(assetXml);
            assetXml = targetDocumentAssetRef.getAsset().xml().cloneMutableDeep();
            DXml.setRefId(assetXml, targetRefId);
            assetsXml.appendChild(assetXml);
        }

    }

    /**
     * Asks the renderer to recompute geometry for the whole document and then refresh
     * placeholders, run preview scripts, sync asset elements, save and export. No component edits
     * from the model are sent.
     */
    private final class UpdateGeometryJob implements RenderJob {
        UpdateGeometryJob() {
        }

        public void prepareRendererCommands(
                Document document, AssetRef documentAssetRef, AXml commandXml, final int previewDpi)
                throws Exception
        {
            // This set ends up holding only the document asset, which add(0, ...) puts at the
            // front.
            ListSet<AssetRef> assetsForRenderer = new ListSet<AssetRef>();

            AXml rendererXml = commandXml.create("renderer");
            AXml renderCmdXml;
            
            // open document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "open");
            renderCmdXml.setAttr("asset_id", documentAssetRef.getId());
            renderCmdXml.setAttr("document_ref_id", 1);
            renderCmdXml.setAttr("report_mode", "geometry");

            // check if we have a client auto variant
            boolean mustUpdateAutoClientVariant = false;
            // If any VARIANT parent relation is a client-auto variant with update content, one
            // update-auto-client-variant command is added. The break stops at the first match, so
            // at most one command is added.
            for (ParentAssetRel parentRel : documentAssetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT)) {
                if (parentRel.getSubtype() == AssetTyping.AssetRelSubType.VARIANT_CLIENT_AUTO && parentRel.isHasUpdateContent()) {
                    mustUpdateAutoClientVariant = true;
                    break;
                }
            }
            if (mustUpdateAutoClientVariant) {
                // command: update-auto-client-variant
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("method", "update-auto-client-variant");
                renderCmdXml.setAttr("document_ref_id", 1);
            }
            
            // check document for inconsistencies
            if (documentAssetRef.getAsset().getIdOrg() > 0) {
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("method", "correct-document");
                renderCmdXml.setAttr("document_ref_id", 1);
            }

            // command: update-geometry
            AXml rendererCmd = rendererXml.appendNewChild("command");
            rendererCmd.setAttr("method", "update-geometry");
            rendererCmd.setAttr("document_ref_id", 1);
            rendererCmd.setAttr("delete-target-rels", false);
            
            // update placeholders
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "update-placeholder");
            renderCmdXml.setAttr("document_ref_id", 1);

            // run preview scripts
            appendEventScripts(ScriptResourceAsset.Event.LAYOUT_EDITOR_PREVIEW, documentAssetRef, rendererXml);            
            
            // command: update-asset-element-structure
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "update-asset-element-structure");
            renderCmdXml.setAttr("document_ref_id", 1);
            renderCmdXml.setAttr("force", true);
            renderCmdXml.setAttr("sync-target-elements", false);
            renderCmdXml.setAttr("delete-target-elements", false);

            // command: save
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "save");
            renderCmdXml.setAttr("document_ref_id", 1);

            appendExportCommands(documentAssetRef, rendererXml, 1, previewDpi);
            
            // command: close document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "close");
            renderCmdXml.setAttr("document_ref_id", 1);
            
            // send document
            AXml assetsXml = commandXml.create("assets");
            assetsForRenderer.add(0, documentAssetRef);
            
            // send child assets for renderer
            for (AssetRef childAssetRef : assetsForRenderer) {
                assetsXml.appendChild(childAssetRef.xml().cloneMutableDeep());
            }
        }
    }

    /**
     * Follows the same sequence as UpdateGeometryJob, with no variant check and with
     * update-content in place of update-geometry. This update-content command names no asset_id
     * and carries no targets, unlike the per-asset command built for boxes.
     */
    private final class UpdateContentJob implements RenderJob {
        UpdateContentJob() {
        }

        public void prepareRendererCommands(
                Document document, AssetRef documentAssetRef, AXml commandXml, final int previewDpi)
                throws Exception
        {
            ListSet<AssetRef> assetsForRenderer = new ListSet<AssetRef>();

            AXml rendererXml = commandXml.create("renderer");
            AXml renderCmdXml;
            
            // open document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "open");
            renderCmdXml.setAttr("asset_id", documentAssetRef.getId());
            renderCmdXml.setAttr("document_ref_id", 1);
            renderCmdXml.setAttr("report_mode", "geometry");

            // check document for inconsistencies
            if (documentAssetRef.getAsset().getIdOrg() > 0) {
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("method", "correct-document");
                renderCmdXml.setAttr("document_ref_id", 1);
            }

            // command: update-content
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "update-content");
            renderCmdXml.setAttr("document_ref_id", 1);

            // update placeholders
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "update-placeholder");
            renderCmdXml.setAttr("document_ref_id", 1);

            // run preview scripts
            appendEventScripts(ScriptResourceAsset.Event.LAYOUT_EDITOR_PREVIEW, documentAssetRef, rendererXml);            
            
            // command: update-asset-element-structure
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "update-asset-element-structure");
            renderCmdXml.setAttr("document_ref_id", 1);
            renderCmdXml.setAttr("force", true);
            renderCmdXml.setAttr("sync-target-elements", false);
            renderCmdXml.setAttr("delete-target-elements", false);

            // command: save
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "save");
            renderCmdXml.setAttr("document_ref_id", 1);

            appendExportCommands(documentAssetRef, rendererXml, 1, previewDpi);
            
            // command: close document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "close");
            renderCmdXml.setAttr("document_ref_id", 1);
            
            // send document
            AXml assetsXml = commandXml.create("assets");
            assetsForRenderer.add(0, documentAssetRef);
            
            // send child assets for renderer
            for (AssetRef childAssetRef : assetsForRenderer) {
                assetsXml.appendChild(childAssetRef.xml().cloneMutableDeep());
            }
        }
    }

    /**
     * Runs the given scripts on the opened document and then syncs, saves and exports it. Unlike
     * the other document jobs, it adds no update-placeholder command and no preview event scripts.
     */
    private final class RunScriptsJob implements RenderJob {
        private final Collection<AssetRef> scriptAssetRefs;
        private final Collection<Box> boxes;

        RunScriptsJob(Collection<AssetRef> scriptAssetRefs, Collection<Box> boxes) {
            this.scriptAssetRefs = scriptAssetRefs;
            this.boxes = boxes;
        }

        public void prepareRendererCommands(
                Document document, AssetRef documentAssetRef, AXml commandXml, final int previewDpi)
                throws Exception
        {
            // Being a Set, this drops a script reference that is equal to one already added before
            // the assets are attached.
            Set<AssetRef> assetsForRenderer = new ListSet<AssetRef>();
            AXml rendererXml = commandXml.create("renderer");
            AXml renderCmdXml;
            
            // open document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "open");
            renderCmdXml.setAttr("asset_id", documentAssetRef.getId());
            renderCmdXml.setAttr("document_ref_id", 1);
            renderCmdXml.setAttr("report_mode", "geometry");

            // check document for inconsistencies
            if (documentAssetRef.getAsset().getIdOrg() > 0) {
                renderCmdXml = rendererXml.appendNewChild("command");
                renderCmdXml.setAttr("method", "correct-document");
                renderCmdXml.setAttr("document_ref_id", 1);
            }
            
            // commands: run script
            for (AssetRef scriptAssetRef : scriptAssetRefs) {
                AXml rendererCmd = rendererXml.appendNewChild("command");
                rendererCmd.setAttr("method", "script");
                rendererCmd.setAttr("document_ref_id", 1);
                rendererCmd.setAttr("script_asset_id", scriptAssetRef.getId());
                if (boxes != null && !boxes.isEmpty()) {
                    AXml boxesNd = rendererCmd.create("boxes");
                    for (Box box : boxes) {
                        boxesNd.appendNewChild("box").setAttr("uid", box.getUid());
                    }
                }
            }

            // command: update-asset-element-structure
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "update-asset-element-structure");
            renderCmdXml.setAttr("document_ref_id", 1);
            renderCmdXml.setAttr("force", true);
            renderCmdXml.setAttr("sync-target-elements", false);
            renderCmdXml.setAttr("delete-target-elements", false);

            // command: save
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "save");
            renderCmdXml.setAttr("document_ref_id", 1);

            appendExportCommands(documentAssetRef, rendererXml, 1, previewDpi);
            
            // command: close document
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "close");
            renderCmdXml.setAttr("document_ref_id", 1);

            // send document and scripts
            AXml assetsXml = commandXml.create("assets");
            assetsForRenderer.add(documentAssetRef);
            assetsForRenderer.addAll(scriptAssetRefs);
            for (AssetRef childAssetRef : assetsForRenderer) {
                assetsXml.appendChild(childAssetRef.xml().cloneMutableDeep());
            }
        }
    }

    /**
     * Reads the XML from the command's unnamed data slot, lets the job fill it, writes it back and
     * runs the call synchronously. The reply replaces the slot content and is returned. Only the
     * layout-unavailable error code is rewrapped with a readable message; every other RMI failure
     * is rethrown unchanged.
     */
    private AXml callRenderer(RenderJob job, Document document, AssetRef documentAssetRef, RMIClientCommand rmiCommand, final int previewDpi) throws Exception {
        logger.info("calling renderer for document " + documentAssetRef.getDisplayName());

        AXml commandXml = rmiCommand.getDataSlotXml("");
        job.prepareRendererCommands(document, documentAssetRef, commandXml, previewDpi);
        rmiCommand.setDataSlotXml("", commandXml);

        try {
            rmiCommand.executeSync();
        } catch (RMIClientCommandException e) {
            if ("srv-ex-layout-unavailable".equals(e.getErrorCode())) {
                String modifiedError = LayoutPreviewUtil.modifyErrorMessage(documentAssetRef, e);
                throw new DetailedException("calling renderer for document: " + documentAssetRef.getAsset().getDisplayName() + "\n Cause:" + modifiedError, modifiedError, e);
            }
            throw e;
        }
        
        return rmiCommand.getDataSlotXml("");
    }

    /**
     * Runs a document job and applies the reply. The document asset is updated in place, changed
     * child assets become temp assets, and storage items are pointed at the renderer's temporary
     * files. Non-master storages that got no new file are deleted, and the editor Document is
     * rebuilt. On success the live RMI command is handed to RenderResult, and it is released here
     * only when an exception escapes.
     */
    private RenderResult callRendererForJob(
            RenderJob job, Document document, AssetRef documentAssetRef, boolean useTempPlacements) throws Exception {
        Action action = Action.getCurrentThreadActionEx();
        
        logger.info("committing changes (calling renderer) for document " + documentAssetRef.getDisplayName());

        // get preferred preview resolution
        StorageItem preview = documentAssetRef.getAsset().struct().getStorageItem("preview");
        // The preview resolution comes from the document's "preview" storage when its dpi is
        // positive. For example, a storage with dpi 150 gives 150, while a missing storage or dpi
        // 0 gives the default 72.
        final int previewDpi = (preview != null && preview.getDpi() > 0) ? preview.getDpi() : 72;
        
        // prepare renderer
        RMIClientCommand rmiCommand = action.createRmiCommand("client.common.render");
        try {
            
            // call renderer
            AXml commandXml = callRenderer(job, document, documentAssetRef, rmiCommand, previewDpi);

            // update document asset and collect modified child assets
            List<AssetRef> modifiedAssetRefs = new LinkedList<AssetRef>();
            // The returned asset whose id matches the document updates documentAssetRef. Any other
            // asset is kept only if it is new, deleted or modified somewhere in its tree, and it
            // is wrapped as a temp asset in the same database. remove() detaches each node from
            // the reply before it is handed over.
            for (AXml assetXml : commandXml.findAll("assets.asset")) {
                long assetId = assetXml.getLongEx("@id");
                if (documentAssetRef.getId() == assetId) {
                    assetXml.remove();
                    documentAssetRef.updateFromXml(assetXml);
                    modifiedAssetRefs.add(documentAssetRef);
                } else if (DXml.isNewDeletedOrModifiedRecursive(assetXml)) {
                    assetXml.remove();
                    AssetRef childAssetRef = AssetFactory.createTempAsset(documentAssetRef.getDBName(), assetXml);
                    modifiedAssetRefs.add(childAssetRef);
                }
            }
            
            // The document asset, or at least one changed child, is expected in every reply.
            // Without assertions an empty list simply passes through to the result.
            assert !modifiedAssetRefs.isEmpty() : "no asset XML received in render result";
            
            // add storage items to document from render result
            for (AXml renderCmdXml = commandXml.find("renderer.command"); renderCmdXml != null; renderCmdXml = renderCmdXml.findNext()) {
                String method = renderCmdXml.getAttr("method");
                // The saved file becomes the new temp content of the master storage at the actual
                // root element. getStorageItemEx expects that storage to exist already, and the
                // app version from the reply is recorded on it.
                if ("save".equals(method)) {
                    String filesystem = renderCmdXml.getEx("@corpus:asset-temp-filesystem");
                    String relPath = renderCmdXml.getEx("@corpus:asset-temp-filepath");
                    String appVersion = renderCmdXml.getEx("@corpus:app_version");
                    StorageItem storage = documentAssetRef.getAsset().struct().getStorageItemEx("master", 
                            documentAssetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL).getIdx());
                    storage.setTempFileSysAndPath(filesystem, relPath);
                    storage.setAppVersion(appVersion);
                } else if ("preview".equals(method)) {
                    // A per-page preview carries asset_element_id on the command itself. The
                    // document-wide preview from appendExportCommands has none, so each of its
                    // file children names its own element index.
                    int elementIndex = renderCmdXml.getInt("@asset_element_id", -1);
                    if (elementIndex != -1) {
                        addPreviewStorage(documentAssetRef, renderCmdXml, elementIndex);
                    } else {
                        for (AXml fileXml : renderCmdXml.findAll("file")) {
                            elementIndex = fileXml.getIntEx("@element_idx");
                            addPreviewStorage(documentAssetRef, fileXml, elementIndex);
                        }
                    }
                } else if ("text-content".equals(method)) {
                    for (AXml fileXml : renderCmdXml.findAll("file")) {
                        int elementIndex = fileXml.getIntEx("@element_idx");
                        addTextContentStorage(documentAssetRef, fileXml, elementIndex);
                    }
                } else if ("idml".equals(method)) {
                    String filesystem = renderCmdXml.getEx("@corpus:asset-temp-filesystem");
                    String relPath = renderCmdXml.getEx("@corpus:asset-temp-filepath");
                    AssetElement element = documentAssetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);                    
                    StorageItem storage = documentAssetRef.getAsset().struct().createOrGetStorageItem(
                            element, StorageItem.StorageItemKey.IDML.getDBValue(), "application/vnd.adobe.indesign-idml-package");
                    storage.setTempFileSysAndPath(filesystem, relPath);
                }
            }
            
            // delete existing non-master storages that got no new file from the renderer
            for (StorageItem storage : documentAssetRef.getAsset().getAll(StorageItem.class)) {
                if (!storage.isNew() && !storage.getKey().equals("master") && storage.getAssetTempFilePath() == null) {
                    storage.delete();
                }
            }
            
            // rebuild document
            List<String> refreshUids = new ArrayList<String>(50);
            document = document.rebuildDocumentFromAsset(documentAssetRef, useTempPlacements, refreshUids);

            return new RenderResult(document, rmiCommand, commandXml, modifiedAssetRefs, refreshUids);
        } catch (Exception e) {
            rmiCommand.release();
            throw e;
        }
    }

    /**
     * Reuses the element's "preview" storage or creates one typed image/jpeg, then points it at
     * the renderer's temp file. The node passed in may be the command itself or one of its file
     * children.
     */
    private void addPreviewStorage(AssetRef documentAssetRef, AXml renderCmdXml, int elementIndex) {
        String filesystem = renderCmdXml.getEx("@corpus:asset-temp-filesystem");
        String relPath = renderCmdXml.getEx("@corpus:asset-temp-filepath");
        StorageItem storage = documentAssetRef.struct().getStorageItem("preview", elementIndex);
        if (storage == null) {
            storage = documentAssetRef.struct().createStorageItem("preview", elementIndex, "image/jpeg");
        }
        storage.setTempFileSysAndPath(filesystem, relPath);
    }

    /**
     * Like addPreviewStorage, but keyed "content", and a new storage takes its MIME type from the
     * file node's mimetype attribute. An existing storage keeps its own type.
     */
    private void addTextContentStorage(AssetRef documentAssetRef, AXml renderCmdXml, int elementIndex) {
        String filesystem = renderCmdXml.getEx("@corpus:asset-temp-filesystem");
        String relPath = renderCmdXml.getEx("@corpus:asset-temp-filepath");
        String mimetype = renderCmdXml.getEx("@mimetype");
        StorageItem storage = documentAssetRef.struct().getStorageItem("content", elementIndex);
        if (storage == null) {
            storage = documentAssetRef.struct().createStorageItem("content", elementIndex, mimetype);
        }
        storage.setTempFileSysAndPath(filesystem, relPath);
    }

    /**
     * Commits the editor's changes, optionally running the given scripts. Placements are rebuilt
     * without temp placements (useTempPlacements false), unlike the geometry, content and script
     * jobs.
     */
    public RenderResult commitChanges(Document document, AssetRef documentAssetRef, Iterable<AssetRef> scriptAssetRefs) throws Exception {        
        RenderJob job = new CommitChangesJob(scriptAssetRefs);
        return callRendererForJob(job, document, documentAssetRef, false);
    }

    /**
     * Render page(s) only and return previews for pages.
     * Rebuild of document not necessary because nothing changes. 
     */
    public List<LayoutEditorManager.PagePreview> createPagePreviews(Document document, AssetRef documentAssetRef) throws Exception {
        // The RMI command is always released in the finally block, so nothing from this call
        // outlives it. The images are downloaded one by one after the renderer has answered.
        Action action = Action.getCurrentThreadActionEx();
        
        List<LayoutEditorManager.PagePreview> result = new ArrayList<LayoutEditorManager.PagePreview>();

        logger.info("creating previews (calling renderer) for document " + documentAssetRef.getDisplayName());
        // get preferred preview resolution
        StorageItem preview = documentAssetRef.getAsset().struct().getStorageItem("preview");
        final int previewDpi = (preview != null && preview.getDpi() > 0) ? preview.getDpi() : 72;
        
        // prepare renderer
        RMIClientCommand rmiCommand = action.createRmiCommand("client.common.render");
        try {
            
            // call renderer
            PreviewJob job = new PreviewJob();
            AXml commandXml = callRenderer(job, document, documentAssetRef, rmiCommand, previewDpi);

            // load previews
            for (AXml renderCmdXml = commandXml.find("renderer.command"); 
                    renderCmdXml != null; 
                    renderCmdXml = renderCmdXml.findNext()) {
                String method = renderCmdXml.getAttr("method");
                if ("preview".equals(method)) {
                    // Every preview command from PreviewJob carries asset_element_id, so the
                    // strict getter is used here, unlike the fallback used in callRendererForJob.
                    int elementIndex = renderCmdXml.getIntEx("@asset_element_id");
                    String filesystem = renderCmdXml.getEx("@corpus:asset-temp-filesystem");
                    String relPath = renderCmdXml.getEx("@corpus:asset-temp-filepath");
                    // The element index from the reply is resolved against the document's ACTUAL
                    // relation, and the strict lookup fails if that index is unknown.
                    AssetElement actualElement = documentAssetRef.getAsset().struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.ACTUAL, elementIndex);
                    final BufferedImage image = loadImage(action.getSession(), filesystem, relPath);
                    result.add(new LayoutEditorManager.PagePreview(actualElement, image));
                }
            }
            
            // Runs only after all preview images have been read from the reply, and before the
            // finally block releases the command.
            rmiCommand.executeNextSync(2);

            return result;
        } finally {
            rmiCommand.release();
        }
    }

    /**
     * Downloads the file through the session's RMI connection, logs the elapsed milliseconds and
     * decodes it with ImageIO. ImageIO.read returns null when no installed reader recognises the
     * data, and that null is passed on as the preview image.
     */
    private BufferedImage loadImage(ApplicationSession appSession, String filesystem, String relPath) throws IOException {
        long startTime = System.currentTimeMillis();
        RMIClientConnection rmiConnection = appSession.getRMIConnection();
        FileLocator fileLocator = rmiConnection.createFileLocatorForDownload(filesystem, relPath);
        byte[] data = rmiConnection.getResource(fileLocator).getBytes();
        long endTime = System.currentTimeMillis();
        logger.info("loaded preview from server in " + (endTime - startTime) + "ms");
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /**
     * Applies a template document to a target document in one renderer session. The original
     * document asset is left unchanged. The target asset is replaced by the reply, its storages
     * are refreshed, and a new placeholder Document is built from the target. This method releases
     * the RMI command only on failure.
     */
    public RenderResult applyDocumentTemplate(Document originalDocument, AssetRef originalDocumentAssetRef, AssetRef targetDocumentAssetRef) throws Exception {
        Action action = Action.getCurrentThreadActionEx();

        logger.info("calling renderer to apply templates on document " + originalDocumentAssetRef.getDisplayName());

        // get preferred preview resolution
        StorageItem preview = originalDocumentAssetRef.getAsset().struct().getStorageItem("preview");
        final int previewDpi = (preview != null && preview.getDpi() > 0) ? preview.getDpi() : 72;
        
        // prepare renderer
        RMIClientCommand rmiCommand = action.createRmiCommand("client.common.render");
        try {

            // prepare ref ids
            int sourceRefId = 1;
            int targetRefId = 2;
            
            // call renderer
            ApplyDocumentTemplateJob job = new ApplyDocumentTemplateJob(sourceRefId, targetRefId, targetDocumentAssetRef); 
            AXml commandXml = callRenderer(job, originalDocument, originalDocumentAssetRef, rmiCommand, previewDpi);

            // update target document asset (but keep original document asset)
            AXml resultDocumentAssetXml = null;
            for (AXml assetXml : commandXml.findAll("assets.asset")) {
                // DXml.getRefId falls back to -1 for assets without a ref id, and -1 never matches
                // targetRefId 2.
                if (DXml.getRefId(assetXml, -1) == targetRefId) {
                    resultDocumentAssetXml = assetXml; 
                    break;
                }
            }
            assert resultDocumentAssetXml != null : "document asset XML not found in render result";
            resultDocumentAssetXml.remove();
            // The target ref gets a freshly built asset in the session database instead of an
            // in-place update, so any earlier asset object held for the target no longer reflects
            // the result.
            Asset resultAsset = AssetFactory.createAsset(ApplicationSession.getSession().getDatabaseName(), resultDocumentAssetXml);
            targetDocumentAssetRef.setAsset(resultAsset);
            
            // add storage items to target document from render result
            for (AXml renderCmdXml = commandXml.find("renderer.command"); renderCmdXml != null; renderCmdXml = renderCmdXml.findNext()) {
                String method = renderCmdXml.getAttr("method");
                if ("save".equals(method)) {
                    String filesystem = renderCmdXml.getEx("@corpus:asset-temp-filesystem");
                    String relPath = renderCmdXml.getEx("@corpus:asset-temp-filepath");
                    String appVersion = renderCmdXml.getEx("@corpus:app_version");
                    StorageItem storage = targetDocumentAssetRef.getAsset().struct().getStorageItemEx("master", 
                            targetDocumentAssetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL).getIdx());
                    storage.setTempFileSysAndPath(filesystem, relPath);
                    storage.setAppVersion(appVersion);
                } else if ("preview".equals(method)) {
                    int elementIndex = renderCmdXml.getInt("@asset_element_id", -1);
                    if (elementIndex != -1) {
                        addPreviewStorage(targetDocumentAssetRef, renderCmdXml, elementIndex);
                    } else {
                        for (AXml fileXml : renderCmdXml.findAll("file")) {
                            elementIndex = fileXml.getIntEx("@element_idx");
                            addPreviewStorage(targetDocumentAssetRef, fileXml, elementIndex);
                        }
                    }
                } else if ("text-content".equals(method)) {
                    for (AXml fileXml : renderCmdXml.findAll("file")) {
                        int elementIndex = fileXml.getIntEx("@element_idx");
                        addTextContentStorage(targetDocumentAssetRef, fileXml, elementIndex);
                    }
                } else if ("idml".equals(method)) {
                    String filesystem = renderCmdXml.getEx("@corpus:asset-temp-filesystem");
                    String relPath = renderCmdXml.getEx("@corpus:asset-temp-filepath");
                    AssetElement element = targetDocumentAssetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);                    
                    StorageItem storage = targetDocumentAssetRef.getAsset().struct().createOrGetStorageItem(
                            element, StorageItem.StorageItemKey.IDML.getDBValue(), "application/vnd.adobe.indesign-idml-package");
                    storage.setTempFileSysAndPath(filesystem, relPath);
                }
            }
            
            // delete existing non-master storages that got no new file from the renderer
            for (StorageItem storage : targetDocumentAssetRef.getAsset().getAll(StorageItem.class)) {
                // The same cleanup as in callRendererForJob, applied to the target: stale
                // non-master storages that got no temp file in this run are deleted.
                if (!storage.isNew() && !storage.getKey().equals("master") && storage.getAssetTempFilePath() == null) {
                    storage.delete();
                }
            }
            
            // create placeholder document for target
            Document newDocument = model.createPlaceholderDocument(targetDocumentAssetRef);
            
            return new RenderResult(newDocument, rmiCommand, commandXml);
        } catch (Exception e) {
            rmiCommand.release();
            throw e;
        }
    }

    /**
     * Collects the child assets the renderer needs for placed boxes, copied pagearea roots and
     * snippets, adding at most one copy per asset id. For example, three boxes placing asset 42
     * add a single temp copy, because findById finds the first one.
     */
    private List<AssetRef> createTempAssetsForRenderer(Document document) {
        List<AssetRef> tempChildAssetsForRenderer = new ArrayList<AssetRef>();
        for (DocumentComponent component: document.getComponents()) {
            if (mustRenderComponent(component)) {
                if (component.isBox()) {
                    Box box = (Box)component;
                    Placement placement = box.getPlacement();
                    AssetRef tempChildAssetRef = null;
                    // Java gives && higher precedence than ||, so canAccess() only gates the
                    // state-13 case, and a state-10 box always has its asset added.
                    if (box.hasState(10) || box.hasState(13) && placement.canAccess()) {
                        long childAssetId = placement.getAssetRef().getId();
                        if (AssetUtil.findById(tempChildAssetsForRenderer, childAssetId) == null) {
                            AssetRef childAssetRef = model.getChildAsset(childAssetId);
                            // The child asset must already be loaded in the model. Without
                            // assertions, a missing asset fails with a NullPointerException on the
                            // next line.
                            assert (childAssetRef != null) : "placed child asset with id " + childAssetId + " not found in model"; 
                            tempChildAssetRef = childAssetRef.createTempAssetRef();
                        }
                    }
                    if (tempChildAssetRef != null) {
                        tempChildAssetsForRenderer.add(tempChildAssetRef);
                        // When the placement names no asset element, an actual root element is
                        // created on the copy sent to the renderer. The attributes-only place
                        // branch looks up that root element on the same copy.
                        if (placement.getAssetPlacement().getAssetElement() == null) {
                            // placement has no asset element - create actual root element
                            tempChildAssetRef.getAsset().struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
                        }
                    }
                } else if (component.isPageareaBox()) {
                    Pagearea pagearea = (Pagearea)component;
                    if (pagearea.hasState(1) && pagearea.isCopyRoot()) {
                        long childAssetId = pagearea.getAssetElementStub().getAssetId();
                        if (AssetUtil.findById(tempChildAssetsForRenderer, childAssetId) == null) {
                            AssetRef childAssetRef = model.getChildAsset(childAssetId);
                            assert (childAssetRef != null) : "placed pagearea asset with id " + childAssetId + " not found in model"; 
                            AssetRef tempChildAssetRef = childAssetRef.createTempAssetRef();
                            tempChildAssetsForRenderer.add(tempChildAssetRef);
                        }
                    }
                } else if (component.isSnippet()) {
                    // Any failure while fetching a snippet asset is logged and ignored. The
                    // snippet's place command is still sent, but without its source asset in the
                    // asset list.
                    try {
                        Snippet snippet = (Snippet) component;
                        long assetId = snippet.getAssetElementStub().getAssetId();
                        if (AssetUtil.findById(tempChildAssetsForRenderer, assetId) == null) {
                            // Snippet assets come from the client asset cache, not from the model.
                            // A null from the cache adds nothing.
                            AssetRef snippetAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(assetId));
                            if (snippetAssetRef != null) {
                                tempChildAssetsForRenderer.add(snippetAssetRef.createTempAssetRef());
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        }
        return tempChildAssetsForRenderer;
    }

    /**
     * Sends scale, offset and rotation for a box's placement. The placement holds offsets in
     * millimetres and Units.mm2point converts them to the point values sent to the renderer, while
     * scale and rotation are passed unchanged.
     */
    private void appendEditPlacementCommand(AXml rendererXml, String boxUid, Placement placement) {
        AXml renderCmdXml = rendererXml.appendNewChild("command");
        renderCmdXml.setAttr("document_ref_id", 1);
        renderCmdXml.setAttr("method", "edit-placement");
        renderCmdXml.setAttr("uid", boxUid);
        renderCmdXml.setAttr("xscale", placement.getScaleX());
        renderCmdXml.setAttr("yscale", placement.getScaleY());
        renderCmdXml.setAttr("xoffset", Units.mm2point(placement.getXOffsetMm()));
        renderCmdXml.setAttr("yoffset", Units.mm2point(placement.getYOffsetMm()));
        renderCmdXml.setAttr("rotation", placement.getRotation());
    }

    /**
     * Decides whether a component produces renderer commands: snippets always do, pageareas and
     * boxes follow their own rules, and any other kind never does.
     */
    private boolean mustRenderComponent(DocumentComponent component) {
        if (component.isSnippet()) {
            return true;
        } else if (component.isPageareaBox()) {
            return mustRenderPagearea((Pagearea)component);
        } else if (component.isBox()) {
            return mustRenderBox((Box)component);
        } else {
            return false;
        }
    }

    /**
     * The checks run in order. A parent in state 3 excludes the whole subtree, even a pagearea
     * that is itself in state 3. Otherwise state 3, or state 1 on a copy root, means render. Any
     * remaining pagearea renders only when in state 2, so a non-root pagearea in state 1 is
     * covered through its copy root's command.
     */
    private boolean mustRenderPagearea(Pagearea pagearea) {
        if (pagearea.getParent().hasState(3)) {
            // don't render subtree of detached parent
            return false;
        } else if (pagearea.hasState(3)) {
            return true;
        } else if (pagearea.hasState(1) && pagearea.isCopyRoot()) { 
            // add placed pagearea only for copy roots
            return true;
        } else {
            return pagearea.hasState(2);
        }
    }

    /**
     * A box renders only in state 2 and never while in state 3.
     */
    private boolean mustRenderBox(Box box) {
        return box.hasState(2) && !box.hasState(3);
    }

    /**
     * Recomputes the document's geometry on the renderer, then rebuilds the document with temp
     * placements enabled.
     */
    public RenderResult updateGeometry(Document document, AssetRef documentAssetRef) throws Exception {
        RenderJob job = new UpdateGeometryJob();
        return callRendererForJob(job, document, documentAssetRef, true);
    }

    public RenderResult updateContent(Document document, AssetRef documentAssetRef) throws Exception {
        RenderJob job = new UpdateContentJob();
        return callRendererForJob(job, document, documentAssetRef, true);
    }

    /**
     * Runs the scripts over the document, optionally limited to the given boxes, and wraps the
     * full render result as a script result.
     */
    public RenderResult.ScriptResult runScripts(Document document, AssetRef documentAssetRef, Collection<AssetRef> scriptAssetRefs, Collection<Box> boxes) throws Exception {
        RenderJob job = new RunScriptsJob(scriptAssetRefs, boxes);
        RenderResult res = callRendererForJob(job, document, documentAssetRef, true);
        return new RenderResult.ScriptResult(res);
    }

    /**
     * Always asks for a preview of the whole document, which carries no asset_element_id and so is
     * answered with one file node per element. Text content is requested only when the preference
     * is set, and IDML only when the document already has an IDML storage.
     */
    private void appendExportCommands(AssetRef documentAssetRef, AXml rendererXml, int documentRefId, int previewResolution) {
        AXml renderCmdXml = rendererXml.appendNewChild("command");
        renderCmdXml.setAttr("method", "preview");
        renderCmdXml.setAttr("document_ref_id", documentRefId);
        renderCmdXml.setAttr("resolution", previewResolution);

        // command: text-content
        if (model.getPreferences().isCreateTextContent()) {
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "text-content");       
            renderCmdXml.setAttr("document_ref_id", documentRefId);
        }

        // command: idml
        if (documentAssetRef.struct().getStorageItem(StorageItem.StorageItemKey.IDML.getDBValue()) != null) {
            renderCmdXml = rendererXml.appendNewChild("command");
            renderCmdXml.setAttr("method", "idml");
            renderCmdXml.setAttr("document_ref_id", documentRefId);
        }
    }

}
