package com.evtator.support.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.evtator.support.xml.AXml;

/**
 * A filter on selected XML nodes defined by XML: each child element of the definition accepts the
 * nodes of its name whose attributes match its attributes. An attribute value may be a list of
 * alternatives separated by '|', each ending with '*' to match a prefix:
 * <pre>
 * &lt;filter multi-selection="true"&gt;&lt;asset type="image*|pdf"/&gt;&lt;folder/&gt;&lt;/filter&gt;
 * </pre>
 * A definition without child elements accepts every node.
 */
public class XmlFilter {

    private final List<AXml> nodeDefs = new ArrayList<AXml>();
    private final Set<String> nodeNames = new LinkedHashSet<String>();
    private final boolean multiSelection;

    public XmlFilter(AXml filterDef, boolean multiSelection) {
        this.multiSelection = multiSelection;
        for (AXml def = filterDef.getFirstChildElement(); def != null; def = def.getNextSiblingElement()) {
            nodeDefs.add(def);
            // Each name is kept once, in definition order, even when several definitions share it.
            nodeNames.add(def.getNodeName());
        }
    }

    /** The node names the filter accepts; empty if it accepts all. */
    public Set<String> getNodeNameSet() {
        return nodeNames;
    }

    public boolean multiSelectionAllowed() {
        return multiSelection;
    }

    /**
     * Whether the selection (groups of nodes) is accepted: it is not empty, has one node unless
     * multiple selection is allowed, and every node matches a node definition.
     */
    public boolean matches(Collection<Collection<AXml>> selectionList) {
        int count = 0;
        for (Collection<AXml> group : selectionList) {
            for (AXml node : group) {
                if (!matches(node)) {
                    // One node that matches no definition rejects the whole selection.
                    return false;
                }
                count++;
            }
        }
        // An empty selection is never accepted, not even by a filter without definitions. Groups
        // are counted together: two groups of one node each need multiple selection.
        return count > 0 && (multiSelection || count == 1);
    }

    private boolean matches(AXml node) {
        if (nodeDefs.isEmpty()) {
            return true;
        }
        for (AXml def : nodeDefs) {
            // Definitions with the same name are alternatives; one whose attributes all match is
            // enough.
            if (def.getNodeName().equals(node.getNodeName()) && attributesMatch(def, node)) {
                return true;
            }
        }
        return false;
    }

    private static boolean attributesMatch(AXml def, AXml node) {
        // Only the definition's attributes are checked. Extra attributes on the node are ignored,
        // and a definition without attributes matches every node of its name.
        for (String name : def.getAttrNames()) {
            if (!valueMatches(def.getAttr(name), node.getAttr(name))) {
                return false;
            }
        }
        return true;
    }

    static boolean valueMatches(String pattern, String value) {
        // A node lacking the attribute never matches, even the pattern "*".
        if (value == null) {
            return false;
        }
        // "image*|pdf" matches "image/png" and "pdf" but not "pdf2". "*" alone matches any value
        // that is present.
        for (String alt : pattern.split("\\|")) {
            if (alt.endsWith("*") ? value.startsWith(alt.substring(0, alt.length() - 1)) : value.equals(alt)) {
                return true;
            }
        }
        return false;
    }
}
