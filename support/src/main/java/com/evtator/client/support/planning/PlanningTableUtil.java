/*
 * Builds a forest of tree nodes for a planning table from the elements placed on an asset's pages.
 * buildTree takes the root asset's target root element, or its actual one if there is none, and
 * reads that element's page children. It makes one root node for each placed element whose print
 * region matches the variant key, or for every placed element when the key is "Original".
 * addChildren then walks each element's nested child elements and relations, resolves every
 * related asset through findAsset against the given asset array, and turns each resolved element
 * into a node via createNode, which recurses back into addChildren. With filterDuplicates set,
 * sets of visited elements keep an element from appearing twice in one scope.
 */
package com.evtator.client.support.planning;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class PlanningTableUtil {
    private static Logger logger = Logger.getLogger(PlanningTableUtil.class.getName());

    public static List<DefaultTreeNode<ElementTableObject>> buildTree(AssetRef rootAssetRef, AssetRef[] assetRefTree, boolean filterDuplicates) {
        return buildTree(rootAssetRef, assetRefTree, filterDuplicates, null);
    }

    /**
     * Returns an empty list when the root asset ref is null or when the asset has neither a target
     * nor an actual root element; root nodes follow page order and, within a page, the order of
     * its element relations.
     */
    public static List<DefaultTreeNode<ElementTableObject>> buildTree(AssetRef rootAssetRef, AssetRef[] assetRefTree, boolean filterDuplicates,
            String regionVariantKey) {
        // Shared by every page in the loop below, so with filterDuplicates set, an element placed
        // on two pages gets a root node only on the first of them.
        Set<AssetElement> visitedRootElements = new HashSet<AssetElement>();
        List<DefaultTreeNode<ElementTableObject>> newRootNodes = new ArrayList<DefaultTreeNode<ElementTableObject>>();
        if (rootAssetRef == null) {
            return newRootNodes;
        }
        List<AssetElement> pageElements = null;
        // we prefer that we have placed target page elements
        AssetElement rootElement = rootAssetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.TARGET);
        if (rootElement == null) {
            rootElement = rootAssetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        }
        if (rootElement != null) {
            // Pages are the child sequence of the root element; each page's element relations
            // point at the placed elements.
            pageElements = rootElement.struct().getChildSequenceIter().toList();
        }
        if (pageElements == null) {
            return newRootNodes;
        }
        for (AssetElement pageElement : pageElements) {
            for (ChildAssetElementRel placedElementRel : pageElement.struct().getChildAssetElementRelIter()) {
                String printRegionVal = com.evtator.client.support.planning.PlanningUtil.getPrintRegionVarValueFromElemRel((AssetElementRel) placedElementRel);
                if ("Original".equals(regionVariantKey) || printRegionVal.equals(regionVariantKey)) {
                    // Relations whose child asset is not in assetRefTree are skipped silently
                    // here, unlike in addChildren, which logs them.
                    Asset asset = findAsset(placedElementRel.getChildAsset(), assetRefTree);
                    if (asset == null) {
                        continue;
                    }
                    // The element is looked up by the relation's own type and child index.
                    AssetElement placedElement = asset.struct().getAssetElementByIndex(placedElementRel.getType(), placedElementRel.getChildIdx());
                    if (placedElement == null) {
                        logger.severe("Found no element for element rel. Inconsistent asset structure?");
                        continue;
                    }
                    if (filterDuplicates) {
                        if (visitedRootElements.contains(placedElement)) {
                            continue;
                        }
                        visitedRootElements.add(placedElement);
                    }
                    ElementTableObject tableElement = new ElementTableObject(asset, placedElement, (AssetElementRel) placedElementRel);
                    DefaultTreeNode<ElementTableObject> node = new DefaultTreeNode<ElementTableObject>(tableElement);
                    newRootNodes.add(node);
                    List<DefaultTreeNode<ElementTableObject>> children = new ArrayList<DefaultTreeNode<ElementTableObject>>();
                    // Elements already added below this node; with filterDuplicates
                    // set, an element is not added a second time.
                    Set<AssetElement> visitedChildElements = new HashSet<AssetElement>();
                    addChildren(placedElement, children, assetRefTree, filterDuplicates, visitedChildElements);
                    // For a target element, the children of its actual counterpart are appended
                    // after its own children in the same list and share visitedChildElements, so
                    // with filterDuplicates set, an element reachable from both appears once.
                    if (placedElement.getType() == AssetTyping.AssetRelType.TARGET) {
                        AssetElement actualPlacedElement = placedElement.struct().getActualElement();
                        if (actualPlacedElement != null) {
                            addChildren(actualPlacedElement, children, assetRefTree, filterDuplicates, visitedChildElements);
                        }
                    }
                    node.setChildren(children);
                }
            }
        }
        return newRootNodes;
    }

    private static DefaultTreeNode<ElementTableObject> createNode(AssetElement childElement, ChildAssetElementRel childElementRel, AssetRef[] assetRefTree,
            boolean filterDuplicates) {
        Asset asset = childElement.getAssetDTO();
        ElementTableObject tableElement = new ElementTableObject(asset, childElement, (AssetElementRel) childElementRel);
        DefaultTreeNode<ElementTableObject> node = new DefaultTreeNode<ElementTableObject>(tableElement);
        List<DefaultTreeNode<ElementTableObject>> children = new ArrayList<DefaultTreeNode<ElementTableObject>>();
        // Each created node starts a fresh visited set, so duplicate filtering covers only the
        // children of this one node, not its ancestors or siblings.
        addChildren(childElement, children, assetRefTree, filterDuplicates, new HashSet<AssetElement>());
        node.setChildren(children);
        return node;
    }

    /**
     * Appends nodes to nodeList rather than returning them. Nested child elements get no nodes of
     * their own; their relations are flattened into the same list, ahead of the relations of
     * element itself.
     */
    private static void addChildren(AssetElement element, List<DefaultTreeNode<ElementTableObject>> nodeList, AssetRef[] assetRefTree, boolean filterDuplicates,
            Set<AssetElement> visitedElements) {
        for (AssetElement childElement : element.struct().getChildElementsIter()) {
            addChildren(childElement, nodeList, assetRefTree, filterDuplicates, visitedElements);
        }
        for (ChildAssetElementRel childElementRel : element.struct().getChildAssetElementRelIter()) {
            Asset asset = findAsset(childElementRel.getChildAsset(), assetRefTree);
            if (asset == null) {
                logger.severe("Found no asset for element rel. Inconsistent asset structure? Asset-ID: " + childElementRel.getChildAsset() + ", parent asset-ID: "
                        + childElementRel.getParentAsset());
                continue;
            }
            // Unlike the root level in buildTree, the index is resolved with the parent element's
            // type, not the relation's type.
            AssetElement childElement = asset.struct().getAssetElementByIndex(element.getType(), childElementRel.getChildIdx());
            if (childElement == null) {
                logger.severe("Found no element for element rel. Inconsistent asset structure?");
                continue;
            }
            if (filterDuplicates) {
                if (visitedElements.contains(childElement)) {
                    continue;
                }
                visitedElements.add(childElement);
            }
            nodeList.add(createNode(childElement, childElementRel, assetRefTree, filterDuplicates));
        }
    }

    /**
     * Linear search by id that returns the first matching asset, or null when the array is null or
     * holds no asset with that id.
     */
    static Asset findAsset(long assetID, AssetRef[] assetRefTree) {
        if (assetRefTree == null) {
            return null;
        }
        for (AssetRef assetRef : assetRefTree) {
            if (assetRef.getAsset().getId() == assetID) {
                return assetRef.getAsset();
            }
        }
        return null;
    }
}
