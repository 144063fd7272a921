/*
 * Represents one row of a Swing asset query tree: a DefaultMutableTreeNode that wraps an AssetRef,
 * or only a display name, and also serves the generic TreeNode interface over AssetRef. Leaf state
 * and change events go through the shared query model, which the node calls when a thumbnail
 * arrives or the placeholder animation ticks. Relation and template flags relative to the parent
 * node, the deadline offset and the icons are computed on first access and cached until
 * invalidateAssetInfo clears them. Thumbnail loading needs getThumbNailAssetStorages to have run
 * first, and its results are kept only in soft references. disposeDescendants unregisters and
 * detaches the whole subtree, after which pending thumbnail callbacks for the detached children do
 * nothing.
 */
package com.evtator.client.support.assetquery;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.misc.Mortal;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.support.util.OwnedFileCacheCallback;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree node for assets in the asset query.
 */
public
class
AssetTreeNode

    extends DefaultMutableTreeNode
 implements TreeNode<AssetRef>, Mortal
{
    //** Constants ************************************************************

    private static final Logger logger = Logger.getLogger(AssetTreeNode.class.getName());

    //** Variables ***********************************************************

    private AssetQueryModelInterface assetQueryModel;

    /**
     * Null for name-only nodes; also cleared on children by disposeDescendants, which
     * loaded-thumbnail callbacks check to ignore late results.
     */
    private AssetRef assetRef;

    /**
     * Label shown by toString when assetRef is null; the placeholder animation overwrites it on
     * every tick.
     */
    private String name;

    /**
     * Created lazily by getPropertySet, so it stays null until first requested.
     */
    private PropertySet properties;

    private Action queryChildrenAction;

    /** Signals whether this node is currently related to the selected asset. */
    private boolean isRelatedToSelectedAsset;

    /** Signals whether this node has a variant relation to the selected asset. */
    private boolean isVariantOfSelectedAsset;

    /** Signals whether this node represents a parent asset. */
    private boolean isParentRel;

    /** The asset-rel info to be used when lazy-loading children. */
    private DirectedAssetRelType assetRelInfo;

    /** For search results: Relevance value of this asset. */
    private Double relevance;

    /**
     * Set on this node and every descendant by disposeDescendants; isStillAlive reports its
     * negation.
     */
    public boolean isDisposed;

    /** Text preview of this node. */
    private String textPreview;

    /** At most one icon preview per storage item will be created. */
    private StorageItem [] thumbNailAssetStorages;

    /** Same length as thumbNailAssetStorages array. */
    private SoftReference<FileCacheResult> [] thumbNailRefs;

    /**
     * Static, so one fallback result is shared by every node once created.
     */
    private static FileCacheResult fallbackThumbNailRef;

    //** Public methods *******************************************************

    /** */
    public
    AssetTreeNode(
            AssetQueryModelInterface assetQueryModel,
            AssetRef assetRef,
            AssetTreeNode parent,
            AssetTreeNode [] children
        )
    {
        // Stores the asset ref as the user object and leaves allowsChildren true, which the adds
        // below rely on because insert refuses children while it is false.
        super(assetRef);

        this.assetQueryModel = assetQueryModel;
        this.assetRef = assetRef;
        // Assigns the inherited parent field directly: the node knows its parent, so
        // parent-relative code such as computeAssetFlags can use it, but the parent's own child
        // list is not changed here.
        this.parent = parent;

        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                add(children[i]);
            }
        }

        // Non-root nodes accept children only when their asset has child rels; a null asset ref on
        // a non-root node leaves this false.
        boolean allowsChildren = false;
        if (assetRef != null) {
            allowsChildren = assetRef.getAsset().struct().getChildAssetRelIter().exists();
        }
        if (parent == null) {
            allowsChildren = true;
        }
        // Turning allowsChildren off also removes all children, so children passed for a non-root
        // node whose asset has no child rels are dropped again; with two such children given, the
        // node ends up with none.
        setAllowsChildren(allowsChildren);
    }

    /** */
    public AssetTreeNode(AssetQueryModelInterface assetQueryModel, AssetRef assetRef)
    {
        this(assetQueryModel, assetRef, null, null);
    }

    /** */
    public AssetTreeNode(AssetQueryModelInterface assetQueryModel, String name)
    {
        // Name-only node: assetRef stays null, allowsChildren keeps its default of true, and
        // toString returns this name.
        super(name);

        this.assetQueryModel = assetQueryModel;
        this.name = name;
    }

    /** Sets the asset-rel info to be used when lazy-loading children. */
    public void setAssetRelInfo(DirectedAssetRelType assetRelInfo)
    {
        this.assetRelInfo = assetRelInfo;
    }

    /** */
    public AssetQueryModelInterface getAssetQueryModel()
    {
        return assetQueryModel;
    }

    /** */
    public AssetRef getAssetRef()
    {
        return assetRef;
    }

    /** Returns the leaf state as determined by the query model. */
    @Override
    public boolean isLeaf()
    {
        // Delegates entirely to the query model, so the leaf state can change without touching the
        // node.
        return assetQueryModel.isLeafNode(this);
    }

    /** */
    public void setAssetRef(AssetRef assetRef)
    {
        this.assetRef = assetRef;
    }

    /** Sets child nodes. */
    public void setChildren(AssetTreeNode [] children)
    {
        // Removing the current children also resets their parent to null.
        removeAllChildren();
        for (int i = 0; i < children.length; ++i) {
            // Clearing the parent first keeps add from calling remove on a former parent, which
            // the Swing node would reject with an IllegalArgumentException if that parent no
            // longer lists the child.
            children[i].setParent((AssetTreeNode)null);
            add(children[i]);
        }
    }

    /** Sets children. */
    public void setChildren(List<AssetTreeNode> children_list)
    {
        // Unlike the array overload, only a parent that does not list the child is cleared here;
        // add itself detaches a child from any other previous parent.
        removeAllChildren();
        Iterator<AssetTreeNode> iterator = children_list.iterator();
        while (iterator.hasNext()) {
            AssetTreeNode next_child = iterator.next();
            AssetTreeNode old_parent = next_child.getParent();
            // A stale parent that does not list the child would make add fail when it tries to
            // remove the child from it, so only that reference is cleared.
            if (old_parent != null && old_parent.getIndex(next_child) < 0) {
                next_child.setParent((AssetTreeNode)null);
            }
            add(next_child);
        }
    }

    /** Registers 'AssetRef' objects for the whole subtree. */
    public void registerAssetRefsForTree()
    {
        if (assetRef != null) {
            // Keeps the reference returned by ensureRegistered, so after this call the node may
            // hold a different AssetRef object than before; recursion then covers every descendant
            // depth-first.
            assetRef = assetRef.ensureRegistered(assetQueryModel, false);
        }
        for (int i = 0; i < getChildCount(); ++i) {
            ((AssetTreeNode) getChildAt(i)).registerAssetRefsForTree();
        }
    }

    /** Undo 'registerAssetRefsForTree'. */
    public void disposeDescendants()
    {
        // Also stops any placeholder animation on this node before the subtree is torn down.
        isDisposed = true;
        setPlaceholderNode(false);
        for (int i = 0; i < getChildCount(); ++i) {
            AssetTreeNode child = (AssetTreeNode) getChildAt(i);
            // Children are disposed first, so deeper descendants are unregistered before their
            // parent's own ref is released.
            child.disposeDescendants();

            // Only descendants are unregistered; this node keeps its own assetRef.
            if (child.assetRef != null) {
                child.assetRef.ensureUnregistered(assetQueryModel);
                child.assetRef = null;
            }
        }
        // Detaches all children last, after their refs were released above.
        removeAllChildren();
    }

    /** Finds the nodes for the given asset reference. */
    public AssetTreeNode [] findNodes(AssetRef assetRef)
    {
        List<AssetTreeNode> l = new ArrayList<AssetTreeNode>();
        // Search covers this node and its whole subtree in pre-order, so results are ordered
        // root-first.
        collectNodes(assetRef, l);
        return l.toArray(new AssetTreeNode[l.size()]);
    }

    /** Collects the node search results. */
    private void collectNodes(AssetRef assetRef, List<AssetTreeNode> l)
    {
        // Compares by identity, unlike findChild, so only the very same AssetRef object matches;
        // passing null collects every name-only node.
        if (this.assetRef == assetRef) {
            l.add(this);
        }
        for (int i = 0; i < getChildCount(); ++i) {
            ((AssetTreeNode) getChildAt(i)).collectNodes(assetRef, l);
        }
    }

    /** Returns child of this node which holds the specified assetRef. */
    public AssetTreeNode findChild(AssetRef assetRef)
    {
        for (int i=0; i<getChildCount(); i++) {
            // Uses equals and returns the first matching direct child; a null argument always
            // gives null.
            if (assetRef != null && assetRef.equals(((AssetTreeNode)getChildAt(i)).getAssetRef())) {
                return (AssetTreeNode)getChildAt(i);
            }
        }
        return null;
    }

    public AssetTreeNode findPeerNode(AssetTreeNode node)
    {
        AssetRef asset_ref = node.getAssetRef();
        for (int i=0; i < getChildCount(); i++) {
            AssetTreeNode child = (AssetTreeNode)getChildAt(i);
            // Direct children match by asset id when both refs are set; otherwise the fallback
            // compares names, which only fires when the given node has a non-null name, so a
            // name-only node finds the child with the same label.
            if (asset_ref != null && child.getAssetRef() != null) {
                long asset_id = asset_ref.getAsset().getId();
                long asset_id_2 = child.getAssetRef().getAsset().getId();
                if (asset_id == asset_id_2) {
                    return child;
                }
            } else if (node.name != null && node.name.equals(child.name)) {
                return child;
            }
        }
        return null;
    }
    
    /** Returns asset id and version suffix, depending on the query type and versions */
    public String getAssetDescription(int queryType) {
    	if (assetRef == null) {
    		return "";
    	}
		
		int versionSuffix = 0;
		
		final Asset asset = assetRef.getAsset();
		// Version suffix is the asset version
		//  - for query type 3
		//  - for query type 2 if the asset's current version is not 0
		// else it is 0.
		if (queryType == 3) {
			versionSuffix = asset.getVersion();
		} else if (queryType == 2) {
			if (asset.getCurrversion(0) != 0) {
				versionSuffix = asset.getVersion();
			}
		}
    	
    	// Example: asset id 42 at version 3 gives "42-3" for query type 3, and for query type 2
    	// only when getCurrversion(0) is not 0, else "42-0"; any other query type gives "42-0".
    	return asset.getId() + "-" + versionSuffix;
    }

    /** Returns the textPreview. */
    public String getTextPreview()
    {
        return textPreview;
    }

    /** Sets the textPreview. */
    public void setTextPreview(String textPreview)
    {
        this.textPreview = textPreview;
    }
    
    /** Returns the thumbNailAssetStorages. */
    public StorageItem [] getThumbNailAssetStorages()
    {
        // Load storages only once per node.
        if (thumbNailAssetStorages == null && assetRef != null) {
            StorageItem [] storages;
            try {
                // A failing lookup is logged and handled as if no storages existed.
                storages = AssetPermissionManager.getThumbnailStoragesOfAllPages(assetRef.getAsset());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error loading thumbnails", e);
                storages = new StorageItem[0];
            }

            boolean haveStorages = false;
            for (StorageItem storage : storages) {
                if (storage != null) {
                    haveStorages = true;
                    break;
                }
            }

            // An empty array or one holding only nulls leaves the field null, so the next call
            // repeats the lookup instead of caching an empty result.
            if (haveStorages) {
                thumbNailAssetStorages = storages;
            }
        }
        return thumbNailAssetStorages;
    }

    /** Returns stored thumb nail images if there are any. */
    public Image [] getThumbNailImages()
    {
        // Null until the first thumbnail is stored through setThumbNailImage.
        if (thumbNailRefs == null) {
            return null;
        }

        Image [] thumbNailImages = new Image[thumbNailRefs.length];
        for (int i = 0; i < thumbNailRefs.length; i++) {
            if (thumbNailRefs[i] != null) {
                // A soft reference can be cleared by the garbage collector, so entries may come
                // back null even after loading; callers must cope with null slots.
                FileCacheResult result = thumbNailRefs[i].get();
                if (result != null) {
                    thumbNailImages[i] = result.image;
                }
            }
        }
        
        return thumbNailImages;
    }

    /**
     * Loads the asset thumb nail image and places it into the tree-model.
     *
     * @param index
     * @param loadDefault       If true a default image is being set if thumb nail image could not
     *                          be computed.
     */
    public void loadThumbNailImage(final int index, final boolean loadDefault)
    {
        // Reads the field, not the getter, so nothing loads unless getThumbNailAssetStorages has
        // already filled it; an index beyond the array is ignored silently.
        if (thumbNailAssetStorages != null && thumbNailAssetStorages.length > index) {
            if (thumbNailAssetStorages[index] != null) {
                FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
                // A non-null return is applied right away below; the callback applies the result
                // it receives when loading completes.
                FileCacheResult fcResult = fileCache.get(
                        FileCacheResource.createWithStorageItem(thumbNailAssetStorages[index]),
                        true,
                        new OwnedFileCacheCallback(this, new FileCacheCallbackEDT() {
                            @Override
                            public void handleFileCacheLoadingCompleted(FileCacheResult result)
                            {
                                // Asset node could have been disposed in the meantime
                                if (getAssetRef() == null) {
                                    return;
                                }
                                // An empty load is replaced by the shared fallback image only when
                                // the caller asked for a default.
                                if (result.image == null && loadDefault) {
                                    result = getFallbackThumbNailRef();
                                }
                                setThumbnailImage(index, result);
                            }

                            @Override
                            public void handleFileCacheLoadProgress(float progress)
                            {
                            }
                        }));
                // The result returned directly by get is applied at once, firing the node-changed
                // events.
                if (fcResult != null) {
                    setThumbnailImage(index, fcResult);
                }
            } else if (loadDefault) {
                // Null storage slot: without loadDefault nothing is stored for this index.
                setThumbnailImage(index, getFallbackThumbNailRef());
            }
        }
    }

    private void setThumbnailImage(int index, FileCacheResult thumbNailRef)
    {
        setThumbNailImage(index, thumbNailRef);
        // Both model events are fired after storing, so listeners see the new soft reference when
        // they read the images.
        getAssetQueryModel().fireTreeNodeChanged(this);
        getAssetQueryModel().fireAssetNodeChanged(this);
    }

    /** Sets the thumbNailImage. */
    private void setThumbNailImage(int index, FileCacheResult thumbNailRef)
    {
        logger.fine("setThumbNailImage(): node=" + this + ", index=" + index);
        // After invalidateAssetInfo the storages are null, so a result arriving later only logs
        // the warning below and is dropped.
        if (thumbNailAssetStorages != null && thumbNailAssetStorages.length > index) {
            // Sized from the storages array, which is non-null here, so the getter returns it
            // without reloading.
            if (thumbNailRefs == null) {
                // Allocate one reference per thumbnail storage.
                thumbNailRefs = new SoftReference[getThumbNailAssetStorages().length];
            }
            thumbNailRefs[index] = new SoftReference<FileCacheResult>(thumbNailRef);
        } else {
            logger.warning("Thumbnail image index out of range");
        }
    }

    private static FileCacheResult getFallbackThumbNailRef()
    {
        // Built once on first use with the file cache's fallback image and -1 placeholders for the
        // other values.
        if (fallbackThumbNailRef == null) {
            FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
            fallbackThumbNailRef = new FileCacheResult(null, null, fileCache.getFallbackImage(), -1L, null, -1L);
        }
        return fallbackThumbNailRef;
    }

    //**************************************************************************
    // Lazy information (calculations).
    //**************************************************************************

    private boolean computedAssetFlagsValid = false;

    /**
     * Unlike most flags below, this one is not reset at the start of computeAssetFlags and is only
     * assigned when assetRef is non-null.
     */
    private boolean hasParentRel = false;

    private boolean hasMasterFile = false;

    private boolean hasActualParentRel = false;

    private boolean usesOPIStorage = false;

    private boolean usesDummyStorage = false;

    private boolean usesPreviewStorage = false;

    private boolean hasCopyTemplate = false;

    private boolean hasInputFormTemplate = false;

    private boolean hasOutputTransformationTemplate = false;

    private boolean hasTargetParentRel = false;

    private boolean hasUserParentRel = false;

    private boolean hasVariantParentRel = false;

    private AssetTyping.AssetRelSubType variantParentRelSubType;

    private boolean hasUpdateContentParent = false;

    private boolean hasUpdateContentSelf = false;

    private boolean hasUpdateGeometryParent = false;

    private boolean hasUpdateGeometrySelf = false;

    private boolean hasUpdateGeometryChild = false;

    /**
     * Starts at -2 and stays there while computeAssetFlags runs with a null assetRef.
     */
    private int placementCount = -2;

    /** */
    public void invalidateAssetInfo()
    {
        // Only icon is cleared, but getIcon rebuilds both icons whenever either one is null.
        icon = null;
        // Forces the next flag getter to call computeAssetFlags again, which matters because the
        // flags depend on the parent node at the time they were computed.
        computedAssetFlagsValid = false;
        deadlineOffsetString = null;
        thumbNailRefs = null;
        thumbNailAssetStorages = null;
    }

    /** */
    private void
    computeAssetFlags()
    {
        // Flags are reset first so that a recomputation after invalidateAssetInfo cannot keep
        // values found for an earlier parent.
        hasActualParentRel = false;
        usesOPIStorage = false;
        usesDummyStorage = false;
        usesPreviewStorage = false;
        hasCopyTemplate = false;
        hasInputFormTemplate = false;
        hasOutputTransformationTemplate = false;
        hasTargetParentRel = false;
        hasUserParentRel = false;
        hasVariantParentRel = false;
        
        hasUpdateContentParent = false;
        hasUpdateContentSelf = false;
        
        hasUpdateGeometryParent = false;
        hasUpdateGeometryChild = false;
        hasUpdateGeometrySelf = false;
        
        variantParentRelSubType = null;

        if (assetRef != null) {
            Asset asset = assetRef.getAsset();

            // These self-related values depend only on the asset itself, not on the parent node.
            hasParentRel = asset.struct().getParentAssetRelIter().exists();
            hasMasterFile = asset.isHasMasterFile();
            hasUpdateContentSelf = AssetUtil.hasUpdateContent(asset);
            hasUpdateGeometryParent = AssetUtil.hasUpdateGeometryParentTarget(asset) ||
                                          AssetUtil.hasUpdateGeometryParentVariant(asset);
            hasUpdateGeometrySelf = asset.isHasUpdateGeometry();
            hasUpdateGeometryChild = AssetUtil.hasUpdateGeometryChildTarget(asset) ||
                                        AssetUtil.hasUpdateGeometryChildVariant(asset);
            
            AssetTreeNode parent = getParent();
            // Parent-relative flags need a parent node that holds an asset; the rels iterated are
            // those from this asset to that parent asset, and the template checks below use the
            // parent asset's id.
            if (parent != null && parent.assetRef != null) {

                DataObjectIterable<ParentAssetRel> rels = asset.struct().getParentAssetRelIter(parent.assetRef.getAsset());
                Iterator<ParentAssetRel> iterator = rels.iterator();
                while (iterator.hasNext()) {
                    ParentAssetRel parentRel = iterator.next();
                    AssetTyping.AssetRelType type = parentRel.getType();
                    if (type == AssetTyping.AssetRelType.ACTUAL) {
                        hasActualParentRel = true;
                        // If several ACTUAL rels exist, the last one iterated decides this value,
                        // while the storage flags accumulate across all of them.
                        hasUpdateContentParent = parentRel.isHasUpdateContent();
                        // Check the storage keys used by the element rels.
                        for (AssetElementRel<?> elementRel : parentRel.getAssetElementRelIter()) {
                            // Comparing from the constant side keeps a null child storage key from
                            // throwing.
                            if ("opi".equals(elementRel.getChildStorageKey())) {
                                usesOPIStorage = true;
                            } else if ("dummy".equals(elementRel.getChildStorageKey())) {
                                usesDummyStorage = true;
                            } else if ("preview".equals(elementRel.getChildStorageKey())) {
                                usesPreviewStorage = true;
                            }
                        }
                    } else if (type == AssetTyping.AssetRelType.TARGET) {
                        hasTargetParentRel = true;
                    } else if (type == AssetTyping.AssetRelType.USER) {
                        hasUserParentRel = true;
                    } else if (type == AssetTyping.AssetRelType.VARIANT) {
                        hasVariantParentRel = true;
                        // Likewise the last VARIANT rel iterated supplies the subtype.
                        variantParentRelSubType = parentRel.getSubtype();
                    }
                    
                }
                
                
                // check for templates
                if (AssetUtil.hasTemplate(asset, "evtator:copy-template", parent.assetRef.getId())) {
                    hasCopyTemplate = true;
                }
                if (AssetUtil.hasTemplate(asset, "evtator:input-form", parent.assetRef.getId())) {
                    hasInputFormTemplate = true;
                }
                if (AssetUtil.hasTemplate(asset, "evtator:output-form", parent.assetRef.getId())) {
                    hasOutputTransformationTemplate = true;
                }
                
                placementCount = 0;
                ParentAssetRel parentRel = asset.struct().getParentAssetRel(
                    parent.assetRef.getAsset(),
                    AssetTyping.AssetRelType.ACTUAL);
                if (parentRel != null) {
                    DataObjectIterable<ParentAssetElementRel> parentRels = parentRel.getAssetElementRelIter();
                    // Example: an ACTUAL rel to the parent with three element rels gives a
                    // placement count of 3; no ACTUAL rel leaves it 0.
                    placementCount += parentRels.count();
                }
            } else {
                // No parent node.
                placementCount = -1;
            }
        }

        // Marked valid even when assetRef is null, so the getters return the reset defaults until
        // invalidateAssetInfo is called.
        computedAssetFlagsValid = true;
    }

    /**
     *
     * Asset has update geometry target or variant parent rel.
     *
     */
    public boolean getHasUpdateGeometryParent()
    {
        // Every flag getter follows this pattern: the first read after creation or invalidation
        // computes all flags at once, later reads return the cached value.
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasUpdateGeometryParent;
    }

    /** */
    public boolean getHasUpdateGeometrySelf()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasUpdateGeometrySelf;
    }

    /** */
    public boolean getHasUpdateGeometryChild()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasUpdateGeometryChild;
    }

    /** */
    public boolean getHasUpdateContentParent()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasUpdateContentParent;
    }

    /** */
    public boolean getHasUpdateContentSelf()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasUpdateContentSelf;
    }
    
    /** */
    public boolean getHasParentRel()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasParentRel;
    }

    /** */
    public boolean getHasMasterFile()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasMasterFile;
    }

    /** */
    public boolean getHasUserParentRel()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasUserParentRel;
    }

    /**
     * True if the asset has an actual rel to the parent node's asset.
     */
    public boolean getHasActualParentRel()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasActualParentRel;
    }

    /**
     * True if the asset's actual rel to the parent node's asset
     * contains an element rel with "opi" storage.
     */
    public boolean getUsesOPIStorage()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return usesOPIStorage;
    }

    /**
     * True if the asset's actual rel to the parent node's asset
     * contains an element rel with "dummy" storage.
     */
    public boolean getUsesDummyStorage()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return usesDummyStorage;
    }

    /**
     * True if the asset's actual rel to the parent node's asset
     * contains an element rel with "preview" storage.
     * */
    public boolean getUsesPreviewStorage()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return usesPreviewStorage;
    }

    /** True if the asset has a target rel to the parent node's asset. */
    public boolean getHasTargetParentRel()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasTargetParentRel;
    }

    /** */
    public boolean getHasVariantParentRel()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasVariantParentRel;
    }

    /**
     * The subtype of the asset's variant rel to the parent node's asset,
     * or null.
     */
    public AssetTyping.AssetRelSubType getVariantParentRelSubType()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return variantParentRelSubType;
    }

    /** */
    public boolean getHasCopyTemplateParentRel()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasCopyTemplate;
    }

    /** */
    public boolean getHasInputFormularTemplateParentRel()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasInputFormTemplate;
    }

    /** */
    public boolean getHasOutputTranslationTemplateParentRel()
    {
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return hasOutputTransformationTemplate;
    }

    /**
     * Returns:
     *  -1 if no parent node is available
     *  -2 if no computation took place yet
     * else the number of usages inside the parent.
     */
    public int getPlacementCount()
    {
        // Example: a node directly under a name-only root gets -1, because its parent has no asset
        // ref.
        if (!computedAssetFlagsValid) {
            computeAssetFlags();
        }
        return placementCount;
    }

    /** */
    private String deadlineOffsetString = null;

    /**
     * Returns deadline offset if there is a deadline (else null) and
     * "?" if the deadline information could not be parsed as a date.
     */
    public String getDeadlineOffsetString()
    {
        // A null cache means not yet computed, or that the asset had no deadline last time.
        if (deadlineOffsetString == null) {
            if (assetRef == null) {
                // Name-only nodes cache an empty string, so later calls return it without
                // rechecking.
                deadlineOffsetString = "";
                return deadlineOffsetString;
            }

            // Compute deadline offset.
            Date d = null;
            String deadline = getAssetRef().getAsset().xml().getAttr("deadline", null);
            if (deadline == null) {
                // Not cached, so the deadline attribute is read again on each call while it is
                // missing.
                return null;
            }
            try {
                d = XsDateTime.fromString(XsDateTime.XsDateTimeType.DATE_TIME, deadline);
            } catch (Exception e) {
                // Parse failures are cached as "?" until invalidateAssetInfo clears the string.
                deadlineOffsetString = "?";
                return deadlineOffsetString;
            }
            // Cached, so the text keeps the value from the first computation until invalidated.
            deadlineOffsetString = DateFormatUtil.formatOffset(d);
        }

        return deadlineOffsetString;
    }

    //**************************************************************************
    // Icon handling.
    //**************************************************************************

    /** Icons for node. */
    private Icon icon;

    /** Icons for node. Bright version. */
    private Icon iconBright;

    /** Returns the icon for the asset. */
    public Icon getIcon(Color bgColor)
    {
        // The bright icon is chosen when the background is not reported as bright.
        boolean useBrightIcon = !Colors.isBrightColor(bgColor);
        if (icon == null || iconBright == null) {
            if (assetRef != null) {
                Asset asset = assetRef.getAsset();
                // These locals shadow the fields; setAssetIcon is what stores them.
                Icon icon = assetQueryModel.getAppSession().getAssetIcon(asset, false);
                Icon iconBright = assetQueryModel.getAppSession().getAssetIcon(asset, true);
                setAssetIcon(icon, iconBright);
            } else {
                Icon unknownIcon = AbstractApplication.getInstance().getUnknownIcon();
                // Non-leaf name-only nodes get the group icon, with the unknown icon as fallback.
                if (!isLeaf()) {
                    // Directory icon.
                    icon = AbstractApplication.getInstance().getIcon("assettype-group", unknownIcon, false);
                    iconBright = AbstractApplication.getInstance().getIcon("assettype-group", unknownIcon, true);
                } else {
                    // Special node icon.
                    iconBright = null;
                    // Leaf name-only nodes have no icon, and since both fields stay null they are
                    // recomputed on every call.
                    icon = null;
                }
            }
        }

        // May return null for leaf name-only nodes.
        return useBrightIcon ? iconBright : icon;
    }

    /**
     */
    private void setAssetIcon(Icon newIcon, Icon newIconBright)
    {
        // Name-only nodes never get wrapped asset icons.
        if (assetRef == null) {
            return;
        }
        // Both variants are wrapped before being cached in the fields.
        AssetIcon assetIcon = new AssetIcon(newIcon);
        AssetIcon assetIconBright = new AssetIcon(newIconBright);
        
        icon = assetIcon;
        iconBright = assetIconBright;
    }

    //**************************************************************************
    // Placeholder node animation.
    //**************************************************************************

    /** */
    private boolean isPlaceholderNode = false;

    /** The placeholder node animation. */
    private Timer animationTimer;

    /** Current animation position. */
    private int animationCounter = 0;

    /** The list of animation strings. */
    private String [] animationStrings = new String [] {
        "", ".", "..", "...", "....", "...", "..", "."
    };

    /** Animation delay in millis. */
    private static final int ANIMATION_DELAY = 150;

    /** */
    private static final int MAX_ANIMATION_DURATION = 60000;

    /**
     * Sets this node as a placeholder node.
     * Placeholder nodes show an animated text as their name.
     */
    public void setPlaceholderNode(boolean flag)
    {
        // The flag is stored before the timer check, so repeated calls with true keep a single
        // running timer.
        isPlaceholderNode = flag;
        if (flag) {
            if (animationTimer != null) {
                return;
            }

            // A Swing Timer fires its action events on the event dispatch thread, so the name
            // updates and model events run there.
            animationTimer = new Timer(ANIMATION_DELAY, new ActionListener () {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    animate();

                    // With a 150 ms delay, 400 ticks is about 60000 ms, the value
                    // MAX_ANIMATION_DURATION reports; the counter is not reset by stopAnimation,
                    // so it counts across restarts.
                    if (animationCounter > 400) {
                        // Absolute maximum of animation duration reached.
                        logger.warning("Placeholder node animation timeout reached (" + MAX_ANIMATION_DURATION + "ms)");
                        // Stops the timer only; isPlaceholderNode stays true and name keeps its
                        // last animation string.
                        stopAnimation();
                    }
                }
            });

            // Shows the first frame at once instead of waiting for the first tick.
            animate();
            animationTimer.start();
        } else {
            stopAnimation();
        }
    }

    /** */
    private void animate()
    {
        // Cycles through the eight strings; for example a counter of 10 gives 10 % 8 = 2, which is
        // "..".
        name = animationStrings[animationCounter % (animationStrings.length)];
        // The changed name is visible only on name-only nodes, because toString shows the asset
        // name when assetRef is set.
        assetQueryModel.fireTreeNodeChanged(this);
        animationCounter++;
    }

    /** */
    private void stopAnimation()
    {
        // Safe to call when no animation is running, as disposeDescendants and
        // setPlaceholderNode(false) do.
        if (animationTimer == null) {
            return;
        }

        animationTimer.stop();
        // Clearing the reference lets a later setPlaceholderNode(true) create a new timer.
        animationTimer = null;
    }

    /** Returns true if this node is a placeholder node. */
    public boolean
    isPlaceholderNode()
    {
        return isPlaceholderNode;
    }

    //----------------------------------------------------------------------
    /** Return the "toString" output. */
    @Override
    public String toString()
    {
        // Name-only nodes return their label, which may be null or an animation string.
        if (assetRef == null) {
            return name;
        }
        return assetRef.getAsset().getName();
    }

    /** Returns the complete tree as XML document. */
    public AXml toXmlTree()
    {
        AXml node;
        if (assetRef == null) {
            // Name-only nodes become a "root" element so that their children still have a
            // container.
            node = AXml.createElement("root");
        } else {
            // Each asset node contributes the copy from cloneMutableFlat, to which the child
            // subtrees are appended in child order.
            node = assetRef.getAsset().xml().cloneMutableFlat();
        }

        int childCount = getChildCount();
        for (int i = 0; i <childCount; i++) {
            AssetTreeNode childNode = (AssetTreeNode)getChildAt(i);
            node.appendChild(childNode.toXmlTree());
        }

        return node;
    }

    //-----------------------------------------------------------------------
    /** returns zero-level string with children */
    public String getChildrenString(){
        // Child labels joined by single spaces; no children give an empty string and two children
        // named A and B give "A B".
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<getChildCount(); i++){
            if (i > 0){
                buf.append(" ");
            }
            buf.append(getChildAt(i).toString());
        }
        return buf.toString();
    }

    /** */
    public TreePath getTreePath(){
        List<javax.swing.tree.TreeNode> node_list = new ArrayList<javax.swing.tree.TreeNode>();
        // Walks up through getParent, so the path runs from the tree root down to this node.
        fillPathList(this, node_list);
        Object [] path = node_list.toArray();
        return new TreePath(path);
    }

    /** Fills the path list. */
    private void fillPathList(javax.swing.tree.TreeNode node, List<javax.swing.tree.TreeNode> list){
        if (node == null) {
            return;
        }
        // Prepending keeps the root first: for root R, child C and this node N the list becomes
        // [R, C, N].
        list.add(0, node);
        fillPathList(node.getParent(), list);
    }

    /** Action for querying the children of the node. */
    public Action getQueryChildrenAction()
    {
        return queryChildrenAction;
    }

    /**
     * Action for querying the children of the node.
     */
    public void setQueryChildrenAction(Action action)
    {
        queryChildrenAction = action;
    }

    /**
     * Returns the sorting of this asset's target rel to the
     * query model's target asset, or 0 if there is none.
     */
    public int getCollectionSorting()
    {
        // Needs a non-null assetRef and a query model with a target asset ref; the sorting comes
        // from this asset's TARGET rel to that target.
        ParentAssetRel assetRel =
            getAssetRef().getAsset().struct().getParentAssetRel(
                getAssetQueryModel().getTargetAssetRef().getAsset(),
                AssetTyping.AssetRelType.TARGET);
        return assetRel != null ? assetRel.getSorting() : 0;
    }

    /** Sets related state. */
    public void setIsRelatedToSelectedAsset(boolean f)
    {
        isRelatedToSelectedAsset = f;
    }

    /** Returns related state. */
    public boolean isRelatedToSelectedAsset()
    {
        return isRelatedToSelectedAsset;
    }

    /** Sets variant-of state. */
    public void setIsVariantOfSelectedAsset(boolean f)
    {
        isVariantOfSelectedAsset = f;
    }

    /** Returns variant-of state. */
    public boolean isVariantOfSelectedAsset()
    {
        return isVariantOfSelectedAsset;
    }

    public void addChild(TreeNode<AssetRef> child) {
        // Casts to MutableTreeNode, so the given child must be a Swing tree node such as another
        // AssetTreeNode.
        add((MutableTreeNode) child);
    }

    @Override
    public TreeNode<AssetRef> getChild(int index) {
        // Assumes every child implements the generic TreeNode interface, as AssetTreeNode does.
        return (TreeNode<AssetRef>) getChildAt(index);
    }

    public int getIndex(AssetTreeNode child) {
        // Gives AssetTreeNode arguments an exact match, so callers need no cast to choose among
        // the getIndex overloads.
        return getIndex((javax.swing.tree.TreeNode) child);
    }
    
    @Override
    public int getIndex(TreeNode<AssetRef> child) {
        return getIndex((MutableTreeNode) child);
    }

    @Override
    public PropertySet getPropertySet() {
        if (properties == null) {
            // Created on first request, so nodes that never use properties hold none.
            properties = new PropertySet();
        }
        return properties;
    }

    @Override
    public AssetRef getInfo() {
        return assetRef;
    }

    public void removeChild(int index) {
        remove(index);
    }

    @Override
    public void setInfo(AssetRef info) {
        this.assetRef = info;
    }

    @Override
    public AssetTreeNode getParent() {
        // Every parent must be an AssetTreeNode, otherwise this cast throws.
        return (AssetTreeNode) super.getParent();
    }

    public void insert(TreeNode<AssetRef> newChild, int childIndex) {
        insert((MutableTreeNode) newChild, childIndex);
    }

    public void insert(AssetTreeNode newChild, int childIndex) {
        insert((MutableTreeNode) newChild, childIndex);
    }

    public void setParent(TreeNode<AssetRef> newParent) {
        setParent((MutableTreeNode) newParent);
    }

    public void setParent(AssetTreeNode newParent) {
        setParent((MutableTreeNode) newParent);
    }

    @Override
    public List<AssetTreeNode> getChildren() {
        // Copies the children enumeration into a new list, so changes to the returned list do not
        // affect the node.
        return (List) Collections.list(children());
    }

    @Override
    public int nodeDepth() {
        return getLevel();
    }

    @Override
    public Iterable<AssetTreeNode> getPathIt() {
        // getPath returns the nodes from the root to this node.
        javax.swing.tree.TreeNode[] treeNodes = getPath();
        if (treeNodes == null) {
            return null;
        }
        ArrayList<AssetTreeNode> assetTreeNodeList = new ArrayList<>();
        for (javax.swing.tree.TreeNode node : treeNodes) {
            // Each node on the path is cast, so every ancestor must be an AssetTreeNode.
            assetTreeNodeList.add((AssetTreeNode) node);
        }
        return assetTreeNodeList;
    }

    /** The asset-rel info to be used when lazy-loading children. */
    public DirectedAssetRelType getAssetRelInfo() {
        return assetRelInfo;
    }

    /**
     * Returns the parentRel.
     */
    public boolean isParentRel()
    {
        return isParentRel;
    }

    /** For search results: Relevance value of this asset. */
    public Double getRelevance() {
        return relevance;
    }

    /** For search results: Relevance value of this asset. */
    public void setRelevance(Double relevance) {
        this.relevance = relevance;
    }

    @Override
    public boolean isStillAlive() {
        // Becomes false once disposeDescendants has run on this node or on any ancestor.
        return !isDisposed;
    }

}
