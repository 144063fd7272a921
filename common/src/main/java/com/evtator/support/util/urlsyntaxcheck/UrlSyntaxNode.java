package com.evtator.support.util.urlsyntaxcheck;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One path segment of the server's REST syntax: a regular expression the segment must match, the
 * segments that may follow it and, per request type, the results a request to the path produces
 * (mimetypes, or Java types such as "java.io.InputStream" for any content).
 */
public class UrlSyntaxNode {

    public enum HttpRequestType { GET }

    private final String pattern;
    /**
     * Compiled once per node; an invalid pattern throws PatternSyntaxException here, while the
     * syntax tree is built.
     */
    private final Pattern regex;
    /**
     * The order of adding is the order of trying in getMatchingChildNode.
     */
    private final List<UrlSyntaxNode> children = new ArrayList<UrlSyntaxNode>();
    private final Map<HttpRequestType, String[]> produces = new EnumMap<HttpRequestType, String[]>(HttpRequestType.class);

    UrlSyntaxNode(String pattern) {
        this.pattern = pattern;
        this.regex = Pattern.compile(pattern);
    }

    UrlSyntaxNode add(UrlSyntaxNode child) {
        children.add(child);
        return this;
    }

    /**
     * Replaces earlier results for the type; the varargs array is stored as given.
     */
    UrlSyntaxNode produce(HttpRequestType type, String... results) {
        produces.put(type, results);
        return this;
    }

    /** The regular expression of the segment. */
    public String getPattern() {
        return pattern;
    }

    boolean matches(String segment) {
        // The whole segment must match (matches, not find), so "\\d+" rejects "42a".
        return regex.matcher(segment).matches();
    }

    /** The first following node whose pattern matches the whole segment, null if none. */
    public UrlSyntaxNode getMatchingChildNode(String segment) {
        // The first match wins, so where patterns overlap the child added first takes the segment.
        for (UrlSyntaxNode child : children) {
            if (child.matches(segment)) {
                return child;
            }
        }
        return null;
    }

    /** Whether a request of the type to this path produces a result. */
    public boolean isProducer(HttpRequestType type) {
        return produces.containsKey(type);
    }

    /** The results of a request of the type; empty if it produces none. */
    public String[] getProducedResult(HttpRequestType type) {
        String[] r = produces.get(type);
        // A copy, so callers cannot change the stored results.
        return r == null ? new String[0] : r.clone();
    }

    @Override
    public String toString() {
        return "UrlSyntaxNode[" + pattern + "]";
    }
}
