/*
 * Reads one import definition from configuration and tests element nodes against it. The filter
 * element comes from a shared filter map, looked up by "filter-key", or else from an inline
 * "filter" child. Only the filter's first child element is kept as the match template. matches
 * compares a node's element name and every template attribute, either exactly or, for prefixed
 * names, as a string prefix.
 */
package com.evtator.client.support.applet.structureeditor.impl.datatransfer;

import com.evtator.client.support.applet.misc.ConfigurationException;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;

import java.util.Map;

public class ImportDef
{
    private final String snippetKey;
    private final ElementTreeNode matchDef;

    /**
     * A template attribute named with this prefix matches on the rest of the name. For example,
     * corpus:starts-with-class="note" checks attribute "class".
     */
    private static final String ATTR_STARTS_WITH = "corpus:starts-with-";

    public ImportDef(ElementTreeNode node, Map<String, ElementTreeNode> filterMap) throws ConfigurationException
    {
        snippetKey = ElementTreeUtil.getAttrEx(node, "snippet-key");
        String filterKey = node.getAttr("filter-key");
        ElementTreeNode dataNode;
        // A filter-key that is present but not in filterMap is a configuration error; it never
        // falls back to the inline filter.
        if (filterKey != null)
        {
            dataNode = filterMap.get(filterKey);
            if (dataNode == null)
                throw new ConfigurationException("Filter with key '" + filterKey + "' not defined");
        }
        else
            dataNode = node.findChild("filter");
        if (dataNode == null)
            dataNode = ElementTreeNode.createBranchNode("filter");
        // Any other children of the filter are ignored, since only the first child element is used
        // for matching.
        matchDef = dataNode.findFirstChildElement();
        if (matchDef == null)
            throw new ConfigurationException("Filter for import def must contain at least one child element");
    }

    public String getSnippetKey()
    {
        return snippetKey;
    }

    public boolean matches(ElementTreeNode node)
    {
        return matches(matchDef, node);
    }

    /**
     * Attributes on the node that the template does not mention are ignored, so a template with no
     * attributes matches on element name alone. Example: template class="x" rejects a node that
     * has no class attribute or has class="xy", but a prefix template "x" accepts class="xy".
     */
    public static boolean matches(ElementTreeNode matchDef, ElementTreeNode node)
    {
        if (!matchDef.elementName.equals(node.elementName))
            return false;

        for (Map.Entry<String, String> entry: matchDef.getAttributes().entrySet())
        {
            String name = entry.getKey();
            String value = entry.getValue();

            if (name.startsWith(ATTR_STARTS_WITH))
            {
                String name2 = name.substring(ATTR_STARTS_WITH.length());
                if (node.getAttr(name2) == null || !node.getAttr(name2).startsWith(value))
                    return false;
            }
            else
            {
                if (node.getAttr(name) == null || !node.getAttr(name).equals(value))
                    return false;
            }
        }
        return true;
    }
}
