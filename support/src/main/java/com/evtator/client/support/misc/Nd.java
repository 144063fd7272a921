package com.evtator.client.support.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Basic container for tree nodes: every node may have a payload and child nodes.
 */
public class Nd<T> {

    private Nd<T> parent;
    private T info;
    private List<Nd<T>> children;

    private Nd(T info) {
        this(info, null);
    }

    /**
     * A null list means no children. The list is copied, so later changes to it do not affect this
     * node, and each child gets this node as its parent.
     */
    private Nd(T info, List<Nd<T>> children) {
        if (children == null) {
            children = Collections.emptyList();
        }
        this.info = info;
        this.children = new ArrayList<Nd<T>>(children);
        for (Nd<T> child : children) {
            child.parent = this;
        }

    }

    /**
     * Creates a new leaf node with the provided payload.
     */
    public static <T> Nd<T> create(T info) {
        return new Nd<T>(info);
    }

    /**
     * Creates a new node with the provided payload.
     */
    public static <T> Nd<T> create(T info, List<Nd<T>> children) {
        return new Nd<T>(info, children);
    }

    /** Provides the parent node. */
    public Nd<T> getParent() {
        return parent;
    }

    /** Provides the payload. */
    public T getInfo() {
        return info;
    }

    /** Sets the payload. */
    public void setInfo(T info) {
        this.info = info;
    }

    public int getChildCount() {
        return children.size();
    }

    public Nd<T> getChild(int index) {
        return children.get(index);
    }

    /**
     * Removes the specified range of children.
     */
    public void removeChildren(int startIndex, int endIndex) {
        // Removes the range [startIndex, endIndex); an endIndex at or below startIndex removes
        // nothing.
        int count = endIndex - startIndex;
        while(count-- > 0) {
            // Later elements shift down, so the same index is removed repeatedly; (1, 3) removes
            // the original indices 1 and 2.
            children.remove(startIndex);
        }
    }

    /**
     * Removes the specified child.
     */
    public void removeChild(int index) {
        removeChildren(index, index + 1);
    }

    /**
     * Inserts the provided node.
     */
    public void insertChild(int index, Nd<T> child) {
        children.add(index, child);
        child.parent = this;
    }

    /**
     * Replaces the specified range of children.
     */
    public void replaceChildren(int startIndex, int endIndex, Nd<T>... newChildren) {
        // New children go where the range started, in argument order; replacing (1, 2) of [A,B,C]
        // with X and Y gives [A,X,Y,C].
        removeChildren(startIndex, endIndex);
        for (Nd<T> c : newChildren) {
            insertChild(startIndex++, c);
        }
    }

    /**
     * Appends the provided node as child.
     */
    public void appendChild(Nd<T> child) {
        insertChild(children.size(), child);
    }

    public void replace(Nd<T> nd) {
        // A root cannot be replaced; the call does nothing.
        if (parent == null) {
            return;
        }
        // indexOf uses equals, which Nd does not override, so the node is found by identity.
        int index = parent.children.indexOf(this);
        parent.removeChild(index);
        parent.insertChild(index, nd);
    }


    public Iterable<Nd<T>> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Each level adds two spaces of indent, and each node prints "- " plus its payload on its own
     * line.
     */
    public void show(String prefix, StringBuilder sb) {
        sb.append(prefix).append("- ").append(info).append('\n');
        for (Nd<T> child : children) {
            child.show(prefix + "  ", sb);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        show("", sb);
        return sb.toString();
    }

}
