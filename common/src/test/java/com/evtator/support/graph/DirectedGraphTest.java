/*
 * Checks that transitive reduction drops an implied edge, that topological sorting keeps every
 * edge's direction, and that sorting a cycle fails.
 */
package com.evtator.support.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DirectedGraphTest {

    @Test
    public void reductionKeepsOnlyDirectEdgesAndSortRespectsEdges() {
        DirectedGraph<Integer> g = new DirectedGraph<Integer>();
        g.addEdge(3, 2);
        g.addEdge(2, 1);
        g.addEdge(3, 1);
        g.addNode(4);
        // The edge from 3 to 1 is implied by 3 to 2 to 1, so reduction removes it and 3 keeps only
        // 2.
        g.doTransitiveReduction();
        assertEquals(Collections.singleton(2), g.getSuccessors(3));
        assertEquals(Arrays.asList(3, 4, 2, 1), g.sortTopological());
        // Node 4 has no edges, so it is both minimal and maximal.
        assertTrue(g.isMinimalNode(4) && g.isMaximalNode(4));
    }

    @Test(expected = IllegalStateException.class)
    public void cycleCannotBeSorted() {
        DirectedGraph<String> g = new DirectedGraph<String>();
        g.addEdge("a", "b");
        g.addEdge("b", "a");
        g.sortTopological();
    }
}
