package com.evtator.support.util.urlsyntaxcheck;

import java.util.LinkedList;

/**
 * The result of matching a path against the REST syntax: the nodes matched, from the root on.
 */
public class UrlSyntaxMatcher {

    private final LinkedList<UrlSyntaxNode> nodes;
    private final boolean matches;

    /**
     * Only the validator creates these; the list is kept as given.
     */
    UrlSyntaxMatcher(LinkedList<UrlSyntaxNode> nodes, boolean matches) {
        this.nodes = nodes;
        this.matches = matches;
    }

    /** Whether every segment of the path matched. */
    public boolean matches() {
        return matches;
    }

    /** The root node and the node matched for each segment (as far as they matched). */
    public LinkedList<UrlSyntaxNode> getSyntaxNodes() {
        // The stored list itself: changes to it show in this matcher. When matching failed it ends
        // with the node before the unmatched segment.
        return nodes;
    }
}
