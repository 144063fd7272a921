package com.evtator.support.profiler;

import java.util.ArrayList;
import java.util.List;

/**
 * An object of a profiled object graph with the objects first reached from it.
 */
public class ObjectProfileNode {

    final Object object;
    final long shallowSize;
    final List<ObjectProfileNode> children = new ArrayList<ObjectProfileNode>();

    ObjectProfileNode(Object object, long shallowSize) {
        this.object = object;
        this.shallowSize = shallowSize;
    }

    /** The estimated bytes of the object and of all objects below it. */
    public long size() {
        long size = shallowSize;
        for (ObjectProfileNode child : children) {
            size += child.size();
        }
        return size;
    }
}
