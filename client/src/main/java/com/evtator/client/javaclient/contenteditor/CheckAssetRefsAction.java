/*
 * Finds assets referenced from a structured document's nodes that can no longer be loaded, then
 * detaches those references. The constructor walks the node tree depth-first, gathering each
 * ChildAssetInfo once together with the set of nodes that reference it. execute builds one cache
 * key per distinct info and force-loads them all in one batch. For every asset that comes back
 * null, it records a localized warning and one RemoveInfo per referencing node.
 * doInEventDispatchThread reads those lists: it shows the warnings in a dialog, then asks each
 * node's custom content handler to detach the asset inside a single edit operation group.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.AssetCacheKey;

import javax.swing.JOptionPane;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckAssetRefsAction extends AsyncUIAction {

    private final AbstractWindow window;
    private final StructuredDocument document;
    /**
     * Distinct infos, deduplicated by their equals, so an asset referenced from several nodes is
     * loaded only once.
     */
    private final Set<CustomContentHandler.ChildAssetInfo> childAssetInfos = MiscUtil.newHashSet();
    /**
     * Maps each collected info to every node that references it; execute uses these sets to count
     * and detach the nodes.
     */
    private final Map<CustomContentHandler.ChildAssetInfo, Set<StructureNode>> nodeSetMap = MiscUtil.newHashMap();
    private final List<String> warningMessages = MiscUtil.newArrayList();
    private final List<RemoveInfo> removeInfos = MiscUtil.newArrayList();

    public CheckAssetRefsAction(AbstractWindow window, StructureModel structureModel) {
        super(window, "Check AssetRefs");
        this.window = window;
        this.document = structureModel.getStructuredDocument();
        collectChildAssetInfos(document.getRootNode(), structureModel);
    }

    /**
     * Recursively collects the child asset infos of the node and its descendants.
     */
    private void collectChildAssetInfos(StructureNode node, StructureModel model) {
        List<CustomContentHandler.ChildAssetInfo> cais = AssetRelSupport.getChildAssetInfos(model, node);
        for (CustomContentHandler.ChildAssetInfo cai : cais) {
            childAssetInfos.add(cai);
            // The set is created lazily on first sight of an info, and later nodes with an equal
            // info join it.
            Set<StructureNode> nodeSet = nodeSetMap.get(cai);
            if (nodeSet == null) {
                nodeSet = MiscUtil.newHashSet();
                nodeSetMap.put(cai, nodeSet);
            }
            nodeSet.add(node);
        }
        // Recursion goes one level per tree depth and visits every descendant.
        for (int i = 0; i < node.getChildCount(); i++) {
            collectChildAssetInfos(node.getChild(i), model);
        }
    }

    private AssetCacheKey createKey(CustomContentHandler.ChildAssetInfo cai) {
        AssetCacheKey key;
        // A version of 0 or more yields a key of (id, version, -1), for example version 3 gives
        // (id, 3, -1); a negative version yields (id, 0, 0).
        if (cai.childAssetVersion >= 0) {
            key = new AssetCacheKey(cai.childAssetId, cai.childAssetVersion, -1);
        } else {
            key = new AssetCacheKey(cai.childAssetId, 0, 0);
        }
        return key;
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        // With no references nothing is loaded, removeInfos stays empty, and
        // doInEventDispatchThread does nothing.
        if (childAssetInfos.size() == 0)
            return;
        // Taking one array snapshot fixes the order, so index i lines up across
        // childAssetInfoArray, keys and assetRefs.
        final CustomContentHandler.ChildAssetInfo[] childAssetInfoArray = childAssetInfos
                .toArray(new CustomContentHandler.ChildAssetInfo[childAssetInfos.size()]);
        List<AssetCacheKey> keys = MiscUtil.newArrayList();
        for (CustomContentHandler.ChildAssetInfo cai : childAssetInfoArray) {
            keys.add(createKey(cai));
        }
        // The result is read in parallel with keys, and a null entry counts as an asset that could
        // not be loaded.
        final AssetRef[] assetRefs = LoadAssetsAction.forceLoadAssets(this, keys);
        for (int i = 0; i < childAssetInfoArray.length; i++) {
            if (assetRefs[i] == null) {
                Set<StructureNode> nodeSet = nodeSetMap.get(childAssetInfoArray[i]);
                if (nodeSet != null) {
                    String nodeCount = String.valueOf(nodeSet.size());
                    // The key id is the same value as the info's childAssetId.
                    String assetId = String.valueOf(keys.get(i).id);
                    // For example, two nodes referencing asset 57 give the message arguments "2"
                    // and "57".
                    this.warningMessages.add(appSession.getLocalizedString("incopy-editor-warning-assets-removed",
                            new Object[]{
                                    nodeCount,
                                    assetId
                            }));
                    // One RemoveInfo is added per node, so an asset placed in three nodes leads to
                    // three detach calls.
                    for (StructureNode node : nodeSet) {
                        this.removeInfos.add(new RemoveInfo(node, childAssetInfoArray[i]));
                    }
                }
            }
        }
    }

    @Override
    protected void doInEventDispatchThread() {
        if (this.removeInfos.size() > 0) {
            if (this.warningMessages.size() > 0) {
                String title = appSession.getLocalizedString("warning");
                String message = appSession.getLocalizedString("incopy-editor-warning-open");
                DialogFactory.showTextListDialog(window.getAppWindow(), title, message, this.warningMessages, false, JOptionPane.WARNING_MESSAGE);
            }
            // All detaches run as one group through the document's controller, after the warning
            // dialog.
            document.getController().invokeEditOperationGroup(new Runnable() {
                @Override
                public void run() {
                    for (RemoveInfo ri : removeInfos) {
                        // The handler is looked up by the node's element name, and nodes without a
                        // handler keep their reference.
                        CustomContentHandler handler = document.getModel().getEditDef().getCustomContentHandler(ri.node.getElementName());
                        if (handler != null) {
                            handler.handleAssetsDetached(document, ri.node, Collections.singletonList(ri.childAssetInfo));
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getDescription() {
        return this.appSession.getLocalizedString("incopy-editor-check-placed-assetrefs");
    }

    /**
     * Pairs one node with one missing asset so that the detach step can act on each placement
     * separately.
     */
    private static class RemoveInfo {
        public final StructureNode node;
        public final CustomContentHandler.ChildAssetInfo childAssetInfo;

        public RemoveInfo(StructureNode node, CustomContentHandler.ChildAssetInfo childAssetInfo) {
            this.node = node;
            this.childAssetInfo = childAssetInfo;
        }
    }

}
