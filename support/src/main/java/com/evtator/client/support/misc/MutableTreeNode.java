package com.evtator.client.support.misc;

import java.util.List;

/**
 * Interface for node in a tree including `setChildren`, `addChild`, `removeChild`,
 * `removeAllChildren`, `insert`, `setParent`, `parent`, `child` and `path`.
 *
 */
public interface MutableTreeNode<T> extends TreeNode<T> {

    /**
     * Replaces all children with the given nodes, in iteration order.
     */
    public void setChildren(Iterable<? extends MutableTreeNode<T>> node);
    /**
     * Adds the provided node to this nodes list of children.
     */
    public void addChild(MutableTreeNode<T> child);
    /**
     * Removes the child with the provided index from this nodes list of
     * children.
     */

    public void removeChild(int index);

    /**
     * Removes all children from this node.
     */
    public void removeAllChildren();

    /**
     * Adds the provided node as child with the provided index.
     */
    public void insert(MutableTreeNode<T> child, int index);

    /**
     * Sets the new parent.
     */
    public void setParent(MutableTreeNode<T> parent);

    /**
     * These overrides narrow the return types so callers get mutable nodes without casts.
     */
    @Override
    public MutableTreeNode<T> getParent();

    @Override
    public MutableTreeNode<T> getChild(int index);

    @Override
    public MutableTreeNode<T>[] getPath();

    @Override
    public List<? extends MutableTreeNode<T>> getChildren();
}
