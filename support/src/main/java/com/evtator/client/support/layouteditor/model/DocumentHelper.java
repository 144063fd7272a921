/*
 * Static operations that change a document's tree of layout-editor components: moving or resizing
 * a pagearea or box, copying a pagearea from an asset element tree, placing and removing snippets,
 * and detaching pagearea subtrees. Move and resize share the same preparation before the geometry
 * changes. Unless the component is in state 1, 4 or 7, it gets a preview if it lacks one, and its
 * parent's prepareMoveOfChildComponent is called. Each mutating path sets state bit 2 on the
 * affected page. Copy and place use the document's shared ComponentBuilder, resetting it before
 * and after use, and check each new component with assertions.
 */
package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetElement;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Some functionality around documents.
 */
public final class DocumentHelper {

    /**
     * Both the component and the new parent must belong to the same document, which is asserted.
     * The old parent is captured first because the component is detached from it when the parent
     * changes.
     */
    public static void movePageareaOrBox(DocumentComponent dragComponent, Container newParent, Point2D.Double targetOffsetPt) {
        assert dragComponent.isPageareaBox() || dragComponent.isBox() : "cannot move component " + dragComponent;
        assert dragComponent.getDocument() == newParent.getDocument() : "attempt to move pagearea between different documents";

        Container oldParent = dragComponent.getParent();
        // Components in state 1, 4 or 7 skip preparation. For the rest, a preview is resolved
        // unless one exists or the component is a box in state 9 or 11. The parent is then told of
        // the move, and at this point it is still the old parent, since reparenting happens below.
        if (!dragComponent.hasState(1) && !dragComponent.hasState(4)
                && !dragComponent.hasState(7)) {
            // resolve a preview if the component has none yet
            if (dragComponent.getPreview() == null && !(dragComponent.isBox()
                    && (dragComponent.hasState(9) || dragComponent.hasState(11)))) {
                ComponentPreview preview = PreviewResolver.getComponentPreview(dragComponent);
                dragComponent.setPreview(preview);
            }
            dragComponent.getParent().prepareMoveOfChildComponent(dragComponent);


        }

        // Reparenting only happens when the parent actually changes. A move within the same parent
        // only changes the position. A pagearea in state 1 that gets a new parent is flagged as
        // copy root, which detachPagearea checks later.
        if (oldParent != newParent) {
            dragComponent.removeFromParentAndPage();
            assert dragComponent.getParent() == null : "pagearea not detached from parent";
            newParent.addChildComponent(dragComponent);
            assert dragComponent.getParent() == newParent : "pagearea not attached to new parent";
            if (dragComponent.isPageareaBox() && dragComponent.hasState(1)) {
                ((Pagearea) dragComponent).setCopyRoot(true);
            }
        }

        // The position is applied after reparenting, so the component is already under newParent
        // when it moves.
        dragComponent.moveComponent(targetOffsetPt.x, targetOffsetPt.y);

        // update page-collection
        oldParent.getPage().setStateBits(2);
        // Both pages are marked. When old and new parent share a page, the same bit is simply set
        // twice.
        newParent.getPage().setStateBits(2);
    }

    /**
     * Builds a new pagearea tree from rootElement and its descendants and attaches it to
     * targetComponent at targetOffsetPt. The builder is reset first so nothing from an earlier
     * build carries over, and it is reset again at the end.
     */
    public static Pagearea copyPagearea(Container targetComponent, AssetRef pageareaAssetRef, AssetElement rootElement, Point2D.Double targetOffsetPt) {
        ComponentBuilder builder = targetComponent.getDocument().getComponentBuilder();
        builder.reset();

        // collect all new components in a temporary array, which is sorted Z.
        List<AssetElement> childElementsTree = rootElement.struct().getChildElementsRecursiveIter().toList();
        // The elements are sorted with the Z comparator before init, so the components are created
        // in Z order rather than in tree-traversal order.
        AssetElement[] childElementsTreeArr = childElementsTree.toArray(new AssetElement[childElementsTree.size()]);
        Arrays.sort(childElementsTreeArr, DocumentComponent.Z_ORDER_COMPARATOR);
        Pagearea pagearea = builder.createPagearea(null, pageareaAssetRef, rootElement, true);

        pagearea.init(builder, childElementsTreeArr, -1);

        // pagearea must have been detached before!
        assert pagearea.getParent() == null : "pagearea already has a parent";
        assert pagearea.getPage() == null : "pagearea already attached to page";

        // Chaining runs before attaching and links only boxes inside this new pagearea.
        fixChainedBoxes(pagearea);

        // attach pagearea to new parent
        targetComponent.addChildComponent(pagearea);

        assert pagearea.getParent() == targetComponent : "pagearea not attached to new parent";

        // The pagearea and every descendant are checked for parent, page, document and
        // registration in the document's map and list. These are assertions only, so they do
        // nothing unless assertions are enabled.
        checkNewComponent(pagearea, targetComponent);
        for (DocumentComponent c : pagearea.getChildComponentsRecursive()) {
            checkNewComponent(c, targetComponent);
        }
        // set position on page
        pagearea.bounds.x = targetOffsetPt.x;
        pagearea.bounds.y = targetOffsetPt.y;
        // Only the pagearea's own bounds are set. The recursive recalculation then updates the
        // page offsets of all descendants. The copy-root flag is what detachPagearea checks,
        // together with state 1, before deleting the whole subtree.
        pagearea.calculatePageOffsetRecursive();
        pagearea.setCopyRoot(true);

        builder.reset();
        return pagearea;
    }

    /**
     * Uses the same preparation as movePageareaOrBox, then resizes the component and marks its
     * page. The component must already have a parent and a page.
     */
    public static void resizePageareaOrBox(DocumentComponent component, Rectangle2D.Double newBounds) {
        if (!component.hasState(1) && !component.hasState(4)
                && !component.hasState(7)) {
            // resolve a preview if the component has none yet
            if (component.getPreview() == null && !(component.isBox()
                    && (component.hasState(9) || component.hasState(11)))) {
                ComponentPreview preview = PreviewResolver.getComponentPreview(component);
                component.setPreview(preview);
            }
            component.getParent().prepareMoveOfChildComponent(component);
        }
        component.resizeComponent(newBounds);

        // update page-collection
        component.getPage().setStateBits(2);

        component.setStateBits(false, 6);
    }

    /**
     * Chain boxes inside a pagearea.
     */
    private static void fixChainedBoxes(Pagearea pagearea) {
        // Link boxes, if necessary.
        ArrayList<Box> boxes = new ArrayList<Box>(20);
        // Boxes are collected recursively, so boxes in nested containers of the pagearea are
        // linked too. A box whose next index is -1, or points to an element not among these boxes,
        // stays unlinked.
        pagearea.getChildBoxesRecursive(boxes);
        for (Box box : boxes) {
            int nextIndex = box.getAssetElementStub().getNextIndex();
            if (nextIndex != -1) {
                Box nextBox = findBoxByElementIndex(nextIndex, boxes);
                if (nextBox != null) {
                    box.setNextBox(nextBox);
                }
            }
        }

    }

    private static Box findBoxByElementIndex(int elementIndex, Collection<Box> boxes) {
        // we must find the box with the given asset-index in boxes.
        for (Box box : boxes) {
            // This is a linear search that returns the first match or null. With n boxes,
            // fixChainedBoxes therefore does up to n*n comparisons, e.g. 400 for 20 boxes.
            if (box.getAssetElementIndex() == elementIndex) {
                return box;
            }
        }
        return null;
    }

    private static void checkNewComponent(DocumentComponent newComponent, Container targetComponent) {
        assert newComponent.getParent() != null : "parent not set for new component: " + newComponent;
        assert newComponent.getPage() == targetComponent.getPage() : "new component not attached to correct page: " + newComponent;
        assert newComponent.getDocument() == targetComponent.getDocument() : "new component not attached to document: " + newComponent;
        assert newComponent == targetComponent.getDocument().resolve(newComponent) : "new component not added to document's component map: " + newComponent;

        // indexOf finds an element equal to the new component, and the identity test then confirms
        // it is this very object.
        int i1 = targetComponent.getDocument().getComponents().indexOf(newComponent);
        assert (i1 >= 0) && newComponent == targetComponent.getDocument().getComponents().get(i1)
                : "new component not added to document's component list: " + newComponent;
    }

    public static void detachPagearea(Pagearea pagearea) {
        // update page-collection
        pagearea.getPage().setStateBits(2);

        // The whole subtree is collected before any detaching. The list is needed afterwards for
        // the final assertions, once parent links may have been removed.
        ArrayList<DocumentComponent> allComponentsOfTree = new ArrayList<DocumentComponent>(50);
        allComponentsOfTree.add(pagearea);
        pagearea.getChildComponentsRecursive(allComponentsOfTree);

        // Only a pagearea in state 1 that is also copy root is passed as deletable. In the other
        // two branches, which make the same call, the root is kept and marked state 3 while its
        // children are treated as deletable.
        if (pagearea.hasState(1) && pagearea.isCopyRoot()) {
            detachSubtree(pagearea, true);
        } else if (pagearea.hasState(1)) {
            detachSubtree(pagearea, false /*- pagearea is not copy-root */);
        } else {
            detachSubtree(pagearea, false /* - pagearea is not 'new' anyway */);
        }
        
        /*
         * Some final state checks
         */
        for (DocumentComponent c : allComponentsOfTree) {
            assert c.hasState(3) : "component not marked as detached: " + c;
            // Each component in state 1 must end with no page, and with either no parent or a
            // parent that is itself in state 1. A pagearea that is not copy root is exempt because
            // it was kept.
            if (c.hasState(1) && (c != pagearea || pagearea.isCopyRoot())) {
                assert c.getPage() == null : "component not detached from page: " + c;
                assert c.getParent() == null || c.getParent().hasState(1) : "component not detached from parent: " + c;
            }
        }
    }

    /**
     * A deletable node in state 1 is removed with its whole subtree; otherwise the node is marked
     * state 3 and each child is handled as deletable. Example: a kept pagearea holding one state-1
     * box and one other box removes the first box entirely and only marks the second, recursing
     * into its children.
     */
    private static void detachSubtree(DocumentComponent rootComponent, boolean canDeleteRootNode) {
        if (canDeleteRootNode && rootComponent.hasState(1)) {
            detachNewSubtree(rootComponent);
        } else {
            rootComponent.setStateBits(3);

            if (rootComponent.hasChildren()) {
                // The loop runs over a copy of the child list, so it is unaffected when detaching
                // a child changes the parent's children.
                ArrayList<DocumentComponent> children = new ArrayList<DocumentComponent>(rootComponent.getChildComponents());
                for (DocumentComponent child : children) {
                    detachSubtree(child, true /* assume all children of rootComponent can even be deleted */);
                }
            }
        }
        rootComponent.checkState();
    }

    /**
     * Every component in the subtree must already be in state 1, which the assertion message calls
     * 'new'. All are marked state 3, then the root leaves its parent and page. The whole list is
     * removed from the document before its cached fields are invalidated.
     */
    private static void detachNewSubtree(DocumentComponent rootComponent) {
        Document document = rootComponent.getDocument();
        
        ArrayList<DocumentComponent> allComponentsOfTree = new ArrayList<DocumentComponent>(50);
        allComponentsOfTree.add(rootComponent);
        rootComponent.getChildComponentsRecursive(allComponentsOfTree);
        for (DocumentComponent c : allComponentsOfTree) {
            assert c.hasState(1) : "detachNewSubtree: component not in 'new' state: " + c;
            c.setStateBits(3);
        }

        rootComponent.removeFromParentAndPage();
        document.removeComponents(allComponentsOfTree);
        document.invalidateCacheFields();
    }

    /**
     * Sets the array slot holding the given component to null; returns whether it was found.
     */
    static final boolean removeFromArr(DocumentComponent comp, DocumentComponent[] components) {
        // Compares by identity and clears only the first matching slot; the array keeps its
        // length.
        for (int i=0; i < components.length; i++) {
            if (comp == components[i]) {
                components[i] = null;
                return true;
            }
        }
        return false;
    }
    
    public static Snippet placeSnippet(Page targetPage, AssetRef snippetAssetRef, AssetElement rootElement, Point2D.Double targetOffsetPt) {
        ComponentBuilder builder = targetPage.getDocument().getComponentBuilder();
        builder.reset();
        
        // The snippet size is half the page dimension, clamped to 10..50 mm. A 210 mm page gives
        // 50, a 60 mm page gives 30, and a 15 mm page gives 10.
        double width = Math.max(10d, Math.min(targetPage.getWidthMm() / 2d, 50d));
        double height = Math.max(10d, Math.min(targetPage.getHeightMm() / 2d, 50d));
        Snippet snippet = builder.createSnippet(null, snippetAssetRef, rootElement, width, height);
        targetPage.addChildComponent(snippet);
        assert snippet.getParent() == targetPage : "pagearea not attached to new parent";
        checkNewComponent(snippet, targetPage);
        
        // set position on page
        snippet.bounds.x = targetOffsetPt.x;
        snippet.bounds.y = targetOffsetPt.y;
        // Unlike copyPagearea, only the snippet's own page offset is recalculated.
        snippet.calculatePageOffset();

        builder.reset();
        return snippet;
    }
    

    
    public static void removeSnippet(Snippet snippet) {
        Document document = snippet.getDocument();
        
        // update page-collection
        snippet.getPage().setStateBits(2);
        
        snippet.removeFromParentAndPage();
        document.removeComponent(snippet);
        document.invalidateCacheFields();
    }

}
