/*
 * A generic tree node holding a payload, a parent link, an ordered child list and a property set
 * that is created on first use. Nodes that insert, addChild and setChildren attach get this node
 * as their parent, and removeChild clears the parent of the node it removes. removeAllChildren
 * only empties the list. The path methods follow parent links upward from this node and fill an
 * array from its end, sized by nodeDepth.
 */
package com.evtator.client.support.misc;

import com.evtator.client.support.applet.util.PropertySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A simple implementation of the {@link MutableTreeNode} interface.
 *
 */
public class DefaultTreeNode<T> implements MutableTreeNode<T> {

    private MutableTreeNode<T> parent;
    private T info;
    private List<MutableTreeNode<T>> children;
    private PropertySet properties;

    public DefaultTreeNode(T info) {
        this.info = info;
        this.children = new ArrayList<MutableTreeNode<T>>();
    }

    @Override
    public MutableTreeNode<T> getParent() {
        return parent;
    }

    @Override
    public T getInfo() {
        return info;
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public MutableTreeNode<T> getChild(int index) {
        return children.get(index);
    }

    @Override
    public int getIndex(TreeNode<T> child) {
        return children.indexOf(child);
    }

    @Override
    public List<MutableTreeNode<T>> getChildren() {
        // The view is read-only but backed by the current list, so later insertions show through
        // until setChildren swaps in a new list.
        return Collections.unmodifiableList(children);
    }

    @Override
    public int nodeDepth() {
        // Depth counts parent links recursively: a root is 0 and a grandchild of the root is 2.
        if (parent == null) {
            return 0;
        } else {
            return 1 + parent.nodeDepth();
        }
    }

    @Override
    public void insert(MutableTreeNode<T> newChild, int childIndex) {
        // The parent is set before the add, so a bad index still leaves newChild pointing at this
        // node. Valid indices are 0 to the child count.
        newChild.setParent(this);
        children.add(childIndex, newChild);
    }

    @Override
    public void setParent(MutableTreeNode<T> newParent) {
        this.parent = newParent;
    }

    @Override
    public void removeChild(int index) {
        MutableTreeNode<T> child = children.remove(index);
        child.setParent(null);
    }

    @Override
    public void removeAllChildren() {
        // Removed children keep their parent reference, unlike removeChild.
        children.clear();
    }

    @Override
    public void addChild(MutableTreeNode<T> child) {
        insert(child, children.size());
    }

    @Override
    public void setChildren(Iterable<? extends MutableTreeNode<T>> children) {
        // The iterable is copied into a fresh list. The previous children are dropped without
        // their parent being reset.
        List<MutableTreeNode<T>> newChildren = new ArrayList<MutableTreeNode<T>>();
        for (MutableTreeNode<T> child : children) {
            newChildren.add(child);
            child.setParent(this);
        }
        this.children = newChildren;
    }

    @Override
    public void setInfo(T info) {
        this.info = info;
    }

    @SuppressWarnings("unchecked")
    @Override
    public MutableTreeNode<T>[] getPath() {
        // For a node of depth 2 the array has length 3. It is filled from index 2 down to 0, so
        // the root ends at index 0 and this node last.
        MutableTreeNode<T>[] result = new MutableTreeNode[nodeDepth() + 1];
        int i = result.length - 1;
        MutableTreeNode<T> currentNode = this;
        while (currentNode != null) {
            result[i] = currentNode;
            i--;
            currentNode = currentNode.getParent();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterable<TreeNode<T>> getPathIt() {
        int depth = nodeDepth() + 1;
        TreeNode<T>[] resultArr = new TreeNode[depth];
        int i = depth - 1;

        MutableTreeNode<T> currentNode = this;
        while (currentNode != null) {
            resultArr[i] = currentNode;
            i--;
            currentNode = currentNode.getParent();
        }
        // Arrays.asList returns a fixed-size list backed by the array.
        return Arrays.asList(resultArr);
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    @Override
    public PropertySet getPropertySet() {
        // The property set is created on first request.
        if (properties == null) {
            properties = new PropertySet();
        }
        return properties;
    }

    public boolean getAllowsChildren() {
        // Returns true only while the node actually has children.
        return !isLeaf();
    }

    public TreeNode<?> getChildAt(int childIndex) {
        return getChild(childIndex);
    }

    @Override
    public String toString() {
        // Returns null when no payload is set.
        return info != null ? info.toString() : null;
    }
}
