package com.evtator.support.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph over nodes of type T (compared by equals/hashCode). Node and edge order is
 * the order of adding.
 */
public class DirectedGraph<T> {

    /**
     * Both maps always hold the same keys, and addNode adds to both together.
     */
    private final Map<T, Set<T>> successors = new LinkedHashMap<T, Set<T>>();
    private final Map<T, Set<T>> predecessors = new LinkedHashMap<T, Set<T>>();

    public void addNode(T node) {
        // Re-adding an existing node keeps its edges.
        if (!successors.containsKey(node)) {
            successors.put(node, new LinkedHashSet<T>());
            predecessors.put(node, new LinkedHashSet<T>());
        }
    }

    /** Adds the edge from -&gt; to, and the nodes if missing. */
    public void addEdge(T from, T to) {
        addNode(from);
        addNode(to);
        // The sets collapse a repeated edge into one. A self-loop a -> a is stored like any other
        // edge.
        successors.get(from).add(to);
        predecessors.get(to).add(from);
    }

    public Set<T> getNodes() {
        // This is a live view of the map's keys.
        return successors.keySet();
    }

    public Set<T> getSuccessors(T node) {
        // Returns the stored set, or null for an unknown node. isMaximalNode and isMinimalNode
        // throw NullPointerException for an unknown node.
        return successors.get(node);
    }

    public Set<T> getPredecessors(T node) {
        return predecessors.get(node);
    }

    /** Whether the node has no successor. */
    public boolean isMaximalNode(T node) {
        return successors.get(node).isEmpty();
    }

    /** Whether the node has no predecessor. */
    public boolean isMinimalNode(T node) {
        return predecessors.get(node).isEmpty();
    }

    public Set<T> getMaximalNodes() {
        Set<T> result = new LinkedHashSet<T>();
        for (T node : getNodes()) {
            if (isMaximalNode(node)) {
                result.add(node);
            }
        }
        return result;
    }

    public Set<T> getMinimalNodes() {
        Set<T> result = new LinkedHashSet<T>();
        for (T node : getNodes()) {
            if (isMinimalNode(node)) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Removes every edge a -&gt; b for which b can also be reached from a over a longer path. For
     * an acyclic graph the reachability is kept with the fewest edges.
     */
    public void doTransitiveReduction() {
        // The node and successor lists are copied because the successor sets shrink during the
        // loop.
        for (T a : new ArrayList<T>(getNodes())) {
            for (T b : new ArrayList<T>(successors.get(a))) {
                if (reachableWithoutEdge(a, b)) {
                    successors.get(a).remove(b);
                    predecessors.get(b).remove(a);
                }
            }
        }
    }

    /** Whether b is reachable from a over a path not using the edge a -&gt; b. */
    private boolean reachableWithoutEdge(T a, T b) {
        Set<T> seen = new HashSet<T>();
        Deque<T> todo = new ArrayDeque<T>();
        // The search starts from a's other successors, so the direct edge is not the first step.
        for (T s : successors.get(a)) {
            if (!s.equals(b)) {
                todo.push(s);
            }
        }
        while (!todo.isEmpty()) {
            T n = todo.pop();
            if (n.equals(b)) {
                return true;
            }
            // seen stops cycles from being searched forever.
            if (seen.add(n)) {
                todo.addAll(successors.get(n));
            }
        }
        return false;
    }

    /**
     * The nodes ordered so that every edge goes from an earlier to a later node.
     * @throws IllegalStateException if the graph has a cycle
     */
    public List<T> sortTopological() {
        // Nodes are taken from a FIFO queue, so nodes that are ready together come out in the
        // order they were added.
        Map<T, Integer> inDegree = new LinkedHashMap<T, Integer>();
        Deque<T> ready = new ArrayDeque<T>();
        for (T node : getNodes()) {
            int n = predecessors.get(node).size();
            inDegree.put(node, n);
            if (n == 0) {
                ready.add(node);
            }
        }
        List<T> result = new ArrayList<T>(inDegree.size());
        while (!ready.isEmpty()) {
            T node = ready.poll();
            result.add(node);
            for (T s : successors.get(node)) {
                int n = inDegree.get(s) - 1;
                inDegree.put(s, n);
                if (n == 0) {
                    ready.add(s);
                }
            }
        }
        // Nodes on a cycle, and nodes reachable only through one, never reach in-degree 0, so the
        // result comes up short.
        if (result.size() != inDegree.size()) {
            throw new IllegalStateException("graph has a cycle");
        }
        return result;
    }
}
