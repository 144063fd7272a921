package com.evtator.support.util.urlsyntaxcheck;

import java.util.LinkedList;

/**
 * Matches paths ("/service/assets/asset/id/42") against the REST syntax of {@link RestSyntax}.
 */
public class UrlSyntaxValidator {

    private UrlSyntaxValidator() {
    }

    /** Matches the segments of the path (split at '/', empty segments skipped). */
    public static UrlSyntaxMatcher matcher(String path) {
        // The root is never matched against a segment; the first segment is tried against its
        // children.
        UrlSyntaxNode node = RestSyntax.getInstance().getRootNode();
        LinkedList<UrlSyntaxNode> nodes = new LinkedList<UrlSyntaxNode>();
        nodes.add(node);
        // A leading '/', "//" and a trailing '/' yield empty segments or none at all, so
        // "/service//assets/" matches like "service/assets". A null path throws
        // NullPointerException.
        for (String segment : path.split("/")) {
            // An empty path or "/" matches, with the root as the only node.
            if (segment.isEmpty()) {
                continue;
            }
            node = node.getMatchingChildNode(segment);
            // The match stops at the first unmatched segment. A full match says nothing about
            // results; callers ask the last node's isProducer.
            if (node == null) {
                return new UrlSyntaxMatcher(nodes, false);
            }
            nodes.add(node);
        }
        return new UrlSyntaxMatcher(nodes, true);
    }
}
