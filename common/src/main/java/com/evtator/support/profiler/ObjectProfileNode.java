package com.evtator.support.profiler;

import java.util.ArrayList;
import java.util.List;

/**
 * An object of a profiled object graph with the objects first reached from it.
 */
public class ObjectProfileNode {

    final Object object;
    final long shallowSize;
    /**
     * Only objects first reached from this one; a shared object appears under one node only, so it
     * is counted once.
     */
    final List<ObjectProfileNode> children = new ArrayList<ObjectProfileNode>();

    ObjectProfileNode(Object object, long shallowSize) {
        this.object = object;
        this.shallowSize = shallowSize;
    }

    /** The estimated bytes of the object and of all objects below it. */
    public long size() {
        // Uses its own stack rather than recursion, so deep graphs cannot overflow the call stack.
        long size = 0;
        List<ObjectProfileNode> stack = new ArrayList<ObjectProfileNode>();
        stack.add(this);
        while (!stack.isEmpty()) {
            ObjectProfileNode node = stack.remove(stack.size() - 1);
            size += node.shallowSize;
            stack.addAll(node.children);
        }
        return size;
    }
}
