/*
 * Tree model whose nodes each carry a child list and a leaf flag. getChild returns null for a node
 * marked as a leaf and otherwise looks up its children list by index, so a non-leaf node needs a
 * non-null list.
 */
package com.evtator.client.support.applet.misc;

import java.util.List;

public class DefaultTreeModel<T> implements TreeModel<DefaultTreeModel.Node<T>> {

    public static class Node<T> {
        private List<Node<T>> children;
        private boolean isLeaf;
    }

    @Override
    public Node<T> getChild(Node<T> node, int index) {
        if (node.isLeaf) {
            return null;
        }
        return node.children.get(index);
    }

    @Override
    public int getChildCount(Node<T> node) {
        return 0;
    }

    @Override
    public Node<T> getRoot() {
        return null;
    }

    @Override
    public boolean isLeaf(Node<T> node) {
        return false;
    }

    @Override
    public void addListener(GenericTreeModelListener l) {
    }

    @Override
    public void removeListener(GenericTreeModelListener l) {
    }
}
