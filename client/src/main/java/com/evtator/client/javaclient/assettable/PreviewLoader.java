package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.misc.TextPreviewManager2;

import java.awt.Image;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Loads the previews of the nodes an asset table shows (the children of the root and of every
 * expanded node): the first thumbnail and, if set, the text preview. Loading is asynchronous; a
 * loaded preview fires a node change, and each preview is asked for once.
 */
public class PreviewLoader {
    private final AssetTableModel model;
    private volatile boolean doLoadTextPreviews;
    private volatile boolean disposed;
    /**
     * Set only while a pass runs, so a nested call from a node change fired during the pass
     * returns at once.
     */
    private boolean loading;
    /**
     * Nodes whose text preview was asked for. A node is requested at most once, even while its
     * answer is still pending.
     */
    private final Set<AssetTreeNode> textPreviewsRequested = new HashSet<AssetTreeNode>();

    public PreviewLoader(AssetTableModel model) {
        this.model = model;
    }

    public void setDoLoadTextPreviews(boolean doLoadTextPreviews) {
        this.doLoadTextPreviews = doLoadTextPreviews;
    }

    /** Starts loading the missing previews of the shown nodes. */
    public void loadPreviews() {
        // a preview found in a cache fires a node change at once, which calls this again
        if (disposed || loading) {
            return;
        }
        loading = true;
        try {
            AssetTreeNode root = model.getRootNode();
            if (root != null) {
                loadChildren(root);
            }
        } finally {
            // Reset in finally so that one failed pass does not block every later one.
            loading = false;
        }
    }

    private void loadChildren(AssetTreeNode parent) {
        for (AssetTreeNode node : parent.getChildren()) {
            if (node.getAssetRef() != null) {
                loadThumbnail(node);
                if (doLoadTextPreviews) {
                    loadTextPreview(node);
                }
            }
            // Only the children of expanded nodes are shown, so collapsed subtrees are skipped.
            if (model.getAssetTreeState().isExpanded(node)) {
                loadChildren(node);
            }
        }
    }

    private void loadThumbnail(AssetTreeNode node) {
        if (node.getThumbNailAssetStorages() == null) {
            return;
        }
        Image[] images = node.getThumbNailImages();
        // Only the first thumbnail is loaded. A null first slot counts as not loaded.
        if (images == null || images[0] == null) {
            node.loadThumbNailImage(0, true);
        }
    }

    private void loadTextPreview(final AssetTreeNode node) {
        // add is false for a node already requested, so a pending request is not repeated.
        if (node.getTextPreview() != null || !textPreviewsRequested.add(node)) {
            return;
        }
        TextPreviewManager2.getInstance().getTextPreview(node.getAssetRef().getAsset(), 0, new TextPreviewManager2.CallBack() {
            public void textPreview(final String previewText) {
                // The answer may arrive on another thread, so the node and the model are changed
                // on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!disposed && node.isStillAlive()) {
                            // An empty string instead of null marks the preview as loaded, so the
                            // check above stops a second request.
                            node.setTextPreview(previewText != null ? previewText : "");
                            model.fireTreeNodeChanged(node);
                        }
                    }
                });
            }
        });
    }

    /** Stops loading; previews arriving later are dropped. */
    public void dispose() {
        disposed = true;
        textPreviewsRequested.clear();
    }
}
