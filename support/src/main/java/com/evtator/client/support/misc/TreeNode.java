/*
 * Describes a node of a generic tree carrying an info value of type T, with access to its parent,
 * indexed children, path, depth and property set.
 */
package com.evtator.client.support.misc;

import com.evtator.client.support.applet.util.PropertySet;

import java.util.List;

/**
 * A node of a tree structure.
 */
public interface TreeNode<T> {

    TreeNode<T> getParent();

    T getInfo();

    void setInfo(T info);

    int getChildCount();

    TreeNode<T> getChild(int index);

    int getIndex(TreeNode<T> node);

    Object[] getPath();

    Iterable<? extends TreeNode<T>> getPathIt();

    List<? extends TreeNode<T>> getChildren();

    boolean isLeaf();

    int nodeDepth();

    PropertySet getPropertySet();
}
