package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.Position;

/**
 * Representation of an element node in the document. A node contains the element name, attributes, client properties,
 * offsets, and a list of children and can access its parent. The element name path describes the element names
 * from the root to the element, e.g. "structure/newsitem/body/p".
 * <p>
 * Client properties are a set of properties where keys are
 * {@link com.evtator.client.support.applet.util.Key} of some type.
 */
public class StructureNode {
    /** Parent node. Null for the document's root node. */
    protected StructureNode parent;
    /** Element name. Null for text nodes. */
    protected String elementName;
    /**
     * Offset of the start tag character; content begins one past it. Being a Swing Position, it
     * moves as text is inserted or removed before it.
     */
    protected Position startPosition;
    protected Position contentEndPosition;  // position of the end tag
    /** Child nodes */
    protected List<StructureNode> children = new ArrayList<StructureNode>();
    /** null if no attributes */
    protected Map<String, String> attributes;
    /** Cached element name path on document level from the root to this node */
    protected String elementNamePath;
    /** Cached array of single element names of the name path. Equivalent to elementNamePath.split("/"). */
    protected String[] elementNamePathComponents;
    /** Client properties, created lazily */
    protected PropertySet clientProperties;

    /** True if the element's start tag is not part of this node */
    protected boolean isOpenAtLeft;
    /** True if the element's end tag is not part of this node */
    protected boolean isOpenAtRight;

    /**
     * Parent stays null until addChild, addChild at index or replaceChildren attaches the node.
     */
    private StructureNode(String tagName, Position startPosition, Position contentEndPosition) {
        this.parent = null;
        this.elementName = tagName;
        this.startPosition = startPosition;
        this.contentEndPosition = contentEndPosition;
    }

    public static StructureNode createBranchNode(String tagName, Position startPosition, Position contentEndPosition) {
        return new StructureNode(tagName, startPosition, contentEndPosition);
    }

    public StructureNode getParent() {
        return parent;
    }

    /**
     * The cached name path depends on the ancestors, so re-parenting must drop it or it would keep
     * showing the old location.
     */
    private void setParent(StructureNode parent) {
        this.parent = parent;
        elementNamePath = null;
        elementNamePathComponents = null;
        for (StructureNode child : children) {
            child.setParent(this);
        }
    }

    public String getElementName() {
        return elementName;
    }

    /**
     * Rename the element and reset elementNamePath and elementNamePathComponents.
     * @param elementName the new element name
     */
    public void setElementName(String elementName) {
        // The path of descendants is not reset here; their cached paths keep the old name until
        // they are re-parented.
        this.elementName = elementName;
        elementNamePath = null;
        elementNamePathComponents = null;
    }

    public void setStartPosition(Position startPosition) {
        this.startPosition = startPosition;
    }

    public void setContentEndPosition(Position endPosition) {
        this.contentEndPosition = endPosition;
    }

    public String getAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        if (attributes == null) {
            return;
        }
        attributes.remove(name);
    }

    public void addAttributes(Map<String, String> newAttributes) {
        if (newAttributes == null) {
            return;
        }
        if (this.attributes == null) {
            this.attributes = new HashMap<String, String>();
        }
        this.attributes.putAll(newAttributes);
    }

    /**
     * Read-only view; changes have to go through setAttribute, addAttributes or removeAttribute.
     */
    public Map<String, String> getAttributes() {
        if (attributes == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(attributes);
    }

    public int getIntAttribute(String name, int dflt) {
        // A missing attribute gives null, which parseInt rejects with NumberFormatException, so it
        // returns dflt just like a non-numeric value.
        String s = getAttribute(name);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {}
        return dflt;
    }

    public long getLongAttribute(String name, long dflt) {
        String s = getAttribute(name);
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {}
        return dflt;
    }

    public void setIsOpenAtLeft(boolean isOpenAtLeft) {
        this.isOpenAtLeft = isOpenAtLeft;
    }

    public void setIsOpenAtRight(boolean isOpenAtRight) {
        this.isOpenAtRight = isOpenAtRight;
    }

    public boolean isOpenAtLeft() {
        return isOpenAtLeft;
    }

    public boolean isOpenAtRight() {
        return isOpenAtRight;
    }

    /**
     * Returns the element name path on document level comprising the element names from the root to the node,
     * separated by "/", e.g. "structure/newsitem/body/p".
     * <p>
     * Returns null if the node has no element name.
     * @return the element name path on document level
     */
    public String getElementNamePath() {
        // Text nodes have no path, and getElementNamePathComponents then returns null as well.
        if (elementName == null) {
            return null;
        }
        // cache path
        if (elementNamePath == null) {
            if (parent == null) {
                elementNamePath = elementName;
            } else {
                // Builds recursively and caches on each ancestor, e.g. root "structure" with child
                // "body" and grandchild "p" gives "structure/body/p".
                elementNamePath = parent.getElementNamePath() + "/" + elementName;
            }
        }
        return elementNamePath;
    }

    /**
     * Returns the array of single element names of this element's name path.
     * Equivalent to {@code getElementNamePath().split("/")}.
     * Returns null if the node has no element name.
     * @return the individual element names on document level
     */
    public String[] getElementNamePathComponents() {
        if (elementNamePathComponents == null) {
            String tagPath = getElementNamePath();
            if (tagPath != null) {
                // Not cached while the path is null, so a text node recomputes every call and
                // still gets null.
                elementNamePathComponents = tagPath.split("/");
            }
        }
        return elementNamePathComponents;
    }

    public int getStartOffset() {
        if (startPosition == null) {
            return -1;
        }
        return startPosition.getOffset();
    }

    public int getEndOffset() {
        if (contentEndPosition == null) {
            return -1;
        }
        // The end tag takes one character at contentEndPosition, so a tag at 10 gives end offset
        // 11, one past the tag.
        int offset = contentEndPosition.getOffset();
        return offset + 1;  // assuming end tag length 1
    }

    public int getContentStartOffset() {
        if (startPosition == null) {
            return -1;
        }
        int startOffset = startPosition.getOffset();
        
        // The start tag takes one character, so a start tag at 4 has content starting at 5. Both
        // derived offsets are -1 when the position is unset.
        return startOffset + 1; // assuming start tag length 1
    }

    public int getContentEndOffset() {
        if (contentEndPosition == null) {
            return -1;
        }
        return contentEndPosition.getOffset();
    }

    public int getChildCount() {
        return children.size();
    }

    public StructureNode getChild(int i) {
        return children.get(i);
    }

    public void addChild(StructureNode child) {
        children.add(child);
        child.setParent(this);
    }

    public void addChild(StructureNode child, int index) {
        children.add(index, child);
        child.setParent(this);
    }

    public void removeFromParent() {
        if (parent == null) {
            return;
        }
        // List.remove uses equals, which is identity here, so only this exact node is removed.
        boolean result = parent.children.remove(this);
        if (!result) {
            throw new IllegalStateException("removeFromParent: parent's children does not include this node");
        }
        // A second successful removal means the node was listed twice; that breaks the tree
        // invariant and is reported.
        result = parent.children.remove(this);
        if (result) {
            throw new IllegalStateException("removeFromParent: occurs multiple times");
        }
        parent = null;
    }

    /**
     * Replace children within the range [startIndex;endIndex) by newChild.
     */
    public void replaceChildren(int startIndex, int endIndex, StructureNode newChild) {
        // Removes the same index repeatedly because the later elements shift down; range [2;5)
        // removes three children. Replaced children keep their parent reference.
        for (int i = 0; i < endIndex - startIndex; i++) {
            children.remove(startIndex);
        }
        newChild.setParent(this);
        children.add(startIndex, newChild);
    }

    /**
     * Return the index the which a child with a content with range starting at offset would need to be inserted
     * in order to keep content ranges in distinct disjoint intervals.
     * @param offset start offset of the content
     * @return the index at which to insert the content to keep order constraints, between 0 (inclusive) and
     * getChildCount() (inclusive)
     */
    public int getInsertIndex(int offset) {
        for (int i = 0; i < children.size(); i++) {
            int childEndOffset = children.get(i).getContentEndOffset();
            // Children are ordered by offset, so the first child whose content ends after offset
            // is where the new content goes. A start tag at 7 with content end 12 takes any offset
            // below 12.
            if (offset < childEndOffset) {
                return i;
            }
        }
        return children.size();
    }
    
    /**
     * Return the index the which a child with a content with range starting at offset would need to be inserted
     * in order to keep content ranges in distinct disjoint intervals.
     * @param offset start offset of the content
     * @return the index at which to insert the content to keep order constraints, between 0 (inclusive) and
     * getChildCount() (inclusive)
     */
    protected int getInsertIndex(int offset, StructureEditDef editDef) {
        for (int i = 0; i < children.size(); i++) {
            StructureNode child = children.get(i);
            CustomContentHandler customContentHandler = editDef.getCustomContentHandler(child.elementName);
            boolean isCustomElement = customContentHandler != null && customContentHandler.getType() != CustomContentHandler.Type.TAGS;
            // Custom elements that are not TAGS type count their closing tag as well, so an offset
            // sitting on the end tag still falls inside them rather than after.
            int childEndOffset = isCustomElement? child.getEndOffset() : child.getContentEndOffset();
            if (offset < childEndOffset) {
                return i;
            }
        }
        return children.size();
    }

    /**
     * Return this node's index in it's parent's children list.
     * @return the index
     */
    public int getIndex() {
        if (parent == null) {
            return -1;
        }
        // indexOf uses identity; -1 for the root.
        return parent.children.indexOf(this);
    }

    /**
     * Returns the level of this node in the document. Level 0 is the root, 1 the document element etc.
     * @return the level
     */
    public int getLevel() {
        if (parent == null) {
            return 0;
        }
        return 1 + parent.getLevel();
    }

    /**
     * Returns the path from this node to the document root. This node is at index 0, the root at the last index.
     * @return the path (this node and ancestors)
     */
    public StructureNode[] getPathToRoot() {
        // Length is level + 1, since the walk includes this node and every ancestor up to the
        // root.
        StructureNode[] result = new StructureNode[getLevel() + 1];
        int index = 0;
        for (StructureNode node = this; node != null; node = node.getParent()) {
            result[index++] = node;
        }
        return result;
    }

    /**
     * Returns the child indices on the path from the root to this node. The root itself has no index.
     * @return the array of indices
     */
    public int[] getIdxPath() {
        int[] result = new int[getLevel()];
        int index = result.length - 1;
        // Fills from the back so the root's child index comes first; getDescendant on the root
        // with this path returns this node.
        for (StructureNode node = this; node.getParent() != null; node = node.getParent()) {
            result[index--] = node.getParent().children.indexOf(node);
        }
        return result;
    }

    /**
     * Returns the descendant reached by following the index path from this node.
     * @param path the index path
     * @return the deepest child node accessible by the path from this node
     */
    public StructureNode getDescendant(int[] path) {
        StructureNode node = this;
        for (int i = 0; i < path.length; i++) {
            // Throws IndexOutOfBoundsException if an index does not exist at that level; an empty
            // path returns this node.
            node = node.children.get(path[i]);
        }
        return node;
    }

    public <T> void putClientProperty(Key<T> key, T value) {
        if (clientProperties == null) {
            clientProperties = new PropertySet();
        }
        clientProperties.put(key, value);
    }
    
    public <T> T getClientProperty(Key<T> key) {
        if (clientProperties == null) {
            return null;
        }
        return clientProperties.get(key);
    }
    
    public <T> T getClientProperty(Key<T> key, T dflt) {
        if (clientProperties == null) {
            return dflt;
        }
        return clientProperties.get(key, dflt);
    }
    
    /**
     * Unlike getClientProperty, this creates the set, so callers can add to it directly.
     */
    public PropertySet clientProperties() {
        if (clientProperties == null) {
            clientProperties = new PropertySet();
        }
        return clientProperties;
    }
    
    /**
     * Returns a string representation of this element and it's subtree for debugging.
     * @return the string
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("Node:\n");
        dump("", sb);
        return sb.toString();
    }

    private void dump(String indent, StringBuilder sb) {
        // Text nodes print without indentation and without their children.
        if (elementName == null) {
            sb.append("<Text>\n");
            return;
        }

        String posString = getPosString();
        sb.append(indent + elementName + " " + posString + "\n");
        indent += "  ";
        for (int i = 0; i < children.size(); i++) {
            children.get(i).dump(indent, sb);
        }
    }

    private String getPosString() {
        // Parentheses mark an open side whose tag lies outside this node; brackets mark a closed
        // side.
        String posString = (isOpenAtLeft ? "(" : "[")
                    + getStartOffset() + "," + getEndOffset() +
                (isOpenAtRight ? ")" : "]");
        return posString;
    }

    /**
     * Returns element name and content bounds.
     * @return the string
     */
    @Override
    public String toString() {
        return elementName + " " + getPosString();
    }
    
    /**
     * Checks whether the node tree is in valid state. Throws an IllegalStateException it not.
     * For each node, start offset must be before end offset, start of first child must be
     * after start of this node, end of last child must be before end of this node,
     * and children must be ordered and not intersect.
     */
    public void checkState() {
        // The root may be empty (start == end) and may touch its children's bounds; all other
        // nodes need a real range.
        boolean isRoot = (parent == null);

        // Range constraints
        if (!isRoot && getStartOffset() >= getEndOffset()) {
            throwIllegalStateException("startOffset >= endOffset");
        }
        if (isRoot && getStartOffset() > getEndOffset()) {
            throwIllegalStateException("startOffset > endOffset");
        }
        if (elementName == null) {
            throwIllegalStateException("tagName == null");
        }

        // Containment constraints
        if (children.size() > 0) {
            StructureNode firstChild = children.get(0);
            firstChild.checkState();
            // Constraint: first child must start after parent (if not root)
            if (!isRoot) {
                // A closed start tag occupies startOffset itself, so the first child must begin
                // strictly after it.
                if (!isOpenAtLeft && firstChild.getStartOffset() <= getStartOffset()) {
                    throwIllegalStateException("first child's startOffset <= startOffset");
                }
            }
            // With no start tag of its own the child may begin exactly where this node begins.
            if (isRoot || isOpenAtLeft) {
                if (firstChild.getStartOffset() < getStartOffset()) {
                    throwIllegalStateException("first child's startOffset < startOffset (root)");
                }
            }

            // Constraints: order and disjoint intervals
            StructureNode childBefore = firstChild;
            for (int i = 1; i < children.size(); i++) {
                StructureNode child = children.get(i);
                child.checkState();
                // Ranges are half-open, so a child may begin exactly at its left sibling's end
                // offset.
                if (child.getStartOffset() < childBefore.getEndOffset()) {
                    throwIllegalStateException("child's startOffset <= left sibling's endOffset" + " (child index" +
                                               i + ")");
                }
                childBefore = child;
            }

            // Constraint: last child must end before parent, if not root or open at right.
            StructureNode lastChild = children.get(children.size() - 1);
            if (!isRoot && !isOpenAtRight) {
                // The end tag is at endOffset - 1, so the last child's end must be strictly below
                // endOffset.
                if (lastChild.getEndOffset() >= getEndOffset()) {
                    throwIllegalStateException("last child's endOffset >= endOffset");
                }
            }
            if ((isRoot || isOpenAtRight)) {
                if (lastChild.getEndOffset() > getEndOffset()) {
                    throwIllegalStateException("last child's endOffset > endOffset (root)");
                }
            }
        }
    }

    private void throwIllegalStateException(String msg) {
        System.err.println("Illegal state:");
        // The whole subtree is printed to stderr before throwing so the broken tree can be
        // inspected.
        System.err.println(dump());
        throw new IllegalStateException(msg + " [" + this + "]");
    }
    
    // -------------------- Debug -------------------- //
    
    /**
     * Returns a string representation of the node tree including a representation of the text inside
     * the element children.
     * @param caretOffset the text offset at which the caret position is indicated, -1 for none
     * @return the string
     */
    public String showStructure(int caretOffset) {
        StringBuilder sb = new StringBuilder();
        // Only the first letter of the element name is shown; a text node, with no name, fails
        // here.
        sb.append((isOpenAtLeft ? "(" : "[") + elementName.charAt(0) + " ");
        int offset = getContentStartOffset();
        for (int i = 0; i < children.size(); i++) {
            sb.append(showText(caretOffset, offset, children.get(i).getStartOffset()));
            sb.append(children.get(i).showStructure(caretOffset));
            offset = children.get(i).getEndOffset();
        }
        sb.append(showText(caretOffset, offset, getContentEndOffset()));
        sb.append(" " + elementName.charAt(0) + (isOpenAtRight ? ")" : "]"));
        return sb.toString();
    }
    
    private String showText(int caretOffset, int contentStartOffset, int contentEndOffset) {
        // The caret is shown only at either end of a text run; a caret strictly inside falls to
        // the "?" branch.
        if (caretOffset >= contentStartOffset && caretOffset <= contentEndOffset) {
            if (caretOffset == contentStartOffset) {
                if (contentEndOffset > contentStartOffset) {
                    return "|...";
                }
                return "|";
            }
            if (caretOffset == contentEndOffset) {
                if (contentEndOffset > contentStartOffset) {
                    return "...|";
                }
                return "|";
            }
            
            System.err.println("unreachable: caret: " + caretOffset + ", start: " + contentStartOffset + ", end: " + contentEndOffset);
            return "?";
        } else {
            if (contentEndOffset > contentStartOffset) {
                return "...";
            }
            return "";
        }
    }
}
